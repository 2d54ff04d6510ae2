/*
 * Releases a work package lock through one servlet round trip. On the client, unlock writes a
 * request header, id, version and two flags. On the server, handleRequest reads them back in the
 * same order and opens its own database connection inside a transaction. It then clears the lock
 * holder, but only on the row still locked by the calling person. The transaction commits only
 * when the update finishes without an exception. The client receives "basicSuccess" only after a
 * completed request.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.servlet.Requestee;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ServletConnection;

import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class WorkPackageUnlockReqProcessor extends Requestee {

	/**
	 * Release the lock on a work package.
	 * @param session
	 * @param wpId
	 * @param version
	 * @param anySession If true, the lock is released whatever session holds it.
	 * @param throwFlagOnFailedUpdate If true, an exception will be thrown if there is an update failure.  No exception will be thrown if the update simply did not apply to any rows.
	 * @return true once the request completed
	 * @throws ExtException
	 */
	public static boolean unlock(ClientSession session, long wpId, int version,
			boolean anySession, boolean throwFlagOnFailedUpdate) throws ExtException {
		// Every failure is reported and then rethrown wrapped, so this method returns true or
		// throws and never returns false.
		try {
			ServletConnection connection = new ServletConnection(session.getSessionData(), "reqeeclass:com.selsaza.psnext.projectplanner.WorkPackageUnlockReqProcessor");
			ObjectOutput out = connection.getRequestStream();
			// The order object, long, int, boolean, boolean must match the reads in handleRequest
			// exactly.
			out.writeObject(session.getDBReqHeader());
			out.writeLong(wpId);
			out.writeInt(version);
			out.writeBoolean(anySession);
			out.writeBoolean(throwFlagOnFailedUpdate);
			connection.closeRequest();
			// The response content is never inspected.
			connection.getResponseReader();
			connection.closeResponse();
			
			return true;
		} catch (Throwable t) {
			ErrorProcessing.report(t);
			throw ExtException.wrap(t,"Failed in WorkPackageUnlockReqProcessor.unlock");
		}
    }

	@Override
	public void handleRequest(ObjectInputStream oin, ObjectOutputStream out, SessionData session) throws Exception {
		Database database = null;
		boolean rollback = true;
		try {
			DBReqHeader header = (DBReqHeader) oin.readObject();
			database = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
			DBMetaData metaData = database.getMetaData();
			// Auto-commit is off, so closeDatabase commits or rolls back the update according to
			// the rollback flag.
			database.getConnection().setAutoCommit(false);
			long wpId =  oin.readLong();
			int version = oin.readInt();
			boolean anySession = oin.readBoolean();
			boolean throwFlagOnFailedUpdate = oin.readBoolean();

			ProjectLockReqProcessor.LockWorkPackage workPackageLockObj = new ProjectLockReqProcessor.LockWorkPackage(wpId, version, 0L);
			StringBuffer whereClause = new StringBuffer();
	        // Limits the update to this id and version, and only while InternalLock equals the
	        // caller's person id, so a lock held by someone else is left untouched. For example,
	        // wpId 42 and version 3 give "… = 42 AND … = 3 AND InternalLock = <caller id>".
	        whereClause.append(
	        		WorkPackageTableDef.internalIdColumn.getFullName(metaData)
	        				+ " = " + Long.toString(wpId));
	        whereClause.append(" AND " 
	        		+ WorkPackageTableDef.versionColumn.getFullName(metaData) 
	        		+ " = " + Integer.toString(version));
	        whereClause.append(" AND " 
	        		+ WorkPackageTableDef.internalLockColumn.getFullName(metaData) 
	        		+ " = " + session.getInternalPersonID());
	        // With anySession false, the lock must also belong to this exact session. With true,
	        // any session of the same person matches.
	        if (! anySession) {
				whereClause.append(" AND "
						+ TableDef.sessionIdColumn.getFullName(metaData, WorkPackageTableDef.tableName())
						+ " = " + session.getSessionID());
			}
	        // Zero is the lock holder value the update writes.
	        workPackageLockObj.personId = 0L;
			int rc = workPackageLockObj.update(database, session,whereClause.toString());
			// Any count other than 1, zero included, throws only when the flag is set, which
			// leaves rollback true. Otherwise the transaction commits even though no row changed.
			if (rc != 1 && throwFlagOnFailedUpdate) {
				throw new ExtException("Update failure... should have updated exactly one record");
			}
			// Reached only after the update completed, so closeDatabase commits.
			rollback = false;
		}
		catch( Throwable t) {
			// The wrapped exception propagates once the finally block closes the database, so the
			// success reply below is skipped.
			throw ExtException.wrap(t, "Failed in WorkPackageUnlockReqProcessor.handleRequest");
		}
		finally{
			if (database != null) {
				ProjectProcessor.closeDatabase(database,rollback,"Failed in WorkPackageUnlockReqProcessor.handleRequest");
			}
		}

		// Reached only on success. A failed write is reported, not thrown.
		try {
			// write back basic success no matter what.
			out.writeObject("basicSuccess");
			out.flush();
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t,"Failed in WorkPackageUnlockReqProcessor.handleRequest");
		}
	}

}
