/*
 * Carries out project save, publish, activate, deactivate, purge and access-grant requests, with a
 * client half that writes each request over a ServletConnection and a server half (the do...Req
 * methods) that reads it back in the same order. The server half shares a set of database writers
 * for tasks, assignments, work packages, access rows, portfolio links and task references. Server
 * requests turn auto-commit off and commit per project or once at the end, and closeDatabase rolls
 * back on error. Every answer starts with "basicSuccess" followed by its payload, which is usually
 * a message and a result list. Lightweight saves and background publishes answer twice, so a
 * separate thread on the client reads the final answer, and long batch loops flush the sandbox's
 * shared data whenever a quarter of the heap or less is left.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.collaboration.ForumAttachmentTable;
import com.selsaza.psnext.collaboration.ForumFileTable;
import com.selsaza.psnext.collaboration.ForumFileVersionTable;
import com.selsaza.psnext.collaboration.ForumPostTable;
import com.selsaza.psnext.collaboration.ForumSearchTable;
import com.selsaza.psnext.collaboration.ForumThreadTable;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.dbinterface.BlobInputStream;
import com.selsaza.psnext.dbinterface.BlobOutputStream;
import com.selsaza.psnext.dbinterface.DBConcurrencyException;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.DynamicPersistentObject;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.PersistentObjectLoader;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDataSet;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.AssignmentTableDef;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.GenerationNumberProcessor;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.PurgeProject;
import com.selsaza.psnext.framework.PurgeProjectWithACL;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ServerBlobLoader;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.mywork.AssignmentInputTable;
import com.selsaza.psnext.mywork.TaskInputTable;
import com.selsaza.psnext.mywork.TimesheetTableDef;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceCommitment;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.DBWorkerStatus;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FormattedString;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MultilineString;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ScalarArrayList;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;
import com.selsaza.psnext.workflow.WorkFlowException;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import unnamed.DataProviderEvent;
import unnamed.SandboxEvent;

/**
 * Static functions for processing projects. The functions here make protocol
 * calls for processing requests from the client.
 */
public class ProjectProcessor {
	/**
	 * Localization information
	 */
	public static ResourceBundle bundle = ExtResourceBundle.getBundle("projectplanner.ProjectProcessor"); //$NON-NLS-1$ 

	/**
	 * Logger for this class
	 */
	private static Log log = Log.getLog(ProjectProcessor.class);

	/**
	 * Externalizable record of a processed item's date, name, error flag, status and description.
	 * Its stream form is a leading int, then the date as epoch milliseconds, then the remaining
	 * fields in declaration order, so readExternal must mirror writeExternal field for field.
	 */
	static class ProcessInfo implements Externalizable {
		public static final long serialVersionUID = 1L;
		public Date date;
		public String name;
		public boolean error;
		public String status;
		public String description;

		/**
		 * Public no-argument constructor, which Externalizable deserialization needs before it
		 * calls readExternal.
		 */
		public ProcessInfo() {
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			// Skips the leading int, which writeExternal always writes as 0.
			in.readInt();
			// The date travels as milliseconds, so a date written as new Date(1000) comes back as
			// new Date(1000).
			date = new Date(in.readLong());
			name = (String) in.readObject();
			error = in.readBoolean();
			status = (String) in.readObject();
			description = (String) in.readObject();
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0);
			// date must be set before writing, because getTime is called on it.
			out.writeLong(date.getTime());
			out.writeObject(name);
			out.writeBoolean(error);
			out.writeObject(status);
			out.writeObject(description);
		}
	}

	/**
	 * The return value for the methods in this class that save, activate or
	 * publish projects.
	 */
	public static class ProcessResult {
		/**
		 * message info
		 */
		public Object message = ""; //$NON-NLS-1$

		/**
		 * result list sent back by the server
		 */
		public LinkedNodeList resultList = null;

		/**
		 * selected objects removed before save
		 */
		public LinkedNodeList selected = null;

		/**
		 * Return message info.
		 */
		public String getMessage() {
			// message starts as the empty string, so a fresh result returns ""; a message read
			// from the server becomes text through its own toString.
			return message.toString();
		}
	}

	/**
	 * Saves the specified project through the servlet.
	 *
	 * @param session the client session
	 * @param project the project to be saved
	 * @param oldVersionNumber the version number of the previous version
	 * @param rightsSet rights the current user must have for a full save, or null
	 * @param flags option bits of the save request
	 */
	public static ProcessResult saveProject(ClientSession session, Project project, int oldVersionNumber, BitSet rightsSet, int flags)
			throws ExtException {
		// Checks rights, locks and ID uniqueness on the client, then streams the project and its
		// options to doSaveProjectReq and reads the answer. A lightweight save hands the rest of
		// the answer to SaveResponseThread.
		ProcessResult result = new ProcessResult();
		SessionData sessionData = session.getSessionData();
		DBReqHeader dbReqHeader = session.getDBReqHeader();
		boolean locked = false;

		// Bit 1 of flags asks for a single version and bit 8 asks for a lightweight save. Bits 2
		// and 0x10 are only passed on to the server, and bit 4 skips applying the current user's
		// lock to the project.
		boolean requestOneVersion = (flags & 1) != 0;
		// A version number that differs from the one the project was loaded with means this save
		// writes a new version.
		boolean versionCreated = (oldVersionNumber != project.getVersion());
		// publishMode is true when exactly one of the old and new version numbers is 15, for
		// example old 0 and new 15, but not old 15 and new 15.
		boolean publishMode = (oldVersionNumber == 15 && project.getVersion() != 15)
				|| (oldVersionNumber != 15 && project.getVersion() == 15);
		// needRelease covers the cases that need a full save: a single-version request, a move to
		// or from version 15, or a project that is hidden from this session.
		boolean needRelease = requestOneVersion || publishMode || project.isHiddenFor(session);
		// The server is asked to release the internal lock only when a lock is set and the save
		// either asks for one version or creates a new one.
		boolean needUnlock = ((requestOneVersion || versionCreated) && project.getInternalLock() != 0L);
		boolean lightweight = (flags & 8) != 0;

		// A full save checks the user's rights when a rights set is given and always turns off the
		// lightweight path. Otherwise a new version must not be locked by anyone on the old
		// version.
		if (needRelease) {
			if (rightsSet != null && !Client.getUserRights().hasRights(rightsSet)) {
				throw new SaveException(0, bundle.getString("NoRightsCannotSaveMsg")); //$NON-NLS-1$
			}
			lightweight = false;
		} else if (versionCreated) {
			// For the old version, a lock id above 0 refuses the save, -1 forces a regular,
			// non-lightweight save, and 0 keeps the lightweight choice as requested.
			long lockId = GetProjectLockIdReqProcessor.requestLockIdValue(session, project.getInternalId(), oldVersionNumber);
			if (lockId > 0L) {
				throw new SaveException(1, bundle.getString("VersionAlreadyLockedMsg")); //$NON-NLS-1$
			}
			if (lockId == -1L) {
				lightweight = false;
			}
		}

		// Enforce any templates that need to be enforced on the client
		try {
			// Workflow validation runs on the client before any lock is taken. A validation
			// failure becomes a SaveException with code 2 whose text is the failure value.
			if (project.getWorkflow() != null) {
				project.getWorkflow().validate(project, true, false);
			}
		} catch (WorkFlowException e) {
			throw new SaveException(2, e.getValue().toString());
		}

		// Client acquires a write lock
		if (!project.isFullProject()) {
			if (!ProjectLockReqProcessor.tryLock(session, project, false)) {
				throw new SaveException(3, bundle.getString("ProjTempLockedMsg")); //$NON-NLS-1$
			}
			locked = true;
		}

		// Verify that no other project uses the same ID
		DBMetaData dbMetaData = session.getDBReqHeader().getMetaData();
		// The duplicate query matches the project's ID column. When no full save is needed, the
		// project's own row is excluded by internal id; a full save adds no such exclusion.
		String whereClause = "WHERE " + //$NON-NLS-1$
				ProjectTableDef.idCol.getFullName(dbMetaData) + " = " + PersistentObject.jdbcQuote(project.getId()); //$NON-NLS-1$
		if (!needRelease) {
			whereClause = whereClause + " AND " + ProjectTableDef.internalIdCol.getFullName(dbMetaData) + " != " + project.getInternalId(); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// The string names the nested SimpleProject class, so renaming or moving that class means
		// changing this literal too.
		ServletConnection connection = PersistentObject.beginRemoteSelect(sessionData, dbReqHeader, "com.selsaza.psnext.projectplanner.ProjectProcessor$SimpleProject", whereClause, //$NON-NLS-1$
				null);

		// Any returned row marks a duplicate. The loop still reads to the end before
		// endRemoteSelect closes the select.
		boolean flag = false;
		while (PersistentObject.getNextRemoteRecord(connection) != null) {
			flag = true;
		}

		PersistentObject.endRemoteSelect(connection);

		if (flag) {
			throw new SaveException(4, bundle.getString("NonUniqueIDMsg")); //$NON-NLS-1$
		}

		// Remove selections from project in readiness for saving
		result.selected = new LinkedNodeList<Object>();
		// Selections are moved out of the project into result.selected before it is serialized.
		// bHasSelections tells the server, and the code below, whether any were removed.
		boolean bHasSelections = project.removeSelections((Collection) result.selected);

		try {
			// The third argument asks for a full connection unless the save is lightweight. The
			// values below must keep the order doSaveProjectReq reads them in: header, two option
			// flags, unlock flag, internal id, version, lightweight flag, selection flag, project,
			// task id map.
			connection = new ServletConnection(sessionData, "saveProject", !lightweight); //$NON-NLS-1$
			connection.getRequestStream().writeObject(dbReqHeader);
			connection.getRequestStream().writeBoolean((flags & 2) != 0);
			connection.getRequestStream().writeBoolean((flags & 0x10) != 0);
			connection.getRequestStream().writeBoolean(needUnlock);
			connection.getRequestStream().writeLong(project.getInternalId());
			connection.getRequestStream().writeInt(project.getVersion());
			connection.getRequestStream().writeBoolean(lightweight);
			connection.getRequestStream().writeBoolean(bHasSelections);

			// The base time is read before the project is changed and later becomes its
			// last-modified stamp.
			long baseTime = project.getSandbox().getBaseTime();
			if (project.isFullProject()) {
				// For a full project the filter is cleared and the version is put back to the old
				// number before tasks are renumbered. The server then takes the version found
				// inside the project as the old version.
				project.setFilter(0, (HashSet) null);
				project.setVersion(oldVersionNumber);
				if (requestOneVersion && project.getInternalId() > 0L) {
					// A single-version request on a project that already has an internal id above
					// 0 clears the saved flag.
					project.setSavedFlag(false);
				}
				project.renumberTasks2();
				// A full save restarts the internal version at 1 and reserves an id block of all
				// tasks plus one, so 40 tasks give a block of 41. Otherwise the internal version
				// goes up by one and ids are reserved only for tasks not yet saved.
				if (needRelease) {
					project.setInternalVersion(1);
					session.setIdBlockSize(project.getTaskCount() + 1);
				} else {
					project.setInternalVersion(project.getInternalVersion() + 1);
					session.setIdBlockSize(project.countUnsavedTasks());
				}
			}

			// Internal id -99 skips both the lock and the project-manager update.
			if (project.getInternalId() != -99L) {
				if ((flags & 4) == 0) {
					project.applyLock(Client.getCurrentUser().getInternalID());
				}
				if (needRelease) {
					project.setProjectManager((BasicUser) (Client.getCurrentUser()));
				}
			}

			// The last-modified stamp is the current person with the base time read above.
			project.setLastModified(Client.getCurrentUser().getPersonID(), baseTime);

			Map map = null;
			// Only a full save records tasks by internal id before saveTasks assigns ids, so
			// remapInternalIds can match them afterwards. Without a full save the remap gets null.
			if (needRelease) {
				map = project.getTasksByInternalId();
			}

			project.saveTasks(session, needRelease);
			project.remapInternalIds(map);

			// A lightweight save sends the project pre-serialized as a byte array, which the
			// server unwraps with BlobInputStream. Otherwise the project object itself is written.
			if (lightweight) {
				BlobOutputStream fout = new BlobOutputStream(50000);

				fout.writeObject(project);
				connection.getRequestStream().writeObject(fout.getBytes());
			} else {
				connection.getRequestStream().writeObject(project);
			}

			// The map is written even when it is null, because the server always reads one more
			// object after the project.
			connection.getRequestStream().writeObject(map);

			// Call the server method, then get a return object
			connection.closeRequest();
			// getResponseReader waits for the server's first answer. For a lightweight save that
			// is the early reply doSaveProjectReq sends before any database work.
			connection.getResponseReader();

			// These state flags change only after the server has answered, so a failure while
			// sending leaves them as they were.
			project.setDbStateAll(3);
			project.setReady(false);
			project.setSuspended(false);

			// The server writes "basicSuccess" before these two objects; only the message and the
			// result list are read here.
			result.message = connection.getResponseStream().readObject();
			result.resultList = (LinkedNodeList) connection.getResponseStream().readObject();
			if (lightweight) {
				// the save may still be running on the server, so a thread waits for its outcome
				new SaveResponseThread(connection, session, project, locked).start();
				// The response thread now owns the temporary lock. Clearing locked keeps the
				// finally block from unlocking while the server may still be saving.
				locked = false;
			} else {
				// A regular save reads its whole answer here. Only an in-place save of a changed
				// project, with no new version and no full save, is added to the recent-projects
				// list.
				connection.closeResponse();
				if (!needRelease && !versionCreated && project.getDirtyFlag()) {
					registerProject(session, project);
				}
			}

			// Free the selections if applicable
			if (bHasSelections) {
				// Selections are freed only when some were removed before the save.
				project.freeSelections();
			}
		} catch (Throwable t) {
			// Failures during the exchange are wrapped with this context. The SaveExceptions
			// thrown before this try reach the caller as they are.
			throw ExtException.wrap(t, "Failed during ProjectProcessor.saveProject"); //$NON-NLS-1$
		} finally {
			// The temporary lock is released on every path unless SaveResponseThread has taken it
			// over.
			if (locked) {
				ProjectUnlockReqProcessor.unlockProject(session, project, false);
			}
		}

		return result;
	}

	/**
	 * Used by saveProject to check that no other project with the same ID
	 * already exists in the database.
	 */
	public static class SimpleProject extends PersistentObject {
		/**
		 * Maps only the internal id and version columns, which is enough to count matches and to
		 * list ids.
		 */
		private long internalId;

		private int version;

		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			internalId = processColumn(pcc, ProjectTableDef.internalIdCol, internalId, true);
			version = processColumn(pcc, ProjectTableDef.versionCol, version, true);
		}

		/**
		 * Static accessor that updatePublishedProjectsCore uses to read the private id from a
		 * loaded row.
		 */
		public static long getProjectId(SimpleProject sp) {
			return sp.internalId;
		}
	}

	/**
	 * Save refusal with a numeric code. saveProject uses 0 for missing rights, 1 for an old
	 * version that is locked, 2 for a workflow failure, 3 for a failed temporary lock and 4 for a
	 * duplicate ID.
	 */
	public static class SaveException extends ExtException {
		public SaveException(int errCode, String str) {
			super(str);
			code = errCode;
		}

		public int code;
	}

	/**
	 * This background thread reads the server response of a lightweight save
	 * and then releases the write lock if needed.
	 */
	static class SaveResponseThread extends java.lang.Thread implements ServletConnection.ObjectInputStreamProvider {
		public ServletConnection connection;
		public ClientSession session;
		public Project project;
		public boolean unlock;

		public SaveResponseThread(ServletConnection c, ClientSession s, Project p, boolean doUnlock) {
			connection = c;
			session = s;
			project = p;
			unlock = doUnlock;
		}

		@Override
		public void run() {
			// Reads the second answer that doSaveProjectReq writes after the database work and
			// shows any non-empty message. The finally block unlocks even when reading fails.
			try {
				ProcessResult processResult = new ProcessResult();
				// Passing this thread as the stream provider makes processResponseHeader use the
				// connection's existing response stream.
				connection.processResponseHeader(this);

				processResult.message = connection.getResponseStream().readObject();
				processResult.resultList = (LinkedNodeList) connection.getResponseStream().readObject();
				connection.closeResponse();

				String msg = processResult.getMessage();
				if ((msg != null) && (msg.length() > 0)) {
					// The dialog is queued with invokeLater because this code runs off the Swing
					// event thread.
					SwingUtilities.invokeLater(new MessageDialogThread(msg, true));
				}

			} catch (Throwable t) {
				ErrorProcessing.reportWithContext(t, "Failure in SaveResponseThread"); //$NON-NLS-1$
			} finally {
				// unlock is true only when saveProject held a temporary lock for a project that is
				// not full.
				if (unlock) {
					try {
						ProjectUnlockReqProcessor.unlockProject(session, project, false);
					} catch (Throwable t) {
						ErrorProcessing.reportWithContext(t, "Failure in SaveResponseThread"); //$NON-NLS-1$
					}
				}
			}
		}

		@Override
		public ObjectInputStream createInputStream(ServletConnection conn) throws IOException, StreamCorruptedException {
			// Returns the response stream already opened for the first answer, because the final
			// answer follows on the same stream.
			return conn.getResponseStream();
		}
	}

	/**
	 * Runnable queued on the Swing event thread. It shows a save or publish message either in a
	 * scrollable dialog, titled from Project.bundle, or in a plain message dialog.
	 */
	static class MessageDialogThread implements Runnable {
		public String message;
		public boolean scrollable;

		public MessageDialogThread(String message, boolean scrollable) {
			this.message = message;
			this.scrollable = scrollable;
		}

		@Override
		public void run() {
			if (scrollable) {
				ScrollableMsgDlg.showMessage(Client.getMainFrame(), this.message, Project.bundle.getString("Error_Title"), 1, false, //$NON-NLS-1$
						"dlgSavePublishErrs"); //$NON-NLS-1$
			} else {
				MessageDialog.showMessage(this.message);
			}
		}
	}

	/**
	 * Reads the final answer of a background publish on its own thread and shows any message.
	 * Unlike SaveResponseThread it has no lock to release.
	 */
	static class PublishResponseThread extends Thread implements ServletConnection.ObjectInputStreamProvider {
		public ServletConnection connection;

		public PublishResponseThread(ServletConnection connection) {
			this.connection = connection;
		}

		@Override
		public void run() {
			// Same reading sequence as SaveResponseThread: header through this provider, then
			// message and result list, then close. Failures are reported rather than thrown,
			// because nothing waits on this thread.
			try {
				ProcessResult processResult = new ProcessResult();
				connection.processResponseHeader(this);
				processResult.message = connection.getResponseStream().readObject();
				processResult.resultList = (LinkedNodeList) connection.getResponseStream().readObject();
				connection.closeResponse();
				String msg = processResult.getMessage();
				if (msg != null && msg.length() > 0) {
					SwingUtilities.invokeLater(new MessageDialogThread(msg, true));
				}
			} catch (Throwable t) {
				ErrorProcessing.reportWithContext(t, "Failure in PublishResponseThread"); //$NON-NLS-1$
			}
		}

		@Override
		public ObjectInputStream createInputStream(ServletConnection conn) throws IOException, StreamCorruptedException {
			return conn.getResponseStream();
		}
	}

	/**
	 * Server side of a save-project request made through the servlet.
	 */
	public static void doSaveProjectReq(ObjectInputStream fin, ObjectOutputStream fout, SessionData sessionData) throws Exception {
		// Server side of saveProject. It reads the request, merges work packages into the full
		// project when needed, saves it in one transaction, then runs triggers, postSave, an
		// optional publish and the history write before answering.
		MultilineString msgToReturn = null;
		boolean lightweightRequest = false;
		boolean errorFlag = false;
		long writeLockID = -1L;
		int writeLockVersion = -1;
		int oldVersionNumber = -1;
		boolean publishAfterSave = false;
		boolean partialProject = false;
		Project project = null;
		SaveProjEnvironment env = null;

		try {
			// The reads below mirror saveProject's writes one for one. The two discarded booleans
			// are the first option flag and the selection flag.
			DBReqHeader dbReqHeader = (DBReqHeader) fin.readObject();
			env = new SaveProjEnvironment(sessionData, dbReqHeader);
			env.open();
			// The connection must start in auto-commit, because the pending history row and the
			// pre-save records are written before auto-commit is turned off.
			Verify.require(env.database.getConnection().getAutoCommit());

			fin.readBoolean();
			publishAfterSave = fin.readBoolean();
			boolean releaseLock = fin.readBoolean();
			long lockID = fin.readLong();
			int lockVersion = fin.readInt();
			// The lock id and version are kept for the release step only when the client asked for
			// a release. They still go to doSaveProject as the old id and version in every case.
			if (releaseLock) {
				writeLockID = lockID;
				writeLockVersion = lockVersion;
			}
			lightweightRequest = fin.readBoolean();
			fin.readBoolean();

			// A lightweight request carries the project as a byte array, which is decoded through
			// BlobInputStream.
			if (lightweightRequest) {
				byte[] byteArray = (byte[]) (fin.readObject());
				BlobInputStream bin = new BlobInputStream(byteArray);
				project = (Project) bin.readObject();
			} else {
				project = (Project) fin.readObject();
			}

			// maps the original task internal ids to the new ones
			Map map = (Map) fin.readObject();
			fin.close();

			// The version inside the received project is the old one, because saveProject restored
			// it before sending.
			oldVersionNumber = project.getVersion();

			project.clearObsoleteProperties();
			// Requirements from the project, the user data block and the current person are loaded
			// into the sandbox before prepareForSandbox binds the project to it.
			project.collectRequirements(env.sandbox, env.requirements);
			env.sandbox.getUserDataProvider().getUserDataBlock().collectRequirements(env.sandbox, env.requirements);
			env.requirements.addIdOne(sessionData.getInternalPersonID());
			env.sandbox.loadRequirements(env.database, env.requirements, /* bFullAccessReset= */
			true);
			project.prepareForSandbox(env.sandbox);

			// A project that is not full carries only work packages. Each one replaces the task
			// with the same internal id in a freshly loaded full copy, and that copy is what gets
			// saved.
			if (!project.isFullProject()) {
				partialProject = true;

				// Only work packages were sent: load the full project and merge them into it
				Project projectFullCopy = Project.openServerProject(env.sandbox, env.database, project.getInternalId(), project.getVersion(), true);

				Verify.check(projectFullCopy != null, "Project should not be null"); //$NON-NLS-1$
				if (projectFullCopy == null) {
					throw new Exception("Failed to successfully load full project"); //$NON-NLS-1$
				}
				projectFullCopy.collectRequirements(env.sandbox, env.requirements);

				env.sandbox.loadRequirements(env.database, env.requirements, /* bFullAccessReset= */
				true);
				projectFullCopy.prepareForSandbox(env.sandbox);

				List taskChildren = new ArrayList(32);
				HashMap taskMapOriginal = projectFullCopy.getTaskMap();

				ExtIterator taskIterOrig = project.getTaskIterator();
				for (taskIterOrig.reset(); taskIterOrig.hasNext();) {
					Task task = (Task) taskIterOrig.next();
					// Only work-package tasks are merged. A work package with no matching task in
					// the full copy stops the save.
					if (task.isWorkPackage()) {
						Long longid = new Long(task.getInternalId());

						Task prevPublishedTask = (Task) taskMapOriginal.get(longid);
						if (prevPublishedTask != null) {
							// The children are copied into a separate list first, so insertTasks
							// reads a fixed collection while the copy is being changed.
							taskChildren.clear();
							ExtIterator children = task.getChildIterator();
							children.reset();
							while (children.hasNext()) {
								taskChildren.add(children.next());
							}

							// The children go in at the old task's position before that task is
							// removed. The id is then dropped from the map, so a second work
							// package with the same id would find nothing and fail.
							projectFullCopy.insertTasks(new CollectionExtIterator(taskChildren), prevPublishedTask, /* removeFromSource= */
							false);
							projectFullCopy.removeTask(prevPublishedTask);

							taskMapOriginal.remove(longid);
						} else {
							throw new Exception(bundle.getString("WPLoadedButNoTaskError")); //$NON-NLS-1$
						}
					}
				}

				// After merging, dates are reset and tasks renumbered. The start and finish dates
				// are then taken from the received project without recalculation, as is its
				// dynamic data.
				projectFullCopy.resetDates();
				projectFullCopy.clearObsoleteProperties();
				projectFullCopy.renumberTasks2();

				projectFullCopy.setDates(project.getStartDate(), project.getFinishDate(), /* fAutoReCalcDates= */
				false);

				projectFullCopy.dynamicData = project.dynamicData;

				// The merged copy gets the next internal version, as the client gives a regular
				// save.
				projectFullCopy.setInternalVersion(projectFullCopy.getInternalVersion() + 1);

				project = projectFullCopy;
			}

			// System fields and the original id are cleared on whichever project is saved, the
			// merged copy included.
			project.clearSystemFields();
			// Prevent the original Id from being saved
			project.clearOriginalId();

			// A lightweight save writes a pending history row and the pre-save records, then sends
			// an early answer so the client can continue. The final answer is written after the
			// database work.
			if (lightweightRequest) {
				// The pending row goes into the history table, so that table must exist.
				if (!TableDef.tableExists(env.database, ProjHistTableDef.tableName())) {
					throw new ExtException("Project History table doesn't exist"); //$NON-NLS-1$
				}
				ProjHistTableDef.Item dataItem = new ProjHistTableDef.Item(sessionData.getInternalPersonID(), env.startDate, project.getName(), false,
						new BundleString("projectplanner.ProjectProcessor", "HistPendingStatus"), new BundleString("projectplanner.ProjectProcessor", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								"HistPendingMsg")); //$NON-NLS-1$
				ProjHistTableDef.replaceHistory(env.database, sessionData, sessionData.getInternalPersonID(), env.startDate, dataItem);

				new RescueProject(project).preSave(env.database, sessionData, lightweightRequest);
				// Early reply with an empty message and a null result list, which is what
				// saveProject reads before it starts SaveResponseThread. A failure here is only
				// reported, and the save goes on.
				try {
					fout.writeObject("basicSuccess"); //$NON-NLS-1$
					fout.writeObject(""); //$NON-NLS-1$
					fout.writeObject(null);
					fout.flush();
				} catch (Throwable t) {
					ErrorProcessing.reportWithContext(t, "Error sending response to client in ProjectProcessor.doSaveProjectReq"); //$NON-NLS-1$
				}
			} else {
				new RescueProject(project.getInternalId(), project.getVersion()).preSave(env.database, sessionData, lightweightRequest);
			}
			// From here the save runs as one transaction, which closeDatabase commits or rolls
			// back in the finally block.
			env.database.getConnection().setAutoCommit(false);

			if (releaseLock) {
				// Releasing the lock happens in the same transaction as the save.
				ProjectUnlockReqProcessor.rescueProject(env.database, sessionData, writeLockID, writeLockVersion, true, false, true);
			}
			// partialProject is passed as createLockId, so work-package lock sessions are looked
			// up only when work packages were merged.
			doSaveProject(env, project, lightweightRequest, false, lockID, lockVersion, partialProject, map);

			// The success entry is only queued here; saveHistory writes all queued entries in the
			// finally block.
			env.addHistory(project.getName(), false, new BundleString("projectplanner.ProjectProcessor", "HistSaveSuccess"), ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			// Tell the sandbox that the save is completed so that shared information is flushed
			env.sandbox.flushSharedData();
		} catch (Throwable t) {
			// The failure is recorded in history under the project name when known, and errorFlag
			// makes closeDatabase roll back.
			if (env != null) {
				env.addHistory(project != null ? project.getName() : bundle.getString("UnknownProjName"), true, //$NON-NLS-1$
						new BundleString("projectplanner.ProjectProcessor", "HistSaveFailMsg"), t.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			errorFlag = true;
			throw ExtException.wrap(t, "Failed during ProjectProcessor.doSaveProjectReq."); //$NON-NLS-1$
		} finally {
			if (env != null) {
				// env.close only closes the separate publish connection; the main connection is
				// handled below.
				env.close();
			}
			if (env != null && env.database != null) {
				// Commits on success or rolls back on error without closing, so the same
				// connection can still run triggers, the publish and the history write.
				closeDatabase(env.database, errorFlag, "Failed during ProjectProcessor.doSaveProjectReq.", false); //$NON-NLS-1$

				// Auto-commit goes back on, so each later step commits on its own.
				env.database.getConnection().setAutoCommit(true);

				// If the save did not fail, then fire a project save trigger event.
				if (!errorFlag) {
					// A save trigger failure does not undo the committed save. It is logged and
					// added to the messages returned to the client.
					try {
						env.sandbox.getTriggerManager().fire(SandboxEvent.create(1, env.sandbox, project));
					} catch (Throwable e2) {
						String projectName = project != null ? project.getName() : bundle.getString("UnknownProjName"); //$NON-NLS-1$
						String errMsg = e2.toString();
						if (e2.getCause() != null) {
							errMsg += ": " + e2.getCause().getMessage(); //$NON-NLS-1$
						}
						String message = MessageFormat.format(bundle.getString("SaveTriggerError"), projectName, errMsg); //$NON-NLS-1$
						env.messages.add(message);
						ExtException e = ExtException.wrap(e2, "Project Save Trigger failure. "); //$NON-NLS-1$

						log.error(e.getFullMessage());
					}
				}

				// For a lightweight save, postSave is told whether the save succeeded. A failure
				// there is only logged.
				if (lightweightRequest && project.getInternalId() != -99L) {
					RescueProject temp = new RescueProject(project.getInternalId(), oldVersionNumber);

					try {
						temp.postSave(env.database, sessionData, !errorFlag);
					} catch (ExtException ee) {
						log.error("Failed during postSave:" + "\n" + ee.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}

				// writeLockID is above -1 only when the client asked for the lock to be released,
				// so the unlock trigger fires only then.
				if (writeLockID > -1L) {
					// fire unlock project trigger event
					try {
						env.sandbox.getTriggerManager().fire(SandboxEvent.create(10, env.sandbox, project));
					} catch (Throwable e2) {
						String projectName = project != null ? project.getName() : bundle.getString("UnknownProjName"); //$NON-NLS-1$
						String errMsg = e2.toString();
						if (e2.getCause() != null) {
							errMsg += ": " + e2.getCause().getMessage(); //$NON-NLS-1$
						}
						String message = MessageFormat.format(bundle.getString("UnlockTriggerError"), projectName, errMsg); //$NON-NLS-1$
						env.messages.add(message);
						ExtException e = ExtException.wrap(e2, "Project Unlock Trigger failure. "); //$NON-NLS-1$
						log.error(e.getFullMessage());
					}
				}

				// A publish after the save runs in its own transaction and commits only when
				// publishProject returns true. A publish failure sets errorFlag, but the save has
				// already been committed.
				if (publishAfterSave && !errorFlag) {
					// Try to publish the saved project - log result.
					try {
						env.database.getConnection().setAutoCommit(false);
						if (env.publishProject(sessionData.getInternalPersonID(), project, true)) {
							env.database.getConnection().commit();

							// fire publish project trigger event
							try {
								env.sandbox.getTriggerManager().fire(SandboxEvent.create(0, env.sandbox, project));
							} catch (Throwable e2) {
								String projectName = project != null ? project.getName() : bundle.getString("UnknownProjName"); //$NON-NLS-1$
								String errMsg = e2.toString();
								if (e2.getCause() != null) {
									errMsg += ": " + e2.getCause().getMessage(); //$NON-NLS-1$
								}
								String message = MessageFormat.format(bundle.getString("PublishTriggerError"), projectName, errMsg); //$NON-NLS-1$
								env.messages.add(message);
								ExtException e = ExtException.wrap(e2, "Project Publish Trigger failure. "); //$NON-NLS-1$
								log.error(e.getFullMessage());
							}
						}
						env.database.getConnection().setAutoCommit(true);
					} catch (Throwable t2) {
						env.addHistory(project != null ? project.getName() : bundle.getString("UnknownProjName"), true, //$NON-NLS-1$
								new BundleString("projectplanner.ProjectProcessor", "Publish_failure"), t2.toString()); //$NON-NLS-1$ //$NON-NLS-2$
						errorFlag = true;
					}
				}

				// History is written in auto-commit mode and includes entries added by the
				// publish.
				env.saveHistory();
				msgToReturn = env.messages;

				try {
					env.database.getConnection().close();
				} catch (Throwable t) {
					log.warn("Failed during close forFailed during ProjectProcessor.doPublishProjectsReq.\n" + t.getMessage()); //$NON-NLS-1$
				}
			}
		}

		// Send our result back to the client
		try {
			// Reached only when no exception escaped. For a lightweight save this is the second
			// answer, which SaveResponseThread reads.
			fout.writeObject("basicSuccess"); //$NON-NLS-1$
			fout.writeObject(msgToReturn);
			fout.writeObject(env != null ? env.resultList : null);
			fout.flush();
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, "Error when sending response to client in ProjectProcessor.doSaveProjectReq():"); //$NON-NLS-1$
		}
	}

	/**
	 * Writes a project and its dependent records to the database.
	 */
	public static void doSaveProject(SaveProjEnvironment env, Project project, boolean pendingRecord, boolean flushProfiles, long oldInternalId,
			int oldVersion, boolean createLockId, Map map) throws ExtException {
		// Writes every record of the project in a fixed order through the environment's database,
		// without committing. Any failure is wrapped, so the caller decides whether to roll back.
		Sandbox sandbox = env.sandbox;
		Database database = env.database;
		SessionData sessionData = env.sessionData;
		DBReqHeader header = env.header;
		try {
			project.tasksChanged = true;
			// Assignment changes are recorded only when the email setup uses assignment change
			// fields.
			if (EmailSetupObject.serverLoad(database).usingAssignmentChangeFields(sandbox)) {
				project.recordAssignmentChanges(database);
			}
			// Version 0 collects resources before the writes and rewrites resource profiles after
			// them.
			if (project.getVersion() == 0) {
				ProjectHash.collectResources(project, database, header, sessionData, sandbox);
			}
			if (project.tasksChanged) {
				// Task rows are written first. The timesheet cleanup that follows selects against
				// the task rows just written, and the assignment, portfolio, reference and forum
				// steps work from the same project.
				insertTasks(database, sessionData, project, env.listOne);
				updateTimesheets(database, sessionData, project);
				insertAssignmentsForProject(database, sessionData, project, env.listThree);
				insertPortfolios(database, sessionData, project);
				updateTaskReferences(database, sessionData, project);
				promoteForumItems(database, sessionData, project);
			}
			FieldDataSet.saveProjectDatasets(database, sessionData, project);
			if (project.getVersion() == 0) {
				List projs = new LinkedNodeList();
				projs.add(project);
				ProjectHash.updateResourceProfiles(projs, database, header, sessionData, sandbox, flushProfiles);
			}
			// View-field references move only when the id or version changed and both old values
			// are 0 or more. For example, a publish from version 1 to 0 with old id 55 calls
			// applyViewFieldRefs(project, 55, 1, map).
			if ((oldVersion != project.getVersion() || oldInternalId != project.getInternalId()) && oldInternalId >= 0L && oldVersion >= 0) {
				env.applyViewFieldRefs(project, oldInternalId, oldVersion, map);
			}
			if (project.dynamicData != null) {
				DynamicPersistentObject.saveAll(header, sessionData, project.dynamicData);
			}
			// Work packages, access rows and the project row come last. pendingRecord acts as
			// doingSaveAs here and as isNewProject for the project row, which then checks the lock
			// instead of deleting the row.
			writeWorkPackages(database, sessionData, project, pendingRecord, createLockId);
			insertProjectAccess(database, sessionData, project);
			insertProjectRecord(database, sessionData, project, env.listTwo, pendingRecord);
		} catch (Throwable t) {
			throw ExtException.wrap(t, "Failed during ProjectProcessor.doSaveProject"); //$NON-NLS-1$
		}
	}

	/**
	 * Stores a project opened in a server sandbox through an open database (the caller commits):
	 * its tasks, assignments, portfolio links, work packages, access and project row, as a save
	 * does, keeping its internal id and version.
	 */
	public static void storeProject(Database database, SessionData sessionData, Project project) throws ExtException {
		// The environment is filled by hand instead of through open(), so the caller's database
		// and transaction are reused.
		SaveProjEnvironment env = new SaveProjEnvironment(sessionData, sessionData.getDBReqHeader());
		env.database = database;
		env.sandbox = project.getSandbox();
		// A project without a sandbox gets a server sandbox copy. The saved field lists come from
		// whichever sandbox ends up being used.
		if (env.sandbox == null) {
			try {
				env.sandbox = DomainConfig.getServerSandboxCopy(database, env.header, sessionData);
			} catch (Throwable t) {
				throw ExtException.wrap(t, "Failed during ProjectProcessor.storeProject"); //$NON-NLS-1$
			}
		}
		env.listOne = env.sandbox.getTaskFields().getSavedFields();
		env.listTwo = env.sandbox.getProjectFields().getSavedFields();
		env.listThree = env.sandbox.getAssignmentFields().getSavedFields();
		// The project's own id and version are passed as the old ones, so view-field references
		// are left alone. pendingRecord false means the project row is deleted and inserted again.
		doSaveProject(env, project, false, false, project.getInternalId(), project.getVersion(), false, null);
	}

	/**
	 * Recalculates the resource profiles of a stored project: the resources its assignments use and
	 * the given resources have their profiles rewritten (needToRemove: profile rows left without load
	 * are removed).
	 */
	public static void recalculateProject(Database database, SessionData sessionData, Project project, List resources, boolean needToRemove)
			throws ExtException {
		DBReqHeader header = sessionData.getDBReqHeader();
		Sandbox sandbox = project.getSandbox();
		if (sandbox == null) {
			try {
				sandbox = DomainConfig.getServerSandboxCopy(database, header, sessionData);
			} catch (Throwable t) {
				throw ExtException.wrap(t, "Failed during ProjectProcessor.recalculateProject"); //$NON-NLS-1$
			}
		}
		// Resources used by the project's assignments are collected first. Each LaborResource in
		// resources is then added to the sandbox's labor id set so its profile is rewritten too;
		// other entries are ignored.
		ProjectHash.collectResources(project, database, header, sessionData, sandbox);
		if (resources != null) {
			for (Object o : resources) {
				if (o instanceof LaborResource) {
					sandbox.laborFinder.getIdSet().add(Long.valueOf(((LaborResource) o).getInternalID()));
				}
			}
		}
		List projects = new LinkedNodeList();
		projects.add(project);
		// needToRemove goes to updateResourceProfiles in the position that doSaveProject fills
		// with flushProfiles.
		ProjectHash.updateResourceProfiles(projects, database, header, sessionData, sandbox, needToRemove);
	}

	/**
	 * Encapsulates the environment variables, in the form of instance variables.
	 */
	static class SaveProjEnvironment {
		public Sandbox sandbox;
		public Database database;
		/**
		 * Second connection used only by publishProject for the pending lock record. It is opened
		 * on first use and closed by close().
		 */
		public Database publishDb;
		/**
		 * Requirements shared by every project handled through this environment; each load adds to
		 * them.
		 */
		public ValidateRequirements requirements;
		public SessionData sessionData;
		public DBReqHeader header;
		/**
		 * Saved task, project and assignment field lists, passed to the task, project-row and
		 * assignment writers respectively.
		 */
		public List listOne;
		public List listTwo;
		public List listThree;
		/**
		 * Messages gathered for the client's answer.
		 */
		public MultilineString messages;
		/**
		 * Projects published since the last shared-data flush; the publish loop clears it whenever
		 * it flushes.
		 */
		public LinkedList publishedProjects;
		public List projectIds;
		/**
		 * Failed projects. The list is created on the first failure, so null means none failed.
		 */
		public LinkedNodeList resultList;
		/**
		 * History entries that saveHistory writes together. startDate is the shared timestamp of
		 * every entry from one request.
		 */
		public List historyItems;
		public Date startDate;
		/**
		 * Publish mode from the client: 6 and 1 set that version, and any other value publishes to
		 * version 0.
		 */
		public int mode;

		public SaveProjEnvironment(SessionData sessionData, DBReqHeader header) {
			this.sessionData = sessionData;
			this.header = header;

			this.messages = new MultilineString();
			this.publishedProjects = new LinkedList();
			this.projectIds = new ArrayList();
			this.resultList = null;
			this.startDate = new Date();
			this.historyItems = new ArrayList();

			this.requirements = new ValidateRequirements();
		}

		public void setMode(int mode) {
			this.mode = mode;
		}

		/**
		 * Opens a connection from the header, then builds the sandbox copy and the saved field
		 * lists on it. Must run before database, sandbox or the lists are used.
		 */
		public void open() throws Throwable {
			this.database = new Database(this.header.getConnParam(), this.header.getMetaData(), this.header
					.getTimeout());
			this.sandbox = DomainConfig.getServerSandboxCopy(this.database, this.header, this.sessionData);
			this.listOne = this.sandbox.getTaskFields().getSavedFields();
			this.listTwo = this.sandbox.getProjectFields().getSavedFields();
			this.listThree = this.sandbox.getAssignmentFields().getSavedFields();
		}

		/**
		 * Closes only publishDb and ignores errors while closing. The field is cleared, so a later
		 * publish opens a new one.
		 */
		public void close() {
			if (this.publishDb != null) {
				try {
					this.publishDb.getConnection().close();
				} catch (SQLException ex) {
				}
				this.publishDb = null;
			}
		}

		/**
		 * Records one failed project three ways: in messages, as a failure history item, and as a
		 * ProjectOpenSave entry in resultList.
		 */
		private void addFailure(Project project, Object msg) {
			this.messages.add(msg);

			this.historyItems.add(new ProjHistTableDef.Item(this.sessionData.getInternalPersonID(), this.startDate, project.getName(), true,
					new BundleString("projectplanner.ProjectProcessor", "Publish_failure"), msg)); //$NON-NLS-1$ //$NON-NLS-2$

			if (this.resultList == null) {
				this.resultList = new LinkedNodeList<Object>();
			}

			this.resultList.add(new ProjectOpenSave(project));
		}

		private void addLocalizedFailure(Project project, String filename, String bundleKey) {
			// The message is formatted from the bundle key with the project name as its only
			// argument.
			addFailure(project, new FormattedString(new BundleString(filename, bundleKey), new Object[] { project.getName() }));
		}

		/**
		 * Prepares, checks and stores one project as published. It returns false after recording a
		 * failure when the user lacks Write rights, the session id is negative, validation fails
		 * or the pending lock cannot be written. Save errors are rethrown after the lock's person
		 * is cleared.
		 */
		public boolean publishProject(long personID, Project project, boolean lowMemory) throws Throwable {
			project.collectRequirements(this.sandbox, this.requirements);
			this.requirements.addIdOne(personID);
			this.sandbox.loadRequirements(this.database, this.requirements, true);
			project.prepareForSandbox(this.sandbox);
			Verify.check(project.getSandbox() == this.sandbox, "Project sandbox is not valid"); //$NON-NLS-1$

			project.clearSystemFields();

			// Write rights are checked against the project's ACL for the user found by personID.
			if (!AccessControlManager.getInstance().allowsWithRights(project.getSandbox().getUserDirectory().findUser(personID), project.getAccess()
					.getAcl(), "Write", Rights.rightBit45Set)) { //$NON-NLS-1$
				addLocalizedFailure(project, "projectplanner.ProjectProcessor", "PrjNoWritePermMsg"); //$NON-NLS-1$ //$NON-NLS-2$ 
				return false;
			}

			if (project.getSessionID() < 0L) {
				addLocalizedFailure(project, "projectplanner.ProjectProcessor", "PrjCheckedOutMsg"); //$NON-NLS-1$ //$NON-NLS-2$ 
				return false;
			}

			// enforce any templates that need to be enforced on the server
			try {
				// The server validates with the arguments false, true, where the client uses true,
				// false.
				if (project.getWorkflow() != null) {
					project.getWorkflow().validate(project, false, true);
				}
			} catch (WorkFlowException e) {
				// publishing of the other projects goes on
				addFailure(project, e.getValue());
				return false;
			}

			// Do not save the write lock information
			project.applyLock(0L);

			Verify.check(this.mode == 0, "see comment in code " + this.mode); //$NON-NLS-1$
			// The version before publishing is kept so that the save can move view-field
			// references from it.
			int oldVersion = project.getVersion();

			if (this.mode == 6) {
				project.setVersion(6);
				project.setLastModified(this.sessionData.getInternalPersonID(), this.sandbox.getBaseTime());
			} else if (this.mode == 1) {
				project.setVersion(1);
				project.setLastModified(this.sessionData.getInternalPersonID(), this.sandbox.getBaseTime());
			} else {
				// Publishing to 0 stamps a publish date derived from the sandbox's current time.
				project.setPublishDate(new PlainDate(this.sandbox.getCurrentTime()).getMillis());
				project.setVersion(0);
			}

			// Dynamic data is dropped only when the project actually moves to version 0 from
			// another version.
			if (project.dynamicData != null && project.getVersion() != oldVersion && project.getVersion() == 0) {
				project.dynamicData = null;
			}

			// Tasks are renumbered, the filter is cleared and the original id is removed before
			// the project is written.
			project.renumberTasks2();
			project.setFilter(0, (HashSet) null);
			project.clearOriginalId();

			// Write lock as "pending"
			ProjectLockReqProcessor.LockProject temp = new ProjectLockReqProcessor.LockProject(project.getInternalId(), project.getVersion(),
					sessionData.getInternalPersonID());

			temp.setSessionID(sessionData.getSessionID());

			boolean attempt = false;
			try {
				DBMetaData dbMetaData = header.getMetaData();

				// The lock is written through publishDb, a connection separate from the one that
				// holds the save's transaction.
				if (publishDb == null) {
					publishDb = new Database(header.getConnParam(), dbMetaData, header
							.getTimeout());
				}
				// The row for this id and version is updated only if it is unlocked (lock column
				// 0). If no row matches, a new lock record is inserted, and either success lets
				// the publish continue.
				String whereClause = ProjectTableDef.internalIdCol.getFullName(dbMetaData) + " = " //$NON-NLS-1$
						+ Long.toString(project.getInternalId()) + " AND " //$NON-NLS-1$
						+ ProjectTableDef.versionCol.getFullName(dbMetaData) + " = " //$NON-NLS-1$
						+ Long.toString(project.getVersion()) + " AND " //$NON-NLS-1$
						+ ProjectTableDef.internalLockCol.getFullName(dbMetaData) + " = 0"; //$NON-NLS-1$

				if (temp.update(publishDb, sessionData, whereClause) >= 1) {
					attempt = true;
				} else if (temp.insert(publishDb, sessionData, null) >= 1) {
					attempt = true;
				}
			} catch (Throwable t) {
				// handled below with attempt
			}

			if (!attempt) {
				addFailure(project, new FormattedString(bundle.getString("CantLockPubProjTryLater"), //$NON-NLS-1$
						new Object[] { project.getName() }));
				return false;
			}

			try {
				// lowMemory is passed as flushProfiles, and oldVersion lets view-field references
				// move when the version changed.
				doSaveProject(this, project, false, lowMemory, project.getInternalId(), oldVersion, false, null);
			} catch (Throwable t) {
				try {
					// On failure the lock record's person is set to 0 and written again before the
					// error is rethrown. A failure at this point is only recorded.
					temp.personId = 0L;
					temp.update(publishDb, sessionData, null, false);
				} catch (Exception e) {
					addFailure(project, e.getMessage());
				}

				throw t;
			}

			// Published projects are counted for the next shared-data flush, and their ids go to
			// the trigger fired at the end of doPublishProjectsReq.
			this.publishedProjects.add(project);
			this.projectIds.add(project.getId());

			// Log that we saved this project
			this.historyItems.add(new ProjHistTableDef.Item(this.sessionData.getInternalPersonID(), startDate,
					project.getName(), false, new BundleString("projectplanner.ProjectProcessor", "Publish_success"), "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return true;
		}

		/**
		 * Queues a history entry; nothing is written until saveHistory runs.
		 */
		public void addHistory(String projectName, boolean isError, Object action, Object description) {
			historyItems.add(new ProjHistTableDef.Item(sessionData.getInternalPersonID(), this.startDate, projectName, isError, action, description));
		}

		/**
		 * Turns auto-commit on for the main connection, then replaces this person's history for
		 * startDate with every queued item at once.
		 */
		public void saveHistory() throws Exception {
			database.getConnection().setAutoCommit(true);
			ProjHistTableDef.replaceHistory(database, sessionData, sessionData.getInternalPersonID(), startDate, historyItems);
		}

		/**
		 * When the id or version changed, each view-field provider saves the project reference
		 * from the old id and version, along with the task id map.
		 */
		public void applyViewFieldRefs(Project p, long oldInternalId, int oldVersion,
				Map oldTaskFromNewTask) throws SQLException, ExtException {
			if ((oldInternalId != p.getInternalId()) || (oldVersion != p.getVersion())) {
				Iterator i = sandbox.viewFieldProviders();
				while (i.hasNext()) {
					ViewFieldListProvider provider = (ViewFieldListProvider) i.next();
					provider.saveProjectRef(database, p, oldInternalId, oldVersion, oldTaskFromNewTask);
				}
			}
		}
	}

	/**
	 * Server side of a "publish projects" request.
	 */
	public static void doPublishProjectsReq(ObjectInputStream fin, ObjectOutputStream fout, SessionData sessionData) throws Exception {
		// Server side of runProcessProjects for publishing. It publishes each listed project in
		// its own transaction, flushes shared data between memory-bound batches, logs failures to
		// history and answers with messages and failed projects.
		boolean errorFlag = false;

		LinkedNodeList ids = new LinkedNodeList();
		Project project = null;
		ProjId id = null;

		ProcessPublishProjectData pm;

		DBReqHeader dbReqHeader;

		// The request is the header, then the publish data (count, background flag, mode), then
		// count pairs of internal id and version.
		try {
			dbReqHeader = (DBReqHeader) fin.readObject();

			pm = (ProcessPublishProjectData) fin.readObject();

			int projectCount = pm.getCount();
			while (projectCount > 0) {
				long internalId = fin.readLong();
				int version = fin.readInt();
				projectCount--;
				ids.add(new ProjId(internalId, version));
			}
		} catch (Throwable t) {
			errorFlag = true;
			throw ExtException.wrap(t, "Failed during ProjectProcessor.doPublishProjectsReq."); //$NON-NLS-1$
		}

		// The environment is built only after the request has been read, so a read failure throws
		// before any database is opened.
		SaveProjEnvironment env = new SaveProjEnvironment(sessionData, dbReqHeader);
		try {
			env.open();
			env.setMode(pm.mode);

			// A background publish answers at once with an empty success reply. runProcessProjects
			// reads that reply before handing the connection to PublishResponseThread, and the
			// final answer follows at the end.
			if (pm.background) {
				// Ensure ProjHistory table exists
				if (!TableDef.tableExists(env.database, ProjHistTableDef.tableName())) {
					// A background publish needs the history table; without it the request fails
					// before answering.
					throw new ExtException(""); //$NON-NLS-1$
				}

				try {
					fout.writeObject("basicSuccess"); //$NON-NLS-1$
					fout.writeObject(env.messages);
					fout.writeObject(env.resultList);
					// reset clears the stream's cache of written objects, so the final answer
					// writes the messages and list in full instead of as references to this early
					// copy.
					fout.reset();
					fout.flush();
				} catch (Throwable t) {
					ErrorProcessing.reportWithContext(t, "Error in sending response to client in ProjectProcessor.doPublishProjectsReq():"); //$NON-NLS-1$
				}
			}

			// Each successful publish is committed on its own.
			env.database.getConnection().setAutoCommit(false);

			Runtime runtime = Runtime.getRuntime();

			long maxHeapSize = maxHeapBytes();

			ExtIterator idsIt = ids.extIterator();
			idsIt.reset();
			while (idsIt.hasNext()) {
				runtime.freeMemory();
				long maxHeapFreeBytes = maxHeapSize - runtime.totalMemory();

				boolean isOutOfMemory = false;

				// publish projects until the heap gets low, then let the sandbox free shared data
				while (idsIt.hasNext() && !isOutOfMemory) {
					// Processes the next id: opens the project, measures the heap, publishes it
					// and commits on success.
					id = (ProjId) (idsIt.next());
					project = Project.openServerProject(env.sandbox, env.database, id.internalId, id.version, /* loadFullWrPkgs= */
					true);
					Verify.check(project != null, "Project should not be null"); //$NON-NLS-1$

					if (project != null) {
						long freeMemory2 = runtime.freeMemory();
						// Heap left is the maximum minus the allocated total plus the free part of
						// that total. For example, a 1024 MB maximum, 900 MB total and 100 MB free
						// give 224 MB, which is at most a quarter (256 MB), so this project is
						// published with lowMemory and the batch ends after it.
						isOutOfMemory = (maxHeapSize - runtime.totalMemory() + freeMemory2) <= (1 / 4.0) * maxHeapSize;

						if (env.publishProject(sessionData.getInternalPersonID(), project, isOutOfMemory)) {

							// Committing here keeps each published project safe from later
							// failures in the batch.
							env.database.getConnection().commit();

							// fire publish project trigger event
							try {
								// Trigger failures are reported to the client and logged, but they
								// do not stop the batch.
								env.sandbox.getTriggerManager().fire(SandboxEvent.create(0, env.sandbox, project));
							} catch (Throwable e2) {
								String projectName = project != null ? project.getName() : bundle.getString("UnknownProjName"); //$NON-NLS-1$
								String errMsg = e2.getMessage();
								if (e2.getCause() != null) {
									errMsg += ": " + e2.getCause().getMessage(); //$NON-NLS-1$
								}
								String message = MessageFormat.format(bundle.getString("PublishTriggerError"), projectName, errMsg); //$NON-NLS-1$
								env.messages.add(message);
								ExtException e = ExtException.wrap(e2, "Project Publish Trigger failure. "); //$NON-NLS-1$
								log.error(e.getFullMessage());
							}
						}

					} else {
						// A project that fails to open is logged by id as a failure, and the batch
						// goes on.
						env.addHistory(bundle.getString("IDPrefix") + id.internalId, true, //$NON-NLS-1$
								new BundleString("projectplanner.ProjectProcessor", "Publish_failure"), new BundleString( //$NON-NLS-1$ //$NON-NLS-2$
										"projectplanner.ProjectProcessor", "ProjLoadErr")); //$NON-NLS-1$ //$NON-NLS-2$
					}

					// Remove from list
					idsIt.remove();

					// Each processed id has just been removed, so after an error ids holds the
					// failing project first, followed by those not yet reached.
					id = null;
					project = null;
				}

				// Clear cached projects so they will be reloaded on next publish iteration
				if (!env.publishedProjects.isEmpty()) {
					// Clearing the list and flushing shared data frees memory before the next
					// batch; when nothing was published there is nothing to flush.
					env.publishedProjects.clear();

					env.sandbox.flushSharedData();
				}
			}

		} catch (Throwable t) {
			// we know what project was being published when the exception happened
			if (project != null || id != null) {
				// The failing project is logged under its name, or under its id when it did not
				// open, and is dropped from ids.
				env.addHistory(project != null ? project.getName() : bundle.getString("IDPrefix") + id.internalId, true, //$NON-NLS-1$
						new BundleString("projectplanner.ProjectProcessor", "Publish_failure"), t.toString()); //$NON-NLS-1$ //$NON-NLS-2$
				if (!ids.isEmpty()) {
					ids.removeFirst();
				}
			}

			// log the projects that were not published because of the error
			ExtIterator li = ids.extIterator();
			// Every project still in ids is logged as skipped because of the earlier error.
			li.reset();
			while (li.hasNext()) {
				ProjId projectInError = (ProjId) li.next();

				env.addHistory(bundle.getString("IDPrefix") + projectInError.internalId, true, //$NON-NLS-1$
						new BundleString("projectplanner.ProjectProcessor", "Publish_failure"), //$NON-NLS-1$ //$NON-NLS-2$
						new BundleString("projectplanner.ProjectProcessor", "PrevErrMsg")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			errorFlag = true;
			throw ExtException.wrap(t, "Failed during ProjectProcessor.doPublishProjectsReq."); //$NON-NLS-1$

		} finally {
			env.close();

			if (env.database != null) {
				// Commits or rolls back without closing, so the trigger and the history write can
				// still use the connection.
				closeDatabase(env.database, errorFlag, "Failed during ProjectProcessor.doPublishProjectsReq.", false); //$NON-NLS-1$

				try {
					// A final trigger carries the ids of every project published in this request,
					// even when the request failed part way.
					env.sandbox.getTriggerManager().fire(
							new SandboxEvent(0, env.sandbox, env.projectIds));
				} catch (Throwable e2) {
					String projectName = project != null ? project.getName() : bundle.getString("UnknownProjName"); //$NON-NLS-1$
					String errMsg = e2.getMessage();
					if (e2.getCause() != null) {
						errMsg += ": " + e2.getCause().getMessage(); //$NON-NLS-1$
					}
					String message = MessageFormat.format(bundle.getString("PublishTriggerError"), projectName, errMsg); //$NON-NLS-1$
					env.messages.add(message);
					ExtException e = ExtException.wrap(e2, "API Project Publish Trigger failure. "); //$NON-NLS-1$
					log.error(e.getFullMessage());
				}

				// History is written after the transaction ends, so failure entries survive a
				// rollback.
				env.saveHistory();
				try {
					env.database.getConnection().close();
				} catch (Throwable t) {
					log.warn("Failed during close forFailed during ProjectProcessor.doPublishProjectsReq.\n" + t.getMessage()); //$NON-NLS-1$
				}
			}
		}

		// Send our result back to the client
		try {
			// The only answer, or for a background publish the second one. In background mode a
			// write failure is expected once the client has gone, so it is only logged as a
			// warning.
			fout.writeObject("basicSuccess"); //$NON-NLS-1$
			fout.writeObject(env.messages);
			fout.writeObject(env.resultList);
			fout.flush();
		} catch (Throwable t) {
			// This can occur when we are in background mode and the client has exited
			if (pm.background) {
				log.warn("Exception during background publish... client probably exited before publish could return its status."); //$NON-NLS-1$
			} else {
				ErrorProcessing.reportWithContext(t, "Error in sending response to client in ProjectProcessor.doPublishProjectsReq():"); //$NON-NLS-1$
			}
		}
	}

	public static ProcessResult publishProject(ClientSession session, Project project, boolean background) throws ExtException {
		// Publishes one project to version 0 (mode 0) by wrapping it as the single node of a
		// batch.
		return publishProjects(session, new OneObjectExtIterator(new ProjectOpenSave(project)), background, 0);
	}

	public static ProcessResult publishProjects(ClientSession session, ExtIterator projectIter, boolean background, int mode) throws ExtException {
		// For a background publish the worker leaves the open connection first in resultList. It
		// is taken out before returning, so callers see only project entries.
		ProcessResult processResult = runProcessProjects(session, projectIter, new ProcessPublishProjectData(background, mode));
		if (background) {
			// the connection was put first in the result list by the worker thread
			ServletConnection connection = (ServletConnection) processResult.resultList.removeFirst();
			new PublishResponseThread(connection).start();
		}
		return processResult;
	}

	/**
	 * Updates all published projects in the database.
	 *
	 * @param out the stream that is used for progress messages
	 * @param database the database descriptor
	 * @param sessionData details about the current session
	 */
	public static void updatePublishedProjects(ObjectOutputStream out, Database database, DBReqHeader header, SessionData sessionData)
			throws ExtException {
		// Flags 7 combine 1, 2 and 4: project rows, tasks and assignments are all rewritten, and
		// the resource hash is recalculated.
		updatePublishedProjectsCore(out, database, header, sessionData, 7, /* recalcHash= */
		true);
	}

	/**
	 * Updates tasks, assignments and project records of all published projects.
	 *
	 * @param out the stream that is used for progress messages
	 * @param database the database descriptor
	 * @param sessionData details about the current session
	 * @param updateFlags tells which records are to be updated
	 * @param recalcHash true if the resource hash is to be updated
	 */
	public static void updatePublishedProjectsCore(ObjectOutputStream out, Database database, DBReqHeader header, SessionData sessionData, int updateFlags,
			boolean recalcHash) throws ExtException {
		// Rewrites selected records of every published project in memory-bound batches, committing
		// after each project and reporting progress strings to out.
		boolean errorFlag = false;
		try {
			int total = 0;
			ScalarArrayList projectArray;
			// The total is written to out even if the select fails, so the reader always receives
			// a count first, 0 on failure.
			try {
				// Create the array of projects to be updated
				projectArray = new ScalarArrayList();
				DBMetaData dbMetaData = header.getMetaData();
				// Only version 0 (published) rows are listed.
				String whereClause = "WHERE " + ProjectTableDef.versionCol.getFullName(dbMetaData) + " = " //$NON-NLS-1$ //$NON-NLS-2$
						+ Long.toString(0L);

				SimpleProject sp = new SimpleProject();
				ResultSet resultSet = sp.select(database, whereClause, null);
				while (resultSet.next()) {
					sp.loadFromResultSet(resultSet, dbMetaData, null);
					projectArray.addValue(SimpleProject.getProjectId(sp));
				}
				PersistentObject.close(resultSet);
				total = projectArray.size();
			} finally {
				out.writeObject(String.valueOf(total));
				out.flush();
			}

			ValidateRequirements requirements = new ValidateRequirements();
			Sandbox sandbox = DomainConfig.getServerSandboxCopy(database, header, sessionData);
			List assignmentGroupings = sandbox.getTaskFields().getSavedFields();
			List portfolioGroupings = sandbox.getProjectFields().getSavedFields();
			List caGroupings = sandbox.getAssignmentFields().getSavedFields();

			// Each project is committed after it has been rewritten.
			database.getConnection().setAutoCommit(false);

			LinkedList projectList = new LinkedList();
			ScalarArrayList.ScalarListIterator projectIt = projectArray.scalarIterator();

			Runtime runtime = Runtime.getRuntime();
			long maxHeapSize = maxHeapBytes();

			int projectNum = 0;
			long projectId;
			// The outer loop runs batches until the Long.MIN_VALUE sentinel marks the end of the
			// ids. The inner loop ends early when the heap runs low, and shared data is flushed
			// between batches.
			do {
				runtime.freeMemory();
				long maxHeapFreeBytes = maxHeapSize - runtime.totalMemory();
				boolean isOutOfMemory = false;

				do {
					if (!projectIt.hasNext()) {
						projectId = Long.MIN_VALUE;
						break;
					}
					projectId = projectIt.nextLong();
					projectNum++;

					Project project = Project.openServerProject(sandbox, database, projectId, 0, /* loadFullWrPkgs= */
					false);
					// A project that fails to open stops the whole update.
					if (project == null) {
						throw new ExtException("Project failed to open causing the update to fail.  " + "Project id = " //$NON-NLS-1$ //$NON-NLS-2$
								+ projectId);
					}

					// Update progress of overall process
					out.writeObject(MessageFormat.format(bundle.getString("Updating_published_project1"), new Integer(projectNum), new Integer( //$NON-NLS-1$
							total)));
					out.flush();
					// Progress goes out as two messages per project: first its position, such as 3
					// of 20, then its name.
					out.writeObject(MessageFormat.format(bundle.getString("Updating_published_project2"), project == null ? Long.toString(projectId) //$NON-NLS-1$
							: project.getName()));
					out.flush();

					if (project != null) {
						project.collectRequirements(sandbox, requirements);
						sandbox.loadRequirements(database, requirements, true);
						project.prepareForSandbox(sandbox);
						Verify.check(project.getSandbox() == sandbox, "Project sandbox is not valid"); //$NON-NLS-1$

						project.clearSystemFields();
						project.renumberTasks2();
						project.setFilter(0, (HashSet) null);

						// Prevent the original Id from being saved
						project.clearOriginalId();

						// collectResources gets no database or session here, only the sandbox.
						ProjectHash.collectResources(project, null, null, null, sandbox);
						// Bit 2 rewrites tasks, bit 4 assignments and bit 1 the project row.
						if ((updateFlags & 2) != 0) {
							insertTasks(database, sessionData, project, assignmentGroupings);
						}

						if ((updateFlags & 4) != 0) {
							insertAssignmentsForProject(database, sessionData, project, caGroupings);
						}

						// The same quarter-of-heap test as the publish loop decides whether this
						// batch ends after this project.
						long freeMemory2 = runtime.freeMemory();
						isOutOfMemory = (maxHeapSize - runtime.totalMemory()
								+ freeMemory2) <= (1 / 4.0) * maxHeapSize;

						// Update resource hash
						if (recalcHash) {
							List projs = new LinkedNodeList();
							projs.add(project);

							// Profiles are flushed when memory is low or when the project id is
							// -1.
							ProjectHash.updateResourceProfiles(projs, database, header, sessionData, sandbox, isOutOfMemory
									|| projectId == -1L);
						}

						if ((updateFlags & 1) != 0) {
							insertProjectRecord(database, sessionData, project, portfolioGroupings, /* isNewProject= */
							false);
						}

						projectList.add(project);

						database.getConnection().commit();
					}
				} while (!isOutOfMemory);

				// Projects stay in projectList only until their batch ends; clearing it and
				// flushing the sandbox's shared data lets them be freed.
				if (!projectList.isEmpty()) {
					projectList.clear();

					sandbox.flushSharedData();
				}

			} while (projectId != Long.MIN_VALUE);

		} catch (Throwable t) {
			errorFlag = true;
			throw ExtException.wrap(t, "Failed during ProjectProcessor.updatePublishedProjects."); //$NON-NLS-1$
		} finally {
			if (database != null) {
				// Rolls back on error, otherwise commits, then restores auto-commit. A failure
				// while restoring it is thrown only when nothing failed before, so the original
				// error is not hidden.
				if (errorFlag) {
					try {
						database.getConnection().rollback();
					} catch (Throwable t) {
						log.warn("Failed during rollback for failed during ProjectProcessor.updatePublishedProjects.\n" + t.getMessage()); //$NON-NLS-1$
					}
				} else {
					try {
						database.getConnection().commit();
					} catch (Throwable t) {
						throw ExtException.wrap(t, "Failed during ProjectProcessor.updatePublishedProjects."); //$NON-NLS-1$
					}
				}

				try {
					database.getConnection().setAutoCommit(true);
				} catch (Throwable t) {
					if (errorFlag == false) {
						throw ExtException.wrap(t, "Failed during ProjectProcessor.updatePublishedProjects."); //$NON-NLS-1$
					}
				}
			}
		}
	}

	/**
	 * Ends the open transaction on db. With auto-commit off it rolls back on error, where a
	 * failure is only logged, or commits, where a failure is thrown. A failure reading auto-commit
	 * is logged on the error path and thrown otherwise. When closeFlag is set the connection is
	 * closed in the finally block, and close errors are only logged.
	 */
	static public void closeDatabase(Database db, boolean error, String msg, boolean closeFlag) throws ExtException {
		try {
			if (!db.getConnection().getAutoCommit()) {
				if (error) {
					try {
						db.getConnection().rollback();
					} catch (Throwable t) {
						log.warn("Failed during rollback for " + msg + "\n" + t.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} else {
					try {
						db.getConnection().commit();
					} catch (Throwable t) {
						throw ExtException.wrap(t, msg);
					}
				}
			}
		} catch (SQLException e) {
			String checkMsg = "Failed checking auto commit\n" + msg; //$NON-NLS-1$
			if (error) {
				log.warn(checkMsg + "\n" + e.getMessage()); //$NON-NLS-1$
			} else {
				throw ExtException.wrap(e, checkMsg);
			}
		} finally {
			if (closeFlag) {
				try {
					db.getConnection().close();
				} catch (Throwable t) {
					log.warn("Failed during close for" + msg + "\n" + t.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
	}

	/**
	 * Same as above, but the connection is always closed.
	 */
	static public void closeDatabase(Database db, boolean error, String msg) throws ExtException {
		closeDatabase(db, error, msg,/*closeFlag=*/
		true);
	}

	/**
	 * Registers the project in the session's recent projects.
	 *
	 * @param session the current session
	 * @param project the project
	 */
	private static void registerProject(ClientSession session, Project project) {
		// Adds the project as a node of type 2, the type the request senders pick out, keyed by
		// its internal id.
		session.getProjectMRUList().addNode(new ProjectOpenSave(2, new ProjectOpenSave.SimpleMembers(project)), project.getInternalId());
	}

	/**
	 * Registers the projects in the session's recent projects.
	 *
	 * @param session the current session
	 * @param projectIter the projects
	 */
	private static void registerProjects(ClientSession session, ExtIterator projectIter) {
		// The iterator is reset first because runProcessProjects has already walked it.
		projectIter.reset();
		while (projectIter.hasNext()) {
			ProjectOpenNode pon = (ProjectOpenNode) projectIter.next();
			session.getProjectMRUList().addNode(new ProjectOpenSave(2, new ProjectOpenSave.SimpleMembers(pon.getInternalId8(),
					pon.getDisplayName(), pon.getVersion3())), pon.getInternalId8());
		}
	}

	/**
	 * Purges projects from the database.
	 *
	 * @param session the Client Session
	 * @param projectIter the projects to be purged
	 * @param purgeCollaboration true if collaboration data should be purged
	 * @param purgeResourceRequests true if resource requests should be purged
	 */
	public static void purgeProjects(ClientSession session, ExtIterator projectIter, boolean purgeCollaboration, boolean purgeResourceRequests)
			throws ExtException {
		// The projects are added to the recent list only if the purge request did not throw.
		runProcessProjects(session, projectIter, new ProcessPurgeProjectData(purgeCollaboration, purgeResourceRequests));
		registerProjects(session, projectIter);
	}

	/**
	 * Loads the list of projects that can be purged.
	 *
	 * @param dbReqHeader the database descriptor
	 * @param sessionData details about the current session
	 * @param projectList the fields to load
	 * @return the requested project details
	 */
	public static List loadPurgeProjects(DBReqHeader dbReqHeader, SessionData sessionData, List projectList) throws ExtException {
		try {
			// The request is the header and the list of field proxies; the answer is the list of
			// PurgeProject rows built by doLoadPurgeProjectsReq.
			ServletConnection connection = new ServletConnection(sessionData, "loadPurgeProjects"); //$NON-NLS-1$

			connection.getRequestStream().writeObject(dbReqHeader);

			connection.getRequestStream().writeObject(projectList);

			// Call the server method
			connection.closeRequest();

			// Receive the results
			connection.getResponseReader();
			List result = (List) connection.getResponseStream().readObject();
			connection.closeResponse();

			return result;
		} catch (Throwable t) {
			throw ExtException.wrap(t, "Failure in loadPurgeProjects"); //$NON-NLS-1$
		}
	}

	/**
	 * Server side of loadPurgeProjects: sends back the inactive projects.
	 *
	 * @param fin the object input stream
	 * @param fout the output stream for passing back the loaded details
	 * @param sessionData details about the current session
	 */
	public static void doLoadPurgeProjectsReq(ObjectInputStream fin, ObjectOutputStream fout, SessionData sessionData) throws Exception {
		List insertionList = new ArrayList();
		ResultSet resultSet = null;

		try {
			DBReqHeader header = (DBReqHeader) fin.readObject();
			DBMetaData dbMetaData = header.getMetaData();

			Database database = new Database(header.getConnParam(), dbMetaData, header
					.getTimeout());
			// A bare sandbox tied to the database is enough to resolve the requested project
			// fields.
			Sandbox sandbox = new Sandbox();
			sandbox.setDatabase(database);
			List proxies = (List) fin.readObject();

			List toRead = new LinkedNodeList();
			Iterator proxyIt = proxies.iterator();
			boolean aclEnabled = false;
			while (proxyIt.hasNext()) {
				Object obj = proxyIt.next();
				// Only DefaultField proxies count. A field of type 8 switches to the ACL-reading
				// row class, and each field with an exposed column is read through an
				// ExposedFieldSurrogate.
				if (obj instanceof DefaultField) {
					if (((DefaultField) obj).getFieldType() == 8) {
						aclEnabled = true;
					}

					DefaultField field = (DefaultField) sandbox.getProjectFields()
							.getFieldOf((Field) obj);
					if (field.getExposedColumn() != null) {
						toRead.add(new Project.ExposedFieldSurrogate(field));
					}
				}
			}

			// Read inactive projects
			String whereClause = "WHERE " + ProjectTableDef.activeCol.getFullName(dbMetaData) + " = '0'"; //$NON-NLS-1$//$NON-NLS-2$
			// Inactive projects, whose active column is '0', are the ones offered for purge.
			PurgeProject project;
			if (aclEnabled) {
				project = new PurgeProjectWithACL();
			} else {
				project = new PurgeProject();
			}
			resultSet = project.select(database, whereClause, toRead);
			while (resultSet.next()) {
				project.loadFromResultSet(resultSet, database.getMetaData(), toRead);
				// Each row is kept as its own object and a new one is made for the next row,
				// because loadFromResultSet fills the object in place.
				insertionList.add(project);

				if (aclEnabled) {
					project = new PurgeProjectWithACL();
				} else {
					project = new PurgeProject();
				}
			}
			PersistentObject.close(resultSet);

		} catch (Throwable t) {
			throw ExtException.wrap(t, bundle.getString("Error_loading_purge_projects")); //$NON-NLS-1$
		} finally {
			PersistentObject.close(resultSet);
		}

		try {
			// The answer is the status string and the list; nothing is written if loading failed.
			fout.writeObject("basicSuccess"); //$NON-NLS-1$
			fout.writeObject(insertionList);
			fout.flush();
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, "Error when sending response to client in ProjectProcessor.doLoadPurgeProjectsReq():"); //$NON-NLS-1$
		}
	}

	/**
	 * Activates a group of projects.
	 *
	 * @param session the session from this user
	 * @param projectIter a group of projects to activate
	 * @return LinkedNodeList containing the projects that failed (or null)
	 */
	public static LinkedNodeList activateProjects(ClientSession session, ExtIterator projectIter) throws ExtException {
		// Returns the failed projects, or null when none failed or the worker was cancelled.
		return runProcessProjects(session, projectIter, new ProcessActivateProjectData()).resultList;
	}

	/**
	 * Deactivates a group of projects.
	 *
	 * @param session the session from this user
	 * @param projectIter a group of projects to deactivate
	 * @return LinkedNodeList containing the projects that failed (or null)
	 */
	public static LinkedNodeList deactivateProjects(ClientSession session, ExtIterator projectIter) throws ExtException {
		ProcessResult processResult = runProcessProjects(session, projectIter, new ProcessDeactivateProjectData());

		// Accepts a node when no failure list came back or when the node is not in it. clone lets
		// the iterator make its own copy of the filter.
		class SuccessCrit implements Criteria {
			public LinkedNodeList list;

			public SuccessCrit(LinkedNodeList list) {
				this.list = list;
			}

			@Override
			public boolean accepts(Object obj) {
				return list == null || !list.contains(obj);
			}

			@Override
			public Object clone() {
				return new SuccessCrit(list);
			}
		}

		// Only register the projects that did not fail
		registerProjects(session, new CriteriaExtIterator(projectIter, new SuccessCrit(processResult.resultList)));
		return processResult.resultList;
	}

	/**
	 * Sends a publish, activate, deactivate or purge request for the given
	 * projects from a worker thread.
	 */
	private static ProcessResult runProcessProjects(ClientSession session, ExtIterator projectIter, final ProcessProjectData pm) throws ExtException {
		// Session data and header travel to the worker as its second parameter. The projects are
		// its first parameter, and the title its third.
		Object secondParam[] = new Object[] { session.getSessionData(), session.getDBReqHeader() };
		WorkerThreadManager task;

		// The anonymous worker sends the request and reads the first answer. A failure goes into
		// DBWorkerStatus.failure instead of being thrown, so the calling thread can wrap it.
		task = new WorkerThreadManager(10000, projectIter, secondParam, pm.getTitle(),
				pm.getConfirmMessage()) {
			@Override
			public Object doWork(WorkerThreadManager currentThread) {
				DBWorkerStatus result = new DBWorkerStatus();

				Object secondParam2[] = (Object[]) currentThread.getSecondParam();
				SessionData sessionData = (SessionData) secondParam2[0];
				DBReqHeader dbReqHeader = (DBReqHeader) secondParam2[1];

				String label = (String) currentThread.getThirdParam();

				try {

					currentThread.setStatusMessage(label);
					ExtIterator projectIter = (ExtIterator) currentThread.getFirstParam();

					ServletConnection connection;
					int count = 0;

					// The first pass counts the nodes so the count can be stored in pm, which is
					// written before the ids; the server reads that many id pairs.
					projectIter.reset();
					while (projectIter.hasNext()) {
						count++;

						projectIter.next();
					}

					pm.setCount(count);

					// pm.isCancelable supplies the connection's third argument; a background
					// publish passes false.
					connection = new ServletConnection(sessionData, pm.getActionName(), pm.isCancelable());

					connection.getRequestStream().writeObject(dbReqHeader);
					connection.getRequestStream().writeObject(pm);

					projectIter.reset();
					while (projectIter.hasNext()) {
						ProjectOpenNode node = (ProjectOpenNode) projectIter.next();
						// Only nodes of type 2 send their internal id and version.
						if (node.getType() == 2) {
							connection.getRequestStream().writeLong(node.getInternalId8());
							connection.getRequestStream().writeInt(node.getVersion3());
						}
					}

					// Call the server method, then get a return object
					connection.closeRequest();
					connection.getResponseReader();
					ProcessResult processResult = new ProcessResult();

					processResult.message = connection.getResponseStream().readObject();
					processResult.resultList = (LinkedNodeList) connection.getResponseStream().readObject();

					// A background publish keeps the connection open and puts it first in the
					// result list, creating the list when the server sent null. publishProjects
					// takes it out again.
					if (pm instanceof ProcessPublishProjectData && ((ProcessPublishProjectData) pm).background) {
						/*
						 * For a background publish the response is read later on another thread,
						 * so hand the connection over in the result list
						 */
						if (processResult.resultList == null) {
							processResult.resultList = new LinkedNodeList();
						}

						processResult.resultList.addFirst(connection);
					} else {
						connection.closeResponse();
					}

					result.data = processResult;
				}

				catch (Throwable t) {
					result.failure = t;
				}

				return result;
			}
		};

		task.executeDefault();

		DBWorkerStatus result = new DBWorkerStatus();

		// A cancelled run returns an empty result whose resultList is null.
		if (task.isCancelled()) {
			// return an empty result
			return new ProcessResult();
		} else {
			result = (DBWorkerStatus) task.getResult();
		}

		if (result.failure != null) {
			throw ExtException.wrap(result.failure, "Failed during ProjectProcessor." + pm.getActionName()); //$NON-NLS-1$
		}
		return (ProcessResult) result.data;

	}

	/**
	 * Request description sent to the server. The action name picks the servlet method, the title
	 * and confirmation text feed the worker dialog, isCancelable sets up the connection, and the
	 * count says how many id pairs follow.
	 */
	static interface ProcessProjectData extends Externalizable {
		String getActionName();

		String getTitle();

		String getConfirmMessage();

		boolean isCancelable();

		void setCount(int count);

		int getCount();
	}

	/**
	 * Base of the request descriptions. Its count is written first and each subclass appends its
	 * own fields after calling super, so reads must follow the same order.
	 */
	static class Counter implements Externalizable {
		public static final long serialVersionUID = 1L;
		private int count;

		public Counter() {
		}

		@Override
		public void writeExternal(ObjectOutput oo) throws IOException {
			oo.writeInt(count);
		}

		@Override
		public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
			count = oi.readInt();
		}

		public void setCount(int count) {
			this.count = count;
		}

		public int getCount() {
			return count;
		}

	}

	/**
	 * Publish request: after the count come background, then mode. A background publish cannot be
	 * cancelled.
	 */
	static class ProcessPublishProjectData extends Counter implements ProcessProjectData {
		public static final long serialVersionUID = 1L;
		public boolean background;
		public int mode;

		public ProcessPublishProjectData() {
		}

		public ProcessPublishProjectData(boolean background, int mode) {
			this.background = background;
			this.mode = mode;
		}

		@Override
		public void writeExternal(ObjectOutput oo) throws IOException {
			super.writeExternal(oo);
			oo.writeBoolean(background);
			oo.writeInt(mode);
		}

		@Override
		public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
			super.readExternal(oi);
			background = oi.readBoolean();
			mode = oi.readInt();
		}

		@Override
		public String getActionName() {
			return "publishProjects"; //$NON-NLS-1$	
		}

		@Override
		public String getTitle() {
			return bundle.getString("Publishing_projects_"); //$NON-NLS-1$	
		}

		@Override
		public String getConfirmMessage() {
			// The confirmation text is three bundle strings joined with no separator.
			return bundle.getString("If_you_cancel_the_publish") + //$NON-NLS-1$
					bundle.getString("If_an_error_occurs_and_the") + //$NON-NLS-1$
					bundle.getString("be_notified_Are_you_sure"); //$NON-NLS-1$
		}

		@Override
		public boolean isCancelable() {
			return !background;
		}
	}

	/**
	 * Activate request that carries only the count; it can be cancelled.
	 */
	static class ProcessActivateProjectData extends Counter implements ProcessProjectData {
		public static final long serialVersionUID = 1L;

		public ProcessActivateProjectData() {
		}

		@Override
		public void writeExternal(ObjectOutput oo) throws IOException {
			super.writeExternal(oo);
		}

		@Override
		public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
			super.readExternal(oi);
		}

		@Override
		public String getActionName() {
			return "activateProjects"; //$NON-NLS-1$	
		}

		@Override
		public String getTitle() {
			return bundle.getString("Activating_projects_"); //$NON-NLS-1$	
		}

		@Override
		public String getConfirmMessage() {
			return bundle.getString("If_you_cancel_the_activate") + //$NON-NLS-1$
					bundle.getString("If_an_error_occurs_and_the1") + //$NON-NLS-1$
					bundle.getString("be_notified_Are_you_sure1"); //$NON-NLS-1$
		}

		@Override
		public boolean isCancelable() {
			return true;
		}
	}

	/**
	 * Deactivate request that carries only the count; it can be cancelled.
	 */
	static class ProcessDeactivateProjectData extends Counter implements ProcessProjectData {
		public static final long serialVersionUID = 1L;

		public ProcessDeactivateProjectData() {
		}

		@Override
		public void writeExternal(ObjectOutput oo) throws IOException {
			super.writeExternal(oo);
		}

		@Override
		public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
			super.readExternal(oi);
		}

		@Override
		public String getActionName() {
			return "deactivateProjects"; //$NON-NLS-1$	
		}

		@Override
		public String getTitle() {
			return bundle.getString("Deactivating_projects_"); //$NON-NLS-1$	
		}

		@Override
		public String getConfirmMessage() {
			return bundle.getString("If_you_cancel_the_deactivate") + //$NON-NLS-1$
					bundle.getString("If_an_error_occurs_and_the2") + //$NON-NLS-1$
					bundle.getString("be_notified_Are_you_sure2"); //$NON-NLS-1$
		}

		@Override
		public boolean isCancelable() {
			return true;
		}
	}

	/**
	 * Purge request: after the count come purgeCollaboration, then purgeResources.
	 */
	static class ProcessPurgeProjectData extends Counter implements ProcessProjectData {
		public static final long serialVersionUID = 1L;
		public boolean purgeCollaboration;
		public boolean purgeResources;

		public ProcessPurgeProjectData() {
		}

		public ProcessPurgeProjectData(boolean purgeCollaboration, boolean purgeResources) {
			this.purgeCollaboration = purgeCollaboration;
			this.purgeResources = purgeResources;
		}

		@Override
		public void writeExternal(ObjectOutput oo) throws IOException {
			super.writeExternal(oo);
			oo.writeBoolean(purgeCollaboration);
			oo.writeBoolean(purgeResources);
		}

		@Override
		public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
			super.readExternal(oi);
			purgeCollaboration = oi.readBoolean();
			purgeResources = oi.readBoolean();
		}

		@Override
		public String getActionName() {
			return "purgeProjects"; //$NON-NLS-1$	
		}

		@Override
		public String getTitle() {
			return bundle.getString("Purging_projects_"); //$NON-NLS-1$	
		}

		@Override
		public String getConfirmMessage() {
			return bundle.getString("If_you_cancel_the_purge_projects") + //$NON-NLS-1$
					bundle.getString("If_an_error_occurs_and_the3") + //$NON-NLS-1$
					bundle.getString("be_notified_Are_you_sure3"); //$NON-NLS-1$
		}

		@Override
		public boolean isCancelable() {
			return true;
		}
	}

	/**
	 * Sends back the list of assignments of the requested project version.
	 */
	static public void doGetAssignOnlyList(ObjectInputStream fin, ObjectOutputStream fout, SessionData sessionData)
			throws Exception {
		// Server side that loads one project version and sends back all its assignments, each
		// wrapped with its task.
		Database database = null;
		PersistentObjectLoader loader;
		DBMetaData dbMetaData;
		Task task;
		Project project;
		ExtListIterator dli;
		ExtListIterator ai;
		Assignment assignment;
		List assignList = new ArrayList();

		try {
			// The request is the header, the project's internal id and its version.
			DBReqHeader dbReqHeader = (DBReqHeader) fin.readObject();
			long projectIntID = fin.readLong();
			int projectVersion = fin.readInt();
			fin.close();

			database = new Database(dbReqHeader.getConnParam(), dbReqHeader.getMetaData(), dbReqHeader
					.getTimeout());

			// The project is loaded through ServerProjLoader with a where clause for that id and
			// version.
			String expr = Project.buildWhereClause(database.getMetaData(), projectIntID, projectVersion, false);

			loader = new Project.ServerProjLoader(database, expr);
			loader.connect();
			project = (Project) loader.loadObject();
			loader.disconnect();

			// A full project also gets its work packages, read as blobs from the work-package
			// table for the same id and version.
			if (project.isFullProject()) {
				dbMetaData = loader.getMetaData();
				String whereExpr = "WHERE " + WorkPackageTableDef.projectIdColumn.getFullName( //$NON-NLS-1$
						dbMetaData) + " = " + project.getInternalId() //$NON-NLS-1$
						+ " AND " + WorkPackageTableDef.versionColumn.getFullName(dbMetaData) //$NON-NLS-1$
						+ " = " + project.getVersion(); //$NON-NLS-1$

				ServerBlobLoader wpLoader = new ServerBlobLoader(database, whereExpr, WorkPackageTableDef.workPackageObjColumn);
				// An interrupted thread stops before the work-package blobs are read.
				if (Thread.currentThread().isInterrupted()) {
					throw new Exception("thread interrupted"); //$NON-NLS-1$
				}

				project.setWorkPackages(WorkPackage.loadList(wpLoader));
			}

			if (database != null) {
				database.noDelayedClose();
			}

			// Read the list of assignments for the supplied project
			dli = project.getTaskIterator();
			dli.reset();
			while (dli.hasNext()) {
				task = (Task) dli.next();
				ai = task.getAssignmentIterator();
				ai.reset();
				while (ai.hasNext()) {
					assignment = (Assignment) ai.next();
					// Each assignment has wrapTask called on it before it is added to the list.
					assignment.wrapTask();
					assignList.add(assignment);
				}
			}

		} catch (Throwable t) {
			throw ExtException.wrap(t, "Failed while getting assignment list data (ProjectProcessor.doGetAssignOnlyList())."); //$NON-NLS-1$
		}

		finally {
			try {
				if (database != null) {
					// The connection is closed before the answer is written, and close errors are
					// ignored.
					database.getConnection().close();
				}
			} catch (SQLException e) {
			}
		}

		try {
			// Write failures are only logged, since the answer is the last step.
			fout.writeObject("basicSuccess"); //$NON-NLS-1$
			log.debug("Writing assignment list"); //$NON-NLS-1$

			fout.writeObject(assignList);
			fout.flush();

			log.debug("Done writing assignment list"); //$NON-NLS-1$

		} catch (Throwable t) {
			String msg = "Failed while writing assignment list data (ProjectProcessor.doGetAssignOnlyList())."; //$NON-NLS-1$
			ExtException e = ExtException.wrap(t, msg);
			log.error(e.getFullMessage());
		}
	}

	public static void addProjectAccess(SessionData sessionData, DBReqHeader dbReqHeader, Iterator projectItor, Iterator idItor)
			throws ExtException {
		try {
			// An empty project iterator sends nothing at all.
			if (!projectItor.hasNext()) {
				return;
			}

			ServletConnection connection = new ServletConnection(sessionData, "addProjectAccess"); //$NON-NLS-1$

			connection.getRequestStream().writeObject(dbReqHeader);

			// The current person's id is sent, but the server reads and discards it.
			connection.getRequestStream().writeLong(sessionData.getInternalPersonID());

			// Writes the list of projects
			while (projectItor.hasNext()) {
				ProjectOpenNode node = (ProjectOpenNode) projectItor.next();

				if (node.getType() == 2) {
					connection.getRequestStream().writeLong(node.getInternalId8());
					connection.getRequestStream().writeInt(node.getVersion3());
				}
			}

			// Indicate the end of the list
			connection.getRequestStream().writeLong(-1L);

			// Each list ends with -1, which the server reads up to, so neither list can carry an
			// id of -1. This second list holds the contacts to be granted access.
			while (idItor.hasNext()) {
				Long item = (Long) idItor.next();
				connection.getRequestStream().writeLong(item.longValue());
			}

			connection.getRequestStream().writeLong(-1L);

			// Call the server method
			connection.closeRequest();
			connection.getResponseReader();
			connection.closeResponse();
		} catch (Throwable t) {
			// The error is reported here and also thrown to the caller.
			ErrorProcessing.report(t);
			throw ExtException.wrap(t, "Failed during addProjectAccess"); //$NON-NLS-1$
		}

	}

	public static void doAddProjectAccessReq(ObjectInputStream fin, ObjectOutputStream fout, SessionData sessionData)
			throws Exception {
		// Server side of addProjectAccess. In one transaction it adds a fixed set of rights for
		// each contact to every listed project and rewrites that project's row, work packages and
		// access rows.
		boolean errorFlag = false;
		Database database = null;
		ResultSet resultSet = null;
		try {
			DBReqHeader dbReqHeader = (DBReqHeader) fin.readObject();

			database = new Database(dbReqHeader.getConnParam(), dbReqHeader.getMetaData(), dbReqHeader
					.getTimeout());

			Sandbox sandbox = DomainConfig.getServerSandboxCopy(database, dbReqHeader, sessionData);
			ValidateRequirements requirements = new ValidateRequirements();
			List projectFields = sandbox.getProjectFields().getSavedFields();

			// Every project is changed in one transaction, which closeDatabase commits or rolls
			// back.
			database.getConnection().setAutoCommit(false);

			LinkedNodeList projectList = new LinkedNodeList();
			// Skips the person id that the client sends.
			fin.readLong();
			long projectInternalId;
			int projectVersion;

			// Reads (internal id, version) pairs until -1, then contact ids until -1. Each contact
			// id is also added to the requirements so the sandbox loads it.
			while ((projectInternalId = fin.readLong()) != -1L) {
				projectVersion = fin.readInt();

				FundamentalProject project = new FundamentalProject();

				project.setKey(projectInternalId, projectVersion, /* activeUponInput= */
				true);

				projectList.append(project);
			}

			LinkedNodeList contacts = new LinkedNodeList();

			long externalContactId;

			while ((externalContactId = fin.readLong()) != -1L) {
				contacts.append(new Long(externalContactId));
				requirements.addIdOne(externalContactId);
			}

			fin.close();

			ExtIterator personIter = contacts.extIterator();
			ExtIterator projectIter = projectList.extIterator();
			while (projectIter.hasNext()) {
				FundamentalProject project = (FundamentalProject) projectIter.next();

				// A project that fails to open stops the request and rolls every change back.
				Project p = Project.openServerProject(sandbox, database, project.internalId, project.version, false);

				if (p == null) {
					throw new ExtException("Project failed to open."); //$NON-NLS-1$
				}

				DBMetaData dbMetaData = database.getMetaData();
				FundamentalProject activeProject = null;

				// An inactive project is activated again after the access has been added
				boolean changeFlags = false;

				String whereClause;
				// A row that matches with active '0' means the project is currently inactive.
				whereClause = "WHERE " + ProjectTableDef.internalIdCol.getFullName( //$NON-NLS-1$
						dbMetaData) + " = " + project.internalId + " AND " + //$NON-NLS-1$ //$NON-NLS-2$ 
						ProjectTableDef.versionCol.getFullName(dbMetaData) + " = " + project.version //$NON-NLS-1$
						+ " AND " //$NON-NLS-1$
						+ ProjectTableDef.activeCol.getFullName(dbMetaData) + " = '0'"; //$NON-NLS-1$

				resultSet = project.select(database, whereClause, null);
				if (resultSet.next()) {
					activeProject = new FundamentalProject();
					activeProject.loadFromResultSet(resultSet, dbMetaData, null);
					changeFlags = true;
				}
				PersistentObject.close(resultSet);

				p.clearObsoleteProperties();

				p.collectRequirements(sandbox, requirements);
				sandbox.loadRequirements(database, requirements, /* bFullAccessReset= */
				true);
				p.prepareForSandbox(sandbox);

				resultSet = null;
				Access access = p.getAccess();

				// The ACL is resolved against the project before any item is looked up.
				access.getAcl().resolve(p, sandbox);

				personIter.reset();

				while (personIter.hasNext()) {
					// Each contact gets rights bits 5, 0, 1 and 11 set. An existing item of type 3
					// has them added to its own rights, an item of another type leads to a new
					// item with its rights plus those bits, and a contact not in the ACL gets a
					// new item with only those bits.
					long personIntId = ((Long) personIter.next()).longValue();
					AccessItem item = access.getAcl().findByInternalId(personIntId);
					long acl = 0L;

					if (item != null) {
						long rights = AccessItem.setBit(AccessItem.setBit(AccessItem.setBit(AccessItem.setBit(item.getRights(), 5), 0),
								1), 11);

						if (item.getType() == 3) {
							item.setRights(rights);
						} else {
							access.addItem(personIntId, rights);
						}
					} else {
						// The contact is not in the ACL yet, so add it
						access.addItem(personIntId,
								AccessItem.setBit(AccessItem.setBit(AccessItem.setBit(AccessItem.setBit(acl, 5), 0), 1), 11));
					}
				}

				p.clearSystemFields();
				// must reset lock back so that the locking user does not get saved
				p.applyLock(0L);

				p.setLastModified(sessionData.getInternalPersonID(), sandbox
						.getBaseTime());

				// Prevent the original Id from being saved
				p.clearOriginalId();

				// The project row, work packages and access rows are rewritten from the changed
				// project.
				insertProjectRecord(database, sessionData, p, projectFields, /* isNewProject= */
				false);
				writeWorkPackagesSimple(database, sessionData, p, false);
				insertProjectAccess(database, sessionData, p);

				// For a project that was inactive, active false is written to its row and to its
				// work-package rows after the rewrite.
				if (changeFlags) {
					activeProject.active = false;
					activeProject.update(database, sessionData, null, false);

					FundamentalWorkPackage wp = new FundamentalWorkPackage();
					wp.setKey(activeProject.internalId, activeProject.version, false);
					wp.update(database, sessionData, null, false);
				}
			}
		} catch (Throwable t) {
			errorFlag = true;
			throw ExtException.wrap(t, "Failed during ProjectProcessor.doAddProjectAccessReq."); //$NON-NLS-1$
		} finally {
			PersistentObject.close(resultSet);
			if (database != null) {
				closeDatabase(database, errorFlag, "Failed during ProjectProcessor.doAddProjectAccessReq."); //$NON-NLS-1$
			}
		}

		try {
			// The success answer is the status string alone.
			fout.writeObject("basicSuccess"); //$NON-NLS-1$
			fout.flush();
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, "Error in sending response to client in ProjectProcessor.doAddProjectAccessReq():"); //$NON-NLS-1$
		}
	}

	/**
	 * Work-package row keyed by project id and version with its active flag, used to update or
	 * delete every work package of one project version.
	 */
	public static class FundamentalWorkPackage extends PersistentObject {
		public long internalId;
		public int version;
		public boolean active;

		public FundamentalWorkPackage() {
			this(0L, 0, true);
		}

		public FundamentalWorkPackage(long internalId, int version, boolean active) {
			setKey(internalId, version, active);
		}

		public void setKey(long internalId, int version, boolean active) {
			this.internalId = internalId;
			this.version = version;
			this.active = active;
		}

		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			processColumn(pcc, WorkPackageTableDef.projectIdColumn, internalId, /* primary= */
			true);
			processColumn(pcc, WorkPackageTableDef.versionColumn, version, /* primary= */
			true);
			processColumn(pcc, WorkPackageTableDef.activeColumn, active, /* primary= */
			false);
		}
	}

	public static void doPurgeProjectsReq(ObjectInputStream in, ObjectOutputStream out, SessionData sessionData) throws Exception {
		purgeProjectsCore(in, out, sessionData);
	}

	/**
	 * Returns the maximum heap size in bytes. Without Runtime.maxMemory() the
	 * -Dpsnext.maxmemory argument (in MB) is used, else 200 MB.
	 */
	private static long maxHeapBytes() {
		// Runtime.maxMemory is tried first. A NoSuchMethodError falls back to the property, so
		// "512" gives 512 * 1048576 = 536870912 bytes with the product in long. A missing or
		// unparsable value keeps 200 MB (209715200 bytes).
		Runtime runtime = Runtime.getRuntime();
		long megabyte = 1048576L;
		long heapBytes = 200L * megabyte;

		try {
			heapBytes = runtime.maxMemory();
		} catch (NoSuchMethodError e) {
			String maxMemStr = System.getProperty("psnext.maxmemory"); //$NON-NLS-1$
			if (maxMemStr == null) {
				log.warn("-Dpsnext.maxmemory JVM argument missing. This argument must specify the JVM's max heap size (in MB) for JVMs that do not support the Runtime.maxMemory() method. Defaulting to 200 MB."); //$NON-NLS-1$
			} else {
				try {
					heapBytes = Integer.parseInt(maxMemStr) * megabyte;
				} catch (NumberFormatException nfe) {
					log.error("Could not parse the value for the -Dpsnext.maxmemory JVM argument. This value must be an integer representing the JVM's maximum heap in MB. Defaulting to 200 MB."); //$NON-NLS-1$
				}
			}
		}

		return heapBytes;
	}

	private static void purgeProjectsCore(ObjectInputStream fin, ObjectOutputStream fout, SessionData sessionData)
			throws Exception {
		// Server side of purgeProjects. For each project version it deletes the project,
		// work-package, access and dataset rows, and when the version is the last one or a flag
		// asks for it, also collaboration data and resource requests. It commits after each
		// project.
		boolean errorFlag = false;
		Database database = null;
		ResultSet resultSet = null;
		Sandbox sandbox = null;

		try {
			// The request is the header, the purge data (count and two flags), then count pairs of
			// id and version.
			DBReqHeader dbReqHeader = (DBReqHeader) fin.readObject();
			ProcessPurgeProjectData pm = (ProcessPurgeProjectData) fin.readObject();

			database = new Database(dbReqHeader.getConnParam(), dbReqHeader.getMetaData(), dbReqHeader
					.getTimeout());

			// Each project's purge is committed at the end of its own pass through the loop.
			database.getConnection().setAutoCommit(false);

			DomainConfig domainConfig = PSServlet.getConfigData(dbReqHeader.getConnParam().getDomainName());
			// A sandbox is only needed when a purge trigger exists
			if (domainConfig != null && (domainConfig.hasJobTrigger(7, database) || domainConfig.hasEmailTrigger(7))) {
				sandbox = domainConfig.getServerSandboxCopy(database, sessionData);
			} else {
				sandbox = null;
			}

			// One row object per table is reused for every project by resetting its key.
			FundamentalProject project = new FundamentalProject();

			FundamentalWorkPackage wp = new FundamentalWorkPackage();
			PurgeProjectAccess access = new PurgeProjectAccess();
			PurgeProjectAccessAnnex annex = new PurgeProjectAccessAnnex();

			int projectCount = pm.getCount();
			while (projectCount > 0) {
				long projectIntID = fin.readLong();
				int projectVersion = fin.readInt();
				projectCount--;

				PurgeProject pproj = new PurgeProject();
				pproj.setInternalId(projectIntID);
				// The version goes into setStatus of the PurgeProject that the purge trigger
				// receives.
				pproj.setStatus(projectVersion);

				if (sandbox != null) {
					sandbox.getTriggerManager().fire(
							new DataProviderEvent(7, sandbox, pproj, database, new ValidateRequirements()));
				}

				project.setKey(projectIntID, projectVersion, false);

				wp.setKey(projectIntID, projectVersion, false);

				access.setInternalId(projectIntID);

				annex.setInternalId(projectIntID);

				DBMetaData dbMetaData = database.getMetaData();

				// Project, work-package, access and annex rows of this id and version are deleted,
				// then its datasets.
				project.deleteRecordsFromMyTable(database, sessionData, "WHERE " + ProjectTableDef.internalIdCol.getFullName( //$NON-NLS-1$
						dbMetaData) + " = " + projectIntID + " AND " + //$NON-NLS-1$ //$NON-NLS-2$ 
						ProjectTableDef.versionCol.getFullName(dbMetaData) + " = " + projectVersion); //$NON-NLS-1$

				wp.deleteRecordsFromMyTable(database, sessionData, "WHERE " + WorkPackageTableDef.projectIdColumn.getFullName(dbMetaData) + " = " //$NON-NLS-1$ //$NON-NLS-2$
						+ projectIntID + " AND " + //$NON-NLS-1$
						WorkPackageTableDef.versionColumn.getFullName(dbMetaData) + " = " + projectVersion); //$NON-NLS-1$

				access.deleteRecordsFromMyTable(database, sessionData, "WHERE " + ProjectAccess.TableDef.projectIdCol.getFullName(dbMetaData) + " = " //$NON-NLS-1$ //$NON-NLS-2$
						+ projectIntID + " AND " + //$NON-NLS-1$
						ProjectAccess.TableDef.projectVersionCol.getFullName(dbMetaData) + " = " + projectVersion); //$NON-NLS-1$

				annex.deleteRecordsFromMyTable(database, sessionData, "WHERE " + ProjectAccessAnnex.TableDef.projectIdColumn.getFullName(dbMetaData) //$NON-NLS-1$
						+ " = " + projectIntID + " AND " + //$NON-NLS-1$ //$NON-NLS-2$
						ProjectAccessAnnex.TableDef.projectVersionColumn.getFullName(dbMetaData) + " = " + projectVersion); //$NON-NLS-1$

				// purge any data set attached to the project and related tasks
				FieldDataSet.purgeProjectDatasets(database, sessionData, projectIntID, projectVersion);

				// Version 0 also drops assignment input rows, matched by project id alone.
				if (projectVersion == 0) {
					new PurgeAssignmentInput().deleteRecordsFromMyTable(database, sessionData,
							"WHERE " + AssignmentInputTable.projectIdColumn.getFullName(dbMetaData) + " = " + projectIntID); //$NON-NLS-1$ //$NON-NLS-2$
				}

				// true if no version of the project is left in the database
				resultSet = new FundamentalProject().select(database, "WHERE " + ProjectTableDef.internalIdCol.getFullName(dbMetaData) + " = " //$NON-NLS-1$ //$NON-NLS-2$
						+ project.internalId, null);
				// No row left for the internal id after the deletes means the last version has
				// just been purged.
				boolean lastVersion = !resultSet.next();
				PersistentObject.close(resultSet);

				// Collaboration data goes when the last version is purged, or when a version-0
				// purge asks for it.
				if (lastVersion || (pm.purgeCollaboration && projectVersion == 0)) {
					// Forum files, their versions and the attachments of those versions
					String attachmentWhere = "WHERE "; //$NON-NLS-1$
					String versionWhere = "WHERE "; //$NON-NLS-1$
					PurgeForumFile file = new PurgeForumFile();
					String fileWhere = "WHERE " + ForumFileTable.projectId.getFullName(dbMetaData) + " = " + projectIntID; //$NON-NLS-1$ //$NON-NLS-2$
					resultSet = file.select(database, fileWhere, null);

					boolean filesFound = false;
					// The first row starts each where clause and later rows add OR terms; files 11
					// and 12, for example, give (file id = 11) OR (file id = 12).
					boolean more = resultSet.next();
					if (more) {
						filesFound = true;
						file.loadFromResultSet(resultSet, database.getMetaData(), null);
						more = resultSet.next();

						versionWhere = versionWhere + " (" + ForumFileVersionTable.fileId.getFullName(database.getMetaData()) + " = " + file.fileId + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}

					while (more) {
						file.loadFromResultSet(resultSet, database.getMetaData(), null);
						more = resultSet.next();

						versionWhere = versionWhere + " OR (" + ForumFileVersionTable.fileId.getFullName(database.getMetaData()) + " = " + file.fileId + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}

					PersistentObject.close(resultSet);

					// Files are deleted only after their ids have been read into versionWhere.
					file.deleteRecordsFromMyTable(database, sessionData, fileWhere);

					// Versions and their attachments are looked up only when files were found,
					// because versionWhere would otherwise be just "WHERE ".
					if (filesFound) {
						PurgeForumFileVersion fileVersion = new PurgeForumFileVersion();
						resultSet = fileVersion.select(database, versionWhere, null);

						boolean versionsFound = false;
						more = resultSet.next();
						if (more) {
							versionsFound = true;
							fileVersion.loadFromResultSet(resultSet, database.getMetaData(), null);
							more = resultSet.next();

							attachmentWhere = attachmentWhere + " (" + ForumAttachmentTable.ownerIdColumn.getFullName(database.getMetaData()) + " = " //$NON-NLS-1$ //$NON-NLS-2$
									+ fileVersion.versionId + ")"; //$NON-NLS-1$
						}

						while (more) {
							fileVersion.loadFromResultSet(resultSet, database.getMetaData(), null);
							more = resultSet.next();

							attachmentWhere = attachmentWhere + "OR (" + ForumAttachmentTable.ownerIdColumn.getFullName(database.getMetaData()) + " = " //$NON-NLS-1$ //$NON-NLS-2$
									+ fileVersion.versionId + ")"; //$NON-NLS-1$
						}

						PersistentObject.close(resultSet);

						fileVersion.deleteRecordsFromMyTable(database, sessionData, versionWhere);

						// Attachments are deleted only when versions were found, for the same
						// reason.
						if (versionsFound) {
							new PurgeForumBinary().deleteRecordsFromMyTable(database, sessionData, attachmentWhere);
						}
					}

					// Forum threads, their posts, search entries and post attachments
					String postAttachmentWhere = "WHERE "; //$NON-NLS-1$
					String postWhere = "WHERE "; //$NON-NLS-1$
					String searchWhere = "WHERE "; //$NON-NLS-1$
					PurgeForumThread thread = new PurgeForumThread();
					String threadWhere = "WHERE " + ForumThreadTable.projectId.getFullName(dbMetaData) + " = " + projectIntID; //$NON-NLS-1$ //$NON-NLS-2$
					resultSet = thread.select(database, threadWhere, null);

					boolean threadsFound = false;
					more = resultSet.next();
					if (more) {
						threadsFound = true;
						thread.loadFromResultSet(resultSet, database.getMetaData(), null);
						more = resultSet.next();

						postWhere = postWhere + " (" + ForumPostTable.threadId.getFullName(database.getMetaData()) + " = " + thread.threadId + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						searchWhere = searchWhere + " (" + ForumSearchTable.threadIdCol.getFullName(database.getMetaData()) + " = " + thread.threadId + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}

					while (more) {
						thread.loadFromResultSet(resultSet, database.getMetaData(), null);
						more = resultSet.next();

						postWhere = postWhere + " OR (" + ForumPostTable.threadId.getFullName(database.getMetaData()) + " = " + thread.threadId + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						searchWhere = searchWhere + " OR (" + ForumSearchTable.threadIdCol.getFullName(database.getMetaData()) + " = " + thread.threadId //$NON-NLS-1$ //$NON-NLS-2$
								+ ")"; //$NON-NLS-1$
					}

					PersistentObject.close(resultSet);

					// Threads are deleted after their ids went into postWhere and searchWhere.
					// Search rows and posts follow only when threads were found.
					thread.deleteRecordsFromMyTable(database, sessionData, threadWhere);

					if (threadsFound) {
						new PurgeForumSearch().deleteRecordsFromMyTable(database, sessionData, searchWhere);

						PurgeForumPost post = new PurgeForumPost();
						resultSet = post.select(database, postWhere, null);

						boolean postsFound = false;
						more = resultSet.next();
						if (more) {
							postsFound = true;
							post.loadFromResultSet(resultSet, database.getMetaData(), null);
							more = resultSet.next();

							postAttachmentWhere = postAttachmentWhere + " (" + ForumAttachmentTable.ownerIdColumn.getFullName(database.getMetaData()) + " = " //$NON-NLS-1$ //$NON-NLS-2$
									+ post.postId + ")"; //$NON-NLS-1$
						}

						while (more) {
							post.loadFromResultSet(resultSet, database.getMetaData(), null);
							more = resultSet.next();

							postAttachmentWhere = postAttachmentWhere + " OR (" + ForumAttachmentTable.ownerIdColumn.getFullName(database.getMetaData()) + " = " //$NON-NLS-1$ //$NON-NLS-2$
									+ post.postId + ")"; //$NON-NLS-1$
						}

						PersistentObject.close(resultSet);

						post.deleteRecordsFromMyTable(database, sessionData, postWhere);

						if (postsFound) {
							new PurgeForumBinary().deleteRecordsFromMyTable(database, sessionData, postAttachmentWhere);
						}
					}

					// Task input and timesheet rows are matched by project id alone.
					new PurgeTaskInput().deleteRecordsFromMyTable(database, sessionData,
							"WHERE " + TaskInputTable.projectId.getFullName(dbMetaData) + " = " + projectIntID); //$NON-NLS-1$ //$NON-NLS-2$

					new PurgeTimesheet().deleteRecordsFromMyTable(database, sessionData,
							"WHERE " + TimesheetTableDef.projectIdCol.getFullName(dbMetaData) + " = " + projectIntID); //$NON-NLS-1$ //$NON-NLS-2$
				}

				// Resource requests and their commitments go when the last version is purged, or
				// when a version-1 purge asks for it.
				if (lastVersion || (pm.purgeResources && projectVersion == 1)) {
					ResourceRequest request = new ResourceRequest();
					String requestWhere = "WHERE " + ResourceRequest.Table.projectIdColumn.getFullName(dbMetaData) + " = " + projectIntID; //$NON-NLS-1$ //$NON-NLS-2$
					ResultSet requestSet = request.select(database, requestWhere, null);
					// A new ResourceRequest per row supplies the id whose commitments are deleted;
					// the requests themselves are deleted afterwards with the same where clause.
					while (requestSet.next()) {
						ResourceRequest resourceRequest = new ResourceRequest();
						resourceRequest.loadFromResultSet(requestSet, database.getMetaData(), null);

						// delete all commitments of the request
						new ResourceCommitment().deleteRecordsFromMyTable(database, sessionData,
								"WHERE " + ResourceCommitment.Table.requestIdCol.getFullName(dbMetaData) + " = " //$NON-NLS-1$ //$NON-NLS-2$
										+ resourceRequest.getInternalId());
					}
					PersistentObject.close(requestSet);

					// delete all requests
					request.deleteRecordsFromMyTable(database, sessionData, requestWhere);
				}

				// Commits after each project, then flushes any pending sandbox changes made by the
				// trigger.
				database.getConnection().commit();

				if (sandbox != null && sandbox.hasPendingChanges()) {
					sandbox.flushChanges(/* bMetaDataChange= */
					false);
				}

			}
		} catch (Throwable t) {
			errorFlag = true;

			throw ExtException.wrap(t, "Failed during ProjectProcessor.purgeProjectsReq."); //$NON-NLS-1$
		} finally {
			PersistentObject.close(resultSet);
			if (database != null) {
				closeDatabase(database, errorFlag, "Failed during ProjectProcessor.purgeProjectsReq."); //$NON-NLS-1$
			}
			// The sandbox is flushed again after the connection is closed, on success and on
			// failure.
			if (sandbox != null) {
				sandbox.flushChanges(/* bMetaDataChange= */false);
			}
		}

		try {
			// The answer is status, an empty message and a null result list, which
			// runProcessProjects reads as message and resultList.
			fout.writeObject("basicSuccess"); //$NON-NLS-1$
			fout.writeObject(""); //$NON-NLS-1$
			fout.writeObject(null);
			fout.flush();
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, "Error in sending response to client in ProjectProcessor.purgeProjectsReq():"); //$NON-NLS-1$
		}
	}

	/**
	 * Delete helper for project access rows keyed by project id; the caller's where clause adds
	 * the version.
	 */
	public static class PurgeProjectAccess extends PurgeProjectPeripheral {
		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			internalId = processColumn(pcc, ProjectAccess.TableDef.projectIdCol, internalId, /* primary= */
			true);
		}
	}

	/**
	 * Delete helper for access annex rows keyed by project id; the caller's where clause adds the
	 * version.
	 */
	public static class PurgeProjectAccessAnnex extends PurgeProjectPeripheral {
		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			internalId = processColumn(pcc, ProjectAccessAnnex.TableDef.projectIdColumn, internalId, /* primary= */
			true);
		}
	}

	/**
	 * Delete helper for assignment input rows keyed by project id.
	 */
	public static class PurgeAssignmentInput extends PurgeProjectPeripheral {
		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			internalId = processColumn(pcc, AssignmentInputTable.projectIdColumn, internalId, /* primary= */
			true);
		}
	}

	/**
	 * Delete helper for task input rows keyed by project id.
	 */
	public static class PurgeTaskInput extends PurgeProjectPeripheral {
		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			internalId = processColumn(pcc, TaskInputTable.projectId, internalId, /* primary= */
			true);
		}
	}

	/**
	 * Timesheet row keyed by project id, used both by the purge and by updateTimesheets to delete
	 * rows.
	 */
	public static class PurgeTimesheet extends PurgeProjectPeripheral {
		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			internalId = processColumn(pcc, TimesheetTableDef.projectIdCol, internalId, /* primary= */
			true);
		}
	}

	/**
	 * Forum file row with its project id and file id; the file id feeds the version where clause.
	 */
	public static class PurgeForumFile extends PurgeProjectPeripheral {
		public long fileId;

		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			internalId = processColumn(pcc, ForumFileTable.projectId, internalId, /* primary= */
			true);
			fileId = processColumn(pcc, ForumFileTable.internalId, fileId, /* primary= */
			true);
		}
	}

	/**
	 * Forum file version row that supplies the version id used in the attachment where clause.
	 */
	public static class PurgeForumFileVersion extends PersistentObject {
		public long fileId;
		public long versionId;

		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			fileId = processColumn(pcc, ForumFileVersionTable.fileId, fileId, /* primary= */
			true);
			versionId = processColumn(pcc, ForumFileVersionTable.internalId, versionId, /* primary= */
			true);
		}
	}

	/**
	 * Forum thread row with its project id and thread id; the thread id feeds the post and search
	 * where clauses.
	 */
	public static class PurgeForumThread extends PurgeProjectPeripheral {
		public long threadId;

		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			internalId = processColumn(pcc, ForumThreadTable.projectId, internalId, /* primary= */
			true);
			threadId = processColumn(pcc, ForumThreadTable.internalId, threadId, /* primary= */
			true);
		}
	}

	/**
	 * Forum post row that supplies the post id used in the attachment where clause.
	 */
	public static class PurgeForumPost extends PersistentObject {
		public long threadId;
		public long postId;

		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			threadId = processColumn(pcc, ForumPostTable.threadId, threadId, /* primary= */
			true);
			postId = processColumn(pcc, ForumPostTable.internalId, postId, /* primary= */
			true);
		}
	}

	/**
	 * Forum attachment row used only to delete attachments by owner id, where the owner is either
	 * a file version or a post.
	 */
	public static class PurgeForumBinary extends PersistentObject {
		public long postId;
		public long versionId;

		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			postId = processColumn(pcc, ForumAttachmentTable.ownerIdColumn, versionId, /* primary= */
			true);
			versionId = processColumn(pcc, ForumAttachmentTable.ownerIdColumn, postId, /* primary= */
			true);
		}
	}

	/**
	 * Forum search row keyed by thread id, used only for deletes.
	 */
	public static class PurgeForumSearch extends PersistentObject {
		public long threadId;

		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			threadId = processColumn(pcc, ForumSearchTable.threadIdCol, threadId, /* primary= */
			true);
		}
	}

	/**
	 * Forum thread row with its task link. promoteForumItems loads it, clears taskId and updates
	 * it by internal id.
	 */
	public static class PromoteForumThread extends PersistentObject {
		public long internalId;
		public long projectId;
		public long taskId;

		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			internalId = processColumn(pcc, ForumThreadTable.internalId, internalId, /* primary= */
			true);
			projectId = processColumn(pcc, ForumThreadTable.projectId, projectId, /* primary= */
			false);
			taskId = processColumn(pcc, ForumThreadTable.taskId, taskId, /* primary= */
			false);
		}
	}

	/**
	 * Forum file row with its task link, handled the same way as PromoteForumThread.
	 */
	public static class PromoteForumFile extends PersistentObject {
		public long internalId;
		public long projectId;
		public long taskId;

		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			internalId = processColumn(pcc, ForumFileTable.internalId, internalId, /* primary= */
			true);
			projectId = processColumn(pcc, ForumFileTable.projectId, projectId, /* primary= */
			false);
			taskId = processColumn(pcc, ForumFileTable.taskId, taskId, /* primary= */
			false);
		}
	}

	/**
	 * Base of the purge helpers, holding the project internal id they are keyed by; each subclass
	 * maps it to its own table's project column.
	 */
	public abstract static class PurgeProjectPeripheral extends PersistentObject {
		public long internalId;

		public PurgeProjectPeripheral() {
			this(0L);
		}

		public PurgeProjectPeripheral(long internalId) {
			setInternalId(internalId);
		}

		public void setInternalId(long internalId) {
			this.internalId = internalId;
		}

	}

	/**
	 * Internal id and version of one project queued for publishing.
	 */
	public static class ProjId {
		public long internalId;
		public int version;

		public ProjId(long internalId, int version) {
			this.internalId = internalId;
			this.version = version;
		}
	}

	public static void doDeactivateProjectsReq(ObjectInputStream in, ObjectOutputStream out, SessionData sessionData) throws Exception {
		// Deactivation is activateProjectsCore with flagsMode false.
		activateProjectsCore(in, out, sessionData, /* flagsMode= */
		false);
	}

	/**
	 * Project row reduced to its key and active flag, used for existence checks, deletes and
	 * active-flag updates.
	 */
	public static class FundamentalProject extends PersistentObject {
		public long internalId;
		public int version;
		public boolean active;

		public FundamentalProject() {
			setKey(0L, 0, true);
		}

		public void setKey(long internalId, int version, boolean active) {
			this.internalId = internalId;
			this.version = version;
			this.active = active;
		}

		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			internalId = processColumn(pcc, ProjectTableDef.internalIdCol, internalId, /* primary= */
			true);
			version = processColumn(pcc, ProjectTableDef.versionCol, version, /* primary= */
			true);
			active = processColumn(pcc, ProjectTableDef.activeCol, active, /* primary= */
			false);
		}
	}

	/**
	 * Project row with the active flag plus the last-modified date and person, so activation and
	 * deactivation record who changed the row and when.
	 */
	public static class ActivateProject extends FundamentalProject {
		public Date lastModDate;
		public long lastModBy;

		public ActivateProject() {
			setKey(0L, 0, true, null, 0L);
		}

		public void setKey(long internalId, int version, boolean active, Date lastModDate, long lastModBy) {
			super.internalId = internalId;
			super.version = version;
			this.active = active;
			this.lastModDate = lastModDate;
			this.lastModBy = lastModBy;
		}

		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			super.internalId = processColumn(pcc, ProjectTableDef.internalIdCol, super.internalId, /* primary= */
			true);
			super.version = processColumn(pcc, ProjectTableDef.versionCol, super.version, /* primary= */
			true);
			active = processColumn(pcc, ProjectTableDef.activeCol, active, /* primary= */
			false);
			lastModDate = processColumnWithDST(pcc, ProjectTableDef.lastModDateCol, lastModDate, /* primary= */
			false);
			lastModBy = processColumn(pcc, ProjectTableDef.lastModByCol, lastModBy, /* primary= */
			false);
		}
	}

	/**
	 * Server side of the activate and deactivate requests.
	 *
	 * @param flagsMode true to activate, false to deactivate
	 */
	private static void activateProjectsCore(ObjectInputStream fin, ObjectOutputStream fout, SessionData sessionData, boolean flagsMode)
			throws Exception {
		// Server side of both the activate and the deactivate request. Projects that are not
		// locked get their active flag and their derived records rebuilt or removed, locked ones
		// are returned as failures, and each project is committed on its own.
		boolean errorFlag = false;

		Database database = null;
		LinkedNodeList projectItemsFailed = null;
		try {
			// The request layout matches the purge: header, request data with count, then count
			// pairs of id and version.
			DBReqHeader dbReqHeader = (DBReqHeader) fin.readObject();
			ProcessProjectData pm = (ProcessProjectData) fin.readObject();

			database = new Database(dbReqHeader.getConnParam(), dbReqHeader.getMetaData(), dbReqHeader
					.getTimeout());

			Sandbox sandbox = DomainConfig.getServerSandboxCopy(database, dbReqHeader, sessionData);
			ValidateRequirements requirements = new ValidateRequirements();
			List assignmentGroupings = sandbox.getTaskFields().getSavedFields();
			List portfolioGroupings = sandbox.getProjectFields().getSavedFields();
			List caGroupings = sandbox.getAssignmentFields().getSavedFields();

			// Each project is committed separately inside the loop.
			database.getConnection().setAutoCommit(false);

			DBMetaData dbMetaData = database.getMetaData();

			ActivateProject p = new ActivateProject();

			FundamentalWorkPackage wp = new FundamentalWorkPackage();
			LinkedNodeList wpList = new LinkedNodeList();
			// Task reference helpers that are reused to delete a deactivated project's job class,
			// cost, skill and resource rows.
			JobClassInTask jobClassInTask = new JobClassInTask();
			CostInTask costInTask = new CostInTask();
			SkillInTask skillInTask = new SkillInTask();
			ResInTask resInTask = new ResInTask();

			Runtime runtime = Runtime.getRuntime();
			long maxHeapSize = maxHeapBytes();

			int projectCount = pm.getCount();
			// The outer loop runs batches. The inner loop stops after a project that leaves a
			// quarter of the heap or less, and shared data is then flushed.
			while (projectCount > 0) {
				runtime.freeMemory();
				long maxHeapFreeBytes = maxHeapSize - runtime.totalMemory();
				boolean isOutOfMemory = false;

				while (projectCount > 0 && !isOutOfMemory) {
					long projectIntID = fin.readLong();
					int projectVersion = fin.readInt();
					projectCount--;

					ResultSet resultSet = null;
					boolean failFlag;
					// A project whose row or any of whose work-package rows has a nonzero lock is
					// left unchanged and added to the failed list.
					try {
						// Locked projects or work packages are not changed
						resultSet = p.select(database, "WHERE " + ProjectTableDef.internalIdCol.getFullName(dbMetaData) + " = " + //$NON-NLS-1$ //$NON-NLS-2$
								projectIntID + " AND " + //$NON-NLS-1$
								ProjectTableDef.versionCol.getFullName(dbMetaData) + " = " + projectVersion + //$NON-NLS-1$
								" AND " + //$NON-NLS-1$
								ProjectTableDef.internalLockCol.getFullName(dbMetaData) + " != 0", null); //$NON-NLS-1$
						failFlag = resultSet.next();
					} catch (Throwable t) {
						throw ExtException.wrap(t, "Select failure"); //$NON-NLS-1$
					} finally {
						PersistentObject.close(resultSet);
					}
					if (!failFlag) {
						try {
							resultSet = wp.select(database, "WHERE " + WorkPackageTableDef.projectIdColumn.getFullName(dbMetaData) + " = " + //$NON-NLS-1$ //$NON-NLS-2$
									projectIntID + " AND " + //$NON-NLS-1$
									WorkPackageTableDef.versionColumn.getFullName(dbMetaData) + " = " + projectVersion + //$NON-NLS-1$
									" AND " + //$NON-NLS-1$
									WorkPackageTableDef.internalLockColumn.getFullName(dbMetaData) + " != 0", null); //$NON-NLS-1$
							failFlag = resultSet.next();
						} catch (Throwable t) {
							throw ExtException.wrap(t, "Select failure"); //$NON-NLS-1$
						} finally {
							PersistentObject.close(resultSet);
						}
					}

					Project projectFullCopy = null;
					if (!failFlag) {
						// The active flag, the current sandbox date and the current person are
						// written to the project row, which must match exactly one row; the
						// work-package rows get the same active flag.
						p.setKey(projectIntID, projectVersion, flagsMode, new Date(sandbox.getCurrentDate()), sessionData.getInternalPersonID());
						if (p.update(database, sessionData, null, false) != 1) {
							throw new ExtException("Update failure... should have updated one record"); //$NON-NLS-1$
						}

						wp.setKey(projectIntID, projectVersion, flagsMode);
						wp.update(database, sessionData, null, false);

						// Activation reloads the full project and rewrites its row, work packages,
						// tasks, assignments, portfolio rows and task references. Version 0 also
						// collects resources and joins wpList for the profile update.
						if (flagsMode) {
							projectFullCopy = Project.openServerProject(sandbox, database, projectIntID, projectVersion, true);

							Verify.check(projectFullCopy != null, "Project should not be null"); //$NON-NLS-1$
							if (projectFullCopy != null) {
								projectFullCopy.collectRequirements(sandbox, requirements);
								sandbox.loadRequirements(database, requirements, /* bFullAccessReset= */
								true);
								projectFullCopy.prepareForSandbox(sandbox);

								projectFullCopy.clearSystemFields();
								projectFullCopy.renumberTasks2();

								// must reset lock back so that the locking user does not get saved
								projectFullCopy.applyLock(0L);

								projectFullCopy.setLastModified(sessionData.getInternalPersonID(), sandbox
										.getBaseTime());

								// Prevent the original Id from being saved
								projectFullCopy.clearOriginalId();

								insertProjectRecord(database, sessionData, projectFullCopy, portfolioGroupings, /* isNewProject= */
								false);
								writeWorkPackagesSimple(database, sessionData, projectFullCopy, false);
								insertTasks(database, sessionData, projectFullCopy, assignmentGroupings);
								insertAssignmentsForProject(database, sessionData, projectFullCopy, caGroupings);
								insertPortfolios(database, sessionData, projectFullCopy);
								updateTaskReferences(database, sessionData, projectFullCopy);

								if (projectVersion == 0) {
									ProjectHash.collectResources(projectFullCopy, null, null, null, sandbox);
									wpList.append(projectFullCopy);
								}
							}
						} else {
							// Deactivation removes the task level records of the project
							projectFullCopy = new Project(sandbox);
							// Deactivation only needs an empty project carrying the id and version
							// to build its deletes: tasks, assignments (version 0 only), portfolio
							// rows, old resources at version 0, and task references.
							projectFullCopy.setInternalId(projectIntID);
							projectFullCopy.setVersion(projectVersion);

							deleteTasks(database, sessionData, projectFullCopy, /* projectVersionMatch= */
							true);
							deleteLaborAssignments(database, sessionData, projectFullCopy);
							deleteProjInPortfolioRecords(database, sessionData, projectFullCopy, /* projectVersionMatch= */
							true);
							if (projectVersion == 0) {
								ProjectHash.removeOldResources(projectIntID, database, dbReqHeader, sessionData, sandbox);
								wpList.append(projectFullCopy);
							}

							jobClassInTask.deleteForProject(database, sessionData, projectFullCopy, /* deleteFlag= */
							true);
							costInTask.deleteForProject(database, sessionData, projectFullCopy, /* deleteFlag= */
							true);
							skillInTask.deleteForProject(database, sessionData, projectFullCopy, /* deleteFlag= */
							true);
							resInTask.deleteForProject(database, sessionData, projectFullCopy, /* deleteFlag= */
							true);
						}

						// The project's resource requests get a new generation number after either
						// change.
						updateResourceRequestGeneration(dbReqHeader, database, sessionData, projectFullCopy);
					} else {
						// keep track of projects that failed
						if (projectItemsFailed == null) {
							projectItemsFailed = new LinkedNodeList();
						}
						// Failed projects are reported as nodes of type 2 carrying their id and
						// version.
						projectItemsFailed.add(new ProjectOpenSave(2, projectIntID, projectVersion));
					}

					// Update resource hash
					ProjectHash.updateResourceProfiles(wpList, database, dbReqHeader, sessionData, sandbox, isOutOfMemory);

					// The activate or deactivate trigger (event 5 or 6) fires only when a project
					// copy exists, so a locked project fires nothing.
					if (projectFullCopy != null) {
						int eventType = flagsMode ? 5 : 6;
						sandbox.getTriggerManager().fire(new DataProviderEvent(eventType, sandbox, projectFullCopy, database, requirements));
					}

					// The same quarter-of-heap test decides whether this batch ends after this
					// project.
					long freeMemory2 = runtime.freeMemory();
					// Determine if enough heap is left after this project
					isOutOfMemory = (maxHeapSize - runtime.totalMemory() + freeMemory2) <= (1 / 4.0) * maxHeapSize;

					// Committing after the trigger means a later failure rolls back only the
					// project in progress.
					database.getConnection().commit();
				}

				// Clearing wpList and flushing shared data frees the batch's projects before the
				// next batch.
				if (!wpList.isEmpty()) {
					wpList.clear();
					sandbox.flushSharedData();
				}
			}
		} catch (Throwable t) {
			errorFlag = true;
			throw ExtException.wrap(t, "Failed during ProjectProcessor.activateProjectsReq."); //$NON-NLS-1$
		} finally {
			if (database != null) {
				closeDatabase(database, errorFlag, "Failed during ProjectProcessor.activateProjectsReq."); //$NON-NLS-1$
			}
		}

		try {
			fout.writeObject("basicSuccess"); //$NON-NLS-1$
			fout.writeObject(""); //$NON-NLS-1$
			// The failed list goes back as the result list, null when none failed.
			fout.writeObject(projectItemsFailed);
			fout.flush();
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, "Error in sending response to client in ProjectProcessor.activateProjectsReq():"); //$NON-NLS-1$
		}
	}

	public static void doActivateProjectsReq(ObjectInputStream in, ObjectOutputStream out, SessionData sessionData) throws Exception {
		activateProjectsCore(in, out, sessionData, /* flagsMode= */
		true);
	}

	public static void insertProjectRecord(Database database, SessionData sessionData, Project p, List projectFields, boolean isNewProject)
			throws ExtException {
		// For a new (pending) record the lock id decides. -1 means no row, so the record is
		// inserted; 0, the current person or 9223372036854775806L mean an existing row, so it is
		// updated; any other lock holder throws. Otherwise the row is deleted first and always
		// inserted.
		boolean isInsert = true;
		DBMetaData dbMetaData = database.getMetaData();

		if (isNewProject) {
			try {
				long lockId = GetProjectLockIdReqProcessor.findLockIdValue(database, sessionData, p.getInternalId(), p.getVersion());
				if (lockId != -1L) {
					if (lockId == 0L) {
						isInsert = false;
					} else if (lockId == sessionData.getInternalPersonID()) {
						isInsert = false; // locked by you
					} else {
						if (lockId != 9223372036854775806L) {
							throw new ExtException("The project is neither PENDING nor locked by you!"); //$NON-NLS-1$
						}
						isInsert = false;
					}
				}
			} catch (Throwable t) {
				throw ExtException.wrap(t, "Can't get lock id of project"); //$NON-NLS-1$
			}
		} else {
			String where = "WHERE " + ProjectTableDef.internalIdCol.getFullName( //$NON-NLS-1$
					dbMetaData) + " = " + p.getInternalId() + " AND " + //$NON-NLS-1$ //$NON-NLS-2$ 
					ProjectTableDef.versionCol.getFullName(dbMetaData) + " = " + p.getVersion(); //$NON-NLS-1$
			p.deleteRecordsFromMyTable(database, sessionData, where);
		}

		p.setFilter(2, (HashSet) null);

		if (isInsert) {
			if (p.insert(database, sessionData, projectFields) != 1) {
				throw new ExtException("Insert failure... should have inserted one record"); //$NON-NLS-1$
			}
		} else if (p.update(database, sessionData, projectFields, false) != 1) {
			throw new ExtException("Insert failure... should have updated one record"); //$NON-NLS-1$
		}
	}

	/**
	 * Writes the project's record again with the given field columns once its access rows are
	 * rewritten, so that the values of the fields follow the access now in force.
	 */
	public static void setFieldPermissions(Database database, SessionData sessionData, Project p, List projectFields, boolean isNewProject)
			throws ExtException {
		insertProjectRecord(database, sessionData, p, projectFields, isNewProject);
	}

	public static void writeWorkPackages(Database database, SessionData sessionData, Project p, boolean doingSaveAs, boolean createLockId) throws Exception {
		// With createLockId, the existing work-package locks are read before any row is deleted,
		// so their sessions can be carried over.
		HashMap lockMap = null;

		if (createLockId) {
			lockMap = GetWPLockIdReqProcessor.findWorkPackageLocks(database, p);
		}

		DBMetaData dbMetaData = database.getMetaData();
		String where = "WHERE " + WorkPackageTableDef.projectIdColumn.getFullName(dbMetaData) + " = " + p.getInternalId() + " AND " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ WorkPackageTableDef.versionColumn.getFullName(dbMetaData) + " = " + p.getVersion(); //$NON-NLS-1$

		// All rows for this id and version are removed, then one row is inserted per work-package
		// task.
		new WorkPackage(p, null).deleteRecordsFromMyTable(database, sessionData, where);

		// Save the session ID value so that it can be restored
		long origSessionID = sessionData.getSessionID();
		try {
			HashSet set = new HashSet();

			ExtIterator dlh = p.getTaskIterator();
			dlh.reset();
			while (dlh.hasNext()) {
				Task task = (Task) dlh.next();
				if (task.isWorkPackage()) {
					// The filter holds only the current task, so the WorkPackage row is built from
					// that task alone.
					set.clear();
					set.add(task);
					p.setFilter(2, set);

					WorkPackage wp = new WorkPackage(p, task);

					// a locked work package keeps the session of its lock
					sessionData.setSessionID(origSessionID);
					// The session id is reset for each package and replaced by the lock's session
					// when the package is locked, so a lock from session 42 stores 42 on that row.
					// The finally block restores the caller's id.
					if (lockMap != null) {
						ProjectLockReqProcessor.LockWorkPackage lock = (ProjectLockReqProcessor.LockWorkPackage) (lockMap.get(new Long(task.getInternalId())));
						if (lock != null) {
							sessionData.setSessionID(lock.getSessionID());
						}
					}

					if (wp.insert(database, sessionData, null) != 1) {
						throw new ExtException("Insert failure... should have inserted one record"); //$NON-NLS-1$
					}
				}
			}
		} finally {
			// Restore the original session ID
			sessionData.setSessionID(origSessionID);
		}
	}

	public static void writeWorkPackagesSimple(Database database, SessionData sessionData, Project p, boolean doingSaveAs) throws Exception {
		writeWorkPackages(database, sessionData, p, doingSaveAs, false);
	}

	private static void deleteTasks(Database database, SessionData sessionData, Project project, boolean projectVersionMatch) throws ExtException {
		DBMetaData dbMetaData = database.getMetaData();

		String where = "WHERE " + TaskTableDef.projectIdCol.getFullName(dbMetaData) + " = " + project.getInternalId(); //$NON-NLS-1$ //$NON-NLS-2$

		if (projectVersionMatch) {
			where += " AND " + TaskTableDef.projectVersionCol.getFullName(dbMetaData) + " = " + project.getVersion(); //$NON-NLS-1$ //$NON-NLS-2$
		}

		new Task(project.getSandbox(), project).deleteRecordsFromMyTable(database, sessionData, where);
	}

	public static void insertTasks(Database database, SessionData sessionData, Project project, List caGroupings) throws ExtException {
		// Deletes this version's tasks, then inserts every task under filter 3 and restores the
		// caller's filter. Each task must already have a permanent id.
		deleteTasks(database, sessionData, project, true);

		int currentFilter = project.getFilter();

		project.setFilter(3, (HashSet) null);

		ExtIterator dlh = project.getTaskIterator();
		dlh.reset();
		while (dlh.hasNext()) {
			Task t = (Task) dlh.next();
			Verify.require(!t.hasTemporaryId(), "Task Ids should bet set up for database save"); //$NON-NLS-1$

			if (t.insert(database, sessionData, caGroupings) != 1) {
				throw new ExtException("Insert failure... should have inserted one record"); //$NON-NLS-1$
			}
		}

		project.setFilter(currentFilter, (HashSet) null);
	}

	private static void insertTaskAssignments(Database database, SessionData sessionData, Task task, List assignmentGroupings) throws ExtException {
		ExtIterator dli = null;

		// In tracking mode 1, a task with subtasks writes its own labor assignments plus one new
		// assignment for each other resource found in its subtasks. For example, own resource A
		// with subtask resources A and B gives rows for A and for a new B. A summary task without
		// subtasks writes none, and other modes write the task's own labor assignments.
		if (task.getProject().getTrackingMode() == 1) {
			if (task.hasSubtasks()) {
				// the assignments of the task plus one per resource assigned below it
				LinkedNodeList resources = new LinkedNodeList();
				LinkedNodeList assignments = new LinkedNodeList();

				ExtIterator li = task.getLaborAssignments();
				li.reset();
				while (li.hasNext()) {
					LaborAssignment la = (LaborAssignment) (li.next());
					resources.add((LaborResource) la.getResource());
					assignments.add(la);
				}

				ExtIterator i = new LaborAssignmentIterator(task.getSubtaskAssignments(false));

				i.reset();
				while (i.hasNext()) {
					LaborResource lr = (LaborResource) ((LaborAssignment) (i.next())).getResource();

					if (lr != null && !resources.contains(lr)) {
						resources.add(lr);
						assignments.add(new LaborAssignment(null, task, lr));
					}
				}

				dli = assignments.extIterator();
			} else if (!task.isSummary()) {
				dli = task.getLaborAssignments();
			}
		} else {
			dli = task.getLaborAssignments();
		}

		if (dli != null) {
			dli.reset();

			while (dli.hasNext()) {
				LaborAssignment ass = (LaborAssignment) dli.next();
				// Assignments without a resource are skipped.
				if (ass.getResource() != null) {
					try {
						if (ass.insert(database, sessionData, null, assignmentGroupings) != 1) {
							throw new ExtException("Insert failure... should have inserted one record"); //$NON-NLS-1$
						}
					} catch (Throwable t) {
						String msg = "Failed during ProjectProcessor.updateAssignmentTable when updating"; //$NON-NLS-1$
						msg += " assignment \"" + ((LaborResource) ass.getResource()).getDisplayName(); //$NON-NLS-1$
						msg += "\" on task #" + ass.getTask().getNumber(); //$NON-NLS-1$
						msg += " in project \"" + ass.getTask().getProject().getName(); //$NON-NLS-1$
						msg += "\""; //$NON-NLS-1$

						// A concurrency failure becomes a plain exception with this descriptive
						// message; other failures are wrapped with it.
						if (t instanceof DBConcurrencyException) {
							throw new ExtException(msg);
						} else {
							throw ExtException.wrap(t, msg);
						}
					}
				}
			}
		}
	}

	private static void deleteLaborAssignments(Database database, SessionData sessionData, Project project) throws ExtException {
		// Only version 0 has assignment rows to delete, and they are matched by project id alone.
		if (project.getVersion() == 0) {
			DBMetaData dbMetaData = database.getMetaData();

			String where = "WHERE " + AssignmentTableDef.projectId.getFullName(dbMetaData) + " = " + project.getInternalId(); //$NON-NLS-1$ //$NON-NLS-2$

			new LaborAssignment(null, new Task(project.getSandbox(), project), null)
					.deleteRecordsFromMyTable(database, sessionData, where);
		}
	}

	public static void insertAssignmentsForProject(Database database, SessionData sessionData, Project project, List assignmentGroupings) throws ExtException {
		// Assignment rows exist only for version 0; other versions write nothing here.
		if (project.getVersion() == 0) {
			deleteLaborAssignments(database, sessionData, project);
			ExtIterator dli = project.getTaskIterator();
			dli.reset();
			while (dli.hasNext()) {
				insertTaskAssignments(database, sessionData, (Task) dli.next(), assignmentGroupings);
			}
		}
	}

	private static void deleteProjectAccess(Database database, SessionData sessionData, Project project) throws ExtException {
		// Clears the access and annex rows for this id and version.
		DBMetaData dbMetaData = database.getMetaData();

		String where = "WHERE " + ProjectAccess.TableDef.projectIdCol.getFullName(dbMetaData) + " = " + project.getInternalId() + " AND " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ ProjectAccess.TableDef.projectVersionCol.getFullName(dbMetaData) + " = " + project.getVersion(); //$NON-NLS-1$

		new ProjectAccess().deleteRecordsFromMyTable(database, sessionData, where);

		new ProjectAccessAnnex().deleteRecordsFromMyTable(database, sessionData,
				"WHERE " + ProjectAccessAnnex.TableDef.projectIdColumn.getFullName(dbMetaData) + " = " + project.getInternalId() + " AND " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ ProjectAccessAnnex.TableDef.projectVersionColumn.getFullName(dbMetaData) + " = " + project.getVersion()); //$NON-NLS-1$
	}

	/**
	 * Hash key of domain, accessor id and field id, used to avoid writing the same work-package
	 * field annex row twice.
	 */
	static class Key {
		public long ownerId;
		public long accessorId;
		public long fieldId;

		public Key(long ownerId, long accessorId, long fieldId) {
			this.ownerId = ownerId;
			this.accessorId = accessorId;
			this.fieldId = fieldId;
		}

		@Override
		public boolean equals(Object obj) {
			Key key = (Key) obj;

			return (key.ownerId == ownerId && key.accessorId == accessorId && key.fieldId == fieldId);
		}

		@Override
		public int hashCode() {
			// For owner 1, accessor 2 and field 3 the value is 961 + 62 + 3 = 1026, and folding
			// the high 32 bits into the low ones leaves 1026.
			long value = ownerId * 31L * 31L + accessorId * 31L + fieldId;
			return (int) (value ^ (value >>> 32));
		}
	}

	public static void insertProjectAccess(Database database, SessionData sessionData, Project project) throws ExtException {
		// Rows are rebuilt from scratch: the old access and annex rows are deleted first.
		deleteProjectAccess(database, sessionData, project);

		AccessControlManager manager = AccessControlManager.getInstance();

		String[] fields = new String[6];
		// The read right checked is Read for version 0 and ReadWorking for other versions; the
		// other five right names are fixed.
		if (project.getVersion() == 0) {
			fields[0] = "Read"; //$NON-NLS-1$
		} else {
			fields[0] = "ReadWorking"; //$NON-NLS-1$
		}
		fields[1] = "Write"; //$NON-NLS-1$
		fields[2] = "D1"; //$NON-NLS-1$
		fields[3] = "I1"; //$NON-NLS-1$
		fields[4] = "MyWorkRead"; //$NON-NLS-1$
		fields[5] = "InterlinkSource"; //$NON-NLS-1$

		AccessControlList acList = project.getAccess().getAcl();
		Sandbox sandbox = project.getSandbox();
		// The ACL is resolved for the project before any right is evaluated.
		acList.resolve(project, sandbox);

		ProjectAccess dbAccess = new ProjectAccess();
		Iterator i = acList.itemIterator();

		while (i.hasNext()) {
			AccessItem item = (AccessItem) i.next();
			// Project id -99 gets fixed values on each row, with the first and fifth rights true
			// and the rest false, including inherited, instead of evaluated ones.
			if (project.getInternalId() == -99L) {
				dbAccess.setAll(project.getInternalId(), project.getInternalId(), project.getVersion(), item.getId(), true, false, false, false, true, false,
						false);
			} else {
				dbAccess.setAll(project.getInternalId(), project.getInternalId(), project.getVersion(), item.getId(),
						manager.hasAccess(sandbox, item, acList, fields[0]), manager.hasAccess(sandbox, item, acList, fields[1]),
						manager.hasAccess(sandbox, item, acList, fields[2]), manager.hasAccess(sandbox, item, acList, fields[3]),
						manager.hasAccess(sandbox, item, acList, fields[4]), manager.hasAccess(sandbox, item, acList, fields[5]), item.isInherited());
			}

			// One row is written per ACL item, with the project id in both id positions.
			if (dbAccess.insert(database, sessionData, null, null) != 1) {
				throw new ExtException("Update failure... should have inserted exactly one record"); //$NON-NLS-1$
			}
		}

		// Field-level rights go to the annex: one row per field id of each item that has field
		// rights, with the baseline id for the item's domain.
		i = acList.iterator();

		ProjectAccessAnnex annex = new ProjectAccessAnnex();

		while (i.hasNext()) {
			AccessItem item = (AccessItem) i.next();
			if (item.hasFieldRights()) {
				long[] base = item.getFieldIds();
				for (int j = 0; j < base.length; ++j) {
					annex.populate(project.getInternalId(), project.getInternalId(), project.getVersion(), item.getDomain(), item.getId(),
							getBaselineId(project, item.getDomain()), base[j], manager.hasFieldAccess(item, fields[0]),
							manager.hasFieldAccess(item, fields[1]), manager.hasFieldAccess(item, fields[2]), manager.hasFieldAccess(item, fields[3]),
							manager.hasFieldAccess(item, fields[4]), manager.hasFieldAccess(item, fields[5]));

					if (annex.insert(database, sessionData, null, null) != 1) {
						throw new ExtException("Update failure... should have inserted exactly one record"); //$NON-NLS-1$
					}
				}
			}
		}

		ExtIterator dlh = project.getTaskIterator();

		HashSet hash = new HashSet();

		dlh.reset();
		while (dlh.hasNext()) {
			Task task = (Task) dlh.next();
			// Each work package gets its own rows: one per project ACL item with the project and
			// task ACLs combined by OR, then one per item found only in the task ACL, then the
			// field annex rows.
			if (task.isWorkPackage()) {
				AccessControlList taskAcl = task.getAccess().getAcl();
				taskAcl.resolve(task, sandbox);

				HashSet wpUserSet = new HashSet();
				HashSet wpRoleSet = new HashSet();

				i = acList.itemIterator();
				while (i.hasNext()) {
					AccessItem item = (AccessItem) i.next();
					boolean userBits = false;

					// The last flag (userBits) is true for types 5 and 6, and for types 3 and 2
					// only when the task ACL holds the item of the paired type. The pairings 5 to
					// 3 and 6 to 2 also record the id in wpUserSet or wpRoleSet for the annex rows
					// below.
					if (item.getType() == 5) {
						userBits = true;
						if (taskAcl.findItem(new AccessItem(3, item.getId())) != null) {
							wpUserSet.add(new Long(item.getId()));
						}
					} else if (item.getType() == 6) {
						userBits = true;
						if (taskAcl.findItem(new AccessItem(2, item.getId())) != null) {
							wpUserSet.add(new Long(item.getId()));
						}
					} else if (item.getType() == 3) {
						if (taskAcl.findItem(new AccessItem(5, item.getId())) != null) {
							userBits = true;
							wpRoleSet.add(new Long(item.getId()));
						}
					} else if (item.getType() == 2 && taskAcl.findItem(new AccessItem(6, item.getId())) != null) {
						userBits = true;
						wpRoleSet.add(new Long(item.getId()));
					}

					dbAccess.setAll(project.getInternalId(), task.getInternalId(), project.getVersion(), item.getId(),
							manager.hasAccess(sandbox, item, acList, fields[0]) || manager.hasAccess(sandbox, item, taskAcl, fields[0]),
							manager.hasAccess(sandbox, item, acList, fields[1]) || manager.hasAccess(sandbox, item, taskAcl, fields[1]),
							manager.hasAccess(sandbox, item, acList, fields[2]) || manager.hasAccess(sandbox, item, taskAcl, fields[2]),
							manager.hasAccess(sandbox, item, acList, fields[3]) || manager.hasAccess(sandbox, item, taskAcl, fields[3]),
							manager.hasAccess(sandbox, item, acList, fields[4]) || manager.hasAccess(sandbox, item, taskAcl, fields[4]),
							manager.hasAccess(sandbox, item, acList, fields[5]) || manager.hasAccess(sandbox, item, taskAcl, fields[5]), userBits);

					if (dbAccess.insert(database, sessionData, null, null) != 1) {
						throw new ExtException("Update failure... should have inserted exactly one record"); //$NON-NLS-1$
					}

					// hash remembers the project ACL ids written for this package, so task ACL
					// items are not written twice.
					hash.add(new Long(item.getId()));
				}

				Iterator j = taskAcl.itemIterator();
				while (j.hasNext()) {
					AccessItem item = (AccessItem) j.next();
					// Items found only in the task ACL get a row whose last flag is true only for
					// type 5.
					if (!hash.contains(new Long(item.getId()))) {
						dbAccess.setAll(project.getInternalId(), task.getInternalId(), project.getVersion(), item.getId(),
								manager.hasAccess(sandbox, item, acList, fields[0]) || manager.hasAccess(sandbox, item, taskAcl, fields[0]),
								manager.hasAccess(sandbox, item, acList, fields[1]) || manager.hasAccess(sandbox, item, taskAcl, fields[1]),
								manager.hasAccess(sandbox, item, acList, fields[2]) || manager.hasAccess(sandbox, item, taskAcl, fields[2]),
								manager.hasAccess(sandbox, item, acList, fields[3]) || manager.hasAccess(sandbox, item, taskAcl, fields[3]),
								manager.hasAccess(sandbox, item, acList, fields[4]) || manager.hasAccess(sandbox, item, taskAcl, fields[4]),
								manager.hasAccess(sandbox, item, acList, fields[5]) || manager.hasAccess(sandbox, item, taskAcl, fields[5]),
								item.getType() == 5);

						if (dbAccess.insert(database, sessionData, null, null) != 1) {
							throw new ExtException("Update failure... should have inserted exactly one record"); //$NON-NLS-1$
						}
					}
				}

				// hash is emptied and reused for (domain, accessor, field) keys of the annex rows.
				hash.clear();

				for (AccessItem item : (Iterable<AccessItem>) acList) {
					if (item.hasFieldRights()) {
						long[] base = item.getFieldIds();
						// The matching task item, if there is one, adds its field rights by OR.
						AccessItem tempItem = taskAcl.findItem(item);

						for (int k = 0; k < base.length; ++k) {
							annex.populate(project.getInternalId(), task.getInternalId(), project.getVersion(), item.getDomain(), item.getId(),
									getBaselineId(project, item.getDomain()), base[k],
									manager.hasFieldAccess(item, fields[0]) || manager.hasFieldAccess(tempItem, fields[0]),
									manager.hasFieldAccess(item, fields[1]) || manager.hasFieldAccess(tempItem, fields[1]),
									manager.hasFieldAccess(item, fields[2]) || manager.hasFieldAccess(tempItem, fields[2]),
									manager.hasFieldAccess(item, fields[3]) || manager.hasFieldAccess(tempItem, fields[3]),
									manager.hasFieldAccess(item, fields[4]) || manager.hasFieldAccess(tempItem, fields[4]),
									manager.hasFieldAccess(item, fields[5]) || manager.hasFieldAccess(tempItem, fields[5]));

							if (annex.insert(database, sessionData, null, null) != 1) {
								throw new ExtException("Update failure... should have inserted exactly one record"); //$NON-NLS-1$
							}

							hash.add(new Key(item.getDomain(), item.getId(), base[k]));
						}
						continue;
					}
					// Project items of type 3 or 2 that are in wpRoleSet and have no field rights
					// get one row with -1 for the domain, the item id and the baseline, and with
					// the item id in the field position.
					if (item.getType() != 3 && item.getType() != 2 || !wpRoleSet.contains(new Long(item.getId()))) {
						continue;
					}
					annex.populate(project.getInternalId(), task.getInternalId(), project.getVersion(), -1, -1L, -1L, item.getId(),
							manager.hasFieldAccess(item, fields[0]), manager.hasFieldAccess(item, fields[1]), manager.hasFieldAccess(item, fields[2]),
							manager.hasFieldAccess(item, fields[3]), manager.hasFieldAccess(item, fields[4]), manager.hasFieldAccess(item, fields[5]));

					if (annex.insert(database, sessionData, null, null) != 1) {
						throw new ExtException("Update failure... should have inserted exactly one record"); //$NON-NLS-1$
					}
				}

				for (AccessItem item : (Iterable<AccessItem>) taskAcl) {
					if (item.hasFieldRights()) {
						long[] base = item.getFieldIds();

						for (int k = 0; k < base.length; ++k) {
							// Task field rows already written from the project ACL are skipped by
							// key.
							if (!hash.contains(new Key(item.getDomain(), item.getId(), base[k]))) {
								annex.populate(project.getInternalId(), task.getInternalId(), project.getVersion(), item.getDomain(), item.getId(),
										getBaselineId(project, item.getDomain()), base[k], manager.hasFieldAccess(item, fields[0]),
										manager.hasFieldAccess(item, fields[1]), manager.hasFieldAccess(item, fields[2]),
										manager.hasFieldAccess(item, fields[3]), manager.hasFieldAccess(item, fields[4]),
										manager.hasFieldAccess(item, fields[5]));

								if (annex.insert(database, sessionData, null, null) != 1) {
									throw new ExtException("Update failure... should have inserted exactly one record"); //$NON-NLS-1$
								}
							}
						}
						continue;
					}
					// Task items of type 3 or 2 that are in wpUserSet get the same kind of -1 row.
					if (item.getType() != 3 && item.getType() != 2 || !wpUserSet.contains(new Long(item.getId()))) {
						continue;
					}
					annex.populate(project.getInternalId(), task.getInternalId(), project.getVersion(), -1, -1L, -1L, item.getId(),
							manager.hasFieldAccess(item, fields[0]), manager.hasFieldAccess(item, fields[1]), manager.hasFieldAccess(item, fields[2]),
							manager.hasFieldAccess(item, fields[3]), manager.hasFieldAccess(item, fields[4]), manager.hasFieldAccess(item, fields[5]));

					if (annex.insert(database, sessionData, null, null) != 1) {
						throw new ExtException("Update failure... should have inserted exactly one record"); //$NON-NLS-1$
					}
				}
			}
		}

	}

	private static long getBaselineId(Project project, int domain) {
		// Domain 7 uses the project baseline and domain 19 the assignment baseline; any other
		// domain, or a missing baseline, gives -1.
		if (domain == 7) {
			if (project.getProjectBaseline() != null) {
				return project.getProjectBaseline().getInternalId();
			}
		} else if (domain == 19 && project.getAssignmentBaseline() != null) {
			return project.getAssignmentBaseline().getInternalId();
		}

		return -1L;
	}

	private static void deleteProjInPortfolioRecords(Database database, SessionData sessionData, Project project, boolean projectVersionMatch)
			throws ExtException {
		// projectVersionMatch limits the delete to this version; false removes the rows of every
		// version.
		DBMetaData dbMetaData = database.getMetaData();

		String where = "WHERE " + ProjInPortfolio.TableDef.colProjectId.getFullName(dbMetaData) + " = " + project.getInternalId(); //$NON-NLS-1$ //$NON-NLS-2$
		if (projectVersionMatch) {
			where += " AND " + ProjInPortfolio.TableDef.colProjectVersion.getFullName(dbMetaData) + " = " + project.getVersion(); //$NON-NLS-1$ //$NON-NLS-2$
		}

		new ProjInPortfolio().deleteRecordsFromMyTable(database, sessionData, where);
	}

	public static void insertPortfolios(Database database, SessionData sessionData, Project project) throws ExtException {
		// Delete all rows for this project.
		deleteProjInPortfolioRecords(database, sessionData, project, true);

		// Write the portfolios for which this project qualifies.
		ProjInPortfolio pip = new ProjInPortfolio();
		ExtIterator pii = new CollectionExtIterator(project.getSandbox().getPortfolios());
		pii.reset();
		while (pii.hasNext()) {
			Portfolio wp = (Portfolio) (pii.next());

			if (log.isDebugEnabled()) {
				log.debug("Looping through portfolios... currently on " + wp.toString()); //$NON-NLS-1$
			}

			// A portfolio includes the project when its filter field yields true; an error while
			// reading the field counts as not included.
			FieldBooleanData data;
			try {
				data = (FieldBooleanData) wp.getFilterField().getData(project.getSandbox(), project, null, null, null);
			} catch (FieldGetDataException e1) {
				data = null;
			}
			if (data != null && data.getValue()) {
				if (log.isDebugEnabled()) {
					log.debug("Project: " + project.getName() + " meets " + wp.toString()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				pip.setFields(project.getInternalId(), project.getVersion(), wp.getInternalId(), wp.getName());

				if (pip.insert(database, sessionData, null, null) != 1) {
					throw new ExtException("Update failure... should have inserted exactly one record"); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Gives the resource requests of the project a new generation number.
	 */
	private static void updateResourceRequestGeneration(DBReqHeader dbRH, Database dbObj, SessionData sessionData, Project project) throws ExtException {
		// Throws before any change when the domain is set to prevent updates during a backup.
		if (PSServlet.getConfigData(dbObj.getConnParam().getDomainName()).getBackupPreventUpdates()) {
			throw new DomainConfig.BackupUpdateException();
		}

		String where = " WHERE " + ResourceRequest.Table.projectIdColumn.getName(dbObj.getMetaData()) + " = " + project.getInternalId(); //$NON-NLS-1$ //$NON-NLS-2$
		StringBuffer stmtStr = new StringBuffer(200);
		PreparedStatement pstmt = null;
		boolean success = true;

		try {
			// A new generation number is allocated, written to every resource request of the
			// project in one UPDATE, and then released.
			long generationNumber = GenerationNumberProcessor.allocateGenerationNumber(dbRH, sessionData, 5000L);

			stmtStr.append(" UPDATE "); //$NON-NLS-1$
			stmtStr.append(TableDef.getQualifiedTableName(dbObj.getMetaData(), ResourceRequest.Table.tableName()));
			stmtStr.append(" SET "); //$NON-NLS-1$
			stmtStr.append(ResourceRequest.Table.generationNumColumn.getName(dbObj
					.getMetaData()));
			stmtStr.append(" = "); //$NON-NLS-1$
			stmtStr.append(generationNumber);
			stmtStr.append(where);

			pstmt = dbObj.getConnection().prepareStatement(stmtStr.toString());

			try {
				// The query timeout comes from the database's flags value. Drivers without timeout
				// support are tolerated.
				pstmt.setQueryTimeout(dbObj.getFlags());
			} catch (SQLException e) {
				// Database may not have implemented timeout method for query
			}
			dbObj.addWarning(pstmt.getWarnings());

			int updatedRecs = pstmt.executeUpdate();

			dbObj.addWarning(pstmt.getWarnings());

			if (log.isDebugEnabled()) {
				log.debug("Performed: " + stmtStr); //$NON-NLS-1$
			}

			if (log.isDebugEnabled()) {
				log.debug("Updated " + updatedRecs + " ResourceRequest records: "); //$NON-NLS-1$ //$NON-NLS-2$
			}
			GenerationNumberProcessor.releaseInUseGenerationNumber(generationNumber);
		} catch (Throwable t) {
			success = false;
			throw DBInterfaceException.wrap(t, project, "Exception occurred while calling PreparedStatement method for:\n" //$NON-NLS-1$
					+ stmtStr);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Throwable t) {
				// A failure while closing the statement is thrown only when the update succeeded,
				// so it cannot hide the original error.
				if (success) {
					throw DBInterfaceException.wrap(t, project, "Exception occurred in PersistentObject.lock" //$NON-NLS-1$
							+ "() while closing following prepared statement:\n" //$NON-NLS-1$
							+ stmtStr);
				}
			}
		}

	}

	private static void updateTaskReferences(Database database, SessionData sessionData, Project project) throws ExtException {
		// Version 15 keeps no task references.
		if (project.getVersion() != 15) {
			JobClassInTask job = new JobClassInTask();
			CostInTask cost = new CostInTask();
			SkillInTask skill = new SkillInTask();
			ResInTask resource = new ResInTask();
			ExtIterator dlh = project.getTaskIterator();

			dlh.reset();
			while (dlh.hasNext()) {
				Task task = (Task) dlh.next();

				// Top-level tasks use parent id 0.
				long parentId = 0L;
				long taskIntID = task.getInternalId();

				Task parent = task.getParentTask();

				if (parent != null) {
					parentId = parent.getInternalId();
				}

				ExtIterator dlh2 = task.getAssignmentIterator();
				dlh2.reset();
				while (dlh2.hasNext()) {
					Assignment assignment = (Assignment) (dlh2.next());

					// Labor assignments add their resource key, job class and each skill; any
					// other assignment is treated as a cost.
					if (assignment instanceof LaborAssignment) {
						LaborResource resource2 = (LaborResource) (assignment.getResource());
						if (resource2 != null) {
							resource.addObject(resource2.getKeyId(), parentId, taskIntID);
						}

						LaborAssignment labor = (LaborAssignment) (assignment);
						JobClassification jobClass = labor.getJobClassification();

						if (jobClass != null) {
							job.addObject(jobClass.getInternalId(), parentId, taskIntID);
						}

						LinkedNodeList skills = labor.getSkills();
						if (skills != null) {
							ExtIterator dlh3 = skills.extIterator();

							dlh3.reset();
							while (dlh3.hasNext()) {
								skill.addObject(((Skill) (dlh3.next())).getInternalId(), parentId, taskIntID);
							}
						}
						continue;
					}
					Cost resource2 = (Cost) (assignment.getResource());
					if (resource2 != null) {
						cost.addObject(resource2.getInternalId(), parentId, taskIntID);
					}
				}
			}

			// Each helper then replaces all of its rows for the project with what was collected.
			resource.replaceForProject(project, database, sessionData);
			cost.replaceForProject(project, database, sessionData);
			job.replaceForProject(project, database, sessionData);
			skill.replaceForProject(project, database, sessionData);
		}
	}

	/**
	 * Detaches forum threads and files from tasks that no longer exist in the
	 * published project.
	 */
	private static void promoteForumItems(Database database, SessionData sessionData, Project project) throws ExtException {
		// Runs only for version 0, where every task id of the project forms the valid set.
		if (project.getVersion() == 0) {
			HashSet validIdSet = new HashSet();
			ExtIterator tli = project.getTaskIterator();
			Task task;

			tli.reset();
			while (tli.hasNext()) {
				task = (Task) (tli.next());

				validIdSet.add(new Long(task.getInternalId()));
			}

			DBMetaData metaData = database.getMetaData();
			String whereClause;

			// Fix up forum threads
			whereClause = "WHERE " + ForumThreadTable.projectId.getFullName(metaData) + " = " + //$NON-NLS-1$ //$NON-NLS-2$ 
					Long.toString(project.getInternalId()) + " AND " + //$NON-NLS-1$ 
					"(" + ForumThreadTable.taskId.getFullName(metaData) + " > 0)"; //$NON-NLS-1$ //$NON-NLS-2$

			ResultSet resultSet = null;
			try {
				PromoteForumThread work = new PromoteForumThread();

				resultSet = work.select(database, whereClause, null);
				while (resultSet.next()) {
					work.loadFromResultSet(resultSet, metaData, null);

					// A thread still pointing at a task that is missing from the project has its
					// task id set to 0 and is updated.
					if (work.taskId > 0L && !validIdSet.contains(new Long(work.taskId))) {
						work.taskId = 0L;

						if (work.update(database, sessionData, null, false) != 1) {
							throw new ExtException("Update failure... should have inserted exactly one record"); //$NON-NLS-1$
						}
					}
				}
			} catch (Throwable t) {
				throw ExtException.wrap(t, "Failed during promoteCollaboration"); //$NON-NLS-1$
			} finally {
				PersistentObject.close(resultSet);
			}

			// Fix up forum files
			whereClause = "WHERE " + ForumFileTable.projectId.getFullName(metaData) + " = " + //$NON-NLS-1$ //$NON-NLS-2$ 
					Long.toString(project.getInternalId()) + " AND " + //$NON-NLS-1$ 
					"(" + ForumFileTable.taskId.getFullName(metaData) + " > 0)"; //$NON-NLS-1$ //$NON-NLS-2$

			try {
				PromoteForumFile work = new PromoteForumFile();

				resultSet = work.select(database, whereClause, null);
				while (resultSet.next()) {
					work.loadFromResultSet(resultSet, metaData, null);

					if (work.taskId > 0L && !validIdSet.contains(new Long(work.taskId))) {
						work.taskId = 0L;

						if (work.update(database, sessionData, null, false) != 1) {
							throw new ExtException("Update failure... should have inserted exactly one record"); //$NON-NLS-1$
						}
					}
				}
			} catch (Throwable t) {
				throw ExtException.wrap(t, "Failed during promoteCollaboration"); //$NON-NLS-1$
			} finally {
				PersistentObject.close(resultSet);
			}
		}
	}

	/**
	 * Sums the effort of one resource's labor assignments on a task. In tracking mode 1 a task
	 * with subtasks sums its subtasks' assignments instead, so 8 and 4 hours for the resource give
	 * 12.
	 */
	private static double sumAssignedEffort(Task task, long resourceId) {
		double effort = 0.0;
		LaborAssignment current;
		ExtIterator dlh;

		if (task.getProject().getTrackingMode() == 1 && task.hasSubtasks()) {
			dlh = new LaborAssignmentIterator(task.getSubtaskAssignments(true));
		} else {
			dlh = task.getLaborAssignments();
		}

		dlh.reset();
		while (dlh.hasNext()) {
			current = (LaborAssignment) (dlh.next());

			if (current.getResource() != null && current.getResource().getInternalID() == resourceId) {
				effort += current.getEffort();
			}
		}
		return effort;
	}

	private static void updateTimesheets(Database database, SessionData sessionData, Project project) throws ExtException {
		// Only version 0 has timesheets to maintain, starting with the removal of lines whose task
		// is no longer among the version-0 task rows.
		if (project.getVersion() == 0) {
			DBMetaData dbMetaData = database.getMetaData();

			// Remove timesheet lines of tasks that no longer exist
			new PurgeTimesheet().deleteRecordsFromMyTable(database, sessionData, "WHERE " + TimesheetTableDef.projectIdCol.getFullName(dbMetaData) //$NON-NLS-1$
					+ " = " + project.getInternalId() + //$NON-NLS-1$
					" AND (" + TimesheetTableDef.taskIdCol.getFullName(dbMetaData) + " NOT IN (Select " + TaskTableDef.internalIdCol.getFullName(dbMetaData) + //$NON-NLS-1$ //$NON-NLS-2$
					" FROM " + TaskTableDef.getQualifiedTableName(dbMetaData, TaskTableDef.tableName()) + " WHERE " + TaskTableDef.projectIdCol.getFullName(dbMetaData) + //$NON-NLS-1$ //$NON-NLS-2$
					" = " + project.getInternalId() + " AND " + TaskTableDef.projectVersionCol.getFullName(dbMetaData) + " = 0 ))"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			// Estimate action 1 resets the remaining estimate to -1 on every timesheet row of the
			// project. Action 2 resets it only where the assigned effort no longer matches, and
			// any other value changes nothing.
			switch (project.getTrackingOptions().getTimesheetEstimateAction()) {
			case 1: {
				// The update is keyed by project id alone, so it reaches every row of the project.
				UpdateProjectTimesheetRemaining updateObj = new UpdateProjectTimesheetRemaining();
				updateObj.projectId = project.getInternalId();
				updateObj.update(database, sessionData, null, false);
				break;
			}
			case 2: {
				HashMap taskMap = new HashMap();
				ExtIterator dlh = project.getTaskIterator();

				dlh.reset();
				while (dlh.hasNext()) {
					Task task = (Task) (dlh.next());
					// The tasks whose effort is compared are those with labor assignments, plus,
					// in tracking mode 1, those with subtasks.
					if (project.getTrackingMode() == 1 && task.hasSubtasks()) {
						taskMap.put(new Long(task.getInternalId()), task);
						continue;
					}
					ExtIterator assignIter = task.getLaborAssignments();

					assignIter.reset();
					if (assignIter.hasNext()) {
						taskMap.put(new Long(task.getInternalId()), task);
					}
				}

				UpdateTimesheetRemaining updateObj = new UpdateTimesheetRemaining();
				updateObj.projectId = project.getInternalId();
				updateObj.remainingEstimate = -1.0;

				// Assignment rows with a remaining effort of 0 or more are compared with the
				// summed effort. For example, remaining 10 against 8 + 4 = 12 resets the estimate
				// for that task and resource.
				String whereClause = "WHERE " + AssignmentTableDef.projectId.getFullName(dbMetaData) + " = " + project.getInternalId() + //$NON-NLS-1$ //$NON-NLS-2$
						" AND " + AssignmentTableDef.remainingEffort.getFullName(dbMetaData) + " >= 0.0"; //$NON-NLS-1$ //$NON-NLS-2$

				SimpleAssignment simpleAss = new SimpleAssignment();
				ResultSet resultSet = null;

				try {
					resultSet = simpleAss.select(database, whereClause, null);
					while (resultSet.next()) {
						simpleAss.loadFromResultSet(resultSet, dbMetaData, null);

						Task task = (Task) (taskMap.get(new Long(simpleAss.taskId)));

						// reset the remaining estimate where the assigned effort has changed
						if (task != null && sumAssignedEffort(task, simpleAss.resourceId) != simpleAss.remaining) {
							updateObj.taskId = simpleAss.taskId;
							updateObj.resourceId = simpleAss.resourceId;

							updateObj.update(database, sessionData, null, false);
						}
					}
				} catch (Exception e) {
					throw ExtException.wrap(e, "Failed during ProjectProcessor.updateTimesheetTable."); //$NON-NLS-1$
				} finally {
					PersistentObject.close(resultSet);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Timesheet row keyed by project, task and resource, used to write a remaining estimate that
	 * defaults to -1.
	 */
	public static class UpdateTimesheetRemaining extends PersistentObject {
		public long projectId;
		public long taskId;
		public long resourceId;
		public double remainingEstimate = -1.0;

		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			projectId = processColumn(pcc, TimesheetTableDef.projectIdCol, projectId, /* primary= */
			true);
			taskId = processColumn(pcc, TimesheetTableDef.taskIdCol, taskId, /* primary= */
			true);
			resourceId = processColumn(pcc, TimesheetTableDef.resourceIdCol, resourceId, /* primary= */
			true);
			remainingEstimate = processColumn(pcc, TimesheetTableDef.remainingEstimateCol, remainingEstimate, false);
		}
	}

	/**
	 * Timesheet row keyed by project alone, used to write a remaining estimate that defaults to
	 * -1.
	 */
	public static class UpdateProjectTimesheetRemaining extends PersistentObject {
		public long projectId;
		public double remainingEstimate = -1.0;

		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			projectId = processColumn(pcc, TimesheetTableDef.projectIdCol, projectId, /* primary= */
			true);
			remainingEstimate = processColumn(pcc, TimesheetTableDef.remainingEstimateCol, remainingEstimate, false);
		}
	}

	/**
	 * Project row that maps the internal id with the previous and the current publish date.
	 */
	public static class PublishDateProject extends PersistentObject {
		public long internalId = 0L;
		public Date prevPublishDate = null;
		public Date publishDate = null;

		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			internalId = processColumn(pcc, ProjectTableDef.internalIdCol, internalId, /* primary= */
			true);
			prevPublishDate = processColumnWithDST(pcc, ProjectTableDef.prevPublishDateCol, prevPublishDate, false);
			publishDate = processColumnWithDST(pcc, ProjectTableDef.publishDateCol, publishDate, false);
		}
	}

	/**
	 * Assignment row keyed by project, task and resource with its remaining effort, which is -1
	 * until a row is loaded.
	 */
	public static class SimpleAssignment extends PersistentObject {
		public long projectId;
		public long taskId;
		public long resourceId;
		public double remaining = -1.0;

		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			projectId = processColumn(pcc, AssignmentTableDef.projectId, projectId, /* primary= */
			true);
			taskId = processColumn(pcc, AssignmentTableDef.taskId, taskId, /* primary= */
			true);
			resourceId = processColumn(pcc, AssignmentTableDef.resourceId, resourceId, /* primary= */
			true);
			remaining = processColumn(pcc, AssignmentTableDef.remainingEffort, remaining, false);
		}
	}

	/**
	 * Work-package row reduced to its internal id and version.
	 */
	public static class SimpleWorkPackage extends PersistentObject {
		public long internalId;
		public int version;

		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			internalId = processColumn(pcc, WorkPackageTableDef.internalIdColumn, internalId, /* primary= */
			true);
			version = processColumn(pcc, WorkPackageTableDef.versionColumn, version, /* primary= */
			true);
		}
	}

}
