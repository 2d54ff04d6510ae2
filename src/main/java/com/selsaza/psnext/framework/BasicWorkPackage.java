/*
 * Holds a lightweight, sortable summary of one work package: its identity, names, owners, ACLs,
 * outline position and a time value. The summary is either copied from a loaded Project and Task
 * or filled from database columns through processColumns. Identity for equals, hashCode and
 * compareTo is the pair workPackageId and version, and compareTo orders first by display text.
 * Permission checks turn a numeric code into a permission name and pass if either the work-package
 * ACL or the project ACL grants it. openTask resolves the full Task through a Sandbox, and the
 * field-engine methods read and write custom field values through the UserDataBlock.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldCacher;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskIDProvider;
import com.selsaza.psnext.projectplanner.WorkPackage;
import com.selsaza.psnext.projectplanner.WorkPackageTableDef;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.PermissionProvider;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Icon;

/**
 * This is a lightweight class used to represent a work package.
 */
public class BasicWorkPackage extends PersistentObject implements Comparable,
		IconProvider, PermissionProvider, TaskIDProvider, FieldDataProvider, FieldCacher {
	
	public static final long serialVersionUID = 8785366505899203225L;
	
	public String taskCode, taskName;
	public long projectId, workPackageId;
	public boolean selected;
	public boolean expanded = false, loaded = false, dirty = false;
	public int version;
	public String projectName;
	public boolean projectActive;
	/**
	 * Time in milliseconds: the range end of the work package data when built from a Task, or the
	 * last-modified column's time when read from the database, with -1 when that column is null.
	 */
	public long dateValue;
	
	/**
	 * These three sets are created on first use by their getters, so code in this class that reads
	 * a field directly must null-check it, as getSingleTask does.
	 */
	private Set childSet = null;
	private Set taskSet = null;
	private Set outlineSet = null;
	
	public boolean showProjectName = false;
	
	// Identify the portfolio folder containing the project
	public long folderId;
	// Identify the ACL on the work package
	public ACL readAcl = new AccessControlList();
	// Identify the ACL on the project
	public ACL projectAcl = new AccessControlList();
	/**
	 * Sequence value from the work package data, or the lock column when read from the database;
	 * getInternalLock returns it.
	 */
	public long internalLock;
	
	public long ownerId;
	public long secondaryOwnerId;
	public long tertiaryOwnerId;
	/**
	 * Holds custom field values; stays null until getUserDataBlock creates it or processColumns
	 * assigns it.
	 */
	public UserDataBlock userDataBlock;
	
	public int outlineLevel;
	public String description;
	/** Whether the work package has collaboration: documents, issues, issues raised from timesheets. */
	public boolean hasCollaboration, hasCollaborationDocs, hasCollaborationIssues, hasSecondaryIssues;
			
	public BasicWorkPackage() {
		// Base class constructor, does nothing
	}
	
	/**
	 * Copies identity, names, owners and ACLs from a project and one of its tasks, and seeds the
	 * task set with that task so getSingleTask returns it. A null manager leaves the matching
	 * owner ID at 0.
	 */
	public BasicWorkPackage(Project proj, Task task) {
		taskCode = task.getCode();
		taskName = task.getNotes();
		projectId = proj.getInternalId();
		workPackageId = task.getInternalId();
		version = proj.getVersion();		
		projectName = proj.getName();
		projectActive = proj.isActive();
		
		getTaskSet().add(task);
		// Without a portfolio folder, folderId stays 0.
		if (proj.getPortfolioFolder() != null) {
			folderId = proj.getPortfolioFolder().getInternalId();
		}
		Task.WorkPackageData wpdata = task.getWorkPackageData();
		readAcl = wpdata.getAccess().copy();
		projectAcl = proj.getAccess().copy();
		internalLock = task.getWorkPackageData().getSequence();
		
		if (task.getManager1() != null) {
			ownerId = task.getManager1().getInternalId();
		}
		if (task.getManager2() != null) {
			secondaryOwnerId = task.getManager2().getInternalId();
		}
		if (task.getManager3() != null) {
			tertiaryOwnerId = task.getManager3().getInternalId();
		}
		dateValue = wpdata.getRangeEnd();
		description = task.getOutlineNumberPath().toString();
	}
	
	/**
	 * Returns the work package ID.
	 */
	@Override
	public long getProjectId() {
		return workPackageId;
	}

	/**
	 * Gets the task ID
	 */
	@Override
	public long getTaskId() {
		return workPackageId;
	}
	

	@Override
	public long getProjectID() {
		return projectId;
	}

	/** A work package's task version is its project's version. */
	@Override
	public long getTaskVersion() {
		return version;
	}
	

	/**
	 * Returns the version
	 */
	@Override
	public int getVersion() {
		return version;
	}

	public void setShowProjectName(boolean show) {
		showProjectName = show;
	}
	
	/**
	 * Get the hash code
	 */
	@Override
	public int hashCode() {
		// Combines the two fields that equals compares, so equal objects hash alike: workPackageId
		// 5 with version 1 gives (5 << 4) | 1 = 81. Versions of 16 or more overlap the shifted ID
		// bits, and the cast keeps only the low 32 bits.
		return (int)(workPackageId << 4| version);
	}
	
	/**
	 * Compare with another object
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BasicWorkPackage) {
			BasicWorkPackage wp = (BasicWorkPackage)obj;
			// Only ID and version count; names, ACLs and showProjectName are ignored.
			return (workPackageId == wp.workPackageId && version == wp.version);
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the task name, prefixed with the project name if enabled
	 */
	@Override
	public String toString() {
		// compareTo sorts by this text, so changing showProjectName changes an object's sort
		// position; set it before adding the object to a sorted set, not while it is in one.
		if (showProjectName) {
			return projectName + " : " + taskName;
		} else {
			return taskName;
		}
	}
	
	public int getOutlineLevel() {
		return outlineLevel;
	}
	
	/**
	 * Process table columns.
	 */
	@Override
	public void processColumns(ProcessColControl control)
			throws DBInterfaceException {
		// On a read operation each call loads the column into the field, and on a write it sends
		// the field's current value.
		workPackageId = processColumn(control, WorkPackageTableDef.internalIdColumn, workPackageId, true);
		taskCode = processColumn(control, WorkPackageTableDef.idColumn, taskCode, false);
		taskName = processColumn(control, WorkPackageTableDef.nameColumn, taskName, false);
		version = processColumn(control, WorkPackageTableDef.versionColumn, version, true);
		projectId = processColumn(control, WorkPackageTableDef.projectIdColumn, projectId, true);
		projectName = processColumn(control, ProjectTableDef.nameCol, projectName, true);
		projectAcl = (AccessControlList) processColumn(control, ProjectTableDef.projectAclCol, projectAcl, true);
		readAcl = (AccessControlList) processColumn(control, WorkPackageTableDef.workPackageAclColumn, readAcl, false);
		outlineLevel = processColumn(control, WorkPackageTableDef.outlineIndexColumn, outlineLevel, true);
		description = processColumn(control, WorkPackageTableDef.outlineCodeColumn, description, true);
		projectActive = processColumn(control, ProjectTableDef.activeCol, projectActive, true);
		folderId = processColumn(control, ProjectTableDef.portFolderIdCol, folderId, false);
		
		ownerId = processColumn(control, WorkPackageTableDef.manager1IdColumn, ownerId, false);
		secondaryOwnerId = processColumn(control, WorkPackageTableDef.manager2IdColumn, secondaryOwnerId, false);
		tertiaryOwnerId = processColumn(control, WorkPackageTableDef.manager3IdColumn, tertiaryOwnerId, false);
			
		internalLock = processColumn(control, WorkPackageTableDef.internalLockColumn, internalLock, false);
		// The custom field block goes through processRawData, and its result is assigned back to
		// userDataBlock.
		userDataBlock = (UserDataBlock)processRawData(control, userDataBlock);
		
		// Handle the date conversion
		Date date = processColumnWithDST(control, WorkPackageTableDef.lastModDateColumn, getDate(dateValue), false);
		if (control.isReadOperation()) {
			dateValue = date == null ? -1 : date.getTime();
		}
	}

	@Override
	public boolean hasPermission(int permission) {
		// Codes 1 to 5 map to named permissions, so hasPermission(3) checks WriteCost. Any other
		// code means read access, named Read for version 0 and ReadWorking for any other version.
		String permName = null;
		switch(permission) {
		case 1:
			permName = "Write";
			break;
		case 2:
			permName = "ReadCost";
			break;
		case 3:
			permName = "WriteCost";
			break;
		case 4:
			permName = "WriteBaseline";
			break;
		case 5:
			permName = "WriteACL";
			break;
		default:
			permName = (version == 0) ? "Read" : "ReadWorking";
			break;
		}
		return checkAccess(permName);
	}

	public boolean checkAccess(String permName) {
		// Access passes if either ACL grants the name: the work-package ACL checked with the
		// work-package manager, or the project ACL checked with the project manager.
		return readAcl.hasAccess(AccessControlManager.projectWpManager(), permName)
				|| projectAcl.hasAccess(AccessControlManager.projectManager(), permName);
	}
	
	/**
	 * Get the lock
	 */
	@Override
	public long getInternalLock() {
		return internalLock;
	}
	
	public boolean isCurrentUserAssigned() {
		// True when the current client user's person ID equals any of the three owner IDs.
		long personId = Client.getCurrentUser().getPersonID();
		return ((ownerId == personId) || (secondaryOwnerId == personId) 
				|| (tertiaryOwnerId == personId));
	}
	
	public boolean isAssignedTo(long personId) {
		return ((ownerId == personId) || (secondaryOwnerId == personId) 
				|| (tertiaryOwnerId == personId));
	}
	

	/**
	 * Returns the object-specific icon
	 */
	@Override
	public Icon getIcon() {
		// Version 0 gets one icon and every other version gets the other.
		if (version == 0) {
			return ImageUtil.loadIcon("wpicon1.png");
		} else {
			return ImageUtil.loadIcon("wpicon1w.png");
		}
	}

	/**
	 * Returns a comparison to another object.  This method sorts by name, but
	 * falls back on ID ordering if names are identical.
	 */
	@Override
	public int compareTo(Object obj) {
		// Equal ID and version give 0, matching equals. Otherwise the display text decides, and
		// ties on text fall back to ID, then version. Any argument that is not a work package,
		// BasicProject included, gives 1.
		if (obj instanceof BasicWorkPackage) {
			BasicWorkPackage wp = (BasicWorkPackage) obj;
			if (obj == this) {
				return 0;
			}
			if (wp.workPackageId == workPackageId && wp.version == version) {
				return 0;
			}
			// Example: two packages both shown as Design with IDs 7 and 9 tie here and compare by
			// ID, giving -1. The same ID 7 with versions 0 and 2 also gives -1.
			int nameComp = Util.compareStrings(toString(), wp.toString());
			if (nameComp == 0) {
				if (workPackageId < wp.workPackageId) {
					return -1;
				} else if (workPackageId == wp.workPackageId) {
					if (version < wp.version) {
						return -1;
					} else if (version == wp.version) {
						return 0;
					} else {
						return 1;
					}
				} else {
					return 1;
				}
			}
			return nameComp;
		} else if (obj instanceof BasicProject) {
			return 1;
		} else {
			return 1;
		}
	}

	/**
	 * Natural ordering, so the elements must be mutually Comparable, as BasicWorkPackage is
	 * through compareTo.
	 */
	public Set getChildSet() {
		if (childSet == null) {
			childSet = new TreeSet();
		}
		return childSet;
	}
	
	public Set getOutlineSet() {
		if (outlineSet == null) {
			// Ordered by OutlineIndexComparator rather than by natural order.
			outlineSet = new TreeSet(new OutlineIndexComparator());
		}
		return outlineSet;
	}
	
	/**
	 * Holds this package's tasks in outline order; the Project-and-Task constructor adds its task
	 * here.
	 */
	public Set getTaskSet() {
		if (taskSet == null) {
			taskSet = new TreeSet(new OutlineIndexComparator());
		}
		return taskSet;
	}
	
	/**
	 * If a single task is available, it can be retrieved.  Otherwise, return null.
	 * @return the task if one exists, otherwise null
	 */
	public Task getSingleTask() {
		// Returns null when the set was never created, does not hold exactly one element, or holds
		// something other than a Task.
		if (taskSet != null && taskSet.size() == 1) {
			Iterator itr = taskSet.iterator();
			if (itr.hasNext()) {
				Object obj = itr.next();
				if (obj instanceof Task) {
					return (Task) obj;
				}
			}
		}
		return null;
	}
	
	/**
	 * Prefers a project already in the sandbox, refreshing it first if it is loaded, and finds the
	 * task by workPackageId. Otherwise it opens the work package directly and registers its
	 * project in the sandbox, so the next call takes the first path. Returns null if neither path
	 * finds the task.
	 */
	public Task openTask(Sandbox sandbox) {
		Task task = null;
		Project project = sandbox.findProject(projectId, version);
		if (project != null) {
			if (project.isLoaded()) {
				project.refresh();
			}
			task = project.findTaskById(workPackageId);
		} else {
			WorkPackage workPackage = WorkPackage.open(sandbox, workPackageId, version, false, false, false);
			if (workPackage != null) {
				task = workPackage.getTask();
				sandbox.addProject(workPackage.getProject());
			}
		}
		
		return task;
	}
	
	public PortfolioFolder getPortfolioFolder(Sandbox sandbox) {
		// Uses folderId, which stays 0 when the source project had no portfolio folder.
		return sandbox.getPortfolioFolder(folderId);
	}

	@Override
	public int getFieldDataProviderId() {
		return 2;
	}
	
	@Override
	public FieldListProvider getFieldListProvider(FieldSandbox sandbox) {
		// This type supplies no field list and no summary iterator; both methods return null.
		return null;
	}

	@Override
	public ExtIterator getSummaryIterator() {
		return null;
	}

	@Override
	public long getInternalId() {
		return workPackageId;
	}

	@Override
	public UserDataBlock getUserDataBlock() {
		// Creates an empty block on the first call so callers always get one; putCachedValue only
		// writes once a block exists.
		if (userDataBlock == null) {
			userDataBlock = new UserDataBlock();
		}
		return userDataBlock;
	}

	@Override
	public boolean isUndoable() {
		return false;
	}


	@Override
	public FieldData getCachedValue(FieldSandbox sandbox, Field field, Slot slot) {
		// Returns the stored value if the block has one for this field and slot, otherwise the
		// field's default computed with a null operator.
		FieldData fieldData = null;
		if (userDataBlock != null) {
			fieldData = userDataBlock.getFieldData(sandbox, field, slot);
		}
		if (fieldData == null) {
			fieldData = field.getDefaultValue(sandbox, (FieldDataOperator) null);
		}
		return fieldData;
	}

	@Override
	public void putCachedValue(FieldSandbox sandbox, Field field, FieldData fieldData, Slot slot) {
		// Writes only when a block already exists, so values put before getUserDataBlock or
		// processColumns sets one are dropped. A FieldPutDataException is swallowed, and the
		// caller gets no signal.
		if (userDataBlock != null) {
			try {
				userDataBlock.putFieldData(sandbox, field, this, fieldData, slot);
			} catch (FieldPutDataException fpe) {
				// discarded
			}
		}
	}
}
