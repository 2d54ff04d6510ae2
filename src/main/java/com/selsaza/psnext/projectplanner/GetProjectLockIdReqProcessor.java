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

/**
 * Handles the servlet request for the lock ID in a particular project.
 */
public class GetProjectLockIdReqProcessor extends Requestee {

	/**
	 * @param session the ClientSession
	 * @param id - project's internal ID
	 * @return the LockInfo of this project
	 */
	public static LockIdInfo requestLockId(ClientSession session, long id, int version) {

		LockIdInfo ret = null;
		ServletConnection sc = null;

		try {
			sc = new ServletConnection(session.getSessionData(), "reqeeclass:" + GetProjectLockIdReqProcessor.class.getName());
			ObjectOutput outToServlet = sc.getRequestStream();
			outToServlet.writeObject(session.getDBReqHeader());
			outToServlet.writeLong(id);
			outToServlet.writeInt(version);
			sc.closeRequest();

			sc.getResponseReader();
			ret = new LockIdInfo();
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
	 * @param id - project's internal ID
	 * @return the long lock Id value of this project
	 */
	public static long requestLockIdValue(ClientSession session, long id, int version) {
		LockIdInfo lockInfo = requestLockId(session, id, version);
		return (lockInfo != null ? lockInfo.primaryId : -1);
	}

	/**
	 * Finds the lock id of the project
	 * @param db Database
	 * @param sessionData
	 * @param id the internal ID of the project required
	 * @return LockIdInfo
	 */
	public static LockIdInfo findLockId(Database db, SessionData sessionData, long id, int version) throws Exception {
		LockIdInfo result = null;
		DBMetaData md = db.getMetaData();
		// to determine the lock of a project, just check the project table
		String where = "WHERE " + ProjectTableDef.internalIdCol.getFullName(md)
				+ " = " + Long.toString(id) + " AND "
				+ ProjectTableDef.versionCol.getFullName(md)
				+ " = " + Long.toString(version);

		ProjectLockReqProcessor.LockProject prout = new ProjectLockReqProcessor.LockProject();

		ResultSet rs = null;

		try {
			rs = prout.select(db,where,null);
			if (rs.next()) {
				prout.loadFromResultSet(rs,md,null);
				// build LockIdInfo
				result = new LockIdInfo(prout.personId, prout.getSessionID());
			}
		}
		finally {
			PersistentObject.close(rs);
		}

		return result;
	}

	/**
	 * @param db Database
	 * @param sessionData
	 * @param id the internal ID of the project
	 * @return the long lockId value of this project
	 */
	public static long findLockIdValue(Database db, SessionData sessionData, long id, int version) throws Exception {
		LockIdInfo lockInfo = findLockId(db, sessionData, id, version);
		return (lockInfo != null ? lockInfo.primaryId : -1);
	}

	/*
	 *
	 * @see com.selsaza.psnext.servlet.Requestee#handleRequest(java.io.ObjectInputStream, java.io.ObjectOutputStream, com.selsaza.psnext.framework.SessionData)
	 */
	@Override
	public void handleRequest(ObjectInputStream inFromDblet, ObjectOutputStream outToDblet, SessionData sd)
			throws Exception {

		LockIdInfo lockInfo = null;

		Database db = null;
		try {
			DBReqHeader rq = (DBReqHeader) inFromDblet.readObject();
			db = new Database(rq.getConnParam(), rq.getMetaData(), rq.getTimeout());

			long id = inFromDblet.readLong();
			int version = inFromDblet.readInt();

			lockInfo = findLockId(db, sd, id, version);
		}
		catch (Throwable ex) {
			throw ExtException.wrap(ex, "Failed during GetProjectLockIdReqProcessor.handleRequest");
		}
		finally {
			if (db != null) db.getConnection().close();
		}

		try {
			outToDblet.writeObject("basicSuccess");
			outToDblet.writeLong(lockInfo != null ? lockInfo.primaryId : -1);
			outToDblet.writeLong(lockInfo != null ? lockInfo.secondaryId : -1);

			outToDblet.flush();
		}
		catch (Throwable ex) {
			ErrorProcessing.reportWithContext(ex, "Error sending response in GetProjectLockIdReqProcessor.handleRequest");
		}
	}
}
