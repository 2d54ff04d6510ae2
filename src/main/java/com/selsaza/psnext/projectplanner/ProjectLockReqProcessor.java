/*
 * Locks a project row, and optionally its work packages, for the session's person through a
 * servlet round trip. On the client, requestLock writes the request header and lock parameters; on
 * the server, handleRequest reads them in the same order, runs lockProject on a connection with
 * auto-commit off, closes it and writes back a result code. The code is 2 when every lock
 * succeeded, 1 when some failed but the project was rescued, and 0 otherwise. LockProject and
 * LockWorkPackage map only the id, version and lock columns of their tables.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.servlet.Requestee;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ServletConnection;

import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;

public class ProjectLockReqProcessor extends Requestee
{
	/**
	 * Constructor for ProjectLockReqProcessor.
	 */
	public ProjectLockReqProcessor()
	{
		super();
	}

	public static boolean tryLock(ClientSession session, Project p, boolean entire)
	{
		// Succeeds only on code 2, so a partial lock counts as failure; an owner of 0 takes the
		// select-and-lock branch of lockProject.
		return requestLock(session, p, 0, entire, false, false) == 2;
	}

	public static int requestLock(ClientSession session, Project p, long lockOwner, boolean entire, boolean force, boolean exclusive)
	{
		int result = 0;

		try {
			ServletConnection conn = new ServletConnection(session.getSessionData(), "reqeeclass:com.selsaza.psnext.projectplanner.ProjectLockReqProcessor");

			ObjectOutput os = conn.getOutput();
			// This write order must match the read order in handleRequest, field for field.
			os.writeObject(session.getDBReqHeader());
			os.writeLong(p.getInternalId());
			os.writeInt(p.getVersion());
			os.writeLong(lockOwner);
			os.writeBoolean(entire);
			os.writeBoolean(force);
			os.writeBoolean(exclusive);

			conn.sendRequest();
			conn.receiveResponse();
			result = conn.getInput().readInt();
			conn.close();
		} catch (Throwable t) {
			ErrorProcessing.report(t);
		}
		// Stays 0 when the connection or stream fails, because the error is reported and
		// swallowed.
		return result;
	}

	public static int lockProject(Database db, SessionData sessionData, long projectID, int version, boolean entire, boolean force, boolean exclusive, long lockOwner ) throws Throwable
	{
    int result = 0;
		int nPassed = 0;
		int nFailed = 0;
			
			try {
				LockProject lock = new LockProject(projectID, version, sessionData.getInternalPersonID());
				lock.setSessionID(sessionData.getSessionID());

				DBMetaData metaData = db.getMetaData();
				// With a positive owner, one update sets the lock column to that owner; anything
				// other than exactly one updated row throws, and the catch below counts that as a
				// failure.
				if (lockOwner > 0)
				{
					if (lock.update(db, sessionData, ProjectTableDef.internalLockCol.getFullName(metaData) + " = " + lockOwner) == 1)
						nPassed++;
					else
						throw new ExtException("Update failure... should have updated exactly one record");
				}
				else
				{
					// Selects the project row with this id and version whose lock column equals
					// lockOwner; when no row matches, the lock fails outright.
					ResultSet rs = lock.select(db, "WHERE " + ProjectTableDef.internalIdCol.getFullName(metaData) +
						" = " + Long.toString(projectID) + " AND " +
						ProjectTableDef.versionCol.getFullName(metaData) + " = " + Long.toString(version) + " AND " +
						ProjectTableDef.internalLockCol.getFullName(metaData) + " = " + lockOwner, null);

					if (rs.next()) {
						lock.loadFromResultSet(rs, metaData, null);

						lock.setSessionID(sessionData.getSessionID());
						// Without force the row is locked through lock; with force the session's
						// person is written into the row directly.
						if (!force) {
							if (lock.lock(db, sessionData) == 1)
								nPassed++;
							else
								nFailed++;
						} else {
							lock.personId = sessionData.getInternalPersonID();

							if (lock.update(db, sessionData, null, false) >= 1)
								nPassed++;
							else
								nFailed++;
						}
					} else
						nFailed++;

					PersistentObject.close(rs);

					// Work packages are locked only when the project lock passed and the entire
					// project was requested.
					if (nPassed > 0 && entire) {
						String where =
							"WHERE " + WorkPackageTableDef.projectIdColumn.getFullName(metaData) + " = " + Long.toString(projectID) +
							" AND " + WorkPackageTableDef.versionColumn.getFullName(metaData) + " = " + Long.toString(version);

						LockWorkPackage lockWP = new LockWorkPackage();

						rs = lockWP.select(db, where, null);

						while(rs.next()) {
							lockWP.loadFromResultSet(rs, metaData, null);
							lockWP.setSessionID(sessionData.getSessionID());
							// A work package this person already holds counts as passed; otherwise
							// force overwrites the holder and non-force tries lock.
							if (lockWP.personId == sessionData.getInternalPersonID()) {
								nPassed++;
							} else if (force) {
								lockWP.personId = sessionData.getInternalPersonID();

								if (lockWP.update(db, sessionData, null, false) >= 1)
									nPassed++;
								else
									nFailed++;
							} else {
								if (lockWP.lock(db, sessionData) == 1)
									nPassed++;
								else
									nFailed++;
							}
						}

						PersistentObject.close(rs);
					}
				}
			} catch (Throwable t) {
				// Any exception, such as the update failure above, counts as one failure.
				nFailed++;
			} finally {

				if (db != null) {
					// Traced: 3 passed and 0 failed gives 2; 3 passed and 1 failed gives 1 if
					// rescueProject returns true, else 0; with no passes the result stays 0.
					if (nPassed > 0) {
						if (nFailed == 0)
							result = 2;
						else if (!ProjectUnlockReqProcessor.rescueProject(db, sessionData, projectID, version, false, false, true))
							result = 0;
						else {
							result = 1; 
						}
					}
				}
			}
		
	return result;	
	}
	

	public void handleRequest(ObjectInputStream is, ObjectOutputStream os, SessionData sessionData) throws Exception
	{
		Database db = null;
		boolean exclusive = false;
		int result = 0;
		
		try {
			DBReqHeader header = (DBReqHeader)is.readObject();
			
			db = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
			db.getConnection().setAutoCommit(false);
		
			long projectID = is.readLong();
			int version = is.readInt();
			long lockOwner = is.readLong();
			boolean entire = is.readBoolean();
			boolean force = is.readBoolean();
			exclusive = is.readBoolean();

			result = lockProject(db, sessionData, projectID, version, entire, force, exclusive, lockOwner);
		}
		
		catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, "Failed in ProjectLockReqProcessor.handleRequest");
		} finally {
			if (db != null) {
				// The second argument is true when nothing was locked, or when a partial lock was
				// made for a non-exclusive request.
				ProjectProcessor.closeDatabase(db, (result == 0 || (result == 1 && !exclusive)), "Failed in ProjectLockReqProcessor.handleRequest", true);
			}
		}
		
	  try {
		// The reply is written even if locking failed, so the client always has an int to read;
		// after an error it is 0.
		os.writeObject("basicSuccess");
		os.writeInt(result);
		os.flush();
	  } catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, "Failed in ProjectLockReqProcessor.handleRequest");
	  }

	}

	public static class LockWorkPackage extends PersistentObject
	{
		public long internalId;
		public int version;
		public long personId;

		public LockWorkPackage()
		{
			super();
		}

		public LockWorkPackage(long projectID, int version, long personId)
		{
			this.internalId = projectID;
			this.version = version;
			this.personId = personId;
		}

		public void processColumns(ProcessColControl control) throws DBInterfaceException
		{
			internalId = processColumn(control, WorkPackageTableDef.internalIdColumn, internalId, true);
			version = processColumn(control, WorkPackageTableDef.versionColumn, version, true);
			personId = processColumn(control, WorkPackageTableDef.internalLockColumn, personId, false);
		}
	}

	public static class LockProject extends PersistentObject
	{
		public long internalId;
		public int version;
		public long personId;

		public LockProject()
		{
			super();
		}

		public LockProject(long projectID, int version, long personId)
		{
			this.internalId = projectID;
			this.version = version;
			this.personId = personId;
		}

		public void processColumns(ProcessColControl control) throws DBInterfaceException
		{
			internalId = processColumn(control, ProjectTableDef.internalIdCol, internalId, true);
			version = processColumn(control, ProjectTableDef.versionCol, version, true);

			personId = processColumn(control, ProjectTableDef.internalLockCol, personId, false);

			// Packs id and version into one value: id 3 with version 1 gives 3<<4|1 = 49. The two
			// stay apart only while version fits in four bits (0 to 15).
			processColumn(control, ProjectTableDef.idVersionCol, (internalId << 4) | version, true);
		}
	}
}
