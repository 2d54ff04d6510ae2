package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ForumFile;
import com.selsaza.psnext.collaboration.ForumFileTable;
import com.selsaza.psnext.collaboration.ForumFileVersionTable;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.InterLink;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * This object represents a task in a Project.
 *
 * It wraps a project planner task and gives access to its fields, its resource and
 * cost assignments, its predecessor and successor links, its steps, its resource
 * requests, and the issues and documents attached to it.
 *
 * The lists of sub-objects are built the first time their getter method is called.
 */


public class Task extends Wrapper {

  /**
   * Resource bundle for this class's messages; the category name and the error texts thrown below
   * are read from it.
   */
  public static ResourceBundle res = ExtResourceBundle.getBundle("api.Task");
  public final static int CATEGORY_ID = 2;
  private com.selsaza.psnext.projectplanner.Task task;

  // Lists
  public WrappedList resAssignList = null;
  public WrappedList costAssignList = null;
  public WrappedList predList = null;
  public WrappedList succList = null;
  public WrappedList stepsList = null;
  public WrappedList resRequests = null;

  /**
   * Wraps an existing planner task and reuses that task's sandbox, so field reads and writes go to
   * the same session state as the task.
   */
  public Task(com.selsaza.psnext.projectplanner.Task t) {
    super(t.getSandbox());
    task = t;
  }

  /**
   *  This constructs a new task in the given project, in the session. The task is not yet persistent in the database.
   *
   * @param name The task name.
   * @param id Alphanumeric.
   * @param p The Project.
   * @throws PSException
   */
  public Task(String name, String id, Project p) throws PSException {
    // Uses the current session sandbox; the planner task is created inside it with the flag false,
    // and the name and id are then set through the field engine.
    super(Util.getSandbox());

    try {
      // Any failure here, including a rejected name or id, is rethrown as a PSException wrapping
      // this half-built object.
      task = new com.selsaza.psnext.projectplanner.Task(sandbox, ((com.selsaza.psnext.projectplanner.Project) p.getWrappedObject()), false);
      setStringField("name", name);
      setStringField("id", id);

      // revision marker of a task that is not yet saved
      task.setRevision(-99);
    } catch (Throwable t) {
      throw PSException.wrap(this, t);
    }

  }

  /**
   *
   * This method gets the List of all the resource assignments on this task
   *
   * @return List of resource assignments on this task
   * @throws com.selsaza.psnext.api.PSException
   * @see ResAssignment
   */
  public List getResAssignmentList() throws PSException {
    // Built on first call and cached in a public field; later calls return the same list even if
    // the planner task's assignments changed in the meantime.
    if (resAssignList == null) {
      try {
        resAssignList = new ResAssignment.ResAssignList(task);
      } catch (Throwable t) {
        throw PSException.wrap(this, t);
      }
    }
    return resAssignList;
  }

  /**
   * This method gets the list of all the cost assignments on this task
   *
   * @return List of cost assignments on this task
   * @throws com.selsaza.psnext.api.PSException
   * @see CostAssignment
   */
  public List getCostAssignmentList() throws PSException {
    if (costAssignList == null) {
      try {
        costAssignList = new CostAssignment.CostAssignList(task);
      } catch (Throwable t) {
        throw PSException.wrap(this, t);
      }
    }
    return costAssignList;
  }

  /**
   * This method gets the list of all the predecessor links to this task
   *
   * @return List of predecessor links
   * @throws com.selsaza.psnext.api.PSException
   * @see TaskLink
   */
  public List getPredecessorLinksList() throws PSException {
    if (predList == null) {
      try {
        predList = new TaskLink.PredecessorLinkList(task);
      } catch (Throwable t) {
        throw PSException.wrap(this, t);
      }
    }
    return predList;
  }

  /**
   * This method gets the list of all the successor links to this task
   *
   * @return List of successor links
   * @throws com.selsaza.psnext.api.PSException
   * @see TaskLink
   */
  public List getSuccessorLinksList() throws PSException {
    if (succList == null) {
      try {
        succList = new TaskLink.SuccessorLinkList(task);
      } catch (Throwable t) {
        throw PSException.wrap(this, t);
      }
    }
    return succList;
  }

  /**
   * This method gets the list of all the steps for this task
   *
   * @return List of steps
   * @throws com.selsaza.psnext.api.PSException
   * @see TaskStep
   */
  public List getTaskStepList() throws PSException {
    if (stepsList == null) {
      try {
        stepsList = new TaskStep.TaskStepList(task);
      } catch (Throwable t) {
        throw PSException.wrap(this, t);
      }
    }
    return stepsList;
  }


  /**
   * This method gets the list of all the resource requests of the task.
   *
   * <b>Note:</b> This method can only be used when the project of the task is of type 2,
   * otherwise a PSException is thrown.
   *
   * @return List of resource requests
   * @throws com.selsaza.psnext.api.PSException
   * @see ResourceRequest
   */
  public List getResourceRequestList() throws PSException {
    // Checked before the cache, so a task whose project is not of type 2 always throws, even when
    // a list was built earlier.
    if (task.getProject().getProjectType() != 2) {
      throw new PSException(res.getString("wpResReqError"));
    }
    if (resRequests == null) {
      try {
        resRequests = new ResourceRequest.ResourceRequestList(task);
      } catch (Throwable t) {
        throw PSException.wrap(this, t);
      }
    }
    return resRequests;
  }


  /**
   *  Set the work schedule of a Task.
   *  @param cal A work schedule.  If null, the work schedule field of the task is set to no value.
   *  @throws PSException
   */
  public void setCalendar(Cal cal) throws PSException {
    try {
      // field 52 is the task work schedule field
      Field field = sandbox.getTaskFields().getField(52);
      // A null calendar clears the field through the generic field path, with no slot and no
      // context, instead of putting a work schedule.
      if (cal == null) {
        field.putCurrentData((FieldSandbox) sandbox, getFieldDataProvider(), (Slot) null, (FieldContext) null);
      } else {
        ((com.selsaza.psnext.projectplanner.Task.WorkScheduleField) field).putWorkSchedule(getFieldDataProvider(), cal.getWorkSchedule());
      }
    } catch (Throwable t) {
      throw PSException.wrap(this, t);
    }
  }

  /**
   *
   * This getter method gets the calendar for this task
   *
   * @return returns the calendar of the task, or null if the task has none
   * @throws com.selsaza.psnext.api.PSException
   */
  public Cal getCalendar() throws PSException {
    try {
      // Only a non-null work schedule is wrapped, so callers get null rather than a Cal around
      // nothing.
      if (task.getWorkSchedule() == null) {
        return null;
      }
      return new Cal(task.getWorkSchedule());
    } catch (Throwable t) {
      throw PSException.wrap(this, t);
    }

  }


  /**
   * This method is used to get the project plan task
   * @return Task
   */
  public com.selsaza.psnext.projectplanner.Task getTask() {
    return task;
  }


  /**
   *
   * This method is used to set the exchange link for this task
   *
   * @param project1 The project which you want to set the exchange link for this task
   * @param task1 The task which you want to set the exchange link for this task
   * @throws InvalidDataException if a task is given without a project, or if task1 is not a valid saved task
   * @throws PSException all other cases
   */
  public void setInterLinkSource(Project project1, Task task1) throws InvalidDataException, PSException {

    try {
      InterLink il = null;
      // Three cases: no project and no task clears the link (il stays null); project alone links
      // the whole project; project and task link that task.
      if (project1 == null) {
        if (task1 != null) {
          // A task without its project is rejected, because the link needs the project's id,
          // version and name.
          throw new InvalidDataException(this, res.getString("setInterLinkSource_Project"));
        }
      } else if (task1 == null) {
        // copy whole project as source
        il = new InterLink();
        // A task internal id of -1 marks a whole-project source; getInterLinkProjectSource and
        // getInterLinkTaskSource tell the two kinds apart by the sign of this id.
        il.setTaskInternalId(-1);
        il.setTaskName((String) null);

        com.selsaza.psnext.projectplanner.Project p = (com.selsaza.psnext.projectplanner.Project) project1.getWrappedObject();
        il.setInternalId(p.getInternalId());
        il.setTaskLink(false);
        il.setVersion(p.getVersion());
        il.setProjectName(p.getName());

      } else {
        // copy from specific task
        com.selsaza.psnext.projectplanner.Task t = (com.selsaza.psnext.projectplanner.Task) task1.getWrappedObject();

        // A negative internal id means the task has not been saved yet, so it cannot act as a link
        // source.
        if (t == null || t.getInternalId() < 0) {
          throw new InvalidDataException(this, res.getString("Invalid_Task_and_or_Project"));
        }

        il = new InterLink();

        com.selsaza.psnext.projectplanner.Project p = (com.selsaza.psnext.projectplanner.Project) project1.getWrappedObject();

        il.setTaskInternalId(t.getInternalId());
        // The link's task name is taken from getNotes, the same value toString shows as the task
        // name.
        il.setTaskName(t.getNotes());
        il.setInternalId(p.getInternalId());
        il.setTaskLink(false);

        il.setVersion(p.getVersion());
        il.setProjectName(p.getName());

      }

      // Runs in every case, so passing two nulls sets the link to null, which removes any existing
      // link.
      task.setInterLink(il);
    } catch (Throwable t) {
      throw PSException.wrap(this, t);
    }

  }


  /**
   * This method is used to set the system field map of the exchange link for this task
   * @param map The map for the inter link
   * @throws InvalidDataException if no link was set
   * @throws PSException for any problem encountered
   * @see #setInterLinkSource(Project, Task)
   */
  public void setSystemInterLinkFieldMap(InterLinkMap map) throws InvalidDataException, PSException {
    try {
      InterLink il = task.getInterLink();
      if (il == null) {
        // A map can only be attached once setInterLinkSource has created a link.
        throw new InvalidDataException(this, res.getString("Task_setInterlinkFieldMap_") + toString() + res.getString("_does_not_have_interlink"));
      }
      il.setMapping(map.getWrappedObject());
    } catch (Throwable t) {
      throw PSException.wrap(this, t);
    }
  }

  /**
   * This method is used to set the system field map of the exchange link for this task
   * @param name The name of the system map, compared without regard to case
   * @throws InvalidDataException if no link was set, or if system map was not found
   * @throws PSException for any problem encountered
   * @see #setInterLinkSource(Project, Task)
   */
  public void setSystemInterLinkFieldMap(String name) throws InvalidDataException, PSException {
    try {
      InterLink il = task.getInterLink();
      if (il == null) {
        throw new InvalidDataException(this, res.getString("Task_setInterlinkFieldMap_") + toString() + res.getString("_does_not_have_interlink"));

      }

      Collection systemInterLinkMaps = sandbox.getSystemInterLinkMaps();
      Iterator it = systemInterLinkMaps.iterator();
      boolean gotOne = false;
      while (it.hasNext()) {
        // cycle through mappings to find out if the field map name matches the passed in map
        InterLink.Map myMap = (InterLink.Map) it.next();
        // Case-insensitive match; the first map whose name matches wins and the loop stops there.
        if (myMap.getName().compareToIgnoreCase(name) == 0) {
          il.setMapping(myMap);
          gotOne = true;
          break;
        }
      }

      // A name that matches no system map leaves the current mapping unchanged and throws.
      if (!gotOne) {
        throw new InvalidDataException(this, Project.res.getString("sysMapNotFound"));
      }

    } catch (Throwable t) {
      throw PSException.wrap(this, t);
    }
  }

  /**
   *This method is used to create a field map for the exchanged link between a source project and
   * this task. This method identifies the field equivalencies between the source object and
   * this task.
   * @param map The map for the inter link
   * @throws InvalidDataException if no link was set
   * @throws PSException for any problem encountered
   */
  public void setInterLinkFieldMap(Map map) throws InvalidDataException, PSException {

    try {
      InterLink il = task.getInterLink();

      if (il == null) {
        throw new InvalidDataException(this, res.getString("Task_setInterlinkFieldMap_") + toString() + res.getString("_does_not_have_interlink"));
      }

      // The false flag is passed through unchanged to the shared project-level storage routine.
      Project.storeInterLinkMap(this, map, il, sandbox, false);
    } catch (Throwable t) {
      throw PSException.wrap(this, t);
    }
  }

  /**
   *This method is used to get the project source of the exchange link for this task
   *if it exists and if the source is a  project
   *
   * @return Project return null if source was not set to a project
   * @throws PSException if there were any problems
   *
   */
  public Project getInterLinkProjectSource() throws PSException {
    try {
      InterLink il = task.getInterLink();
      if (il == null) {
        return null;
      }
      // Links flagged as task links, and links that carry a task id, are not project sources.
      if (il.isTaskLink()) {
        return null;
      }
      // An id of 0 or more means a task source; only the -1 set for whole-project links gets past
      // this check.
      if (il.getTaskInternalId() >= 0) {
        return null;
      }

      com.selsaza.psnext.projectplanner.Project p = (com.selsaza.psnext.projectplanner.Project) il.findSource(sandbox);
      if (p == null) {
        return null;
      }
      return new Project(p);
    } catch (Throwable t) {
      throw PSException.wrap(this, t);
    }
  }

  /**
   *
   * This method is used to get the task source of the exchange link for
   * this task if it exists and if the source is a  task
   *
   * @return Task return null if source was not set to a task
   * @throws PSException if there were any problems
   *
   */
  public Task getInterLinkTaskSource() throws PSException {
    try {
      InterLink il = task.getInterLink();
      if (il == null) {
        return null;
      }
      if (il.isTaskLink()) {
        return null;
      }

      if (il.getTaskInternalId() < 0) {
        return null;
      }
      // findSource may return the task itself or its project; both cases are reduced to the
      // project so the task can be looked up by id.
      Object src = il.findSource(sandbox);
      if (src == null) {
        return null;
      }
      com.selsaza.psnext.projectplanner.Project p = null;
      if (src instanceof com.selsaza.psnext.projectplanner.Task) {
        p = ((com.selsaza.psnext.projectplanner.Task) src).getProject();
      } else {
        p = (com.selsaza.psnext.projectplanner.Project) src;
      }
      // This repeats the check made before findSource; the id has already been found to be
      // non-negative at this point.
      if (il.getTaskInternalId() < 0) {
        return null;
      }
      com.selsaza.psnext.projectplanner.Task t = p.findTaskById(il.getTaskInternalId());
      // A missing task, or a found task without flag bit 16 set, is not returned.
      if (t == null || !t.isFlagBit16()) {
        return null;
      }
      return new Task(t);
    } catch (Throwable t) {
      throw PSException.wrap(this, t);
    }
  }

  /**
   * This method is used to get the Field mappings for this task
   *
   * @return Map This is the map between the source and destination fields in the exchange link
   *          for this task
   * @throws PSException if there were any problems
   *
   */
  public Map getInterLinkFieldMap() throws PSException {
    try {
      InterLink il = task.getInterLink();
      if (il == null) {
        return null;
      }
      // Converts the link's field mappings into a Map through Project's shared helper.
      return Project.buildInterLinkMap(il.getFieldMappings());
    } catch (Throwable t) {
      throw PSException.wrap(this, t);
    }
  }

  /**
   * This method is used to get the System Field mappings for this task
   *
   * @return the system map of the exchange link for this task, or null if the task has no exchange link
   * @throws PSException if there were any problems
   *
   */
  public InterLinkMap getSystemInterLinkFieldMap() throws PSException {
    try {
      InterLinkMap map = null;
      InterLink il = task.getInterLink();
      if (il != null) {
        // A map is built even when the link has no mapping; how InterLinkMap treats a null mapping
        // is not shown.
        InterLink.Map sysMap = il.getMapping();
        map = new InterLinkMap(sysMap);
      }
      return map;
    } catch (Throwable t) {
      throw PSException.wrap(this, t);
    }
  }

  public FieldDataProvider getFieldDataProvider() {
    return task;
  }

  /**
   * This method updates the progress of the task as of the date provided.
   * All the other tasks of the project are passed along to the progress calculation.
   * @param actedDate The date as of which the progress is updated
   * @param propagateTask Whether you want to propagate the task.
   * @throws PSException
   */
  public void updateProgress(Date actedDate, boolean propagateTask) throws PSException {
    try {
      
      // Works on a copy of the date, so normalizeDate cannot change the caller's Date.
      Date d = com.selsaza.psnext.util.Util.normalizeDate(new Date(actedDate.getTime()));
      HashSet s = new HashSet();
      // Gathers every other task of the project; this task is left out of the set passed to
      // propagateSchedule.
      ExtIterator it = task.getProject().getTaskListIterator();
      it.reset();
      while (it.hasNext()) {
        com.selsaza.psnext.projectplanner.Task ot = (com.selsaza.psnext.projectplanner.Task) it.next();
        if (ot != task) {
          s.add(ot);
        }
      }
      task.propagateSchedule(s, d.getTime(), propagateTask);
    } catch (Throwable t) {
      throw PSException.wrap(this, t);
    }
  }

  /**
   * This getter method gets the category of the object used mainly in mapping
   *
   * @return returns category name on the object. The value returned here can be used in
   * constructing mappings to this data.
   */
  public String getCategoryName() {
    return res.getString("Task");
  }

  /**
   * This getter method gets the category ID of the object used mainly in mapping
   *
   * @return returns category id on the object. The value returned here can be used in
   * constructing mappings to this data.
   */
  public int getCategory() {
    return CATEGORY_ID;
  }

  /**
   * This method gives us the String representation of the task
   * @return The name of this task followed by its ID in parentheses
   */
  public String toString() {
    // Shows the name (notes) followed by the user-visible id (getName15), e.g. "Design(T1)".
    return task.getNotes() + "(" + task.getName15() + ")";
  }

  /**
   * This is used to get the underlying object
   * @return The wrapped project planner task
   */
  public Object getWrappedObject() {
    return task;
  }
  
  /**
   * This method is used to get field values for internal names
   * @param internalFieldNames The internal field names
   * @return The list of fields and values for tasks for the internal names.
   * @throws DataFormatException
   * @throws PSException
   * @see com.selsaza.psnext.api.FieldValue
   *
   */
  public static List getFieldValues(String internalFieldNames) throws DataFormatException, PSException {
    // Static, so it always reads the task field set of the current session sandbox rather than a
    // particular task's.
    return Wrapper.getFieldValues(internalFieldNames, Util.getSandbox().getTaskFields());
  }


  /**
   * This methods is used to set multiple field values for tasks in a single call.
   * @param internalFieldNames The internal names of the fields to set
   * @param fields The list of fieldValues will be set for their respective fields
   * @throws DataFormatException
   * @throws PSException
   * @see com.selsaza.psnext.api.FieldValue
   */
  public static void setFieldValues(String internalFieldNames, List fields) throws DataFormatException, PSException {
    Wrapper.setFieldValues(internalFieldNames, fields, Util.getSandbox().getTaskFields());
  }

  /**
   *
   * This method tells if this object changes the critical path of the project.
   * @return true
   */
  public boolean changesCriticalPath() {
    return true;
  }

  public com.selsaza.psnext.projectplanner.Project getCriticalPathProvider() {
    return task.getProject();
  }

  /**
   * Get the user-visible ID attribute for the Task, which uniquely identifies it with the project
   *
   * @return the id of the this Task
   */
  public String getID() {
    return task.getName15();
  }

  /**
   *
   * This method gets the resource Assignment of the Task for the given resource ID.
   *
   * @param resourceID Id of the resource which you want to find on the Task.
   * @return ResAssignment Object which could be null if the resource is not assigned to the task
   * @throws com.selsaza.psnext.api.PSException
   */

  public ResAssignment getResAssignment(String resourceID) throws com.selsaza.psnext.api.PSException {
    if (resAssignList == null) {
      getResAssignmentList();
    }
    // Looks the assignment up by resource ID in the list's map; if the ID is not there, the result
    // is null.
    return (ResAssignment) resAssignList.getMap().get(resourceID);
  }

  /**
   *
   * This method gets the cost Assignment of the Task for the given cost ID.
   *
   * @param costID Id of the cost which you want to find on the Task.
   * @return CostAssignment Object which could be null if the cost is not assigned to the task
   * @throws com.selsaza.psnext.api.PSException
   */

  public CostAssignment getCostAssignment(String costID) throws com.selsaza.psnext.api.PSException {
    if (costAssignList == null) {
      getCostAssignmentList();
    }
    return (CostAssignment) costAssignList.getMap().get(costID);
  }

  /**
   *
   * This method gets the Predecessor Link of the Task for the given task ID.
   *
   * @param predsTaskID Id of the predecessor task whose link you want to find on the Task.
   * @return TaskLink Object which could be null if no link exists.
   * @throws com.selsaza.psnext.api.PSException
   */

  public TaskLink getPredecessorLink(String predsTaskID) throws com.selsaza.psnext.api.PSException {
    if (predList == null) {
      getPredecessorLinksList();
    }
    return (TaskLink) predList.getMap().get(predsTaskID);
  }

  /**
   *
   * This method gets the Successor Link of the Task for the given task ID.
   *
   * @param succsTaskID Id of the successor task whose link you want to find on the Task.
   * @return TaskLink Object which could be null if no link exists.
   * @throws com.selsaza.psnext.api.PSException
   */

  public TaskLink getSuccessorLink(String succsTaskID) throws com.selsaza.psnext.api.PSException {
    if (succList == null) {
      getSuccessorLinksList();
    }
    return (TaskLink) succList.getMap().get(succsTaskID);
  }

  /**
   *
   * This method gets the task Step of the Task for the given step ID.
   *
   * @param stepID Id of the step which you want to find on the Task.
   * @return TaskStep Object which could be null if no step exists
   * @throws com.selsaza.psnext.api.PSException
   */


  public TaskStep getTaskStep(String stepID) throws com.selsaza.psnext.api.PSException {
    if (stepsList == null) {
      getTaskStepList();
    }
    return (TaskStep) stepsList.getMap().get(stepID);
  }

  /**
   * Get the project ID attribute from the Project Plan that contains this Task
   * @return project project ID
   */
  public String getProjectID() {
    // Returns null for a task that has no project yet.
    if (task.getProject() == null) {
      return null;
    } else {
      return task.getProject().getId();
    }
  }

  /**
   * Returns the list of issue(s) attached to the task
   * @return List of Issues
   * @throws AccessException
   * @throws PSException
   * @see Issue 
   */
  public List getIssues() throws AccessException, PSException {
    Task beginTsk, endTsk = null; 
    try {
      // The two zeros ask for all issues of this project and task; getIssue passes the issue id in
      // the last argument instead.
      List values = IssueObject.findIssues(this.task.getProjectID(),
          this.task.getInternalId(), 0, 0);
      ArrayList out = new ArrayList(values.size());
      for (Iterator i = values.iterator(); i.hasNext();) {
        IssueObject elem = (IssueObject) i.next();
        elem.resolveReferences(Util.getSandbox());
        // Each issue is bound to this task's project, and to its task record when one exists,
        // before it is wrapped.
        elem.setProject(task.getProject().getSlot(0));
        if (task.getTaskRecord() != null)
          elem.setTask(task.getTaskRecord().getReference(0));

        Issue obj = new Issue(elem);
        out.add(obj);

      }
      return out;
    } catch (Throwable t) {
      // Errors are wrapped with a null source object, not this task.
      throw PSException.wrap(null, t);
    }

  }

  /**
   * Returns the issue attached to the task which has the given numeric ID.
   * Returns null if the ID is not a number or if no single Issue matches it.
   * @param id The ID of the Issue
   * @return Issue The Issue
   * @throws AccessException
   * @throws PSException
   * @see Issue
   */
  public Issue getIssue(String id) throws AccessException, PSException {
    Issue obj = null;
    long uid_l = 0;
    try {
      // An id that does not parse as a number returns null without going to the database.
      uid_l = (new Long(id)).longValue();
    } catch (NumberFormatException e) {
      return null;
    }
    try {
      List values = IssueObject.findIssues(this.task.getProjectID(),
          this.task.getInternalId(), 0, uid_l);
      // Zero matches, or more than one, both give null.
      if (values.size() == 1) {
        IssueObject elem = (IssueObject) values.get(0);
        elem.resolveReferences(Util.getSandbox());
        elem.setProject(task.getProject().getSlot(0));
        if (task.getTaskRecord() != null)
          elem.setTask(task.getTaskRecord().getReference(0));
        obj = new Issue(elem);
      }
      return obj;
    } catch (Throwable t) {
      throw PSException.wrap(null, t);
    }
  }


  /**
   * Returns the list of documents attached to the task
   * @return List of Documents
   * @throws AccessException
   * @throws PSException
   * @see Document 
   */
  public List getDocuments() throws AccessException, PSException {
    try {
      List values = this.loadDocumentList(null);
      ArrayList out = new ArrayList(values.size());
      for (Iterator i = values.iterator(); i.hasNext();) {
        ForumFile docElem = (ForumFile) i.next();
        docElem.loadReferences(Util.getSandbox());
        docElem.setProject(task.getProject().getSlot(0));
        if (task.getTaskRecord() != null)
          docElem.setTask(task.getTaskRecord().getReference(0));
        Document obj = new Document(docElem);
        out.add(obj);
      }
      return out;
    } catch (Throwable t) {
      throw PSException.wrap(null, t);
    }
  }

  /**
   * Returns the document attached to the task which has the given numeric file ID.
   * Returns null if the ID is not a number or if no single Document matches it.
   * @param id  File id,
   * @return Document  returns the document with this id
   * @throws AccessException
   * @throws PSException
   * @see Document
   */
  public Document getDocument(String id) throws AccessException, PSException {
    // Checks the login before parsing, so a logged-out session fails even when the id is not a
    // number.
    AbstractSession.checkLoginStatus(this);
    long uid_l = 0;
    try {
      // The parsed value is not used later; the parse only makes sure the id is numeric before it
      // is added to the SQL text.
      uid_l = (new Long(id)).longValue();
    } catch (NumberFormatException e) {
      return null;
    }
    try {
      Document obj = null;
      List values = this.loadDocumentList(id);
      if (values.size() == 1) {
        ForumFile docElem = (ForumFile) values.get(0);
        docElem.loadReferences(Util.getSandbox());
        docElem.setProject(task.getProject().getSlot(0));
        if (task.getTaskRecord() != null)
          docElem.setTask(task.getTaskRecord().getReference(0));
        obj = new Document(docElem);
      }
      return obj;
    } catch (Throwable t) {
      throw PSException.wrap(null, t);
    }
  }

  private List loadDocumentList(String id) throws PSException {
    ServletConnection ptc = null;
    try {
      DBMetaData tc = Client.getDatabase().getMetaData();
      StringBuffer sb = new StringBuffer();
      // Builds a WHERE clause that joins file, version and person rows, limited to this task's
      // project and internal id.
      sb.append("WHERE " + ForumFileTable.posterId.getFullName(tc)
          + " = " + PersonTable.internalId.getFullName(tc));
      sb.append(" AND (" + ForumFileTable.projectId.getFullName(tc)
          + " = " + Long.toString(this.task.getProjectID())
          + ")");
      sb.append(" AND (" + ForumFileTable.currentVersion.getFullName(tc)
          + " = " + ForumFileVersionTable.internalId.getFullName(tc) + ")");

      sb.append(" AND (" + ForumFileTable.internalId.getFullName(tc)
          + " = " + ForumFileVersionTable.fileId.getFullName(tc) + ")");

      sb.append(" AND (" + ForumFileTable.taskId.getFullName(tc)
          + " = " + Long.toString(this.task.getInternalId())
          + ")");

      // Appends the raw id string; callers must make sure it is numeric, as getDocument does.
      if (id != null) {
        sb.append(" AND " + ForumFileTable.internalId.getFullName(tc)
            + " = " + id);
      }
      ptc = PersistentObject.beginRemoteSelect(Client.getSessionData(), Client.getDBReqHeader(),
          "com.selsaza.psnext.collaboration.ForumFile",
          sb.toString(), null);
      ArrayList values = (ArrayList) PersistentObject.getRemoteSelectList(ptc);
      // Select warnings returned by the server are reported as a failure rather than a partial
      // list.
      ServletConnection ended = ptc;
      ptc = null;
      ArrayList errs = com.selsaza.psnext.dbinterface.PersistentObject.endRemoteSelect(ended);
      if (!errs.isEmpty()) {
        throw new PSException("Got ForumFile select warnings:" + ServletError.errListToString(errs, true, true));
      }
      return values;
    } catch (Throwable t) {
      // Every error, including the PSException above, is wrapped once more in a new PSException.
      throw new PSException(t);
    } finally {
      if (ptc != null) {
        try {
          PersistentObject.endRemoteSelect(ptc);
        } catch (Throwable ignored) {
        }
      }
    }
  }

}
