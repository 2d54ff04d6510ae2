package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBConnParam;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.util.Util;

import java.util.Date;

/**
 * The NextAvailIDTable class defines the database table used for
 * allocating future project server IDs.
 */

public class NextAvailIDTable extends TableDef {
  public static final long serialVersionUID = -2316545882317852930L;

  public static ColDef typeColumn;
  public static ColDef nextIdColumn;
  public static ColDef creationTimeColumn;

  /**
   * The constructor defines all of the information about this table.
   */
  public NextAvailIDTable() {
    super(tableName());

    typeColumn = addKeyColumn("Type", java.sql.Types.VARCHAR, 50);

    nextIdColumn = addColumnWithLength("NextID", java.sql.Types.DECIMAL, 19, 1);
    creationTimeColumn = addColumn("CreationTime", java.sql.Types.TIMESTAMP, 0);
  }

  @Override
  public void makeTableIndexes() {
  }

  /**
   * Gets the "table name" for the NextAvailIDTable table.
   */
  public static String tableName() {
    return "NextAvailID";
  }

  /**
   * Populates the NextAvailID table for a domain with the session ID and generic ID records.
   */
  @Override
  public void populateRecordsForConfig(Database argDb, SessionData argSs,DomainConfig argConfig) throws DBInterfaceException {
    DBConnParam.NextAvailIDWithTimestamp nextAvailID = null;
    try {
      nextAvailID = new DBConnParam.NextAvailIDWithTimestamp ();

      long sessionIDNextId = 1L;
      long generalNextId = (Util.useLargeIds ()) ? 144115188075855872L : 3L;

      Date currentTime = new Date (System.currentTimeMillis ());

      // 1 Insert the sessionID type
      nextAvailID.setType ("sessionID");
      nextAvailID.setNextId (sessionIDNextId);
      nextAvailID.setTimestamp(currentTime);
      nextAvailID.insertIfNew (argDb,argSs,false);

      // 2 Insert the general type
      nextAvailID.setType ("generic");
      nextAvailID.setNextId (generalNextId);
      nextAvailID.setTimestamp(currentTime);

      nextAvailID.insertIfNew (argDb,argSs,false);

      // This refreshes the config info.
      argConfig.getDBReqHeader().getConnParam().loadNextAvailIDCreationTime (argConfig.getDBReqHeader().getConnParam(), argConfig.getDBReqHeader().getMetaData());
      // And this refreshes what the db thinks the contents of the config are
      argDb.getConnParam().setNextAvailIDCreationTime(argConfig.getDBReqHeader().getConnParam().getNextAvailIDCreationTime());
    }
    catch (Throwable t) {
      throw DBInterfaceException.wrap(t, nextAvailID, "Exception occurred" + " while calling createRecords method for the " + tableName() +
                                      " table.");
    }

  }

}


//////////////////////////////////////////////////////////////////////////////
// End of NextAvailIDTable.java
//////////////////////////////////////////////////////////////////////////////
