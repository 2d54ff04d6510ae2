package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBConnParam;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.util.Verify;

import java.util.Date;

/**
 * One of the "object-relational mapping" classes used for accessing
 * database records in the NextAvailID table.
 */
public class NextAvailID extends PersistentObject {
  public static final long serialVersionUID = -4191497961663739516L;

  // Every table must have at least one key:
  private String type;
  // All other information using the table must be included as columns:
  private long nextId;

  @Override
  public void processColumns(ProcessColControl pcc)
    throws DBInterfaceException {
    this.type = processColumn(pcc, NextAvailIDTable.typeColumn, this.type, true);
    this.nextId = processColumn(pcc, NextAvailIDTable.nextIdColumn, this.nextId, false);
  }

  /**
   * Sets the "type" attribute for this NextAvailID instance.
   */
  public void setType(String argType) {
    type = argType;
  }

  /**
   * Sets the "nextId" attribute for this NextAvailID instance.
   */
  public void setNextId(long argNextId) {
    nextId = argNextId;
  }

  /**
   * Gets the "nextId" attribute for this NextAvailID instance.
   */
  public long getNextId() {
    return nextId;
  }

  /**
   * Updates the timestamp of the NextAvailID table and refreshes the
   * creation time held by the config and the database connection parameters.
   */
  public static void updateTimestamp(Database db, SessionData ss, DomainConfig config) {
    DBConnParam.NextAvailIDJustTimestamp nextAvailID = null;
    try {
      nextAvailID = new DBConnParam.NextAvailIDJustTimestamp ();
      Date currentTime = new Date (System.currentTimeMillis ());
      nextAvailID.setTimestamp (currentTime);

      nextAvailID.update (db, ss, null);

      // This refreshes the config info.
      config.getDBReqHeader ().getConnParam ().loadNextAvailIDCreationTime (config.getDBReqHeader ().getConnParam (), config.getDBReqHeader ().getMetaData ());
      // And this refreshes what the db thinks the contents of the config are
      db.getConnParam ().setNextAvailIDCreationTime (config.getDBReqHeader ().getConnParam ().getNextAvailIDCreationTime ());
    } catch (Throwable e) {
      Verify.reportException (e,"Problems updating nextavailID timestamp.");
    }
  }
}
