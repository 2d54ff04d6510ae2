/*
 * Undo record for a pooled risk run. The constructor gathers swappers for user data of the project
 * and its tasks, task delays, simple risk buffers and assignment remaining slots, and it swaps the
 * slot swappers at once. undo and redo run the superclass step and then swap every recorded
 * swapper. The two restore methods split the slot swappers by whether their task is a simple
 * buffer.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Swapper;

import java.util.ArrayList;
import java.util.Iterator;

public class PooledRiskUndo extends ExtUndo
{
  public ArrayList swappers = new ArrayList();

  public PooledRiskUndo(Project project, PooledRiskSetUpDialog.Options simSetup)
  {
    // Project-level user data is captured before any task is visited.
    UserDataSwapper.addIfMatched(swappers, project, simSetup.getUpdaters());
    ExtIterator taskList = project.getTaskListIterator();
    for (taskList.reset(); taskList.hasNext();)
    {
      Task task = (Task) taskList.next();
      UserDataSwapper.addIfMatched(swappers, task, simSetup.getUpdaters());
      // Regular tasks record their delay and every assignment. Other tasks record only their
      // default assignment, plus the risk buffer when the task is a simple buffer.
      if (task.isRegularTask())
      {
        swappers.add(new Task.DelaySwapper(task));
        ExtIterator assignList = task.assignmentIterator();
        for (assignList.reset(); assignList.hasNext();)
        {
          Assignment assignment = (Assignment) assignList.next();
          Assignment.RemSlotsSwapper slotSwapper = new Assignment.RemSlotsSwapper(assignment);
          // Slot state is swapped right at construction, unlike the delay and buffer swappers,
          // which are only recorded here.
          slotSwapper.swap();
          swappers.add(slotSwapper);
        }
      }
      else
      {
        if (task.isSimpleBuffer())
        {
          swappers.add(new Task.RiskBuffer.RiskBufferSwapper(task.getRiskBuffer()));
        }
        Assignment.RemSlotsSwapper slotSwapper = new Assignment.RemSlotsSwapper(task.getDefaultAssignment());
        slotSwapper.swap();
        swappers.add(slotSwapper);
      }
    }
  }

  /**
   * Restores the remaining slots of assignments whose task is not a simple buffer.
   */
  public void restoreNonRiskSlots()
  {
    for (Iterator swapIt = swappers.iterator(); swapIt.hasNext();)
    {
      Swapper swapper = (Swapper) swapIt.next();
      if (swapper instanceof Assignment.RemSlotsSwapper)
      {
        Assignment.RemSlotsSwapper remSlotsSwapper = (Assignment.RemSlotsSwapper) swapper;
        // Skips simple-buffer tasks; restoreRiskState handles exactly those, so between them the
        // two methods cover every slot swapper.
        if (!remSlotsSwapper.getAssignment().getTask().isSimpleBuffer())
        {
          remSlotsSwapper.restoreSlots();
        }
      }
    }
  }

  /**
   * Restores every risk buffer swapper and the slots of simple-buffer tasks, which is the
   * counterpart of restoreNonRiskSlots.
   */
  public void restoreRiskState()
  {
    for (Iterator swapIt = swappers.iterator(); swapIt.hasNext();)
    {
      Swapper swapper = (Swapper) swapIt.next();
      if (swapper instanceof Task.RiskBuffer.RiskBufferSwapper)
      {
        ((Task.RiskBuffer.RiskBufferSwapper) swapper).restore();
      }
      else if (swapper instanceof Assignment.RemSlotsSwapper)
      {
        Assignment.RemSlotsSwapper remSlotsSwapper = (Assignment.RemSlotsSwapper) swapper;
        if (remSlotsSwapper.getAssignment().getTask().isSimpleBuffer())
        {
          remSlotsSwapper.restoreSlots();
        }
      }
    }
  }

  /**
   * Swaps every recorded swapper.
   */
  private void runAllSwappers()
  {
    for (Iterator swapIt = swappers.iterator(); swapIt.hasNext();)
    {
      Swapper swapper = (Swapper) swapIt.next();
      swapper.swap();
    }
  }

  @Override
  public void undo()
  {
    super.undo();
    // undo and redo run the same full swap pass, always after the superclass step.
    runAllSwappers();
  }

  @Override
  public void redo()
  {
    super.redo();
    runAllSwappers();
  }
}
