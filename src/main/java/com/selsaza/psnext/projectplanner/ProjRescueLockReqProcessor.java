/*
 * Client and server sides of a rescue-lock request: requestRescueLock writes a request header and
 * a lock internal id to a servlet connection, and handleRequest reads them back in the same order.
 * On the server, rescue records in any state other than 3 are deleted when a project held by that
 * lock has the same internal id and version. Then every locked project whose matching rescue
 * record is in state 3 and has a non-null project object gets its person id rewritten. The reply
 * is the string "basicSuccess".
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.servlet.Requestee;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ServletConnection;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;

/**
 * This request removes the rescue records of the projects held by a lock that are not
 * in state 3, and updates the lock records of the projects whose rescue state is 3.
 */

public class ProjRescueLockReqProcessor extends Requestee {

    /**
     * Sends the rescue-lock request for the given lock to the server.
     */
    public static void requestRescueLock(DBReqHeader dBReqHeader, SessionData sessionData, 
        long lockInternalId) throws ExtException {
        
        try {
            ServletConnection conn = new ServletConnection(sessionData,
                    "reqeeclass:com.selsaza.psnext.projectplanner.ProjRescueLockReqProcessor");

            // The header goes first and the lock id second, because handleRequest reads them in
            // exactly that order.
            conn.getRequestStream().writeObject(dBReqHeader);
            conn.getRequestStream().writeLong(lockInternalId);          
            conn.closeRequest();

            // The reply content is never read here; the response is only opened and then closed.
            conn.getResponseReader();
            conn.closeResponse();
        } catch (Throwable throwable) {
            // Any failure, including connection I/O errors, reaches the caller as an ExtException.
            throw ExtException.wrap(throwable, "Failed in ProjRescueLockReqProcessor");
        }
    }
    
    @Override
    public void handleRequest(ObjectInputStream objectinputstream, ObjectOutputStream objectoutputstream, SessionData sessionData) throws Exception {
        // Declared outside the try so the finally block can close them even when a later step
        // fails.
        ResultSet rs = null;
        
        Database database = null;
        
        try {
          DBReqHeader dBReqHeader = (DBReqHeader) objectinputstream.readObject();
          long  lockInternalId      = objectinputstream.readLong();
          
          // The database is opened with the connection parameters, metadata and timeout carried in
          // the client's header.
          database = new Database(dBReqHeader.getConnParam(), dBReqHeader.getMetaData(), dBReqHeader.getTimeout());
          DBMetaData dbMetaData = database.getMetaData();
          
          // Selects rescue rows not in state 3 that have a project row held by this lock with the
          // same internal id and version; the lock id is concatenated into the SQL as a plain
          // number.
          String where = " WHERE " + RescueProject.Table.stateColumn.getFullName(dbMetaData) 
                                           + " != " + 3 + " AND EXISTS ( SELECT "
              + ProjectTableDef.internalLockCol.getFullName(dbMetaData) + " FROM "
              + database.qualifyName(ProjectTableDef.getInstance().getQuotedName(dbMetaData)) + " WHERE "
              + ProjectTableDef.internalLockCol.getFullName(dbMetaData) + " = " + lockInternalId
              + " AND "
              + ProjectTableDef.internalIdCol.getFullName(dbMetaData) + " = "
              + RescueProject.Table.internalIdColumn.getFullName(dbMetaData)
              + " AND " 
              + ProjectTableDef.versionCol.getFullName(dbMetaData) + " = "
              + RescueProject.Table.versionColumn.getFullName(dbMetaData)
              + " )";
          
          RescueProject rescueProject = new RescueProject();  
          rescueProject.deleteRecordsFromMyTable(database, sessionData, where);
          
          // query for project that is locked
          String sql = " , " + database.qualifyName(RescueProject.Table.getInstance().getQuotedName(dbMetaData))
                              + " WHERE " + ProjectTableDef.internalLockCol.getFullName(dbMetaData) + " = " + lockInternalId 
                              + " AND "
                              + ProjectTableDef.internalIdCol.getFullName(dbMetaData) + " = "
                              + RescueProject.Table.internalIdColumn.getFullName(dbMetaData)
                              + " AND " 
                              + ProjectTableDef.versionCol.getFullName(dbMetaData) + " = "
                              + RescueProject.Table.versionColumn.getFullName(dbMetaData)
                              + " AND "
                              + RescueProject.Table.projectObjColumn.getFullName(dbMetaData) + " IS NOT NULL"
                              + " AND "
                              + RescueProject.Table.stateColumn.getFullName(dbMetaData) + " = " + 3;
                              
          ProjectLockReqProcessor.LockProject lockedProject = new ProjectLockReqProcessor.LockProject();
          
          // The fragment starts with a comma and the rescue table, so it extends the FROM list of
          // the select and joins rescue rows to locked project rows.
          rs = lockedProject.select(database, sql, null);
          
          while (rs.next()) {
            lockedProject.loadFromResultSet(rs, dbMetaData, null);
            // The fixed value is Long.MAX_VALUE minus one.
            lockedProject.personId = 9223372036854775806L;

            // Each update must change exactly one row; zero or several rows abort the request
            // through the catch below.
            if (lockedProject.update(database, sessionData, null) != 1) {
                throw new Exception("Should update one record");
            }
          }
          
        } catch (Throwable throwable) {
            throw ExtException.wrap(throwable, "Failed in ProjRescueLockReqProcessor");
        } finally {
            PersistentObject.close(rs);
            // The database is null when reading the stream or building the Database failed, so
            // there is no connection to close.
            if (database != null) {
                database.getConnection().close();
            }
        }
        
        // The success reply is sent only after the database work and cleanup finish; a failure
        // while writing it is reported but not rethrown.
        try {
            objectoutputstream.writeObject("basicSuccess");
            objectoutputstream.flush();
        } catch (Throwable throwable) {
            ErrorProcessing.reportWithContext(throwable, "Failed in ProjRescueLockReqProcessor.handleRequest");
        }
    }
}
