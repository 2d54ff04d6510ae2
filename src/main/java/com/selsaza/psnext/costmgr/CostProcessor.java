/*
 * Client calls and the matching server handlers for locking and purging cost items, plus the
 * client save flow. lockCosts writes a request header, the internal ids and a -1 terminator, and
 * doLockCostsReq reads them back in that order and answers with a status string and the loaded
 * costs. purgeCosts sends a header, a list of ids and two flags, which doPurgeCostsReq reads in
 * the same order. Both handlers use one connection with autocommit off, roll back if a failure was
 * recorded, commit otherwise, and close it once opened. saveCost wraps trySaveCost with a
 * generation number, and saveOnExit asks whether to save, discard or cancel.
 */
package com.selsaza.psnext.costmgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.DelayedSaveProvider;
import com.selsaza.psnext.framework.BasicCost;
import com.selsaza.psnext.framework.GenerationNumberProcessor;
import com.selsaza.psnext.framework.OrgOrgTable;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.ResourceProfileTableDef;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.workflow.WorkFlowInfoProvider;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import unnamed.SandboxEvent;

public class CostProcessor {
	/**
	 * Shared by client and server methods for dialog texts and for the message of the lock failure
	 * exception.
	 */
	public static ResourceBundle messages = ExtResourceBundle.forBaseName("costmgr.CostProcessor");
	
	/**
	 * Returns a map from the Long internal id to the BasicCost the server sent back; ids the
	 * server could not load are absent. An empty list sends only the terminator and yields an
	 * empty map. Any failure, including transport, is wrapped in an ExtException.
	 */
	static public HashMap lockCosts(DBReqHeader hdr, SessionData sessionData, 
			LinkedNodeList costs, Sandbox sandbox) throws ExtException {
		try {
			ServletConnection conn = new ServletConnection(sessionData, "lockCosts");
			
			conn.getRequestStream().writeObject(hdr);
			ExtIterator iter = costs.extIterator();
			iter.reset();
			while (iter.hasNext()) {
				Cost cost = (Cost)iter.next();
				conn.getRequestStream().writeLong(cost.getInternalId());
			}
			// The server loop stops at the first id that is not positive, so -1 ends the list.
			conn.getRequestStream().writeLong(-1);
			conn.closeRequest();

			conn.getResponseReader();
			HashMap retval = new HashMap();
			LinkedNodeList newItems = (LinkedNodeList)conn.getResponseStream().readObject();
			conn.closeResponse();

			// A null list from the server gives an empty map rather than an error.
			if (newItems != null) {
				ExtIterator newIter = newItems.extIterator();
				newIter.reset();
				while (newIter.hasNext()) {
					BasicCost cost = (BasicCost)newIter.next();
					retval.put(new Long(cost.getInternalId()), cost);
				}
			}
			return retval;
		}
		catch (Throwable ex) {
			 throw ExtException.wrap(ex, "Failure in lockCosts");
		}
	}
	
	/**
	 * Synchronized on the class, so lock requests run one at a time. If any id has no published
	 * row or is not locked by the current user, the transaction is rolled back, but every cost
	 * that did load is still sent back. The client can then see which items it failed to lock. An
	 * exception in the read loop rolls back and rethrows, and no response is written.
	 */
	synchronized public static void doLockCostsReq(ObjectInputStream reqIn, ObjectOutputStream resOut, SessionData sessionData) throws Exception {
		Database db = null;
		boolean caughtException = false;
		LinkedNodeList newResults = new LinkedNodeList();
		
		try {
			
			DBReqHeader hdr = (DBReqHeader)reqIn.readObject();
			DBMetaData dbmd = hdr.getMetaData();
			db = 
				new Database(hdr.getConnParam(), dbmd, hdr.getTimeout());
			db.getConnection().setAutoCommit(false);
			
			// lock active
			{
				for (long internalId = reqIn.readLong(); internalId > 0; internalId = reqIn.readLong()) {
					BasicCost lockResult = loadCost(db, internalId, sessionData);
		
					// caughtException doubles as a failure flag here: nothing is thrown, but the
					// finally block rolls back instead of committing.
					if (lockResult == null || !lockResult.isLockedByCurrentUser()) {
						caughtException = true;
					}
					if (lockResult != null) {
						newResults.append(lockResult);
					}
				}
			}

		} catch (Throwable ex) {
			caughtException = true;
			throw ExtException.wrap(ex, messages.getString("Error_occurred_while_locking"));
		}
		finally {
			if (db != null) {
				try {
					if (caughtException) {
						db.getConnection().rollback();
					} else {
						db.getConnection().commit();
					}
				} finally {
					db.getConnection().close();
				}
			}
		}
		
		// Written only after the commit or rollback has finished. A send failure is reported
		// rather than thrown because the database work is already settled.
		try {
			resOut.writeObject("basicSuccess");
			resOut.writeObject(newResults);
			resOut.flush();
		} catch (Throwable ex) {
			ErrorProcessing.reportWithContext(ex, "Error when sending response to client in CostProcessor.doLockCostsReq():");
		}
	}

	/**
	 * 
	 * method to load cost object from database
	 */
    
    synchronized private static BasicCost loadCost(Database db, long costId, SessionData sessiondata) throws Exception {
    	java.sql.ResultSet rs = null;
        DBMetaData md = db.getMetaData();
        BasicCost obj = null;
        String query = "";
        try {
            // Reads only the Version 1 row, which doPurgeCost treats as the published copy, with
            // Version 0 as the working copy. When no row matches, the method returns null, and
            // doLockCostsReq counts that as a lock failure.
            query = "WHERE " + CostTable.colInternalId.getFullName(md)
                               + " = " + costId + " AND "
                               + CostTable.colVersion.getFullName(md)
                               + " = " + 1;
            BasicCost tempObj = new BasicCost();
			rs = tempObj.select(db, query, sessiondata, CostTable.colInternalLock, null);
            if (rs.next()) {
                obj = new BasicCost();
                obj.loadFromResultSet(rs, db.getMetaData(), null);
                obj.setDBstate(1);
            }
            PersistentObject.close(rs);
        } finally {
            PersistentObject.close(rs);
        }
        return (obj);
    }

	
	/**
	 * Purges both the working and the published rows of each cost.
	 */
	static public void purgeCosts(DBReqHeader hdr, SessionData sessionData, 
			LinkedNodeList costs) throws ExtException {
		purgeCosts(hdr, sessionData, costs, true, true);
	}

	
	/**
	 * Each element of costs must be a Long internal id, since the handler casts every element to
	 * Long. The response carries only success; failures are wrapped in an ExtException.
	 */
	static public void purgeCosts(DBReqHeader hdr, SessionData sessionData, 
			LinkedNodeList costs, boolean purgeWorking, boolean purgePublished) throws ExtException {
		
		try {
			ServletConnection conn = new ServletConnection(sessionData, "purgeCosts");
			
			conn.getRequestStream().writeObject(hdr);
			conn.getRequestStream().writeObject(costs);
			conn.getRequestStream().writeBoolean(purgeWorking);
			conn.getRequestStream().writeBoolean(purgePublished);
			conn.closeRequest();

			conn.getResponseReader();
			conn.closeResponse();
		}
		catch (Throwable ex) {
			 throw ExtException.wrap(ex, "Failure in purgeCosts");
		}
	}

	/**
	 * Allocates generation numbers before opening the database, then purges each id. Last, it
	 * stores the generation number as the group id of the deletion tracker row (id -100, created
	 * by CostTable.createRecords). The whole purge commits or rolls back as one transaction.
	 */
	public static void doPurgeCostsReq(ObjectInputStream reqIn, ObjectOutputStream resOut, SessionData sessionData) throws Exception {
		Database db = null;
		
		long generationNumber = -1L;
		boolean caughtException = false;
		
		try {
			
			DBReqHeader hdr = (DBReqHeader)reqIn.readObject();
			LinkedNodeList costsToPurge = (LinkedNodeList)reqIn.readObject();
            boolean purgeWorking = reqIn.readBoolean();
            boolean purgePublished = reqIn.readBoolean();
			
            // The request asks for 1000 numbers per cost; for example, 3 costs ask for 3000, and
            // an empty list asks for 0.
            generationNumber = GenerationNumberProcessor.
				allocateGenerationNumber(hdr, sessionData, 
						1000*costsToPurge.size());
            
			db = 
				new Database(hdr.getConnParam(), hdr.getMetaData(), hdr.getTimeout());
			db.getConnection().setAutoCommit(false);
				
			ExtIterator iter = costsToPurge.extIterator();
			iter.reset();
			while (iter.hasNext()) {
				long internalId = ((Long)iter.next()).longValue();
				doPurgeCost(db, sessionData, internalId, generationNumber, purgeWorking, purgePublished);
			}

			{
				Cost markerItem = new Cost(-100L);
	
				markerItem.setGroupId(generationNumber);
				markerItem.update(db, sessionData, null, false);
			}
		} catch (Throwable ex) {
			caughtException = true;
			throw ExtException.wrap(ex, "Error in doPurgeCosts");
		}
		finally {
			// Runs even on failure. If allocation itself threw, the initial -1 is what gets
			// released.
			GenerationNumberProcessor.releaseInUseGenerationNumber(generationNumber);
			if (db != null) {
				try {
					if (caughtException) {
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
			resOut.writeObject("basicSuccess");
			resOut.flush();
		} catch (Throwable ex) {
			ErrorProcessing.reportWithContext(ex, "Error when sending response to client in CostProcessor.doPurgeCostsReq():");
		}
	}	

	/**
	 * With both flags set, every version of the id is deleted. With only purgeWorking set, the
	 * delete is limited to Version 0, and with only purgePublished, to Version 1. Resource profile
	 * rows keyed by the id are deleted only when working rows are purged. Passing both flags as
	 * false fails the Verify assertion.
	 */
	private static void doPurgeCost(Database db, SessionData sessionData, 
			long id, long generationNumber, boolean purgeWorking, boolean purgePublished) throws Throwable {
		if (!purgeWorking && !purgePublished) {
			Verify.assertTrue(false, "doPurgeCost called with purgePublished and purgeWorking both false");
		}
		ResultSet rs = null;
		try {
			DBMetaData md = db.getMetaData();

			Cost worker = new Cost();
			
			String whereClause = "WHERE " + CostTable.colInternalId.getFullName(md) 
				+ " = " + id;
			
			// Example: id 42 with purgePublished false gives "WHERE <InternalID> = 42 AND
			// <Version> = 0".
			if (!purgePublished) {
				whereClause += " AND " + CostTable.colVersion.getFullName(md) + " = " + 0;
			}

			if (!purgeWorking) {
				whereClause += " AND " + CostTable.colVersion.getFullName(md) + " = " + 1;
			}

			worker.deleteRecordsFromMyTable(db, sessionData, whereClause);

			if (purgeWorking) {
				ProjectHash.ResourceProfileObject rpo = new ProjectHash.ResourceProfileObject();

				// The object id is compared as a quoted string built from the numeric id, not as a
				// number.
				String rpWhereClause = "WHERE " + ResourceProfileTableDef.objectIdColumn.getFullName(md)
					+ " = " + PersistentObject.jdbcQuote(Long.toString(id));
	
				rpo.deleteRecordsFromMyTable(db, sessionData, rpWhereClause);
			}
		} catch (Throwable ex) {
			throw ExtException.wrap(ex, "Problem in doPurgeCost:");
		} finally {
			PersistentObject.close(rs);
		}	
	}

	
	/**
	 * Passing -1 makes saveCost allocate its own generation number; the boolean result is dropped.
	 */
	static public void saveCost(Cost costToSave) throws Throwable {
		saveCost(costToSave, -1);
	}

	/**
	 * For a negative generationNumber, a number is obtained here and released in finally, even if
	 * trySaveCost throws. A non-negative number comes from the caller and is neither allocated nor
	 * released here.
	 */
	static public boolean saveCost(Cost costToSave, long generationNumber) throws Throwable {
		boolean retval;
		long internalGenerationNum = generationNumber;
		try {
			if (generationNumber < 0) {
				internalGenerationNum = GenerationNumberProcessor.getNewGenerationNumberProcessor(Client.getSessionData(),
						Client.getRequestHeader(), 30000, true);
			}
			retval = trySaveCost(costToSave, internalGenerationNum);
		} finally {
			if (generationNumber < 0)
				GenerationNumberProcessor.
					releaseGenerationNumberProcessor(Client.getSessionData(),
							Client.getRequestHeader(), internalGenerationNum, true);
		}
		return retval;
	}
	
	/**
	 * Returns true for null. After a successful save, it commits delayed changes, updates org
	 * bookkeeping when the org changed, and posts a sandbox event for published items. It then
	 * refreshes workflow states for the entities gathered before the save. On failure, an
	 * interactive user may retry; otherwise an ExtException is thrown.
	 */
	private static boolean trySaveCost(Cost costToSave, long generationNumber) throws Throwable {
		if (costToSave == null) 
			return true;
		
		// Captured before the save runs, so the overwrite tracking in finally uses the state the
		// item had on entry.
		boolean doOverwrite = costToSave.getDBstate() == 4;
		boolean success = false;
		try {
			costToSave.setGroupId(generationNumber);
			costToSave.prepareForSerialization();
			
			LinkedNodeList entities = new LinkedNodeList();
			// Workflow providers are gathered before saving, and only when there are pending
			// delayed changes; the same list is refreshed after a successful save.
			if (costToSave.getDelayedSave().getPendingChanges() != null
					&& !costToSave.getDelayedSave().getPendingChanges().isEmpty()) {
				costToSave.getDelayedSave().collectWorkFlowProviders(entities, 8L);
			}
			
			// The saved row carries an InternalLock value of 0.
			costToSave.setInternalLock(0);
			POSaver poSaver = new POSaver(costToSave);

			poSaver.save();
			success = poSaver.isSucceeded();
			if (success) {			
				if (costToSave.getDelayedSave().getPendingChanges() != null
						&& !costToSave.getDelayedSave().getPendingChanges().isEmpty()) {
					((DelayedSaveProvider.TheDelayedSaver) 
							costToSave.getDelayedSave()).commit();
				}
				// previousOrgId is updated before the follow-up work, so a later save with the
				// same org skips this block. Only a Version 0 item updates the org-to-org table.
				if (costToSave.previousOrgId != costToSave.getOrgId()) {
					costToSave.previousOrgId = costToSave.getOrgId();
					
					costToSave.updateOrgSlotBounds(Util.getCurrentTimestamp());
					if (costToSave.getVersion() == 0) {
						OrgOrgTable.
							updateOrgOrg(costToSave.getInternalID(), costToSave.getOrgId());
					}
					else {
						costToSave.updateOrgSlotBounds(Util.getCurrentTimestamp());
					}
				}
				
				if (costToSave.isPublished()) {
					Util.getSandbox().getEventQueue()
							.post(SandboxEvent.create(
									8, Util.getSandbox(), costToSave));
				}

				WorkFlowInfoProvider.Utilities.
					refreshStates(Util.getSandbox(), entities, 8L, 17);
			}
		}
		finally {
			// After a successful save of an item that entered in DB state 4, the deletion tracker
			// row (-100) is saved with DB state 3 and the same generation number.
			if (doOverwrite && success) {
				// Record the generation number on the deletion tracker item
                Cost overWrittenItem = new Cost(-100L);
				overWrittenItem.setDBstate(3);
				overWrittenItem.setGroupId(generationNumber);
				
				POSaver poSaver = new POSaver(overWrittenItem);
				poSaver.save();
			}
			// A return inside finally replaces any exception from the try block. So if
			// poSaver.save() throws, an interactive user sees the retry prompt instead of the
			// exception. A non-interactive caller gets the "Unable to save cost item" ExtException
			// instead.
			if (!success) {
				String msg = messages.getString("Would_you_like_to_try_saving"); //$NON-NLS-1$
				String fix = messages.getString("Retry");  //$NON-NLS-1$
				String cancel = messages.getString("Cancel");  //$NON-NLS-1$
				Object[] options = new Object[] { fix, cancel }; 
				if ((Util.isInteractive())) {
					// With custom options, showOptionDialog returns the index of the chosen
					// option. Retry is index 0, which equals YES_OPTION, so only Retry recurses,
					// using the same generation number. Cancel or closing the dialog returns
					// false.
					if (JOptionPane.showOptionDialog(Client.getMainFrame(), msg,
							messages.getString("Cost_Item_Save_Error"), JOptionPane.OK_CANCEL_OPTION, //$NON-NLS-1$
							JOptionPane.ERROR_MESSAGE, null,
							options, fix) == JOptionPane.YES_OPTION) {
						return trySaveCost(costToSave, generationNumber);
					}
					else {
						return false;
					}
				
				} else {
					throw new ExtException("Unable to save cost item");
				}
			}
		}

		return true;
	}


	/**
	 * Prompts only for items locked by the current user or in DB state 2; any other item, and
	 * null, returns true. Answer 0 saves with a fresh generation number. Answer 1 discards: a
	 * state 2 item is unregistered from the sandbox, and any other item is unlocked unless it is
	 * in state 4. Any other answer, or an exception, returns false.
	 */
	public static boolean saveOnExit(Sandbox sb, Cost costToSave) {
		if (costToSave == null)
			return true;
		else if (costToSave.isLockedByCurrentUser() ||
				costToSave.getDBstate() == 2) {
			try {
				int saveAnswer = MessageDialog.askSaveChanges(getSaveChangesMessage(costToSave));

				if (saveAnswer == 0) {
					return saveCost(costToSave, -1);
				} else if (saveAnswer == 1) {
					if (costToSave.getDBstate() == 2)
						sb.unregister(costToSave);
					else {
						if (costToSave.getDBstate() != 4)
							sb.unlockItem(costToSave);
					}
					return true;
				}
				else {
					return false;
				}
			} catch (Throwable ex) {
				ErrorProcessing.reportWithContext(ex, "Problems saving resource on exit");
				return false;
			}
		} else {
			return true;
		}
	}
	
    /**
     * MessageFormat fills the cost's display name into the first placeholder of the
     * Save_changes_to_cost pattern.
     */
    public static String getSaveChangesMessage(Cost costToSave) {
        return MessageFormat.format(messages.getString("Save_changes_to_cost"), costToSave.getDisplayName());
    }
}
