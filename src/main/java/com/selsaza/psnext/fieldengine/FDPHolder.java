package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.collaboration.ForumFile;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.framework.ForumFileHash;
import com.selsaza.psnext.framework.IssueHash;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.mywork.MyAssignmentInputs;
import com.selsaza.psnext.mywork.MyTaskInputs;
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.projectplanner.AssignmentIDProvider;
import com.selsaza.psnext.projectplanner.BasicProjectInfoProvider;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.NonLaborAssignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskIDProvider;
import com.selsaza.psnext.projectplanner.TaskLink;
import com.selsaza.psnext.projectplanner.TaskStep;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;

import java.util.Objects;

import javax.swing.Icon;

/**
 * Holds all the information necessary to resolve to a data provider.
 */
public abstract class FDPHolder implements FieldDataProviderProvider, FieldDataProvider {
	/** Holds the sandbox **/
	public Sandbox sandbox;

	/**
	 * Constructor
	 */
	public FDPHolder(Sandbox sandbox) {
		this.sandbox = sandbox;
	}

	/*
	 * @see com.selsaza.psnext.fieldengine.FieldDataProviderProvider#getFieldDataProvider()
	 */
	public abstract FieldDataProvider getFieldDataProvider();

	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public abstract boolean equals(Object other);

	/**
	 * @return -1
	 */
	public long getInternalId() {
		return -1;
	}

	/**
	 * @return null
	 * @see com.selsaza.psnext.fieldengine.FieldDataProvider#getSummaryIterator()
	 */
	public ExtIterator getSummaryIterator() {
		return null;
	}

	/**
	 * @return null always.
	 * @see com.selsaza.psnext.fieldengine.FieldDataProvider#getUserDataBlock()
	 */
	public UserDataBlock getUserDataBlock() {
		return null;
	}

	/*
	 * 
	 * @see com.selsaza.psnext.fieldengine.FieldDataProvider#getFieldListProvider()
	 */
	public FieldListProvider getFieldListProvider(FieldSandbox sandbox) {
		// The list provider is looked up by this holder's fixed provider id, not from a resolved
		// object.
		return sandbox.getFieldListProvider2(getFieldDataProviderId());
	}

	/*
	 * @see com.selsaza.psnext.fieldengine.FieldDataProvider#isUndoable()
	 */
	public boolean isUndoable() {
		return false;
	}

	/*
	 * @see com.selsaza.psnext.fieldengine.FieldDataProvider#getFieldDataProviderId()
	 */
	public abstract int getFieldDataProviderId();

	/**
	 * Holder for a project. The getProject method may return null depending upon the instance.
	 */
	public static class ProjectHolder extends FDPHolder implements BasicProjectInfoProvider, DelayedSaveProvider {
		/** the project id (internal id) */
		public long projectId;
		/** the project version */
		public int version;
		/** maintain separate copy of the id **/
		public String id;

		/**
		 * Constructor
		 */
		public ProjectHolder(Sandbox sandbox) {
			super(sandbox);
		}

		/**
		 * Constructor
		 * 
		 * @param projectId
		 * @param version
		 */
		public ProjectHolder(Sandbox sandbox, long projectId, int version, String id) {
			super(sandbox);

			this.projectId = projectId;
			this.version = version;
			this.id = id;
		}

		/**
		 * Constructor
		 * 
		 * @param proj
		 */
		public ProjectHolder(Sandbox sandbox, Project proj) {
			// The sandbox argument is ignored; the project's own sandbox is passed on instead.
			this(proj.getSandbox(), proj.getInternalId(), proj.getVersion(), proj.getId());
		}

		/* @see com.selsaza.psnext.fieldengine.FieldDataProvider#getInternalId() */
		public long getInternalId() {
			return projectId;
		}

		/** @return 1 */
		public int getFieldDataProviderId() {
			return 1;
		}

		/** method from BasicProjectInfoProvider */
		public long getProjectID() {
			return projectId;
		}

		/** method from BasicProjectInfoProvider */
		public int getVersion() {
			return version;
		}

		/** method from DelayedSaveProvider */
		public DelayedSave getDelayedSave() {
			Project proj = sandbox.findProject(projectId, version);
			// A delayed save is only returned for a project loaded as summary only; otherwise, or
			// if the project is not found, the result is null.
			if (proj != null && proj.isSummaryOnly()) {
				return proj.getDelayedSave();
			} else
				return null;
		}

		/** method from FieldDataProviderProvider */
		public FieldDataProvider getFieldDataProvider() {
			Project proj = null;

			// A found project is opened in full before it is returned, at the connection's
			// location when one exists, otherwise anywhere; a missing project gives null.
			proj = sandbox.findProject(projectId, version);
			if (proj != null) {
				if (sandbox.connection != null) {
					proj.openFull(sandbox.connection);
				} else {
					proj.openFullAnywhere();
				}
			}
			return proj;
		}

		/*
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object other) {
			if (other == this)
				return true;

			if (other instanceof ProjectHolder) {
				// Identity is project id plus version; the cached id string plays no part in
				// equality.
				return ((ProjectHolder) other).projectId == this.projectId
						&& ((ProjectHolder) other).version == this.version;
			}
			return false;
		}

		/**
		 * @return the project.
		 */
		public Project getProject() {
			return (Project) getFieldDataProvider();
		}

		/*
		 * @see com.selsaza.psnext.projectplanner.BasicProjectInfoProvider
		 * #isActive()
		 */
		public boolean isActive() {
			// Like the other accessors, a missing project gives the default answer, here false.
			Project proj = getProject();
			return proj != null && proj.isActive();
		}

		/*
		 * @see com.selsaza.psnext.projectplanner.BasicProjectInfoProvider
		 * #getId()
		 */
		public String getId() {
			// The id is fetched from the project once and then kept, so later calls do not load
			// the project again.
			if (id == null && getProject() != null) {
				id = getProject().getId();
			}
			return id;
		}

		/*
		 * @see com.selsaza.psnext.projectplanner.BasicProjectInfoProvider
		 * #getName()
		 */
		public String getName() {
			if (getProject() != null) {
				return getProject().getName();
			}
			return null;
		}

		/*
		 * @see com.selsaza.psnext.projectplanner.BasicProjectInfoProvider
		 * #getIcon()
		 */
		public Icon getIcon() {
			if (getProject() != null) {
				return getProject().getIcon();
			}
			return null;
		}

		/*
		 * @see com.selsaza.psnext.projectplanner.BasicProjectInfoProvider
		 * #compareTo(java.lang.Object)
		 */
		public int compareTo(Object o) {
			if (getProject() != null) {
				return getProject().compareTo(o);
			}
			return 0;
		}

		/*
		 * @see com.selsaza.psnext.projectplanner.BasicProjectInfoProvider
		 * #hasPermission(int)
		 */
		public boolean hasPermission(int flag) {
			if (getProject() != null) {
				return getProject().hasPermission(flag);
			}
			return false;
		}
	}

	/**
	 * Holder for task objects.
	 */
	public static class TaskHolder extends ProjectHolder implements TaskIDProvider {
		/** the task id */
		public long taskId;

		/**
		 * Constructor
		 */
		public TaskHolder(Sandbox sandbox) {
			super(sandbox);
		}

		/**
		 * Constructor
		 * 
		 * @param sandbox
		 * @param taskId
		 * @param version
		 */
		public TaskHolder(Sandbox sandbox, long projectId, long taskId, int version) {
			super(sandbox, projectId, version, null);

			this.taskId = taskId;
		}

		/**
		 * Constructor
		 * 
		 * @param task
		 */
		public TaskHolder(Sandbox sandbox, Task task) {
			// The task's project gives the project id and version; only the task's internal id is
			// stored here.
			super(sandbox, task.getProject());

			taskId = task.getInternalId();
		}

		/*
		 * @see com.selsaza.psnext.fieldengine.FDPHolder#getInternalId()
		 */
		public long getInternalId() {
			return taskId;
		}
		
		/*
		 * @see com.selsaza.psnext.projectplanner.TaskIDProvider#getProjectId()
		 */
		public long getProjectId() {
			return projectId;
		}

		/*
		 * @see com.selsaza.psnext.projectplanner.TaskIDProvider#getTaskId()
		 */
		public long getTaskId() {
			return taskId;
		}

		/** A task's version is its project's version. */
		public long getTaskVersion() {
			return version;
		}

		/** @return the task, loaded through the project hash if the sandbox does not hold it **/
		public Task getTask() {
			// The sandbox is searched first; only on a miss is the task found or loaded through
			// the project hash.
			Task task = sandbox.findTask(projectId, taskId, version);
			
			if (task == null) {
				task = ProjectHash.findOrLoadTask(sandbox, projectId, taskId, version);
			}
			
			return task;
		}

		public int getFieldDataProviderId() {
			return 2;
		}

		/*
		 * @see com.selsaza.psnext.fieldengine.FieldDataProviderProvider#getFieldDataProvider()
		 */
		public FieldDataProvider getFieldDataProvider() {
			return getTask();
		}

		/*
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object other) {
			if (other == this)
				return true;

			if (other instanceof TaskHolder) {
				// Equality adds the task id to the project id and version checked by the parent
				// class.
				return super.equals(other) && ((TaskHolder) other).taskId == this.taskId;
			}
			return false;
		}
	}

	/**
	 * Class TaskLinkHolder
	 */
	public static class TaskLinkHolder extends TaskHolder {
		public long startId;
		public long endId;

		/**
		 * Constructor
		 * 
		 * @param sandbox
		 * @param taskLink
		 */
		public TaskLinkHolder(Sandbox sandbox, TaskLink taskLink) {
			super(sandbox);

			startId = taskLink.getPredecessorId();
			endId = taskLink.getSuccessorId();
			projectId = taskLink.getProjectId();
			// The task used to reach the link is the predecessor when there is one, otherwise the
			// successor.
			if (taskLink.hasPredecessor())
				taskId = startId;
			else
				taskId = endId;
		}

		/**
		 * @return 3
		 */
		public int getFieldDataProviderId() {
			return 3;
		}

		/**
		 * @return The TaskLink.
		 */
		public FieldDataProvider getFieldDataProvider() {
			Task t = getTask();

			ExtIterator it;

			// If the successor was taken, the link is searched among its predecessor links,
			// otherwise among the predecessor's successor links; both ends must match.
			if (taskId == endId) {
				it = t.getPredecessorLinks();
			} else {
				it = t.getSuccessorLinks();
			}

			// These iterators are advanced by hand: current() reads the element and next() is
			// called only after a miss.
			for (it.reset(); it.hasNext();) {
				TaskLink tl = (TaskLink) it.current();

				if (tl.getSuccessorId() == endId && tl.getPredecessorId() == startId) {
					return tl;
				}

				it.next();
			}

			return null;
		}

		/*
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object other) {
			if (other == this)
				return true;

			if (other instanceof TaskLinkHolder) {
				return super.equals(other) && ((TaskLinkHolder) other).endId == this.endId
						&& ((TaskLinkHolder) other).startId == this.startId;
			}
			return false;
		}
	}

	/**
	 * Class TaskStepHolder
	 */
	public static class TaskStepHolder extends TaskHolder {
		/** the step's name */
		public String stepName;

		/**
		 * Constructor
		 * 
		 * @param sandbox
		 * @param taskStep
		 */
		public TaskStepHolder(Sandbox sandbox, TaskStep taskStep) {
			super(sandbox, taskStep.getTask());

			stepName = taskStep.getName();
		}

		/*
		 * @see com.selsaza.psnext.fieldengine.FDPHolder.TaskHolder#getFieldDataProviderId()
		 */
		public int getFieldDataProviderId() {
			return 4;
		}

		/*
		 * @see com.selsaza.psnext.fieldengine.FieldDataProviderProvider#getFieldDataProvider()
		 */
		public FieldDataProvider getFieldDataProvider() {
			Task t = getTask();

			ExtIterator it = t.getSteps();

			for (it.reset(); it.hasNext();) {
				TaskStep taskStep = (TaskStep) it.current();

				// Steps are matched by name, so the first step with the stored name is returned; a
				// null name throws NullPointerException.
				if (stepName.equals(taskStep.getName())) {
					return taskStep;
				}

				it.next();
			}

			return null;
		}

		/*
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object other) {
			if (other == this)
				return true;

			if (other instanceof TaskStepHolder) {
				return super.equals(other) && Objects.equals(((TaskStepHolder) other).stepName, this.stepName);
			}
			return false;
		}

	}

	/**
	 * Class LaborAssignmentHolder
	 */
	public static class LaborAssignmentHolder extends TaskHolder implements AssignmentIDProvider {
		/** the assignment id (resourceId) */
		public long assignmentId;

		/**
		 * Constructor
		 * 
		 * @param sandbox
		 * @param projectId
		 * @param taskId
		 * @param assignmentId
		 * @param version
		 */
		public LaborAssignmentHolder(Sandbox sandbox, long projectId, long taskId, long assignmentId, int version) {
			super(sandbox, projectId, taskId, version);

			this.assignmentId = assignmentId;
		}

		/**
		 * Constructor
		 * 
		 * @param sandbox
		 * @param assignment
		 */
		public LaborAssignmentHolder(Sandbox sandbox, LaborAssignment assignment) {
			// The resource id is used as the assignment id, and assignments are matched on it
			// during lookup.
			this(sandbox, assignment.getProjectID(), assignment.getTaskInternalId(), assignment.getResourceId2(), assignment
					.getVersion());
		}

		/** The assignment's resource: its id is the assignment id. */
		public long getResourceId() {
			return assignmentId;
		}

		/*
		 * @see com.selsaza.psnext.fieldengine.FDPHolder.TaskHolder#getFieldDataProviderId()
		 */
		public int getFieldDataProviderId() {
			return 5;
		}

		/*
		 * @see com.selsaza.psnext.fieldengine.FieldDataProviderProvider#getFieldDataProvider()
		 */
		public FieldDataProvider getFieldDataProvider() {
			Task t = getTask();

			ExtIterator it = t.getLaborAssignments();

			for (it.reset(); it.hasNext();) {
				LaborAssignment assignment = (LaborAssignment) it.current();

				if (assignment.getResourceId2() == assignmentId) {
					return assignment;
				}

				it.next();
			}

			return null;
		}

		/*
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object other) {
			if (other == this)
				return true;

			if (other instanceof LaborAssignmentHolder) {
				return super.equals(other) && ((LaborAssignmentHolder) other).assignmentId == assignmentId;
			}
			return false;
		}

		/*
		 * @see com.selsaza.psnext.projectplanner.AssignmentIDProvider#getAssignmentId()
		 */
		public long getAssignmentId() {
			return assignmentId;
		}
	}

	/**
	 * Class NonLaborAssignmentHolder
	 */
	public static class NonLaborAssignmentHolder extends TaskHolder {
		/** assignment id */
		public long assignmentId;

		/**
		 * Constructor
		 * 
		 * @param sandbox
		 * @param projectId
		 * @param taskId
		 * @param assignmentId
		 * @param version
		 */
		public NonLaborAssignmentHolder(Sandbox sandbox, long projectId, long taskId, long assignmentId, int version) {
			super(sandbox, projectId, taskId, version);

			this.assignmentId = assignmentId;
		}

		/**
		 * Constructor
		 * 
		 * @param sandbox
		 * @param assignment
		 */
		public NonLaborAssignmentHolder(Sandbox sandbox, NonLaborAssignment assignment) {
			this(sandbox, assignment.getProjectID(), assignment.getTaskInternalId(), assignment.getAssignmentId(), assignment
					.getVersion());
		}

		/*
		 * @see com.selsaza.psnext.fieldengine.FDPHolder.TaskHolder#getFieldDataProviderId()
		 */
		public int getFieldDataProviderId() {
			return 12;
		}

		/*
		 * @see com.selsaza.psnext.fieldengine.FieldDataProviderProvider#getFieldDataProvider()
		 */
		public FieldDataProvider getFieldDataProvider() {
			Task t = getTask();

			ExtIterator it = t.getNonLaborAssignments();

			for (it.reset(); it.hasNext();) {
				NonLaborAssignment assignment = (NonLaborAssignment) it.current();

				if (assignment.getAssignmentId() == assignmentId) {
					return assignment;
				}

				it.next();
			}

			return null;
		}

		/*
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object other) {
			if (other == this)
				return true;

			if (other instanceof NonLaborAssignmentHolder) {
				return super.equals(other)
						&& ((NonLaborAssignmentHolder) other).assignmentId == assignmentId;
			}
			return false;
		}
	}

	/**
	 * Holder for a timesheet.
	 */
	public static class TimesheetHolder extends FDPHolder {
		/** the task id **/
		public long timesheetId;
		/** the resource id **/
		public long periodId;

		/**
		 * Constructor
		 * 
		 * @param sandbox
		 * @param taskId
		 * @param resourceId
		 */
		public TimesheetHolder(Sandbox sandbox, long taskId, long resourceId) {
			super(sandbox);
			// The constructor's task id is stored as the timesheet id and its resource id as the
			// period id, and the lookup uses them in that order.
			this.timesheetId = taskId;
			this.periodId = resourceId;
		}

		/**
		 * Constructor
		 * 
		 * @param sandbox
		 * @param to
		 */
		public TimesheetHolder(Sandbox sandbox, TimesheetObject to) {
			this(sandbox, to.taskId, to.resourceId);
		}

		/** @return 14 */
		public int getFieldDataProviderId() {
			return 14;
		}

		/** implemented for FieldDataProviderProvider interface */
		public FieldDataProvider getFieldDataProvider() {
			return sandbox.getTimesheetHash().findObject(timesheetId, periodId);
		}

		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object object) {
			if (object == this) {
				return true;
			}
			if (object instanceof TimesheetHolder) {
				return ((TimesheetHolder) object).timesheetId == timesheetId
						&& ((TimesheetHolder) object).periodId == periodId;
			}
			return false;
		}
	}

	/**
	 * Holder for an issue.
	 */
	public static class IssuesHolder extends FDPHolder {
		/** the issue id **/
		public long issueId;

		/** Field data to be returned */
		public IssueObject issue = null;

		/**
		 * Constructor
		 * 
		 * @param issue_
		 */
		public IssuesHolder(Sandbox sandbox, IssueObject issue_) {
			super(sandbox);
			this.issueId = issue_.getInternalId();
		}

		/** @return 17 */
		public int getFieldDataProviderId() {
			return 17;
		}

		/*
		 * @see
		 * com.selsaza.psnext.fieldengine.FDPHolder#getInternalId()
		 */
		public long getInternalId() {
			return issueId;
		}

		/** implemented for FieldDataProviderProvider interface */
		public FieldDataProvider getFieldDataProvider() {
			// The loaded issue is cached, so later calls return the same object without reloading;
			// a null result is retried next time.
			if (issue == null)
				issue = IssueHash.loadIssue(sandbox, issueId);

			return issue;
		}

		/*
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object object) {
			if (object == this) {
				return true;
			}
			if (object instanceof IssuesHolder) {
				return ((IssuesHolder) object).issueId == issueId;
			}
			return false;
		}
	}

	/**
	 * Holder for forum file data
	 */
	public static class ForumFileHolder extends FDPHolder {

		/** The file id **/
		public long fileId;

		/**
		 * @param file
		 */
		public ForumFileHolder(Sandbox sandbox, ForumFile file) {
			super(sandbox);
			this.fileId = file.getInternalId();
		}

		public int getFieldDataProviderId() {
			return 22;
		}

		public long getInternalId() {
			return fileId;
		}

		public FieldDataProvider getFieldDataProvider() {
			return ForumFileHash.loadFile(sandbox, fileId);
		}

		public boolean equals(Object object) {
			if (object == this) {
				return true;
			}
			if (object instanceof ForumFileHolder) {
				return ((ForumFileHolder) object).fileId == fileId;
			}
			return false;
		}

	}

	// Mywork handlers
	/**
	 * This holder holds only the data required for my work tasks.
	 */
	public static class MyWorkTaskHolder extends FDPHolder {
		/** The task id */
		public long taskId;
		/** The resource id (for the assignment) */
		public long resourceId;

		/**
		 * Constructor
		 * 
		 * @param myTaskInputs_
		 */
		public MyWorkTaskHolder(Sandbox sandbox, MyTaskInputs myTaskInputs_) {
			super(sandbox);
			// The row id is stored as the task id and the inputs' task id as the resource id; the
			// lookup below uses that resource id as its key.
			this.taskId = myTaskInputs_.rowId;
			this.resourceId = myTaskInputs_.taskId;
		}

		public int getFieldDataProviderId() {
			return 16;
		}

		/** implemented for FieldDataProviderProvider interface */
		public FieldDataProvider getFieldDataProvider() {
			ExtIterator it = sandbox.getTasksheetTaskHash().iterateByTaskId(resourceId);
			for (it.reset(); it.hasNext();) {
				MyTaskInputs mti = (MyTaskInputs) it.current();

				if (mti.rowId == taskId) {
					return mti;
				}

				it.next();
			}

			return null;
		}

		/*
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object object) {
			if (object == this) {
				return true;
			}
			if (object instanceof MyWorkTaskHolder) {
				return ((MyWorkTaskHolder) object).taskId == taskId
						&& ((MyWorkTaskHolder) object).resourceId == resourceId;
			}
			return false;
		}

	}

	/**
	 * This holder holds only the data required for my work assignments.
	 */
	public static class MyWorkAssignmentHolder extends MyWorkTaskHolder {
		/** The assignment id (resource) for the assignment */
		public long assignmentId;

		/**
		 * Constructor
		 * 
		 * @param myAssignInputs_
		 */
		public MyWorkAssignmentHolder(Sandbox sandbox, MyAssignmentInputs myAssignInputs_) {
			super(sandbox, myAssignInputs_);
			// The inputs' resource id becomes the assignment id; a match needs both the row id and
			// this id.
			this.assignmentId = myAssignInputs_.resourceId;
		}

		public int getFieldDataProviderId() {
			return 18;
		}

		/** implemented for FieldDataProviderProvider interface */
		public FieldDataProvider getFieldDataProvider() {
			ExtIterator it = sandbox.getTasksheetAssignmentHash().iterateByTaskId(resourceId);
			for (it.reset(); it.hasNext();) {
				MyAssignmentInputs mai = (MyAssignmentInputs) it.current();

				if (mai.rowId == taskId && mai.resourceId == assignmentId) {
					return mai;
				}

				it.next();
			}

			return null;
		}

		/*
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object object) {
			if (object == this) {
				return true;
			}
			if (object instanceof MyWorkAssignmentHolder) {
				return super.equals(object)
						&& ((MyWorkAssignmentHolder) object).assignmentId == assignmentId;
			}
			return false;
		}

	}
}
