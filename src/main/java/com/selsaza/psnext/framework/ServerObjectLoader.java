package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.PersistentObjectCreator;
import com.selsaza.psnext.dbinterface.PersistentObjectLoader;

import java.sql.ResultSet;
import java.util.List;

//an implementation of the PersistentObjectLoader interface that loads an
//object from server side code
public class ServerObjectLoader implements PersistentObjectLoader
{
   /**
    * colDef and sessionData are never set in this class, so connect always takes the plain select
    * branch.
    */
   public ServerObjectLoader(Database theDB, String theTableName, PersistentObjectCreator c)
   {
      database = theDB;
      tableName = theTableName;
      creator = c;
      colDef = null;
      sessionData = null;
   }

   /**
    * This method is to be implemented in order to connect for loading.
    * @exception Exception if any error is encountered during the loading action.
    */
   public void connect() throws Exception
   {
      // This instance is used only to issue the select; each row gets its own new object in
      // loadObject.
      PersistentObject tpo = creator.create();
      if(colDef != null)
      {
         resultSet = tpo.select(database, tableName, sessionData, colDef, null);
      }
      else
      {
         resultSet = tpo.select(database, tableName, null);
      }
   }

   /**
    * Loads one object of the expected type.
    * If no other object is to be loaded this method should return null.
    * @exception Exception if any error is encountered during the loading action.
    */
   public PersistentObject loadObject() throws Exception
   {
      PersistentObject obj;
      // connect must be called first. Null signals the end of the rows.
      boolean success = resultSet.next();
      if (success)
      {
         // A fresh object is created for every row, so returned objects share no state.
         obj = creator.create();
         obj.loadFromResultSet(resultSet, database.getMetaData(), (List) null);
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
      // sessionData and the creator are kept, so connect may be called again.
      PersistentObject.close(resultSet);
   }

   public DBMetaData getMetaData()
   {
      return database.getMetaData();
   }

   /**
    * @return Always false for this loader.
    */
   public boolean isLoaded()
   {
      return false;
   }

   public ClientSession getClientSession()
   {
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
   private ResultSet resultSet;
   private SessionData sessionData;
   private PersistentObjectCreator creator;
}
