/*
 * Fetches the lock holder of one work package, selected by internal ID and version. On the client,
 * requestWPLockId sends the request header, ID and version through a ServletConnection. On the
 * server, handleRequest reads those values in the same order, queries the work package table and
 * writes back the person ID and session ID, or -1 for each when no row matches.
 * findWorkPackageLocks is a separate server-side query that collects every work package of one
 * project version whose lock column is nonzero.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.LockIdInfo;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.servlet.Requestee;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ServletConnection;

import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Handles the servlet request for the lock ID in a particular workpackage.
 */
public class GetWPLockIdReqProcessor extends Requestee {

	/**
	 * @param session the ClientSession
	 * @param id - workpackage's internal ID
	 * @return the LockInfo of this workpackage
	 */
	public static LockIdInfo requestWPLockId(ClientSession session, long id, int version) {

		// Stays null if any step fails, because failures are only reported here and not thrown, so
		// callers must check for null.
		LockIdInfo ret = null;
		ServletConnection sc = null;

		try {
			// The target string names this class, so the server side is answered by its
			// handleRequest.
			sc = new ServletConnection(session.getSessionData(), "reqeeclass:" + GetWPLockIdReqProcessor.class.getName());
			ObjectOutput outToServlet = sc.getRequestStream();
			// The write order (header object, long ID, int version) must match the read order in
			// handleRequest, or the server reads the wrong values.
			outToServlet.writeObject(session.getDBReqHeader());
			outToServlet.writeLong(id);
			outToServlet.writeInt(version);
			sc.closeRequest();

			sc.getResponseReader();
			ret = new LockIdInfo();
			// The server writes the person ID first and the session ID second, so they land in
			// primaryId and secondaryId in that order.
			ret.primaryId = sc.getResponseStream().readLong();
			ret.secondaryId = sc.getResponseStream().readLong();
			sc.closeResponse();
		}
		catch (Throwable ex) {
			ErrorProcessing.report(ex);
		}
		return ret;
	}

	/**
	 * @param session the ClientSession
	 * @param id - workpackage's internal ID
	 * @return the long lock Id value of this workpackage
	 */
	public static long requestWPLockIdValue(ClientSession session, long id, int version) {
		// -1 comes back both when the request failed and when the server found no matching row,
		// since in that case the server itself writes -1.
		LockIdInfo lockInfo = requestWPLockId(session, id, version);
		return (lockInfo != null ? lockInfo.primaryId : -1);
	}

	/**
	 * Finds all locks associated with a project's workpackages.
	 *
	 * @param db Database
	 * @param p the Project
	 * @return a hashmap of workpackages with lock id
	 */
	public static HashMap findWorkPackageLocks(Database db, Project p) throws Exception {
		DBMetaData md = db.getMetaData();
		// Builds a condition on project ID, project version and a nonzero lock column. For
		// example, project 42 at version 3 gives "WHERE <project> = 42 AND <version> = 3 AND
		// <lock> != 0".
		String where = "WHERE " + WorkPackageTableDef.projectIdColumn.getFullName(md) + " = "
			+ Long.toString(p.getInternalId()) + " AND "
			+ WorkPackageTableDef.versionColumn.getFullName(md) + " = "
			+ Long.toString(p.getVersion())
			+ " AND "
			+ WorkPackageTableDef.internalLockColumn.getFullName(md) + " != "
			+ 0;

		// This instance is used only to run the select; each row is loaded into its own object
		// below.
		ProjectLockReqProcessor.LockWorkPackage wout = new ProjectLockReqProcessor.LockWorkPackage();

		HashMap retMap = new HashMap();
		ResultSet rs = wout.select(db, where, null);
		while (rs.next()) {
			// A fresh object is needed for each row because the map keeps a reference to it;
			// reusing one object would leave every entry holding the last row.
			ProjectLockReqProcessor.LockWorkPackage w = new ProjectLockReqProcessor.LockWorkPackage();
			w.loadFromResultSet(rs, md, null);
			// Keyed by the boxed internal ID, so a repeated ID would replace the earlier entry.
			retMap.put(new Long(w.internalId), w);
		}
		PersistentObject.close(rs);

		return retMap;
	}

	/*
	 *
	 * @see com.selsaza.psnext.servlet.Requestee#handleRequest(java.io.ObjectInputStream, java.io.ObjectOutputStream, com.selsaza.psnext.framework.SessionData)
	 */
	@Override
	public void handleRequest(ObjectInputStream inFromDblet, ObjectOutputStream outToDblet, SessionData sd)
			throws Exception {

		// These defaults are sent unchanged when no row matches.
		long personId = -1;
		long sessionId = -1;

		Database db = null;
		try {
			DBReqHeader rq = (DBReqHeader) inFromDblet.readObject();
			// The connection settings come from the header the client sent; the connection is
			// closed in the finally block.
			db = new Database(rq.getConnParam(), rq.getMetaData(), rq.getTimeout());
			DBMetaData md = db.getMetaData();

			long id = inFromDblet.readLong();
			int version = inFromDblet.readInt();

			String where = "WHERE " + WorkPackageTableDef.internalIdColumn.getFullName(md)
					+ " = " + Long.toString(id) + " AND "
					+ WorkPackageTableDef.versionColumn.getFullName(md)
					+ " = " + Long.toString(version);

 			ProjectLockReqProcessor.LockWorkPackage wpCol = new ProjectLockReqProcessor.LockWorkPackage();
			ResultSet rs = wpCol.select(db, where, null);
			// Only the first matching row is used.
			if (rs.next()) {
				wpCol.loadFromResultSet(rs,md,null);
				// build return workpackage objects
				personId = wpCol.personId;
				sessionId = wpCol.getSessionID();
			}
			PersistentObject.close(rs);
		}
		catch (Throwable ex) {
			// Rethrowing here skips the response block entirely, so no "basicSuccess" marker is
			// written.
			throw ExtException.wrap(ex, "Failed during GetWPLockIdReqProcessor.handleRequest");
		}
		finally {
			if (db != null) db.getConnection().close();
		}

		try {
			// A marker string precedes the two longs; their order matches the two reads in
			// requestWPLockId.
			outToDblet.writeObject("basicSuccess");
			outToDblet.writeLong(personId);
			outToDblet.writeLong(sessionId);

			outToDblet.flush();
		}
		catch (Throwable ex) {
			// Send failures are reported but not rethrown.
			ErrorProcessing.reportWithContext(ex, "Error sending response in GetWPLockIdReqProcessor.handleRequest");
		}
	}
}
