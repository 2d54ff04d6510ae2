/*
 * Wraps a planner task step as an API object in the current sandbox. The step also serves as its
 * own field data provider. A step is identified by its name, and its container by its task's
 * getName15 key. The nested list mirrors a planner task's steps, keyed by step name, and removes
 * entries straight from the underlying step list.
 */
package com.selsaza.psnext.api;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Util;

import java.util.List;

public class TaskStep extends Wrapper {
  public com.selsaza.psnext.projectplanner.TaskStep step;

  static class TaskStepList extends WrappedList {
    public TaskStepList(com.selsaza.psnext.projectplanner.Task projTask) {
      // The list is named after the owning task's getName15 key.
      super(projTask.getStepList(), projTask.getName15());

      ExtIterator i = projTask.getStepIterator();
      // Resetting makes the loop wrap every step from the first one on.
      for (i.reset(); i.hasNext(); ) {
        com.selsaza.psnext.projectplanner.TaskStep projStep = (com.selsaza.psnext.projectplanner.TaskStep) i.next();
        TaskStep step = new TaskStep(projStep);
        addIt(step.getID(), step);
      }
    }

    @Override
    public String getTypeName() {
      return this.getClass().getName();
    }

    /**
     * Returns the owning task's key for a TaskStep and null for anything else.
     */
    public String checkTypeAndGetContainerId(Object psnComp) {
      String pId = null;
      if (psnComp instanceof TaskStep)
        pId = ((TaskStep) psnComp).getTaskID();

      return pId;
    }

    @Override
    public void removeFromPSNextList(int i) {
      list.remove(i);
    }
  }

  public TaskStep(Task task) throws PSException {
    super(Util.getCurrentSandbox());

    try {
      // Creates a new planner step on the given task in the current sandbox. Any failure surfaces
      // as a PSException tied to this wrapper.
      step = new com.selsaza.psnext.projectplanner.TaskStep(sandbox, (com.selsaza.psnext.projectplanner.Task) task.getWrappedObject());
    } catch (Throwable t) {
      throw PSException.wrap(this, t);
    }
  }

  public TaskStep(com.selsaza.psnext.projectplanner.TaskStep step) {
    super(Util.getCurrentSandbox());

    this.step = step;
  }

  public Object getWrappedObject() {
    return step;
  }

  public FieldDataProvider getFieldDataProvider() {
    return step;
  }

  public String getCategoryName() {
    return "TaskStep";
  }

  public int getCategory() {
    return 4;
  }

  public String toString() {
    return step.getTask().toString() + " " + step.getName();
  }

  /**
   * Steps are always reported as leaving the critical path unchanged.
   */
  public boolean changesCriticalPath() {
    return false;
  }

  /**
   * Both static field accessors work on the current sandbox's field context.
   */
  public static List getFieldValues(String fieldName) throws DataFormatException, PSException {
    return getFieldValues(fieldName, Util.getCurrentSandbox().getFieldContext());
  }

  public static void setFieldValues(String fieldName, List data) throws DataFormatException, PSException {
    setFieldValues(fieldName, data, Util.getCurrentSandbox().getFieldContext());
  }

  public String getID() {
    return step.getName();
  }

  public String getTaskID() {
    return step.getTask().getName15();
  }
}
