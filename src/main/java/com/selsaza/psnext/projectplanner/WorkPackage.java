package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.LockIdInfo;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.PersistentObjectLoader;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.ClientBlobLoader;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ServerBlobLoader;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.ResourceBundle;

public class WorkPackage extends PersistentObject  {

	private Project project;			// skeleton project containing task
	private Task task;					// task for this work package

	// localized messages
	public static ResourceBundle bundle = ExtResourceBundle.loadBundle("projectplanner.WorkPackage");

	public static final long serialVersionUID = -3286435010333886686L;

	public WorkPackage() {
		this(null, null);
	}

	public WorkPackage(Project project, Task task) {
		this.project = project;
		if (this.project == null) {
			this.project = new Project();
		}
		this.task = task;
		if (this.task == null) {
			this.task = new Task(null, this.project);
		    // give the placeholder task a dummy ID
			this.task.setId("dummy");
		}
	}


	public Project getProject() {
		return project;
	}

	public Task getTask() {
		return task;
	}

	/**
	 * To Support Serializable
	 */

	private void writeObject(ObjectOutputStream out) throws IOException {
		Verify.check(task.isValid());

		HashSet taskSet = new HashSet();
		taskSet.add( task );
		project.setFilter(2, taskSet);

		out.writeObject(project);
		out.writeObject(task);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		project = (Project) in.readObject();
		task = (Task) in.readObject();

		Verify.check(task.isValid());
	}

	@Override
	public void processColumns(ProcessColControl control) throws DBInterfaceException {
		// We first process the key columns.
		setInternalId(processColumn(control, WorkPackageTableDef.internalIdColumn, getInternalId(), true));
		project.setVersion(processColumn(control, WorkPackageTableDef.versionColumn, project.getVersion(), true));
		project.setInternalId3(processColumn(control, WorkPackageTableDef.projectIdColumn, project.getInternalId(), true));

		// We process all the real columns (non-keys).  When reading, the column value
		// from the db is returned; when writing, the passed value is written to db
		// and the returned value is ignored.
		setInternalLock(processColumn(control, WorkPackageTableDef.internalLockColumn, getInternalLock(), false));
		task.setId(processColumn(control, WorkPackageTableDef.idColumn, task.getId(), false));
		task.setNotes(processColumn(control, WorkPackageTableDef.nameColumn, task.getNotes(), false));
		task.setOutlineNumber(processColumn(control, WorkPackageTableDef.outlineIndexColumn, task.getOutlineNumber(), false));
		processColumn(control, WorkPackageTableDef.outlineCodeColumn, task.getOutlineNumberPath().toString(),false);
		processColumn(control, WorkPackageTableDef.activeColumn, project.active, false);

		if (control.isReadOperation()) {
			task.setPrimaryUser(BasicUser.DummyUser.create(processColumn(control, WorkPackageTableDef.manager1IdColumn, 0L,false)));
			task.setManager2(BasicUser.DummyUser.create(processColumn(control, WorkPackageTableDef.manager2IdColumn, 0L,false)));
			task.setManager3(BasicUser.DummyUser.create(processColumn(control, WorkPackageTableDef.manager3IdColumn, 0L,false)));
		}
		else {
			processColumn(control, WorkPackageTableDef.manager1IdColumn, task.getManager1() != null ? task.getManager1().getPersonID() : -1, false);
			processColumn(control, WorkPackageTableDef.manager2IdColumn, task.getManager2() != null ? task.getManager2().getPersonID() : -1, false);
			processColumn(control, WorkPackageTableDef.manager3IdColumn, task.getManager3() != null ? task.getManager3().getPersonID() : -1, false);
		}

		if (control.isWriteOperation()) {
			processColumn(control, WorkPackageTableDef.skeletonWpObjColumn, createSkeletonWP(),false);
			processColumnWithDST(control, WorkPackageTableDef.lastModDateColumn, getDate(task.getLastModDate()), false);
		}
		else {
			processColumn(control, WorkPackageTableDef.skeletonWpObjColumn, (Object) null,false);
			processColumnWithDST(control, WorkPackageTableDef.lastModDateColumn, (Date) null, false);
		}

		task.getAccess().setAcl((AccessControlList) processColumn(control, WorkPackageTableDef.workPackageAclColumn, task.getAccess().getAcl(), false));
		processBlobColumn(control, WorkPackageTableDef.workPackageObjColumn, false);
	}

	// Locking state is kept on the task.

	@Override
	public long getInternalLock() {
		return task.getInternalLock();
	}

	@Override
	public void setInternalLock(long internalLock) {
		task.setInternalLock(internalLock);
	}

	@Override
	public void setSessionID(long sessionID) {
		task.setSessionID(sessionID);
	}

	@Override
	public long getSessionID() {
		return task.getSessionID();
	}


	public void setInternalId(long internalId) {
		task.setInternalId(internalId);
	}

	public long getInternalId() {
		return task.getInternalId();
	}

	public ExtIterator getTaskIterator() {
		return task.getChildIterator();
	}

	/**
	 * Builds a copy of the task whose work package data carries the ids of the
	 * labor and non-labor resources assigned to the child tasks.
	 */
	public Task createSkeletonWP() {
		// Work through the assignments on our tasks.  We need to collect resource ids.
		HashSet laborIds = new HashSet();
		HashSet nonlaborIds = new HashSet();

		ExtIterator taskIter = getTaskIterator();
		for (taskIter.rewind(); taskIter.hasNext();) {
			Task task = (Task) taskIter.next();
			ExtIterator assignmentIter = task.assignmentIterator();


			for (assignmentIter.rewind(); assignmentIter.hasNext();) {
				Assignment assignment = (Assignment) assignmentIter.next();
				if (assignment instanceof LaborAssignment) {
					LaborResource laborResource = (LaborResource) (LaborResource) ((LaborAssignment) assignment).getResource();
					if (laborResource != null) {
						laborIds.add(new Long(laborResource.getPersonInternalId()));
					}
				}
				else {
					nonlaborIds.add(new Long(((NonLaborAssignment)assignment).getCost().getInternalID()));
				}
			}
		}

		Verify.check(task.isValid());
		Verify.check(task.getWorkPackageData() != null);

		Task wpClone = new Task(task);

		// we now have a full copy of the task, so let's crop it down
		Verify.check(wpClone != null);
		Verify.check(wpClone.getWorkPackageData() != null);

		wpClone.getWorkPackageData().setLaborIds(laborIds);
		wpClone.getWorkPackageData().setNonLaborIds(nonlaborIds);
		return wpClone;
	}

	// generate criteria for a primary key search on WorkPackage
	private static String getCriteria(DBMetaData metaData, long id, int version, boolean isActive) {
		String searchCriteria;

		searchCriteria = "WHERE " + WorkPackageTableDef.internalIdColumn.getFullName(metaData)
		+ " = " + id + " AND " + WorkPackageTableDef.versionColumn.getFullName(metaData)
		+ " = " + version;

		if (isActive) {
			// only active work packages
			searchCriteria += " AND " + WorkPackageTableDef.activeColumn.getFullName(metaData) + " = '1'";
		}
		return searchCriteria;
	}

	public static LinkedNodeList loadList(PersistentObjectLoader loader) throws Exception {
		LinkedNodeList wpList = new LinkedNodeList();

		loader.connect();
		try {
		WorkPackage wp;

		do {
			wp = (WorkPackage) loader.loadObject();
			if (wp == null) {
				break;
			}

			// Get rid of all tasks
			wp.getProject().clearTasks();

			if (Util.isClient() && ! loader.isLoaded()) {
				wp.task.setWorkPackageReadOnly(true);
			}

			wpList.add(wp);

		} while (true);
		}
		finally {
			loader.disconnect();
		}

		return wpList;
	}

	/**
	 * @param loader
	 * @return LinkedNodeList if success, null if cancelled or failed
	 * @throws Exception
	 */
	private static LinkedNodeList threadedLoadList(final PersistentObjectLoader loader) throws Exception {
		WorkerThreadManager mgr = new WorkerThreadManager(10000) {
			@Override
			public Object doWork(WorkerThreadManager workerMgr) {
				workerMgr.setStatusMessage(WorkPackage.bundle.getString("OpeningWorkPackagesMsg"));
				try {
					return WorkPackage.loadList(loader);
				}
				catch (Exception e) {
					// a failed load is logged and yields null
					Verify.logFailure(e);
				}
				return null;
			}
		};
		mgr.executeDefault();

		if (mgr.isCancelled()) {
			return null;
		}
		else {
			return (LinkedNodeList)mgr.getResult();
		}
	}

	public static WorkPackage load(Sandbox sandbox, PersistentObjectLoader loader, boolean threaded) {
		LinkedNodeList wpList;
		try {
			if (threaded) {
				wpList = threadedLoadList(loader);
			}
			else {
				wpList = loadList(loader);
			}

			// Now, we only want 1
			if (wpList == null || wpList.size() == 0) {
				return null;
			}
			Verify.check(wpList.size() == 1, "Should only be one work package returned from selection.");

			WorkPackage wp = (WorkPackage) wpList.get(0);

			return wp;
		}
		catch (Exception e) {
			// log and return null on failure
			Verify.logFailure(e);
			return null;
		}
	}

	public boolean isReadOnly() {
		return task.isAncestorLocked();
	}

	/**
	 * @param unlockTasks true if any tasks that are found to be ancestor-locked should be unlocked on the server
	 */
	private void calculateReadOnly(ClientSession session, boolean unlockTasks) {
		if (Util.isClient()) {
			if (project.getVersion() == 0) {
				task.setWorkPackageReadOnly(true);
			}
			else if (!task.isLockedByCurrentUser()) {
				task.setWorkPackageReadOnly(true);
			}
			else if (!task.hasPermission(1)) {
				task.setWorkPackageReadOnly(true);
			}

			if (! task.isAncestorLocked()) {
				// check the project
				LockIdInfo lockIdInfo = GetProjectLockIdReqProcessor.requestLockId(session, getProject().getInternalId(), getProject().getVersion());
				if (lockIdInfo.primaryId != 0) {
					if (lockIdInfo.primaryId != Client.getInstance().getInternalID() ||
							lockIdInfo.secondaryId != session.getSessionID()) {
						// lock id is neither 0 nor the current session, so it's unavailable
						task.setWorkPackageReadOnly(true);
					}
				}
			}

			if (task.isAncestorLocked() && unlockTasks) {
				// release the lock on the task
				getProject().unlockTask(session, getTask(), false, false);
			}
		}
	}

	/**
	 * On the client, get the work packages ready to use by attaching them to the sandbox and opening them.
	 * @param sandbox
	 * @param wpIterator
	 * @param doOpenOnServer an instance of {@link OpenType} that specifies which work packages
	 * should be opened on the server for write
	 * @param doValidate true to validate the work packages, false otherwise
	 * @throws Throwable
	 */
	public static void normalizeLoad(ClientSession session, Sandbox sandbox, ExtIterator wpIterator, OpenType doOpenOnServer,
			boolean doValidate) throws Throwable {
		SoftAssignmentStatus status = null;

		if (doValidate) {
			ValidateRequirements vr = null;
			// Validate all
			wpIterator.rewind();
			while (wpIterator.hasNext()) {
				WorkPackage wp = (WorkPackage) wpIterator.next();

				// Aggregate validation requirements
				if (vr == null) {
					vr = new ValidateRequirements();
				}
				wp.getProject().addValidateRequirements(sandbox, vr);
			}

			// Process if we had something in the way of requirements
			if (vr != null) {
				if (sandbox.getDatabase() != null) {
					sandbox.validateInDatabase(sandbox.getDatabase(), vr, true);
				}
				else {
					sandbox.validateLocal(vr, true);
				}
			}

			if (sandbox.getDatabase() == null
					&& (sandbox.flags == 4L || sandbox.flags == 2L || sandbox.flags == 32768L)) {
				status = new SoftAssignmentStatus();
			}
		}

		// Connect.
		wpIterator.rewind();
		while (wpIterator.hasNext()) {
			final WorkPackage wp = (WorkPackage) wpIterator.next();

			// attach to the sandbox
			wp.getProject().attachToSandbox(sandbox, status);

			// work out the read-only state
			wp.calculateReadOnly(session, doOpenOnServer.accepts5(wp));

			// Mark as not-dirty
			wp.getTask().getWorkPackageData().setDirty(false);
		}

		if (status != null) {
			status.showPurgedMessage();
		}
	}

	public static void normalizeLoad(ClientSession session, Sandbox sandbox, ExtIterator wpIterator, boolean openOnServer, boolean doValidate) throws Throwable {
		normalizeLoad(session, sandbox, wpIterator, new OpenType.Fixed(openOnServer), doValidate);
	}

	/**
	 * On the client, get this work package ready to use by attaching it to the sandbox and opening it.
	 * @param sandbox
	 * @param doOpenOnServer true to open the work package on the server for write, false to only open it locally
	 * @param doValidate true to validate the work package, false otherwise
	 * @throws Throwable
	 */
	public void normalizeLoad(ClientSession session, Sandbox sandbox, boolean doOpenOnServer, boolean doValidate) throws Throwable {
		normalizeLoad(session, sandbox, new OneObjectExtIterator(this), doOpenOnServer, doValidate);
	}

	/**
	 * Load an active work package through the client session.
	 * Perform {@link #normalizeLoad} to process the work package for use in the client.
	 * @param internalId the internal id of the work package to open
	 * @param version the version of the work package to open
	 * @param doEnableWorkPackageEdit passed to the loader to open the work package for edit
	 */
	public static WorkPackage load(
			ClientSession session, Sandbox sandbox, long internalId, int version, boolean doEnableWorkPackageEdit) {
		String nClause = getCriteria(session.getDBReqHeader().getMetaData(), internalId, version, true);
		ClientBlobLoader loader = new ClientBlobLoader(session, WorkPackageTableDef.workPackageObjColumn,
				nClause, doEnableWorkPackageEdit);

		return load(sandbox, loader, true);
	}

	/**
	 * Open work packages on both client and server
	 */
	private static WorkPackage open(ClientSession session, Sandbox sandbox, String whereClause, boolean openOnServer, boolean validate) {
		ClientBlobLoader loader = new ClientBlobLoader(session, WorkPackageTableDef.workPackageObjColumn, whereClause, openOnServer);
		WorkPackage wp = load(sandbox, loader, true);

		if (wp != null) {
			try {
				wp.normalizeLoad(session, sandbox, loader.isLoaded(), validate);
				return wp;
			} catch (Throwable t) {
				// log and return null
				Verify.logFailure(t);
				return null;
			}

		}
		else {
			return null;
		}
	}

	/**
	 * Open a work package on both client and server.
	 * @param sandbox
	 * @param id the internal id of the work package to open
	 * @param version the version of the work package to open
	 * @param openOnServer true to open the work package on the server for write, false to only open it locally
	 * @param validate true to validate the work package, false otherwise
	 * @param includeTasks if true, only an active work package is matched
	 * @return null if the work package was not found or validation failed
	 */
	public static WorkPackage open(ClientSession session, Sandbox sandbox, long id, int version, boolean openOnServer, boolean validate, boolean includeTasks) {
		String searchCriteria = getCriteria(session.getDBReqHeader().getMetaData(), id, version, includeTasks);
		return open(session, sandbox, searchCriteria, openOnServer, validate);
 	}

	/**
	 * Open a work package on both client and server
	 * @param sandbox
	 * @param id
	 * @param version
	 * @param openOnServer true to open the work package on the server for write, false to only open it locally
	 * @param validate
	 * @param includeTasks if true, only an active work package is matched
	 * @return null if the work package was not found or validation failed
	 */
	public static WorkPackage open(ClientSession session, Sandbox sandbox, String id, int version, boolean openOnServer, boolean validate, boolean includeTasks) {
		DBMetaData metaData = session.getDBReqHeader().getMetaData();
		String searchCriteria = "WHERE " + WorkPackageTableDef.idColumn.getFullName(metaData)
			+ " = " + jdbcQuote(id) + " AND " + WorkPackageTableDef.versionColumn.getFullName(metaData)
			+ " = " + version;

		if (includeTasks) {
			searchCriteria += " AND " + WorkPackageTableDef.activeColumn.getFullName(metaData) + " = '1'";
		}

		return open(session, sandbox, searchCriteria, openOnServer, validate);
	}


	public static WorkPackage open(Sandbox sandbox, long id, int version, boolean openOnServer, boolean validate, boolean includeTasks) {
		if (sandbox.getDatabase() != null) {
			// Server open
			return open(sandbox, sandbox.getDatabase(), id, version, validate, includeTasks);
		}
		else {
			// Client open
			return open(Util.getCurrentSession(), sandbox, id, version, openOnServer, validate, includeTasks);
		}
	}

	public static WorkPackage open(Sandbox sandbox, String name, int version, boolean openOnServer, boolean validate, boolean includeTasks) {
		// Client open
		return open(Util.getCurrentSession(), sandbox, name, version, openOnServer, validate, includeTasks);
	}

	/**
	 * Open a work package on the server
	 * @param sandbox
	 * @param database
	 * @param id the internal id of the work package to open
	 * @param version the version of the work package to open
	 * @param validate true to validate the work package, false otherwise
	 * @param includeTasks if true, only an active work package is matched
	 * @return null if the work package was not found or validation failed
	 */
	public static WorkPackage open(Sandbox sandbox, Database database, long id, int version, boolean validate, boolean includeTasks) {
		String nClause = getCriteria(database.getMetaData(), id, version, includeTasks);
		ServerBlobLoader loader = new ServerBlobLoader(
							database,
							nClause,
							WorkPackageTableDef.workPackageObjColumn);

		WorkPackage	wp = load(sandbox, loader, false);
		if (wp != null) {
			try {
				wp.normalizeLoad(null, sandbox, loader.isLoaded(), validate);
				wp.task.getWorkPackageData().setDirty(false);
			} catch (Throwable t) {
				// log and return null
				Verify.logFailure(t);
				return null;
			}
		} else {
			return null;
		}
		return wp;
	}

	/**
	 * Fills the LastModDate column of the work packages from the matching project version.
	 * @param sandbox - Sandbox
	 * @param session - session data
	 * @param database  - database to update
	 */
	public static void convertFor35(Sandbox sandbox, SessionData session, Database database) throws ExtException {
		DBMetaData metaData = database.getMetaData();
		try {
			String updateString = "UPDATE " + database.qualifyName(WorkPackageTableDef.getInstance().getQuotedName(metaData)) +
					" SET " + WorkPackageTableDef.lastModDateColumn.getName(metaData) +
					" = (SELECT " + ProjectTableDef.lastModDateCol.getName(metaData) +
					" FROM "+ database.qualifyName(ProjectTableDef.getInstance().getQuotedName(metaData)) +
					" WHERE " + ProjectTableDef.internalIdCol.getFullName(metaData) + " = " + WorkPackageTableDef.projectIdColumn.getFullName(metaData) +
					" AND " + ProjectTableDef.versionCol.getFullName(metaData) + " = " + WorkPackageTableDef.versionColumn.getFullName(metaData) + ")";
			executeStatement(database, session, updateString);
		}
		catch (Throwable e) {
			throw ExtException.wrap(e, "Failed updating WorkPackage");
		}

	}
}
