/*
 * Hands out blocks of consecutive numeric ids from a per-type counter row in the NextAvailID
 * table. A client calls getNewId, which sends a header and count over a "getNewID" servlet
 * connection and reads back one long. The server side, handleNewIdRequest, reads those two values
 * in the same order and reserves ids from the "generic" counter. getNewIdWithDb opens a Database
 * from the header and always closes it after getNewIdFromDb. getNewIdFromDb reads the counter row,
 * advances it by the count, and writes it back, retrying when the update hits a concurrency
 * conflict.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBConcurrencyException;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Verify;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.util.ResourceBundle;

public class NewIDProcessor {
  public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.NewIDProcessor");
  private static Log log = Log.getLoggerFor(NewIDProcessor.class);

  public static long getNewId(SessionData sessionData, DBReqHeader hdr, int howMany) throws ExtException {
    ServletConnection sc = null;
    try {
      sc = new ServletConnection(sessionData, "getNewID");
      // The header must be written before the count, because handleNewIdRequest reads them in that
      // order.
      sc.getRequestStream().writeObject(hdr);
      sc.getRequestStream().writeInt(howMany);
      sc.closeRequest();
      sc.getResponseReader();
      long id = sc.getResponseStream().readLong();
      sc.closeResponse();
      return id;
    } catch (Throwable t) {
      // On failure, the connection is closed quietly and the original error is wrapped and
      // rethrown.
      if (sc != null) {
        try {
          sc.closeResponse();
        } catch (Throwable t2) {
          if (log.isDebugEnabled())
            log.debug("Problems closing getNewID connection:", t2);
        }
      }
      throw ExtException.wrap(t, "Failed while requesting new identifier " + "(NewIDProcessor.getNewID()).");
    }
  }

  public static void handleNewIdRequest(ObjectInputStream ois, ObjectOutputStream oos,
                                        SessionData sessionData) throws ExtException {

    long newId = -1;
    try {
      DBReqHeader hdr = (DBReqHeader) ois.readObject();
      int howMany = ois.readInt();
      ois.close();
      // Server requests always draw from the "generic" counter, never from "sessionID".
      newId = getNewIdWithDb(hdr, sessionData, howMany, "generic");
    } catch (Throwable t) {
      throw ExtException.wrap(t, "Failed while getting new identifier (NewIDProcessor.doGetNewIDReq()).");
    }

    try {
      // The response is the marker string followed by the first reserved id.
      oos.writeObject("basicSuccess");
      oos.writeLong(newId);
      oos.flush();
    } catch (Throwable t) {
      // At this point the ids are already reserved in the table, so a write failure is only
      // logged, not thrown.
      ExtException e = ExtException.wrap(t, "Failed while writing identifier response (NewIDProcessor.doGetNewIDReq()).");
      log.error(e.buildReport());
    }
  }

  /**
   * This method gets the new ID using the input DB req header.
   */
  public static long getNewIdWithDb(DBReqHeader hdr, SessionData sessionData, int howMany, String parameterColumnValue) throws ExtException {
    Database db = new Database(hdr.getConnParam(), hdr.getMetaData(), hdr.getTimeout());
    try {
      return getNewIdFromDb(db, sessionData, howMany, parameterColumnValue);
    } finally {
      try {
        if (db != null) {
          db.close2();
        }
      } catch (Throwable t) {
        if (log.isDebugEnabled())
          log.debug("Problems closing doGetNewID/db:", t);
      }
    }
  }



  /** Same as {@link #getNewIdFromDb(Database, SessionData, int, String)}: the first of howMany new ids. */
  public static long reserveIds(Database db, SessionData sessionData, int howMany, String parameterColumnValue) throws ExtException {
    return getNewIdFromDb(db, sessionData, howMany, parameterColumnValue);
  }

  public static long getNewIdFromDb(Database db, SessionData sessionData, int howMany, String parameterColumnValue) throws ExtException {
    long id = -1;
    ResultSet argResultSet = null;
    try {
      // The count must be positive; otherwise the stored counter would not advance past the
      // returned id.
      Verify.isTrue((howMany > 0), "The number of requested IDs must be" + " greater than 0.");

      NextAvailID nextID = new NextAvailID();
      // This clause selects the single counter row whose key column equals the requested type.
      String whereClause = "WHERE " + NextAvailIDTable.typeColumn.getFullName(db.getMetaData()) +
        " = '" + parameterColumnValue + "'";


      // Retry in case of a concurrency exception.
      for (int i = 0; i < 1000; i++) {
        argResultSet = nextID.select(db, whereClause, null);
        if (argResultSet.next())
          // ResultSet pointed initially before first.
        {
          nextID.loadFromResultSet(argResultSet, db.getMetaData(), null);
        } else {
          // A missing counter row for the type is an error, which is wrapped at the outer catch.
          String informativeString = new String("There are no records in" +
            " the result set.");
          throw new DBInterfaceException(null,
                                         null, informativeString);
        }

        id = nextID.getNextId();

        // This is an overflow guard: id + howMany would exceed Long.MAX_VALUE. For example, with
        // howMany 10 and id Long.MAX_VALUE - 5, the check fails. Only the sessionID counter
        // restarts from 0 in this case.
        if (id > Long.MAX_VALUE - howMany) {
          if (!parameterColumnValue.equals("sessionID")) {
            String informativeString = new String(resourceBundle.getString("The_new_ID_will_wrap_on_this"));
            throw new DBInterfaceException(null,
                                           null, informativeString);
          } else { // Were we originally looking for a session ID? In
            // that case, just wrap around.
            id = 0;
          }
        }

        // The caller owns ids id through id+howMany-1. For example, with id 3 and howMany 5, 3 is
        // returned and 8 is stored.
        nextID.setNextId(id + howMany);

        try {
          nextID.update(db, sessionData, null, null, true);
          break;
        } catch (DBConcurrencyException e) {
          // Break in case of too much retrying:
          if (i == 999) {
            throw e;
          }
        } finally {
          // Close the result set after each attempt.
          PersistentObject.close(argResultSet);
        }
      }
    } catch (Throwable t) {
      throw ExtException.wrap(t, "Failed while getting new identifier (NewIDProcessor.doGetNewID()).");
    } finally {
      // This also closes the result set when an exception escapes before the loop's own finally
      // runs.
      PersistentObject.close(argResultSet);
    }
    return id;
  }
}
