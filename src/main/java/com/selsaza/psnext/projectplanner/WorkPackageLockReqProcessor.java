package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.servlet.Requestee;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ServletConnection;

import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;

public class WorkPackageLockReqProcessor extends Requestee {

    /**
     * force update the lock and session id for a work package.
     * @param session - client session
     * @param wpId - internal work package id
     * @param version - work package version.
     * @param personId - new lock id.
     * @return true if the request completed without error.
     */

	public static boolean lock(ClientSession session, long wpId, int version, long personId) {
		boolean success = false;
		try {
			ServletConnection connection = new ServletConnection(session.getSessionData(), "reqeeclass:com.selsaza.psnext.projectplanner.WorkPackageLockReqProcessor");
			ObjectOutput out = connection.getRequestStream();
			out.writeObject(session.getDBReqHeader());
			out.writeLong(wpId);
			out.writeInt(version);
			out.writeLong(personId);
			connection.closeRequest();
			connection.getResponseReader();
			connection.closeResponse();
			success = true;
		} catch (Throwable e) {
			ErrorProcessing.report(e);
		}
		return success;
    }

	@Override
	public void handleRequest(ObjectInputStream oin, ObjectOutputStream out, SessionData session) throws Exception {
		Database database = null;
		boolean rollback = true;
		try {
			DBReqHeader header = (DBReqHeader) oin.readObject();
			database = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
			DBMetaData metaData = database.getMetaData();
			database.getConnection().setAutoCommit(false);
			long wpId =  oin.readLong();
			int version = oin.readInt();
			long personId = oin.readLong();

			// create the where clause to search for the WorkPackage.
	        StringBuffer whereClause = new StringBuffer("WHERE ");
	        whereClause.append(WorkPackageTableDef.internalIdColumn.getFullName(metaData));
	        whereClause.append(" = " + Long.toString(wpId));
	        whereClause.append(" AND " + WorkPackageTableDef.versionColumn.getFullName(metaData));
	        whereClause.append(" = " + Long.toString(version));

			// create a  work package lock object to be used for the loadFromResultSet.
			ProjectLockReqProcessor.LockWorkPackage workPackageLockObj = new ProjectLockReqProcessor.LockWorkPackage();

			// select the work package row has all of the columns from the persistent object
	        ResultSet rv = workPackageLockObj.select(database, whereClause.toString(), null);

	        // if a row was returned then update the row.
	        if (rv.next()) {
	        	// load the attributes from result set - this will load the lock id and session id.
				workPackageLockObj.loadFromResultSet(rv,metaData,null);
				// set the new lock id and session id in the lock rs.
				workPackageLockObj.setSessionID(session.getSessionID());
				workPackageLockObj.personId = personId;

	            // perform the update to lock the work package
				int rc = workPackageLockObj.update(database, session, null, false);
				if (rc == 1) {
					rollback = false;
				}
			}
	        // close the result set.
	        PersistentObject.close(rv);

	        }
		catch( Throwable t) {
			// failures leave the transaction to be rolled back
			ErrorProcessing.reportWithContext(t,"Failed in WorkPackageLockReqProcessorhandleRequest");
		}
		finally{
			if (database != null) {
				ProjectProcessor.closeDatabase(database,rollback,"Failed in WorkPackageLockReqProcessorhandleRequest");
			}
		}

		try {
			// write back basic success no matter what.
			out.writeObject("basicSuccess");
			out.flush();
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t,"Failed in WorkPackageLockReqProcessorhandleRequest");
		}
	}

}
