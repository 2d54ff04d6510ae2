/*
 * Shows a lock conflict naming the user who holds the lock. The constructor takes the name from
 * the DBLockException when it is non-empty and otherwise looks it up by user id through the given
 * Database. The lookup joins the user and person tables, takes the first match's display name,
 * logs missing or duplicate rows, and falls back to an unknown-user text on any failure, so
 * building the error never throws from the lookup. formatMessage puts that name into the bundle's
 * pattern.
 */
package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;

import java.io.Serializable;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 *
 * Error reported when a DB record has been locked.
 *
 */
public class DBLockError extends DBError implements Serializable {
    public static final long serialVersionUID = -535594762548697180L;
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("dbinterface.DBLockError");
    private static Log log = Log.getLoggerFor(DBLockError.class);
    private String lockingUserName;
    private long lockingUserId;

    /** --- Constructor(s)
        --- ----------------------------------------------------------- **/

    public DBLockError(DBLockException exc, Database db) {
        super(exc);
        lockingUserId = exc.getLockingUserId();
        // A null or empty name triggers the database lookup, so db is used only in that case.
        if (exc.getLockingUserName() != null && exc.getLockingUserName().length() > 0)
            lockingUserName = exc.getLockingUserName();    // we already know locking user's name
        else
            lockingUserName = lookUpUserName(db);
    }


    public String getLockingUserName() {
        return lockingUserName;
    }

    @Override
    public String formatMessage() {
        String msg;
        msg = MessageFormat.format(bundle.getString("The_data_that_you_re"), getLockingUserName());
        return msg;
    }


    /** --- General Methods ---------------------------------------------------------- **/
    private String lookUpUserName(Database db) {
        // Stays the unknown-user text when no row matches, the display name is empty, or any step
        // throws.
        String result = bundle.getString("_unknown_user_");
        String criteria = "";
        ResultSet res = null;
        try {
            BasicUser lockingBUser = new BasicUser();
            DBMetaData dbmd = db.getMetaData();
            // With lockingUserId 42 the condition ends in the user person-id column equal to 42,
            // joined to the person table's internal id.
            criteria = "WHERE " + UserTable.personIdColumn.getFullName(dbmd) +
                    " = " + PersonTable.internalId.getFullName(dbmd) +
                    " AND " + UserTable.personIdColumn.getFullName(dbmd) +
                    " = " + lockingUserId;
            res = lockingBUser.select(db, criteria, null);

            if (res.next()) {
                lockingBUser.loadFromResultSet(res, db.getMetaData(), null);
                if (lockingBUser.getDisplayName2().length() > 0)
                    result = lockingBUser.getDisplayName2();
                log.debug("User name from database: " + lockingBUser.getDisplayName2());
            } else {
                log.error("No DB record found for criteria: " + criteria);
            }
            // A second next() only detects duplicates for the log; the first row's name is kept.
            if (res.next())
                log.error("Multiple DB records found for criteria: " + criteria);
        } catch (Throwable t) {
            ExtException exc = ExtException.wrap(t, "PersistentObject.lockingUserNameFromDB(): " +
                    "failure on criteria: " + criteria);
            log.error(exc.buildReport());
        } finally {
            try {
                PersistentObject.close(res);
            } catch (Throwable t) {
                ExtException exc = ExtException.wrap(t, "PersistentObject.lockingUserNameFromDB(): failure on PersistentObject.close()");
                log.error(exc.buildReport());
            }
        }
        return result;
    }

}
