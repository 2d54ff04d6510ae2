/*
 * Runs on its own thread after a session ends and marks the user as disconnected in the database,
 * using a connection opened from the request header's parameters. It loads the user's row. Only
 * when the stored primary session id matches this session's id does it save a disconnected record
 * and clear the user's locks, so a row now owned by another session is left untouched. Unlock
 * events collected while clearing locks are fired to API listeners in the finally block, and
 * failures are logged rather than thrown.
 */
package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.api.event.ProjectUnlockedEvent;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.customize.APIServerEvent;
import com.selsaza.psnext.projectplanner.ProjectUnlockReqProcessor;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.Verify;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class when started on its own thread creates a new database connection
 * to update a user's information when the session terminates.
 */
public class updateUserRunner implements Runnable {
    public SessionData session = null;
    public DBReqHeader header = null;
    public long userId = 0;
    public long sessionId = 0;
    private static Log log = Log.getLog(updateUserRunner.class);

    public updateUserRunner(SessionData session, DBReqHeader header,
            long sessionId, long userId) {
        this.session = session;
        this.header = header;
        this.userId = userId;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        Database db = null;
        ArrayList projectEventList = new ArrayList();
        try {
            db = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
            UserSocketInfo usi = UserSocketInfo.loadUserSocketInfo(db, userId);
            if (usi != null) {
                // getGenerationNumber returns the primary session id column, as processColumns
                // maps it. On a match, a record for userId with connected false, address "0" and
                // session 0 is saved, and then the locks are cleared into projectEventList.
                if (sessionId == usi.getGenerationNumber()) {
                    // create dummy object
                    UserSocketInfo newUserSocketInfo = new UserSocketInfo(
                            userId, 0, false, "0", 0);
                    // update the fields defined by the dummy object
                    newUserSocketInfo.save(db, session, header);
                    // unlock what the user still holds and collect the unlock events
                    UserProcessor.clearAllLocks(db, userId, projectEventList);

                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("*****SessionID does not match primary " + sessionId + " != " + usi.getGenerationNumber());
                    }
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("NO UserSocketInfo! " + userId);
                }
            }

        } catch (DBInterfaceException ex) {
            // Database errors go to Verify.reportException and any other throwable is logged as a
            // warning, so run never ends with an exception.
            Verify.reportException(ex, "**************Problem updating User data on exit, ID: "
                    + userId);
        } catch (Throwable thr) {
            log.warn("**************Problem updating User data on exit, ID: "
                    + userId, thr);
        } finally {
            try {
                if (db != null) {
                    db.close2();
                }
                // Events are fired in finally, so any locks cleared before a later failure still
                // produce events. Each event carries the project's id, name and version plus the
                // domain path from the connection parameters.
                for (Iterator it = projectEventList.iterator(); it.hasNext();) {
                    ProjectUnlockReqProcessor.UnlockEventInfoProject eventProject = (ProjectUnlockReqProcessor.UnlockEventInfoProject) it.next();
                    ProjectUnlockedEvent event = new ProjectUnlockedEvent(db.getConnParam().getDomainPath());
                    event.setID(eventProject.projectId);
                    event.setName(eventProject.name);
                    event.setVersion(eventProject.version);
                    APIServerEvent.fire(event);
                }
            } catch (Throwable t) {
                // Closing the connection and firing events share this catch, so a throwable from
                // either stops the remaining events and is only logged.
                log.warn("Error closing DB connection. Throwable: " + t.getMessage());
            }
        }
    }
}
