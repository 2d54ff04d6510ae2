package com.selsaza.psnext.mywork;

import com.selsaza.psnext.collaboration.ForumThread;
import com.selsaza.psnext.collaboration.MutableForumThreadProvider;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicAssignment;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.EffectiveWorkScheduleProvider;
import com.selsaza.psnext.framework.MyWorkTask;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.projectplanner.TrackingOptions;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.PermissionProvider;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Component;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node for one row of the task grid; boolean flags pick the row kind (project, work package,
 * task, assignment, inheriting row, group nodes), and most methods branch on isTask and
 * isAssignment, which are tested independently so both branches run when both are set.
 */
public class MyTaskTreeNode extends DefaultMutableTreeNode implements OutlineNode, FieldDataProvider, FieldDataProviderProvider, EffectiveWorkScheduleProvider, MutableForumThreadProvider
{
	//SERIAL VERSION UID
	public static final long serialVersionUID = 6262650589522408739L;

	// STATIC VARIABLES
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("mywork.MyTaskTreeNode");

	// INSTANCE VARIABLES
	public boolean childrenAllowed = false;
	public boolean projectNode = false;
	public boolean workPackageNode = false;
	public boolean hasPendingEdit = false;
	public boolean isTask = false;
	public boolean isTaskTitle = false;
	public boolean isExpandedRow = false;
	public boolean isSelected = false;
	public boolean isInheritingRow = false;
	public boolean isAssignment = false;
	public boolean isLocked = false;
	public boolean isManagedTasksNode = false;
	public boolean isAssignmentsNode = false;
	public boolean isFinalRow = false;
	public boolean isVisible = true;
	public boolean isDirty = false;
	public boolean isRollupDirty = false;
	public boolean isSelectedRow = false;
	public BasicTask task = null;
	public MyWorkTask myTask = null;
	public MyTaskInputs taskInputs = null;
	public MyTaskInputs originalTaskInputs = null;
	public BasicAssignment assignment = null;
	public MyAssignmentInputs assignmentInputs = null;
	public MyAssignmentInputs originalAssignmentInputs = null;
	public MyAssignmentInputs savedAssignmentInputs = null;
	public MyWorkProject project = null;
	public BasicWorkPackage workPackage = null;
	private TasksPlugin plugin = null;

	/**
	 * Constructor
	 */
	public MyTaskTreeNode(TasksPlugin plugin)
	{
		this.plugin = plugin;
	}//end constructor

	/**
	 * Compares the contents of the specified user data blocks.
	 *
	 * @param data1		First user data block.
	 * @param data2		Second user data block.
	 * @return			<code>true</code> if both blocks contain the same data,
	 *         			<code>false</code> otherwise.
	 */
	private boolean userDataEquals(UserDataBlock data1, UserDataBlock data2)
	{
		// Null handling is explicit here because hasSameData is only ever called on a non-null
		// data1; both null counts as equal, exactly one null counts as different.
		if ((data1 == null) && (data2 != null))
		{
			return false;
		}//end if
		if ((data1 != null) && (data2 == null))
		{
			return false;
		}//end if
		if ((data1 == null) && (data2 == null))
		{
			return true;
		}//end if
		return data1.hasSameData(data2);
	}//end method userDataEquals


	/**
	 * Compares two dates by their time values; two null dates are equal.
	 */
	private boolean dateEquals(Date date1, Date date2)
	{
		// Catches both the same instance and both null, so the later getTime calls never see a
		// null on either side.
		if (date1 == date2)
		{
			return true;
		}//end if
		if ((date1 != null) && (date2 == null))
		{
			return false;
		}//end if
		if ((date1 == null) && (date2 != null))
		{
			return false;
		}//end if
		if (date1.getTime() != date2.getTime())
		{
			return false;
		}//end if
		return true;
	}//end method dateEquals


	/**
	 * Determines whether the values in the task inputs are the same as the values in the
	 * MyWorkTask, or values that were saved for this task.
	 *
	 * @return	<i>true</i> if the task inputs have not been edited, <i>false</i> if
	 * 			they have.
	 */
	public boolean isUnchanged()
	{
		// get miliseconds value of data/time if data/time not null -
		// in _TaskInputs, dates sometimes initialized to Date.setTime(-1) rather then null
		long myTaskInputsStartDateMiliseconds;
		// These hold the millisecond values of the compared dates; -2 stands for a null date and
		// differs from the -1 time that unset inputs may carry, so null and -1 never compare
		// equal.
		long originalTaskInputStartDateMiliseconds;
		long myTaskInputsFinishDateMiliseconds;
		long originalTaskInputFinishDateMiliseconds;
		long myTaskInputsActualStartMiliseconds;
		long originalTaskinputActualStartMiliseconds;

		// has columns from MyWorkTask edited
		if(isTask)
		{
			// there are edits
			if (originalTaskInputs != null)
			{
				// Custom field values are checked first; any difference there means the row was
				// edited, whatever the dates and work values say.
				if (!userDataEquals(originalTaskInputs.getUserDataBlock(), taskInputs.getUserDataBlock()))
				{
					return false;
				}//end if

				// set milliseconds from dates now - immutable
				myTaskInputsStartDateMiliseconds = -2;
				originalTaskInputStartDateMiliseconds = -2;
				myTaskInputsActualStartMiliseconds = -2;
				originalTaskinputActualStartMiliseconds = -2;
				myTaskInputsFinishDateMiliseconds = -2;
				originalTaskInputFinishDateMiliseconds = -2;

				if(taskInputs.getStartDate() != null)
				{
					myTaskInputsStartDateMiliseconds = taskInputs.getStartDate().getTime();
				}//end if
				if(originalTaskInputs.getStartDate() != null)
				{
					originalTaskInputStartDateMiliseconds = originalTaskInputs.getStartDate().getTime();
				}//end if
				if(taskInputs.actualStart != null)
				{
					myTaskInputsActualStartMiliseconds = taskInputs.actualStart.getTime();
				}//end if
				if(originalTaskInputs.actualStart != null)
				{
					originalTaskinputActualStartMiliseconds = originalTaskInputs.actualStart.getTime();
				}//end if
				if(taskInputs.getFinishDate() != null)
				{
					myTaskInputsFinishDateMiliseconds = taskInputs.getFinishDate().getTime();
				}//end if
				if(originalTaskInputs.getFinishDate() != null)
				{
					originalTaskInputFinishDateMiliseconds = originalTaskInputs.getFinishDate().getTime();
				}//end if

				if (
					(taskInputs.workValue == originalTaskInputs.workValue) &&
					(taskInputs.workRemaining == originalTaskInputs.workRemaining) &&
					dateEquals(taskInputs.earlyStart, originalTaskInputs.earlyStart) &&
					dateEquals(taskInputs.earlyFinish, originalTaskInputs.earlyFinish) &&
					(myTaskInputsStartDateMiliseconds == originalTaskInputStartDateMiliseconds) &&
					(myTaskInputsActualStartMiliseconds == originalTaskinputActualStartMiliseconds) &&
					(myTaskInputsFinishDateMiliseconds == originalTaskInputFinishDateMiliseconds)
					)
				{
					return true;
				}//end if
			}//end if
			// no column edit yet for this task
			else
			{
				// With no saved original, custom data counts as unchanged only if it matches a
				// freshly built empty block.
				if (!userDataEquals(new UserDataBlock(), taskInputs.getUserDataBlock()))
				{
					return false;
				}//end if
				// The dates here are compared by reference with ==, not by time value, so this
				// branch returns true only when the input still holds the very Date objects it was
				// defaulted from, or both sides are null.
				if (
					(taskInputs.workValue == myTask.getWorkValue()) &&
					(taskInputs.workRemaining == myTask.getDuration()) &&
					dateEquals(taskInputs.earlyStart, null) &&
					dateEquals(taskInputs.earlyFinish, null) &&
					(taskInputs.getStartDate() == myTask.getFinishDate()) &&
					(taskInputs.actualStart == myTask.getStartDate()) &&
					(taskInputs.getFinishDate() == myTask.getDueDate())
					)
				{
					return true;
				}//end if
			}//end else
		}//end if

		// has columns from BasicAssignment edited
		if(isAssignment)
		{
			if (originalAssignmentInputs != null)
			{
				// Same comparison as the task branch, applied to the assignment inputs and their
				// saved original.
				if (!userDataEquals(originalAssignmentInputs.getUserDataBlock(), assignmentInputs.getUserDataBlock()))
				{
					return false;
				}//end if

				// set milliseconds from dates now - immutable
				myTaskInputsStartDateMiliseconds = -2;
				originalTaskInputStartDateMiliseconds = -2;
				myTaskInputsActualStartMiliseconds = -2;
				originalTaskinputActualStartMiliseconds = -2;
				myTaskInputsFinishDateMiliseconds = -2;
				originalTaskInputFinishDateMiliseconds = -2;

				if(assignmentInputs.getStartDate() != null)
				{
					myTaskInputsStartDateMiliseconds = assignmentInputs.getStartDate().getTime();
				}//end if
				if(originalAssignmentInputs.getStartDate() != null)
				{
					originalTaskInputStartDateMiliseconds = originalAssignmentInputs.getStartDate().getTime();
				}//end if
				if(assignmentInputs.actualStart != null)
				{
					myTaskInputsActualStartMiliseconds = assignmentInputs.actualStart.getTime();
				}//end if
				if(originalAssignmentInputs.actualStart != null)
				{
					originalTaskinputActualStartMiliseconds = originalAssignmentInputs.actualStart.getTime();
				}//end if
				if(assignmentInputs.getFinishDate() != null)
				{
					myTaskInputsFinishDateMiliseconds = assignmentInputs.getFinishDate().getTime();
				}//end if
				if(originalAssignmentInputs.getFinishDate() != null)
				{
					originalTaskInputFinishDateMiliseconds = originalAssignmentInputs.getFinishDate().getTime();
				}//end if

				if (
					(assignmentInputs.workValue == originalAssignmentInputs.workValue) &&
					(assignmentInputs.workRemaining == originalAssignmentInputs.workRemaining) &&
					dateEquals(assignmentInputs.earlyStart, originalAssignmentInputs.earlyStart) &&
					dateEquals(assignmentInputs.earlyFinish, originalAssignmentInputs.earlyFinish) &&
					(myTaskInputsStartDateMiliseconds == originalTaskInputStartDateMiliseconds) &&
					(myTaskInputsActualStartMiliseconds == originalTaskinputActualStartMiliseconds) &&
					(myTaskInputsFinishDateMiliseconds == originalTaskInputFinishDateMiliseconds)
					)
				{
					return true;
				}//end if
			}//end if
			else
			{
				if (!userDataEquals(new UserDataBlock(), assignmentInputs.getUserDataBlock()))
				{
					return false;
				}//end if
				// Reference comparison again: the inputs must still hold the same Date objects
				// read from the assignment.
				if (
					(assignmentInputs.workValue == assignment.getPlannedEffort()) &&
					(assignmentInputs.workRemaining == assignment.getRemainingEffort()) &&
					dateEquals(assignmentInputs.earlyStart, null) &&
					dateEquals(assignmentInputs.earlyFinish, null) &&
					(assignmentInputs.getStartDate() == assignment.getActualStart()) &&
					(assignmentInputs.actualStart == assignment.getActualFinish()) &&
					(assignmentInputs.getFinishDate() == assignment.getConstraintDate())
					)
				{
					return true;
				}//end if
			}//end else
		}//end if

		// Reached when neither flag is set, or when some compared value differs.
		return false;
	}//end method isUnchanged


	/**
	 * Marks this task as dirty so the grid will be repainted to match.
	 */
	public void markDirty()
	{
		// if this node does not already have a pending save
		if (
			(!isDirty) &&
			(!isRollupDirty)
			)
		{
			// special rollup dirty flag for final rows so that we won't
			// forget to rollup data changes made on the final row even if
			// another parent node was dirtied first
			if (isFinalRow)
			{
				// Final rows use a separate flag so their rollup is not lost when another parent
				// node was dirtied first.
				isRollupDirty = true;
			}//end if

			// otherwise, just set the normal dirty flag
			else
			{
				isDirty = true;
			}//end else
		}//end if
	}//end method markDirty


	/**
	 * This method was implemented to indicate whether a node allows children. It is
	 * used by the code to handle OutlineRows
	 */
	@Override
	public boolean getAllowsChildren()
	{
		// Delegates to the flag, so a node can report that it allows children before any are
		// added.
		return childrenAllowed;
	}//end method getAllowsChildren


	/**
	 *  Returns the display label for this node.
	 */
	@Override
	public String toString()
	{
		// The tree and grid show this label, so toString follows getDisplayLabel, including the
		// empty string for unknown node kinds.
		return getDisplayLabel();
	}//end method toString


	/**
	 *  Returns the allows children flag for this node.
	 */
	public boolean isAllowsChildren()
	{
		return childrenAllowed;
	}//end method isAllowsChildren


	/**
	 * Sets the allows children flag for this node.
	 */
	public void setChildrenAllowed(boolean childrenAllowed)
	{
		this.childrenAllowed = childrenAllowed;
	}//end method setChildrenAllowed


	/**
	 * Sets the allows children flag for this node, the one getAllowsChildren reads.
	 */
	@Override
	public void setAllowsChildren(boolean allows)
	{
		super.setAllowsChildren(allows);
		setChildrenAllowed(allows);
	}//end method setAllowsChildren


	/**
	 * Stamps the current system date on the task and assignment inputs.
	 */
	public void stampActualDate()
	{
		// One Date instance is shared by the task and assignment inputs when both flags are set.
		Date scheduledDate = new Date();
		if (isTask)
		{
			taskInputs.scheduledDate = scheduledDate;
		}//end if
		if (isAssignment)
		{
			assignmentInputs.scheduledDate = scheduledDate;
		}//end if
	}//end method stampActualDate


	/**
	 * Clears the actual dates and time for this row.
	 */
	public void clearActuals()
	{
		if (isTask)
		{
			// Work is reset to 0, not -1, so later defaulting treats it as an entered value and
			// does not restore the stored actual.
			Verify.check(taskInputs != null, "MyTaskTreeNode:clearActuals -- mTaskInputs should not be null.");
			taskInputs.setStartDate(null);
			taskInputs.actualStart = null;
			taskInputs.setFinishDate(null);
			taskInputs.workValue = 0;
		}//end if

		if (isAssignment)
		{
			Verify.check(assignmentInputs != null, "MyTaskTreeNode:clearActuals -- mAssignmentInputs should not be null.");
			assignmentInputs.setStartDate(null);
			assignmentInputs.actualStart = null;
			assignmentInputs.setFinishDate(null);
			assignmentInputs.workValue = 0;
		}//end if
	}//end method clearActuals


	/**
	 * Clears the estimated finish Finish dates and time for this row.
	 */
	public void clearEstimatedFinish()
	{
		if (isTask)
		{
			Verify.check(taskInputs != null, "MyTaskTreeNode:clearEstimatedFinish -- mTaskInputs should not be null.");
			// Despite the method name, this clears earlyStart; clearEstimatedStart clears
			// earlyFinish.
			taskInputs.earlyStart = null;
		}//end if

		if (isAssignment)
		{
			Verify.check(assignmentInputs != null, "MyTaskTreeNode:clearEstimatedFinish -- mAssignmentInputs should not be null.");
			assignmentInputs.earlyStart = null;
		}//end if
	}//end method clearEstimatedFinish


	/**
	 * Clears the estimated start Finish dates and time for this row.
	 */
	public void clearEstimatedStart()
	{
		if (isTask)
		{
			Verify.check(taskInputs != null, "MyTaskTreeNode:clearEstimatedStart -- mTaskInputs should not be null.");
			taskInputs.earlyFinish = null;
		}//end if

		if (isAssignment)
		{
			Verify.check(assignmentInputs != null, "MyTaskTreeNode:clearEstimatedStart -- mAssignmentInputs should not be null.");
			assignmentInputs.earlyFinish = null;
		}//end if
	}//end method clearEstimatedStart


	/**
	 * Clears the completed date and time for this row.
	 */
	public void clearCompletedDate()
	{
		if (isTask)
		{
			Verify.check(taskInputs != null, "MyTaskTreeNode:clearCompletedDate -- mTaskInputs should not be null.");
			taskInputs.setFinishDate(null);
		}//end if

		if (isAssignment)
		{
			Verify.check(assignmentInputs != null, "MyTaskTreeNode:clearCompletedDate -- mAssignmentInputs should not be null.");
			assignmentInputs.setFinishDate(null);
		}//end if
	}//end method clearCompletedDate


	/**
	 * Forces the default start and finish date to be applied to this project tree node and saves the actual
	 * (original) start/finish from the underlying objects so that we can recognize when the user has set
	 * dates for this task.
	 *
	 * You should only call this method once for a task as it clears previously saved changes.
	 */
	public void applyDefaults()
	{
		// has user data been edited?
		if(isTask && taskInputs != null)
		{
			// Each field is filled only when it still reads as unset (null date or -1 work), so
			// values the user already entered survive.
			if (taskInputs.getStartDate() == null)
			{
				// Default start from task's actuals finish
				taskInputs.setStartDate(myTask.getFinishDate());
			}//end if
			if (taskInputs.getFinishDate() == null)
			{
				// Default finish from task's due date
				taskInputs.setFinishDate(myTask.getDueDate());
			}//end if
			if (taskInputs.workValue == -1)
			{
				// Default actuals from the task's actual
				taskInputs.workValue = myTask.getWorkValue();
			}//end if
			if (taskInputs.workRemaining == -1)
			{
				// Default remaining from the task's remaining
				taskInputs.workRemaining = myTask.getDuration();
			}//end if

			// save user data
			myTask.setInputs(taskInputs);
		}//end if

		// has the user edited assignment data?
		if(isAssignment && assignmentInputs != null)
		{
			if (assignmentInputs.getStartDate() == null)
			{
				// Default start from assignment's actuals finish
				assignmentInputs.setStartDate(assignment.getActualStart());
			}//end if
			if (assignmentInputs.getFinishDate() == null)
			{
				// Default finish from assignment's due date
				assignmentInputs.setFinishDate(assignment.getConstraintDate());
			}//end if
			if (assignmentInputs.workValue == -1)
			{
				// Default actuals from the assignment's actual
				assignmentInputs.workValue = assignment.getPlannedEffort();
			}//end if
			if (assignmentInputs.workRemaining == -1)
			{
				// Default remaining from the assignment's remaining
				assignmentInputs.workRemaining = assignment.getRemainingEffort();
			}//end if

			// save user data
			assignment.setInputs(assignmentInputs);
		}//end if

		// Apply defaults to estimated finish.
		updateEstimatedFinish();
	}//end applyDefaults


	/**
	 * Applies defaults to estimated finish column (estimated
	 * finish or completed date) on task or assignment.
	 */
	public void updateEstimatedFinish()
	{
		// Apply defaults for tasks.
		if (isTask)
		{
			// We only apply defaults if nothing is entered on actual start column.
			if (taskInputs != null && taskInputs.actualStart != null)
			{
				// Check for an entered value only; a null taskInputs falls through and fails at
				// the next dereference.
				return;
			}//end if

			Date defaultFinishDate = myTask.getDueDate();
			if (taskInputs.getFinishDate() != null)
			{
				defaultFinishDate = taskInputs.getFinishDate();
			}//end if

			// A time of -1 marks an unset date, so it is never copied into the estimated finish
			// column.
			if (defaultFinishDate != null && defaultFinishDate.getTime() != -1)
			{
				double finalRemaining = myTask.getDuration();
				if (taskInputs.workRemaining != -1)
				{
					finalRemaining = taskInputs.workRemaining;
				}//end if

				// Only a fully finished row gets its finish copied in; for example, remaining 0
				// with finish date D sets actualStart to D, while remaining 0.5 leaves it alone.
				if (finalRemaining == 0)
				{
					// copy default or entered finish finish into estimated finish column
					taskInputs.actualStart = defaultFinishDate;
				}//end if
			}//end if
		}//end if

		// Apply defaults for assignments.
		if (isAssignment)
		{
			// We only apply defaults if nothing is entered on actual start column.
			if (assignmentInputs != null && assignmentInputs.actualStart != null)
			{
				return;
			}//end if

			Date defaultFinishDate = assignment.getConstraintDate();
			if (assignmentInputs.getFinishDate() != null)
			{
				defaultFinishDate = assignmentInputs.getFinishDate();
			}//end if

			if (defaultFinishDate != null && defaultFinishDate.getTime() != -1)
			{
				double finalRemaining = assignment.getRemainingEffort();
				if (assignmentInputs.workRemaining != -1)
				{
					finalRemaining = assignmentInputs.workRemaining;
				}//end if

				if (finalRemaining == 0)
				{
					// copy default or entered finish finish into estimated finish column
					assignmentInputs.actualStart = defaultFinishDate;
				}//end if
			}//end if
		}//end if
	}//end updateEstimatedFinish


	/**
	 * Retrieves the actual start date and time for the node.
	 */
	public Date getActualStart()
	{
		if (isTask)
		{
			if (taskInputs != null && taskInputs.getStartDate() != null)
			{
				// when nothing entered on actual start, user data block set with a -1 time in _Taskinputs,
				// so I'm setting the date to null here when this occurs
				if(taskInputs.getStartDate().getTime() <= 0)
				{
					return null;
				}//end if

				return taskInputs.getStartDate();
			}//end if

			// when nothing entered on actual start, user data block set with a -1 time in _Taskinputs,
			// so I'm setting the date to null here when this occurs
			if(myTask.getFinishDate() != null && myTask.getFinishDate().getTime() <= 0)
			{
				return null;
			}//end if

			return myTask.getFinishDate();
		}//end if

		if (isAssignment)
		{
			if (assignmentInputs != null && assignmentInputs.getStartDate() != null)
			{
				// when nothing entered on actual start, user data block set with a -1 time in _Taskinputs,
				// so I'm setting the date to null here when this occurs
				if(assignmentInputs.getStartDate().getTime() <= 0)
				{
					return null;
				}//end if

				return assignmentInputs.getStartDate();
			}//end if

			// when nothing entered on actual start, user data block set with a -1 time in _Taskinputs,
			// so I'm setting the date to null here when this occurs
			if(assignment.getActualStart() != null && assignment.getActualStart().getTime() <= 0)
			{
				return null;
			}//end if

			return assignment.getActualStart();
		}//end if
		return null;
	}//end method getActualStart


	/**
	 * Retrieves the actual finish date and time for the node.
	 */
	public Date getActualFinish()
	{
		if (isTask)
		{
			if (taskInputs != null && taskInputs.getFinishDate() != null)
			{
				// when nothing entered on actual start, user data block set with a -1 time in _Taskinputs, so I'm setting
				// the date to null here when this occurs
				if(taskInputs.getFinishDate().getTime() <= 0)
				{
					// some actuals, like finish finish, set to -1 when nothing has been entered
					return null;
				}//end if

				return taskInputs.getFinishDate();
			}//end if

			// when nothing entered on actual start, user data block set with a -1 time in _Taskinputs, so I'm setting
			// the date to null here when this occurs
			if(myTask.getDueDate() != null && myTask.getDueDate().getTime() <= 0)
			{
				// some actuals, like finish finish, set to -1 when nothing has been entered
				return null;
			}//end if

			return myTask.getDueDate();
		}//end if

		if (isAssignment)
		{
			if (assignmentInputs != null && assignmentInputs.getFinishDate() != null)
			{
				// when nothing entered on actual start, user data block set with a -1 time in _Taskinputs, so I'm setting
				// the date to null here when this occurs
				if(assignmentInputs.getFinishDate().getTime() <= 0)
				{
					// some actuals, like finish finish, set to -1 when nothing has been entered
					return null;
				}//end if

				return assignmentInputs.getFinishDate();
			}//end if

			// when nothing entered on actual start, user data block set with a -1 time in _Taskinputs, so I'm setting
			// the date to null here when this occurs
			if(assignment.getConstraintDate() != null && assignment.getConstraintDate().getTime() <= 0)
			{
				// some actuals, like finish finish, set to -1 when nothing has been entered
				return null;
			}//end if

			return assignment.getConstraintDate();
		}//end if
		return null;
	}//end method getActualFinish


	/**
	 * Retrieves the actuals finish date.
	 *
	 * @return	The actuals finish date.
	 */
	public Date getFieldDateValue()
	{
		// Returns null unless the project tracks actuals; when both flags are set, the task value
		// wins.
		if (isActualsTracked())
		{
			if (isTask)
			{
				FieldDateData fieldDateData = (FieldDateData) Util.getSandbox().getTaskFieldList().actualFinish.getData(
						(FieldSandbox) Util.getSandbox(), this, null);
				if (fieldDateData != null)
				{
					// The field holds epoch milliseconds; a fresh Date is built on every call.
					return new Date(fieldDateData.getLongValue());
				}//end if
			}//end if

			if (isAssignment)
			{
				FieldDateData fieldDateData = (FieldDateData) Util.getSandbox().getAssignmentFieldList().actualFinishField.getData(
						(FieldSandbox) Util.getSandbox(), this, null);
				if (fieldDateData != null)
				{
					return new Date(fieldDateData.getLongValue());
				}//end if
			}//end if
		}//end if

		return null;
	}//end method getFieldDateValue


	/**
	 * Performs calculating of rollup values for parent task title nodes. The work values
	 * and dates will be calculated from the row's child nodes.
	 *
	 */
	public void rollUpChildren()
	{
		// Children are read as assignment rows: each must have non-null assignmentInputs and
		// assignment, or the loop fails.
		if (!isTask)
		{
			return;
		}//end if

		// iterate through all the child rows and roll up their values into the total
		double totalActualEffort = 0;
		double totalRemainingEffort = 0;

		Date totalActualStartDate = null;
		Date totalActualFinishDate = null;

		Date totalDueDate = null;
		Date totalEarlyFinish = null;
		Date totalEarlyStart = null;

		for (int spot = 0; spot < this.getChildCount(); spot++)
		{
			MyTaskTreeNode childNode = (MyTaskTreeNode)this.getChildAt(spot);

			// if the user has painted a new actual effort -- work value
			if (childNode.assignmentInputs.workValue != -1)
			{
				totalActualEffort += childNode.assignmentInputs.workValue;
			}//end if
			// use the value when we first loaded the object from the database
			else
			{
				totalActualEffort += childNode.assignment.getPlannedEffort();
			}//end else

			// if the user has painted a new remaining duration
			if (childNode.assignmentInputs.workRemaining != -1)
			{
				totalRemainingEffort += childNode.assignmentInputs.workRemaining;
			}//end if
			// use the value when we first loaded the object from the database
			else
			{
				totalRemainingEffort += childNode.assignment.getRemainingEffort();
			}//end else

			// actual start date
			long childNodeActualStartTime = -1;
			Date childNodeActualStartDate = childNode.assignment.getActualStart();
			if (childNode.assignmentInputs.getStartDate() != null)
			{
				childNodeActualStartDate = childNode.assignmentInputs.getStartDate();
			}//end if
			// The first child's date is taken even if null; a null total is then replaced by the
			// next non-null child date.
			if (totalActualStartDate == null)
			{
				totalActualStartDate = childNodeActualStartDate;
			}//end if
			else if (childNodeActualStartDate != null)
			{
				childNodeActualStartTime = childNodeActualStartDate.getTime();
				// Actual start keeps the earliest child date.
				if (childNodeActualStartTime < totalActualStartDate.getTime())
				{
					totalActualStartDate = childNodeActualStartDate;
				}//end if
			}//end else if

			// actual finish date
			long childNodeActualFinishTime = -1;
			Date childNodeActualFinishDate = childNode.assignment.getActualFinish();
			if (childNode.assignmentInputs.actualStart != null)
			{
				childNodeActualFinishDate = childNode.assignmentInputs.actualStart;
			}//end if
			if (totalActualFinishDate == null)
			{
				totalActualFinishDate = childNodeActualFinishDate;
			}//end if
			else if (childNodeActualFinishDate != null)
			{
				childNodeActualFinishTime = childNodeActualFinishDate.getTime();
				// Actual finish keeps the latest child date.
				if (childNodeActualFinishTime > totalActualFinishDate.getTime())
				{
					totalActualFinishDate = childNodeActualFinishDate;
				}//end if
			}//end else if

			// early start
			long childNodeEarlyStartTime = -1;
			Date childNodeEarlyStartDate = childNode.assignment.getPlannedStart();
			if (childNode.assignmentInputs.earlyStart != null)
			{
				childNodeEarlyStartDate = childNode.assignmentInputs.earlyStart;
			}//end if
			if (totalEarlyStart == null)
			{
				totalEarlyStart = childNodeEarlyStartDate;
			}//end if
			else if (childNodeEarlyStartDate != null)
			{
				childNodeEarlyStartTime = childNodeEarlyStartDate.getTime();
				// Early start keeps the latest child date, not the earliest.
				if (childNodeEarlyStartTime > totalEarlyStart.getTime())
				{
					totalEarlyStart = childNodeEarlyStartDate;
				}//end if
			}//end else if

			// early finish
			long childNodeEarlyFinishTime = -1;
			// Early finish has no stored fallback; only entered child values count, and the
			// earliest is kept.
			Date childNodeEarlyFinishDate = null;
			if (childNode.assignmentInputs.earlyFinish != null)
			{
				childNodeEarlyFinishDate = childNode.assignmentInputs.earlyFinish;
			}//end if
			if (totalEarlyFinish == null)
			{
				totalEarlyFinish = childNodeEarlyFinishDate;
			}//end if
			else if (childNodeEarlyFinishDate != null)
			{
				childNodeEarlyFinishTime = childNodeEarlyFinishDate.getTime();
				if (childNodeEarlyFinishTime < totalEarlyFinish.getTime())
				{
					totalEarlyFinish = childNodeEarlyFinishDate;
				}//end if
			}//end else if


			long childNodeFinishTime = -1;
			Date childNodeFinishDate = childNode.assignment.getConstraintDate();
			if (childNode.assignmentInputs.getFinishDate() != null)
			{
				childNodeFinishDate = childNode.assignmentInputs.getFinishDate();
			}//end if
			if (totalDueDate == null)
			{
				totalDueDate = childNodeFinishDate;
			}//end if
			else if (childNodeFinishDate != null)
			{
				childNodeFinishTime = childNodeFinishDate.getTime();
				// Due date keeps the earliest child date.
				if (childNodeFinishTime < totalDueDate.getTime())
				{
					totalDueDate = childNodeFinishDate;
				}//end if
			}//end else if

			// ****************
			// actual start
			// ****************
			// if the user has painted the value, then use the user's value
			if (taskInputs.getStartDate() == null)
			{
				// this is the determination of first default (see applyDefaults());
				// if this value changes, we won't assume the user painted the value
				if (myTask.getFinishDate() != totalActualStartDate)
				{
					taskInputs.setStartDate(totalActualStartDate);
				}//end if
			}//end if
			// otherwise, update the value with latest rollup
			else
			{
				taskInputs.setStartDate(totalActualStartDate);
			}//end else

			// ****************
			// actual finish
			// ****************
			// if the user has painted the value, then use the user's value
			if (taskInputs.actualStart == null)
			{
				// this is the determination of first default (see applyDefaults());
				// if this value changes, we won't assume the user painted the value
				if (myTask.getStartDate() != totalActualFinishDate)
				{
					taskInputs.actualStart = totalActualFinishDate;
				}//end if
			}//end if
			// otherwise, update the value with latest rollup
			else
			{
				taskInputs.actualStart = totalActualFinishDate;
			}//end else

			// ****************
			// early start
			// ****************
			// if the user has painted the value, then use the user's value
			if (taskInputs.earlyStart == null)
			{
				// this is the determination of first default (see applyDefaults());
				// if this value changes, we won't assume the user painted the value
				if (
					(myTask.getEarlyStart() != 0) &&
					(totalEarlyStart != null) &&
					(myTask.getEarlyStart() != totalEarlyStart.getTime())
					)
				{
					taskInputs.earlyStart = totalEarlyStart;
				}//end if
			}//end if
			// otherwise, update the value with latest rollup
			else
			{
				taskInputs.earlyStart = totalEarlyStart;
			}//end else

			// ****************
			// early finish
			// ****************
			// always replaced with the rolled up value, the user cannot edit it
			taskInputs.earlyFinish = totalEarlyFinish;

			// ****************
			// finish
			// ****************
			// if the user has painted the value, then use the user's value
			if (taskInputs.getFinishDate() == null)
			{
				// this is the determination of first default (see applyDefaults());
				// if this value changes, we won't assume the user painted the value
				if (myTask.getDueDate() != totalDueDate)
				{
					taskInputs.setFinishDate(totalDueDate);
				}//end if
			}//end if
			// otherwise, update the value with latest rollup
			else
			{
				taskInputs.setFinishDate(totalDueDate);
			}//end else

			// ****************
			// actuals
			// ****************
			// if the user has painted the work value, then use the user's value
			if (taskInputs.workValue == -1)
			{
				// this is the determination of first default (see applyDefaults());
				// if this value changes, we won't assume the user painted the value
				if (myTask.getWorkValue() != totalActualEffort)
				{
					taskInputs.workValue = totalActualEffort;
				}//end if
			}//end if
			// otherwise, update the value with latest rollup
			else
			{
				taskInputs.workValue = totalActualEffort;
			}//end else

			// ****************
			// remaining
			// ****************
			// if the user has painted the work value, then use the user's value
			if (taskInputs.workRemaining == -1)
			{
				// this is the determination of first default (see applyDefaults());
				// if this value changes, we won't assume the user painted the value
				if (myTask.getDuration() != totalRemainingEffort)
				{
					taskInputs.workRemaining = totalRemainingEffort;
				}//end if
			}//end if
			// otherwise, update the value with latest rollup
			else
			{
				taskInputs.workRemaining = totalRemainingEffort;
			}//end else

		}//end for
	}//end method rollUpChildren


	/**
	 * Determines whether the project is tracked by hours.
	 *
	 * @return	<code>true</code> if the project is tracked by hours; <code>false</code>
	 * 			otherwise.
	 */
	public boolean isTrackedByHours()
	{
		// The project is found by walking up the tree; with no ancestor project every tracking
		// check returns false.
		MyTaskTreeNode projectNode = getProjectNode();
		if (projectNode != null)
		{
			TrackingOptions options = projectNode.project.trackingOptions;
			// Tracking type 4 without percent tracking counts as hours; isTrackedByPercent tests
			// type 4 alone.
			if (options.getType() == 4 &&
				options.isAllowActualEffort())
			{
				return true;
			}//end if
		}//end if

		return false;
	}//end method isTrackedByHours


	/**
	 * Determines whether the project is tracked by percent.
	 *
	 * @return	<code>true</code> if the project is tracked by percent; <code>false</code>
	 * 			otherwise.
	 */
	public boolean isTrackedByPercent()
	{
		MyTaskTreeNode projectNode = getProjectNode();
		if (projectNode != null)
		{
			TrackingOptions options = projectNode.project.trackingOptions;
			if (options.getType() == 4)
			{
				return true;
			}//end if
		}//end if

		return false;
	}//end method isTrackedByPercent


	/**
	 * Determines whether the project is tracked by timesheet.
	 *
	 * @return	<code>true</code> if the project is tracked by timesheet; <code>false</code>
	 * 			otherwise.
	 */
	public boolean isTrackingTimesheet()
	{
		MyTaskTreeNode projectNode = getProjectNode();

		if (projectNode != null && projectNode.project.trackingOptions.isTimesheetTracked())
		{
			return true;
		}//end if

		return false;
	}//end method isTrackingTimesheet


	/**
	 * Determines whether the project is tracked by Units.
	 *
	 * @return	<code>true</code> if the project is tracked by Units; <code>false</code>
	 * 			otherwise.
	 */
	public boolean isTrackedByUnits()
	{
		MyTaskTreeNode projectNode = getProjectNode();
		if (projectNode != null)
		{
			TrackingOptions options = projectNode.project.trackingOptions;
			if (options.getType() == 2)
			{
				return true;
			}//end if
		}//end if

		return false;
	}//end method isTrackedByUnits


	/**
	 * Determines whether the project is tracked by actuals.
	 *
	 * @return	<code>true</code> if the project is tracked by actuals; <code>false</code>
	 * 			otherwise.
	 */
	public boolean isActualsTracked()
	{
		MyTaskTreeNode projectNode = getProjectNode();
		if (projectNode != null)
		{
			TrackingOptions options = projectNode.project.trackingOptions;
			if (options.isAllowActualEffort())
			{
				return true;
			}//end if
		}//end if
		return false;
	}//end method isActualsTracked


	/**
	 * Determines whether the project is tracked by timesheet.
	 *
	 * @return	<code>true</code> if the project is tracked by timesheet; <code>false</code>
	 * 			otherwise.
	 */
	public boolean isTimesheetTracked()
	{
		MyTaskTreeNode projectNode = getProjectNode();
		if (projectNode != null)
		{
			TrackingOptions options = projectNode.project.trackingOptions;
			if (options.isTimesheetTracked())
			{
				return true;
			}//end if
		}//end if
		return false;
	}//end method isTimesheetTracked


	/**
	 * Determines whether the assignment is read only.
	 *
	 * @return	<code>true</code> if the assignment is read only; <code>false</code>
	 * 			otherwise.
	 */
	public boolean isReadOnly()
	{
		// Rows that are neither task nor assignment are never read-only.
		if (!isTask && !isAssignment)
		{
			return false;
		}//end if

		MyTaskTreeNode projectNode = getProjectNode();
		// closed project
		if (projectNode != null)
		{
			// A closed project makes every task and assignment row under it read-only.
			if (projectNode.project.closed)
			{
				return true;
			}//end if
		}//end if

		// read only task
		if (isTask)
		{
			// The cast result is used directly, so the task must have a user data block holding
			// this field's data.
			boolean taskReadOnly = ((FieldBooleanData) myTask.getUserDataBlock().
				getFieldData(Util.getSandbox(),	Util.getSandbox().getGeneralFieldList().readOnlyField, null)).getValue();
			if (taskReadOnly)
			{
				return true;
			}//end if
		}//end if

		// read only assignment
		if (isAssignment)
		{
			boolean assignmentReadOnly = false;
			if(assignment.getUserDataBlock() != null)
			{
				FieldBooleanData fieldUpdateUserDataBlock = (FieldBooleanData) assignment.getUserDataBlock().
					getFieldData(Util.getSandbox(),	Util.getSandbox().getAssignmentUpdateFieldList().lockedField, null);
				// The lock field may be absent; only a present true value locks the row.
				if(fieldUpdateUserDataBlock != null)
				{
					assignmentReadOnly = fieldUpdateUserDataBlock.getValue();
					if (assignmentReadOnly)
					{
						return true;
					}//end if
				}//end if
			}//end if

			// Inheriting rows take the read-only flag from the parent task, not from their own
			// assignment.
			if (isInheritingRow)
			{
				MyTaskTreeNode parentNode = (MyTaskTreeNode)getParent();
				assignmentReadOnly = ((FieldBooleanData) parentNode.myTask.
					getUserDataBlock().getFieldData(Util.getSandbox(), Util.getSandbox().getGeneralFieldList().readOnlyField,
					null)).getValue();
					if (assignmentReadOnly)
					{
						return true;
					}//end if
			}//end if
			else if (assignment.getUserDataBlock() != null)
			{
				// This reads the assignment's user data block when one is present.
				assignmentReadOnly = ((FieldBooleanData) assignment.getUserDataBlock().
					getFieldData(Util.getSandbox(),	Util.getSandbox().getGeneralFieldList().readOnlyField, null)).getValue();
				if (assignmentReadOnly)
				{
					return true;
				}//end if
			}//end else
		}//end if

		return false;
	}//end method isReadOnly


	/**
	 * Retrieves the project tree node that a project or task is contained inside of.
	 *
	 * @return	The parent project tree node.
	 */
	public MyTaskTreeNode getProjectNode()
	{
		// The search starts at the parent, so a project node never finds itself; it finds only a
		// project above it.
		MyTaskTreeNode node = this;
		while(node != null)
		{
			node = (MyTaskTreeNode) node.getParent();
			if (node != null && node.projectNode)
			{
				return node;
			}//end if
		}//end while

		// return null if there is no parent project node
		return null;
	}//end method getProjectNode


	/**
	 * Retrieves the display label for this node. If not of any of the known node
	 * types, an empty string is returned.
	 *
	 * @return	The display label for this node.
	 */
	public String getDisplayLabel()
	{
		if (isTask)
		{
			return myTask.getDisplayName();
		}//end if

		if (isAssignment)
		{
			// Linked assignments are shown as HTML; the name is escaped so markup in it shows as
			// text.
			if (assignment.isLinked())
			{
				return "<HTML>" + Util.escapeHtml(assignment.getDisplayName()) +
					resourceBundle.getString("_B_new_B_HTML_");
			}//end if
			else
			{
				return assignment.getDisplayName();
			}//end else
		}//end if

		// Reached only when isAssignment is false, which the branch above already handles.
		if (isInheritingRow)
		{
			return assignment.getDisplayName();
		}//end if

		if (projectNode)
		{
			return project.getName();
		}//end if

		if (workPackageNode)
		{
			return workPackage.taskName;
		}//end if

		if (isManagedTasksNode)
		{
			return resourceBundle.getString("Managed_Tasks");
		}//end if

		if (isAssignmentsNode)
		{
			return resourceBundle.getString("Assignments");
		}//end if

		return "";
	}//end method getDisplayLabel


	/**
	 * Determines whether the row is being displayed.
	 *
	 * @return <code>true</code> if the row is being displayed; <code>false</code>
	 * 			otherwise.
	 */
	public boolean isVisible()
	{
		return isVisible;
	}//end method isVisible


	/**
	 * Sets the visibility of the row.
	 *
	 * @param visible 	<code>true</code> if the row should be set to visible;
	 * 					<code>false</code> otherwise.
	 */
	public void setVisible(boolean visible)
	{
		isVisible = visible;
	}//end method setVisible


	/**
	 * This method returns the parent of this node as a OutlineNode.
	 * This is the same as the DefaultMutableTreeNode.getParent(), however
	 * we need a different function so we don't confuse the TreeUI.
	 */
	@Override
	public OutlineNode getParent2()
	{
		// root node has no parent
		if (getOutlineDepth() == 0)
		{
			return null;
		}//end if

		return (OutlineNode)getParent();
	}//end method getParent2


	/**
	 * This method returns the depth of this node in the hierarchy.
	 *
	 * The tree has an invisible root node, so 1 is subtracted from the normal level.
	 * This makes all nodes stored beneath the invisible root node the top level nodes.
	 */
	public int getOutlineDepth()
	{
		// Subtracts the hidden root: its direct children report depth 0.
		return getLevel()-1;
	}//end method getOutlineDepth


	/**
	 * This method returns true if this node's children are expanded.
	 * The interface asks for an "expanded" method rather than a "collapsed" method.
	 * Here, we look at the node "visible" state: its children are shown (Expand All sets it).
	 */
	@Override
	public boolean isExpanded()
	{
		// get the node visbility flag
		return isVisible();
	}//end method isExpanded


    /**
	 * This method returns true if this task has children
	 */
    @Override
	public boolean hasChildren()
    {


        if(getChildCount()>0)
        {
            return true; //yes
        }//end if

        return false; // no
    }//end method hasChildren


	/**
	 * Not implemented: shows a message and returns null.
	 */
	@Override
	public ExtIterator getChildren()
	{
		// show a dialog to say that the function is not implemented and return a null.
		MessageDialog.showMessage("getChildrenIterator() not implemented");
		// Callers receive null after the message, so they must not iterate the result.
		return null;
	}//end method getChildren


	/**
	 * Retrieves the object that provides access to the specific field values for the
	 * node.
	 *
	 * @return	The field data provider.
	 */
	@Override
	public FieldDataProvider getFieldDataProvider()
	{
		// If its the top level, return the Project.
		if (projectNode)
		{
			return project.getProject();
		}//end if

		// if its a work package.
		if (workPackageNode)
		{
			return workPackage;
		}//end if

		// if its a task title.
		if (isTaskTitle)
		{
			// Task titles return null here, though getFieldDataProviderId still returns 2 for
			// them.
			return null;
		}//end if

		// if its an assignment, return the assignment.
		if (isAssignment || isInheritingRow)
		{
			// Checked before isTask, so a row that is both reports as an assignment.
			return assignment;
		}//end if

		// otherwise, return the task... if in a task row.
		if (isTask)
		{
			return myTask;
		}//end if

		return null;
	}//end method getFieldDataProvider


	/**
	 * Retrieves the constant that indicates the type of
	 * the object returned from the getFieldDataProvider method.
	 *
	 * @return	The field data provider type.
	 */
	@Override
	public int getFieldDataProviderId()
	{
		if (projectNode)
		{
			// These ids must stay in step with the branches of getFieldDataProvider, in the same
			// order.
			return 1;
		}//end if

		if (workPackageNode)
		{
			return 2;
		}//end if

		if (isTaskTitle)
		{
			return 2;
		}//end if

		if (isAssignment || isInheritingRow)
		{
			return 18;
		}//end if

		if (isTask)
		{
			return 16;
		}//end if

		return -1;
	}//end method getFieldDataProviderId


	/**
	 * Retrieves the block of user data associated with the field data.
	 *
	 * @return	The user data block.
	 */
	@Override
	public UserDataBlock getUserDataBlock()
	{
		// all assignment user data should be set on Assignments
		if (assignmentInputs != null)
		{
			// Assignment data comes first: a node holding both inputs returns the assignment's
			// block.
			return assignmentInputs.userData;
		}//end if

		if (taskInputs != null)
		{
			return taskInputs.userData;
		}//end if

		return null;
	}//end method getUserDataBlock


	/**
	 * Retrieves the object containing the field list to use when
	 * retrieving field metadata and creating field data objects.
	 *
	 * @param	sandbox 	The object to look inside of.
	 * @return	The instance of the object containing the field list to apply.
	 */
	@Override
	public FieldListProvider getFieldListProvider(FieldSandbox sandbox)
	{
		// return the appropriate custom field list provider from the sandbox being used.
		return ((Sandbox) sandbox).getTaskFieldList();
	}//end method getFieldListProvider


	/**
	 * Retrieves the rollup row iterator from the underlying object.
	 *
	 * @return	Always null.
	 */
	@Override
	public ExtIterator getSummaryIterator()
	{
		return null;
	}//end method getSummaryIterator


	/**
	 * Retrieves the internal ID for the object.
	 *
	 * @return	The ID of the object.
	 */
	@Override
	public long getInternalId()
	{
		return -1;
	}//end method getInternalId


	/**
	 * Determines whether this object can be undone
	 */
	@Override
	public boolean isUndoable()
	{
		return false;
	}//end method isUndoable


	/**
	 * Provides access to the plugin component.
	 */
	public Component getPluginComponent()
	{
		return plugin;
	}//end method getPluginComponent


	/**
	 * Method for accessing the grid.
	 */
	public MyTaskTree getTaskTree()
	{
		return plugin.taskTree;
	}//end method getTaskTree


	/**
	 * Method for setting plugin bounds to match grid.
	 */
	public void setPlannerBounds(int x, int y, int width, int height)
	{
		plugin.taskGrid.refreshCells(x, y, width, height);
	}//end method setPlannerBounds


	/**
	 * Method to force a refresh of the central UI elements
	 */
	public void refreshTree()
	{
		// also make sure the buttons get updated
		plugin.updateSubmitState();
	}//end method refreshTree


	/**
	 * This method calculates the finish date based on an inclusive interval from
	 * the start date using the current work schedule.
	 *
	 * @return The calculated finish date.
	 */
	public Date getFinishFromDuration()
	{
		WorkSchedule workSchedule = getWorkSchedule();

		// this is a task node, which uses the MyTaskInputs object
		//
		if (isTask && (taskInputs != null))
		{
			// get the value that the user input for duration
			double remaining = taskInputs.workRemaining;

			// if no value is entered, or it is invalid, return nothing
			//
			if (remaining < 0)
			{
				// Negative remaining, including the -1 placeholder, means no finish can be worked
				// out.
				return null;
			}//end if

			// if there is no work left, the finish date will be the
			// actual finish date i.e. 0 remaining days will finish today
			//
			if (remaining == 0)
			{
				return taskInputs.getFinishDate();
			}//end if

			// The entered finish date is the base; remaining work is added on the work schedule
			// from there.
			Date startDate = taskInputs.getFinishDate();

			if (startDate != null)
			{
				// set the next finish value to the actuals finish date, this measn that you cannot
				// start before that date.
				//
				long actualFinish = startDate.getTime();

				// get the new finish date and put it into a date object
				//
				long newFinish =
					workSchedule.nextWorkStart(actualFinish, (long)remaining, false);

				return new Date(newFinish);
			}//end if

		}//end if
		// This is an assignment node, we use the assignmentInputs
		//
		else if (isAssignment && (assignment != null) && (assignmentInputs != null))
		{
			// get the remaining value from the inputs
			//
			double remaining = assignmentInputs.workRemaining;

			// if this is not a valid number then return
			//
			if (remaining < 0)
			{
				return null;
			}//end if

			// if the number is 0 then the return should just be
			// a finish, since the assignment is complete
			//
			if (remaining == 0)
			{
				return assignmentInputs.getFinishDate();
			}//end if

			// get the finish date scheduled for the assignment
			//
			assignment.getSlots(false);
			Date startDate = assignmentInputs.getFinishDate();

			if (startDate != null)
			{
				// set the next finish value to the actuals finish date, this measn that you cannot
				// start before that date.
				//
				long actualFinish = startDate.getTime();

				// get the new finish date and put it into a date object
				//
				long newFinish = workSchedule.nextWorkStart(actualFinish, (long)remaining, false);
				return new Date(newFinish);
			}//end if
		}//end else if

		return null;
	}//end method getFinishFromDuration


	/* (non-Javadoc)
	 * @see com.selsaza.psnext.framework.EffectiveWorkScheduleProvider#getWorkSchedule()
	 */
	@Override
	public WorkSchedule getWorkSchedule()
	{
		WorkSchedule workSchedule = null;
		long resourceId = -1;

		if(isAssignment && (assignment != null ))
		{
			// The assignment's uid is used as the resource id for the lookup.
			resourceId = assignment.getAssignmentUid();
		}//end if
		else if(isTask)
		{
			resourceId = myTask.getResourceId();
		}//end if

		if (resourceId != -1)
		{
			LaborResource r = Util.getSandbox().getLaborResource(resourceId);
			if (r != null)
			{
				workSchedule = r.getWorkSchedule();
			}//end if
		}//end if

		if(workSchedule != null)
		{
			return workSchedule;
		}//end if

		// The sandbox default schedule is the fallback when no resource or resource schedule is
		// found.
		return Util.getSandbox().getDefaultWorkSchedule();
	}//end method getWorkSchedule


	/**
	 * Provides access to the forum thread attached to this object on assignments,
	 * optionally creating a blank forum thread if no thread exists.
	 *
	 * @param 	create 	If <code>true</code>, then a blank forum thread object
	 *			will be created when no forum thread is set. A forum thread
	 *			will not be created if this parameter is <code>false</code>
	 * @return ForumThread
	 */
	@Override
	public ForumThread getThread(Sandbox sandbox, boolean create)
	{
		ForumThread thread = null;

		if (isAssignment)
		{
			if (assignment != null)
			{
				thread = assignment.getForumThread();
				// A new thread is only built and returned here; it is attached only through
				// updateThread.
				if ((thread == null) && create)
				{
					thread = new ForumThread();
					thread.setTaskId(assignment.getTaskUid());
					thread.setProjectId(assignment.getProjectUid());
					thread.setLastReplyId(assignment.getResourceUid());
				}//end if
			}//end if
		}//end if
		else if (isTask)
		{
			if (myTask != null)
			{
				thread = myTask.getForumThread();
				if ((thread == null) && create)
				{
					thread = new ForumThread();
					thread.setTaskId(myTask.getInternalId());
					// The project uid is filled from the task's unique id.
					thread.setProjectId(myTask.getUniqueId());
				}//end if
			}//end if
		}//end if

		return thread;
	}//end method getThread


	/**
	 * Attaches a forum thread to this object.
	 *
	 * @param 	thread 	The forum thread to attach. If this parameter
	 *					is <code>null</code>, then the thread will be removed.
	 */
	@Override
	public void updateThread(Sandbox sandbox, ForumThread thread)
	{
		if (isAssignment)
		{
			if (assignment != null)
			{
				assignment.setForumThread(thread);
			}//end if
		}//end if
		else if (isTask)
		{
			if (myTask != null)
			{
				myTask.setForumThread(thread);
			}//end if
		}//end if
	}//end method updateThread


	/**
	 * Retrieves the permission provider for this node: the work package, the
	 * project, or else the permission provider of the parent node.
	 *
	 * @return	The permission provider, or null if none is found.
	 */
	public PermissionProvider getPermissionProvider()
	{
		// The work package wins over the project, and either wins over the parent chain.
		if (workPackage != null)
		{
			// if this is a task node, pass along the stage permission provider
			return workPackage;
		}//end if

		if (project != null)
		{
			// if this node has no workPackage, pass along the project permission provider
			return project;
		}//end if

		// Recurses up the ancestors; the root with neither set ends the search with null.
		if (parent instanceof MyTaskTreeNode)
		{
			return ((MyTaskTreeNode)parent).getPermissionProvider();
		}//end if

		return null;
	}//end method getPermissionProvider
}//end class MyTaskTreeNode
