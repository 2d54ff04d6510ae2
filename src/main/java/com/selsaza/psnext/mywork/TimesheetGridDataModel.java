/*
 * Serves the timesheet spreadsheet grid. It turns a timesheet tree of projects, assignments and
 * their planned, actual, field and correction rows into cell values, column headers, help and edit
 * permissions, and it writes edited cells back through the field engine. setDateRange must run
 * before any cell is read, because it builds the slots array, the whole-period rangeSlot and the
 * per-slot selection flags that most methods index into. The active grid preferences map each
 * column to a field or to an encoded field index: day columns run upward from -10000, -5 and -4
 * stand for provider-14 fields 9 and 10, and -14 is the row-label column. Slot statuses read from
 * the rows' slot lists drive totals, selection and editability, and setModified pushes every
 * accepted edit back to the parent view.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.BasicPickListEntry;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldHierarchyStringData;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSecurityException;
import com.selsaza.psnext.framework.BasicAssignment;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridRowDataModel;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;
import javax.swing.JOptionPane;

/**
 * Implements the three grid interfaces together, so a single instance answers row counts, column
 * layout and cell content for one grid. It holds no per-cell cache, so each call recomputes its
 * result from the tree, the slot lists and the preferences.
 */
public class TimesheetGridDataModel
    implements GridDataModel,
        GridColumnModel.MultiCol,
        GridRowDataModel {

  public static ResourceBundle resourceBundle =
      ExtResourceBundle.forBaseName("mywork.TimesheetGridDataModel");

  /**
   * Fixed help tooltips for columns that have no field. getColumnHeaderHelpInfo uses index 0 for
   * column 0, index 1 for column 1 and index 2 for every "DAY" column.
   */
  private static final GridColHeaderInfo headerInfos[] = new GridColHeaderInfo[3];
  static {
    headerInfos[0] = new GridColHeaderInfo(resourceBundle, null, "RemUnitDesc_Tip");
    headerInfos[1] = new GridColHeaderInfo(resourceBundle, null, "ActualsDesc_Tip");
    headerInfos[2] = new GridColHeaderInfo(resourceBundle, null, "PlannedHours_Tip");
  }

  private static Log log = Log.getLoggerFor(TimesheetGridDataModel.class);
  /**
   * Assigned through setGrid after construction; its pinnedColumns value (0, 1 or other) selects
   * the timesheet scale index and switches several selection and editing rules.
   */
  public TimesheetGrid grid = null;
  public TimesheetTree tree = null;
  public TimesheetGridDataModelParent parent = null;
  public SimpleDateFormat dateFormat;

  /**
   * One slot per day of the displayed period, built by setDateRange. In range mode the array keeps
   * its full length, but only index 0 is in use and it spans the whole period.
   */
  public Slot[] slots = null;
  /**
   * Spans from the start of the first day slot to the end of the last one; totals, status columns
   * and range-kind-2 fields read their data over this span.
   */
  public Slot rangeSlot = null;
  /**
   * Per-slot selection flags for the checkbox row, parallel to slots; only the first slotCount
   * entries are read or written.
   */
  public boolean[] slotFlags = null;
  /**
   * Set when the whole range is ticked through the provider-14 field-9 cell in the checkbox row;
   * hasSelectedSlots treats it as a selection even when no day flag is set.
   */
  public boolean fullRangeSelected = false;
  /**
   * Number of columns the period occupies: numSlots in daily mode, 1 in range mode. Column mapping
   * in the preferences and every loop over slotFlags use this value instead of slots.length.
   */
  public int slotCount = 0;

  public Sandbox sandbox;

  /**
   * Cached result of updateMinSlotCount: the smallest nonzero range status over actual rows and
   * removed assignments, or 0 when none has a status. isCellEditable reads this cached value
   * rather than recomputing it.
   */
  public int minSlotCount = 0;

  /**
   * Set by setModified and cleared by setDateRange; hasChanges also looks for delayed saves on
   * assignments when this flag is false.
   */
  private boolean modified = false;

  public TimesheetPreference.TimesheetPreferenceContainer preferenceContainer;

  /**
   * Leaves grid unset and slots empty; callers must call setGrid and setDateRange before cells are
   * requested, or pinnedColumns and slot lookups will fail.
   */
  public TimesheetGridDataModel(
      Sandbox sandbox,
      TimesheetTree tree,
      TimesheetGridDataModelParent parent,
      TimesheetPreference.TimesheetPreferenceContainer preferenceContainer) {
    this.tree = tree;
    this.parent = parent;
    this.sandbox = sandbox;
    this.preferenceContainer = preferenceContainer;

    this.modified = false;
  }

  public TimesheetGrid getGrid() {
    return grid;
  }

  /**
   * Resolved again on every call, so a change of active preference shows up at once in column
   * counts, names and field lookups.
   */
  private TimesheetGridPreferences getGridPreferences() {
    return preferenceContainer.getActivePreference().getGridPreferences(Util.getSandbox());
  }

  public void setGrid(TimesheetGrid grid) {
    this.grid = grid;
  }

  public TimesheetTree getTree() {
    return tree;
  }

  public void setTree(TimesheetTree tree) {
    this.tree = tree;
  }

  public int getMinSlotCount() {
    return minSlotCount;
  }

  /**
   * Reports a change when the modified flag is set, or else when a depth-first walk of the tree
   * finds any assignment whose timesheet assignment has a delayed save.
   * ensureTimesheetAssignment(false) is used so that the check does not create assignments.
   */
  public boolean hasChanges() {

    if (!modified) {
      Enumeration enumerator = ((TimesheetTreeNode) tree.getRoot()).depthFirstEnumeration();
      while (enumerator.hasMoreElements()) {
        final TimesheetTreeNode currentNode = (TimesheetTreeNode) enumerator.nextElement();
        if (currentNode != null && currentNode.assignment != null) {
          TimesheetAssignment assignment = currentNode.assignment.ensureTimesheetAssignment(false);
          if (assignment != null) {
            if (assignment.hasDelayedSave()) {
              return true;
            }
          }
        }
      }
    } else {
      return true;
    }

    return false;
  }

  /**
   * Every change of state also refreshes the parent, so toolbars and totals that depend on
   * hasChanges update straight after an edit.
   */
  public void setModified(boolean modified) {
    this.modified = modified;
    parent.refreshData();
  }

  /**
   * Maps pinnedColumns to the index passed to the time-tracking settings: 0 gives 2, 1 gives 1,
   * and any other value gives 0. The same index selects the range time scale and the entry units.
   */
  public int getTimesheetScaleIndex() {
    if (this.grid.pinnedColumns == 0) {
      return 2;
    } else if (this.grid.pinnedColumns == 1) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * Builds the slot layout for a period. With an end date, the slot count is the number of whole
   * days between the two millisecond values, truncated by integer division. Without one, the start
   * is moved back to the beginning of the timesheet period and the settings supply the length. The
   * range must cover at least one day, because slots[0] and slots[numSlots - 1] are read after the
   * loop. Clears the modified flag, so a new range starts unmodified.
   */
  public void setDateRange(PlainDate startCal, PlainDate endCal) {

    int numSlots = 0;

    // raw start date
    PlainDate rawStartCal = new PlainDate(Util.getSandbox().getTimeZone(), startCal.getMillis());

    // Works on a copy built in the sandbox time zone, so the caller's startCal is never moved by
    // the floor and ceil calls below.
    PlainDate dateCal = rawStartCal;
    logDateInfo(dateCal, "setStartDate 1");
    // floor changes dateCal in place (its return value is ignored); from here dateCal sits on a
    // day boundary.
    TimeScale.day.floor(dateCal);
    logDateInfo(dateCal, "setStartDate 2");
    TimeTrackingObject timeTracker = Util.getSandbox().getTimeTracking();
    // The scale chosen here only decides how far back the start moves when no end date is given;
    // the slot loop always steps one day at a time.
    TimeScale scale = timeTracker.getTimesheetRangeTimeScale(getTimesheetScaleIndex());

    if (endCal != null) {
      // Example: a start at 00:00 one Monday and an end at 00:00 the next Monday are 604800000 ms
      // apart, which is 7 days, so 7 slots are built. A partial day at the end is dropped by the
      // truncation.
      long session_diff = (endCal.getMillis() - startCal.getMillis()) / (1000 * 60 * 60 * 24);
      numSlots = (int) session_diff;
    } else {

      //  move back to the timesheet start day
      if (scale.equals(TimeScale.week)) {
        // For weekly periods the week's first day is set from the timesheet start day before
        // flooring, so the period begins on that configured day rather than on the calendar's
        // default first day.
        dateCal.setFirstDayOfWeek(timeTracker.getTimeSheetStartDay());
        scale.floor(dateCal);
        logDateInfo(dateCal, "setStartDate 3a");
      } else {
        scale.floor(dateCal);
        logDateInfo(dateCal, "setStartDate 3b");
      }

      // calculate number of slots in range
      numSlots = timeTracker.calculateDayAdjustment(dateCal, 1, getTimesheetScaleIndex());
    }

    // Timesheet scale 0 gives one column per day; any other scale collapses the period into a
    // single range column.
    if (timeTracker.getTimeSheetScale() == 0) {
      // create daily slots
      this.slots = new Slot[numSlots];
      this.slotFlags = new boolean[numSlots];

      long start = dateCal.getMillis();
      logDateInfo(dateCal, "setStartDate 4 (initial)");
      // Each ceil moves dateCal to the next day boundary; that instant ends the current slot and
      // starts the next one, so the slots touch with no gaps. Working in the sandbox time zone
      // means a day with a daylight-saving change gets its real length.
      for (int i = 0; i < numSlots; i++) {
        TimeScale.day.ceil(dateCal);
        logDateInfo(dateCal, "setStartDate 4." + i);
        long end = dateCal.getMillis();
        slots[i] = new Slot(start, end);
        slotFlags[i] = false;
        start = end;
      }
      rangeSlot = new Slot(slots[0].getStart(), slots[numSlots - 1].getEnd());

      fullRangeSelected = false;
      slotCount = numSlots;
    } else {
      // create timesheet Range Slot
      this.slots = new Slot[numSlots];
      // The per-day slots are still built in range mode, so that rangeSlot can be taken from the
      // first start and the last end.
      this.slotFlags = new boolean[numSlots];

      long start = dateCal.getMillis();
      logDateInfo(dateCal, "setStartDate 44 (initial)");
      for (int i = 0; i < numSlots; i++) {
        TimeScale.day.ceil(dateCal);
        logDateInfo(dateCal, "setStartDate 44." + i);
        long end = dateCal.getMillis();
        slots[i] = new Slot(start, end);
        slotFlags[i] = false;
        start = end;
      }
      rangeSlot = new Slot(slots[0].getStart(), slots[numSlots - 1].getEnd());
      // Slot 0 is replaced by the whole-period slot, and with slotCount 1 the grid shows it as the
      // only day column; the later slots stay in the array but no column maps to them.
      slots[0] = new Slot(slots[0].getStart(), slots[numSlots - 1].getEnd());
      fullRangeSelected = false;
      slotCount = 1;
    }

    this.modified = false;
  }

  /** @param n slot index */
  public Slot getSlot(int n) {
    // Returns null instead of throwing for an index outside the array, including indexes past
    // slotCount in range mode.
    if (n >= 0 && n < slots.length) {
      return slots[n];
    }
    return (null);
  }

  ///		/////////////////////////////////////////////////
  ///		// GridRowDataModel implementation
  ///		/////////////////////////////////////////////////

  @Override
  public int getNumRows() {
    // Rows run in this order: tree rows, one grand-totals row, the optional checkbox toggle row,
    // one row per effort field and then the correction rows. The toggle row is counted only when
    // individual day selection is allowed.
    int numRows = tree.getRowCount();
    numRows++; // for grand totals row
    if (Util.getSandbox().getTimeTracking().getAllowIndividualDaySelection()) {
      numRows++; // for cell checkbox toggle row
    }
    numRows += tree.getEffortFieldCount();
    numRows += tree.getCorrectionRowCount();
    return numRows;
  }

  @Override
  public Object getRowData(int row) {
    return getNode(row);
  }

  ///		/////////////////////////////////////////////////
  ///		// GridColumnModel implementation
  ///		/////////////////////////////////////////////////

  @Override
  public int getNumColumns() {
    // The preferences add the slotCount day columns to the configured field columns.
    return getGridPreferences().getColumnCount(slotCount);
  }

  @Override
  public Object getRowHeaderValue(int n) {
    return null;
  }

  public void setDatePattern(String datePattern) {
    dateFormat = new ExtSimpleDateFormat();
    dateFormat.applyPattern(datePattern);
  }

  @Override
  public Object getColumnHeaderValue(int col) {
    // Column names starting with "DAY" mark period columns; any other name is returned unchanged
    // as the header.
    String columnName = getGridPreferences().getColumnName(col, slotCount);

    if (columnName.indexOf("DAY") == 0) {
      // In range mode there is one period column, headed by unit name: entry units above 4 pick
      // the day-based entries of effortFormats (indexes 5 to 8), so the header says Days;
      // otherwise it says Hours.
      if (Util.getSandbox().getTimeTracking().getTimeSheetScale() != 0) {
        // Display Hours or Days as column header
        if (Util.getSandbox().getTimeTracking().getActualTimeEntryUnits(getTimesheetScaleIndex())
            > 4) {
          return resourceBundle.getString("Days");
        } else {
          return resourceBundle.getString("Hours");
        }
      } else {

        // Day columns are named "DAY" plus a 1-based number; "DAY3" gives dayIndex 2, and that
        // slot's start date is formatted. setDatePattern must have been called first, or
        // dateFormat is null.
        int dayIndex = new Integer(columnName.substring(3, columnName.length())).intValue() - 1;
        dateFormat.setCalendar(new PlainDate(Util.getSandbox().getTimeZone()));
        return dateFormat.format(new Date(slots[dayIndex].getStart()));
      }
    }

    return columnName;
  }

  /**
   * Gets the help info for the column header
   *
   * @param col the column number
   * @return HelpInfo
   */
  @Override
  public HelpInfo getColumnHeaderHelpInfo(int col) {
    // Field columns take their help from the field; otherwise columns 0 and 1 and the "DAY"
    // columns get the fixed tooltips, and any remaining column has no help.
    Field field = getGridPreferences().getField(col, slotCount);
    if (field != null) {
      return new HelpInfo(field);
    } else {
      if (col == 0) {
        return new HelpInfo(headerInfos[0]);
      } else if (col == 1) {
        return new HelpInfo(headerInfos[1]);
      }
      String columnName = getGridPreferences().getColumnName(col, slotCount);
      if (columnName.indexOf("DAY") == 0) {
        return new HelpInfo(headerInfos[2]);
      }
      return null;
    }
  }

  public TimesheetTreeNode getNode(int row) {
    return tree.getNodeAtRow(row);
  }

  /**
   * Return true if the given field is a range field and should not have per-slot data.
   */
  private boolean isRangeField(Field field) {

    int fieldId = field.getFieldId();

    // only assignment fields (provider 14) are range fields
    if (field.getProviderId() != 14) {
      // Fields from any other provider never count as range fields, whatever their id.
      return false;
    }

    // Ids 9, 10 and 23 are kept out of per-entry user-field display in getCellContent and fall
    // through to the range handling instead.
    switch (fieldId) {
      case 9:
      case 10:
      case 23:
        return true;
      default:
        return false;
    }
  }

  public static boolean isEffortField(Field field) {
    if (field == null) {
      return false;
    }
    if (field.getProviderId() != 14) {
      return false;
    }
    // Bit 8 in the flags marks a provider-14 field as effort by itself, before the id list is
    // checked. A null field returns false, not an exception.
    if ((field.getFlags() & 8) != 0) {
      return true;
    }

    int fieldId = field.getFieldId();

    switch (fieldId) {
      case 8:
      case 9:
      case 10:
      case 11:
      case 16:
        return true;
      default:
        return false;
    }
  }

  /**
   * Same test as isEffortField except that id 9 is left out, so field 9 counts as effort but not
   * as effort input.
   */
  public static boolean isEffortInputField(Field field) {
    if (field == null) {
      return false;
    }
    if (field.getProviderId() != 14) {
      return false;
    }
    if ((field.getFlags() & 8) != 0) {
      return true;
    }

    int fieldId = field.getFieldId();

    switch (fieldId) {
      case 8:
      case 10:
      case 11:
      case 16:
        return true;
      default:
        return false;
    }
  }

  /**
   * Only provider-14 ids 0 and 1 have a label on work-package rows: the name and the code.
   * Every other column shows an empty string.
   */
  private Object getNodeLabel(TimesheetTreeNode node, int col) {
    // Only provider-14 ids 0 and 1 give a label: the work package's task name and task code.
    Field field = getGridPreferences().getField(col, slotCount);
    if (field == null) {
      return "";
    }
    if (field.getProviderId() != 14) {
      return "";
    }
    switch (field.getFieldId()) {
      case 0:
        return node.workPackage.taskName;
      case 1:
        return node.workPackage.taskCode;
    }
    return "";
  }

  /**
   * If the specified column contains a user-defined field, get the value of the field.
   *
   * @param node
   * @param col
   * @return An object containing the field value
   */
  private Object getUserFieldValue(TimesheetTreeNode node, int col) {
    // Passing a null node asks the preferences for the column's field without node-specific
    // provider matching. A null result tells getCellContent to fall back to its own handling.
    Field field = getGridPreferences().getFieldFromProvider(col, null, slotCount);

    if (field != null) {
      String fieldError = getFieldError(field);
      if (fieldError != null) {
        return fieldError;
      }
      // Data type 3 values are returned as raw FieldData so the grid can render them itself; all
      // other types are formatted to a string with the node's permission provider.
      if (node.assignment.getUserDataBlock() != null) {
        if (field.getDataType() == 3) {
          try {
            return node.assignment.getUserDataBlock().getData(sandbox, field, null);
          } catch (FieldGetDataException e) {
            return null;
          }
        } else {
          String fieldValue =
              node.assignment
                  .getUserDataBlock()
                  .formatData(sandbox, field, null, node.getPermissionProvider());
          if (fieldValue != null) {
            return fieldValue;
          }
        }
      }
    }
    return null;
  }

  /**
   * Only the first slotCount flags are checked, so in range mode only slot 0 counts.
   */
  public boolean hasSelectedSlots() {
    if (fullRangeSelected) return true;
    for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {
      if (slotFlags[slotIndex]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Resets both the range flag and the per-slot flags, but does not refresh the parent; callers
   * that need a redraw must ask for it.
   */
  public void clearSelection() {
    fullRangeSelected = false;
    for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {
      slotFlags[slotIndex] = false;
    }
  }

  @Override
  public Object getCellValue(int row, int col) {
    // Looks up the node once and passes the row on, because the totals, checkbox and correction
    // rows have no node and are recognised by row number alone.
    return getCellContent(tree.getNodeAtRow(row), row, col);
  }

  /**
   * Display formats indexed by the actual-time-entry units from the time-tracking settings:
   * entries 0 to 4 are hour-based and 5 to 8 day-based, with the listed number of decimals.
   */
  public static final Vector effortFormats;

  static {
    effortFormats = new Vector();
    effortFormats.add(new FieldEffortData.effortFormat(TimeScale.hour, 2, false));
    effortFormats.add(new FieldEffortData.effortFormat(TimeScale.hour, 1, false));
    effortFormats.add(new FieldEffortData.effortFormat(TimeScale.hour, 2, false));
    effortFormats.add(new FieldEffortData.effortFormat(TimeScale.hour, 1, false));
    effortFormats.add(new FieldEffortData.effortFormat(TimeScale.hour, 0, false));
    effortFormats.add(new FieldEffortData.effortFormat(TimeScale.day, 2, false));
    effortFormats.add(new FieldEffortData.effortFormat(TimeScale.day, 1, false));
    effortFormats.add(new FieldEffortData.effortFormat(TimeScale.day, 0, false));
    effortFormats.add(new FieldEffortData.effortFormat(TimeScale.day, 2, false));
  }

  /**
   * Entry formats used when parsing typed effort, in the same index order as effortFormats; each
   * carries an extra integer argument, except the last.
   */
  public static final Vector effortFormatsEntry;

  static {
    effortFormatsEntry = new Vector();
    effortFormatsEntry.add(new FieldEffortData.effortFormat(TimeScale.hour, 2, false, 100));
    effortFormatsEntry.add(new FieldEffortData.effortFormat(TimeScale.hour, 1, false, 10));
    effortFormatsEntry.add(new FieldEffortData.effortFormat(TimeScale.hour, 2, false, 4));
    effortFormatsEntry.add(new FieldEffortData.effortFormat(TimeScale.hour, 1, false, 2));
    effortFormatsEntry.add(new FieldEffortData.effortFormat(TimeScale.hour, 0, false, 1));
    effortFormatsEntry.add(new FieldEffortData.effortFormat(TimeScale.day, 2, false, 4));
    effortFormatsEntry.add(new FieldEffortData.effortFormat(TimeScale.day, 1, false, 2));
    effortFormatsEntry.add(new FieldEffortData.effortFormat(TimeScale.day, 0, false, 1));
    effortFormatsEntry.add(new FieldEffortData.effortFormat(TimeScale.day, 2, false));
  }

  /**
   * Get the content to show in a cell within the grid. Returns the content as an Object. The
   * contents should either be a String or an instance of a formattable data type, such as {@link
   * com.selsaza.psnext.fieldengine.FieldData} or a subclass thereof.
   *
   * @param node - the node at the specified cell
   * @param row - the row number
   * @param col - the column number.
   * @return object representing the content
   */
  public Object getCellContent(TimesheetTreeNode node, int row, int col) {

    // Default display format for effort, picked by entry units at the current scale index;
    // branches that honour the field-format setting use the field's own default instead.
    FieldFormat effortFormat =
        (FieldFormat)
            effortFormats.get(
                Util.getSandbox()
                    .getTimeTracking()
                    .getActualTimeEntryUnits(getTimesheetScaleIndex())); // default format

    Sandbox sb = Util.getSandbox();

    // blank cells

    if (node == null
        && row != tree.getRowCount()
        && !tree.isSpecialRow(row)
        && !tree.isCorrectionRow(row)
        && row != tree.getTotalRowCount()) {
      // A row with no node is blank unless it is the grand-totals row, the checkbox toggle row, a
      // special field-totals row or a correction row.
      return "";
    }

    Field field = null;

    boolean grandTotalsRow = false;

    boolean fieldTotalsRow = false;

    boolean correctionTotalsRow = false;

    boolean toggleCellCheckboxRow = false;

    // Exactly one row kind is chosen here. The grand-totals and correction checks come first, so a
    // special row is treated as a field-totals row only when it is neither of those.
    if (row == tree.getRowCount()) {
      grandTotalsRow = true;
    }

    if (tree.isCorrectionRow(row)) {
      correctionTotalsRow = true;
    }

    if (!grandTotalsRow && !correctionTotalsRow && tree.isSpecialRow(row)) {
      fieldTotalsRow = true;
    }

    // The toggle row is the one just past the tree rows and the grand-totals row, as counted by
    // getTotalRowCount.
    if (row == tree.getTotalRowCount()) {
      toggleCellCheckboxRow = true;
    }

    // determine the field, if any, corresponding to the current column

    if (!grandTotalsRow && !toggleCellCheckboxRow && !fieldTotalsRow && !correctionTotalsRow) {

      // Only node rows look up a field; for field and correction nodes that find none, the column
      // keeps its field only when it is provider-14 id 9, so those rows can show their range
      // total.
      field = getGridPreferences().getFieldFromProvider(col, node, slotCount);

      if ((node.isField || node.isCorrection) && field == null) {
        field = getGridPreferences().getField(col, slotCount);
        if (field == null || field.getFieldId() != 9 || field.getProviderId() != 14) {
          field = null;
        }
      }
    }

    // project rows

    if (node != null && (node.isProjectSummary || node.isProjectRow || node.isAssignment)) {
      // Project summary, project and assignment rows answer their name column and the id 1, 3 and
      // 17 columns directly, after a permission check, using the node itself as the data source.
      // Project rows skip the data lookup and fall through to the checks below.
      Field f = getGridPreferences().getField(col, slotCount);

      if (f != null) {
        if (f.getProviderId() != 14) {
          return "";
        }
        switch (f.getFieldId()) {
          case 0:
            return node.toString();
          case 1:
          case 3:
          case 17:
            {
              // A permission failure shows the exception's no-data message in the cell instead of
              // the value.
              if (!node.isProjectRow) {
                FieldData fieldData = null;

                try {
                  f.enforcePermission(sb, node.getPermissionProvider());
                } catch (FieldSecurityException fse) {
                  return fse.getNoDataMessage();
                }

                try {
                  fieldData = f.getDataChecked(sb, node, null);
                } catch (FieldGetDataException gde) {
                  return gde.getNoDataMessage();
                }
                if (fieldData != null) {
                  return fieldData.toString();
                }
              }
            }
        }
      }
    }

    if (field != null) {

      // Project nodes read field data from node.project, not from the node. Data type 3 from
      // provider 1 is returned unformatted; missing data shows as an empty string.
      if (node.isProject) {
        FieldData fieldData = null;

        try {
          field.enforcePermission(sb, node.getPermissionProvider());
        } catch (FieldSecurityException fse) {
          return fse.getNoDataMessage();
        }

        try {
          fieldData = field.getDataChecked(sb, node.project, null);
        } catch (FieldGetDataException gde) {
          return null;
        }

        if (field.getDataType() == 3 && field.getProviderId() == 1) {
          return fieldData;
        }

        if (fieldData == null) {
          return "";
        }
        return fieldData.format2((FieldFormat) null);

      } else if (node.isWorkPackage) {
        // Work-package rows show only their name or code and never reach the slot logic.
        return getNodeLabel(node, col);
      } else if (node.isTask && node.task != null) {
        // Task rows show the task's name or outline code in provider-14 id 0 and 1 columns; other
        // columns fall through.
        Field f = getGridPreferences().getField(col, slotCount);

        if (f != null) {
          if (f.getProviderId() != 14) {
            return "";
          }
          switch (f.getFieldId()) {
            case 0:
              return ((BasicTask) node.task).name;
            case 1:
              return ((BasicTask) node.task).outlineCode;
          }
        }
      }

      if (node.isProjectSummary || node.isProjectRow || node.isAssignment) {
        Field f = getGridPreferences().getField(col, slotCount);

        if (f != null) {
          if (f.getProviderId() != 14) {
            return "";
          }
          switch (f.getFieldId()) {
            case 0:
              return node.toString();
          }
        }
      }

      // Actual rows with an effort-input field: provider 2 and 5 columns are blank; id 11 and
      // flag-8 fields are formatted without a slot, except where noted; other effort fields are
      // formatted below.
      if (node.isActual && isEffortInputField(field)) {

        Field f = getGridPreferences().getField(col, slotCount);
        if (f != null) {
          if (f.getProviderId() == 2) {
            return "";
          } else if (f.getProviderId() == 5) {
            return "";
          }
        }
        // Id 11 is read first so that a permission or read error shows its no-data message; the
        // value shown comes from formatData, not from the fetched data.
        if (field.getFieldId() == 11 && field.getProviderId() == 14) {
          FieldData fieldData = null;
          try {
            fieldData = field.getDataChecked(sb, node, null);
          } catch (FieldGetDataException e) {
            return e.getNoDataMessage();
          }
          if (fieldData == null) {
            return "";
          }

          String result =
              field.formatData(
                  (FieldSandbox) sb,
                  (FieldDataProvider) node,
                  (Slot) null,
                  (ExtIterator) null,
                  (FieldFormat) null);
          if (result == null) result = "";
          return result;

        } else if ((field.getFlags() & 8) != 0 && field.getProviderId() == 14) {

          // For flag-8 fields, a missing timesheet assignment gives an empty cell instead of
          // creating one.
          String fieldError = getFieldError(field);

          if (fieldError != null) {
            return fieldError;
          }

          if (node.getTimesheetAssignment(false) != null) {
            if (field.getDataType() == 3) {
              try {
                return field.getDataChecked(sb, node, null);
              } catch (FieldGetDataException e) {
                return null;
              }
            } else {
              String result = "";
              // Range kind 2 fields are formatted over rangeSlot, and only when the user data
              // block holds a value in that span; otherwise the cell stays empty.
              if (field.getRangeKind() == 2) {
                if (node.getTimesheetAssignment(false)
                    .getUserDataBlock()
                    .hasData(field, rangeSlot.getStart(), rangeSlot.getEnd())) {
                  result =
                      field.formatData(
                          (FieldSandbox) sb,
                          (FieldDataProvider) node,
                          rangeSlot,
                          (ExtIterator) null,
                          (FieldFormat) null);
                }
              } else {
                result =
                    field.formatData(
                        (FieldSandbox) sb,
                        (FieldDataProvider) node,
                        (Slot) null,
                        (ExtIterator) null,
                        (FieldFormat) null);
              }
              if (result == null) result = "";
              return result;
            }
          }
          return "";
        } else {

          Slot slot = null;

          // Id 10 is formatted over the whole period; other effort fields get a null slot.
          if (field.getFieldId() == 10 && field.getProviderId() == 14) {
            slot = rangeSlot;
          }

          String result =
              field.formatData(
                  (FieldSandbox) sb,
                  (FieldDataProvider) node,
                  slot,
                  (ExtIterator) null,
                  (FieldFormat) null);
          if (result == null) result = "";
          return result;
        }
      }
    }

    if (node != null && node.isEntry) {

      // Entry rows show user-defined values first; range fields (ids 9, 10, 23) skip this and fall
      // through to the period totals further on.
      if (field != null && !isRangeField(field)) {
        Object userValue = getUserFieldValue(node, col);
        if (userValue != null) {
          return userValue;
        }

        // A flag-8 provider-14 field with no user value stays blank on entry rows rather than
        // being formatted.
        if (field.getProviderId() == 14 && (field.getFlags() & 8) != 0) {
          return "";
        }

        String result =
            field.formatData(
                (FieldSandbox) sb,
                (FieldDataProvider) node,
                (Slot) null,
                (ExtIterator) null,
                (FieldFormat) null);

        if (result == null) result = "";
        return result;
      }

      if (field == null) {
        Object userValue = getUserFieldValue(node, col);
        if (userValue != null) {
          return userValue;
        }
      }
    }

    // toFieldIndex encodes day columns as -10000 + day; the two overrides below put the
    // provider-14 id 9 and id 10 columns onto the special indexes -5 and -4.
    int fieldIndex = getGridPreferences().toFieldIndex(col, slotCount);

    if (field != null && field.getFieldId() == 9 && field.getProviderId() == 14) {
      fieldIndex = -5;
    }

    if (field != null && field.getFieldId() == 10 && field.getProviderId() == 14) {
      fieldIndex = -4;
    }

    // Totals and toggle rows have no field from the lookup above, so their range columns are
    // mapped again from the column's field.
    if (grandTotalsRow || fieldTotalsRow || toggleCellCheckboxRow || correctionTotalsRow) {
      Field f = getGridPreferences().getField(col, slotCount);

      if (f != null && f.getFieldId() == 9 && f.getProviderId() == 14) {
        fieldIndex = -5;
      }

      if (f != null && f.getFieldId() == 10 && f.getProviderId() == 14) {
        fieldIndex = -4;
      }
    }

    // checkbox row

    if (toggleCellCheckboxRow && (fieldIndex == 0)) {

      // display checkbox only if all selected slots have status less than submitted

      int maxSlotStatus = getMaxSlotStatus(rangeSlot);
      // The first column of the checkbox row shows a prompt; it is hidden when the smallest
      // nonzero status over the period is 3 or more, except when pinnedColumns is 1.
      if (maxSlotStatus >= 3 && grid.pinnedColumns != 1) {
        return "";
      }

      // The prompt key differs by mode: pinnedColumns 0 asks the user to pick slots to submit,
      // every other mode asks the user to pick slots.
      if (grid.pinnedColumns == 0) {
        return resourceBundle.getString("_HTML_B_Submit_one_or_more");
      } else {
        return resourceBundle.getString("_HTML_B_Select_one_or_more");
      }
    }

    // individual day cells

    if ((fieldIndex >= -10000 && fieldIndex < -10000 + slotCount) || fieldIndex == -5) {
      // Shared path for day cells and the -5 range cell: each row kind below totals or formats
      // effort over one slot.
      boolean selected = false;

      // Decodes the day: fieldIndex -9998 gives 2, so slots[2]. For -5 the value is unused,
      // because the range branch below takes rangeSlot.
      int day = fieldIndex + 10001 - 1;

      Slot slot = null;

      // is the cell an individual day cell or the range checkbox cell

      if (fieldIndex == -5) {
        // In the checkbox row the range cell reflects fullRangeSelected, and a day cell reflects
        // that day's flag.
        slot = rangeSlot;
        if (toggleCellCheckboxRow && slotFlags != null) {
          selected = fullRangeSelected;
        }
      } else {
        slot = slots[day];
        if (toggleCellCheckboxRow && slotFlags != null) {
          selected = slotFlags[day];
        }
      }

      // corrections row

      if (node != null && node.isCorrection) {

        // Correction rows read the second slot list (getSlotListAlt) and show hours only where it
        // overlaps the slot; with no overlap they fall through to the later checks.
        Field correctionField = sb.getSampleTimesheet().correctionsField;
        String fieldError = getFieldError(correctionField);

        if (fieldError != null) {
          return fieldError;
        }

        TimesheetAssignment assignment = node.assignment.ensureTimesheetAssignment(false);

        if (assignment != null && assignment.getSecondSlotList() != null) {
          TimesheetSlotList slotList = node.getSlotListAlt(false);
          if (slotList != null && slotList.overlapLength(slot.getStart(), slot.getEnd()) > 0) {
            FieldEffortData effortData =
                new FieldEffortData(
                    sb, slotList.getWorkBetween(slot.getStart(), slot.getEnd()), TimeScale.hour);
            if (Util.getSandbox().getTimeTracking().getUseFieldFormatForPlannedAndActualEffort()) {
              return effortData.format2(correctionField.getDefaultFormat());
            } else {
              return effortData.format2(effortFormat);
            }
          }
        }
      }

      // field row

      if (node != null && node.isField) {

        // Field rows show the user field's value in this slot when the data block has one, and an
        // empty string otherwise.
        String fieldError = getFieldError(node.field);

        if (fieldError != null) {
          return fieldError;
        }

        TimesheetAssignment assignment = node.assignment.ensureTimesheetAssignment(false);
        if (assignment != null && assignment.getUserDataBlock() != null) {

          if (assignment.getUserDataBlock().hasData(node.field, slot.getStart(), slot.getEnd())) {
            String data =
                assignment
                    .getUserDataBlock()
                    .formatData(Util.getSandbox(), node.field, slot, null);
            if (data == null) data = "";
            return data;
          }
          return "";
        }
      }

      // The toggle row shows a checkbox only where isCellEditable allows it, so locked or
      // submitted days show nothing.
      if (toggleCellCheckboxRow) {
        if (isCellEditable(row, col)) {
          return new FieldBooleanData(Util.getSandbox(), selected);
        }
        return "";
      }

      if (grandTotalsRow) {
        // Sums hours from the primary slot list of every actual row in the tree over this slot.
        // Each amount is turned into hours through FieldEffortData before being added.
        double totalEffort = 0.0;

        Enumeration enumerator = ((TimesheetTreeNode) tree.getRoot()).depthFirstEnumeration();
        while (enumerator.hasMoreElements()) {
          final TimesheetTreeNode currentNode = (TimesheetTreeNode) enumerator.nextElement();
          if (currentNode != null && currentNode.isActual) {
            TimesheetSlotList slotList = currentNode.getSlotList(false);
            if (slotList != null && slotList.overlapLength(slot.getStart(), slot.getEnd()) > 0) {
              FieldEffortData effortData =
                  new FieldEffortData(
                      sb, slotList.getWorkBetween(slot.getStart(), slot.getEnd()), TimeScale.hour);
              totalEffort += effortData.getHours();
            }
          }
        }

        FieldEffortData effortData = new FieldEffortData(sb, totalEffort, TimeScale.hour);
        if (Util.getSandbox().getTimeTracking().getUseFieldFormatForPlannedAndActualEffort()) {

          return effortData.format2(sb.getSampleTimesheet().actualEffortField.getDefaultFormat());
        } else {

          return effortData.format2(effortFormat);
        }
      }

      if (fieldTotalsRow) {

        // Field-totals rows follow the grand-totals and correction rows, so the field position is
        // the row minus rowCount, minus 1, minus the correction row count. Example: with 10 tree
        // rows and 1 correction row, row 12 maps to the first provider-14 field in the view
        // options.
        Field rowfield =
            getGridPreferences()
                .viewOptions.getFieldAt(
                    14, row - tree.getRowCount() - 1 - tree.getCorrectionRowCount());
        String fieldError = getFieldError(rowfield);
        if (fieldError != null) {
          return fieldError;
        }

        double totalEffort = 0.0;

        Enumeration enumerator = ((TimesheetTreeNode) tree.getRoot()).depthFirstEnumeration();
        while (enumerator.hasMoreElements()) {
          final TimesheetTreeNode currentNode = (TimesheetTreeNode) enumerator.nextElement();
          if (currentNode != null && currentNode.isField && currentNode.field == rowfield) {

            TimesheetAssignment assignment =
                currentNode.assignment.ensureTimesheetAssignment(false);
            if (assignment != null
                && assignment.getUserDataBlock() != null
                && assignment.getUserDataBlock().hasData(rowfield, slot.getStart(), slot.getEnd())) {
              try {
                FieldData data =
                    assignment.getUserDataBlock().getData(Util.getSandbox(), rowfield, slot);
                if (data != null) {
                  totalEffort += data.getDoubleValue();
                }
              } catch (FieldGetDataException fgde) {
                // unreadable values are left out of the total
              }
            }
          }
        }
        // A copy of the field's data holds the sum, so the total is formatted with the field's own
        // type and default format.
        FieldData data = rowfield.getDataCopy();
        data.setDoubleValue(totalEffort);
        FieldFormat format = rowfield.getDefaultFormat();

        return data.format2(format);
      }

      if (correctionTotalsRow) {

        // Correction rows compare an external total, read from the current labor resource over the
        // slot, with the sum of actual hours entered on the grid.
        Field externalTotalsField = Util.getSandbox().getTimeTracking().getExternalTotalsField();

        String fieldError = getFieldError(externalTotalsField);
        if (fieldError != null) {
          return fieldError;
        }

        // With no labor resource, or when the field cannot be read for it, the cell falls through
        // to the node checks or shows nothing.
        LaborResource laborResource = sb.getLaborResource(tree.currentTime);

        if (laborResource != null) {
          if (!externalTotalsField.canRead(Util.getSandbox(), laborResource, slot)) {
            return "";
          } else {

            FieldData data = null;

            try {
              data = externalTotalsField.getDataChecked(Util.getSandbox(), laborResource, slot);
            } catch (FieldGetDataException fgde) {
              data = null;
            }

            if (data != null) {
              // compare external data with total of our edits

              double totalEffort = 0.0;
              Enumeration enumerator =
                  ((TimesheetTreeNode) tree.getRoot()).depthFirstEnumeration();
              while (enumerator.hasMoreElements()) {
                final TimesheetTreeNode currentNode = (TimesheetTreeNode) enumerator.nextElement();
                if (currentNode != null && currentNode.isActual) {
                  TimesheetSlotList slotList = currentNode.getSlotList(false);
                  if (slotList != null
                      && slotList.overlapLength(slot.getStart(), slot.getEnd()) > 0) {
                    FieldEffortData effortData =
                        new FieldEffortData(
                            sb, slotList.getWorkBetween(slot.getStart(), slot.getEnd()), TimeScale.hour);
                    totalEffort += effortData.getHours();
                  }
                }
              }

              // Outside the -5 column, the value is bolded when the grid total lies outside a band
              // around the external value: below it by headerRowHeight percent, above it by
              // dataRowHeight percent. Example: external 40, headerRowHeight 5: 40 - 40 × 0.0501 =
              // 37.996, so a total of 37.5 is bolded.
              double externalValue = data.getDoubleValue();
              int headerRowHeight = getGridPreferences().getHeaderRowHeight();
              int dataRowHeight = getGridPreferences().getDataRowHeight();
              double epsilon = .0001; // round off epsilon
              // warn if total is out of bounds
              String formattedData = data.format2(externalTotalsField.getDefaultFormat());
              if (fieldIndex != -5) {
                if (externalValue - externalValue * (0.01 * headerRowHeight + epsilon)
                    > totalEffort) {
                  return "<HTML><B>" + formattedData + "</B></HTML>";
                } else if (externalValue + externalValue * (0.01 * dataRowHeight + epsilon)
                    < totalEffort) {
                  return "<HTML><B>" + formattedData + "</B></HTML>";
                }
              }
              return formattedData;
            }
          }
        }
      }

      if (node != null) {

        // planned hours

        if (node.isEntry) {
          TimeTrackingObject timeTracker = Util.getSandbox().getTimeTracking();

          // Planned values on the range cell follow the hide-planned-totals setting and day cells
          // follow the hide-daily-plan setting; both hide only when pinnedColumns is 0.
          if (slot == rangeSlot) {
            if (timeTracker.getHidePlannedTotals() && grid.pinnedColumns == 0) {
              return "";
            }
          } else {
            if (timeTracker.getHideDailyPlanHours() && grid.pinnedColumns == 0) {
              return "";
            }
          }

          FieldEffortData effortData;

          // Planned effort comes from the sample timesheet's planned-effort field over the slot; a
          // read error shows its no-data message.
          Field plannedHoursField = sb.getSampleTimesheet().plannedEffortField;
          try {
            effortData = (FieldEffortData) plannedHoursField.getDataChecked(sb, node, slot);
          } catch (FieldGetDataException gde) {
            return gde.getNoDataMessage();
          }

          if (effortData == null) {
            return "";
          }
          if (timeTracker.getUseFieldFormatForPlannedAndActualEffort()) {
            FieldFormat format = plannedHoursField.getDefaultFormat();
            return effortData.format2(format);
          } else {
            return effortData.format2(effortFormat);
          }
        } else if (node.isActual && node.assignment != null) {
          // Actual rows show hours only where the slot list overlaps the slot, so a day with no
          // entry stays blank rather than showing zero.
          TimesheetSlotList slotList = node.getSlotList(false);
          if (slotList != null && slotList.overlapLength(slot.getStart(), slot.getEnd()) > 0) {
            FieldEffortData effortData =
                new FieldEffortData(
                    sb, slotList.getWorkBetween(slot.getStart(), slot.getEnd()), TimeScale.hour);
            // With details shown, a zero on a day whose smallest nonzero status is 3 or more is
            // shown as blank.
            if (preferenceContainer.getActivePreference().isShowDetails()
                && getMaxSlotStatus(slot) >= 3
                && effortData.getDoubleValue() == 0) {
              return "";
            }
            if (Util.getSandbox().getTimeTracking().getUseFieldFormatForPlannedAndActualEffort()) {
              return effortData.format2(
                  sb.getSampleTimesheet().actualEffortField.getDefaultFormat());
            } else {
              return effortData.format2(effortFormat);
            }
          }
        }
      }
      return "";
    }

    // What remains are non-slot columns: -14 gives row labels and -4 gives status names; every
    // other index is blank.
    switch (fieldIndex) {
      // Label column: totals rows get bold captions and node rows get Planned, Actual, a field
      // name or Corrections. The Planned label goes only when both the daily plan and planned
      // totals are hidden.
      case -14:
        {

          if (grandTotalsRow) {
            return resourceBundle.getString("_HTML_B_Totals_B_HTML");
          }

          if (fieldTotalsRow) {
            Field rowField =
                getGridPreferences()
                    .viewOptions.getFieldAt(
                        14, row - tree.getRowCount() - 1 - tree.getCorrectionRowCount());
            return "<HTML><B>" + rowField.getName() + ":</B></HTML>";
          }

          if (correctionTotalsRow) {
            Field externalTotalsField =
                Util.getSandbox().getTimeTracking().getExternalTotalsField();

            return "<HTML><B>" + externalTotalsField.getName() + ":</B></HTML>";
          }

          if (node == null) {
            return "";
          }

          if (node.isEntry) {
            if (Util.getSandbox().getTimeTracking().getHideDailyPlanHours()
                && Util.getSandbox().getTimeTracking().getHidePlannedTotals()) {
              return "";
            }
            return resourceBundle.getString("Planned_");
          } else {

            if (node.isActual) {

              return resourceBundle.getString("Actual_");
            } else if (node.isField) {
              return node.field.getName() + ":";
            } else if (node.isCorrection) {
              return resourceBundle.getString("Corrections_");
            }
          }
        }
        break;

      // Status column: the grand-totals row shows the cached minSlotCount, and actual rows show
      // their own range status over rangeSlot. A status of 0 or less shows as empty.
      case -4:
        {
          Slot s = rangeSlot;

          if (toggleCellCheckboxRow || fieldTotalsRow || correctionTotalsRow) {
            break;
          }

          if (row == tree.getRowCount()) {

            int status = getMinSlotCount();
            return (status <= 0 ? "" : TimesheetSlot.getStatusName(status));
          } else {
            if (node.isActual) {
              int timesheetStatus = 0;
              TimesheetSlotList timesheetSlotList = node.getSlotList(false);
              if (timesheetSlotList != null) {
                timesheetStatus = timesheetSlotList.getRangeStatus(s.getStart(), s.getEnd());
              }
              return (timesheetStatus <= 0 ? "" : TimesheetSlot.getStatusName(timesheetStatus));
            }
          }
        }
        break;
      default:
        break;
    }

    return "";
  }

  /**
   * Returns the no-data message when checkPermission fails for the current sandbox, and null when
   * reading is allowed; callers show the message in place of the value.
   */
  private String getFieldError(Field field) {
    String fieldError = null;
    try {
      field.checkPermission((FieldSandbox) Util.getSandbox(), (Object) null);
    } catch (FieldGetDataException gde) {
      return gde.getNoDataMessage();
    }
    return fieldError;
  }

  @Override
  public boolean setCellValue(Object aValue, int row, int col) {

    TimesheetTreeNode node = this.tree.getNodeAtRow(row);

    // aValue must not be null, since toString is called before any checks.
    String textData = aValue.toString();
    boolean clear = false;

    // Weekly mode (pinnedColumns 1) allows contiguous multi-day selection and ignores submitted
    // status when changing flags.
    boolean isWeekly = (grid.pinnedColumns == 1);

    int fieldIndex = getGridPreferences().toFieldIndex(col, slotCount);

    // check if we are in the toggle timeslot selection status row and aValue is a boolean check box

    if (row == tree.getTotalRowCount() && aValue instanceof FieldBooleanData) {

      // Checkbox toggles arrive as FieldBooleanData in the toggle row; anything else there falls
      // through to the node edits.
      FieldBooleanData booleanData = (FieldBooleanData) aValue;

      boolean eligibleForSubmit = false;

      Field field = getGridPreferences().getField(col, slotCount);
      // The provider-14 id 9 column is the whole-range checkbox and acts on every slot at once.
      boolean openSubmittField =
          (field != null && field.getProviderId() == 14 && field.getFieldId() == 9);

      if (fieldIndex >= -10000 && fieldIndex < -10000 + slotCount || openSubmittField) {
        if (booleanData.getValue()) {
          // Decodes the day as in getCellContent; for the range checkbox this is replaced by the
          // last slot so the loop below covers every slot.
          int day = fieldIndex + 10001 - 1;

          if (openSubmittField) {
            // open submitted field, apply to whole range
            day = slotCount - 1;
            fullRangeSelected = true;
          }

          int startDay = 0;
          // if Weekly pinned columns, Select day(s).
          // Multiple selections are allowed as long as selections are contiguous i.e no days are
          // skipped in between the selections.
          if (isWeekly && !openSubmittField) {
            // search for previous selections
            int foundDay = -1;
            // Selection is kept contiguous. Example: flags [F,T,F,F,F] and a click on day 4 finds
            // day 1, so days 1 to 4 are selected. With flags [F,F,T,F,F] and a click on day 0, no
            // earlier flag exists, the forward search finds day 2 and days 0 to 2 are selected.
            for (int i = 0; i < day; i++) {
              if (slotFlags[i]) {
                foundDay = i;
                break;
              }
            }
            if (foundDay >= 0) {
              // previously selected days were found
              startDay = foundDay;
            } else {
              // we'll be selecting a single day
              startDay = day;
              // search for next selection and expand range
              for (int i = startDay; i < slotCount; i++) {
                if (slotFlags[i]) {
                  // selection found, expand range
                  day = i;
                  break;
                }
              }
            }
          }

          // select day(s)
          for (int i = startDay; i <= day; i++) {
            // select day
            Slot slot = slots[i];
            // Days before the lock date are never selected, and days with status 3 or more are
            // skipped except in weekly mode.
            boolean submitted = getMaxSlotStatus(slot) >= 3 && !isWeekly;
            boolean locked = isBeforeLockDate(slot.getEnd());
            if (!submitted && !locked) {
              slotFlags[i] = true; // select day
            }
          }

        } else {
          // Unticking clears the chosen day and every later day, so the selection stays a
          // contiguous block from its start. The range checkbox clears from day 0.
          int day = fieldIndex + 10001 - 1;
          fullRangeSelected = false;

          if (openSubmittField) day = 0;

          // unselect days
          for (int i = day; i < slotCount; i++) {
            // unselect day(s)
            int slotStatus = getMaxSlotStatus(slots[i]);
            // Outside weekly mode, flags of days with status 3 or more are left as they are.
            if (slotStatus < 3 || grid.pinnedColumns == 1) {
              slotFlags[i] = false;
            }
          }
        }

        // Every accepted toggle refreshes the parent so that dependent controls follow the new
        // selection; a column outside the day range is refused with false.
        parent.refreshData();
        return true;

      } else {

        // not a valid day
        return false;
      }
    }

    if (node != null) {

      // Day-column edits go by row kind: correction, user field, then actual or assignment. Other
      // rows fall through to the field-based edits below.
      if (fieldIndex >= -10000 && fieldIndex < -10000 + slotCount) {

        int day = fieldIndex + 10001 - 1;

        Slot slot = slots[day];

        // check if we're editing the corrections row

        if (node != null && node.isCorrection) {

          // An empty entry is stored as "0" with clear set, so putRangeValue can tell an erased
          // cell from a typed zero.
          if (textData.length() <= 0) {
            textData = "0";
            clear = true;
          }

          int currentPreferenceUnits =
              Util.getSandbox().getTimeTracking().getActualTimeEntryUnits(getTimesheetScaleIndex());

          SampleTimesheet.CorrectionsField field = sandbox.getSampleTimesheet().correctionsField;
          FieldFormat format;

          // The input is parsed with the field's default format when the field-format setting is
          // on, and otherwise with the entry format for the current units.
          if (sandbox.getTimeTracking().getUseFieldFormatForPlannedAndActualEffort()) {
            format = field.getDefaultFormat();
          } else {
            format =
                (FieldFormat) effortFormatsEntry.get(currentPreferenceUnits); // default format
          }

          boolean success = false;

          try {
            field.putRangeValue(sandbox, node, textData, slot, format, clear);
            success = true;
          } catch (FieldPutDataException fpde) {
            MessageDialog.showMessage(fpde.getMessage(), JOptionPane.ERROR_MESSAGE, "dlgTimesheetFieldErrMsg");
          }

          if (success) {
            // A successful write marks the timesheet assignment changed: rate-changed flag,
            // periodStart set to now and DB state 3. The same three steps follow every successful
            // edit in this method.
            node.getTimesheetAssignment(false).setRateChanged(true);
            ((TimesheetObject) node.getTimesheetAssignment(false)).periodStart = new Date();
            node.getTimesheetAssignment(false).setDBstate(3);

            // ensure other nodes show updated value as well.

            setModified(true);
            if (getGrid() != null) {
              // Redraws the provider-14 id 11 column on the row above, since that row's value
              // depends on this correction.
              int fieldAr = getGridPreferences().findColumn(11, 14, slotCount);
              if (fieldAr != -1) {
                getGrid().updateCells(row - 1, fieldAr, row - 1, fieldAr);
              }
            }
          }
          return success;
        }

        // check if we're editing a user-defined field

        if (node.isField) {
          // Passing true creates the timesheet assignment when needed, so the first value typed on
          // a new row has somewhere to go.
          TimesheetAssignment assignment = node.assignment.ensureTimesheetAssignment(true);

          if (assignment == null) return false;

          boolean goodData = false;
          try {
            // Pick-list choices are stored as hierarchy strings; any other input is parsed by the
            // field from its text.
            if (aValue instanceof BasicPickListEntry) {
              FieldHierarchyStringData data =
                  ((BasicPickListEntry) aValue).toHierarchyString(sandbox);

              node.field.storeData(sandbox, node, data, slot, null);
            } else {
              // for non picklist fields, set data to node.field
              node.field.putData(sandbox, assignment, textData, slot, null);
            }
            goodData = true;
          } catch (FieldPutDataException e) {
            if (e.getMessage() != null) {
              String question = e.getMessage();
              ScrollableMsgDlg.showMessage(
                  Client.getMainFrame(),
                  question,
                  resourceBundle.getString("PSNext"),
                  0,
                  false,
                  resourceBundle.getString("Suppress_violations_text"),
                  "dlgTimesheetFieldError");
            }
          }

          if (goodData) {
            node.getTimesheetAssignment(false).setRateChanged(true);
            ((TimesheetObject) node.getTimesheetAssignment(false)).periodStart = new Date();
            node.getTimesheetAssignment(false).setDBstate(3);

            setModified(true);
          }

          // With show-all on, the field's totals row and its id 9 range cell are redrawn. The row
          // number follows the layout used by getCellContent: tree rows, grand total, corrections,
          // then field rows.
          if (goodData && getGrid() != null && getGridPreferences().isShowAll()) {

            int fieldRow =
                tree.getRowCount() + node.fieldIndex + 1 + tree.getCorrectionRowCount();

            getGrid().updateCells(fieldRow, col, fieldRow, col);

            int fieldTotalsColumn = getGridPreferences().findColumn(9, 14, slotCount);

            if (fieldTotalsColumn != -1) {
              getGrid().updateCells(fieldRow, fieldTotalsColumn, fieldRow, fieldTotalsColumn);
            }
          }
          return goodData;
        }

        // actual hours cell editing

        if (node.isActual || node.isAssignment) {

          // Same empty-entry handling as corrections: a blank cell is stored as "0" with clear
          // set.
          if (textData.length() <= 0) {
            textData = "0";
            clear = true;
          }

          int currentPreferenceUnits =
              Util.getSandbox().getTimeTracking().getActualTimeEntryUnits(getTimesheetScaleIndex());

          SampleTimesheet.ActualsEffortField field =
              sandbox.getSampleTimesheet().actualEffortField;

          FieldFormat format;

          if (sandbox.getTimeTracking().getUseFieldFormatForPlannedAndActualEffort()) {
            format = field.getDefaultFormat();
          } else {
            format =
                (FieldFormat) effortFormatsEntry.get(currentPreferenceUnits); // default format
          }

          try {
            // A clear is turned into a plain zero when the slot's range status is 2 or when any
            // row or removed assignment has status 3 or more in the slot.
            if (node.getSlotList(false) != null && clear) {

              int status = node.getSlotList(false).getRangeStatus(slot.getStart(), slot.getEnd());
              if (status == 2) {
                clear = false;
              } else if (hasSubmittedSlot(slot)) {
                clear = false;
              }
            }
            field.putRangeValue(sandbox, node, textData, slot, format, clear);
          } catch (FieldPutDataException fpde) {
            MessageDialog.showMessage(fpde.getMessage(), JOptionPane.ERROR_MESSAGE, "dlgTimesheetFieldErrMsg");
            return false;
          }

          if (getGrid() != null) {

            // Redraws the provider-14 id 10 column on this row and the last row, or just the last
            // row when that column is hidden, and the id 12 column on the row above.
            int fieldIndexAE = getGridPreferences().findColumn(10, 14, slotCount);
            if (fieldIndexAE != -1) {
              getGrid().updateCells(row, fieldIndexAE, row, fieldIndexAE);

              getGrid().updateCells(getNumRows() - 1, col, getNumRows() - 1, fieldIndexAE);
            } else {
              getGrid().updateCells(getNumRows() - 1, -1, getNumRows() - 1, -1);
            }

            int fieldIndexTS = getGridPreferences().findColumn(12, 14, slotCount);

            if (fieldIndexTS != -1) {
              getGrid().updateCells(row - 1, fieldIndexTS, row - 1, fieldIndexTS);
            }
          }

          // update status on client side (locking row, column cells
          updateMinSlotCount();

          // The status cache is refreshed before setModified, so the parent refresh sees the
          // current minSlotCount used by isCellEditable.
          setModified(true);
          return true;
        }
      }

      // check if we're editing a field that can be input within the planning effort slots

      Field field = getGridPreferences().getField(col, slotCount);

      // Non-day columns: remaining effort (id 11) on actual rows, then any provider-14 field with
      // flag 8.
      if (field != null) {

        // check if we're editing a remaining effort field

        if (field.getFieldId() == 11 && field.getProviderId() == 14) {
          if (textData.length() <= 0) {
            textData = "0";
            clear = true;
          }
          // Remaining effort is written for the whole assignment with a null slot and the field's
          // default format.
          if (node != null && node.isActual) {
            try {
              ((SampleTimesheet.RemainingEstimateField) field)
                  .putRangeValue(sandbox, node, textData, null, field.getDefaultFormat(), clear);
              setModified(true);
              return true;
            } catch (FieldPutDataException fpde) {
              MessageDialog.showMessage(fpde.getMessage(), JOptionPane.ERROR_MESSAGE, "dlgTimesheetFieldErrMsg");
              return false;
            }
          }
        }

        // editing a field that can be edited on a per day basis
        if ((field.getFlags() & 8) != 0 && field.getProviderId() == 14) {

          // Pick-list and Boolean values are stored as typed data; text is parsed, over rangeSlot
          // for range kind 2 fields and without a slot otherwise.
          boolean goodData = false;
          try {

            if (aValue instanceof BasicPickListEntry) {

              FieldHierarchyStringData data =
                  ((BasicPickListEntry) aValue).toHierarchyString(sandbox);

              field.storeData(sandbox, node.getTimesheetAssignment(true), data, null, null);
              goodData = true;

            } else if (aValue instanceof Boolean) {

              FieldBooleanData data =
                  new FieldBooleanData(sandbox, ((Boolean) aValue).booleanValue());

              field.storeData(sandbox, node.getTimesheetAssignment(true), data, null, null);
              goodData = true;
            } else {

              String data = aValue.toString();
              TimesheetAssignment assignment = node.getTimesheetAssignment(true);

              if (field.getRangeKind() == 2) {
                field.putData(sandbox, assignment, data, rangeSlot, null);
              } else {
                field.putData(sandbox, assignment, data, null, null);
              }
              goodData = true;
            }
          } catch (FieldPutDataException e) {
            if (e.getMessage() != null) {
              String question = e.getMessage();
              ScrollableMsgDlg.showMessage(
                  Client.getMainFrame(),
                  question,
                  resourceBundle.getString("PSNext1"),
                  0,
                  false,
                  resourceBundle.getString("Suppress_violations_text1"),
                  "dlgTimesheetFieldError");
            }
          }

          // A failed write shows the message dialog only when the exception carries a message, and
          // returns false without marking the row changed.
          if (goodData) {
            node.getTimesheetAssignment(false).setRateChanged(true);
            ((TimesheetObject) node.getTimesheetAssignment(false)).periodStart = new Date();
            node.getTimesheetAssignment(false).setDBstate(3);

            setModified(true);
          }

          return goodData;
        }
      }
    }

    return false;
  }

  public boolean hasSubmittedSlot(Slot slot) {
    // Scans every grid row except the last, plus assignments removed from the tree, so a submitted
    // slot on a removed assignment still counts. A status of 3 or more counts as submitted here.
    for (int row = 0; row < getNumRows() - 1; row++) { // ignore toggle row
      TimesheetTreeNode node = tree.getNodeAtRow(row);
      if (node != null && node.isActual) {
        TimesheetSlotList slotList = node.getSlotList(false);
        if (slotList != null && slotList.getRangeStatus(slot.getStart(), slot.getEnd()) >= 3)
          return true;
      }
    }
    for (BasicAssignment assignment : (TreeSet<BasicAssignment>) tree.removedAssignments) {
      TimesheetSlotList slotList = assignment.getSlots(false);
      if (slotList != null && slotList.getRangeStatus(slot.getStart(), slot.getEnd()) >= 3)
        return true;
    }
    return false;
  }

  public int updateMinSlotCount() {
    // Takes the smallest nonzero status over rangeSlot; 0 means none found. Example: statuses 0, 3
    // and 2 give 2. Removed assignments take part, as in hasSubmittedSlot.
    int minSlotCount = 0;
    Slot s = rangeSlot;
    for (int row = 0; row < getNumRows() - 1; row++) { // ignore toggle row
      TimesheetTreeNode node = tree.getNodeAtRow(row);
      if (node != null && node.isActual) {
        TimesheetSlotList slotList = node.getSlotList(false);
        if (slotList != null) {
          int slotStatus = slotList.getRangeStatus(s.getStart(), s.getEnd());
          if ((slotStatus < minSlotCount || minSlotCount == 0) && slotStatus != 0) {
            minSlotCount = slotStatus;
          }
        }
      }
    }
    for (BasicAssignment assignment : (TreeSet<BasicAssignment>) tree.removedAssignments) {
      TimesheetSlotList slotList = assignment.getSlots(false);
      if (slotList != null) {
        int slotStatus = slotList.getRangeStatus(s.getStart(), s.getEnd());
        if ((slotStatus < minSlotCount || minSlotCount == 0) && slotStatus != 0) {
          minSlotCount = slotStatus;
        }
      }
    }

    this.minSlotCount = minSlotCount;
    return minSlotCount;
  }

  /**
   * Status summary filled by fillRangeStatus or fillSelectedStatus; count is the number of status
   * flags set, with locked left out.
   */
  public static class TimesheetRangeStatusFlags {
    public boolean open = false;
    public boolean submitted = false;
    public boolean approved = false;
    public boolean processed = false;
    public boolean other = false;
    public boolean locked = false;
    public boolean closed = false;

    public int count = 0;
  }

  /**
   * The range runs from the first selected slot's start to the last selected slot's end;
   * unselected days between them are included.
   */
  public Slot getSelectedRange() {

    if (!hasSelectedSlots()) {
      return null;
    }
    long start = -1;
    long end = -1;
    // look for selected slots to determine start and end
    for (int day = 0; day < slotCount; day++) {
      if (slotFlags[day]) {
        if (start == -1) {
          start = slots[day].getStart();
        }
        end = slots[day].getEnd();
      }
    }
    return new Slot(start, end);
  }

  public void fillRangeStatus(TimesheetRangeStatusFlags flags) {

    // Uses the smallest nonzero status over the whole period. Status 2 sets approved and open
    // together, so count is 2; a status of 0, 1 or 2 always sets open.
    int maxSlotStatus = getMaxSlotStatus(rangeSlot);

    // locked is true when any actual row has status 5 over the period.
    flags.locked = hasApprovedSlot(rangeSlot);

    // only one status or open is allowed per row

    boolean statusFound = false;

    if (maxSlotStatus == 3) {
      flags.submitted = true;
      statusFound = true;
    }
    if (maxSlotStatus == 2) {
      flags.approved = true;
      flags.open = true;
      statusFound = true;
    }
    if (maxSlotStatus == 4) {
      flags.processed = true;
      statusFound = true;
    }
    if (maxSlotStatus == 5) {
      flags.closed = true;
      statusFound = true;
    }
    if (maxSlotStatus < 3 && !statusFound) {
      flags.open = true;
      statusFound = true;
    }
    if (!statusFound) {
      flags.other = true;
    }

    // final status counts

    int count = 0;
    if (flags.submitted) count++;
    if (flags.approved) count++;
    if (flags.processed) count++;
    if (flags.open) count++;
    if (flags.other) count++;
    if (flags.closed) count++;

    flags.count = count;
  }

  public void fillSelectedStatus(TimesheetRangeStatusFlags flags) {

    // Flags build up over every selected day and are never reset here, so the caller must pass a
    // fresh object. locked keeps the value for the last selected day only.
    for (int day = 0; day < slotCount; day++) {
      if (slotFlags[day]) {

        int maxSlotStatus = getMaxSlotStatus(slots[day]);

        flags.locked = hasApprovedSlot(slots[day]);

        if (maxSlotStatus == 3) {
          flags.submitted = true;
        } else if (maxSlotStatus == 2) {
          flags.approved = true;
          flags.open = true;
        } else if (maxSlotStatus == 4) {
          flags.processed = true;
        } else if (maxSlotStatus == 5) {
          flags.closed = true;
        } else if (maxSlotStatus < 3) {
          flags.open = true;
        } else {
          flags.other = true;
        }
      }
    }

    // final status counts

    int count = 0;
    if (flags.submitted) count++;
    if (flags.approved) count++;
    if (flags.processed) count++;
    if (flags.open) count++;
    if (flags.other) count++;
    if (flags.closed) count++;

    flags.count = count;
  }

  public boolean hasApprovedSlot(Slot s) {

    // Checks only rows in the tree, not removed assignments, and needs an intersecting slot list
    // whose range status is 5.
    Enumeration enumerator = ((TimesheetTreeNode) tree.getRoot()).depthFirstEnumeration();
    while (enumerator.hasMoreElements()) {
      final TimesheetTreeNode currentNode = (TimesheetTreeNode) enumerator.nextElement();
      if (currentNode.isActual) {

        TimesheetSlotList slotList = currentNode.getSlotList(false);

        if (slotList != null
            && slotList.intersects(s.getStart(), s.getEnd())
            && slotList.getRangeStatus(s.getStart(), s.getEnd()) == 5) {
          return true;
        }
      }
    }
    return false;
  }

  public int getMaxSlotStatus(Slot s) {
    // Despite its name, keeps the smallest nonzero status over actual rows in the tree, like
    // updateMinSlotCount, but leaves out removed assignments and stores nothing. Returns 0 when no
    // row has a status.
    int minSlotCount = 0;
    Enumeration enumerator = ((TimesheetTreeNode) tree.getRoot()).depthFirstEnumeration();
    while (enumerator.hasMoreElements()) {
      final TimesheetTreeNode currentNode = (TimesheetTreeNode) enumerator.nextElement();
      if (currentNode.isActual) {

        TimesheetSlotList slotList = currentNode.getSlotList(false);

        if (slotList != null) {
          int slotStatus = slotList.getRangeStatus(s.getStart(), s.getEnd());
          if ((slotStatus < minSlotCount || minSlotCount == 0) && slotStatus != 0) {
            minSlotCount = slotStatus;
          }
        }
      }
    }
    return minSlotCount;
  }

  public boolean isBeforeLockDate(long endMillis) {
    // The lock date comes from the current labor resource's lock reference. With no resource or no
    // lock date nothing is locked; otherwise an end at or before the lock date plus one day is
    // locked.
    LaborResource lr = sandbox.getLaborResource(tree.currentTime);
    PlainDate lockDate = null;
    if (lr != null) {
      lockDate =
          Util.getSandbox()
              .getTimeTracking()
              .getTimesheetLockDatePlusOneDay(lr.getResourceInfo().getLockReference().getInternalId());
    }
    if (lockDate == null) {
      return false;
    }
    return (endMillis <= lockDate.getMillis());
  }

  /**
   * Checks run in a fixed order: client editing, parent-modified mode, the toggle row, field
   * provider and option, structural rows, the status cache, weekly rights, field and correction
   * rows, assignment rows, then actual rows. Moving a check changes which cells open.
   */
  @Override
  public boolean isCellEditable(int row, int col) {
    // no editing when the client does not allow it
    if (!Client.isEditingEnabled()) {
      return false;
    }
    TimesheetTreeNode node = tree.getNodeAtRow(row);

    // While the parent is modified, only actual, correction, field and assignment cells showing a
    // non-empty String can be edited. Cells holding FieldData are refused, and each allowed check
    // also refreshes the parent.
    if (parent.isModified()) {
      if (node != null
          && (node.isActual || node.isCorrection || node.isField || node.isAssignment)) {
        Object content = getCellValue(row, col);
        if (content != null
            && content instanceof String
            && !((String) content).equalsIgnoreCase("")) {
          /*
           * If content/text is getting displayed on cell, we can edit it
           */
          parent.refreshData();
          return true;
        }
      }
      return false;
    }
    // Toggle-row day cells open unless before the lock date or, outside weekly mode, at status 3
    // or more; in other columns only the provider-14 id 9 range checkbox follows the same status
    // rule.
    if (row == tree.getTotalRowCount()) {

      int fieldIndex = getGridPreferences().toFieldIndex(col, slotCount);
      if (fieldIndex >= -10000 && fieldIndex < -10000 + slotCount) {
        Slot selectedSlot = slots[fieldIndex + 10001 - 1];

        if (isBeforeLockDate(selectedSlot.getEnd())) {
          return false;
        }
        if (getMaxSlotStatus(selectedSlot) >= 3 && grid.pinnedColumns != 1) {
          return false;
        } else {
          return true;
        }
      } else {
        Field field = getGridPreferences().getField(col, slotCount);
        if (field == null) {
          return false;
        } else if (field != null && field.getProviderId() != 14) {
          return false;
        } else if (field.getFieldId() == 9) {
          if (getMaxSlotStatus(rangeSlot) >= 3 && grid.pinnedColumns != 1) {
            return false;
          } else {
            return true;
          }
        } else {
          return false;
        }
      }
    }

    // Field columns from other providers, or fields failing isOptionEight, are never editable;
    // columns with no field continue to the row checks.
    Field field = getGridPreferences().getField(col, slotCount);
    if (field != null && field.getProviderId() != 14) {
      return false;
    }

    if (field != null && !field.isOptionEight()) {
      return false;
    }

    if (node == null) {
      return false;
    }

    // The id 0 column on structural rows (not field, correction, entry, actual or assignment)
    // opens before any status check.
    if (field != null
        && field.getFieldId() == 0
        && (!node.isField
            && !node.isCorrection
            && !node.isEntry
            && !node.isActual
            && !node.isAssignment)) {
      return true;
    }

    // Ids 3, 17, 37 and 18, and fields with isBitEight, on entry and assignment rows open
    // regardless of status or lock date.
    if ((node.isEntry || node.isAssignment)
        && field != null
        && field.getProviderId() == 14
        && (field.getFieldId() == 3
            || field.getFieldId() == 17
            || field.getFieldId() == 37
            || field.getFieldId() == 18
            || field.isBitEight())) {
      return true;
    }

    // Uses the status cached by updateMinSlotCount, so this check is only as fresh as the last
    // actual edit or explicit call.
    if (minSlotCount >= 3) {
      return false;
    }

    // Weekly mode needs the user's rightBit58Set right for all remaining edits.
    if (grid.pinnedColumns == 1 && !Client.getCurrentUser().hasRight(Rights.rightBit58Set)) {
      return false;
    }

    if (node.isField || node.isCorrection) {

      if (node.field != null && !node.field.isOptionEight()) {
        return false;
      }

      if (node.isCorrection
          && !sandbox.getSampleTimesheet().correctionsField.isOptionEight()) {
        return false;
      }

      // Field and correction rows open only in day columns, not before the lock date, and not once
      // the node is submitted or the slot status is 3 or more.
      int fieldIndex = getGridPreferences().toFieldIndex(col, slotCount);
      if (fieldIndex >= -10000 && fieldIndex < -10000 + slotCount) {
        Slot slot = slots[fieldIndex + 10001 - 1];

        if (isBeforeLockDate(slot.getEnd())) {
          return false;
        }

        boolean isSubmitted = node.isSubmitted();

        if (!isSubmitted && getMaxSlotStatus(slot) >= 3) return false;

        return !isSubmitted;

      } else {
        return false;
      }
    } else if (node.isAssignment) {

      int fieldIndex = getGridPreferences().toFieldIndex(col, slotCount);
      if (fieldIndex >= -10000 && fieldIndex < -10000 + slotCount) {
        Slot slot = slots[fieldIndex + 10001 - 1];

        if (isBeforeLockDate(slot.getEnd())) {
          return false;
        }

        // Assignment rows with no slot list yet open for any day not before the lock date; with
        // one, the slot status must be below 3.
        if (node.getSlotList(false) != null) {
          int status = getMaxSlotStatus(slot);
          return !(status >= 3);
        } else {
          return true;
        }

      } else {
        return false;
      }
    } else if (!node.isActual) {
      return false;
    }

    // Actual rows continue only in columns that isLockedColumn accepts.
    if (!getGridPreferences().isLockedColumn(col, slotCount)) {
      return false;
    }

    // By this point only actual rows remain. A set closed flag on the assignment or on its
    // project, or a closed project node, blocks editing.
    if ((field != null)
        && ((node.isActual || node.isField || node.isCorrection || node.isEntry))) {
      FieldBooleanData isReadOnly = null;

      if (node.getAssignment().getUserDataBlock() != null) {
        isReadOnly =
            (FieldBooleanData)
                node.getAssignment()
                    .getUserDataBlock()
                    .getValue(
                        Util.getSandbox(),
                        Util.getSandbox().getAssignmentFields().closedField,
                        null);
        if (isReadOnly != null && isReadOnly.getValue()) {
          // assignment is read-only
          return false;
        }
      }

      if (node.getAssignment().getUserDataBlock() != null) {
        isReadOnly =
            (FieldBooleanData)
                node.getAssignment()
                    .getUserDataBlock()
                    .getValue(
                        Util.getSandbox(), Util.getSandbox().getProjectFields().closedField, null);
      }

      if (isReadOnly != null) {
        if (isReadOnly.getValue()) {
          // project is read-only
          return false;
        } else if (node.findProjectNode() != null
            && node.findProjectNode().getProject().closed) {
          return false;

        } else {
          isReadOnly = null;
        }
      }
    }

    // Remaining effort opens only on unflagged actual rows whose nearest project ancestors include
    // one allowing timesheet remaining; the walk stops at the first project that allows it.
    if (field != null && field.getProviderId() == 14 && field.getFieldId() == 11) {
      if (node.isActual) {

        // status-based checks for AR
        if (node.assignment != null && node.assignment.isFlagged()) {
          return false;
        }

        TimesheetTreeNode pn = (TimesheetTreeNode) node.getParent();

        while (pn != null) {
          if (pn.isProject && pn.project.trackingOptions.isAllowTimesheetRemaining()) {
            return true;
          }
          pn = (TimesheetTreeNode) pn.getParent();
        }
      }
      return false;
    }

    // Flag-8 fields open on actual rows with no slot or status check.
    if (field != null && ((field.getFlags() & 8) != 0)) {
      if (node.isActual) {
        return true;
      } else {
        return false;
      }
    }

    // field cell, time-sheet slot based checks

    int fieldIndex = getGridPreferences().toFieldIndex(col, slotCount);
    // Day cells repeat the closed checks before the slot checks, because columns with no field
    // skipped the block above.
    if (fieldIndex >= -10000 && fieldIndex < -10000 + slotCount) {

      // status-based checks

      if ((node.isActual || node.isField || node.isCorrection || node.isEntry)) {
        FieldBooleanData isReadOnly = null;

        if (node.getAssignment().getUserDataBlock() != null) {
          isReadOnly =
              (FieldBooleanData)
                  node.getAssignment()
                      .getUserDataBlock()
                      .getValue(
                          Util.getSandbox(),
                          Util.getSandbox().getAssignmentFields().closedField,
                          null);
          if (isReadOnly != null && isReadOnly.getValue()) {
            // assignment is read-only
            return false;
          }
        }

        if (node.getAssignment().getUserDataBlock() != null) {
          isReadOnly =
              (FieldBooleanData)
                  node.getAssignment()
                      .getUserDataBlock()
                      .getValue(
                          Util.getSandbox(),
                          Util.getSandbox().getProjectFields().closedField,
                          null);
        }

        if (isReadOnly != null) {
          if (isReadOnly.getValue()) {
            // project is read-only
            return false;
          } else if (node.findProjectNode() != null
              && node.findProjectNode().getProject().closed) {
            return false;

          } else {
            isReadOnly = null;
          }
        }
      }

      Slot slot = slots[fieldIndex + 10001 - 1];

      if (isBeforeLockDate(slot.getEnd())) {
        return false;
      }

      // when submitted hours are restricted to the assignment dates, reject slots outside them
      if (!node.isProjectRow
          && !node.isProjectSummary
          && !node.isAssignment
          && node.findProjectNode().getProject().trackingOptions.getType() == 4) {
        // Under tracking type 4, days outside the node's dates are refused. Example: a start date
        // of Wednesday 14:00 floors to Wednesday 00:00, so Tuesday's slot is refused; an end date
        // on Friday floors to Friday 00:00, so Friday's slot opens and Saturday's does not.
        if (node.getStartDate() != null) {
          PlainDate cal =
              new PlainDate(Util.getSandbox().getTimeZone(), node.getStartDate().getTime());
          TimeScale.day.floor(cal);

          if (slot.getStart() < cal.getMillis()) {
            return false;
          }
        }
        if (node.getEndDate() != null) {
          PlainDate cal =
              new PlainDate(Util.getSandbox().getTimeZone(), node.getEndDate().getTime());
          TimeScale.day.floor(cal);

          if (slot.getStart() > cal.getMillis()) {
            return false;
          }
        }
      }

      // An open day also needs its slot status below 3 over every actual row.
      return !(getMaxSlotStatus(slot) >= 3);

    } else {
      // Non-day columns of actual rows that passed every check above are editable.
      return true;
    }
  }

  /**
   * Every clear request is accepted without changing any data.
   */
  @Override
  public boolean clear(int row, int column) {
    return true;
  }

  /**
   * Cells never span: each one covers only its own column.
   */
  @Override
  public int computeSpan(int row, int column, int span) {
    return 1;
  }

  @Override
  public int getSpanStart(int row, int column) {
    return column;
  }

  @Override
  public int getSpanEnd(int row, int column) {
    return column;
  }

  // Logs the details of a date when debug logging is enabled
  private void logDateInfo(PlainDate pd, String logPrefix) {
    // All output is behind the debug check, so the string building costs nothing when debug
    // logging is off.
    if (log.isDebugEnabled()) {
      log.debug("@********* TimesheetGridDataModel date information [" + logPrefix + "]:");
      TimeZone tz = pd.getTimeZone();
      if (tz != null) {
        log.debug("Time zone: " + tz.toString());
      } else {
        log.debug("Time zone is null.");
      }
      log.debug("Milliseconds: " + pd.getMillis());
      log.debug("Query string: " + pd.formatTimestampNoMillis());
    }
  }
}
