package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.PersistentObjectLoader;

import java.sql.ResultSet;

//an implementation of the PersistentObjectLoader interface that loads an
//object from server side code using blobSelect (to a resultset)
public class ServerBlobLoader implements PersistentObjectLoader
{
   /**
    * A personID of 0 means no person, so isLoaded returns false and connect uses the unscoped
    * select.
    */
   public ServerBlobLoader(Database theDB)
   {
      database = theDB;
      personID = 0;
   }

   public ServerBlobLoader(Database theDB, String theTableName, ColDef theColDef)
   {
      this(theDB);
      tableName = theTableName;
      colDef = theColDef;
   }

   public ServerBlobLoader(Database theDB, String theTableName,
                           ColDef theColDef, SessionData sd)
   {
      this(theDB, theTableName, theColDef);
      // Only this constructor sets a person, and sd must be non-null here.
      personID = sd.getInternalPersonID();
      sessionData = sd;
   }

   /**
    * This method is to be implemented in order to connect for loading.
    * @exception Exception if any error is encountered during the loading action.
    */
   public void connect() throws Exception
   {
      // With a person set, the select is scoped by sessionData; otherwise the overload taking true
      // is used.
      if(isLoaded())
      {         
         resultSet = PersistentObject.blobSelect(database, tableName, colDef, sessionData);
      }
      else
      {
         resultSet = PersistentObject.blobSelect(database, tableName, colDef, true);
      }
   }

   /**
    * Loads one object of the expected type.
    * If no object is to be loaded this method should return null.
    * @returns A newly loaded PersistentObject or null if no other object need to be loaded.
    * @exception Exception if any error is encountered during the loading action.
    */
   public PersistentObject loadObject() throws Exception
   {
      PersistentObject obj;
      // connect must be called first. Null is returned once the rows are exhausted.
      boolean success = resultSet.next();
      if (success)
      {
         obj = PersistentObject.loadFromBlobResultSet(resultSet, colDef, database.getMetaData());
         if(obj != null)
         {
            // Column 4 of each row carries the internal lock value; it is set only when a row
            // decoded to an object.
            obj.setInternalLock(PersistentObject.getLongFromResultSet(resultSet, 4));
         }
         return obj;
      }
      else
         return null;
   }

   /**
    * This method is to be implemented in order to close the connection.
    * @exception Exception if any error is encountered during the connection closing.
    */
   public void disconnect() throws Exception
   {
      PersistentObject.close(resultSet);
      // Resetting personID means a later connect takes the unscoped branch, although sessionData
      // is kept.
      personID = 0;
   }

   public DBMetaData getMetaData()
   {
      return database.getMetaData();
   }

   /**
    * @return True if a person ID has been set for this loader.
    */
   public boolean isLoaded()
   {
      return personID != 0;
   }

   public ClientSession getClientSession()
   {
      // Server-side loader, so there is never a client session.
      return null;
   }

   public Database getDatabase()
   {
      return database;
   }

   public SessionData getSessionData()
   {
      return sessionData;
   }

   private String tableName;
   private ColDef colDef;
   private Database database;
   private long personID;
   private ResultSet resultSet;
   private SessionData sessionData;
}
