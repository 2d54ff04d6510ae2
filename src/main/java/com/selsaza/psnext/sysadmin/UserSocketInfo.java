package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.GenerationNumberProcessor;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;

import java.sql.ResultSet;
import java.util.ResourceBundle;

/**
 * This class is used to hold information on the user's connectivity. This
 * will help identify if a particular user is still actively connected or not.
 */
public class UserSocketInfo extends PersistentObject {
    public static final long serialVersionUID = 612345678623237552L;
    static public ResourceBundle resourceBundle = ExtResourceBundle
            .getBundle("sysadmin.UserSocketInfo");

    private long userId;
    private boolean connected;
    private String socketAddress;
    private int sessionId;
    private long generationNumber;
    private String firstName;
    private String middleName;
    private String lastName;
    private long timestamp;

    /**
     * Empty constructor, used before loading from the database.
     */

    public UserSocketInfo() {
    }

    /**
     * Constructor
     *
     * @param userId
     * @param generationNumber
     * @param connected
     * @param socketAddress
     * @param sessionId
     */
    public UserSocketInfo(long userId, long generationNumber,
            boolean connected, String socketAddress, int sessionId) {
        super();
        this.userId = userId;
        this.connected = connected;
        this.socketAddress = socketAddress;
        this.sessionId = sessionId;
        this.generationNumber = generationNumber;
    }

    /**
     * process columns
     */
    @Override
    public void processColumns(ProcessColControl processColControl)
            throws DBInterfaceException {
        // The boolean passed last differs per column; the three person-table name columns and the
        // user ID take true, every other user-table column false.
        userId = processColumn(processColControl, UserTable.personIdColumn, userId, true);
        connected = processColumn(processColControl, UserTable.loggedInColumn, connected,
                false);
        socketAddress = processColumn(processColControl,
                UserTable.hostColumn, socketAddress, false);
        sessionId = processColumn(processColControl, UserTable.portColumn,
                sessionId, false);
        generationNumber = processColumn(processColControl,
                UserTable.primarySessionIdColumn, generationNumber, false);
        firstName = processColumn(processColControl,
                PersonTable.FIRST_NAME, firstName, true);
        middleName = processColumn(processColControl,
                PersonTable.MIDDLE_NAME, middleName, true);
        lastName = processColumn(processColControl,
                PersonTable.LAST_NAME, lastName, true);
        timestamp = processColumn(processColControl,
                UserTable.generationNumColumn, timestamp, false);
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.dbinterface.PersistentObject#onRemoteLoad
     */
    @Override
    public void onRemoteLoad() {
        // Runs after an object arrives from the remote side; the hook is empty here, so any reset
        // must be added in resetConnectionState.
        resetConnectionState();
    }

    /**
     * Hook called after a remote load; does nothing here.
     */
    public void resetConnectionState() {
    }

    /**
     * 
     * @return connected
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * 
     * @return socketAddress
     */
    public String getSocketAddress() {
        return socketAddress;
    }

    /**
     * Return the session Id
     *
     * @return sessionId
     */
    public int getSessionId() {
        return sessionId;
    }

    /**
     * Return the generation number
     *
     * @return generationNumber
     */
    public long getGenerationNumber() {
        return generationNumber;
    }

    /**
     * Get the full name.
     *
     * @return full name
     */
    public String getFullName() {
        // Each name part is added only when non-null and non-empty, and a space goes in only once
        // something precedes it, so "Ann", null, "Lee" gives "Ann Lee" with no double space, and
        // all parts empty give "".
        StringBuffer names = new StringBuffer(40);
        if (firstName != null && firstName.length() > 0) {
            names.append(firstName);
        }

        if (middleName != null && middleName.length() > 0) {
            if (names.length() > 0) {
                names.append(" ");
            }
            names.append(middleName);
        }

        if (lastName != null && lastName.length() > 0) {
            if (names.length() > 0) {
                names.append(" ");
            }
            names.append(lastName);
        }

        return names.toString();
    }

    /**
     * Set the time stamp.
     *
     * @param timestamp
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Set the socketAddress
     *
     * @param socketAddress
     */
    public void setSocketAddress(String socketAddress) {
        this.socketAddress = socketAddress;
    }

    /**
     * Load the information for the specific user ID from the user and person
     * tables in the given database.
     *
     * @param db
     * @param userID
     * @return UserSocketInfo object created by loading from the database, or
     *         null if there is no such user
     */
    static public UserSocketInfo loadUserSocketInfo(Database db, long userID)
    throws Throwable {
        ResultSet resultSet = null;
        UserSocketInfo thisObj = new UserSocketInfo();

        //	Create the select query
        DBMetaData metaData = db.getMetaData();
        // The query joins the user and person tables by requiring both ID columns to equal the
        // same userID; the ID is a long, so it is written as digits into the WHERE text.
        String queryString = "WHERE " + UserTable.personIdColumn.getFullName(metaData)
        + " = " + Long.toString(userID);

        queryString += " AND " + PersonTable.ID.getFullName(metaData)
        + " = " + Long.toString(userID);

        //	Select the columns for the input user from the user and person tables.
        try {
            resultSet = thisObj.select(db, queryString, null);

            //	As taking the join there should be only one record, take the first record
            if (!resultSet.next()) {
                return null;
            }
            //	Load the object from the resultSet
            thisObj.loadFromResultSet(resultSet, db.getMetaData(), null);
            return thisObj;
        } catch (Throwable exp) {
            // Any failure, including from select or loading, is rethrown wrapped with this method
            // name; the result set is still closed in finally.
            throw ExtException.wrap(exp, "UserSocketInfo.loadUserSocketInfo()");
        } finally {
            close(resultSet);
        }
    }

    /**
     * Loads the connected users of the given database into userList,
     * restricted to the IDs in userIdList when that list is not empty.
     *
     * @param db
     * @param userIdList
     * @param userList
     * @return an error message, or an empty string
     */
    static public String loadConnectedUsers(Database db,
            LinkedNodeList userIdList, LinkedNodeList userList) throws Throwable {
        //	Create the select query
        String errorMsg = "";
        // A null database is reported through the returned message, not an exception; userList is
        // left untouched in that case.
        if (db == null) {
            errorMsg = resourceBundle.getString("Null_database");
            return errorMsg;
        }
        DBMetaData metaData = db.getMetaData();
        // Only rows flagged connected are kept, and the ID equality joins each user row to its
        // person row.
        String queryString = "WHERE " + UserTable.loggedInColumn.getFullName(metaData) + " = '1'";
        queryString += " AND (" + UserTable.personIdColumn.getFullName(metaData) + " = " + PersonTable.ID.getFullName(metaData) + ")";

        // A null or empty userIdList means no ID restriction, so all connected users are loaded.
        if (userIdList != null && !userIdList.isEmpty()) {
            // Append user from userId List
            queryString += " AND (";
            queryString += UserTable.personIdColumn.getFullName(metaData);
            queryString += " in ( ";

            int count = 0;
            // appendSign puts a comma before every ID except the first, so IDs 3, 7 and 9 give "in
            // ( 3, 7, 9 ))".
            boolean appendSign = false;
            ExtIterator iterator = userIdList.nodeIterator();
            iterator.reset();
            while (iterator.hasNext()) {
                Long userId = (Long) iterator.next();

                count++;
                if (appendSign) {
                    queryString += ", ";
                }
                else {
                    appendSign = true;
                }

                queryString += userId;
            }
            queryString += " ))";
        }

        // Finally select the columns from the user and person tables
        ResultSet resultSet = null;
        try {
            UserSocketInfo usi = new UserSocketInfo();
            resultSet = usi.select(db, queryString, null);
            // Every matching row becomes a new object appended to userList in result-set order;
            // existing entries in userList are kept.
            while (resultSet.next()) {
                UserSocketInfo thisObj = new UserSocketInfo();
                thisObj.loadFromResultSet(resultSet, db.getMetaData(), null);
                userList.append(thisObj);
            }
        } catch (Throwable exp) {
            throw ExtException.wrap(exp, "UserSocketInfo.loadUserSocketInfo()");
        } finally {
            close(resultSet);
        }

        return errorMsg;
    }

    /**
     * Saves the updated object in the database.
     *
     * @param db
     * @param session
     * @param header
     * @throws Throwable
     */
    public void save(Database db, SessionData session,
            DBReqHeader header) throws Throwable {
        // Starts at 0 so release in finally receives 0 when acquire itself throws.
        long workGN = 0;
        try {
            workGN = GenerationNumberProcessor.allocateGenerationNumber(header, session,
                            2000L);
            // The acquired generation number also serves as the timestamp written with this
            // update.
            setTimestamp(workGN);
            update(db, session, null, false);
        } catch (ExtException ex) {
            throw ex;
        } finally {
            // Released on every path, so the number taken by acquire is handed back even when
            // update fails.
            GenerationNumberProcessor.releaseInUseGenerationNumber(workGN);
        }
    }
}
