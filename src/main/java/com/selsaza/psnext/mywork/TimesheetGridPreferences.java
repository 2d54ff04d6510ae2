/*
 * Stores the layout of a timesheet grid: a column model of ordinary fields, with one day column
 * for each slot placed right after the actuals column. toFieldIndex maps a grid column to a field
 * index. Columns before the actuals column keep their index, the actuals column maps to -14, day
 * columns map to -10000 + n, and later columns shift down by slotCount. The name, field, lock,
 * width and move methods all work through that mapping. The class also holds display settings (row
 * heights, compact view, external totals, tolerance percentages) and a versioned external form.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.DistrViewOptions;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Font;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;

public class TimesheetGridPreferences implements Cloner, Externalizable, ItemReferencer {
  public static final long serialVersionUID = 5937802158432148564L;
  /**
   * Set from the timesheet id given to the constructors and copied by copyFrom; writeExternal does
   * not write it.
   */
  private int ownerId;

  public Font headerFont;
  public Font bodyFont;

  public TimesheetGridDetachedColumnModel columnModel = null;
  public DistrViewOptions viewOptions = null;

  public boolean showAll = false;

  private boolean useExternalTotals = false;
  private boolean compactView = false;
  private int headerRowHeight = 10;
  private int dataRowHeight = 10;
  /**
   * Not written by writeExternal, so after reading it stays null until setSandbox is called.
   */
  public transient Sandbox sandbox = null;
  /**
   * Although marked transient, this is written and read explicitly by writeExternal and
   * readExternal. The view index is 0 for the default view and 1 for the alternate view.
   */
  public transient int viewIndex = 0;
  /**
   * -1 means the actuals column has not been found yet. It is not serialized, so after reading it
   * is found again on first use.
   */
  private transient int actualsColumnIndex = -1;

  /**
   * Finds the column on first use and keeps the result.
   */
  public int getActualsColumnIndex() {
    if (actualsColumnIndex == -1) findActualsColumn();
    return actualsColumnIndex;
  }

  /**
   * Width returned for the actuals column (field index -14) and set through setColumnValue. It is
   * not serialized, so after reading it goes back to 60; copyFrom does copy it.
   */
  private int totalValue = 60;

  // Tolerance (percent) below and above the external (expected) total before the timesheet total
  // is flagged.
  private int lowerTolerancePercent = 10;
  /**
   * Upper tolerance percent, paired with the lower one above.
   */
  private int upperTolerancePercent = 10;

  public TimesheetGridPreferences() {}

  /**
   * Builds the column list from the given prefs. A visible column with index -1 and an empty label
   * becomes field 23, any other -1 column is dropped, and every other index is kept in order; for
   * example, indexes [0, -1 (label ""), -1 (label "X"), 5] give ids [0, 23, 5]. Widths are then
   * applied with a slot count of 7, and the actuals column is found at once.
   */
  public TimesheetGridPreferences(Sandbox sandbox, int timesheetId, TimesheetGridPrefs prefs) {
    ownerId = timesheetId;
    this.sandbox = sandbox;
    showAll = false;
    useExternalTotals = false;
    compactView = false;
    headerRowHeight = 10;
    dataRowHeight = 10;
    viewIndex = 0;


    ArrayList keepers = new ArrayList();
    for (int i = 0; i < prefs.getVisibleCount(); i++) {
      int m = prefs.getColumnIndex(i);
      if ((m == -1)) {
        if (prefs.getLabel(i).length() == 0) {
          keepers.add(new Integer(23));
        }
      } else {
        keepers.add(new Integer(m));
      }
    }

    int ids[] = new int[keepers.size()];
    int q = 0;
    for (Iterator itr = keepers.iterator(); itr.hasNext(); ) {
      ids[q++] = ((Integer) itr.next()).intValue();
    }

    columnModel = new TimesheetGridDetachedColumnModel(sandbox.getTimesheetFieldListProvider(), ids);



    for (int i = 0; i < prefs.getVisibleCount(); i++) {
      setColumnValue(i, prefs.getWidth(i), 7);
    }

    viewOptions = new DistrViewOptions();
    columnModel.setSelectedIndex(1);
    findActualsColumn();
  }

  /**
   * The default list contains 18 field ids, including 23, which findActualsColumn looks for. The
   * actuals column is found later, on first use.
   */
  public TimesheetGridPreferences(Sandbox sandbox, int timesheetId) {
    ownerId = timesheetId;

    this.sandbox = sandbox;
    showAll = false;
    useExternalTotals = false;
    compactView = false;
    headerRowHeight = 10;
    dataRowHeight = 10;
    viewIndex = 0;



    int ids[] =
        new int[] {0, 1, 2, 3, 17, 4, 5, 6, 7, 23, 9, 10, 12, 11, 13, 14, 15, 16};

    columnModel = new TimesheetGridDetachedColumnModel(sandbox.getTimesheetFieldListProvider(), ids);

    viewOptions = new DistrViewOptions();
  }

  public void setSandbox(Sandbox sandbox) {
    this.sandbox = sandbox;
  }

  public TimesheetGridPreferences(TimesheetGridPreferences opt) {
    copyFrom(opt);
  }

  public Object clone() {
    return new TimesheetGridPreferences(this);
  }

  /**
   * The column model and view options are cloned, so both must be non-null in the source. The
   * sandbox is shared, not copied. Fonts are not copied.
   */
  public void copyFrom(TimesheetGridPreferences opt) {
    this.ownerId = opt.ownerId;
    this.sandbox = opt.sandbox;
    this.viewIndex = opt.viewIndex;
    this.showAll = opt.showAll;

    this.actualsColumnIndex = opt.actualsColumnIndex;

    this.totalValue = opt.totalValue;

    this.columnModel = (TimesheetGridDetachedColumnModel) opt.columnModel.clone();
    this.viewOptions = (DistrViewOptions) opt.viewOptions.clone();

    this.useExternalTotals = opt.useExternalTotals;
    this.compactView = opt.compactView;
    this.headerRowHeight = opt.headerRowHeight;
    this.dataRowHeight = opt.dataRowHeight;
    this.lowerTolerancePercent = opt.lowerTolerancePercent;
    this.upperTolerancePercent = opt.upperTolerancePercent;
  }

  /**
   * Picks the first field whose provider id is 14 and field id is 23. When there is none, it
   * reports through Verify.check and leaves actualsColumnIndex unchanged.
   */
  public void findActualsColumn() {

    for (int i = 0; i < columnModel.getFieldCount(); i++) {
      Field f = columnModel.getField(i);
      if ((f != null) && (f.getProviderId() == 14)) {
        if (f.getFieldId() == 23) {
          actualsColumnIndex = i;
          return;
        }
      }
    }

    Verify.check(
        false,
        "Could not set actuals column. "
            + "Expected presence of Planned Effort in Timesheet spreadsheet user options.");
  }

  // -14 stands for the actuals column, -10000 + n for the n-th day column
  public int toFieldIndex(int col, int slotCount) {

    // Example with actuals at 3 and slotCount 7: columns 0–2 map to 0–2, column 3 maps to -14,
    // columns 4–10 map to -10000 through -9994, and column 11 maps to 4. So field 3 itself is
    // reached only as -14.
    int acuals = getActualsColumnIndex();

    if (col < acuals) {
      return col;
    }

    if (col == acuals) {
      return -14;
    }

    if ((col > acuals) && (col < acuals + 1 + slotCount)) {
      return -10000 + (col - (acuals)) - 1;
    }

    return col - slotCount;
  }

  /**
   * Returns "" for the actuals column. Day columns are named from 1, so -10000 gives "DAY1". Any
   * other column gives its field's name, or "" when there is no field.
   */
  public String getColumnName(int col, int slotCount) {
    int fieldIndex = toFieldIndex(col, slotCount);

    if (fieldIndex == -14) {
      return "";
    }

    if ((fieldIndex >= -10000) && (fieldIndex < (-10000 + slotCount))) {
      return "DAY" + (fieldIndex + 10001);
    }


    Field f = columnModel.getField(fieldIndex);
    if (f == null) {
      return "";
    }
    return f.getName();
  }

  /**
   * Returns null for the actuals column and for day columns, since neither has a field in the
   * model.
   */
  public Field getField(int col, int slotCount) {
    int fieldIndex = toFieldIndex(col, slotCount);
    if ((fieldIndex == -14)
        || ((fieldIndex >= -10000) && (fieldIndex < (-10000 + slotCount)))) {
      return null;
    }

    return columnModel.getField(fieldIndex);
  }

  /**
   * Scans every column in order and returns the first match, or -1 when there is none.
   */
  public int findColumn(int fieldId, int providerId, int slotCount) {
    for (int i = 0; i < getColumnCount(slotCount); i++) {
      Field f = getField(i, slotCount);
      if (f != null && f.getFieldId() == fieldId && f.getProviderId() == providerId) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Works like getField but asks the column model for the field's form for the given provider.
   */
  public Field getFieldFromProvider(int col, FieldDataProvider provider, int slotCount) {
    int fieldIndex = toFieldIndex(col, slotCount);
    if ((fieldIndex == -14)
        || ((fieldIndex >= -10000) && (fieldIndex < (-10000 + slotCount)))) {
      return null;
    }
    return columnModel.getFieldForProvider(fieldIndex, provider);
  }

  /**
   * Day columns are always locked. A field from a provider other than 14 is unlocked. A
   * provider-14 field is locked when its field id is 11 or its flags have bit 8 set. The actuals
   * column has no field here, so it is unlocked.
   */
  public boolean isLockedColumn(int col, int slotCount) {
    int fieldIndex = toFieldIndex(col, slotCount);
    if ((fieldIndex >= -10000) && (fieldIndex < (-10000 + slotCount))) {
      return true;
    }

    Field f = getField(col, slotCount);

    if ((f != null) && (f.getProviderId() != 14)) {
      return false;
    }


    if ((f != null) && (f.getFieldId() == 11)) {
      return true;
    }

    if ((f != null) && ((f.getFlags() & 8) != 0)) {
      return true;
    }



    return false;
  }

  /**
   * Returns 0 past the last column and totalValue for the actuals column. Every day column shares
   * the width of the field at the actuals index. Other columns take their field's width.
   */
  public int getColumnWidth(int col, int slotCount) {
    if (col >= getColumnCount(slotCount)) {
      return 0;
    }

    int fieldIndex = toFieldIndex(col, slotCount);

    if (fieldIndex == -14) {
      return totalValue;
    }

    if ((fieldIndex >= -10000) && (fieldIndex < (-10000 + slotCount))) {


      int nMyWidth = columnModel.getColumnWidth(getActualsColumnIndex());



      return nMyWidth;

    }
    return columnModel.getColumnWidth(fieldIndex);
  }

  /**
   * Sets totalValue for the actuals column. Otherwise value is passed as the target of
   * columnModel.moveColumn, and any day column moves the field at the actuals index.
   */
  public void setColumnValue(int col, int value, int slotCount) {
    int fieldIndex = toFieldIndex(col, slotCount);

    if (fieldIndex == -14) {
      totalValue = value;
      return;
    }

    if ((fieldIndex >= -10000) && (fieldIndex < (-10000 + slotCount))) {




      columnModel.moveColumn(getActualsColumnIndex(), value);
      return;
    }

    columnModel.moveColumn(fieldIndex, value);
  }

  public boolean validate(Sandbox sandbox) {
    boolean changed = columnModel.pruneBySandbox(sandbox);
    boolean changed2 = viewOptions.adaptToSandbox(sandbox);
    // Both calls always run; each answers whether its part stays valid (both always answer true),
    // and the preferences are valid only when both parts are.
    return changed2 && changed;
  }

  public boolean referencesField(Field f) {
    return referencesItem(f);
  }

  /**
   * True when either the view options or the column model refer to obj; the view options are
   * checked first.
   */
  public boolean referencesItem(Object obj) {
    return viewOptions.referencesItem(obj) || columnModel.referencesItem(obj);
  }


  /**
   * For example, the 18 default fields with 7 slots give 25 columns.
   */
  public int getColumnCount(int slotCount) {
    return columnModel.getFieldCount() + slotCount;
  }

  public void selectAlternateView() {
    setViewIndex(1);
  }

  public void selectDefaultView() {
    setViewIndex(0);
  }

  public int getViewIndex() {
    return viewIndex;
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    // Format version 6; fonts are no longer written, so readExternal reads them only for versions
    // below 5.
    out.writeInt(6);
    // Fields not written here (ownerId, totalValue, fonts) go back to their defaults on reading.
    // The order of writes must match readExternal.
    out.writeInt(this.viewIndex);

    out.writeObject(columnModel);
    out.writeObject(viewOptions);
    out.writeBoolean(showAll);

    out.writeBoolean(useExternalTotals);
    out.writeInt(headerRowHeight);
    out.writeInt(dataRowHeight);
    out.writeBoolean(compactView);
    out.writeInt(lowerTolerancePercent);
    out.writeInt(upperTolerancePercent);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Each later part is read only when the version that added it has been reached, so older
    // streams still load.
    int version = in.readInt();
    this.viewIndex = in.readInt();

    if (version < 5) {
      // Only streams of a version below 5 carry the two fonts.
      this.headerFont = Util.normalizeFont((Font) in.readObject());
      this.bodyFont = Util.normalizeFont((Font) in.readObject());
    }

    columnModel = (TimesheetGridDetachedColumnModel) in.readObject();


    setViewIndex(viewIndex);
    if (version >= 1) {
      viewOptions = (DistrViewOptions) in.readObject();
    }
    // A version-0 stream or a null object still leaves view options usable.
    if (viewOptions == null) {
      viewOptions = new DistrViewOptions();
    }
    if (version >= 2) {
      showAll = in.readBoolean();
    }

    if (version >= 3) {
      this.useExternalTotals = in.readBoolean();
      this.headerRowHeight = in.readInt();
      this.dataRowHeight = in.readInt();
    }

    if (version >= 4) {
      this.compactView = in.readBoolean();
    }

    if (version >= 6) {
      this.lowerTolerancePercent = in.readInt();
      this.upperTolerancePercent = in.readInt();
    }
  }

  public void setViewIndex(int vi) {
    this.viewIndex = vi;
  }

  public boolean isShowAll() {
    return showAll;
  }

  public void setShowAll(boolean showAll) {
    this.showAll = showAll;
  }

  public int getDataRowHeight() {
    return this.dataRowHeight;
  }

  public int getHeaderRowHeight() {
    return this.headerRowHeight;
  }

  /**
   * True only when the current sandbox has a time-tracking object with an external totals field
   * and the flag is also set.
   */
  public boolean hasExternalTotals() {
    Sandbox sandbox = Util.getCurrentSandbox();
    if (sandbox != null) {
      TimeTrackingObject timeObj = sandbox.getTimeTrackingObject();
      if (timeObj != null && timeObj.getExternalTotalsField() != null) {
        return this.useExternalTotals;
      }
    }

    return false;
  }

  public boolean isCompactView() {
    return this.compactView;
  }

  public void setCompactView(final boolean compactView) {
    this.compactView = compactView;
  }

  public void setDataRowHeight(final int dataRowHeight) {
    this.dataRowHeight = dataRowHeight;
  }

  public void setHeaderRowHeight(final int headerRowHeight) {
    this.headerRowHeight = headerRowHeight;
  }

  public void setUseExternalTotals(final boolean useExternalTotal) {
    this.useExternalTotals = useExternalTotal;
  }

  public int getLowerTolerancePercent() {
    return this.lowerTolerancePercent;
  }

  /**
   * Sets the lower tolerance percent.
   */
  public void setExpectedTotalsMinDeviation(final int lowerTolerancePercent) {
    this.lowerTolerancePercent = lowerTolerancePercent;
  }

  public int getUpperTolerancePercent() {
    return this.upperTolerancePercent;
  }

  /**
   * Sets the upper tolerance percent.
   */
  public void setExpectedTotalsMaxDeviation(final int upperTolerancePercent) {
    this.upperTolerancePercent = upperTolerancePercent;
  }
}
