package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.domainconfig.LicenseObject;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.UserComponentRights;
import com.selsaza.psnext.framework.UserRoleList;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletConnection;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;

public class UserLicenseProcessor {
    private static Log log = Log.getLog(UserLicenseProcessor.class);

    /**
     * Send a servlet request to the server to update the
     * user license allocation database.
     *
     * @param   sessionData  The session data of the caller.
     * @param   reqHeader    A db request header.
     * @return               A LicenseObject for updated allocations
     */
    public static LicenseObject requestLicenseUpdate(SessionData sessionData,
													 DBReqHeader reqHeader) throws ExtException {
		LicenseObject licObj = null;

		try {
			ServletConnection servletConn = new ServletConnection(sessionData, "updateUserLicAllocation"); //$NON-NLS-1$

			// write request data to output stream
			ObjectOutputStream objOutStream = servletConn.getOutputStream();
			objOutStream.writeObject(reqHeader);

			// read in data
			servletConn.sendRequest();
			servletConn.receiveResponse();
			ObjectInputStream objInStream = servletConn.getInputStream();
			licObj = (LicenseObject) objInStream.readObject();

			servletConn.disconnect();
		} catch (java.lang.Throwable e) {
			throw ExtException.wrap(e, "Failed while user license allocation update"); //$NON-NLS-1$
		}

		return licObj;
    }

    /**
     * Process a request sent from the client to update user lic allocations.
     * Result is the updated LicenseObject.  The allocation of each license
     * object is sent over the types of licenses that have been updated.
     *
     * @param  inStream     the objInputStream read in while processing the servlet message
     * @param  outStream    the objOutputStream written to while processing the servlet message
     * @param  sessionData  the sessionData of the client
     */
    public static void handleLicenseUpdateRequest(ObjectInputStream inStream,
												ObjectOutputStream outStream,
												SessionData sessionData) throws ExtException {
		Database db = null;
		LicenseObject licObj = null;
		try {
			DBReqHeader reqHeader = (DBReqHeader) inStream.readObject();
			inStream.close();

			db = new Database(reqHeader.getConnParam(), reqHeader.getMetaData(), reqHeader.getTimeout());

			licObj = updateLicenseAllocation(db, sessionData);
		} catch (java.lang.Throwable e) {
			throw ExtException.wrap(e, "Failed while reading in UserLicenseProcessor.doUpdateUserLicAllocationReq()."); //$NON-NLS-1$
		} finally {
			if (db != null) {
				db.close2();
			}
		}

		try {
			outStream.writeObject("basicSuccess"); //$NON-NLS-1$
			outStream.writeObject(licObj);
			outStream.flush();
		} catch (java.lang.Throwable e) {
			ExtException ee = ExtException.wrap(e, "Failed while writing in UserLicenseProcessor.doUpdateUserLicAllocationReq()."); //$NON-NLS-1$
			log.error(ee.buildReport());
		}
   }

   /**
    * Update the license allocation for the given database.
    *
    * @param db                  a Database Object
    * @return licObj             a LicenseObject with OBJECTS license entries with allocation data
    */
   public static LicenseObject updateLicenseAllocation(Database db,
							    						SessionData sessionData) throws ExtException {
		LicenseObject licObj = new LicenseObject();
		int[] allocations = new int[LicenseObject.objects.length];

		ResultSet    resultSet  = null;
		try {
			DBMetaData meta = db.getMetaData();

			Sandbox sandbox = DomainConfig.getServerSandboxCopy(db, sessionData.getDBReqHeader(), sessionData);
		   	sandbox.getUserRoles().load(db);
		   	sandbox.getUserRoles().markLoaded(sandbox);
		   	Sandbox.PersistentUserRoleList userRoles = sandbox.getUserRoles();

		   	String userJoinClause = ", " + UserTable.getFullTableName(meta, UserTable.getTableName24()) //$NON-NLS-1$
		   			+ " WHERE " + PersonTable.internalId.getFullName(meta) //$NON-NLS-1$
		   			+ " = " + UserTable.personIdColumn.getFullName(meta); //$NON-NLS-1$

			 // select the component rights of all users
		     UserComponentRights userCompRights = new UserComponentRights();
		     resultSet = userCompRights.select(db, userJoinClause, null);

		 	while (resultSet.next()) {
				userCompRights.loadFromResultSet(resultSet, meta, null);

				for (int idx = 0; idx < LicenseObject.objects.length; idx++) {
					if (userCompRights.hasRight((UserRoleList)userRoles.getList(), idx)) {
						allocations[idx]++;
					}
				}
		    }

		    for (int idx = 0; idx < LicenseObject.objects.length; idx++) {
		    	if (allocations[idx] > 0) {
		    		licObj.put(LicenseObject.objects[idx].getObjectId(),
					new Integer(allocations[idx]).toString());
		    	}
		    }

			// now write out to the database
		    new SetupLicense(licObj).update(db, sessionData, null, null, false);

		} catch (Throwable e) {
			throw ExtException.wrap(e, "Failed during doUpdateUserLicAllocation"); //$NON-NLS-1$
		}
		finally {
			PersistentObject.close(resultSet);
		}

		return licObj;
	}

    /**
     * Send a servlet request to the server to determine the change in token allocation
     * that would result from changing the users in the given list to the given role.
     *
     * @param   sessionData   The session data of the caller.
     * @param   reqHeader     A db request header.
     * @param   userRoleDeltas A set of user -> role change objects.
     * @return                The change (+,-) in allocation given user role changes.
     */
    public static int getTokenDeltaForRoleChange(SessionData sessionData,
		    				     DBReqHeader reqHeader,
		    				     LinkedNodeList userRoleDeltas) throws ExtException {
    	int deltaTokens = 0;

		// nothing to compute for an empty list
		if (userRoleDeltas.isEmpty()) {
			return 0;
		}

		try {
			ServletConnection servletConn = new ServletConnection(sessionData, "getTokenDeltaForRoleChange"); //$NON-NLS-1$

			// write request data to output stream
			ObjectOutputStream objOutStream = servletConn.getOutputStream();
			objOutStream.writeObject(reqHeader);
			objOutStream.writeObject(userRoleDeltas);

			// read in data
			servletConn.sendRequest();
			servletConn.receiveResponse();
			ObjectInputStream objInStream = servletConn.getInputStream();
			deltaTokens = objInStream.readInt();

			servletConn.disconnect();
		} catch (java.lang.Throwable e) {
			throw ExtException.wrap(e, "Failed while determining token delta for role changes"); //$NON-NLS-1$
		}

		return deltaTokens;
    }

    /**
     * Process a request sent from the client to update a user list to a given role.
     * Result is the number of existing tokens change in allocation.
     *
     * @param  inStream     the objInputStream read in while processing the servlet message
     * @param  outStream    the objOutputStream written to while processing the servlet message
     * @param  sessionData  the sessionData of the client
     */
    public static void handleTokenDeltaRequest(ObjectInputStream inStream,
											   ObjectOutputStream outStream,
											   SessionData sessionData) throws ExtException {
    	int deltaTokens = 0;

    	Database db = null;

    	try {
			DBReqHeader reqHeader = (DBReqHeader) inStream.readObject();
			LinkedNodeList userRoleDeltas = (LinkedNodeList) inStream.readObject();
			inStream.close();

			db = new Database(reqHeader.getConnParam(), reqHeader.getMetaData(), reqHeader.getTimeout());

			ExtIterator it = userRoleDeltas.elements();

			// Iterate from Users to Roles
			it.start();
			while (it.hasNext()) {
			    UserRoleObject.UserRoleTokenDelta  delta = (UserRoleObject.UserRoleTokenDelta) it.next();

				String whereClause = "WHERE " + PersonTable.roleId.getFullName(reqHeader.getMetaData()) //$NON-NLS-1$
						+ " = " + delta.getRoleId(); //$NON-NLS-1$

				int roleCount = PersistentObject.getCount(db, new Person(), whereClause);
				deltaTokens += roleCount * delta.getTokenChange();
			}
		} catch (java.lang.Throwable e) {
			throw ExtException.wrap(e, "Failed while reading in UserLicenseProcessor.doGetTokenDeltaForRoleChangeReq()."); //$NON-NLS-1$
		} finally {
			if (db != null) {
				db.close2();
			}
		}

		try {
			outStream.writeObject("basicSuccess"); //$NON-NLS-1$
			outStream.writeInt(deltaTokens);
			outStream.flush();
		} catch (java.lang.Throwable e) {
			ExtException ee = ExtException.wrap(e, "Failed while writing in UserLicenseProcessor.doGetTokenDeltaForRoleChangeReq()."); //$NON-NLS-1$
			log.error(ee.buildReport());
		}
    }

    /**
     * Send a servlet request to the server to determine the number of users with the given role
     *
     * @param   sessionData   The session data of the caller.
     * @param   reqHeader     A db request header.
     * @param   roleId        The role to query.
     * @return                The number of users with the given role.
     */
    public static int getNumUsersWithRole(SessionData sessionData,
    										DBReqHeader reqHeader,
											long roleId) throws ExtException {
    	int numUsers = 0;

		try {
			ServletConnection servletConn = new ServletConnection(sessionData, "getNumUsersWithRole"); //$NON-NLS-1$

			// write request data to output stream
			ObjectOutputStream objOutStream = servletConn.getOutputStream();
			objOutStream.writeObject(reqHeader);
			objOutStream.writeLong(roleId);

			// read in data
			servletConn.sendRequest();
			servletConn.receiveResponse();
			ObjectInputStream objInStream = servletConn.getInputStream();
			numUsers = objInStream.readInt();

			servletConn.disconnect();
		} catch (java.lang.Throwable e) {
			throw ExtException.wrap(e, "Failed while determining number of users for role "+roleId); //$NON-NLS-1$
		}

		return numUsers;
    }

    /**
     * Process a request sent from the client to determine the number of users with a role.
     *
     * @param  inStream     the objInputStream read in while processing the servlet message
     * @param  outStream    the objOutputStream written to while processing the servlet message
     * @param  sessionData  the sessionData of the client
     */
    public static void handleNumUsersWithRoleRequest(ObjectInputStream inStream,
												   ObjectOutputStream outStream,
												   SessionData sessionData) throws ExtException {
    	int numUsers = 0;

    	Database db = null;

    	try {
			DBReqHeader reqHeader = (DBReqHeader) inStream.readObject();
			long roleId = inStream.readLong();
			inStream.close();

			db = new Database(reqHeader.getConnParam(), reqHeader.getMetaData(), reqHeader.getTimeout());

			String whereClause = "WHERE " + PersonTable.roleId.getFullName(reqHeader.getMetaData()) //$NON-NLS-1$
					+ " = " + roleId; //$NON-NLS-1$

			numUsers = PersistentObject.getCount(db, new Person(), whereClause);

		} catch (java.lang.Throwable e) {
			throw ExtException.wrap(e, "Failed while reading in UserLicenseProcessor.doGetNumUsersWithRoleReq()."); //$NON-NLS-1$
		} finally {
			if (db != null) {
				db.close2();
			}
		}

		try {
			outStream.writeObject("basicSuccess"); //$NON-NLS-1$
			outStream.writeInt(numUsers);
			outStream.flush();
		} catch (java.lang.Throwable e) {
			ExtException ee = ExtException.wrap(e, "Failed while writing in UserLicenseProcessor.doGetNumUsersWithRoleReq()."); //$NON-NLS-1$
			log.error(ee.buildReport());
		}
    }
}
