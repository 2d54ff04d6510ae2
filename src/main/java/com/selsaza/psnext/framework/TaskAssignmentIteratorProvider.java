/*
 * Supplies a Task's assignment iterator; for any item that is not a Task, including null,
 * getIterator returns null.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorProvider;

public class TaskAssignmentIteratorProvider implements ExtIteratorProvider
{
  @Override
  public ExtIterator getIterator(Object item) {
    ExtIterator extIterator = null;
    Task task;
    if (item instanceof Task) {
      task = (Task)item;
      extIterator = task.assignmentIterator();
    }
    return (extIterator);
  }
}
