/*
 * Moves labor resources and resource requests between client and database. A labor resource is
 * made of a person record, a versioned base resource record and a personal data record.
 * Client-side methods write a header and arguments to a ServletConnection and read the reply. The
 * matching do* methods read the same values in the same order, run one database transaction,
 * commit or roll back in a finally block, then answer "basicSuccess" plus any result. Locks live
 * in a lock column of each record and are cleared only for the person who holds them, and saves
 * also keep the per-task job class and skill summary rows in step.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.DynamicPersistentObject;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.framework.BaseUser;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.GenerationNumberProcessor;
import com.selsaza.psnext.framework.OrgOrgTable;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.PublishedResInfo;
import com.selsaza.psnext.framework.ResourceProfileTableDef;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.projectplanner.JobClassInTask;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ResInTask;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.projectplanner.SkillInTask;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.UsedInTask;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.SqlListBuilder;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;
import com.selsaza.psnext.workflow.WorkFlowInfoProvider;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import unnamed.SandboxEvent;
import unnamed.TriggerRegistry;

/**
 * Holds only static methods. The only shared field is the resource bundle, and the lock and load
 * handlers are synchronized on the class so they run one at a time in this JVM.
 */
public class ResourceProcessor {
	/**
	 * Resource Bundle
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("resourcemgr.ResourceProcessor");

	/**
	 * Loads every labor resource that matches the optional extra condition into the sandbox.
	 * Published resources go into the published list and all others into the working list.
	 */
	public static void loadResources(Database db, Sandbox sb, String whereText) throws ExtException {
		// Join with the person and personal data tables
		DBMetaData meta = db.getMetaData();
		// The where clause joins base resource, person and personal data rows on the person id. It
		// keeps only ids above -100, so the base resource row with id -100, which purges and
		// deletes write their generation number into, is never loaded as a resource.
		String query = "WHERE " + BaseLaborResourceTable.idColumn.getFullName(meta) + " = " 
			+ PersonTable.idColumn.getFullName(meta) 
			+ " AND " + PersonalResDataTable.idColumn.getFullName(meta) + " = " + PersonTable.idColumn.getFullName(meta)
			+ " AND " + BaseLaborResourceTable.idColumn.getFullName(meta)
			+ " > " + (-100L);
		// whereText is appended after AND, so it must be a bare condition without its own WHERE
		// keyword; null adds nothing.
		if (whereText != null) {
			query += " AND " + whereText;
		}
        ResultSet rs = null;
		try {
			LaborResource lrTemplate = new LaborResource();
			rs = lrTemplate.select(db, query, null);
			// One timestamp is taken for the whole load so every resource is refreshed against the
			// same instant.
			long currentTime = Util.getCurrentTime();
			while (rs.next()) {
				LaborResource lr = new LaborResource();
				lr.loadFromResultSet(rs, db.getMetaData(), null);
				// Rows come straight from the database, so each object is marked as matching its
				// stored row (state 1) before it joins the sandbox.
				lr.setDBstate(1);
				lr.setSandbox(sb);
				lr.refresh(currentTime);
				// addOrReplace keeps one entry for a published resource loaded twice, while
				// working copies are appended without that check.
				if (lr.isPublished()) {
					sb.getPublishedResources().addOrReplace((OrganizedPO) lr);
				} else {
					sb.getWorkingList().add((OrganizedPO) lr);
				}
			}
		} catch (Throwable e) {
			throw ExtException.wrap(e, "Failed during ResourceProcessor.doLoadResources");
		} finally {
			// The result set is closed on every path, including when a row fails to load and the
			// error is wrapped.
			PersistentObject.close(rs);
		}
	}

	/**
	 * Asks the server to clear the lock on all three records of the resource. The server clears
	 * only locks held by the person id sent here, so a lock owned by someone else stays set.
	 * Header, resource id and person id must be written in the order doUnlockLaborResource reads
	 * them.
	 */
	public static void unlockLaborResource(DBReqHeader header, SessionData sData, long internalId) throws ExtException {
		try {
			ServletConnection servletConn = new ServletConnection(sData, "unlockLaborResource");
			servletConn.getRequestStream().writeObject(header);
			servletConn.getRequestStream().writeLong(internalId);
			servletConn.getRequestStream().writeLong(sData.getInternalPersonID());
			servletConn.closeRequest();
			// Opening the response waits for the server to finish; the reply itself is not used.
			servletConn.getResponseReader();
			servletConn.closeResponse();
		} catch (Throwable e) {
			throw ExtException.wrap(e,"Failure in unlockLaborResource");
		}
	}

	/**
	 * Uses the same request layout as unlockLaborResource and is handled by
	 * doUnlockResourceRequest against the request's lock column.
	 */
	public static void unlockResourceRequest(DBReqHeader header, SessionData sData, long requestId) throws ExtException {
		try {
			ServletConnection servletConn = new ServletConnection(sData, "unlockResourceRequest");
			servletConn.getRequestStream().writeObject(header);
			servletConn.getRequestStream().writeLong(requestId);
			servletConn.getRequestStream().writeLong(sData.getInternalPersonID());
			servletConn.closeRequest();
			servletConn.getResponseReader();
			servletConn.closeResponse();
		} catch (Throwable e) {
			throw ExtException.wrap(e, "Failure in unlockResourceRequest");
		}
	}

	/**
	 * Locks by the person internal id and rebinds the result into the sandbox the given resource
	 * already belongs to.
	 */
	public static LaborResource lockLaborResourceForResource(DBReqHeader header, SessionData sData, LaborResource lr) throws ExtException {
		return lockLaborResource(header, sData, lr.getPersonInternalId(), lr.getSandbox());
    }

	/**
	 * Returns the server's copy of the resource with its parts attached to the sandbox. Returns
	 * null when the server sent nothing or when the person, base resource or personal data is
	 * missing. doLockLaborResource sends back the loaded parts even after it rolled back because a
	 * part was not locked by the caller.
	 */
	public static LaborResource lockLaborResource(DBReqHeader header, SessionData sData, long internalId, Sandbox sb) throws ExtException {
		try {
			ServletConnection servletConn = new ServletConnection(sData, "lockLaborResource");
			// No person id is sent here; the server tests each part's lock against the session
			// data of the request.
			servletConn.getRequestStream().writeObject(header);
			servletConn.getRequestStream().writeLong(internalId);
			servletConn.closeRequest();
			servletConn.getResponseReader();
			// The reply is a single serialized LaborResource, which may be null.
			LaborResource lr = (LaborResource) servletConn.getResponseStream().readObject();
			servletConn.closeResponse();
			if (lr == null)
				return lr;

			// Initialize the local labor resource object from the Sandbox
			lr.setSandbox(sb);
			// Parts are rebuilt in order: the person from the sandbox first, then the base
			// resource's references, then the personal data. Each step returns null if its part is
			// absent.
			if (lr.getPerson() == null)
				return null;
			lr.getPerson().initFromSandbox(sb, Util.getCurrentTime());
			if (lr.getBaseResource() == null)
				return null;
			lr.getBaseResource().restoreReferences();
			if (lr.getPersonalData() != null)
				lr.getPersonalData().applySandbox(sb);
			else
				return null;
			return lr;
		} catch (Throwable e) {
			throw ExtException.wrap(e,"Failure in lockLaborResource");
		}
	}

	/**
	 * Locks only the published copy of each id.
	 */
	public static HashMap lockLaborResources(DBReqHeader header, SessionData sData, LinkedNodeList allIds, Sandbox sb) throws ExtException {
		return lockLaborResourcesWithOption(header, sData, allIds, sb, false);
	}

	@SuppressWarnings("unchecked")
	public static HashMap lockLaborResourcesWithOption(DBReqHeader header, SessionData sData, LinkedNodeList allIds, Sandbox sb, boolean bothVersions) throws ExtException {
		try {
			ServletConnection servletConn = new ServletConnection(sData,"lockLaborResources");
			servletConn.getRequestStream().writeObject(header);
			// The flag is written before the ids because doLockLaborResources reads it first.
			servletConn.getRequestStream().writeBoolean(bothVersions);
			Long lId;
			ExtIterator it = allIds.extIterator();
			it.reset();
			while (it.hasNext())
			{
				lId = (Long) it.next();
				servletConn.getRequestStream().writeLong(lId);
			}
			// -1 ends the list for the server loop, which stops at the first id not above zero. An
			// id of 0 in the list would therefore also end it early.
			servletConn.getRequestStream().writeLong(-1);
			servletConn.closeRequest();
			servletConn.getResponseReader();
			HashMap map = new HashMap();
			// The reply is a LinkedNodeList of LaborResource objects; a null list yields an empty
			// map.
			LinkedNodeList lockedResources = (LinkedNodeList) servletConn.getResponseStream().readObject();
			servletConn.closeResponse();

			if (lockedResources != null) {
				long currentTime = Util.getCurrentTime();
				ExtIterator iterator = lockedResources.extIterator();
				iterator.reset();
				while (iterator.hasNext()) {
					LaborResource aLr = (LaborResource) iterator.next();

					// Initialize the local labor resource object from the
					// Sandbox
					aLr.setSandbox(sb);
					// A resource lacking a person, base resource or personal data is left out of
					// the map rather than failing the whole batch.
					if (aLr.getPerson() == null) {
						continue;
					}
					aLr.getPerson().initFromSandbox(sb, currentTime);
					if (aLr.getBaseResource() == null) {
						continue;
					}
					aLr.getBaseResource().restoreReferences();
					if (aLr.getPersonalData() == null) {
						continue;
					}
					aLr.getPersonalData().applySandbox(sb);

					// A published copy and a working copy of the same person get opposite signs,
					// so neither replaces the other.
					if (aLr.isPublished())
						map.put(new Long(-aLr.getPersonInternalId()), aLr);
					else
						map.put(new Long(aLr.getPersonInternalId()), aLr);
				}
			}
			return map;
		} catch (Throwable e) {
			throw ExtException.wrap(e,"Failure in lockLaborResources");
		}
	}

	/**
	 * Saves a resource on a worker thread and, on failure, asks whether to retry, calling itself
	 * again for each retry. Returns true after a successful save and false when the user cancels.
	 * Throws when the session is not interactive.
	 */
	public static boolean saveLaborResourceWithRetry(LaborResource lr, boolean interactive) throws Throwable {
		lr.prepareForSerialization();
		lr.setInternalLock(0);
		WorkerThreadManager wtm = new WorkerThreadManager(5000, lr, null, null) {
			@Override
			public Object doWork(WorkerThreadManager caller) {
				caller.setStatusMessage(resourceBundle.getString("Saving_"));

				try {
					LaborResource lr = (LaborResource) this.getFirstParam();
					ResourceProcessor.saveLaborResource(Client.getDBReqHeader(), Client.getSessionData(), lr);
					// Delayed-save changes are committed only after the server accepted the
					// resource, so a failed save leaves them pending.
					if (lr.getDelayedSave() != null) {
						lr.getDelayedSave().commit();
					}
				} catch (Throwable e) {
					ErrorProcessing.report(e);
					return (new Boolean(false));
				}
				if (Thread.interrupted())
					return (new Boolean(false));
				return (new Boolean(true));
			}
		};
		// State and name are captured before the save because saveLaborResource may rename the
		// resource to make it unique. The comparisons below report such changes to the user.
		int origState = lr.getState();
		String origName = lr.getResourceName();
		boolean success;
		LinkedNodeList changedResources = new LinkedNodeList();
		// Workflow providers touched by the delayed save are gathered before the worker runs, so
		// their states can be refreshed after a successful save.
		if(lr.getDelayedSave() != null && lr.getDelayedSave().getUndoList() != null)
			lr.getDelayedSave().collectWorkFlowProviders(changedResources, 1L);

		wtm.executeDefault();
		// A cancelled worker counts as a failure even if it produced a result.
		success = !wtm.isCancelled() && ((Boolean) wtm.getResult()).booleanValue();

		if (success) {
			boolean bDifferentState = (lr.getState() != origState);
			boolean bDifferentName = (lr.getResourceName().compareTo(origName) != 0);

			// There are three message variants: both changed, only the state changed, only the
			// name changed. Each has its own suppression key so the user can silence them
			// separately. If "Smith" became "Smith_0" with the state unchanged, only the third
			// message shows, with "Smith" and "Smith_0" as its arguments.
			if (bDifferentState && bDifferentName) {
				String msgFormat = resourceBundle.getString("This_resource_was_saved_but");
				Object obj[] = new Object[4];
				obj[0] = new Integer(origState);
				obj[1] = new Integer(lr.getState());
				obj[2] = origName;
				obj[3] = lr.getResourceName();
				String msg = MessageFormat.format(msgFormat, obj);
				ScrollableMsgDlg.showMessage(
						Client.getParentComponent(),
						msg,
						resourceBundle.getString("PSNext"),
						2,
						interactive,
						resourceBundle.getString("Suppress_subsequent_warnings"),
						"dlgResChangedDueToDups");
			}
			else if (bDifferentState) {
				String msgFormat = resourceBundle.getString("This_resource_was_saved_but1");
				Object obj[] = new Object[2];
				obj[0] = new Integer(origState);
				obj[1] = new Integer(lr.getState());
				String msg = MessageFormat.format(msgFormat, obj);
				ScrollableMsgDlg.showMessage(
						Client.getParentComponent(),
						msg,
						resourceBundle.getString("PSNext"),
						2,
						interactive,
						resourceBundle.getString("Suppress_subsequent_warnings"),
						"dlgResChangedDueToDups1");
			}
			else if (bDifferentName) {
				String msgFormat = resourceBundle.getString("This_resource_was_saved_but2");
				Object obj[] = new Object[2];
				obj[0] = origName;
				obj[1] = lr.getResourceName();
				String msg = MessageFormat.format(msgFormat, obj);
				ScrollableMsgDlg.showMessage(
						Client.getParentComponent(),
						msg,
						resourceBundle.getString("PSNext"),
						2,
						interactive,
						resourceBundle.getString("Suppress_subsequent_warnings"),
						"dlgResChangedDueToDups2");
			}
			// After a successful save the local object again matches the database.
			lr.setDBstate(1);

			// The providers collected before the save are refreshed now that the resource is
			// stored.
			WorkFlowInfoProvider.Utilities.refreshStates(Util.getCurrentSandbox(), changedResources, 1L, 19);

			return true;
		}
		else {
			String msg = resourceBundle.getString("Would_you_like_to_try_saving");
			Object opts[] = new Object[] { resourceBundle.getString("Retry"), resourceBundle.getString("Cancel") };
			// Retry is option index 0, which equals JOptionPane.YES_OPTION, so choosing it repeats
			// the whole save, worker thread included.
			if (Util.isInteractive()) {
				int res = JOptionPane.showOptionDialog(
						Client.getParentComponent(),
						msg,
						resourceBundle.getString("Resource_Save_Error"),
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.ERROR_MESSAGE,
						null,
						opts,
						opts[0]);
				if (res == JOptionPane.YES_OPTION) {
					return saveLaborResourceWithRetry(lr, interactive);
				}
				else
					return false;
			}
			else
				throw new ExtException("Unable to save resource.");
		}
	}

	/**
	 * Runs on the calling thread. It first makes the name and the accounting type unique, then
	 * sends the resource and applies the server's generation id and end time to the local copy.
	 */
	public static void saveLaborResource(DBReqHeader header, SessionData sData, LaborResource lr) throws ExtException {
		try {
			// Check for unique name and update as necessary
			String origName = lr.getResourceName();
			int newNameNum = 0;
			// Suffixes count up from 0 and are always appended to the name the resource had on
			// entry. If "Smith" and "Smith_0" are taken, the tries are "Smith_0" and then
			// "Smith_1", never "Smith_0_1".
			while ( !Person.isNameUnique(lr.getResourceName(), lr.getInternalId()) ) {
				String newName = origName + "_" + newNameNum++;
				lr.setResourceName(newName);
			}
			// Make sure personId is unique
			BaseLaborResource base = lr.getBaseResource();
			// The accounting type goes up by one until isPersonIdUnique accepts it for this
			// resource's internal id.
			while ( !BaseLaborResource.isPersonIdUnique(base.getAccountingType(), lr.getInternalId()) ) {
				base.setAccountingType(base.getAccountingType() + 1);
			}
			ServletConnection servletConn = new ServletConnection(sData, "saveLaborResource");
			// The person is fetched before the send so its organization fields can be compared
			// after the reply.
			Person p = lr.getPerson();
			servletConn.getRequestStream().writeObject(header);
			servletConn.getRequestStream().writeObject(lr);
			servletConn.closeRequest();
			servletConn.getResponseReader();
			// The reply holds the generation id first and then the end time, matching what
			// doSaveLaborResource writes.
			long id = servletConn.getResponseStream().readLong();
			long endTime = servletConn.getResponseStream().readLong();
			servletConn.closeResponse();
			// The server assigns a generation id only to writable resources and sends -1 for
			// others, which is ignored here.
			if (lr.isWritable()) {
				lr.setInternalId(id);
			}
			// When the organization changed since the lock, the org table is updated and
			// lockedOrganizationId catches up, so a second save does not repeat the update.
			if (p.lockedOrganizationId != p.getOrganizationId()) {
				OrgOrgTable.updateOrgOrg(p.getPersonId(), p.getOrganizationId());
				p.lockedOrganizationId = p.getOrganizationId();
				p.updateCurrentSlotRange(endTime);
			}
			// Published resources trigger a sandbox event of type 2 so that listeners see the
			// saved resource.
			if (lr.isPublished()) {
				Sandbox sb = Util.getCurrentSandbox();
				sb.getEventQueue().post(SandboxEvent.create(2, sb, lr));
			}

		}catch (Throwable e){
			throw ExtException.wrap(e,"Failure in saveLaborResource");
		}
	}

	/**
	 * Only resources locked by this user or still new (state 2) get the question. Returns true
	 * when nothing was asked, when the user saved successfully, or when the user declined to save.
	 * Returns false when the user cancelled, the save failed or an error occurred.
	 */
	public static boolean promptSaveOnExit(Sandbox sb, LaborResource lr) {
		if (lr != null) {
			if (lr.isLockedByCurrentUser() || lr.getDBstate() == 2) {
				try {
					int answer = MessageDialog.showAlertConfirm(getSaveChangesMessage(lr));
					if (answer == JOptionPane.YES_OPTION)
						return saveLaborResourceWithRetry(lr, false);
					else if (answer == JOptionPane.NO_OPTION) {
						// Declining removes a new resource from the working list and discards any
						// other resource except one in state 4. It then falls through to return
						// true.
						if (lr.getDBstate() == 2)
							sb.getWorkingList().remove((OrganizedPO) lr);
						else if (lr.getDBstate() != 4)
							sb.discard(lr);
					}
					else
						return false;
				} catch (Throwable e) {
					ErrorProcessing.reportWithContext(e, "Problems saving resource on exit");
					return false;
				}
			}
		}

		// We fall through to here to only if question not presented
		return true;
	}

	/**
	 * The resource name is the single argument of the bundle's message pattern.
	 */
	public static String getSaveChangesMessage(LaborResource lr) {
		return MessageFormat.format(resourceBundle.getString("Save_changes_to"), lr.getResourceName());

	}

	/** Saves the request (after its state was changed). */
	public static boolean apply(ResourceRequest rr, boolean interactive) throws ExtException {
		return saveResourceRequestWithRetry(rr, interactive);
	}

	/** Saves (submits) the request; false when it could not be saved yet. */
	public static boolean submit(ResourceRequest rr, boolean interactive) throws ExtException {
		return saveResourceRequestWithRetry(rr, interactive);
	}

	public static boolean saveRequest(ResourceRequest rr, boolean interactive) throws ExtException {
		// Same save path as apply and submit.
		return saveResourceRequestWithRetry(rr, interactive);
	}

	/**
	 * Marks the request for insert or update, adjusts its state and saves it on a worker thread,
	 * offering a retry on failure much like saveLaborResourceWithRetry. Returns true on success
	 * and false when the user declines to retry. Throws when the session is not interactive.
	 */
	public static boolean saveResourceRequestWithRetry(ResourceRequest rr, boolean interactive) throws ExtException {
		rr.prepareForSerialization();
		if (interactive) {
			// Only interactive saves set the lock value to 0; other callers send the lock value
			// the request already has.
			rr.setInternalLock(0);
		}
		// A new request (state 2) stays an insert and anything else is sent as an update (state
		// 3); doSaveResourceRequest branches on this value.
		if (rr.getDBstate() != 2) {
			rr.setDBstate(3);
		}

        //	Adjust the state when the managed request flag is set
    	Sandbox sandbox = Util.getCurrentSandbox();
    	
		// Field provider 5 of the field sandbox supplies a boolean. When it is set, request state
		// 2 becomes 3 and state 0 becomes 1 before the save. Null field data leaves the state
		// alone.
		FieldBooleanData data = (FieldBooleanData)FieldSandboxUtilities.findProvider(sandbox.getFieldSandbox(), 5).getFieldData(sandbox);
		if (data != null && data.getValue()) {
        	if (rr.getState() == 2) {		
        		rr.setState(3);
        	}
        	else if (rr.getState() == 0) {
        		rr.setState(1);
        	}
        }
		
		// State 8 becomes 2 only after the flag check, so the same call does not move it on to 3.
		if (rr.getState() == 8) {
			rr.setState(2);
		}

		WorkerThreadManager wtm = new WorkerThreadManager(5000, rr, null, null) {
			@Override
			public Object doWork(WorkerThreadManager caller) {
				caller.setStatusMessage(resourceBundle.getString("Saving_Contract"));
				try {
					ResourceRequest rr = (ResourceRequest) this.getFirstParam();
					ResourceProcessor.saveResourceRequest(Client.getDBReqHeader(), Client.getSessionData(), rr);
				} catch (Throwable e) {
					ErrorProcessing.report(e);
					return (new Boolean(false));
				}
				if (Thread.interrupted())
					return (new Boolean(false));
				return (new Boolean(true));
			}
		};
		boolean success;
		wtm.executeDefault();
		success = !wtm.isCancelled() && ((Boolean) wtm.getResult()).booleanValue();
		if (success) {
			rr.setDBstate(1);
			
			// update priority only after a successful save
			rr.setPriority(rr.getState());
			return true;
		}
		else {
			String msg = resourceBundle.getString("Would_you_like_to_try_saving");
			Object opts[] = new Object[] { resourceBundle.getString("Retry"), resourceBundle.getString("Cancel") };
			if (Util.isInteractive()) {
				int res = JOptionPane.showOptionDialog(
						Client.getParentComponent(),
						msg,
						resourceBundle.getString("Selsaza_PSNext"),
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.ERROR_MESSAGE,
						null,
						opts,
						opts[0]);
				if (res == JOptionPane.YES_OPTION) {
					return saveResourceRequestWithRetry(rr, interactive);
				}
				else
					return false;
			}
			else
				throw new ExtException("Unable to save resource request.");
		}
	}

	/**
	 * Sends the request and keeps the generation number the server returns. The server returns -1
	 * when the request is not valid.
	 */
	public static void saveResourceRequest(DBReqHeader header, SessionData sData, ResourceRequest rr) throws ExtException {
		try {
			ServletConnection servletConn = new ServletConnection(sData, "saveResourceRequest");
			servletConn.getRequestStream().writeObject(header);
			servletConn.getRequestStream().writeObject(rr);
			servletConn.closeRequest();
			servletConn.getResponseReader();
			long id = servletConn.getResponseStream().readLong();
			servletConn.closeResponse();
			// Only a valid request takes the returned value, matching the server, which allocates
			// a number only for valid requests.
			if (rr.isValid()) {
				rr.setGenerationNum(id);
			}
		} catch (Throwable e) {
			throw ExtException.wrap(e,"Failure in saveResourceRequest");
		}
	}

	// Process any changes in the job class and skill summaries
	// of a list of labor resources
	@SuppressWarnings("unchecked")
	public static void updateResourceSummaries(LinkedNodeList lrs) throws ExtException {
		// Only working copies (version 0) are considered. A resource counts as changed when its
		// current job classification differs from the stored id or when its skill lists differ.
		// Each changed resource is refreshed once in the sandbox and then passed to the matching
		// summary update.
		List jobClasses = new ArrayList();
		List skills = new ArrayList();
		LinkedNodeList changedList = new LinkedNodeList();
		Sandbox sb = Util.getCurrentSandbox();
		for (Iterator it = lrs.iterator(); it.hasNext();) {
			LaborResource lr = (LaborResource) it.next();

			if (lr.getVersion() != 0) {
				continue;
			}
			boolean jcChanged = false;

			// check job classes
			if (lr.getBaseResource().getJobClassification().getInternalId() != lr.getBaseResource().getJobClassificationId()) {
				jobClasses.add(lr);
				jcChanged = true;
				changedList.add(lr);
			}

			// check skills changes
			List saved;
			List current;
			// Common ids are removed pairwise from both lists. For example, saved [1, 2, 3] and
			// current [2, 3, 4] leave saved [1] to remove and current [4] to add; identical lists
			// end empty and the resource is skipped for skills.
			saved = lr.getBaseResource().getSavedSkillIdList();
			current = lr.getBaseResource().getSkillIdList();

			// now, remove common entries from list
			for (Iterator it1 = saved.iterator(); it1.hasNext();) {
				Object toMatch = it1.next();
				for (Iterator it2 = current.iterator(); it2.hasNext();) {
					Object aValue = it2.next();
					if (toMatch.equals(aValue)) {
						it1.remove();
						it2.remove();
						break;
					}
				}
			}
			// "saved" is now the list to remove, "current" is the
			// list to add

			if (saved.isEmpty() && current.isEmpty()) {
				continue;
			}
			skills.add(lr);

			// No point in adding to the list twice, so if it was already added
			// because the job class changed, then skip this next part
			if (jcChanged == false) {
				// changedList gets each resource at most once, even when both its job class and
				// its skills changed.
				changedList.add(lr);
			}
		}

		// Nothing changed, so the summary tables need no update
		if (changedList.isEmpty()) {
			return;
		}

		// The sandbox is refreshed before the summaries are rebuilt, and each listener event fires
		// only after its summary update.
		sb.refreshResources(changedList.extIterator());

		if (jobClasses.isEmpty() == false) {
			updateJobClassSummaries(sb, jobClasses, false);
			sb.fireJobClassificationsChanged();
		}
		if (skills.isEmpty() == false) {
			updateSkillSummaries(sb, skills, false);
			sb.fireSkillsChanged();
		}
	}

	// Update the job class summaries for a list of resources.
	// A task shared by several resources of the list is processed only once.
	@SuppressWarnings("unchecked")
	public static void updateJobClassSummaries(Sandbox sb, List myLRs, boolean isServer) {
		// For each resource, walks every task its hash reports and collects, per task, the job
		// class ids used before (saved) and now (current) across all assignments. It applies the
		// difference to the JobClassInTask rows and writes them all at the end with saveAll. An
		// ExtException is reported to the user and passed to Verify.fail instead of being thrown.
		try {
			JobClassInTask jcit = new JobClassInTask();
			// Iterate over the list of labor resources I am responsible for
			HashSet tasksDone = new HashSet();
			boolean first = true;
			HashSet saved = new HashSet();
			HashSet current = new HashSet();
			for (Iterator it2 = myLRs.iterator(); it2.hasNext();) {
				LaborResource lr = (LaborResource) it2.next();
				ExtIterator it1 = lr.getHash(sb).allTasks(0);
				it1.reset();
				while (it1.hasNext()) {
					Task task = (Task) it1.next();
					// Tasks already handled for an earlier resource are skipped. The check is off
					// for the first resource, and tasks are recorded only while more resources
					// follow, since no later resource would look them up.
					if (!first && tasksDone.contains(task)) {
						continue;
					}
					if (it2.hasNext()) {
						tasksDone.add(task);
					}
					saved.clear();
					current.clear();
					ExtIterator it3 = task.getAssignmentIterator();
					it3.reset();
					while (it3.hasNext()) {
						LaborAssignment asgmt = (LaborAssignment) it3.next();
						LaborResource asgmtLr = (LaborResource) asgmt.getResource();
						// An assignment without a resource adds its job class to both sets, so the
						// class is neither added nor removed. If a resource moved from class 5 to
						// 6 and an unassigned assignment has class 5, saved {5} and current {5, 6}
						// only add 6.
						if (asgmtLr == null) {
							JobClassification jc = asgmt.getAssignedJobClassification();
							if (jc != null) {
								long id = jc.getInternalId();
								saved.add(new Long(id));
								current.add(new Long(id));
							}
						}
						else {
							boolean isCurrentResource = false;
							// On the server, an assignment by a resource in the list adds its old
							// id to saved but nothing to current, so that resource's job class is
							// taken off the task.
							if (isServer) {
								for (Iterator it4 = myLRs.iterator(); it4.hasNext();) {
									LaborResource currentLR = (LaborResource) it4.next();
									if (asgmtLr.getInternalId() == currentLR.getInternalId()) {
										isCurrentResource = true;
										break;
									}
								}
							}

							// The stored id is the value before the change and
							// getJobClassification() gives the current one; their difference is
							// what applySummaryChanges writes.
							saved.add(new Long(asgmtLr.getBaseResource().getJobClassificationId()));
							if (!isCurrentResource) {
								current.add(new Long(asgmtLr.getBaseResource().getJobClassification().getInternalId()));
							}
						}
					}
					applySummaryChanges(task, saved, current, jcit);
				}
				first = false;

				// The resource's category id is reset only after all its tasks used the stored
				// value above.
				lr.getBaseResource().resetCategoryId();
			}

			// And finally, we have to update the remaining summary table
			jcit.saveAll();
		} catch (ExtException e) {
			ErrorProcessing.reportMessage("Unexpected problems updating Job Class summaries.\n"
					+ "Job Class reports which use this data may be inaccurate until the associated projects are republished.");
			Verify.fail(e, "Update JobClassInTask problems.");
		}
	}

	// Update the skill summaries for a list of resources.
	// See the notes above for updateJobClassSummaries
	@SuppressWarnings("unchecked")
	public static void updateSkillSummaries(Sandbox sb, List myLRs, boolean isServer) {
		// Follows the same walk as updateJobClassSummaries. Each assignment can carry several
		// skills, so the sets are filled from skill lists and the changes go to SkillInTask rows.
		try {
			SkillInTask sit = new SkillInTask();
			// Iterate over the list of labor resources I am responsible for
			HashSet tasksDone = new HashSet();
			boolean first = true;
			HashSet saved = new HashSet();
			HashSet current = new HashSet();
			for (Iterator it2 = myLRs.iterator(); it2.hasNext();) {
				LaborResource lr = (LaborResource) it2.next();
				ExtIterator it1 = lr.getHash(sb).allTasks(0);
				it1.reset();
				while (it1.hasNext()) {
					Task task = (Task) it1.next();
					if (!first && tasksDone.contains(task)) {
						continue;
					}
					if (it2.hasNext()) {
						tasksDone.add(task);
					}
					saved.clear();
					current.clear();
					ExtIterator it3 = task.getAssignmentIterator();
					it3.reset();
					while (it3.hasNext()) {
						LaborAssignment asgmt = (LaborAssignment) it3.next();
						LaborResource asgmtLr = (LaborResource) asgmt.getResource();
						if (asgmtLr == null) {
							// An unassigned assignment adds each of its skills to both sets, so
							// those skills stay on the task.
							for (Iterator it4 = asgmt.getSkills().iterator(); it4.hasNext();) {
								Skill skill = (Skill) it4.next();
								saved.add(new Long(skill.getInternalId()));
								current.add(new Long(skill.getInternalId()));
							}
						}
						else {
							boolean isCurrentResource = false;
							if (isServer) {
								for (Iterator it5 = myLRs.iterator(); it5.hasNext();) {
									LaborResource currentLR = (LaborResource) it5.next();
									if (asgmtLr.getInternalId() == currentLR.getInternalId()) {
										isCurrentResource = true;
										break;
									}
								}
							}

							// The assigned resource's old skill ids go into saved and its current
							// ones into current. On the server, a resource in the list adds only
							// old ids, so its skills are removed from the task.
							asgmtLr.getBaseResource().collectSavedSkillIds(saved);
							if (!isCurrentResource) {
								asgmtLr.getBaseResource().collectSkillIds(current);
							}
						}
					}
					applySummaryChanges(task, saved, current, sit);
				}
				first = false;

				// The resource's skill ids are saved only after all its tasks were processed,
				// since the code above reads the earlier values.
				lr.getBaseResource().saveSkillIds();
			}

			// And finally, we have to update the remaining summary table
			sit.saveAll();
		} catch (ExtException e) {
			ErrorProcessing.reportMessage("Unexpected problems updating Skill summaries.\n"
					+ "Skill reports which use this data may be inaccurate until the associated projects are republished.");
			Verify.fail(e, "Update JobClassInTask problems.");
		}
	}

	/**
	 * Applies a before/after set difference to the summary rows of one task, changing both sets in
	 * place. For example, saved {5, 7} and current {7, 9} become saved {5} and current {9}, so id
	 * 5 is removed from this task's rows and id 9 is added. Equal sets change nothing.
	 */
	private static void applySummaryChanges(Task task, HashSet saved, HashSet current, UsedInTask usedInTask) throws ExtException {
		// now, remove common entries from saved list
		for (Iterator it1 = saved.iterator(); it1.hasNext();) {
			Object toMatch = it1.next();
			for (Iterator it2 = current.iterator(); it2.hasNext();) {
				Object aValue = it2.next();
				if (toMatch.equals(aValue)) {
					it1.remove();
					it2.remove();
					break;
				}
			}
		}
		// "saved" is now the list to remove, "current" is the list to add
		if (!saved.isEmpty() || !current.isEmpty()) {
			Project proj = task.getProject();
			// Find the parent task's internal id or default to 0
			long parent = 0;
			// A top-level task has no parent and is written with parent id 0.
			Task parentTask = task.getParentTask();
			if (parentTask != null) {
				parent = parentTask.getInternalId();
			}

			for (Iterator it1 = saved.iterator(); it1.hasNext();) {
				Long id = (Long) it1.next();
				// Rows are found or created per project id, project version and object id, so
				// removal and addition for one object touch the same row.
				usedInTask.getOrCreate(proj.getInternalId(), proj.getVersion(), id.longValue())
						.removeObject(id.longValue(), parent, task.getInternalId());
			}

			for (Iterator it2 = current.iterator(); it2.hasNext();) {
				Long id = (Long) it2.next();
				usedInTask.getOrCreate(proj.getInternalId(), proj.getVersion(), id.longValue())
						.addObject(id.longValue(), parent, task.getInternalId());
			}
		}
	}

	/**
	 * Saves several resources in one server call, then updates their job class and skill summaries
	 * and marks each as stored. Every writable resource receives the single generation id the
	 * server returns. An organization change here only resets lockedOrganizationId and the slot
	 * range; the org table update done in saveLaborResource does not happen.
	 */
	@SuppressWarnings("unchecked")
	public static void saveLaborResources(DBReqHeader header, SessionData sData, LinkedNodeList lrs) throws ExtException {
		try {
			ServletConnection servletConn = new ServletConnection(sData, "saveLaborResources");
			servletConn.getRequestStream().writeObject(header);
			servletConn.getRequestStream().writeObject(lrs);
			servletConn.closeRequest();
			servletConn.getResponseReader();
			long id = servletConn.getResponseStream().readLong();
			long endTime = servletConn.getResponseStream().readLong();
			servletConn.closeResponse();

			// Summaries are updated only after the server accepted the save.
			updateResourceSummaries(lrs);
			ExtIterator iterator = lrs.extIterator();
			iterator.reset();
			while (iterator.hasNext()) {
				LaborResource lr = (LaborResource) iterator.next();
				lr.setDBstate(1);
				if (lr.isWritable()) {
					lr.setInternalId(id);
				}
				Person p = lr.getPerson();
				if (p.lockedOrganizationId != p.getOrganizationId()) {
					p.lockedOrganizationId = p.getOrganizationId();
					p.updateCurrentSlotRange(endTime);
				}
			}
		} catch (Throwable e) {
			throw ExtException.wrap(e,"Failure in saveLaborResources");
		}
	}

	/**
	 * Purges both the published and the working copies.
	 */
	public static void purgeLaborResources(DBReqHeader header, SessionData sessionData, LinkedNodeList allDeletes) throws ExtException {
		requestPurgeLaborResources(header, sessionData, allDeletes, true, true);
	}

	/**
	 * The list holds Long person ids. The two flags choose which copies doPurgeLaborResource
	 * removes, and at least one must be true.
	 */
	public static void requestPurgeLaborResources(DBReqHeader header, SessionData sessionData, LinkedNodeList allDeletes, boolean published,
			boolean working) throws ExtException {
		try {
			ServletConnection servletConn = new ServletConnection(sessionData, "purgeLaborResources");
			servletConn.getRequestStream().writeObject(header);
			servletConn.getRequestStream().writeObject(allDeletes);
			servletConn.getRequestStream().writeBoolean(published);
			servletConn.getRequestStream().writeBoolean(working);
			servletConn.closeRequest();

			servletConn.getResponseReader();
			servletConn.closeResponse();
		} catch (Throwable e) {
			throw ExtException.wrap(e,"Failure in purgeLaborResources");
		}
	}

	// SERVER SIDE METHODS

	public static void doUnlockResourceRequest(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData) throws Exception {
		// Server side of unlockResourceRequest. It reads the header, request id and person id,
		// then sets the request's lock column to 0 in one transaction. If the update fails, the
		// transaction is rolled back and the wrapped error is thrown, so no "basicSuccess" is
		// written.
		Database db = null;
		boolean rollback = false;
		String retMsg = "";

		PreparedStatement ps = null;
		try {
			DBReqHeader header = (DBReqHeader) ois.readObject();
			long requestId;
			long personId;
			StringBuilder sb;

			DBMetaData meta = header.getMetaData();
			db = new Database(header.getConnParam(), meta, header.getTimeout());
			db.getConnection().setAutoCommit(false);
			requestId = ois.readLong();
			personId = ois.readLong();

			// Matching on both id and lock value means an unlock from someone who does not hold
			// the lock changes no row and still reports success.
			String update = "update " + db.qualifyName(ResourceRequest.Table.tableName()) + " set " + ResourceRequest.Table.internalLockColumn.getName(meta) + " = 0";
			sb = new StringBuilder(update);
			sb.append(" WHERE " + ResourceRequest.Table.internalIdColumn.getFullName(meta) + " = " + requestId + " AND " + ResourceRequest.Table.internalLockColumn.getFullName(meta) + " = "
					+ personId);

			PersistentObject.executeStatement(db, sb.toString());
		} catch (Throwable e) {
			retMsg = resourceBundle.getString("Unable_to_unlock_resource_request");
			rollback = true;
			throw ExtException.wrap(e, retMsg);
		} finally {
			// cleanup PreparedStatement
			if (db != null) {
				try {
					if (ps != null) {
						ps.close();
					}
					// Commit or rollback runs before the connection is closed, and the close runs
					// even if the commit fails.
					if (rollback) {
						db.getConnection().rollback();
					} else {
						db.getConnection().commit();
					}
				} finally {
					db.getConnection().close();
				}
			}
		}
		// The reply is written only after the transaction ended; a failure to send it is reported,
		// not thrown.
		try {
			oos.writeObject("basicSuccess");
			oos.flush();
		} catch (Throwable e) {
			ErrorProcessing.reportWithContext(e, "Error when sending response to client in " + "UserProcessor.doUnlockResourceRequestReq():");
		}
	}

	public static void doUnlockLaborResource(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData) throws Exception {
		// Follows the pattern of doUnlockResourceRequest for the person, base resource and
		// personal data tables in turn, with the same id and person id. All three updates share
		// one transaction, so either all commit or none do.
		Database db = null;
		boolean rollback = false;
		String retMsg = "";

		PreparedStatement ps = null;
		try {
			DBReqHeader header = (DBReqHeader) ois.readObject();
			long internalId;
			long personId;
			StringBuilder sb;

			DBMetaData meta = header.getMetaData();
			db = new Database(header.getConnParam(), meta, header.getTimeout());
			db.getConnection().setAutoCommit(false);
			internalId = ois.readLong();
			personId = ois.readLong();

			String update = "update " + db.qualifyName(PersonTable.tableName(meta)) + " set " + PersonTable.lockColumn.getName(meta) + " = 0";
			sb = new StringBuilder(update);
			sb.append(" WHERE " + PersonTable.idColumn.getFullName(meta) + " = " + internalId + " AND " + PersonTable.lockColumn.getFullName(meta) + " = " + personId);

			PersistentObject.executeStatement(db, sb.toString());

			update = "update " + db.qualifyName(BaseLaborResourceTable.tableName(meta)) + " set " + BaseLaborResourceTable.lockColumn.getName(meta) + " = 0";
			sb = new StringBuilder(update);
			sb.append(" WHERE " + BaseLaborResourceTable.idColumn.getFullName(meta) + " = " + internalId + " AND "
					+ BaseLaborResourceTable.lockColumn.getFullName(meta) + " = " + personId);

			PersistentObject.executeStatement(db, sb.toString());

			update = "update " + db.qualifyName(PersonalResDataTable.tableName(meta)) + " set " + PersonalResDataTable.lockColumn.getName(meta) + " = 0";
			sb = new StringBuilder(update);
			sb.append(" WHERE " + PersonalResDataTable.idColumn.getFullName(meta) + " = " + internalId + " AND "
					+ PersonalResDataTable.lockColumn.getFullName(meta) + " = " + personId);

			PersistentObject.executeStatement(db, sb.toString());
		} catch (Throwable e) {
			retMsg = resourceBundle.getString("Unable_to_unlock_resource");
			rollback = true;
			throw ExtException.wrap(e, retMsg);
		} finally {
			// cleanup PreparedStatement
			if (db != null) {
				try {
					if (ps != null) {
						ps.close();
					}
					if (rollback) {
						db.getConnection().rollback();
					} else {
						db.getConnection().commit();
					}
				} finally {
					db.getConnection().close();
				}
			}
		}
		try {
			oos.writeObject("basicSuccess");
			oos.flush();
		} catch (Throwable e) {
			ErrorProcessing.reportWithContext(e, "Error when sending response to client in " + "UserProcessor.doUnlockLaborResourceReq():");
		}
	}

	/**
	 * Loads one id's person record, its published base resource (version 1) and its personal data,
	 * passing the lock column to the person select. It checks that each part is locked by the
	 * caller. A missing part or one held by someone else rolls the transaction back, yet the
	 * partly filled result is still sent, so the client has to test the parts.
	 */
	public synchronized static void doLockLaborResource(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData) throws Exception {
		Database db = null;
		boolean rollback = false;
		LaborResource result = new LaborResource();

		ResultSet rs = null;

		try {
			DBReqHeader header = (DBReqHeader) ois.readObject();
			long internalId;

			DBMetaData meta = header.getMetaData();
			db = new Database(header.getConnParam(), meta, header.getTimeout());
			db.getConnection().setAutoCommit(false);
			internalId = ois.readLong();

			// Select and lock person record
			result.setPerson((Person) null);
			String whereText = "WHERE " + PersonTable.idColumn.getFullName(meta) + " = " + internalId;
			rs = new Person().select(db, whereText, sessionData, PersonTable.lockColumn, null);
			if (rs.next()) {
				result.setPerson(new Person());
				result.getPerson().loadFromResultSet(rs, db.getMetaData(), null);
				result.getPerson().setDBstate(1);
				if (!result.getPerson().isLockedByCurrentUser(sessionData))
					rollback = true;
			} else
				rollback = true;
			PersistentObject.close(rs);

			// Select and lock BaseLaborResource record
			result.setBaseResource((BaseLaborResource) null);
			whereText = "WHERE " + BaseLaborResourceTable.idColumn.getFullName(meta) + " = " + internalId + " AND "
					+ BaseLaborResourceTable.versionColumn.getFullName(meta) + " = " + 1;
			rs = PersistentObject.blobSelect(db, whereText, BaseLaborResourceTable.blobColumn, sessionData);
			if (rs.next()) {
				result.setBaseResource((BaseLaborResource) PersistentObject.loadFromBlobResultSet(rs, BaseLaborResourceTable.blobColumn, db.getMetaData()));
				result.getBaseResource().setDBstate(1);
				// The blob select returns the lock value in its fourth column; it is copied onto
				// the part so isLockedByCurrentUser can test it.
				long lockValue = PersistentObject.getLongFromResultSet(rs, 4);
				result.getBaseResource().setInternalLock(lockValue);
				if (!result.getBaseResource().isLockedByCurrentUser(sessionData))
					rollback = true;
			} else
				rollback = true;
			PersistentObject.close(rs);

			// Select and lock PersonalResData record
			result.setPersonalData((PersonalResData) null);
			whereText = "WHERE " + PersonalResDataTable.idColumn.getFullName(meta) + " = " + internalId;
			rs = PersistentObject.blobSelect(db, whereText, PersonalResDataTable.blobColumn, sessionData);
			if (rs.next()) {
				result.setPersonalData((PersonalResData) PersistentObject.loadFromBlobResultSet(rs, PersonalResDataTable.blobColumn, db.getMetaData()));
				result.getPersonalData().setDBstate(1);
				long lockValue = PersistentObject.getLongFromResultSet(rs, 4);
				result.getPersonalData().setInternalLock(lockValue);
				if (!result.getPersonalData().isLockedByCurrentUser(sessionData))
					rollback = true;
			} else
				rollback = true;
			PersistentObject.close(rs);
		} catch (Throwable e) {
			// result is created before the try, so the error message is always formatted with its
			// name.
			String retMsg = "";
			if (result != null)
				retMsg = MessageFormat.format(resourceBundle.getString("Error_locking_resource_0_n"), result.getName());
			throw ExtException.wrap(e, retMsg);
		} finally {
			// cleanup
			PersistentObject.close(rs);

			if (db != null) {
				try {
					if (rollback) {
						db.getConnection().rollback();
					} else {
						db.getConnection().commit();
					}
				} finally {
					db.getConnection().close();
				}
			}
		}
		try {
			oos.writeObject("basicSuccess");
			oos.writeObject(result);
			oos.flush();
		} catch (Throwable e) {
			ErrorProcessing.reportWithContext(e, "Error when sending response to client in " + "UserProcessor.doLockLaborResourceReq():");
		}
	}

	/**
	 * Loads the three parts of one id without checking locks. With working set, the base resource
	 * is selected at version 0, otherwise at version 1. A part that is not found stays null for
	 * the caller to test.
	 */
	private synchronized static LaborResource loadLaborResource(Database db, long internalId, SessionData sessionData, boolean working)
			throws Exception {
		ResultSet rs = null;
		DBMetaData meta = db.getMetaData();
		LaborResource result = new LaborResource();
		try {
			// Select and lock person record
			result.setPerson((Person) null);
			String whereText = "WHERE " + PersonTable.idColumn.getFullName(meta) + " = " + internalId;
			rs = new Person().select(db, whereText, sessionData, PersonTable.lockColumn, null);
			if (rs.next()) {
				result.setPerson(new Person());
				result.getPerson().loadFromResultSet(rs, db.getMetaData(), null);
				result.getPerson().setDBstate(1);
			}
			PersistentObject.close(rs);

			// Select and lock BaseLaborResource record
			result.setBaseResource((BaseLaborResource) null);
			whereText = "WHERE " + BaseLaborResourceTable.idColumn.getFullName(meta) + " = " + internalId;
			if (working) {
				whereText += " AND " + BaseLaborResourceTable.versionColumn.getFullName(meta) + " = " + 0;
			} else {
				whereText += " AND " + BaseLaborResourceTable.versionColumn.getFullName(meta) + " = " + 1;
			}
			rs = PersistentObject.blobSelect(db, whereText, BaseLaborResourceTable.blobColumn, sessionData);
			if (rs.next()) {
				result.setBaseResource((BaseLaborResource) PersistentObject.loadFromBlobResultSet(rs, BaseLaborResourceTable.blobColumn, db.getMetaData()));
				result.getBaseResource().setDBstate(1);
				long lockValue = PersistentObject.getLongFromResultSet(rs, 4);
				result.getBaseResource().setInternalLock(lockValue);
			}
			PersistentObject.close(rs);

			// Select and lock PersonalResData record
			result.setPersonalData((PersonalResData) null);
			whereText = "WHERE " + PersonalResDataTable.idColumn.getFullName(meta) + " = " + internalId;
			rs = PersistentObject.blobSelect(db, whereText, PersonalResDataTable.blobColumn, sessionData);
			if (rs.next()) {
				result.setPersonalData((PersonalResData) PersistentObject.loadFromBlobResultSet(rs, PersonalResDataTable.blobColumn, db.getMetaData()));
				result.getPersonalData().setDBstate(1);
				long lockValue = PersistentObject.getLongFromResultSet(rs, 4);
				result.getPersonalData().setInternalLock(lockValue);
			}
			PersistentObject.close(rs);
		} finally {
			PersistentObject.close(rs);
		}
		return result;
	}

	/**
	 * Server side of lockLaborResourcesWithOption. It reads the both flag, then ids until one is
	 * not above zero, loading the published copy of each and, with both set, the working copy as
	 * well. Any missing part or foreign lock marks the whole transaction for rollback. Every
	 * loaded resource is still returned, published copy before working copy.
	 */
	public synchronized static void doLockLaborResources(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData) throws Exception {
		Database db = null;
		boolean rollback = false;
		LinkedNodeList result = new LinkedNodeList();

		try {
			DBReqHeader header = (DBReqHeader) ois.readObject();
			long internalId;

			DBMetaData meta = header.getMetaData();
			db = new Database(header.getConnParam(), meta, header.getTimeout());
			db.getConnection().setAutoCommit(false);
			boolean both = ois.readBoolean();
			internalId = ois.readLong();
			while (internalId > 0) {
				LaborResource lr = loadLaborResource(db, internalId, sessionData, false);
				// Each of the three parts is checked separately; the list still gets the resource
				// whatever the outcome.
				if (lr.getPerson() == null || !lr.getPerson().isLockedByCurrentUser(sessionData))
					rollback = true;
				if (lr.getBaseResource() == null || !lr.getBaseResource().isLockedByCurrentUser(sessionData))
					rollback = true;
				if (lr.getPersonalData() == null || !lr.getPersonalData().isLockedByCurrentUser(sessionData))
					rollback = true;

				result.addLast2(lr);
				if (both) {
					lr = loadLaborResource(db, internalId, sessionData, true);
					if (lr.getPerson() == null || !lr.getPerson().isLockedByCurrentUser(sessionData))
						rollback = true;
					if (lr.getBaseResource() == null || !lr.getBaseResource().isLockedByCurrentUser(sessionData))
						rollback = true;
					if (lr.getPersonalData() == null || !lr.getPersonalData().isLockedByCurrentUser(sessionData))
						rollback = true;

					result.addLast2(lr);
				}
				internalId = ois.readLong();
			}
		} catch (Throwable e) {
			throw ExtException.wrap(e, resourceBundle.getString("Error_occurred_while_locking"));
		} finally {
			// cleanup
			if (db != null) {
				try {
					if (rollback) {
						db.getConnection().rollback();
					} else {
						db.getConnection().commit();
					}
				} finally {
					db.getConnection().close();
				}
			}
		}
		try {
			oos.writeObject("basicSuccess");
			oos.writeObject(result);
			oos.flush();
		} catch (Throwable e) {
			ErrorProcessing.reportWithContext(e, "Error when sending response to client in " + "UserProcessor.doLockLaborResourcesReq():");
		}
	}

	/**
	 * Server side of saveLaborResource. For a writable resource it allocates a generation number
	 * and uses it as the new internal id, then writes all parts in one transaction. It replies
	 * with the generation (-1 when not writable) and the end time taken on entry.
	 */
	public static void doSaveLaborResource(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData) throws Exception {
		long generation = -1;
		long endTime = Util.getCurrentTime();

		Database db = null;
		boolean rollback = false;
		String retMsg = "";

		LaborResource lr = null;
		try {
			DBReqHeader header = (DBReqHeader) ois.readObject();
			// The header and the resource are read in the order saveLaborResource wrote them.
			lr = (LaborResource) ois.readObject();
			if (lr.isWritable()) {
				generation = GenerationNumberProcessor.allocateGenerationNumber(header, sessionData, 1000L);
			}

			db = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
			db.getConnection().setAutoCommit(false);

			if (lr.isWritable()) {
				lr.setInternalId(generation);
			}

			// includePRData is passed as true here, whereas convertFor20 passes false.
			saveLaborResourceRecords(db, sessionData, lr, true, endTime);
		} catch (Throwable e) {
			rollback = true;
			retMsg = "";
			if (lr != null)
				retMsg = MessageFormat.format(resourceBundle.getString("Error_saving_resource_0_n"), lr.getName());
			throw ExtException.wrap(e, retMsg);
		} finally {
			// The in-use generation number is released whether the save succeeded or not.
			if (lr != null && lr.isWritable()) {
				GenerationNumberProcessor.releaseInUseGenerationNumber(generation);
			}
			if (db != null) {
				try {
					if (rollback) {
						db.getConnection().rollback();
					} else {
						db.getConnection().commit();
					}
				} finally {
					db.getConnection().close();
				}
			}
		}
		try {
			oos.writeObject("basicSuccess");
			oos.writeLong(generation);
			oos.writeLong(endTime);
			oos.flush();
		} catch (Throwable e) {
			ErrorProcessing.reportWithContext(e, "Error when sending response to client in " + "UserProcessor.doSaveLaborResourceReq():");
		}
	}

	/**
	 * Locks resource requests the way doLockLaborResources locks resources, reading ids until one
	 * is not above zero. A request that is missing or not locked by the caller rolls the whole
	 * transaction back. The list, which can then hold nulls, is still returned.
	 */
	public synchronized static void doLockResourceRequests(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData) throws Exception {
		Database db = null;
		boolean rollback = false;
		LinkedNodeList result = new LinkedNodeList();

		try {
			DBReqHeader header = (DBReqHeader) ois.readObject();
			long requestId;

			DBMetaData meta = header.getMetaData();
			db = new Database(header.getConnParam(), meta, header.getTimeout());
			db.getConnection().setAutoCommit(false);
			requestId = ois.readLong();
			while (requestId > 0) {
				ResourceRequest rr = loadResourceRequest(db, requestId, sessionData);
				if (rr == null || !rr.isLockedByCurrentUser()) {
					rollback = true;
				}

				result.addLast2(rr);
				requestId = ois.readLong();
			}
		} catch (Throwable e) {
			throw ExtException.wrap(e, resourceBundle.getString("Error_occurred_while_locking1"));
		} finally {
			if (db != null) {
				try {
					if (rollback) {
						db.getConnection().rollback();
					} else {
						db.getConnection().commit();
					}
				} finally {
					db.getConnection().close();
				}
			}
		}
		try {
			oos.writeObject("basicSuccess");
			oos.writeObject(result);
			oos.flush();
		} catch (Throwable e) {
			ErrorProcessing.reportWithContext(e, "Error when sending response to client in " + "UserProcessor.doLockResourceRequestsReq():");
		}
	}

	/**
	 * Returns null when no row has the id; the lock column is passed to the select as in
	 * doLockLaborResource.
	 */
	private synchronized static ResourceRequest loadResourceRequest(Database db, long requestId, SessionData sessionData) throws Exception {
		ResultSet rs = null;
		DBMetaData meta = db.getMetaData();
		ResourceRequest result = null;

		try {
			// Select and lock ResourceRequest record
			String whereText = "WHERE " + ResourceRequest.Table.internalIdColumn.getFullName(meta) + " = " + requestId;
			rs = new ResourceRequest().select(db, whereText, sessionData, ResourceRequest.Table.internalLockColumn, null);
			if (rs.next()) {
				result = new ResourceRequest();
				result.loadFromResultSet(rs, db.getMetaData(), null);
				result.setDBstate(1);
			}
			PersistentObject.close(rs);
		} finally {
			PersistentObject.close(rs);
		}
		return result;
	}

	/**
	 * Saves every resource in the list in one transaction under one allocated generation number,
	 * which becomes the internal id of each writable resource. When TriggerRegistry supplies a
	 * sandbox, working copies (version 0) are rebound to it, their status is updated, and they are
	 * posted as one event of type 2 after a successful commit.
	 */
	public static void doSaveLaborResources(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData) throws Exception {
		Database db = null;
		long generation = -1;
		long endTime = Util.getCurrentTime();

		boolean rollback = false;
		String retMsg = "";

		LaborResource lr = null;
		LinkedNodeList lrs = null;
		List changedResources = null;
		Sandbox twinSandbox = null;
		try {
			DBReqHeader header = (DBReqHeader) ois.readObject();
			lrs = (LinkedNodeList) ois.readObject();
			generation = GenerationNumberProcessor.allocateGenerationNumber(header, sessionData, 1000 * lrs.size());

			db = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());

			// Setup the Sandbox so that it can send out notification after
			// committing the database changes
			twinSandbox = TriggerRegistry.createSandbox(db, header, sessionData, 2);
			if (twinSandbox != null) {
				// changedResources is created only together with the sandbox, so the later add and
				// post never meet one without the other.
				changedResources = new ArrayList(lrs.size());
			}

			db.getConnection().setAutoCommit(false);

			ExtIterator iterator = lrs.extIterator();
			iterator.reset();
			while (iterator.hasNext()) {
				lr = (LaborResource) iterator.next();
				if (lr.isWritable()) {
					lr.setInternalId(generation);
				}

				saveLaborResourceRecords(db, sessionData, lr, true, endTime);
				// Only working copies are collected for the notification; published ones are saved
				// without it.
				if ( (twinSandbox != null) && (lr.getVersion() == 0) ) {
					lr.setSandbox(twinSandbox);
					lr.updateStatus();
					changedResources.add(lr);
				}
			}
		} catch (Throwable e) {
			rollback = true;
			retMsg = "";
			if (lr != null)
				retMsg = MessageFormat.format(resourceBundle.getString("Error_saving_resource_0_n"), lr.getName());
			throw ExtException.wrap(e, retMsg);
		} finally {
			// The generation number is released on every path.
			GenerationNumberProcessor.releaseInUseGenerationNumber(generation);
			if (db != null) {
				try {
					if (rollback) {
						db.getConnection().rollback();
					} else {
						db.getConnection().commit();
						if (twinSandbox != null) {
							// The event is posted after the commit, so listeners never see a
							// change that was rolled back.
							twinSandbox.getEventQueue().post(SandboxEvent.create(2, twinSandbox, changedResources));
						}
					}
				} finally {
					db.getConnection().close();
				}
			}
		}
		try {
			oos.writeObject("basicSuccess");
			oos.writeLong(generation);
			oos.writeLong(endTime);
			oos.flush();
		} catch (Throwable e) {
			ErrorProcessing.reportWithContext(e, "Error when sending response to client in " + "UserProcessor.doSaveLaborResourcesReq():");
		}
	}
	
    /**
     * Replaces all commitment rows of the request. Existing rows are deleted by request id, and
     * the request's current commitments are inserted again unless the request is being deleted
     * (state 4).
     */
    private static void saveResourceCommitments(Database db, SessionData sessionData, ResourceRequest rr) throws ExtException {
        // Resource Commitments
        DBMetaData meta = db.getMetaData();
        String where = "WHERE " + ResourceCommitment.Table.requestIdCol.getFullName(meta) + " = " + rr.getInternalId();
        ResourceCommitment co = new ResourceCommitment();
        co.deleteRecordsFromMyTable(db, sessionData, where);
        
        if(rr.getDBstate() != 4){
        	Iterator coit = rr.getCommitmentIterator();
        	while (coit.hasNext()) {
        		ResourceCommitment rc = (ResourceCommitment) coit.next();
        		rc.insert(db, sessionData, null);
        	}
        }
    }
    
    private static void deleteResInRequests(Database db, SessionData sessionData, ResourceRequest rr) throws ExtException {
        DBMetaData meta = db.getMetaData();
        String where = "WHERE " + ResInRequest.Table.internalIdCol.getFullName(meta) + " = " + rr.getInternalId();
        ResInRequest rir = new ResInRequest();
        rir.deleteRecordsFromMyTable(db, sessionData, where);
    }

    /**
     * Rebuilds the request-to-resource links from the commitments, one row per commitment. Each
     * insert must report exactly one row or the save fails and the transaction rolls back. A
     * request in state 4 keeps no links.
     */
    private static void saveResInRequests(Database db, SessionData sessionData, ResourceRequest rr) throws ExtException {
        deleteResInRequests(db, sessionData, rr);

        if (rr.getDBstate() == 4)
        	return;
        ResInRequest resInRequest = new ResInRequest();
        ExtIterator iterator = rr.getCommitmentIterator();
        iterator.reset();
        while (iterator.hasNext()) {
        	ResourceCommitment rc = (ResourceCommitment) iterator.next();
        	resInRequest.setIds(rr.getInternalId(), rc.getResourceId());
        	int i = resInRequest.insert(db, sessionData, null, null);
            if (i != 1)
            	throw new ExtException("Update failure... should have inserted exactly one record");
        }
    }

	/**
	 * Server side of saveResourceRequest, all in one transaction. The request is validated against
	 * a server copy of the sandbox, its requirements are filled and it is rebound. Its priority is
	 * set from its state, then it is inserted, updated or deleted by DBstate, and its commitments
	 * and links are rewritten. After a commit, an event of type 34 is posted when the state
	 * differs from the priority the request arrived with.
	 */
	public static void doSaveResourceRequest(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData) throws Exception {
		long generation = -1;

		Database db = null;
		boolean rollback = false;
		String retMsg = "";

		ResourceRequest rr = null;
		Sandbox twinSandbox = null;
		int oldPriority = -1;
		
		try {
			DBReqHeader header = (DBReqHeader) ois.readObject();
			rr = (ResourceRequest) ois.readObject();
			// The incoming priority is kept before it is overwritten below, so the final
			// comparison can detect a state change.
			oldPriority = rr.getPriority();
			if (rr.isValid()) {
				generation = GenerationNumberProcessor.allocateGenerationNumber(header, sessionData, 1000L);
			}
			db = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());

			db.getConnection().setAutoCommit(false);

			// Validation, requirement filling and rebinding all use this server copy of the
			// sandbox.
			twinSandbox = DomainConfig.getServerSandboxCopy(db, header, sessionData); 
			ValidateRequirements vr = new ValidateRequirements();
			rr.validate(twinSandbox, vr);
			twinSandbox.fillRequirements(db, vr, true);
			
			rr.rebindSandbox(twinSandbox);
			
			rr.setPriority(rr.getState());
			
			if (rr.isValid())
				rr.setGenerationNum(generation);

			// An insert sets the state to 1 before the update check, so a new request is written
			// only once. For a state 4 request the commitment and link helpers below only delete.
			if (rr.getDBstate() == 2) {
				rr.insert(db, sessionData, null);
				rr.setDBstate(1);
			}
			if (rr.getDBstate() == 3) {
				rr.update(db, sessionData, null, false);
				rr.setDBstate(1);
			}
			if (rr.getDBstate() == 4) {
				rr.delete(db, sessionData, false);
			}

			saveResourceCommitments(db, sessionData, rr);
			// Store the resources of the commitments as well
			saveResInRequests(db, sessionData, rr);

		} catch (Throwable e) {
			rollback = true;
			retMsg = "";
			if (rr != null)
				retMsg = MessageFormat.format(resourceBundle.getString("Error_saving_contract_0_"), rr.getRequestName());
			throw ExtException.wrap(e, retMsg);
		} finally {
			if (rr != null && rr.isValid()) {
				GenerationNumberProcessor.releaseInUseGenerationNumber(generation);
			}
			if (db != null) {
				try {
					if (rollback) {
						db.getConnection().rollback();
					} else {
						db.getConnection().commit();
					}
				} finally {
					// The event check sits in the inner finally and needs rollback to be false, so
					// it runs only after the commit branch.
					if (!rollback && twinSandbox != null && oldPriority != rr.getState()) {
						twinSandbox.getEventQueue().post(SandboxEvent.create(34, twinSandbox, rr));
					}	
					db.getConnection().close();
				}
			}
		}
		try {
			oos.writeObject("basicSuccess");
			oos.writeLong(generation);
			oos.flush();
		} catch (Throwable e) {
			ErrorProcessing.reportWithContext(e, "Error when sending response to client in " + "UserProcessor.doSaveResourceRequestReq():");
		}
	}
	
	/**
	 * Server side of requestPurgeLaborResources. It purges each listed id in one transaction, then
	 * stores the generation number in the base resource row with id -100.
	 */
	public static void doPurgeLaborResources(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData) throws Exception {
		Database db = null;
		long generation = -1;
		boolean rollback = false;

		try {
			DBReqHeader header = (DBReqHeader) ois.readObject();
			LinkedNodeList lrs = (LinkedNodeList) ois.readObject();
			// The two flags are read after the list, in the order requestPurgeLaborResources
			// writes them.
			boolean published = ois.readBoolean();
			boolean working = ois.readBoolean();
			generation = GenerationNumberProcessor.allocateGenerationNumber(header, sessionData, 1000 * lrs.size());

			db = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
			db.getConnection().setAutoCommit(false);

			// Primary purging done here
			ExtIterator it = lrs.extIterator();
			it.reset();
			while (it.hasNext()) {
				doPurgeLaborResource(db, sessionData, ((Long) it.next()).longValue(), generation, published, working);
			}

			// The -100 row is excluded by the "> -100" condition of loadResources.
			// saveLaborResourceRecords writes the generation there too when it deletes a base
			// resource.
			BaseLaborResource blr = new BaseLaborResource(-100L);
			blr.setGenerationNum(generation);
			blr.update(db, sessionData, null, false);

		} catch (Throwable e) {
			rollback = true;
			throw ExtException.wrap(e, "Error in doPurgeLaborResources");
		} finally {
			GenerationNumberProcessor.releaseInUseGenerationNumber(generation);
			if (db != null) {
				try {
					if (rollback) {
						db.getConnection().rollback();
					} else {
						db.getConnection().commit();
					}
				} finally {
					db.getConnection().close();
				}
			}
		}
		try {
			oos.writeObject("basicSuccess");
			oos.flush();
		} catch (Throwable e) {
			ErrorProcessing.reportWithContext(e, "Error when sending response to client in " + "UserProcessor.doPurgeLaborResourcesReq():");
		}
	}

	/**
	 * Removes the rows of one resource. It first records which base resource versions exist, then
	 * deletes the chosen base resource rows and the personal data. A published purge also removes
	 * the resource profile and ResInTask rows. The person row is deleted only when no user row
	 * refers to the person; otherwise it is kept, with its resource flags, generation and lock
	 * count rewritten.
	 */
	private static void doPurgeLaborResource(Database db, SessionData sessionData, long internalId, long generation, boolean published, boolean working)
			throws Throwable {

		// Verify.check with false reports that neither flag was set.
		if (published == false && working == false)
			Verify.check(false, "doPurgeLaborResource called with purgePublished and purgeWorking both false");

		ResultSet rs = null;
		try {
			// Load person record
			DBMetaData meta = db.getMetaData();
			PurgePerson target = new PurgePerson(internalId);
			String whereText = "WHERE " + PersonTable.idColumn.getFullName(meta) + " = " + internalId;
			rs = target.select(db, whereText, null);
			while (rs.next()) {
				target.loadFromResultSet(rs, db.getMetaData(), null);
			}
			PersistentObject.close(rs);

			boolean workingExists = false;
			boolean publishedExists = false;
			PurgeBLR blr = new PurgeBLR(internalId);
			whereText = "WHERE " + BaseLaborResourceTable.idColumn.getFullName(meta) + " = " + internalId;
			rs = blr.select(db, whereText, null);
			while (rs.next()) {
				blr.loadFromResultSet(rs, db.getMetaData(), null);
				// state holds the version column value read by PurgeBLR.
				if (blr.state == 0)
					workingExists = true;
				if (blr.state == 1)
					publishedExists = true;
			}
			PersistentObject.close(rs);

			// Delete blr records
			BaseLaborResource target2 = new BaseLaborResource();
			// With both flags set, every base resource row of the id is deleted; with one flag,
			// the delete is limited by the version column.
			if (published == true && working == true)
				whereText = "WHERE " + BaseLaborResourceTable.idColumn.getFullName(meta) + " = " + internalId;
			else if (published == true)
				whereText = "WHERE " + BaseLaborResourceTable.idColumn.getFullName(meta) + " = " + internalId + " AND "
						+ BaseLaborResourceTable.versionColumn.getFullName(meta) + " = " + 0;
			else
				whereText = "WHERE " + BaseLaborResourceTable.idColumn.getFullName(meta) + " = " + internalId + " AND "
						+ BaseLaborResourceTable.versionColumn.getFullName(meta) + " = " + 1;

			target2.deleteRecordsFromMyTable(db, sessionData, whereText);

			// Personal data is deleted when both copies are purged, or when the purged kind has no
			// row of its kind. For example, purging only published copies of a resource that has
			// only a working row deletes its personal data too.
			if (published == true && working == true || published == true && publishedExists == false || working == true && workingExists == false) {
				PersonalResData prd = new PersonalResData();
				whereText = "WHERE " + PersonalResDataTable.idColumn.getFullName(meta) + " = " + internalId;
				prd.deleteRecordsFromMyTable(db, sessionData, whereText);
			}

			// Resource profile and ResInTask rows go only when published copies are purged.
			if (published == true) {
				ProjectHash.ResourceProfileObject prop = new ProjectHash.ResourceProfileObject();
				whereText = "WHERE " + ResourceProfileTableDef.objectIdColumn.getFullName(meta) + " = " + PersistentObject.jdbcQuote(Long.toString(internalId));
				prop.deleteRecordsFromMyTable(db, sessionData, whereText);

				ResInTask al = new ResInTask();
				whereText = "WHERE " + ResInTask.tableDef.objectId.getFullName(meta) + " = " + Long.toString(internalId);
				al.deleteRecordsFromMyTable(db, sessionData, whereText);
			}

			whereText = "WHERE " + UserTable.personIdColumn.getFullName(meta) + " = " + Long.toString(internalId);
			// Counts user rows with this person id; zero means the person exists only as a
			// resource.
			if (PersistentObject.getCount(db, new BaseUser(), whereText) == 0) {
				if (published == true && working == true || published == true && publishedExists == false || working == true && workingExists == false) {
					whereText = "WHERE " + PersonTable.idColumn.getFullName(meta) + " = " + internalId;
					target.deleteRecordsFromMyTable(db, sessionData, whereText);
				}
			} else {
				// The person is still a user: clear the resource fields of the person record
				target.working = false;
				target.published = false;
				target.generation = generation;
				target.count = 0;
				target.update(db, sessionData, null, false);

				// Clear the published resource info as well
				PublishedResInfo pri = new PublishedResInfo(target.internalId, false, null);
				pri.update(db, sessionData, null, false);
			}

		} catch (Throwable e) {
			throw ExtException.wrap(e, "Problem in doPurgeLaborResource:");
		} finally {
			PersistentObject.close(rs);
		}
	}

    /**
     * Writes all persistent parts of one resource in LaborResource's sort order, after recomputing
     * the temporary, non-inactive and restricted flags. Each part is inserted, updated or deleted
     * according to its DBstate and then left at state 1. A null resource writes nothing.
     */
    private static void saveLaborResourceRecords(Database db, SessionData sessionData, LaborResource lr, boolean includePRData, long endTime) throws Throwable {
    	PersistentObject po;
    	if (lr == null)
    		return;
    	
    	boolean workingCopyExists = false;
    	// A working copy is a base resource row with version 0 for the person id; whether one
    	// exists decides which flag branch runs below.
    	String workingQuery = "WHERE " + BaseLaborResourceTable.idColumn.getFullName(db.getMetaData()) + " = "
				+ lr.getPersonInternalId() + " AND " + BaseLaborResourceTable.versionColumn.getFullName(db.getMetaData()) + " = " 
				+ 0;
		ResultSet rs = null;
		try {
			rs = lr.getBaseResource().select(db, workingQuery, null);
			if (rs.next()) {
				workingCopyExists = true;
			}
		} finally {
			PersistentObject.close(rs);
		}

		boolean setRestriction = false;
		// recalc isTemporary 
		if ( (workingCopyExists == false) && (lr.isPublished() == false) ) {
			boolean oldValue = lr.getPerson().isTemporary();
			lr.getPerson().setTemporary(lr.getStatusCode() != 2);
			if (oldValue != lr.getPerson().isTemporary())
				setRestriction = true;
			oldValue = lr.getPersonalData().isNonInactive();
			lr.getPersonalData().setNonInactive(lr.getStatusCode() != 2);
			if (oldValue != lr.getPersonalData().isNonInactive() && lr.getPersonalData().getDBstate() != 2)
				lr.getPersonalData().setDBstate(3);
		} 
		else {
			// Otherwise the person is always made restricted, and the update is forced only if it
			// was not restricted before. Published resources then get the same flag recalculation
			// as above.
			if (lr.getPerson().isRestricted() == false)
				setRestriction = true;

			// First set restricted true, then set type
			lr.getPerson().setRestricted(true);
			if (lr.isPublished()) {
				boolean oldValue = lr.getPerson().isTemporary();
				lr.getPerson().setTemporary(lr.getStatusCode() != 2);
				if (oldValue != lr.getPerson().isTemporary())
					setRestriction = true;
				oldValue = lr.getPersonalData().isNonInactive();
				lr.getPersonalData().setNonInactive(lr.getStatusCode() != 2);
				if (oldValue != lr.getPersonalData().isNonInactive() && lr.getPersonalData().getDBstate() != 2)
					lr.getPersonalData().setDBstate(3);
			}
		}

		boolean doPubResInfo = false;
		Person p = lr.getPerson();
		// An organization change since locking updates the slot range up to endTime and forces a
		// person update.
		if (p.lockedOrganizationId != p.getOrganizationId()) {
			p.updateCurrentSlotRange(endTime);
			setRestriction = true;
		}
		// A new person (state 2) keeps its insert state; only stored persons become updates.
		if ( (setRestriction == true) && (p.getDBstate() != 2) ) {
			p.setDBstate(3);
		}

		// Insert, update or delete each persistent part in sort order
		ExtIterator iterator = LaborResource.getSortIterator();
		iterator.reset();
		while (iterator.hasNext()) {
			int index = ((Integer) iterator.next()).intValue();
			po = lr.getPersistentPart(index);
			// Insert as necessary
			if (po.getDBstate() == 2) {
				// Inserting the initial version of a base resource triggers a PublishedResInfo row
				// with the current date after the loop.
				if ( (po instanceof BaseLaborResource) && (((BaseLaborResource) po).isInitialVersion()) )
					doPubResInfo = true;
				po.insert(db, sessionData, null);
				po.setDBstate(1);
			}
			// Update as necessary
			if (po.getDBstate() == 3) {
				po.update(db, sessionData, null, (po instanceof PersonalResData) && includePRData);
				po.setDBstate(1);
			}
			// Delete as necessary
			if (po.getDBstate() == 4) {
				// Before a base resource is deleted, its generation number is written into the row
				// with id -100, as doPurgeLaborResources also does.
				if (po instanceof BaseLaborResource) {
					BaseLaborResource wb = new BaseLaborResource(-100L);
					wb.setGenerationNum(((BaseLaborResource) po).getGenerationNum());
					wb.update(db, sessionData, null, false);
				}

				po.delete(db, sessionData, false);
				po.setDBstate(1);
			}
		}

		if (doPubResInfo) {
			PublishedResInfo pri = new PublishedResInfo(lr.getInternalId(), true, new Date());
			pri.update(db, sessionData, null, false);
		}
		
		// Delayed-save undo items are stored through DynamicPersistentObject using the session's
		// own header rather than the db passed in.
		if(lr.getDelayedSave() != null && lr.getDelayedSave().getUndoList() != null)
			DynamicPersistentObject.saveAll(sessionData.getDBReqHeader(), sessionData, lr.getDelayedSave().getUndoList().getItems());
    }
	
	/**
	 * Rewrites every stored resource through saveLaborResourceRecords, in chunks of at most 100
	 * person ids. The first pass handles published copies (version 1) and the second working
	 * copies (version 0). The joined row count is sent to the client first, then one progress
	 * message per resource. Each chunk is committed on its own, so an error rolls back only the
	 * current chunk, and the autocommit mode is restored at the end.
	 */
	public static void convertFor20(ObjectOutputStream os, Database db, SessionData sessionData) throws ExtException {
		ResultSet rs = null;
		boolean oldAutoCommit = true;
		boolean rollback = false;

		try {
			// Get the current autocommit state
			oldAutoCommit = db.getConnection().getAutoCommit();
			db.getConnection().setAutoCommit(false);

			// Estimate the number of resources to update
			LaborResource join = new LaborResource();
			String where = "WHERE (" + PersonTable.idColumn.getFullName(db.getMetaData()) + " = "
					+ BaseLaborResourceTable.idColumn.getFullName(db.getMetaData()) + ") AND ("
					+ PersonTable.idColumn.getFullName(db.getMetaData()) + " = "
					+ PersonalResDataTable.idColumn.getFullName(db.getMetaData()) + ")";
			// The count covers all joined rows of both versions and is sent as a string before any
			// progress message.
			int maxCount = PersistentObject.getCount(db, join, where);

			// Send the estimated count of resources to process to the client
			os.writeObject(String.valueOf(maxCount));
			os.flush();

			// First, select the IDs into a list
			ArrayList ids = new ArrayList();
			IdPerson ip = new IdPerson();
			rs = ip.select(db, null, null);
			while (rs.next()) {
				ip = new IdPerson();
				ip.loadFromResultSet(rs, db.getMetaData(), null);
				ids.add(ip);
			}
			PersistentObject.close(rs);
			
			// Each pass starts a new iterator over the same id list.
			for (int pass=0; pass<2; pass++) {
				String versionClause;
				if (pass == 0)
					versionClause = " AND " + BaseLaborResourceTable.versionColumn.getFullName(db.getMetaData()) + " = " + 1;
				else
					versionClause = " AND " + BaseLaborResourceTable.versionColumn.getFullName(db.getMetaData()) + " = " + 0;

				// Break the select into chunks of at most 100 ids
				Iterator iter = ids.iterator();
				// An empty chunk is "()", two characters, which ends the while loop below. With
				// 250 ids a pass runs chunks of 100, 100 and 50, then builds "()" and stops.
				String idClause = "(";
				for (int i=0; i<100 && iter.hasNext(); i++) {
					if (idClause.length() > 1)
						idClause += " OR ";
					ip = (IdPerson) iter.next();
					idClause += PersonTable.idColumn.getFullName(db.getMetaData()) + " = " + ip.personId;
				}
				idClause += ")";

				int updatedCount = 0;
				while (idClause.length() > 2 ) {
					rs = join.select(db, where + versionClause + " AND " + idClause, null);
					while (rs.next()) {
						updatedCount++;
						String updatingMsg = MessageFormat.format(resourceBundle.getString("Updating_resource_0_of_1_"), 
								new Integer(updatedCount), new Integer(maxCount));
						os.writeObject(updatingMsg);
						os.flush();
						LaborResource lr = new LaborResource();
						lr.loadFromResultSet(rs, db.getMetaData(), null);
						// The loaded resource is marked as stored and then for update, and is
						// rewritten with includePRData false and end time 0.
						lr.setDBstate(1);
						lr.setDBstate(3);
						saveLaborResourceRecords(db, sessionData, lr, false, 0L);
					}
					// Committing after every chunk keeps each transaction to at most 100 persons.
					db.getConnection().commit();
					PersistentObject.close(rs);
	
					// Set up the next segment of ids
					idClause = "(";
					for (int i=0; i<100 && iter.hasNext(); i++) {
						if (idClause.length() > 1)
							idClause += " OR ";
						ip = (IdPerson) iter.next();
						idClause += PersonTable.idColumn.getFullName(db.getMetaData()) + " = " + ip.personId;
					}
					idClause += ")";
				}
			}
		} catch (Throwable e) {
			rollback = true;
			throw ExtException.wrap(e, "Failed during ResourceProcessor.convertFor20");
		} finally {
			PersistentObject.close(rs);

			// Set the autocommit mode back to whatever it was
			try {
				// Commit or rollback happens before autocommit is restored; an SQLException here
				// is dropped, so any earlier wrapped error is what propagates.
				if (rollback)
					db.getConnection().rollback();
				else
					db.getConnection().commit();
				db.getConnection().setAutoCommit(oldAutoCommit);

			} catch(SQLException ignore) {}
		}
	}

	/**
	 * Removes orphan rows: base resource, personal data and user rows not matched by any person,
	 * and persons matched by none of those rows. All four tables are read into maps keyed by
	 * person id. Each person takes its matching entries out of the other three maps and leaves the
	 * person map if it had any. What remains is deleted in batches. Example: with person 7 having
	 * a base resource row, person 9 having none, and a base resource row for 12 with no person,
	 * row 12 and person 9 are deleted.
	 */
	public static void convertFor30g(ObjectOutputStream os, Database db, SessionData sessionData) throws ExtException {
		ResultSet rs = null;
		boolean oldAutoCommit = true;
		boolean rollback = false;

		try {
			// Get the current autocommit state
			oldAutoCommit = db.getConnection().getAutoCommit();
			db.getConnection().setAutoCommit(false);

			// Delete resource, personal data and user records that have no person,
			// and persons that have none of these records
			
			int count = 0;
			
			BaseLaborResource blr = new BaseLaborResource();
			String where = null; 
			// where is null, so each count covers the whole table.
			int maxCount = PersistentObject.getCount(db, blr, where);
			count += maxCount;
			
			PersonalResData prd = new PersonalResData();
			maxCount = PersistentObject.getCount(db, prd, where);
			count += maxCount;
			
			Person person2 = new Person();
			maxCount = PersistentObject.getCount(db, person2, where);
			count += maxCount;
			
			BaseUser bu = new BaseUser();
			maxCount = PersistentObject.getCount(db, bu, where);
			count += maxCount;
			
			HashMap blrMap = new HashMap();
			HashMap prdMap = new HashMap();
			HashMap pMap = new HashMap();
			HashMap buMap = new HashMap();

			rs = blr.select(db, null, null);
			while (rs.next()) {
				BaseLaborResource blrRow = new BaseLaborResource();
				blrRow.loadFromResultSet(rs, db.getMetaData(), null);
				blrMap.put(new Long(blrRow.getPersonId()), blrRow);
			}
			PersistentObject.close(rs);
			
			rs = prd.select(db, null, null);
			while (rs.next()) {
				PersonalResData prdRow = new PersonalResData();
				prdRow.loadFromResultSet(rs, db.getMetaData(), null);
				prdMap.put(new Long(prdRow.getPersonId()), prdRow);
			}
			PersistentObject.close(rs);
			
			rs = person2.select(db, null, null);
			while (rs.next()) {
				Person personRow = new Person();
				personRow.loadFromResultSet(rs, db.getMetaData(), null);
				pMap.put(new Long(personRow.getPersonId()), personRow);
			}
			PersistentObject.close(rs);
			
			rs = bu.select(db, null, null);
			while (rs.next()) {
				BaseUser buRow = new BaseUser();
				buRow.loadFromResultSet(rs, db.getMetaData(), null);
				buMap.put(new Long(buRow.getPersonId()), buRow);
			}
			PersistentObject.close(rs);

			Long pId;
			Iterator keys = pMap.values().iterator();
			while (keys.hasNext()) {
				Person p = (Person) keys.next();
				boolean process = false;
				if (blrMap.get(pId = new Long(p.getInternalId())) != null) {
					blrMap.remove(pId);
					process = true;
				}
				if (prdMap.get(pId=new Long(p.getInternalId())) != null) {
					prdMap.remove(pId);
					process = true;
				}
				if (buMap.get(pId=new Long(p.getInternalId())) != null) {
					buMap.remove(pId);
					process = true;
				}
				if (process == true)
					keys.remove();
			}
			
			ArrayList blrs = new ArrayList();
			ArrayList prds = new ArrayList();
			ArrayList bus = new ArrayList();
			ArrayList ps = new ArrayList();

			blrs.addAll(blrMap.values());
			prds.addAll(prdMap.values());
			bus.addAll(buMap.values());
			ps.addAll(pMap.values());
			
			keys = blrMap.keySet().iterator();
			String ids = null;
			// joinSql is called until it returns null or an empty string; each result is one IN
			// list of keys taken from the iterator.
			while ( (ids = SqlListBuilder.joinSql(keys)) != null && ids.length() > 0) {
				blr.deleteRecordsFromMyTable(db, sessionData, "WHERE " + BaseLaborResourceTable.idColumn.getFullName(db.getMetaData()) + " IN (" + ids + ")");
			}

			keys = prdMap.keySet().iterator();
			while ( (ids = SqlListBuilder.joinSql(keys)) != null && ids.length() > 0) {
				prd.deleteRecordsFromMyTable(db, sessionData, "WHERE " + PersonalResDataTable.idColumn.getFullName(db.getMetaData()) + " IN (" + ids + ")");
			}

			keys = buMap.keySet().iterator();
			while ( (ids = SqlListBuilder.joinSql(keys)) != null && ids.length() > 0) {
				bu.deleteRecordsFromMyTable(db, sessionData, "WHERE " + UserTable.personIdColumn.getFullName(db.getMetaData()) + " IN (" + ids + ")");
			}

			keys = pMap.keySet().iterator();
			while ( (ids = SqlListBuilder.joinSql(keys)) != null && ids.length() > 0) {
				person2.deleteRecordsFromMyTable(db, sessionData, "WHERE " + PersonTable.idColumn.getFullName(db.getMetaData()) + " IN (" + ids + ")");
			}
		} catch (Throwable e) {
			rollback = true;
			throw ExtException.wrap(e, "Failed during ResourceProcessor.convertFor30g");
		} finally {
			PersistentObject.close(rs);

			// Set the autocommit mode back to whatever it was
			try {
				if (rollback)
					db.getConnection().rollback();
				else
					db.getConnection().commit();
				db.getConnection().setAutoCommit(oldAutoCommit);
			} catch(SQLException ignore) {}
		}
	}

	// Minimal person record used when purging labor resources
	private static class PurgePerson extends PersistentObject {
		public static final long serialVersionUID = 4716609537551997620L;
		public long internalId;
		public Rights rights;
		public boolean working;
		public boolean published;
		public long generation;
		public long count;
		
		/**
		 * Both constructors start with published true and fresh rights; only the second sets the
		 * id.
		 */
		public PurgePerson() {
			published = true;
			rights = new Rights();
		}
		
		public PurgePerson(long id) {
			internalId = id;
			published = true;
			rights = new Rights();
		}

		private void setRights(long top, long sub, long sub2, long obj) {
			rights = new Rights();
			rights.setAll(top, sub, sub2, obj);
		}
		
		/**
		 * Binds the fields to person columns: the id, the four rights columns, working to the
		 * non-inactive column, published, generation, and count to the lock column.
		 */
		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			this.processColumn(pcc, PersonTable.idColumn, this.internalId, true);
			// Rights are rebuilt from the four values processColumn returns, in top, sub, sub2,
			// object order.
			setRights(
				this.processColumn(pcc, PersonTable.rightsTopColumn, this.rights.getRightsTop(), false),
				this.processColumn(pcc, PersonTable.rightsSubColumn, this.rights.getRightsSub(), false),
				this.processColumn(pcc, PersonTable.rightsSub2Column, this.rights.getRightsSub2(), false),
				this.processColumn(pcc, PersonTable.rightsObjectColumn, this.rights.getRightsObject(), false));
			this.working = this.processColumn(pcc, PersonTable.nonInactiveRes, this.working, false);
			this.published = this.processColumn(pcc, PersonTable.publishedColumn, this.published, false);
			this.generation = this.processColumn(pcc, PersonTable.generationColumn, this.generation, false);
			this.count = this.processColumn(pcc, PersonTable.lockColumn, this.count, false);
		}
	}

	/**
	 * Reads only the person id column; convertFor20 uses it to list every person id.
	 */
	private static class IdPerson extends PersistentObject {
		public static final long serialVersionUID = 4716609537551997620L;
		public long personId;
		
		public IdPerson() {			
		}
		
		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			this.personId = this.processColumn(pcc, PersonTable.idColumn, this.personId, true);
		}
	}

	/**
	 * Reads a base resource's id and its version column into state; doPurgeLaborResource uses
	 * state to see which versions exist.
	 */
	private static class PurgeBLR extends PersistentObject {
		public static final long serialVersionUID = 4716609537551997620L;
		public long resourceId;
		public int state;
		
		public PurgeBLR(long id) {
			resourceId = id;
		}
		
		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
			this.processColumn(pcc, BaseLaborResourceTable.idColumn, this.resourceId, true);
			this.state = this.processColumn(pcc, BaseLaborResourceTable.versionColumn, this.state, true);
		}
	}
}
