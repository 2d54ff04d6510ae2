/*
 * Carries one collaboration hierarchy request from client to server and sends the result back. On
 * the client, requestHierarchyData opens a servlet connection, writes the request header and then
 * the details, and reads back one results object. On the server, handleHierarchyRequest reads
 * those two objects in the same order. It then has fetchHierarchyResults open a database from the
 * header and fill a CollaborationHierarchyResults, and writes a status string followed by the
 * results. Failures are wrapped in ExtException, except failures while writing the server reply,
 * which are only logged.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletConnection;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;

/** This class handles Server requests for collaboration hierarchy data.
  */
public class CollaborationHierarchyRequestProcessor {
  private static Log log = Log.getLoggerFor(CollaborationHierarchyRequestProcessor.class);

  /** @param details the desired hierarchy information
   *  @return the hierarchy data, or null if none was sent.
   */
  public static CollaborationHierarchyResults requestHierarchyData(CollaborationRequestDetails details) throws ExtException {
    CollaborationHierarchyResults result = null;
    ServletConnection conn = null;
    try {
      conn = new ServletConnection(Client.getSession(), "getCollaborationHierarchyData");
      // The header must come before the details, because handleHierarchyRequest reads them in that
      // order.
      conn.getRequestStream().writeObject(Client.getRequestHeader());
      conn.getRequestStream().writeObject(details);
      conn.closeRequest();

      conn.getResponseReader();
      try {
        result = (CollaborationHierarchyResults) conn.getResponseStream().readObject();
      } catch (EOFException e) {
        //no info was sent, keep null
      }
    } catch (Throwable e) {
      throw ExtException.wrap(e, "Failed while requesting Collaboration data (CollaborationHierarchyRequestProcessor.getCollaborationHierarchyData()).");
    } finally {
      if (conn != null) {
        // Failures while closing are ignored, so they cannot replace the wrapped error or a result
        // that was already read.
        try { conn.closeResponse(); } catch (Throwable ignored) { }
      }
    }
    return result;
  }

  /** Handles server requests for collaboration data. */
  public static void handleHierarchyRequest(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData) throws ExtException {
    // Construct CollaborationHierarchyResults object
    CollaborationHierarchyResults res = null;
    try {
      DBReqHeader header = (DBReqHeader) ois.readObject();
      CollaborationRequestDetails details = (CollaborationRequestDetails) ois.readObject();
      // The input stream is closed once both objects are read, before any database work starts.
      ois.close();
      res = fetchHierarchyResults(header, sessionData, details);
    } catch (Throwable e) {
      throw ExtException.wrap(e, "Failed while getting Collaboration hierarchy data (CollaborationHierarchyRequestProcessor.doGetCollaborationHierarchyReq()).");
    }

    // Send data to client
    try {
      oos.writeObject("basicSuccess");
      oos.writeObject(res);
      oos.flush();
    } catch (Throwable e) {
      // Write failures are logged rather than thrown, so the caller returns normally even when the
      // reply did not go out.
      ExtException ee = ExtException.wrap(e, "Failed while writing identifier response (CollaborationHierarchyRequestProcessor.doGetCollaborationHierarchyReq()).");
      log.error(ee.buildReport());
    }
  }

  public static CollaborationHierarchyResults fetchHierarchyResults(DBReqHeader header, SessionData sessionData, CollaborationRequestDetails details) throws ExtException {
    Database iDB = null;

    try {
      // The database is built from the connection parameters, metadata and timeout carried in the
      // client's header.
      iDB = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
      CollaborationHierarchyResults res = new CollaborationHierarchyResults();
      boolean hasErrors = res.loadHierarchy(iDB, details);

      if(iDB != null) { iDB.getConnection().close(); }
      // Collected messages become one ExtException, which the catch below wraps again with this
      // method's context. For messages "a" and "b", the inner text is "a", a dashed separator
      // line, then "b".
      if (hasErrors) { throw new ExtException(res.joinMessages()); }
      return res;
    } catch (Throwable e) {
      throw ExtException.wrap(e, "Failed while getting Collaboration hierarchy data (CollaboraitonHierarchyRequestProcessor.doGetCollaborationHierarchyData()).");
    } finally {
      try {
        // Closing here also covers the path where an exception skipped the close above; an
        // SQLException from close is ignored.
        if(iDB != null) { iDB.getConnection().close(); }
      } catch (SQLException e) {
      }
    }
  }
}
