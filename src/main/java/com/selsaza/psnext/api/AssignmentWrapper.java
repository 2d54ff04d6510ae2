package com.selsaza.psnext.api;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.Assignment;

/**
 * An api box wrapped around an <code>Assignment</code> class from the
 * core. In the API, this class is inherited from to provide access to
 * specific kinds of assignments.
 */
public abstract class AssignmentWrapper extends com.selsaza.psnext.api.Wrapper
{
  public Assignment assignment;

  public AssignmentWrapper(Sandbox sb)
  {
    super(sb);
  }

  /**
   * The wrapped assignment may be left null by the single-argument constructor; the accessors
   * below dereference it without a check.
   */
  public AssignmentWrapper(Sandbox sb, Assignment asg)
  {
    super(sb);
    assignment = asg;
  }

  /**
   * Returns the wrapped object.  This method is for internal use and is
   * subject to change. You normally do not need to use this method.
   * 
   * @return the wrapped object
   */
  @Override
  public Object getWrappedObject()
  {
    return assignment;
  }
  

  /**
   * Returns the ID of the assignment.
   * 
   * @return the ID of the assignment
   */
  @Override
  public abstract String getID();

  /**
   * Returns the field data provider underlying the Assignment class.
   * 
   * @return the field data provider for this assignment
   */
  @Override
  public com.selsaza.psnext.fieldengine.FieldDataProvider getFieldDataProvider()
  {
    return assignment;
  }

  /**
   * Returns the category name of the assignment.
   * 
   * @return the category name of the assignment
   */
  @Override
  public abstract String getCategoryName();

  /**
   * Tells if the access to the wrapped object can change the critical path
   * of the project.
   * 
   * @return <code>true</code> since assignments always have an impact on the
   *         critical path
   */
  @Override
  public boolean changesCriticalPath()
  {
    return true;
  }

  /**
   * Returns the provider of critical path, a <code>Project</code> object, to
   * which this assignment belongs.
   * 
   * @return the provider of critical path
   * 
   */
  @Override
  public com.selsaza.psnext.projectplanner.Project getCriticalPathProvider()
  {
    return assignment.getTask().getProject();
  }

  /**
   * Returns the ID of the task to which this assignment belongs.
   * 
   * @return the Id of the task
   */
  public String getTaskID()
  {
    // Returns the task's getName15 value, the same key the recovery tool uses for NTBD matching.
    return assignment.getTask().getName15();
  }

  /**
   * Returns the string representation of the assignment.
   * 
   * @return the string representing the assignment
   */
  @Override
  public String toString()
  {
    String str = assignment.getTask().toString();
    if (assignment.getResource() != null)
      str += " " + assignment.getResource().toString();
    return str;
  }

  /**
   * Sets the work schedule for this assignment.
   * 
   * @param cal - new calendar for this assignment
   * 
   * @throws PSException if there is a problem setting the calendar on this assignment
   * 
   * @see #getCalendar()
   */
  public void setCalendar(final Cal cal) throws PSException
  {
    // Any throwable, including runtime errors, is rethrown as a PSException tied to this wrapper.
    try
    {
      assignment.setWorkSchedule(cal.getWorkSchedule());
    }
    catch(Throwable th)
    {
      //catch and rethrow all exceptions 
      throw PSException.wrap(this, th);
    }
  }


  /**
   * Returns the calendar for this assignment, or <code>null</code> if the
   * assignment has no work schedule.
   * 
   * @return the work schedule for this assignment
   *
   * @throws PSException - if there is a problem getting the calendar for this assignment
   * 
   * @see #setCalendar(Cal)
   */
  public Cal getCalendar() throws PSException
  {
    try
    {
      // A missing work schedule gives null rather than an empty Cal.
      if (assignment.getWorkSchedule() == null)
        return null;
      return new Cal(assignment.getWorkSchedule());
    }
    catch(Throwable th)
    {
      //catch and rethrow all exceptions 
      throw PSException.wrap(this, th);
    }
  }
}
