/*
 * Defines the ProjHistory table: six columns, plus two non-unique indexes on user id and on user
 * id with date. The nested Item is one row, mapped to the columns in processColumns and
 * externalizable for transfer between client and server. replaceHistory deletes the session user's
 * rows within 10 ms on either side of a given time, then inserts the given items, requiring each
 * insert to affect exactly one row. convertPublishHistory copies every process-info entry of each
 * PublishHistory record into this table. It first sends the client the record count as a string,
 * then one progress message per record, and finally empties the publish history table.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.dbinterface.TableIndex;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PlainTimeZone;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public class ProjHistTableDef extends TableDef {
  public static ResourceBundle resources =
      ExtResourceBundle.forBaseName("projectplanner.ProjHistTableDef");

  public static String tableName() {
    return "ProjHistory";
  }

  public ProjHistTableDef() {
    super(tableName());

    // The DECIMAL(19) columns hold a long; the VARCHAR lengths 100, 50 and 500 are the same limits
    // Item's constructor truncates name, status and description to.
    colUserId = addColumnWithLength("UserID", Types.DECIMAL, 19, 0);
    colDate = addColumn("Date", Types.TIMESTAMP, 0);
    colName = addColumnWithLength("Name", Types.VARCHAR, 100, 0);
    colError = addColumnWithLength("Error", Types.CHAR, 1, 0);
    colStatus = addColumnWithLength("Status", Types.VARCHAR, 50, 0);
    colDescription = addColumnWithLength("Descrip", Types.VARCHAR, 500, 0);
  }

  /**
   * These static ColDefs are only set when a ProjHistTableDef is constructed, so
   * Item.processColumns and the query builders depend on that having happened first.
   */
  public static ColDef
      colUserId,
      colDate,
      colName,
      colError,
      colStatus,
      colDescription;

  @Override
  public void makeTableIndexes() {
    TableIndex ndx;

    // The user-id index serves whole-user deletes; the (user id, date) index serves the
    // date-window and per-item deletes.
    addIndex("PHIdNdx", false).addCol(colUserId);

    ndx = addIndex("PHIdDateNdx", false);
    ndx.addCol(colUserId);
    ndx.addCol(colDate);
  }

  /**
   * Replace the history of the session's user recorded around TIME with the given item.
   *
   * @param db
   * @param data
   * @param userID
   * @param time   client generated time to be used for select
   * @param item
   * @throws ExtException
   */
  static public void replaceHistory(
      Database db, SessionData data,
      long userID, Date time,
      Item item) throws ExtException {
    // Wraps the single item in a one-element list and delegates to the list version.
    ArrayList list = new ArrayList(1);
    list.add(item);
    replaceHistory(db, data, userID, time, list);
  }

  /**
   * Replace the history of the session's user recorded around TIME with the given items.
   *
   * @param db
   * @throws ExtException
   */
  static public void replaceHistory(
      Database db,
      SessionData data,
      long userID,
      Date time,
      List projHist) throws ExtException {
    int rows;

    DBMetaData meta = db.getMetaData();

    // The window runs from time - 10 ms inclusive to time + 10 ms exclusive; e.g. for
    // 12:00:00.500, from is .490 and, after adding 20 ms, to is .510.
    int numMillis = 10;
    // account for possible time difference (error)
    PlainDate by = new PlainDate(new PlainTimeZone(), time.getTime() - numMillis);
    String from = by.formatTimestamp(true);
    // move "by" to the end of the range
    by.add(Calendar.MILLISECOND, numMillis * 2);
    String to = by.formatTimestamp(true);

    String reserveQuery = "WHERE " + ProjHistTableDef.colDate.getFullName(meta) + " >= " + from +
        " AND " + ProjHistTableDef.colDate.getFullName(meta) + " < " + to +
        " AND " + ProjHistTableDef.colUserId.getFullName(meta) + " = " + data.getInternalPersonID();
    ProjHistTableDef.Item reservedItem = new ProjHistTableDef.Item();
    // The delete runs even when the list is empty, so an empty list just clears the window.
    reservedItem.deleteRecordsFromMyTable(db, data, reserveQuery);

    if (!projHist.isEmpty()) {
      try {
        for (Iterator iter = projHist.iterator(); iter.hasNext(); ) {

          Item item = (Item) iter.next();
          // Each item is stamped with the session id before it is inserted.
          item.setSessionID(data.getSessionID());

          rows = item.insert(db, data, null, null);
          // A row count other than one aborts the loop; items after it are not inserted, while the
          // earlier delete has already been issued on the same db.
          if (rows != 1)
            throw new ExtException("Insert failure... should have inserted exactly one record");
        }
      }
      catch (Throwable t) {
        throw ExtException.wrap(t, "Failed during updateProjectHistoryTable");
      }
    }
  }

  /**
   * Convert the publish history table to the project history table in stages
   * so progress feedback can be sent back to client
   */
  public static void convertPublishHistory(
      ObjectOutputStream os,
      Database db,
      SessionData data) throws ExtException {
    // Declared outside the try so the finally block can close the result set even after a failure.
    ResultSet query = null;
    // Set when the body fails, so a problem while closing the result set is not reported on top of
    // the exception already propagating.
    boolean exception = false;
    try {
      DBMetaData meta = db.getMetaData();
      PublishHistory publishHistory = new PublishHistory();

      // send back the record count
      int numQueried = PersistentObject.getCount(db, publishHistory, null);
      // The client first receives the total count as a String, then one formatted progress String
      // per publish record.
      os.writeObject(String.valueOf(numQueried));
      os.flush();

      // With zero publish records, ProjHistory is left untouched and only the count is sent.
      if (numQueried > 0) {
        // clear out the existing history
        Item projHistory = new Item();
        // Called with no where clause, clearing the existing project history before the copy.
        projHistory.deleteRecordsFromMyTable(db, data, null);

        query = publishHistory.select(db, null, null);
        int numQuele = 0;
        while (query.next()) {
          // The counter is 1-based, so with 10 records the messages are formatted with 1 of 10
          // through 10 of 10.
          ++numQuele;

          os.writeObject(
              MessageFormat.format(resources.getString("ConvertMsg"),
                  new Integer(numQuele), new Integer(numQueried)));
          os.flush();

          PublishHistory ph = new PublishHistory();
          ph.loadFromResultSet(query, meta, null);

          ArrayList histList = (ArrayList) ph.history;
          for (Iterator hIter = histList.iterator(); hIter.hasNext(); ) {
            // Each ProcessInfo becomes one Item carrying the record's userId; the constructor
            // truncates its texts to the column lengths.
            Item item = new Item(ph.userId, (ProjectProcessor.ProcessInfo) hIter.next());
            item.setSessionID(data.getSessionID());

            int rows = item.insert(db, data, null, null);
            if (rows != 1)
              throw new ExtException("Insert failure... should have inserted exactly one record");

          }
        }

        // The publish history table is emptied only after every record has been converted without
        // an exception.
        publishHistory.deleteRecordsFromMyTable(db, data, null);
      }
    }
    catch (Throwable t) {
      exception = true;
      throw ExtException.wrap(t, "Failed during convertPubHistToProjHist.");
    }
    finally {
      try {
        // query is still null when the failure happened before the select; the close call receives
        // it as is.
        PersistentObject.close(query);
      }
      catch (DBInterfaceException e) {
        if (!exception)
          Verify.reportProblem(e, "Problems closing Result set during " +
              "convertPubHistToProjHist.");
      }
    }
  }

  public static class Item
      extends PersistentObject
      implements Externalizable {

    // required for Externalizable
    public static final long serialVersionUID = 1;

    /**
     * Stored in and loaded from the UserID column.
     */
    public long historyId;
    public Date date;
    public String name;
    public boolean error;
    public String status;
    public String description;

    public Item() {
    }

    /**
     * Create a History Item instance, truncating the texts to their column lengths.
     */
    public Item(
        long historyId,
        Date date,
        String name,
        boolean error,
        Object statusObj,
        Object descriptionObj) {
      this.historyId = historyId;
      this.date = date;
      this.name = truncate(name, 100);
      this.error = error;
      // statusObj and descriptionObj must be non-null, because toString is called on both.
      status = truncate(statusObj.toString(), 50);
      description = truncate(descriptionObj.toString(), 500);
    }

    /**
     * Create a History Item instance from the process info fields.
     */
    public Item(long historyId, ProjectProcessor.ProcessInfo pi) {
      this(
          historyId,
          pi.date, pi.name, pi.error,
          pi.status, pi.description);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // The reads mirror writeExternal field by field; the leading int is written as 0 and
      // discarded on read.
      in.readInt(); // dummy serial version number
      historyId = in.readLong();
      // The date travels as epoch milliseconds, so writeExternal needs a non-null date.
      date = new Date(in.readLong());
      name = (String) in.readObject();
      error = in.readBoolean();
      status = (String) in.readObject();
      description = (String) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      out.writeInt(0); // dummy serial version number
      out.writeLong(historyId);
      out.writeLong(date.getTime());
      out.writeObject(name);
      out.writeBoolean(error);
      out.writeObject(status);
      out.writeObject(description);
    }

    @Override
    public void processColumns(ProcessColControl control) throws DBInterfaceException {
      historyId = processColumn(control, colUserId, historyId, false);
      date = processColumn(control, colDate, date, false);
      name = processColumn(control, colName, name, false);
      error = processColumn(control, colError, error, false);
      status = processColumn(control, colStatus, status, false);
      description = processColumn(control, colDescription, description, false);
    }

    private String truncate(String value, int len) {
      if (value != null) {
        // Returns at most len characters, or "" for null; e.g. a 120-character name keeps its
        // first 100 characters.
        return value.substring(0, Math.min(value.length(), len));
      }
      return "";
    }

  }
}
