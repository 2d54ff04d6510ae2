/*
 * Persists login sessions as rows of the session table and keeps the matching in-memory cache in
 * step. Each record holds an ID, a random 16-character key and a last-update timestamp, read and
 * written through processColumns. The static helpers run on the server: they look up a record by
 * ID, delete rows not updated for over an hour along with their cache entries, and refresh a
 * session's timestamp when a client sends an update request. updateServerSessionTime is the client
 * side of that request. The cache is found through the connection string of the session's key
 * header.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ServletConnection;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

public class SessionRecord extends PersistentObject
{
   public static final long serialVersionUID = 2480120153079166810L; // version # on last incompatible change

   private static Log log = Log.getLoggerFor(SessionRecord.class);

//===================================================
//  Override Persistent object def
//=================================================
public void processColumns(ProcessColControl pcc) throws DBInterfaceException
{
   // Column order here is the mapping the persistence layer uses for both reads and writes; the
   // timestamp goes through the DST-aware variant.
   recordID       =   processColumn(pcc, SessionTableDef.idColumn, recordID, true);
   sessionKey     =   processColumn(pcc, SessionTableDef.sessionKeyColumn, sessionKey, false);
   lastUpdateDate =   processColumnWithDST(pcc, SessionTableDef.lastUpdateColumn, lastUpdateDate, false);
}

  //======================================================
   public void updateLastUpdate()
   {
      // Only changes the in-memory value; updateRecord must be called to write it to the table.
      lastUpdateDate = new Date();
   }

//======================================================
   public void setRecordID(long id)
   {
      recordID = id;
   }

//======================================================
   public String getSessionKey()
   {
      return sessionKey;
}

//======================================================
   public long getRecordID()
   {
      return recordID;
}

//======================================================
   public void generateKey()
   {
      Random rand = new SecureRandom();
      // Each of the 16 positions is drawn on its own from this alphabet with SecureRandom, so
      // characters can repeat.
      String chars = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$?";
      StringBuffer tempKey = new StringBuffer(16);
      int clen = chars.length();
      for (int i = 0; i < 16; i++)
         tempKey.append(chars.charAt(rand.nextInt(clen)));
      this.sessionKey = tempKey.toString();
      // A new key also counts as activity, so a freshly keyed record is not at once older than the
      // one-hour expiry cutoff.
      lastUpdateDate = new Date();
}

//======================================================
   public static String updateServerSessionTime()
   throws ExtException
   {
   // Sends an updateSTime request to the servlet
   ServletConnection servlet = null;
   try {
      // The request carries no payload. The request is closed and the response is opened and
      // closed without reading any value from it.
      servlet = new ServletConnection(Client.getServletURL(), "updateSTime");

      servlet.closeRequest();
      servlet.getResponseReader();
      servlet.closeResponse();
      return "basicSuccess";
   }
   catch(Throwable ex)
   {
         log.debug("Error during MaintUtils thread, " + ex.getLocalizedMessage() + "\n");
         if (servlet != null)
         {
            try
            {
               servlet.closeResponse();
            }
            catch (Throwable ex2)
            {
               log.debug("Error during MaintUtils thread, " + ex2.getLocalizedMessage() + "\n");
            }
         }
   }
   // Reached only after a failure was logged; callers see null instead of "basicSuccess".
   return null;
   }

//======================================================
  public static Hashtable getSessionCache(SessionData sessionData)
{
  //  Obtain cache from configData hashtable
    return  PSServlet.getConfigData(sessionData.getDBReqHeaderForSK().getConnParam().getConnectionString()).getSData();
}


//======================================================
  public static SessionRecord findById(Database db, long sessionID)
    throws ExtException
{
   // Returns null when the session table does not exist or no row has this ID.
   SessionRecord rec = null;
   ResultSet rs = null;
   try
    {
        //  See if the session table exists
       if(!(TableDef.tableExists(db, SessionTableDef.getTableName20())))
         return rec;
      rec = new SessionRecord();
      PersistentObject.close(rs);

      StringBuffer b = new StringBuffer();
      // Builds a clause such as " WHERE <ID column> = 42", with the numeric session ID appended
      // directly.
      rs = rec.select(db,
         b.append(" WHERE ")
         .append(SessionTableDef.idColumn.getFullName(db.getMetaData()))
         .append(" = ")
         .append(sessionID).toString(),
         null);
      //  If session is found, load information into session object
      if(rs.next()==true)
      {
          // Only the first matching row is loaded; the ID is the key column, so there should be at
          // most one row.
          rec.loadFromResultSet(rs, db.getMetaData(), null);
      }
       else
        rec = null;
    }
    catch (Throwable t)
   {
      // Any failure, including a missing table check error, is wrapped into an ExtException for
      // the caller.
      throw ExtException.wrap(t, "Failed while querying sdata");
   }
   finally
   {
      // Runs on every exit path, including the early return, where rs is still null.
      PersistentObject.close(rs);
   }
   return rec;
}
//======================================================
   public void saveNew(Database db, SessionData s)
   throws ExtException
   {
      try
      {
         // Inserts the record as it stands, so generateKey and setRecordID should have been called
         // first.
         insert(db, s, null);
      }
      catch (ExtException e)
      {
         throw ExtException.wrap(e, "Failed while saving new sdata");
      }
   }

//======================================================
   public void updateRecord(Database db, SessionData s)
   throws ExtException
   {
      try
      {
         // Writes the current field values, including a timestamp just set by updateLastUpdate, to
         // the existing row.
         update(db, s, null, false);
      }
      catch (ExtException ex)
   {
         throw ExtException.wrap(ex, "Failed while updating sdata");
      }
   }

   //======================================================
   public static void deleteExpired(Database db, SessionData s)
   throws ExtException
   {
      SessionRecord rec = new SessionRecord();
      ResultSet rs = null;
      try
      {
         //  See if SessionTable exists
         if(!(TableDef.tableExists(db, SessionTableDef.getTableName20())))
            return;
         // Query for old records to delete
         PersistentObject.close(rs);
         // Rows whose LastUpdateDate is earlier than one hour before now are selected for
         // deletion.
         PlainDate oneHourOld = new PlainDate();
         oneHourOld.subtractHours(1);
         StringBuffer b = new StringBuffer();
         rs = rec.select(db,
            b.append(" WHERE ")
            .append(SessionTableDef.lastUpdateColumn.getFullName(db.getMetaData()))
            .append(" < ")
            .append(oneHourOld.formatTimestampNoMillis()).toString(),
            null);
         // For each record found, delete from server cache and SessionTable
         while(rs.next()==true)
         {
            SessionRecord del = new SessionRecord();
            del.loadFromResultSet(rs, db.getMetaData(), null);
            // Cache keys are the record ID as a decimal string, so record 42 is removed under
            // "42"; rows with no cache entry are still deleted from the table.
            if( (SessionRecord)SessionRecord.getSessionCache(s).get(Long.toString(del.getRecordID())) != null)
               SessionRecord.getSessionCache(s).remove(Long.toString(del.getRecordID()));
            del.delete(db, s, false);
         }
      }
      catch (Throwable t)
   {
         throw ExtException.wrap(t, "Failure while updating internal sdata");
      }
      finally
      {
         PersistentObject.close(rs);
      }
   }

   //==================================================
   public static void processSessionUpdate(ObjectInputStream is,
                                       ObjectOutputStream os,
                                       SessionData sessionData)
   throws ExtException
   {
      Database db = null;
      // Retrieve request header and update record in session table
      try
   {
         // The request body is not needed, so the input stream is closed before any database work.
         is.close();
         // Connects using the key header (the alternate header when set), the same one
         // getSessionCache uses to find the cache.
         db = new Database(
            sessionData.getDBReqHeaderForSK().getConnParam(),
            sessionData.getDBReqHeaderForSK().getMetaData(),
            600);
         // A session ID with no row is ignored; no record is created for it.
         SessionRecord rec = SessionRecord.findById(db, sessionData.getSessionID());
         if(rec!=null)
         {
            rec.updateLastUpdate();
            rec.updateRecord(db, sessionData);
            // The cached copy, if any, gets its own timestamp refresh, so cache and table agree on
            // the session's last activity.
            SessionRecord cachedRec = (SessionRecord)SessionRecord.getSessionCache(sessionData).get(Long.toString(sessionData.getSessionID()));
            if(cachedRec != null)
               cachedRec.updateLastUpdate();
         }
      }
      catch (Throwable ex)
      {
         // Database errors are logged only; the client still receives "basicSuccess" below.
         log.error(ex.getMessage());
      }
      finally
{
         if (db != null)
         {
            // The connection opened above is closed whether or not the lookup or update succeeded.
            db.close2();
         }
   }
      //  Generate a successful instruction
   try
      {
         os.writeObject("basicSuccess");
         os.flush();
      }
      catch (Throwable t)
      {
         log.error(t.getMessage());
         try
         {
            // "basicFailure" is sent only when writing the success reply itself failed.
            os.writeObject("basicFailure");
            os.flush();
         }
         catch (Throwable ex1)
         {
            log.error(ex1.getMessage());
         }
      }

   }



//======================================================
   private String sessionKey;
   /**
    * Compared against the one-hour cutoff in deleteExpired; refreshed by generateKey and
    * updateLastUpdate.
    */
   private Date  lastUpdateDate;
   private long recordID = 0;
}
