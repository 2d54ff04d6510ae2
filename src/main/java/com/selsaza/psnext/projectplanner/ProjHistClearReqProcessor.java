/*
 * Clears rows of the project history table through a client-to-server round trip. On the client,
 * requestClear writes the request header, the user id and a list of history items (or null) into a
 * servlet connection, then waits for the response. On the server, handleRequest reads those three
 * values in the same order and opens a database with auto-commit off. It then deletes either one
 * row set per listed item or every row of the user, and closes the database with a rollback flag.
 * Only after that does it write a "basicSuccess" reply.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.servlet.Requestee;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PlainTimeZone;
import com.selsaza.psnext.util.ServletConnection;

import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Class for clearing the project history table.  The rows cleared are either
 * the given project history items of a user or, when no list is given, all
 * rows of that user.
 */
public class ProjHistClearReqProcessor extends Requestee {


  //-------------------------------------------------------------------------
  // Request Methods - invoked on client side
  //-------------------------------------------------------------------------

  /**
   * Invoke the remote process.
   *
   * @param userId the user for whom we will clear records
   * @param id     the history items to clear, or null to clear all records of the user
   * @throws ExtException if the request fails
   */
  public static void requestClear(ClientSession session, long userId, List id) throws ExtException {
    try {
      // The connection target carries the fully qualified name of this class, the same class whose
      // handleRequest reads this stream.
      ServletConnection servletConn = new ServletConnection(session.getSessionData(),
          "reqeeclass:com.selsaza.psnext.projectplanner.ProjHistClearReqProcessor");
      ObjectOutput clientOut = servletConn.getRequestStream();
      // The write order (header object, long user id, list object) must match the read order in
      // handleRequest exactly, or the server will misread the stream.
      clientOut.writeObject(session.getDBReqHeader());
      clientOut.writeLong(userId);
      clientOut.writeObject(id);
      servletConn.closeRequest();

      // The response body is not inspected; opening and closing it completes the exchange before
      // the method returns.
      servletConn.getResponseReader();
      servletConn.closeResponse();
    }
    catch (Throwable t) {
      // Any Throwable, errors included, is reported and then rethrown as an ExtException, so
      // callers handle a single exception type.
      ErrorProcessing.report(t);
      throw ExtException.wrap(t, "Failed in ProjHistClearReqProcessor.clear");
    }
  }

  //-------------------------------------------------------------------------
  // Process Methods - invoked on server side
  //-------------------------------------------------------------------------

  @Override
  public void handleRequest(
      ObjectInputStream is,
      ObjectOutputStream os,
      SessionData data) throws Exception {

    // ok becomes true only after every delete has run; the finally block passes !ok to
    // closeDatabase, so a failure at any step sets the rollback flag.
    boolean ok = false;
    Database db = null;

    //-- deserialize ------------------------------------------------------
    //
    try {
      DBReqHeader reqHdr = (DBReqHeader) is.readObject();

      DBMetaData meta = reqHdr.getMetaData();
      db = new Database(reqHdr.getConnParam(), meta, reqHdr.getTimeout());
      // With auto-commit off, the deletes are not committed one by one; their outcome is settled
      // when closeDatabase runs.
      db.getConnection().setAutoCommit(false);

      // This Item serves only as the handle for deleteRecordsFromMyTable; none of its own fields
      // are set or read.
      ProjHistTableDef.Item projHistory = new ProjHistTableDef.Item();

      long userid = is.readLong();
      List id = (List) is.readObject();

      //-- specific delete ----------------------------------------------------
      //
      if (id != null) {

        ExtIterator it = new CollectionExtIterator(id);
        // One date helper is reused for all items; setTime overwrites it for each item before the
        // timestamp is formatted.
        PlainDate timeZoneHelper = new PlainDate(new PlainTimeZone());

        // Start with the beginning and delete the record of each item.
        for (it.reset(); it.hasNext(); ) {
          ProjHistTableDef.Item item = (ProjHistTableDef.Item) it.next();

          timeZoneHelper.setTime(item.date);

          // A row matches only when user id, date, name, status and description all agree; the
          // error column is not part of the match.
          String whereClause = "WHERE (" + ProjHistTableDef.colUserId.getFullName(meta) + " = " + userid + ")";
          whereClause += " AND (" + ProjHistTableDef.colDate.getFullName(meta) + " = " + timeZoneHelper.formatTimestamp(true) + ")";
          whereClause += " AND (" + ProjHistTableDef.colName.getFullName(meta) + " = " + PersistentObject.jdbcQuote(item.name) + ")";
          whereClause += " AND (" + ProjHistTableDef.colStatus.getFullName(meta) + " = " + PersistentObject.jdbcQuote(item.status) + ")";
          whereClause += " AND (" + ProjHistTableDef.colDescription.getFullName(meta);
          // A null or empty description is matched with IS NULL, never by equality with an empty
          // string.
          if (item.description == null || item.description.length() == 0)
            whereClause += " IS NULL";
          else
            whereClause += " = " + PersistentObject.jdbcQuote(item.description);
          whereClause += ")";

          projHistory.deleteRecordsFromMyTable(db, data, whereClause);
        }
      }

      //-- clear all --------------------------------------------------------
      //
      else {
        // With a null list, every row of the user is deleted, whatever its date or name.
        String whereClause = "WHERE " + ProjHistTableDef.colUserId.getFullName(meta) + " = " + userid;
        projHistory.deleteRecordsFromMyTable(db, data, whereClause);
      }

      ok = true;
    }
    catch (Throwable t) {
      ok = false;
      // The finally block still runs before the wrapped exception propagates, and the success
      // reply below is then never written.
      throw ExtException.wrap(t, "Failed in ProjHistClearReqProcessor.handleRequest");
    }
    finally {
      // db is still null when reading the header or constructing the Database failed; in that case
      // there is nothing to close.
      if (db != null) {
        ProjectProcessor.closeDatabase(
            db,
            !ok,
            "Failed in ProjHistClearReqProcessor.handleRequest");
      }
    }

    //-- serialize ---------------------------------------------------------
    //
    try {
      os.writeObject("basicSuccess");
      os.flush();
    }
    catch (Throwable t) {
      // The deletes have already been settled at this point, so a failure while writing the reply
      // is only reported, not rethrown.
      ErrorProcessing.reportWithContext(t, "Failed in ProjHistClearReqProcessor.handleRequest");
    }
  }
}
