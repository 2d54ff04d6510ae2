/*
 * Gathers tasksheet inputs (task inputs and per-resource assignment inputs) into a two-level map
 * keyed by project id and then task id. Toolbar buttons then either apply those inputs to the plan
 * or stamp them with a status. The static loaders fill the map from the database in batches of
 * project ids, keep only the latest task inputs per task, and can add placeholder inputs for forum
 * threads that have none. Instances hold the sandbox, a focus component and an IteratorProvider;
 * attachListeners creates the six toolbar listeners, and each listener walks the provider's
 * current selection of Task and Assignment rows. The apply listeners work inside one undo edit and
 * group consecutive assignments of a task, while the status listeners save the changed inputs
 * directly and notify the sandbox event manager.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.BasicForumThread;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.mywork.AssignmentInputTable;
import com.selsaza.psnext.mywork.MyAssignmentInputs;
import com.selsaza.psnext.mywork.MyTaskInputs;
import com.selsaza.psnext.mywork.TaskInputTable;
import com.selsaza.psnext.mywork.TasksPlugin;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IndirectExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.SqlListBuilder;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

public class TasksheetTools
{
  /**
   * Shared bundle that supplies the progress messages shown while inputs load.
   */
  static public ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("projectplanner.TasksheetTools");

  private Sandbox sandbox;
  /**
   * The listener fields hold the exact instances that attachListeners registered, so
   * detachListeners can remove the same objects; they stay null until attachListeners runs.
   */
  private ApplyActualsActionListener applyActualsListener;
  private ApplyRemainingActionListener applyRemainingListener;
  private ApplyBothActionListener applyBothListener;
  private ApplyMapActionListener applyMapListener;
  private ApproveActionListener approveListener;
  private ReworkActionListener reworkListener;
  public EmailSetupObject emailSetup = null;

  /**
   * Component that shows a wait cursor while an action runs and that the listeners report as their
   * focus component.
   */
  private Component component;
  /**
   * Source of the current selection; every action asks it for an iterator and resets that iterator
   * before walking it.
   */
  private IteratorProvider iteratorProvider;


  /**
   * Constructor
   * @param sandbox: current sandbox object
   * @param iteratorProvider: object which can create iterator of selected object to apply
   */
  public TasksheetTools(Sandbox sandbox, Component component, IteratorProvider iteratorProvider)
  {
    this.sandbox = sandbox;
    this.component = component;
    this.iteratorProvider = iteratorProvider;
  }

  /**
   * Adds one inputs object to projHM, creating the per-project HashMap and the per-task
   * LinkedNodeList on first use, so the result has the shape projHM[projectId][taskId] -> list.
   * Assignment inputs are always appended, so a task can hold many of them, while a list filled
   * only through this method holds at most one plain task inputs object.
   */
  private static void addInputs(HashMap projHM, MyTaskInputs mti)
  {
    MyTaskInputs td;
    Long             pk;
    Long             tk;
    HashMap          taskHM;
    LinkedNodeList   tasks;

    pk             = new Long(mti.projectId);
    tk             = new Long(mti.taskId);
    taskHM         = (HashMap) projHM.get(pk);

    if (taskHM == null) {
      taskHM  = new HashMap();
      tasks   = null;
      projHM.put(pk, taskHM);
    }
    else {
      tasks = (LinkedNodeList) taskHM.get(tk);
    }

    if (tasks == null) {
      tasks   = new LinkedNodeList();
      taskHM.put(tk, tasks);
    }

    // The replacement check applies only to task inputs, and it compares against the single task
    // inputs object already in the list for this task, skipping any assignment inputs.
    td = null;
    if (!(mti instanceof MyAssignmentInputs)) {
      for (MyTaskInputs item : (LinkedNodeList<MyTaskInputs>) tasks) {
        if (!(item instanceof MyAssignmentInputs)) { td = item; break; }
      }
    }
    // Example: an existing task entry dated the 3rd is replaced by one dated the 5th, but an entry
    // dated the 5th stays when one dated the 3rd arrives later in the load.
    if (td != null) {

      // The old entry is replaced only when its report date (scheduledDate, the last update) is strictly earlier. On equal dates the
      // first one loaded is kept.
      if (td.scheduledDate.compareTo(mti.scheduledDate) == -1) {
        tasks.remove(td);
        tasks.add(mti);
      }
    }
    else {
      tasks.add(mti);
    }
  }

  /**
   * Looks up the assignment inputs for a forum thread's project (getParentId) and task, matching
   * the thread's getLastReplyId against the inputs' resourceId. Plain task inputs in the list are
   * never returned, and a missing project, a missing task or no match all give null.
   */
  private static MyTaskInputs findInputs(HashMap projHM, BasicForumThread thread)
  {
    Long             pk;
    Long             tk;
    HashMap          taskHM;
    LinkedNodeList   tasks;

    pk             = new Long(thread.getParentId());
    tk             = new Long(thread.getTaskId());
    taskHM         = (HashMap) projHM.get(pk);

    if (taskHM != null) {
      tasks = (LinkedNodeList) taskHM.get(tk);
      if (tasks != null) {
        for (MyTaskInputs mti : (LinkedNodeList<MyTaskInputs>) tasks) {
          if (mti instanceof MyAssignmentInputs
              && ((MyAssignmentInputs) mti).resourceId == thread.getLastReplyId())
            return mti;
        }
      }
    }
    return null;
  }

  /**
   * Returns a project's task map from a map built by addInputs, or null when nothing was loaded
   * for that project.
   */
  public static HashMap getProjectMap(HashMap infoMap, Project proj)
  {
    return (HashMap) infoMap.get(new Long(proj.getInternalId()));
  }

  /**
   * Returns a task's inputs list from a project map; a null projMap, which getProjectMap returns
   * for a project with nothing loaded, gives null instead of failing.
   */
  public static LinkedNodeList getTaskList(HashMap projMap, Task task)
  {
    if (projMap != null) {
      return (LinkedNodeList) projMap.get(new Long(task.getInternalId()));
    }

    return null;
  }


  /**
   * Loads all assignment inputs of the projects in mappedObjectsIterator into info and validates
   * each one against the sandbox before it is added. Any exception or error is reported through
   * ErrorProcessing and not rethrown, so after a failure info keeps whatever was added before it.
   */
  public static void loadAssignmentInputs(Sandbox sandbox, HashMap info,
                                          ExtIterator mappedObjectsIterator,
                                          final PlainDate start,
                                          final PlainDate end,
                                          boolean loadThreads)
  {
    try {
      String             where;
      ArrayList          al;
      ExtIterator        projIt;
      ExtIterator        taskListIt;
      Iterator           iter;
      DBMetaData         dbm;

      dbm     = Client.getDatabase().getMetaData();
      // Wraps the project iterator so that SqlListBuilder sees each project's internal id as a
      // Long instead of the Project itself.
      projIt = new IndirectExtIterator(mappedObjectsIterator) {
        @Override
        public Object map(Object obj) {
          return new Long(((Project) obj).getInternalId());
        }
      };

      // Each pass builds an SQL id list from the wrapped iterator and loads the matching rows; the
      // loop runs while the iterator still has elements and ends early when joinSql returns null.
      for (projIt.reset(); projIt.hasNext(); ) {
        taskListIt = projIt;
        where = SqlListBuilder.joinSql(taskListIt);

        if (where == null) break;
        where = " WHERE (" + AssignmentInputTable.projectIdColumn.getFullName(dbm) +
                " IN (" + where + "))";

        // The loaded list is read from the result's value field; a null list adds nothing.
        al = (ArrayList) WorkerThreadManager.loadObjects(
            "com.selsaza.psnext.mywork.MyAssignmentInputs",
            where, resourceBundle.getString("Loading_assignment_inputs_"),
            10000).value;

        if (al != null) {
          for (iter = al.iterator(); iter.hasNext(); ) {
            MyAssignmentInputs mti;

            mti = (MyAssignmentInputs) iter.next();
            mti.validateUserData(sandbox);
            addInputs(info, mti);
          }
        }
      }

      // Placeholders are added after the database rows, so findInputs can tell which threads
      // already have real assignment inputs.
      if (loadThreads) {
        // add inputs for threads that have none yet
        al = ProjectHierarchyManager.loadForumThreads(mappedObjectsIterator);

        if (al != null) {
          for (iter = al.iterator(); iter.hasNext(); ) {
            BasicForumThread thread = (BasicForumThread) iter.next();

            // A thread whose getLastReplyId is 0 gets a task-level placeholder, which addInputs
            // keeps only if the task has no task inputs yet or its current ones have an earlier
            // scheduledDate; any other thread gets an assignment placeholder.
            if (findInputs(info, thread) == null) {
              if (thread.getLastReplyId() == 0)
                addInputs(info, new MyTaskInputs(thread));
              else
                addInputs(info, new MyAssignmentInputs(thread));
            }
          }
        }
      }
    }
    catch (Throwable t) {
      ErrorProcessing.report(t);
    }
  }

  /**
   * Loads all task inputs for the projects in mappedObjectsIterator into info, with the same
   * batching as loadAssignmentInputs but filtering on the task inputs project column. Errors are
   * reported and swallowed the same way.
   */
  public static void loadTaskInputs(Sandbox sandbox, HashMap info,
                                    ExtIterator mappedObjectsIterator,
                                    final PlainDate start,
                                    final PlainDate end)
  {
    String           where;
    ArrayList        al;
    ExtIterator      projIt;
    ExtIterator      taskListIt;
    Iterator         iter;
    DBMetaData       dbm;

    try {
      dbm     = Client.getDatabase().getMetaData();
      projIt = new IndirectExtIterator(mappedObjectsIterator) {
        @Override
        public Object map(Object obj) {
          return new Long(((Project) obj).getInternalId());
        }
      };

      for (projIt.reset(); projIt.hasNext(); ) {
        taskListIt = projIt;
        where = SqlListBuilder.joinSql(taskListIt);

        if (where == null) break;
        where = " WHERE (" + TaskInputTable.projectId.getFullName(dbm) +
          " IN (" + where + "))";

        al = (ArrayList) WorkerThreadManager.loadObjects(
          "com.selsaza.psnext.mywork.MyTaskInputs",
          where,
          resourceBundle.getString("Loading_task_inputs_"),
          10000).value;

        if (al != null) {
          for (iter = al.iterator(); iter.hasNext(); ) {
            MyTaskInputs mti;
            mti = (MyTaskInputs) iter.next();
            mti.validateUserData(sandbox);

            // only the most recent task inputs are kept for each task
            System.out.println("Loading mti: " + mti.taskId + "/" + mti.rowId+"//"+mti.scheduledDate.toLocaleString());
            addInputs(info, mti);
          }
        }
      }
    }
    catch (Throwable t) {
      ErrorProcessing.report(t);
    }

    return;
  }


  /**
   * Calling this again replaces the remembered instances, and after that the earlier set can no
   * longer be removed through detachListeners.
   */
  public void attachListeners(ApprovalToolBar toolBar) {
    applyActualsListener = new ApplyActualsActionListener();
    applyRemainingListener = new ApplyRemainingActionListener();
    applyBothListener = new ApplyBothActionListener();
    applyMapListener = new ApplyMapActionListener();
    approveListener = new ApproveActionListener();
    reworkListener = new ReworkActionListener();
    toolBar.addActionListener(ApprovalToolBar.APPLY_ACTUALS_ID,   applyActualsListener);
    toolBar.addActionListener(ApprovalToolBar.APPLY_REMAINING_ID, applyRemainingListener);
    toolBar.addActionListener(ApprovalToolBar.APPLY_BOTH_ID,      applyBothListener);
    toolBar.addActionListener(ApprovalToolBar.APPLY_MAP_ID,       applyMapListener);
    toolBar.addActionListener(ApprovalToolBar.APPROVE_ID,         approveListener);
    toolBar.addActionListener(ApprovalToolBar.REWORK_ID,          reworkListener);
  }

  /**
   * Removes the instances that attachListeners stored; if attachListeners has not run yet, these
   * are null.
   */
  public void detachListeners(ApprovalToolBar toolBar) {
    toolBar.removeActionListener(ApprovalToolBar.APPLY_ACTUALS_ID,   applyActualsListener);
    toolBar.removeActionListener(ApprovalToolBar.APPLY_REMAINING_ID, applyRemainingListener);
    toolBar.removeActionListener(ApprovalToolBar.APPLY_BOTH_ID,      applyBothListener);
    toolBar.removeActionListener(ApprovalToolBar.APPLY_MAP_ID,       applyMapListener);
    toolBar.removeActionListener(ApprovalToolBar.APPROVE_ID,         approveListener);
    toolBar.removeActionListener(ApprovalToolBar.REWORK_ID,          reworkListener);
  }

  /**
   * True only for assignment modes 3 and 4. Task rows in other modes get at most the field
   * updaters from the apply actions, and hasApplicableItems and the status actions skip them.
   */
  private boolean usesAssignmentMode(int assignmentMode) {
    return assignmentMode == 3 ||
           assignmentMode == 4;
  }

  /** Returns true if the assignments following the current object of the
   *  selection have posted progress or updater values.
   */
  private boolean hasAssignmentProgress(ExtIterator selectionIterator) {
    // Work on a copy of the iterator and skip its current object
    selectionIterator = (ExtIterator)selectionIterator.clone();
    // The current object is the task row itself, so it is skipped. This assumes the iterator is not
    // exhausted.
    selectionIterator.next();

    // Search remaining assignments (if there are any)
    while(selectionIterator.hasNext()) {
      // Only the run of assignments directly after the task is scanned; for example, with Task T,
      // A1, A2, Task U the search covers A1 and A2 and stops at U.
      Object currentObject = selectionIterator.next();

      // Encountered object that is not an assignment - can stop looking
      if(!(currentObject instanceof Assignment)) {
        break;
      }

      MyAssignmentInputs mti = getAssignmentInputs((Assignment)currentObject);

      if(mti == null) {
        // No inputs for this assignment, so no posted progress
        continue;
      }

      // Check for posted progress or updater values
      if(mti.workValue != -1) return true;
      // -1 means no value was posted; any other number, including 0, counts as progress, and so
      // does a start or finish date.
      if(mti.workRemaining != -1) return true;

      if(mti.getStartDate()!= null) return true;

      if(mti.getFinishDate()!= null) return true;
    }

    return false;
  }

  /**
   * Resets the task's iterator from the sandbox task inputs index and returns its first entry, or
   * null when the index has nothing for the task.
   */
  private MyTaskInputs getTaskInputs(Task task) {
    ExtIterator    mappedTask;

    mappedTask = sandbox.getTaskInputsIndex().iterateByTask(task);
    mappedTask.reset();

    if (mappedTask.hasNext()) {
      return (MyTaskInputs) mappedTask.next();
    }

    return null;
  }

  /**
   * Returns the sandbox index entry for the assignment; callers treat null as having no inputs.
   */
  private MyAssignmentInputs getAssignmentInputs(Assignment assignment) {
    return sandbox.getAssignmentInputsIndex().findByAssignment(assignment);
  }

  /**
   * Decides whether any selected row can be acted on. An assignment row counts whenever its task
   * qualifies, and a task row counts only when its project is in assignment mode. With
   * correctForLockStatus set, rows of locked tasks are ignored; the apply actions pass false and
   * the status actions pass true, so lock state only limits the enabling of the status actions.
   */
  private boolean hasApplicableItems(boolean correctForLockStatus) {
    ExtIterator iter = iteratorProvider.getSelectionIterator();
    for(iter.reset();iter.hasNext();) {
      Object o = iter.next();
      if(o instanceof Task) {
        Task task = (Task)o;
        if(!correctForLockStatus || !task.isLocked()) {
          if(usesAssignmentMode(task.getProject().getAssignmentMode())) {
            // Task is allowed and is assignment mode
            return true;
          }
        }
      } else if(o instanceof Assignment) {
        Task task = ((Assignment)o).getTask();
        if(!correctForLockStatus || !task.isLocked()) {
          // Only applies to allowed tasks
          return true;
        }
      }
    }
    return false;
  }

  /**
   * These static accessors let the inner listener classes reach the private members of their
   * enclosing TasksheetTools.this.
   */
  public static Component getComponent(TasksheetTools tt) { return tt.component; }
  public static boolean hasApplicableItems(TasksheetTools tt, boolean correctForLockStatus)
  {
    return tt.hasApplicableItems(correctForLockStatus);
  }
  public static Sandbox getSandbox(TasksheetTools tt) { return tt.sandbox; }
  public static IteratorProvider getIteratorProvider(TasksheetTools tt) { return tt.iteratorProvider; }
  public static MyTaskInputs getTaskInputs(TasksheetTools tt, Task t) { return tt.getTaskInputs(t); }
  public static boolean usesAssignmentMode(TasksheetTools tt, int assignmentMode) { return tt.usesAssignmentMode(assignmentMode); }
  public static boolean hasAssignmentProgress(TasksheetTools tt, ExtIterator it) { return tt.hasAssignmentProgress(it); }
  public static MyAssignmentInputs getAssignmentInputs(TasksheetTools tt, Assignment a) { return tt.getAssignmentInputs(a); }

  /**
   * mode chooses which of the three flags passed to applyInputs and applyAssignmentInputs are set:
   * 1 sets the first, 2 the second, 3 the first two, and 4 only the third. For mode 3, for
   * example, a task gets applyInputs(mti, true, true, false).
   */
  class ApplyActionListener extends TasksTabActionListener
  {
    private int mode;

    public ApplyActionListener(int mode) { this.mode = mode; }

    @Override
    public void applyEnabled(ExtAction action) {
      action.setEnabled(Client.hasApplyPermission() &&
                        hasApplicableItems(false));
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
      CursorMgr.showWaitCursor(TasksheetTools.getComponent(TasksheetTools.this));

      boolean isModified = false;

      getSandbox(TasksheetTools.this).getUndoManager().beginEdit(
        "Apply_tasksheet_data", 101);

      ExtIterator iter = getIteratorProvider(TasksheetTools.this).getSelectionIterator();
      // Holds the tasks whose field updaters already ran in mode 4, so each task's updaters run
      // once per click.
      HashSet seenTasks = new HashSet();
      for(iter.reset();iter.hasNext();) {
        Object o = iter.current();

        if(o instanceof Task) {
          Task task = (Task)o;
          // A task row without task inputs changes nothing and is only stepped past.
          // hasAssignmentProgress reads a clone of iter, so the walk's position does not move.
          MyTaskInputs mti = getTaskInputs(TasksheetTools.this,task);
          if(mti != null) {
            // Task rows in assignment mode without posted assignment progress get the task inputs
            if(usesAssignmentMode(TasksheetTools.this, task.getProject().getAssignmentMode()) &&
               !hasAssignmentProgress(TasksheetTools.this, iter)) {
              // Example: a task in an assignment-mode project whose following assignments have no
              // posted values, clicked with mode 2, gets applyInputs(mti, false, true, false).
              if(task.applyInputs(mti, mode == 1 || mode == 3, mode == 2 || mode == 3, mode == 4)) {
                isModified = true;
              }
            } else {
              // Otherwise only the field updaters may be applied
              if(mode == 4) {
                if(task.applyInputs(mti, false, false, true)) {
                  isModified = true;
                }
              }
            }
          }

          // Move on to next object
          iter.next();
        } else if(o instanceof Assignment) {
          Assignment assignment = (Assignment)o;
          // In mode 4 an assignment row also runs its task's field updaters, and seenTasks
          // prevents a second run for further rows of the same task.
          if(mode == 4) {
            Task task = assignment.getTask();
            if(!seenTasks.contains(task)) {
              seenTasks.add(task);
              if(task.applyFieldUpdaters()) {
                isModified = true;
              }
            }
          }

          // Collects this assignment's inputs plus those of the assignments right after it that
          // belong to the same task, so the task receives all of them in one applyAssignmentInputs
          // call. Example: A1 and A2 of task T followed by task U give one call with both inputs
          // and leave the iterator on U.
          LinkedNodeList assignmentsInputs = new LinkedNodeList();

          MyAssignmentInputs mti = getAssignmentInputs(TasksheetTools.this,assignment);
          if(mti != null) assignmentsInputs.add(mti);

          // Move on to next object - if there is one, check for having assignment inputs as well
          iter.next();
          long taskKey = assignment.getTask().getInternalId();
          // Every break leaves the iterator on the row that ended the group, so the outer loop
          // handles that row next; assignments without inputs are stepped over and not added.
          while(iter.hasNext()) {
            Object currentObject = iter.current();

            // Encountered object that is not an assignment - can stop looking
            if(!(currentObject instanceof Assignment)) {
              break;
            }

            // Assignment of a different task - it is handled in its own step
            if(((Assignment)currentObject).getTask().getInternalId() != taskKey) break;

            MyTaskInputs taskMti = getAssignmentInputs(TasksheetTools.this,(Assignment)currentObject);
            if(taskMti == null) {
              // No inputs for this assignment, so no posted progress
              iter.next();
              continue;
            }

            // Cannot add mti - it is for a different task
            if(taskMti.taskId != taskKey) break;

            assignmentsInputs.add(taskMti);

            iter.next();
          }

          // Called even when the list is empty; the task decides whether that changes anything.
          if(assignment.getTask().applyAssignmentInputs(assignmentsInputs, mode == 1 || mode == 3, mode == 2 || mode == 3, mode == 4)) {
            isModified = true;
          }
        } else {
          iter.next();
        }
      }

      // An edit with no changes is cancelled before endEdit, and listeners get event 101 only when
      // something changed.
      if(!isModified) {
        getSandbox(TasksheetTools.this).getUndoManager().cancelEdit();
      }

      getSandbox(TasksheetTools.this).getUndoManager().endEdit();
      if(isModified) {
        getSandbox(TasksheetTools.this).getEventManager().fireEvent(this, 101);
      }

      CursorMgr.restoreCursor(TasksheetTools.getComponent(TasksheetTools.this));
    }
  }

  class ApplyActualsActionListener extends ApplyActionListener {
    public ApplyActualsActionListener() { super(1); }
  }

  class ApplyRemainingActionListener extends ApplyActionListener {
    public ApplyRemainingActionListener() { super(2); }
  }

  class ApplyBothActionListener extends ApplyActionListener {
    public ApplyBothActionListener() { super(3); }
  }

  class ApplyMapActionListener extends ApplyActionListener {
    public ApplyMapActionListener() { super(4); }

    @Override
    public void applyEnabled(ExtAction action) {
      Vector v = getSandbox(TasksheetTools.this).getConfiguration().getFieldUpdaters();
      boolean visible = v != null && !v.isEmpty();
      action.getButton().setVisible(visible);
      if(visible) super.applyEnabled(action);
    }
  }

  class StatusActionListener extends TasksTabActionListener
  {
    private int taskStatus;
    private int assignmentStatus;

    public StatusActionListener(int taskStatus, int assignmentStatus) {
      this.taskStatus = taskStatus;
      this.assignmentStatus = assignmentStatus;
    }

    @Override
    public void applyEnabled(ExtAction action) {
      // Enabled only with approve permission and at least one selected row of an unlocked task.
      action.setEnabled(Client.hasApprovePermission() &&
                        hasApplicableItems(true));
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
      CursorMgr.showWaitCursor(TasksheetTools.getComponent(TasksheetTools.this));

      boolean isModified = false;

      LinkedNodeList tasksToSave = new LinkedNodeList();
      LinkedNodeList assignmentsToSave = new LinkedNodeList();

      ExtIterator iter = getIteratorProvider(TasksheetTools.this).getSelectionIterator();
      for(iter.reset();iter.hasNext();) {
        Object o = iter.next();

        if(o instanceof Task) {
          Task task = (Task)o;
          if(!task.isLocked() &&
             usesAssignmentMode(TasksheetTools.this, task.getProject().getAssignmentMode())) {
            // Task is allowed and is assignment mode
            MyTaskInputs mti = getTaskInputs(TasksheetTools.this,task);
            // Only task rows in assignment-mode projects are stamped; each stamped inputs object
            // gets DB state 3 and joins the batch to save.
            if(mti != null) {
              mti.flags = taskStatus;
              mti.setDBstate(3);
              tasksToSave.add(mti);
              isModified = true;
            }
          }
        } else if(o instanceof Assignment) {
          Assignment assignment = (Assignment)o;
          if(!assignment.getTask().isLocked()) {
            // Only applies to allowed tasks
            MyAssignmentInputs mti = getAssignmentInputs(TasksheetTools.this,(Assignment)o);
            if(mti != null) {
              mti.flags = assignmentStatus;
              mti.setDBstate(3);
              assignmentsToSave.add(mti);
              isModified = true;
            }
          }
        }
      }

      // The two lists are saved in separate calls, each skipped when empty, and event 101 is fired
      // after the saves.
      if(isModified) {
        if(tasksToSave.size() > 0) {
          TasksPlugin.saveTaskInputs(tasksToSave, false, null);
        }
        if(assignmentsToSave.size() > 0) {
          TasksPlugin.saveAssignmentInputs(assignmentsToSave, false, null);
        }

        getSandbox(TasksheetTools.this).getEventManager().fireEvent(this, 101);
      }

      CursorMgr.restoreCursor(TasksheetTools.getComponent(TasksheetTools.this));
    }
  }
  class ApproveActionListener extends StatusActionListener {
    public ApproveActionListener() {
      super(1, 1);
    }
  }
  class ReworkActionListener extends StatusActionListener {
    public ReworkActionListener() {
      super(2, 2);
    }
  }
  /**
   * Base for every toolbar listener here: it reports the tools' component as the focus component
   * and no container.
   */
  class TasksTabActionListener extends ExtActionListenerAdapter
  {
    @Override
    public Component getFocusComponent() { return TasksheetTools.getComponent(TasksheetTools.this); }
    @Override
    public Container getContainer()  { return null; }
  }

  /**
   * Supplies the selection that the actions walk. Rows other than Task and Assignment are passed
   * over, and the grouping logic reads a task's assignments from the rows right after it.
   */
  public static interface IteratorProvider {
    public ExtIterator getSelectionIterator();
  }
}
