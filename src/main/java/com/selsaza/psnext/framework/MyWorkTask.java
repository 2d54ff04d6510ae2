/*
 * Represents one task row for the My Work list, built either from a planner Task or from database
 * columns read by processColumns. It keeps the three manager person ids, the row's start, finish
 * and completion, and a user data block of field values. prepare refreshes or creates that block
 * and writes the row's dates, completion, name, duration and a read-only default into it. The
 * getters read only the block, so values read by processColumns reach them through prepare. Most
 * getters look up one internal field through the sandbox from Util.getSandbox and fall back to a
 * fixed value when the field is missing or of another type.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ForumThread;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.fieldengine.UserFieldData;
import com.selsaza.psnext.mywork.MyTaskInputs;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PersonName;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.PlainDate;

import java.util.Date;
import java.util.List;

/*
 * A task as shown in My Work, with its resource, owner and approver
 * and a copy of its user data.
 **/

public class MyWorkTask extends BasicTask implements Comparable
{
	public static final long serialVersionUID = -6290407308795979806L;

	/**
	 * Person ids of the task's manager1, manager2 and manager3, in that order; -1 marks an absent
	 * manager and makes loadPersons skip the lookup for it.
	 */
	private long resourceId;
	private long ownerId;
	private long approverId;
	/** The task row's start, finish (ms) and completion (a fraction), put in the user data by prepare. */
	private long start;
	private long finish;
	private double percentComplete;

	/**
	 * Set only through setForumThread, and null until then.
	 */
	private ForumThread forumThread = null;

	// UI helpers
	private transient boolean selected = false;
	private transient PersonName resourcePerson = null;
	private transient PersonName ownerPerson = null;
	private transient PersonName approverPerson = null;

	/**
	 * Replaced through setInputs or, subject to its date check, updateInputs; null until one of
	 * them runs.
	 */
	private MyTaskInputs inputs;
	
	/**
	 * Entries handed out as assignments by getAssignments; a non-empty list makes getDuration read
	 * effort instead of duration.
	 */
	private LinkedNodeList subTasks = new LinkedNodeList();


	public MyWorkTask()
	{
	}
	
	/**
	 * Takes identity through the base constructor, then records each manager's id or -1, the
	 * outline number path later returned as the label, and a user data block built by the Task
	 * with no iterator. start, finish and percentComplete stay 0 here, so a later prepare writes
	 * none of them unless processColumns has set them.
	 */
	public MyWorkTask(Task task)
	{
		super(task);
		
		resourceId = (task.getManager1() == null) ? -1L : task.getManager1().getPersonID();
		ownerId = (task.getManager2() == null) ? -1L : task.getManager2().getPersonID();
		approverId = (task.getManager3() == null) ? -1L : task.getManager3().getPersonID();
		
		ownerPath = task.getOutlineNumberPath().toString();

		userDataBlock = task.buildUserDataBlock((ExtIterator) null);
	}

	@Override
	public String toString()
	{
		// May return null, because getDisplayName does when the name field is missing or not text.
		return getDisplayName();
	}

	// Call this method in the client layer.
	public void loadPersons()
	{
		// Each lookup goes through the client's person name cache; an id equal to -1 leaves the
		// matching name null.
		if (resourceId != -1L)
			resourcePerson = Client.getPersonNameCache().getPersonName(resourceId);

		if (ownerId != -1L)
			ownerPerson = Client.getPersonNameCache().getPersonName(ownerId);
		
		if (approverId != -1L)
			approverPerson = Client.getPersonNameCache().getPersonName(approverId);
	}

	// Refreshes the user data against the given sandbox, or creates an
	// empty block when there is none.
	public boolean prepare(Sandbox sandbox)
	{
		// ok stays true unless refreshing an existing block reports failure; a block created here
		// needs no refresh.
		boolean ok = true;

		if (userDataBlock != null)
		{
			// The cast requires the sandbox passed in to be a FieldSandbox; any other Sandbox
			// throws ClassCastException.
			FieldSandbox fieldSandBox = (FieldSandbox) sandbox;
			ok = ok && userDataBlock.refresh(fieldSandBox, (FieldDataProvider) null);
		}
		else
		{
			userDataBlock = new UserDataBlock();
		}
		// the row's dates and completion, which My Work's columns read under the internal fields
		InternalFields fields = sandbox.getInternalFields();
		// Values of 0 or less are not written, so the refreshed block keeps whatever it already
		// holds for that field; for example a task at 0% keeps the block's existing completion,
		// and a row with start 0 gets no start date.
		if (start > 0L)
			userDataBlock.setUserData(fields.startDateField, new UserFieldData(new FieldDateData(sandbox, start)));
		if (finish > 0L)
			userDataBlock.setUserData(fields.finishDateField, new UserFieldData(new FieldDateData(sandbox, finish)));
		if (percentComplete > 0.0)
			userDataBlock.setUserData(fields.percentCompleteField, new UserFieldData(new FieldDoubleData(sandbox, percentComplete)));
		// its name and duration (the working time from start to finish), which the rows' label and Duration read there too
		userDataBlock.setUserData(fields.nameField, new UserFieldData(new FieldStringData(sandbox, name)));
		// Both ends must be positive; a row with either at 0 keeps any duration already in the
		// block, and the working time written is tagged with the day time scale.
		if (start > 0L && finish > 0L)
			userDataBlock.setUserData(fields.durationField, new UserFieldData(new FieldDurationData(sandbox, sandbox.getDefaultSchedule().getWorkingTime(start, finish), TimeScale.day)));
		// the read-only flag My Work's rows test: the field's own default where the task carries none
		if (userDataBlock.getUserData(sandbox.getGeneralFieldList().readOnlyField) == null)
			userDataBlock.setUserData(sandbox.getGeneralFieldList().readOnlyField, new UserFieldData(new FieldBooleanData(sandbox)));

		// true when the block was created here or its refresh succeeded, false when the refresh
		// failed; the fields above are written in either case.
		return ok;
	}

	// Reads the manager id columns after the base columns.
	@Override
	public void processColumns(ProcessColControl control) throws DBInterfaceException
	{
		// The base columns are read first, then the three manager ids, dates and completion. The base class's
		// columns come before these, so the calls must not be reordered.
		super.processColumns(control);
		
		resourceId = processColumn(control, TaskTableDef.manager1IdCol, resourceId, false);
		ownerId = processColumn(control, TaskTableDef.manager2IdCol, ownerId, false);
		approverId = processColumn(control, TaskTableDef.manager3IdCol, approverId, false);
		// Start and finish are read as long values through processDateColumn; prepare copies them
		// into the user data only when positive.
		start = processDateColumn(control, TaskTableDef.startCol, start, false);
		finish = processDateColumn(control, TaskTableDef.finishCol, finish, false);
		// getPercentComplete reads the user data copy written by prepare, not this field directly.
		percentComplete = processColumn(control, TaskTableDef.percentCompleteCol, percentComplete, false);
	}

	public ForumThread getForumThread()
	{
		return forumThread;
	}

	/**
	 * The outline number path captured by the Task constructor.
	 */
	public String getLabel()
	{
		return ownerPath;
	}

	/**
	 * Returns outlineLevel, which compareTo uses as the sort key.
	 */
	public int getSequence()
	{
		return outlineLevel;
	}

	public MyTaskInputs getInputs()
	{
		return inputs;
	}
	
	public long getUniqueId()
	{
		return internalId;
	}

	/** The assignments of this task (its sub entries, as the task hierarchy loads them). */
	public List getAssignments()
	{
		// Returns the list itself, not a copy, so a caller's changes alter what getDuration sees.
		return subTasks;
	}

	/**
	 * The date up to which the task's time is to be tracked: today, or the task's finish when it
	 * finishes earlier.
	 */
	public PlainDate getStatusDate()
	{
		// Example: with a finish date yesterday the result is that finish day; with no finish
		// date, or one now or later, the result is built from the current time.
		long now = System.currentTimeMillis();
		Date finish = getFinishDate();
		return new PlainDate(finish != null && finish.getTime() < now ? finish.getTime() : now);
	}

	/** The start of the task's tracking period: its start date, else the status date. */
	public PlainDate getPeriodStart()
	{
		Date start = getStartDate();
		// A missing start, or one stored below 100 ms, falls back to getStatusDate.
		return start != null ? new PlainDate(start.getTime()) : getStatusDate();
	}
	
	public long getResourceId()
	{
		return resourceId;
	}
	
	public PersonName getResourcePerson()
	{
		return resourcePerson;
	}
	
	public long getOwnerId()
	{
		return ownerId;
	}

	public PersonName getOwnerPerson()
	{
		return ownerPerson;
	}

	public long getApproverId()
	{
		return approverId;
	}

	public PersonName getApproverPerson()
	{
		return approverPerson;
	}

	public long getEarlyStart()
	{
		return projectId;
	}

	public long getEarlyFinish()
	{
		return parentId;
	}

	public double getWorkValue()
	{
		FieldData fieldData = null;

		// Like the other field getters, this takes the current sandbox from Util.getSandbox, reads
		// one internal field and needs userDataBlock to be non-null; here a missing field or a
		// non-double value yields 0.0.
		Sandbox sandbox = Util.getSandbox();
		InternalFields internalField = sandbox.getInternalFields();

		fieldData = userDataBlock.getFieldData(sandbox, internalField.workField, null);

		if (fieldData instanceof FieldDoubleData)
		{
			FieldDoubleData fieldDoubleData = (FieldDoubleData) fieldData;
			return fieldDoubleData.getDoubleValue();
		}

		return 0.0;
	}
	
	public Date getStartDate()
	{
		FieldData fieldData = null;

		Sandbox sandbox = Util.getSandbox();
		InternalFields internalField = sandbox.getInternalFields();

		fieldData = userDataBlock.getFieldData(sandbox, internalField.startDateField, null);

		if (fieldData instanceof FieldDateData)
		{
			FieldDateData fieldDateData = (FieldDateData) fieldData;
			long time = fieldDateData.getLongValue();

			// Stored times below 100 ms, such as 0 or -1, count as no date and give null.
			if (time < 100L)
				return null;

			return new Date(time);
		}

		return null;
	}

	public Date getFinishDate()
	{
		FieldData fieldData = null;

		Sandbox sandbox = Util.getSandbox();
		InternalFields internalField = sandbox.getInternalFields();

		fieldData = userDataBlock.getFieldData(sandbox, internalField.finishDateField, null);

		if (fieldData instanceof FieldDateData)
		{
			FieldDateData fieldDateData = (FieldDateData) fieldData;
			long time = fieldDateData.getLongValue();

			// Same below-100 rule as getStartDate.
			if (time < 100L)
				return null;

			return new Date(time);
		}

		return null;
	}

	public Date getDueDate()
	{
		FieldData fieldData = null;

		Sandbox sandbox = Util.getSandbox();
		InternalFields internalField = sandbox.getInternalFields();

		fieldData = userDataBlock.getFieldData(sandbox, internalField.dueDateField, null);

		if (fieldData instanceof FieldDateData)
		{
			FieldDateData fieldDateData = (FieldDateData) fieldData;
			long time = fieldDateData.getLongValue();

			// Same below-100 rule as getStartDate.
			if (time < 100L)
				return null;

			return new Date(time);
		}

		return null;
	}

	public boolean isMilestone()
	{
		FieldData fieldData = null;

		Sandbox sandbox = Util.getSandbox();
		InternalFields internalField = sandbox.getInternalFields();

		fieldData = userDataBlock.getFieldData(sandbox, internalField.milestoneField, null);

		// A missing flag or a value of another type reads as not a milestone.
		if (fieldData instanceof FieldBooleanData)
		{
			FieldBooleanData fieldBooleanData = (FieldBooleanData) fieldData;
			return fieldBooleanData.getValue();
		}

		return false;
	}

	public String getStatus()
	{
		FieldData fieldData = null;

		Sandbox sandbox = Util.getSandbox();
		InternalFields internalField = sandbox.getInternalFields();

		fieldData = userDataBlock.getFieldData(sandbox, internalField.statusField, null);

		if (fieldData instanceof FieldStringData)
		{
			return ((FieldStringData) fieldData).getString();
		}

		// Empty string, not null, when the status field is missing or not text.
		return "";
	}

	/**
	 * Returned as stored, so the result may be null and callers must check the data type;
	 * getCostData, getAssignmentData, getSummaryData and getNoteData behave the same way.
	 */
	public FieldData getPriorityData()
	{
		Sandbox sandbox = Util.getSandbox();
		InternalFields internalField = sandbox.getInternalFields();

		return userDataBlock.getFieldData(sandbox, internalField.priorityField, null);
	}

	public String getDisplayName()
	{
		FieldData fieldData = null;

		Sandbox sandbox = Util.getSandbox();
		InternalFields internalField = sandbox.getInternalFields();

		fieldData = userDataBlock.getFieldData(sandbox, internalField.nameField, null);

		if (fieldData instanceof FieldStringData)
		{
			return ((FieldStringData) fieldData).getString();
		}

		return null;
	}

	public double getPercentComplete()
	{
		FieldData fieldData = null;

		Sandbox sandbox = Util.getSandbox();
		InternalFields internalField = sandbox.getInternalFields();

		fieldData = userDataBlock.getFieldData(sandbox, internalField.percentCompleteField, null);

		if (fieldData instanceof FieldDoubleData)
		{
			FieldDoubleData fieldDoubleData = (FieldDoubleData) fieldData;
			return fieldDoubleData.getDoubleValue();
		}

		return 0.0;
	}

	public double getDuration()
	{
		// With any entries in subTasks the value comes from the effort field, otherwise from the
		// duration field that prepare fills; a row with one assignment returns its effort even if
		// a duration is stored too.
		if (subTasks.size() > 0)
		{
			FieldData fieldData = null;

			Sandbox sandbox = Util.getSandbox();
			InternalFields internalField = sandbox.getInternalFields();

			fieldData = userDataBlock.getFieldData(sandbox, internalField.effortField, null);

			if (fieldData instanceof FieldEffortData)
			{
				FieldEffortData fieldEffortData = (FieldEffortData) fieldData;
				return fieldEffortData.getDoubleValue();
			}
		}
		else
		{
			FieldData fieldData = null;

			Sandbox sandbox = Util.getSandbox();
			InternalFields internalField = sandbox.getInternalFields();

			fieldData = userDataBlock.getFieldData(sandbox, internalField.durationField, null);

			if (fieldData instanceof FieldDurationData)
			{
				FieldDurationData fieldDurationData = (FieldDurationData) fieldData;
				return fieldDurationData.getDuration();
			}
		}

		// -1.0 means the chosen field was missing or of another type; the other field is not tried
		// as a fallback.
		return -1.0;
	}

	public FieldData getCostData()
	{
		Sandbox sandbox = Util.getSandbox();
		InternalFields internalField = sandbox.getInternalFields();

		return userDataBlock.getFieldData(sandbox, internalField.costField, null);
	}
	
	public FieldDateData getCreatedDate()
	{
		FieldData fieldData = null;

		Sandbox sandbox = Util.getSandbox();
		InternalFields internalField = sandbox.getInternalFields();

		FieldDateData fieldDateData = null;
		
		fieldData = userDataBlock.getFieldData(sandbox, internalField.createdDateField, null);
		// Only null is replaced below; a value present but not a FieldDateData throws
		// ClassCastException at this cast.
		fieldDateData = (FieldDateData) fieldData;
		if (fieldDateData == null)
		{
			// Callers never get null: a missing date becomes a FieldDateData holding -1.
			fieldDateData = new FieldDateData(sandbox, -1L);				
		}
		
		return fieldDateData;
	}

	public FieldDateData getModifiedDate()
	{
		FieldData fieldData = null;

		Sandbox sandbox = Util.getSandbox();
		InternalFields internalField = sandbox.getInternalFields();

		FieldDateData fieldDateData = null;
		
		fieldData = userDataBlock.getFieldData(sandbox, internalField.modifiedDateField, null);
		fieldDateData = (FieldDateData) fieldData;
		if (fieldDateData == null)
		{
			// Same -1 placeholder as getCreatedDate.
			fieldDateData = new FieldDateData(sandbox, -1L);				
		}
		
		return fieldDateData;
	}

	public FieldData getAssignmentData()
	{
		Sandbox sandbox = Util.getSandbox();
		InternalFields internalField = sandbox.getInternalFields();

		return userDataBlock.getFieldData(sandbox, internalField.assignmentField, null);	
	}
	
	public FieldData getSummaryData()
	{
		Sandbox sandbox = Util.getSandbox();
		InternalFields internalField = sandbox.getInternalFields();

		return userDataBlock.getFieldData(sandbox, internalField.summaryField, null);	
	}

	public FieldData getNoteData()
	{
		Sandbox sandbox = Util.getSandbox();
		InternalFields internalField = sandbox.getInternalFields();

		return userDataBlock.getFieldData(sandbox, internalField.noteField, null);	
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setForumThread(ForumThread forumThread)
	{
		this.forumThread = forumThread;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public void updateInputs(MyTaskInputs inputs, boolean onlyIfNewer)
	{
		// The new inputs are kept unless onlyIfNewer is set, current inputs exist and their
		// scheduledDate is after the new one; current dated the 10th and new dated the 9th with
		// onlyIfNewer keeps the current, while equal dates replace.
		if (!onlyIfNewer || (this.inputs == null) || !this.inputs.scheduledDate.after(inputs.scheduledDate))
		{
			setInputs(inputs);
		}
	}

	public void setInputs(MyTaskInputs inputs)
	{
		// Unconditional replacement; updateInputs calls it once its check passes.
		this.inputs = inputs;
	}

	@Override
	public int compareTo(Object obj)
	{
		// Orders by getSequence ascending; equal levels compare as 0, so a stable sort such as
		// Collections.sort keeps their prior order. Any object that is not a MyWorkTask, null
		// included, compares as -1.
		if (obj instanceof MyWorkTask)
		{
			MyWorkTask mwt2 = (MyWorkTask) obj;
			return (getSequence() == mwt2.getSequence()) ? 0 :
				(getSequence() < mwt2.getSequence()) ? -1 : 1;
		}

		return -1;
	}
}
