/*
 * Loads users joined with their person rows into a LinkedNodeList. It reads the given database
 * directly, or runs a remote select through the client session when the database is null.
 * loadUsersModifiedAfter turns a generation number into an extra condition and delegates to
 * loadUsers. loadUsers adds the user-to-person join, gathers the users in a temporary list, then
 * appends each one with DB state 1.
 */
package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;

import java.sql.ResultSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class UserOrganizerStatics {
	
	public static void loadUsersModifiedAfter(Database database, Sandbox sandbox, LinkedNodeList list, long modifiedAfter) throws Throwable {
		   DBMetaData meta;
		    if (database != null) {
		  meta = database.getMetaData();
		    } else {
		  meta = Client.getDBReqHeader().getMetaData();
		    }

		    // With 150, the condition matches rows whose person or user generation number exceeds
		    // 150, ordered by first, middle and last name. The ORDER BY works only because
		    // loadUsers appends this text last.
		    String generationNumber = Long.toString(modifiedAfter);
		    StringBuilder sb = new StringBuilder()
				    .append(" (")
				    .append(PersonTable.generationNum.getFullName(meta))
				    .append(" > ").append(generationNumber)
				    .append(" OR ").append(UserTable.generationNumColumn.getFullName(meta)).append(" > ").append(generationNumber)
				    .append(")")//$NON-NLS-1$
				    .append(" ORDER BY ").append(PersonTable.firstName.getFullName(meta)).append(",").append(PersonTable.middleName.getFullName(meta)).append(",").append(PersonTable.lastName.getFullName(meta));//$NON-NLS-1$ //$NON-NLS-2$
		    String whereCondition = sb.toString();

		    loadUsers(database, sandbox, list, whereCondition);      
	  }
	
	@SuppressWarnings("unchecked")
	public static void loadUsers(Database database, Sandbox sandbox, LinkedNodeList list, String whereCondition) throws Throwable {
		DBMetaData meta;
		if (database != null) {
			meta = database.getMetaData();
	  	} else {
	  		meta = Client.getDBReqHeader().getMetaData();
	  	}

		StringBuilder sb = new StringBuilder()
	  		.append("WHERE ") //$NON-NLS-1$
	  		.append(UserTable.personIdColumn.getFullName(meta))
	  		.append(" = ") //$NON-NLS-1$
	  		.append(PersonTable.internalId.getFullName(meta));
		// A null condition loads every user that has a matching person row.
		if(whereCondition != null) {
	  		sb.append(" AND ") //$NON-NLS-1$
	  		.append(whereCondition); 
	  	}
		String whereClause = sb.toString();
		
		Iterator rsIterator = null;
		if (database != null) {
			ResultSet rs = null;
			try { 
				LinkedList uList = new LinkedList();
				// This first User only issues the select; each row gets a fresh User so entries
				// already in the list are not overwritten.
				User user = new User();
				rs = user.select(database, whereClause, null);
				while (rs.next()) {
					user = new User();
					user.loadFromResultSet(rs, database.getMetaData(), null);
					user.setSandbox(sandbox);
					uList.add(user);
				}
				rsIterator = uList.iterator();
			} catch (Throwable t0) {
				throw ExtException.wrap(t0, "sysadmin.UserOrganizer.getUsersFromServer()"); //$NON-NLS-1$
			} finally {
				// The result set is closed whether the loop succeeds or fails.
				PersistentObject.close(rs);
			}
		} else {
			try {           		
				ServletConnection sc = PersistentObject.beginRemoteSelect(Client.getSessionData(),
									  Client.getDBReqHeader(),
									  "com.selsaza.psnext.framework.User", //$NON-NLS-1$
									  whereClause,
									  null);
				List l;
				try {
					l = PersistentObject.getRemoteSelectList(sc);
				} catch (Throwable t1) {
					// If reading fails, the remote select is still ended; an error from ending it
					// is ignored so the original t1 propagates.
					try {
						PersistentObject.endRemoteSelect(sc);
					} catch (Throwable ignored) {
					}
					throw t1;
				}
				rsIterator = l.iterator();
				List<?> errList = PersistentObject.endRemoteSelect(sc);
				// Errors sent back by the server are reported as a message and do not stop the
				// load.
				ErrorProcessing.reportMessage(ServletError.errListToString(errList, true, true));
			} catch (Throwable e) {
				throw ExtException.wrap(e, "UserOrganizer.loadUsers()");
        }
      }      
	  	// Both branches either set rsIterator or throw, so it is non-null here; users keep their
	  	// query order.
	  	while (rsIterator.hasNext()) {
	    	User user = (User) rsIterator.next();
	    	user.setDBstate(1);
	    	list.addLast(user);
	  	}		
	}
  
}
