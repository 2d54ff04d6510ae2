package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base for rows that map themselves to SQL columns and to a blob stream. Subclasses list their
 * columns through processColumns, and each processColumn overload acts on pcc.mode: 1 reads from a
 * result set, 2 binds an insert, 3 binds an update, 4 collects all column definitions, 5 collects
 * the updatable ones, 6 binds the primary key for a where clause, 7 reads from the blob stream, 8
 * writes to it, and 9 builds an instance key.
 */
public abstract class PersistentObject implements Serializable {
  private static Log log = Log.getLoggerFor(PersistentObject.class);

  /**
   * Bound as the internal version column only while it is -1 or more. A lower value leaves the
   * column out of the insert and update.
   */
  private int internalVersion = 1;

  public void insertToPrepStmt(PreparedStatement prepStmt, SessionData sd, List vec, ObjectInputStream inputStream, DBMetaData domainConfig)
    throws DBInterfaceException {
    insertToPrepStmt(sd, vec, new ProcessColControl(0, prepStmt, inputStream, domainConfig));
  }

  /**
   * Parameter order is fixed: the regular columns, then the extra columns from vec, then the
   * version and session id. The insert SQL must list its placeholders in that same order.
   */
  private void insertToPrepStmt(SessionData sd, List vec, ProcessColControl pcc)
    throws DBInterfaceException {
    try {
      // Collect the column definitions first to learn the table name.
      pcc.mode = 4;
      pcc.rawValues = new ArrayList();
      processColumns(pcc);
      String tableName =
        ((ColDef) pcc.rawValues.get(0)).getUnquotedTableName();
      // Mode 2 reuses the same pcc, so the parameter index keeps counting from where it stands.
      pcc.mode = 2;
      processColumns(pcc);
      processExtraColumns(pcc, vec);

      // The concurrency columns come after the extra columns, so they take the last parameter
      // positions.
      if (hasConcurColumns()) {
        if (internalVersion >= -1) {
          processColumn(
            pcc,
            new ColDef(
              TableDef.internalVersionColumn.getUnquotedName(),
              4,
              tableName,
              0),
            internalVersion,
            false);
        }
        processColumn(
          pcc,
          new ColDef(
            TableDef.sessionIdColumn.getUnquotedName(),
            3,
            tableName,
            0),
          sd.getSessionID(),
          false);
      }
    } catch (Throwable e) {
      // If a blob column set read mode but had not yet set write mode, its object is still waiting
      // in the stream. Reading it keeps the stream aligned for the next object, even though this
      // row fails.
      try {
        // Make sure the blob is read out of the stream.
        if (!pcc.isWriteMode() && pcc.isReadMode() && pcc.input != null) {
          pcc.input.readObject();
        }
      } catch (Throwable e2) {
        ExtException ee =
          ExtException.wrap(
            e2,
            "Exception occurred in PersistentObject.insertToPrepStmt()"
              + " while reading the blob from the stream");
        log.error(ee.buildReport());
      }
      // The original failure is thrown. An error while draining the stream is only logged.
      throw DBInterfaceException.wrap(
        e,
        this,
        "PerisistentObject.insertToPrepStmt()");
    }
  }

  public void updateToPrepStmt(
    PreparedStatement prepStmt,
    SessionData sd,
    List vec,
    ObjectInput inputStream,
    DBMetaData domainConfig)
    throws DBInterfaceException {
    updateToPrepStmt(sd, vec, new ProcessColControl(0, prepStmt, inputStream, domainConfig));
  }

  /**
   * Same order as the insert, followed by the primary key values for the where clause.
   */
  private void updateToPrepStmt(SessionData sd, List vec, ProcessColControl pcc)
    throws DBInterfaceException {
    try {
      // Collect the column definitions first to learn the table name.
      pcc.mode = 4;
      pcc.rawValues = new ArrayList();
      processColumns(pcc);
      String tableName =
        ((ColDef) pcc.rawValues.get(0)).getUnquotedTableName();
      pcc.mode = 3;
      processColumns(pcc);
      processExtraColumns(pcc, vec);

      if (hasConcurColumns()) {
        if (internalVersion >= -1) {
          processColumn(
            pcc,
            new ColDef(
              TableDef.internalVersionColumn.getUnquotedName(),
              4,
              tableName,
              0),
            internalVersion,
            false);
        }
        processColumn(
          pcc,
          new ColDef(
            TableDef.sessionIdColumn.getUnquotedName(),
            3,
            tableName,
            0),
          sd.getSessionID(),
          false);
      }

      // Bind the primary key for the where clause.
      pcc.mode = 6;
      processColumns(pcc);
    } catch (Throwable e) {
      try {
        // Make sure the blob is read out of the stream.
        if (!pcc.isWriteMode() && pcc.isReadMode()) {
          pcc.input.readObject();
        }
      } catch (Throwable e2) {
        ExtException ee =
          ExtException.wrap(
            e2,
            "Exception occurred in PersistentObject.updateToPrepStmt()"
              + " while reading the blob from the stream");
        log.error(ee.buildReport());
      }

      throw DBInterfaceException.wrap(
        e,
        this,
        "PerisistentObject.updateToPrepStmt()");
    }
  }

  /**
   * Binds only the primary key columns, for statements whose sole parameters are the key.
   */
  public void primaryKeyToPrepStmt(PreparedStatement prepStmt)
    throws DBInterfaceException {
    try {
      processColumns(new ProcessColControl(6, prepStmt, null, null));
    } catch (DBInterfaceException e) {
      e.setOperationName("PerisistentObject.deleteToPrepStmt()");
      throw e;
    }
  }

  /**
   * Returns every column definition, the extra columns included, in the order used by insert
   * binding.
   */
  public List makeFullColDefList(List vec) throws DBInterfaceException {
    try {
      ProcessColControl pcc = new ProcessColControl(4);
      pcc.rawValues = new ArrayList();

      processColumns(pcc);
      processExtraColumns(pcc, vec);
      return pcc.rawValues;
    } catch (DBInterfaceException e) {
      e.setOperationName("PersistentObject.makeFullColDefList()");
      throw e;
    }
  }

  /**
   * Returns only the columns passed with notPrimaryKey false, which are the ones bound in an
   * update.
   */
  public List makeUpdateColDefList(List vec) throws DBInterfaceException {
    try {
      ProcessColControl pcc = new ProcessColControl(5);
      pcc.rawValues = new ArrayList();

      processColumns(pcc);
      processExtraColumns(pcc, vec);
      return pcc.rawValues;
    } catch (DBInterfaceException e) {
      e.setOperationName("PersistentObject.makeUpdateColDefList()");
      throw e;
    }
  }

  /**
   * Returns the value read in modes 1 and 7. Every other mode returns ival unchanged.
   */
  public int processColumn(
    ProcessColControl pcc,
    ColDef cd,
    int ival,
    boolean notPrimaryKey)
    throws DBInterfaceException {

    Verify.isTrue(!cd.isPrimaryKey() || notPrimaryKey, "Primary key must be read only.");

    try {
      switch (pcc.mode) {
        case 2: // insert
          // The first column bound fixes sqlText as the target table. Columns of any other table
          // are skipped, and state advances only for columns that were bound.
          if (pcc.sqlText == null)
            pcc.sqlText = cd.getUnquotedTableName();
          if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
            pcc.statement.setInt(pcc.state, ival);
            pcc.state++;
          }
          break;

        case 6: // where clause
          // If it's a primary key then add it to the where clause; otherwise ignore.
          if (cd.isPrimaryKey()) {
            if (pcc.sqlText == null)
              pcc.sqlText = cd.getUnquotedTableName();
            if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
              pcc.statement.setInt(pcc.state, ival);
              pcc.state++;
            }
          }
          break;

        case 3: // update
          // If it's not a read-only column then
          // set it in the update; otherwise ignore.
          if (!notPrimaryKey) {
            pcc.statement.setInt(pcc.state, ival);
            pcc.state++;
          }
          break;

        // Reading advances state for every column whatever its table, so the select list must
        // match the processColumns order exactly.
        case 1: // read from result set
          ival = pcc.resultSet.getInt(pcc.state);
          pcc.state++;
          break;

        case 4: // collect all column definitions
          pcc.rawValues.add(cd);
          break;

        case 5: // collect updatable column definitions
          if (!notPrimaryKey)
            pcc.rawValues.add(cd);
          break;

        // Blob stream modes never touch state. Reads must follow the same order and types as the
        // writes.
        case 7: // read from blob stream
          ival = pcc.input.readInt();
          break;

        case 8: // write to blob stream
          pcc.output.writeInt(ival);
          break;

        // Adds the key value and "_" to the label for primary key columns only.
        case 9: // instance key
          if (cd.isPrimaryKey()) {
            pcc.label.concat(ival + "_");
          }
          break;
        default:
          break;
      } // switch on mode
    } catch (Throwable e) {
      throw DBInterfaceException.wrap(
        e,
        this,
        "Exception occurred in PersistentObject.processColumn() on table "
          + cd.getUnquotedTableName()
          + ", column "
          + cd.getUnquotedName());
    }

    return ival;
  }

  public long processColumn(
    ProcessColControl pcc,
    ColDef cd,
    long lval,
    boolean notPrimaryKey)
    throws DBInterfaceException {

    Verify.isTrue(!cd.isPrimaryKey() || notPrimaryKey, "Primary key must be read only.");

    try {
      switch (pcc.mode) {
        case 2: // insert
          if (pcc.sqlText == null)
            pcc.sqlText = cd.getUnquotedTableName();
          if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
            pcc.statement.setLong(pcc.state, lval);
            pcc.state++;
          }
          break;

        case 6: // where clause
          if (cd.isPrimaryKey()) {
            if (pcc.sqlText == null)
              pcc.sqlText = cd.getUnquotedTableName();
            if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
              pcc.statement.setLong(pcc.state, lval);
              pcc.state++;
            }
          }
          break;

        case 3: // update
          // If it's not a read-only column then
          // set it in the update; otherwise ignore it.
          if (!notPrimaryKey) {
            pcc.statement.setLong(pcc.state, lval);
            pcc.state++;
          }
          break;

        case 1: // read from result set
          lval = getLongFromResultSet(pcc.resultSet, pcc.state);
          pcc.state++;
          break;

        case 4: // collect all column definitions
          pcc.rawValues.add(cd);
          break;

        case 5: // collect updatable column definitions
          if (!notPrimaryKey) {
            pcc.rawValues.add(cd);
          }
          break;

        case 7: // read from blob stream
          lval = pcc.input.readLong();
          break;

        case 8: // write to blob stream
          pcc.output.writeLong(lval);
          break;

        case 9: // instance key
          if (cd.isPrimaryKey()) {
            pcc.label.concat(lval + "_");
          }
          break;
        default:
          break;
      }
    } catch (Throwable e) {
      throw DBInterfaceException.wrap(
        e,
        this,
        "Exception occurred in PersistentObject.processColumn() on table "
          + cd.getUnquotedTableName()
          + ", column "
          + cd.getUnquotedName());
    }

    return lval;
  }


  public void processBlobColumn(
    ProcessColControl pcc,
    ColDef cd,
    boolean notPrimaryKey)
    throws DBInterfaceException {

    // Read mode is set before anything can fail. The insert and update handlers use it to tell
    // whether this blob may still be unread from the stream.
    pcc.setReadMode(true);
    // Compressed blob columns switch the control into batch mode.
    pcc.setBatchMode(cd.isCompressed());
    try {
      switch (pcc.mode) {
        case 2 : // insert
          // Bytes already supplied in streamBytes take priority. Only when they are absent is the
          // next object read from the stream, and that object must be a byte array.
          byte[] bytes = pcc.streamBytes;
          if (bytes == null) {
            bytes = (byte[]) pcc.input.readObject();
          }
          if (log.isDebugEnabled()) {
            log.debug(cd.getUnquotedName() + " : " + (bytes != null ? Integer.toString(bytes.length) : "NULL") + " bytes in blob (processBlobColumn DO_INSERT)");
          }
          pcc.setBinary(cd, bytes);
          pcc.state++;  
          // Write mode marks the blob as consumed, so the failure handler will not read it again.
          pcc.setWriteMode(true);
          break;

        case 3 : // update
          // If it's not a read-only column then set it in the update; otherwise ignore it.
          if (!notPrimaryKey) {
            // The column is skipped when it is read only, so the stream is not read and write mode
            // stays unset.
            bytes = pcc.streamBytes;
            if (bytes == null) {
              bytes = (byte[]) pcc.input.readObject();
            }
            if (log.isDebugEnabled()) {
              log.debug(cd.getUnquotedName() + " : " + (bytes != null ? Integer.toString(bytes.length) : "NULL") + " bytes in blob (processBlobColumn DO_UPDATE)");
            }
            pcc.setBinary(cd, bytes);
            pcc.state++;
            pcc.setWriteMode(true);
          }
          break;

        case 1 : // read from result set
          // The blob bytes are not read here; the column is only skipped.
          pcc.state++;
          break;

        case 4 : // collect all column definitions
          pcc.rawValues.add(cd);
          break;

        case 5 : // collect updatable column definitions
          if (!notPrimaryKey) {
            pcc.rawValues.add(cd);
          }
          break;

        default :
      } // switch on mode
    } catch (Throwable e) {
      throw DBInterfaceException.wrap(e,
                                      this,
                                      "Exception occurred in PersistentObject.processBlobColumn() on table "
                                      +
                                      cd.getUnquotedTableName() + ", column " +
                                      cd.getUnquotedName());
    }
  }


  public double processColumn(
    ProcessColControl pcc,
    ColDef cd,
    double dval,
    boolean notPrimaryKey)
    throws DBInterfaceException {

    Verify.isTrue(!cd.isPrimaryKey() || notPrimaryKey, "Primary key must be read only.");

    try {
      switch (pcc.mode) {
        case 2: // insert
          if (pcc.sqlText == null)
            pcc.sqlText = cd.getUnquotedTableName();
          if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
            pcc.setDouble(pcc.state, dval);
            pcc.state++;
          }
          break;

        case 6: // where clause
          // If it's a primary key then add it to the where clause; otherwise ignore.
          if (cd.isPrimaryKey()) {
            if (pcc.sqlText == null)
              pcc.sqlText = cd.getUnquotedTableName();
            if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
              pcc.setDouble(pcc.state, dval);
              pcc.state++;
            }
          }
          break;

        case 3: // update
          // If it's not a read-only column then
          // set it in the update list; otherwise ignore.
          if (!notPrimaryKey) {
            pcc.setDouble(pcc.state, dval);
            pcc.state++;
          }
          break;

        case 1: // read from result set
          dval = pcc.resultSet.getDouble(pcc.state);
          pcc.state++;
          break;

        case 4: // collect all column definitions
          pcc.rawValues.add(cd);
          break;

        case 5: // collect updatable column definitions
          // If it's not a read-only column then
          // add it to the list; otherwise ignore.
          if (!notPrimaryKey)
            pcc.rawValues.add(cd);
          break;

        case 7: // read from blob stream
          dval = pcc.input.readDouble();
          break;

        case 8: // write to blob stream
          pcc.output.writeDouble(dval);
          break;

        case 9: // instance key
          if (cd.isPrimaryKey()) {
            pcc.label.concat(dval + "_");
          }
          break;
        default:
          break;
      } // switch on mode
    } catch (Throwable e) {
      throw DBInterfaceException.wrap(
        e,
        this,
        "Exception occurred in PersistentObject.processColumn() on table "
          + cd.getUnquotedTableName()
          + ", column "
          + cd.getUnquotedName());
    }

    return dval;
  }

  public String processColumn(
    ProcessColControl pcc,
    ColDef cd,
    String sval,
    boolean notPrimaryKey)
    throws DBInterfaceException {

    Verify.isTrue(!cd.isPrimaryKey() || notPrimaryKey, "Primary key must be read only.");

    try {
      switch (pcc.mode) {
        case 2: // insert
          if (pcc.sqlText == null)
            pcc.sqlText = cd.getUnquotedTableName();
          if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
            // On insert, an empty string becomes null, except in a primary key column, which keeps
            // the empty value.
            if (sval != null) {
              if (sval.length() == 0 && !cd.isPrimaryKey()) {
                sval = null;
              } else {
                // Truncate to the column length measured in the database encoding.
                String encoding = pcc.domainConfig.getDBEncoding();
                int realLength = Util.getEncodedLength(encoding, sval);
                if (realLength > cd.getColLength()) {
                  sval = Util.truncateToEncodedLength(encoding, sval, cd.getColLength());
                }
              }
            }
            pcc.statement.setString(pcc.state, sval);
            pcc.state++;
          }
          break;

        case 6: // where clause
          // If it's a primary key then add it to the where clause; otherwise ignore.
          if (cd.isPrimaryKey()) {
            if (pcc.sqlText == null)
              pcc.sqlText = cd.getUnquotedTableName();
            if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
              pcc.statement.setString(pcc.state, sval);
              pcc.state++;
            }
          }
          break;

        case 3: // update
          // If it's not a read-only column then
          // set it in the update list; otherwise ignore.
          if (!notPrimaryKey) {
            if (sval != null) {
              // On update, an empty string always becomes null, primary key or not.
              if (sval.length() == 0) {
                sval = null;
              } else {
                String encoding = pcc.domainConfig.getDBEncoding();
                int realLength = Util.getEncodedLength(encoding, sval);
                if (realLength > cd.getColLength()) {
                  sval = Util.truncateToEncodedLength(encoding, sval, cd.getColLength());
                }
              }
            }
            pcc.statement.setString(pcc.state, sval);
            pcc.state++;
          }
          break;

        case 1: // read from result set
          sval = pcc.resultSet.getString(pcc.state);
          pcc.state++;
          break;

        case 4: // collect all column definitions
          pcc.rawValues.add(cd);
          break;

        case 5: // collect updatable column definitions
          // If it's not a read-only column then
          // add it to the list; otherwise ignore.
          if (!notPrimaryKey) {
            pcc.rawValues.add(cd);
          }
          break;

        case 7: // read from blob stream
          // Blob stream strings are written as objects, so a null survives the round trip until
          // the conversion below.
          sval = (String) pcc.input.readObject();
          break;

        case 8: // write to blob stream
          // Convert empty strings to null.
          if (sval != null && sval.length() == 0) {
            sval = null;
          }
          pcc.output.writeObject(sval);
          break;

        case 9: // instance key
          if (cd.isPrimaryKey()) {
            pcc.label.concat(sval + "_");
          }
          break;
        default:
          break;
      } // switch on mode
      // Convert null strings to empty strings.
      if (sval == null) {
        sval = "";
      }
    } catch (Throwable e) {
      // This value is not returned, because the exception is always thrown.
      if (sval == null) {
        sval = "";
      }
      throw DBInterfaceException.wrap(
        e,
        this,
        "Exception occurred in PersistentObject.processColumn() on table "
          + cd.getUnquotedTableName()
          + ", column "
          + cd.getUnquotedName());

    }

    return sval;
  }

  /**
   * Converts a java.util.Date to a java.sql.Timestamp. Negative times map to -1000 ms;
   * otherwise the daylight saving time setting is removed from the date first.
   * @param bWithDST: allows to keep DST setting(case of 'create timestamp')
   *
   */
  public Timestamp getTimestamp(Date dt, boolean bWithDST){
    Timestamp returnDate = null;
    if (dt!= null){
      if (dt.getTime() < 0)
        returnDate = new Timestamp(-1000);
      else{
        if (!bWithDST)
          dt=Util.removeDST(dt);
         returnDate = new Timestamp(dt.getTime());

      }
    }
    return returnDate ;
  }

  public Date getDate(Timestamp ts) {
    Date date=null;
    if (ts!=null)
      date = new Date(ts.getTime());
    return date;
  }

  /**
   * Negative times give null. Zero gives the epoch itself.
   */
  public static Date getDate(long ts) {
    Date date=null;
    if (ts>=0)
      date = new Date(ts);
    return date;
  }

  // Shared date handling; bWithDST keeps the daylight saving time setting when converting.
  private Date internalDateProcessColumn(
    ProcessColControl pcc,
    ColDef cd,
    Date dateval,
    boolean notPrimaryKey,
    boolean bWithDST)
    throws DBInterfaceException {

    Verify.isTrue(!cd.isPrimaryKey() || notPrimaryKey, "Primary key must be read only.");

    try {
      switch (pcc.mode) {
        case 2: // insert
          if (pcc.sqlText == null)
            pcc.sqlText = cd.getUnquotedTableName();
          if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
            pcc.statement.setTimestamp(pcc.state, getTimestamp(dateval, bWithDST));
            pcc.state++;
          }
          break;

        case 6: // where clause
          // If it's a primary key then add it to the where clause; otherwise
          // ignore.
          if (cd.isPrimaryKey()) {
            if (pcc.sqlText == null)
              pcc.sqlText = cd.getUnquotedTableName();
            if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
              pcc.statement.setTimestamp(pcc.state, getTimestamp(dateval, bWithDST));
              pcc.state++;
            }
          }
          break;

        case 3: // update
          // If it's not a read-only column then
          // set it in the update list; otherwise ignore.
          if (!notPrimaryKey) {
            pcc.statement.setTimestamp(pcc.state, getTimestamp(dateval, bWithDST));
            pcc.state++;
          }
          break;

        case 1: // read from result set
          // A stored negative time comes back as Date(-1) rather than its stored value, so it
          // still reads as negative.
          dateval = getDate(pcc.resultSet.getTimestamp(pcc.state));
           if (dateval !=null && dateval.getTime() < 0)
                 dateval = new Date(-1);
           else{
                 if (!bWithDST){
                     dateval = Util.restoreDST(dateval);
                 }
           }
          pcc.state++;
          break;

        case 4: // collect all column definitions
          pcc.rawValues.add(cd);
          break;

        case 5: // collect updatable column definitions
          // If it's not a read-only column then
          // add it to the list; otherwise ignore.
          if (!notPrimaryKey)
            pcc.rawValues.add(cd);
          break;

        case 7: // read from blob stream
          // The stream holds the Date object as it is, with no DST adjustment.
          dateval = (Date) pcc.input.readObject();
          break;

        case 8: // write to blob stream
          pcc.output.writeObject(dateval);
          break;

        case 9: // instance key
          if (cd.isPrimaryKey()) {
            pcc.label.concat(dateval + "_");
          }
          break;
        default:
          break;
      } // switch on mode
    } catch (Throwable e) {
      throw DBInterfaceException.wrap(
        e,
        this,
        "Exception occurred in PersistentObject.processColumn() on table "
          + cd.getUnquotedTableName()
          + ", column "
          + cd.getUnquotedName());
    }

    return dateval;
  }

  public Date processColumn(
    ProcessColControl pcc,
    ColDef cd,
    Date dateval,
    boolean notPrimaryKey)
    throws DBInterfaceException {
    return internalDateProcessColumn(pcc, cd, dateval, notPrimaryKey, false);
  }

  public Date processColumnWithDST(
    ProcessColControl pcc,
    ColDef cd,
    Date dateval,
    boolean notPrimaryKey)
    throws DBInterfaceException {
    return internalDateProcessColumn(pcc, cd, dateval, notPrimaryKey, true);
  }

  /**
   * Booleans are stored as the strings "1" and "0".
   */
  public boolean processColumn(
    ProcessColControl pcc,
    ColDef cd,
    boolean bval,
    boolean notPrimaryKey)
    throws DBInterfaceException {

    Verify.isTrue(!cd.isPrimaryKey() || notPrimaryKey, "Primary key must be read only.");

    try {
      switch (pcc.mode) {
        case 2: // insert
          if (pcc.sqlText == null)
            pcc.sqlText = cd.getUnquotedTableName();
          if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
            pcc.statement.setString(pcc.state, bval ? "1" : "0");
            pcc.state++;
          }
          break;

        case 6: // where clause
          // If it's a primary key then add it to the where clause; otherwise ignore.
          if (cd.isPrimaryKey()) {
            if (pcc.sqlText == null)
              pcc.sqlText = cd.getUnquotedTableName();
            if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
              pcc.statement.setString(pcc.state, bval ? "1" : "0");
              pcc.state++;
            }
          }
          break;

        case 3: // update
          // If it's not a read-only column then
          // set it in the update list; otherwise ignore.
          if (!notPrimaryKey) {
            pcc.statement.setString(pcc.state, bval ? "1" : "0");
            pcc.state++;
          }
          break;

        case 1: // read from result set
          String s = pcc.resultSet.getString(pcc.state);
          // Anything other than "1", SQL NULL included, reads as false.
          bval = "1".equals(s);
          pcc.state++;
          break;

        case 4: // collect all column definitions
          pcc.rawValues.add(cd);
          break;

        case 5: // collect updatable column definitions
          // If it's not a read-only column then
          // add it to the list; otherwise ignore.
          if (!notPrimaryKey)
            pcc.rawValues.add(cd);
          break;

        case 7: // read from blob stream
          bval = pcc.input.readBoolean();
          break;

        case 8: // write to blob stream
          pcc.output.writeBoolean(bval);
          break;

        case 9: // instance key
          if (cd.isPrimaryKey()) {
            pcc.label.concat(bval + "_");
          }
          break;
        default:
          break;
      } // switch on mode
    } catch (Throwable e) {
      throw DBInterfaceException.wrap(
        e,
        this,
        "Exception occurred in PersistentObject.processColumn() on table "
          + cd.getUnquotedTableName()
          + ", column "
          + cd.getUnquotedName());
    }

    return bval;
  }

  public char processColumn(
    ProcessColControl pcc,
    ColDef cd,
    char cval,
    boolean notPrimaryKey)
    throws DBInterfaceException {

    Verify.isTrue(!cd.isPrimaryKey() || notPrimaryKey, "Primary key must be read only.");

    // Boxed once so that each binding mode can use toString.
    Character charVal = new Character(cval);

    try {
      switch (pcc.mode) {
        case 2: // insert
          if (pcc.sqlText == null)
            pcc.sqlText = cd.getUnquotedTableName();
          if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
            pcc.statement.setString(pcc.state, charVal.toString());
            pcc.state++;
          }
          break;

        case 6: // where clause
          // If it's a primary key then add it to the where clause; otherwise ignore.
          if (cd.isPrimaryKey()) {
            if (pcc.sqlText == null)
              pcc.sqlText = cd.getUnquotedTableName();
            if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
              pcc.statement.setString(pcc.state, charVal.toString());
              pcc.state++;
            }
          }
          break;

        case 3: // update
          // If it's not a read-only column then
          // set it in the update list; otherwise ignore.
          if (!notPrimaryKey) {
            pcc.statement.setString(pcc.state, charVal.toString());
            pcc.state++;
          }
          break;

        case 1: // read from result set
          String ps = pcc.resultSet.getString(pcc.state);
          // A null or empty column reads as character 0.
          if (ps != null && ps.length() > 0)
            cval = ps.charAt(0);
          else
            cval = 0;
          pcc.state++;
          break;

        case 4: // collect all column definitions
          pcc.rawValues.add(cd);
          break;

        case 5: // collect updatable column definitions
          // If it's not a read-only column then
          // add it to the list; otherwise ignore.
          if (!notPrimaryKey)
            pcc.rawValues.add(cd);
          break;

        case 7: // read from blob stream
          cval = pcc.input.readChar();
          break;

        case 8: // write to blob stream
          pcc.output.writeChar(cval);
          break;

        case 9: // instance key
          if (cd.isPrimaryKey()) {
            pcc.label.concat(cval + "_");
          }
          break;
        default:
          break;
      } // switch on mode
    } catch (Throwable e) {
      throw DBInterfaceException.wrap(
        e,
        this,
        "Exception occurred in PersistentObject.processColumn() on table "
          + cd.getUnquotedTableName()
          + ", column "
          + cd.getUnquotedName());
    }

    return cval;
  }

  /**
   * Wraps a byte array for Externalizable streams. The serialVersionUID and the field layout must
   * stay fixed, or streams written earlier will not read back.
   */
  private static class ByteArrayWrapperObject implements Externalizable {
    public static final long serialVersionUID = -7778982407288294746L;

    public ByteArrayWrapperObject() {
    }

    public ByteArrayWrapperObject(byte[] bytes) {
      this.bytes = bytes;
    }
    public byte[] bytes;

    public void writeExternal(ObjectOutput oos) throws IOException {
      // A leading int 0 comes before the bytes. readExternal reads and discards it, so the two
      // methods must change together.
      oos.writeInt(0);
      oos.writeObject(bytes);
    }

    public void readExternal(ObjectInput ois)
      throws IOException, ClassNotFoundException {

      ois.readInt();
      bytes = (byte[]) ois.readObject();
    }

  }
}
