package com.selsaza.psnext.api;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.util.List;
import java.util.ResourceBundle;

/**
 * This class is used to manage task links, either predecessor or successor links
 *
 */


public class TaskLink extends Wrapper {

  public static ResourceBundle res = ExtResourceBundle.getBundle("api.TaskLink");
  private com.selsaza.psnext.projectplanner.TaskLink link;
  /**
   * Tells which end of the link this wrapper reports: the predecessor if true, otherwise the
   * successor.
   */
  private boolean forPred;

  /**
   * Wraps a project planner task link.
   * @param link The task Link
   * @param forPred true if the link was read from the predecessor links of a task
   */
  public TaskLink(com.selsaza.psnext.projectplanner.TaskLink link, boolean forPred) {
    super(Util.getSandbox());
    this.link = link;
    this.forPred = forPred;
  }

  /**
   * This is used to get the underlying object
   * @return The wrapped project planner task link
   */
  public Object getWrappedObject() {
    return link;
  }


  public FieldDataProvider getFieldDataProvider() {
    return link;
  }

  // getters
  ////////////////////////////////////////

  /**
   * This getter method gets the category of the object used mainly in mapping
   *
   * @return returns category name on the object. The value returned here can be used in
   * constructing mappings to this data.
   */
  public String getCategoryName() {
    return res.getString("TaskLink");
  }

  /**
   * This getter method gets the category ID of the object used mainly in mapping
   *
   * @return returns category id on the object. The value returned here can be used in
   * constructing mappings to this data.
   */
  public int getCategory() {
    // Category id used in field mappings; Task uses 2.
    return 3;
  }

  /**
   * This method gets the task that has a predecessor/successor link for this task
   * @return task Task associated with this task link
   * @throws com.selsaza.psnext.api.PSException
   */
  public Task getTask() throws PSException {
    try {
      if (forPred) {
        // A new Task wrapper is built on every call, so two calls return different objects for the
        // same planner task.
        return new Task(link.getPredecessor());
      } else {
        return new Task(link.getSuccessor());
      }
    } catch (Throwable t) {
      throw PSException.wrap(this, t);
    }
  }

  /**
   * This method is used to set the calendar for this task link
   * @param workSchedule1 The work schedule for this task link
   * @throws com.selsaza.psnext.api.PSException
   */
  public void setCalendar(Cal workSchedule1) throws PSException {
    try {
      // A null calendar throws here, and the error is wrapped as a PSException.
      link.setCalendar(workSchedule1.getWorkSchedule());
    } catch (Throwable t) {
      throw PSException.wrap(this, t);
    }
  }

  /**
   * This method is used to get the calendar for this task link
   * @return Calendar Calendar associated with this task link
   * @throws com.selsaza.psnext.api.PSException
   */
  public Cal getCalendar() throws PSException {
    try {
      return new Cal(link.getCalendar());
    } catch (Throwable t) {
      throw PSException.wrap(this, t);
    }
  }

  /**
   *
   * @return String the string representation of this task link
   */
  public String toString() {
    return link.toString();
  }


  static class PredecessorLinkList extends WrappedList {

    public PredecessorLinkList(com.selsaza.psnext.projectplanner.Task t) {
      // Keyed by the predecessor task's id (getID with forPred true), so two links to the same
      // task share one key.
      super(t.getPredecessorLinkList(), t.getName15());
      ExtIterator it = t.getPredecessorLinkIterator();
      it.reset();
      while (it.hasNext()) {
        TaskLink wrapp = new TaskLink((com.selsaza.psnext.projectplanner.TaskLink) it.next(), true);
        addIt(wrapp.getID(), wrapp);
      }
    }

    public String getTypeName() {
      return getClass().getName();
    }

    public String checkTypeAndGetContainerId(Object o) {
      // Links cannot be added through this list; adding always throws.
      throw new UnsupportedOperationException("Use Project.addTaskLink method to add a predecessor or successor link.");
    }

    public void removeFromPSNextList(int i) {
      com.selsaza.psnext.projectplanner.TaskLink link = (com.selsaza.psnext.projectplanner.TaskLink) list.get(i);
      // Removal clears both ends of the link rather than deleting it from the list directly.
      link.setTasks((com.selsaza.psnext.projectplanner.Task) null, (com.selsaza.psnext.projectplanner.Task) null);
    }

  }

  static class SuccessorLinkList extends WrappedList {

    public SuccessorLinkList(com.selsaza.psnext.projectplanner.Task t) {
      // Keyed by the successor task's id, as getID works for forPred false.
      super(t.getSuccessorLinkList(), t.getName15());
      ExtIterator it = t.getSuccessorLinkIterator();
      it.reset();
      while (it.hasNext()) {
        TaskLink wrapp = new TaskLink((com.selsaza.psnext.projectplanner.TaskLink) it.next(), false);
        addIt(wrapp.getID(), wrapp);
      }
    }

    public String getTypeName() {
      return getClass().getName();
    }

    public String checkTypeAndGetContainerId(Object o) {
      throw new UnsupportedOperationException("Use Project.addTaskLink method to add a predecessor or successor link.");
    }

    public void removeFromPSNextList(int i) {
      com.selsaza.psnext.projectplanner.TaskLink link = (com.selsaza.psnext.projectplanner.TaskLink) list.get(i);
      link.setTasks((com.selsaza.psnext.projectplanner.Task) null, (com.selsaza.psnext.projectplanner.Task) null);
    }
  }

  /**
   * This method is used to get field values for internal names
   * @param internalFieldNames The internal field names
   * @return The list of fields and values for task links for the internal names.
   * @throws DataFormatException
   * @throws PSException
   * @see com.selsaza.psnext.api.FieldValue
   */
  public static List getFieldValues(String internalFieldNames) throws DataFormatException, PSException {
    return Wrapper.getFieldValues(internalFieldNames, Util.getSandbox().getTaskLinkFields());
  }


  /**
   * This method is used to set multiple field values for task links in a single call.
   * @param internalFieldNames The internal names of the fields to set
   * @param fields The list of fieldValues will be set for their respective fields
   * @throws DataFormatException
   * @throws PSException
   * @see com.selsaza.psnext.api.FieldValue
   *
   */
  public static void setFieldValues(String internalFieldNames, List fields) throws DataFormatException, PSException {

    Wrapper.setFieldValues(internalFieldNames, fields, Util.getSandbox().getTaskLinkFields());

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
    return link.getProject();
  }

  /**
   * Get the user-visible ID attribute for the linked Task.
   * This actually returns the ID of the predecessor or successor task based on whether this link was read as a predecessor link or not.
   *
   * @return the id of this TaskLink
   */
  public String getID() {
    String toReturn;
    if (forPred) {
      // Uses the task at the far end of the link, not the task the list was read from.
      toReturn = link.getPredecessor().getName15();
    } else {
      toReturn = link.getSuccessor().getName15();
    }

    return toReturn;
  }

  /**
   * Get the ID of the task returned by getTask() of the predecessor or successor task,
   * based on whether this link was read as a predecessor link or not.
   *
   * @return the task id of this TaskLink
   */
  public String getTaskID() {
    if (forPred) {
      // Goes through getTask() on the linked end before reading its id, unlike getID.
      return link.getPredecessor().getTask().getName15();
    } else {
      return link.getSuccessor().getTask().getName15();
    }
  }


}
