/*
 * Sends a project unlock request from the client over a servlet connection and handles it on the
 * server by rescuing the project within a database connection whose autocommit is off.
 * requestUnlock writes a request header, the project id and version, and three flags.
 * handleRequest reads them back in the same order, runs rescueProject, closes the database
 * according to the outcome, and answers with a status string followed by a boolean.
 * UnlockEventInfoProject maps four project columns onto plain fields.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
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

/**
 * Handles requests to unlock a project; the server side rescues the project
 * in the database and answers whether this succeeded.
 */
public class ProjectUnlockReqProcessor extends Requestee {

    public static boolean unlockProject(ClientSession session, Project project, 
            boolean refetchProject) throws ExtException {
        // Fixes recalc to false and handlePreviousVersion to true.
        return requestUnlock(session, project, refetchProject, false, true);
    }

    public static boolean requestUnlock(ClientSession session, Project project,
            boolean refetchProject, boolean recalc, boolean handlePreviousVersion) throws ExtException {
        try {
            // The request is addressed to this class by its fully qualified name.
            ServletConnection sconn = new ServletConnection(session.getSessionData(),
                    "reqeeclass:com.selsaza.psnext.projectplanner.ProjectUnlockReqProcessor");

            ObjectOutput request = sconn.getRequestStream();
            // The write order must match the read order in handleRequest: header, long id, int
            // version, then the three booleans.
            request.writeObject(session.getDBReqHeader());
            request.writeLong(project.getInternalId());
            request.writeInt(project.getVersion());
            request.writeBoolean(refetchProject);
            request.writeBoolean(recalc);
            request.writeBoolean(handlePreviousVersion);

            sconn.closeRequest();

            /* Get the response from the server. */
            sconn.getResponseReader();
            // Only the boolean result is taken from the response stream; the server writes a
            // status string before it.
            boolean ret = sconn.getResponseStream().readBoolean();

            sconn.closeResponse();

            return ret;
        } catch (Throwable t) {
            // Any failure is reported and then rethrown wrapped in an ExtException, so a false
            // result only ever comes from the server's answer.
            ErrorProcessing.report(t);
            throw ExtException.wrap(t,
                    "Failed in ProjectUnlockReqProcessor.unlock");
        }
    }


    public static boolean rescueProject(Database db, SessionData sessionData, long id, int version, 
            boolean sync, boolean checkRights, boolean unlockPrev) throws Throwable {
        ResultSet resultSet = null;
        try {
            // The result is true once postClose returns; any exception from it propagates
            // unchanged to the caller.
            RescueProject rp = new RescueProject(id, version);
            rp.postClose(db, sessionData, sync, checkRights, unlockPrev);
            return true;
        } catch (Throwable t) {
            throw t;
        }
        finally {
            PersistentObject.close(resultSet);
        }
    }

    /**
     * Called when the server receives a request to unlock a project.
     *
     * @param req             object input stream
     * @param res             object output stream
     * @param sessionData     the session data
     */
    @Override
    public void handleRequest(ObjectInputStream req, ObjectOutputStream res, SessionData sessionData)
    throws Exception {
        boolean success = false;
        Database db = null;
        boolean sync = true;
        boolean checkRights = false;
        boolean unlockPrev = true;
        try {
            // read the request
            DBReqHeader header = (DBReqHeader) req.readObject();

            db = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
            // Autocommit is turned off so the rescue's changes are not committed statement by
            // statement.
            db.getConnection().setAutoCommit(false);

            long id = req.readLong();
            int version = req.readInt();
            // The flags arrive in requestUnlock's write order, so refetchProject lands in sync,
            // recalc in checkRights and handlePreviousVersion in unlockPrev.
            sync = req.readBoolean();
            checkRights = req.readBoolean();
            unlockPrev = req.readBoolean();
            success = rescueProject(db, sessionData, id, version, sync, checkRights, unlockPrev);
        }
        catch (Throwable t) {
            // Errors are reported but not rethrown, so a failed rescue still gets a response, with
            // success false.
            ErrorProcessing.reportWithContext(t,
                    "Failed in ProjectUnlockReqProcessor.handleRequest");
        }
        finally {
            if (db != null) {
                // Runs on every path once a database was created, and !success tells closeDatabase
                // whether the work failed.
                ProjectProcessor.closeDatabase(db, !success, 
                        "Failed in ProjectUnlockReqProcessor.handleRequest", true);
            }
        }

        /* Send the response. */
        try {
            // The status string and the boolean are written even after a failure.
            res.writeObject("basicSuccess");
            res.writeBoolean(success);
            res.flush();
        }
        catch (Throwable t) {
            ErrorProcessing.reportWithContext(t,
                    "Failed in ProjectUnlockReqProcessor.handleRequest");
        }
    }

    /**
     * Holds the identifying columns of a project row; processColumns moves each value between its
     * column and its field.
     */
    public static class UnlockEventInfoProject extends PersistentObject {
        public long projectId;
        public int version;
        public String name;
        public String description;
        
        @Override
        public void processColumns(ProcessColControl pc) throws DBInterfaceException {
            // Columns map as written: the internal id goes to projectId, the version column to
            // version, the id column to name and the name column to description.
            this.projectId = processColumn(pc, ProjectTableDef.internalIdCol, this.projectId, true);
            this.version = processColumn(pc, ProjectTableDef.versionCol, this.version, true);
            this.name = processColumn(pc, ProjectTableDef.idCol, this.name, true);
            this.description = processColumn(pc, ProjectTableDef.nameCol, this.description, true);
        }
    }
}
