/*
 * Wraps a project's task outline so API callers see Task wrappers, each stored under its task's
 * getName15 key. Tree queries and structural edits are passed to the underlying outline list.
 * Indent, outdent and level changes share one undo pattern: enable recording, call redoAll, make
 * the edit, and in finally end the undo step and disable recording. Hooks run before a task is
 * added, rejecting duplicate work package IDs and filling a value from the sample task. Removing a
 * task deletes it from its project.
 */
package com.selsaza.psnext.api;

import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.SampleTask;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.UndoOperationException;
import com.selsaza.psnext.util.Util;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.ResourceBundle;

public class TaskOutlineList extends WrappedList {
  /**
   * Project that tasks lacking a project ID are attached to in checkTypeAndGetContainerId.
   */
  public com.selsaza.psnext.projectplanner.Project project;
  public static ResourceBundle res = ExtResourceBundle.forBaseName("api.TaskOutlineList");

  public TaskOutlineList(com.selsaza.psnext.projectplanner.Project.TaskOutlineList wl, com.selsaza.psnext.projectplanner.Project project) {
    super(wl, project.getId());
    this.project = project;
    // The cast assumes wl yields planner tasks; each is wrapped in a Task and stored in iteration
    // order.
    for (com.selsaza.psnext.projectplanner.Task task : (Iterable<com.selsaza.psnext.projectplanner.Task>) wl) {
      Task psnComp = new Task(task);
      addIt(task.getName15(), psnComp);
    }
  }

  public String getCategoryName() {
    return toString();
  }

  @Override
  public String toString() {
    return res.getString("TaskOutlineList");
  }

  public Task getChild(Task task, int i) throws PSException {
    try {
      // Finds the underlying child, then returns the wrapper at that child's index, so this
      // depends on the wrappers keeping the same order as the wrapped list. Any failure, such as a
      // bad index, surfaces as a PSException.
      com.selsaza.psnext.projectplanner.Task wt = (com.selsaza.psnext.projectplanner.Task) getWrappedList().getChild(task.getWrappedObject(), i);
      return (Task) get(getWrappedList().indexOf(wt));
    } catch (Throwable t) {
      throw PSException.wrap(null, t);
    }
  }

  public int getChildCount(Task task) throws PSException {
    try {
      return getWrappedList().getChildCount(task.getWrappedObject());
    } catch (Throwable t) {
      throw PSException.wrap(null, t);
    }
  }

  public int getIndexOfChild(Task task, Object psnComp) throws PSException {
    try {
      // psnComp is passed through as is, without being unwrapped.
      return getWrappedList().getIndexOfChild(task.getWrappedObject(), psnComp);
    } catch (Throwable t) {
      throw PSException.wrap(null, t);
    }
  }

  public Task getRoot() {
    // The root is whatever sits at index 0; the cast assumes it is a Task.
    return (Task) super.get(0);
  }

  public void indent(Task root) throws PSException {
    ExtUndoManager um = root.getTask().getSandbox().getUndoManager();

    try {
      // Recording is switched on only for this edit; finally switches it off again on every path.
      ExtUndoManager.setUndoEnabled(true);
      um.redoAll();
      getWrappedList().indent(root.getWrappedObject());
    } catch (UndoOperationException e) {
      um.undoUndo();   // cleanup the things the failed operation matched.
      // After the rollback, an UndoOperationException with a null message produces no exception,
      // and the method returns normally.
      if (e.getMessage() != null)
        throw new PSException(e.getMessage());
    } catch (Throwable t) {
      throw PSException.wrap(null, t);
    } finally {
      // endUndo runs on success, on rollback and on other failures alike, and always before
      // recording is disabled.
      um.endUndo();
      ExtUndoManager.setUndoEnabled(false);
    }
  }

  public boolean isLeaf(Task task) throws PSException {
    try {
      return getWrappedList().isLeaf(task.getWrappedObject());
    } catch (Throwable t) {
      throw PSException.wrap(null, t);
    }
  }

  public void outdent(Task task) throws PSException {
    ExtUndoManager um = task.getTask().getSandbox().getUndoManager();
    try {
      ExtUndoManager.setUndoEnabled(true);
      um.redoAll();
      getWrappedList().outdent(task.getWrappedObject());
    } catch (UndoOperationException e) {
      um.undoUndo();   // cleanup the things the failed operation matched.
      if (e.getMessage() != null)
        throw new PSException(e.getMessage());
    } catch (Throwable t) {
      throw PSException.wrap(null, t);
    } finally {
      um.endUndo();
      ExtUndoManager.setUndoEnabled(false);
    }
  }

  /**
   * The API level starts at 1 while the underlying level starts at 0: level 3 becomes
   * setLevel(task, 2). A level of 0 or less throws InvalidDataException before the undo manager is
   * touched.
   */
  public void setOutlineLevel(Task task, int level) throws PSException {
    if (level > 0) {
      ExtUndoManager um = task.getTask().getSandbox().getUndoManager();

      try {
        ExtUndoManager.setUndoEnabled(true);
        um.redoAll();
        getWrappedList().setLevel(task.getWrappedObject(), level - 1);
      } catch (UndoOperationException e) {
        um.undoUndo();   // cleanup the things the failed operation matched.
        if (e.getMessage() != null)
          throw new PSException(e.getMessage());
      } catch (Throwable t) {
        throw PSException.wrap(null, t);
      } finally {
        um.endUndo();
        ExtUndoManager.setUndoEnabled(false);
      }
    } else {
      throw new InvalidDataException(task, res.getString("The_level_must_be_a_value"));
    }
  }

  /**
   * Unlike setOutlineLevel, the level is passed unchanged, with no range check.
   */
  public void setLevel(Task task, int level) throws PSException {
    ExtUndoManager um = task.getTask().getSandbox().getUndoManager();

    try {
      ExtUndoManager.setUndoEnabled(true);
      um.redoAll();
      getWrappedList().setLevel(task.getWrappedObject(), level);
    } catch (UndoOperationException e) {
      um.undoUndo();   // cleanup the things the failed operation matched.
      if (e.getMessage() != null)
        throw new PSException(e.getMessage());
    } catch (Throwable t) {
      throw PSException.wrap(null, t);
    } finally {
      um.endUndo();
      ExtUndoManager.setUndoEnabled(false);
    }
  }

  private com.selsaza.psnext.projectplanner.Project.TaskOutlineList getWrappedList() {
    return (com.selsaza.psnext.projectplanner.Project.TaskOutlineList) list;
  }

  /**
   * Positional reordering is rejected; the outline order changes only through the outline edits
   * above.
   */
  public void sort(Comparator c) {
    throw new UnsupportedOperationException();
  }

  public Object set(int i, Object o) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getTypeName() {
    return this.getClass().getName();
  }

  /**
   * Returns the ID of the task's project. A task without one is first attached to this list's
   * project, and that project's ID is returned instead.
   */
  public String checkTypeAndGetContainerId(Object psnComp) {
    String pId = null;
    if (psnComp instanceof Task)
      pId = ((Task) psnComp).getProjectID();

    //special case: this is an attempt to insert task into the task outline tree. The task is native. So attempt
    //to associate it to the project by force
    if (pId == null) {
      ((com.selsaza.psnext.projectplanner.Task) ((Task) psnComp).getWrappedObject()).setProject(project);
      pId = project.getId();
    }


    return pId;
  }

  @Override
  public void preProcForAddingToPSNextList(Object psnComp) {
    // The duplicate check uses the task's own project, not the project field.
    com.selsaza.psnext.projectplanner.Task task = (com.selsaza.psnext.projectplanner.Task) ((Wrapper) psnComp).getWrappedObject();

    com.selsaza.psnext.projectplanner.Project project = task.getProject();

    String errMsg;

    //check that the work package id doesn't have a repeated value
    if (task.getWorkPackageId() != null && task.getWorkPackageId().length() > 0) {
      //if not null, then check that there is no other value repeated
      ExtListIterator tli = project.getTaskListIterator();
      // Resetting makes the scan start from the first task of the project.
      tli.reset();
      while (tli.hasNext()) {
        com.selsaza.psnext.projectplanner.Task auxTask = (com.selsaza.psnext.projectplanner.Task) tli.next();
        // Existing tasks without a work package ID never match.
        if (task.getWorkPackageId().equalsIgnoreCase(auxTask.getWorkPackageId())) {
          //duplicate value against existing project task, report duplicate and abort
          errMsg = MessageFormat.format(res.getString("workpackage_error"),
                  task.getNotes(), task.getName15());
          // Throwing here aborts the add, so no duplicate work package ID, compared ignoring case,
          // enters the project.
          throw new RuntimeException(errMsg);
        }
      }
    }

    //-99 marks a value to be taken from the sample task's field
    if (task.getNumberValue() == -99) {
      Sandbox ts = Util.getCurrentSandbox();
      SampleTask sharedTask = ts.getSampleTask();
      // With no sample task or no numeric field, the -99 marker is left unchanged.
      if (sharedTask != null && sharedTask.numField != null) {
        // The sample task's numeric field is aggregated over all tasks of the project in the
        // current sandbox, and the result goes to maxAssignedDate.
        int numVal = ((FieldIntegerData) sharedTask.numField.getAggregateData(ts, project.getTaskListIterator())).getValue();

        task.maxAssignedDate(numVal);
      }
    }
  }

  @Override
  public void removeFromPSNextList(int i) {
    com.selsaza.psnext.projectplanner.Task task = (com.selsaza.psnext.projectplanner.Task) list.get(i);

    // Deletes the task through its own project instead of removing the entry from the list
    // directly.
    task.getProject().deleteTask(task);
  }
}
