/*
 * Shows reports as rows against the report fields, with three fixed leading columns (name,
 * dataset, usage total) followed by one check-box column per field. All data is read from and
 * written back to arrays held by ReportMaintPanel. The inner ReportsFieldsModel supplies cell
 * values, applies name and dataset edits inside undo groups, and reorders rows or field columns
 * when a header is double-clicked. Reordering fields permutes the panel's field array and remaps
 * the field bits of every dataset and report with the same table. onChange only flags a rebuild,
 * and refresh performs it once.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.RotatedHeaderGrid;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.JTriStateCheckBox;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ReportFieldUsageGrid extends RotatedHeaderGrid implements ReportMaintPanel.MaintGrid {
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.ReportFieldUsageGrid");

  /**
   * Headers for the three fixed columns; field columns start at index 3.
   */
  private static final GridColHeaderInfo headers[] = new GridColHeaderInfo[3];

  static {
    headers[0] = new GridColHeaderInfo(bundle, "ReportNameCol");
    headers[1] = new GridColHeaderInfo(bundle, "DatasetNameCol");
    headers[2] = new GridColHeaderInfo(bundle, "FieldUsageCol");
  }

  /**
   * Owns reports, reportCount, datasets and fields; sorting here reorders the panel's own arrays,
   * so other users of the panel see the new order.
   */
  public ReportMaintPanel panel;

  public BooleanTriStateRenderer booleanRenderer = new BooleanTriStateRenderer();

  public GridCellComboBoxRenderer comboRenderer = new GridCellComboBoxRenderer();
  public DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
  /**
   * The editor shares comboModel, which getCellEditor refills before each dataset edit.
   */
  public GridCellComboBoxEditor comboEditor = new GridCellComboBoxEditor(comboModel);

  /**
   * Starts true so the first refresh builds the header renderer and fits the columns.
   */
  public boolean rebuildNeeded = true;

  /**
   * -1 means no row sort is active; onChange resets it so the next header double-click starts a
   * fresh sort rather than flipping a stale direction.
   */
  public int sortColumn = -1;
  public int sortDirection = -1;

  /**
   * Holds a row index: the report whose field usage orders the field columns; its direction cycles
   * -1, 1, 0 on repeated clicks.
   */
  public int fieldSortColumn = -1;
  public int fieldSortDirection = -1;

  public ReportFieldUsageGrid(ReportMaintPanel panel) {
    super(3);
    this.panel = panel;
    setDataModel(new ReportsFieldsModel());
    // Keeps name, dataset and usage visible while the field columns scroll.
    setFrozenColumns(3);
  }

  private MasterReport getReport(int index) {
    return panel.reports[index];
  }

  private void setReport(int index, MasterReport report) {
    panel.reports[index] = report;
  }

  private int getReportCount() {
    return panel.reportCount;
  }

  public ReportDataset[] getDatasets() {
    return panel.datasets;
  }

  private com.selsaza.psnext.fieldengine.Field[] getFields() {
    return panel.fields;
  }

  /**
   * Acts only on double clicks: row -1 is a column header, so the rows are sorted by that column;
   * col -1 is a row header, so the field columns are sorted by that report; clicks on cells are
   * ignored.
   */
  public void mousePressed(MouseEvent e) {
    if (e.isConsumed() || e.getClickCount() <= 1)
      return;
    int row = getRowAt(e.getPoint());
    int col = getColumnAt(e.getPoint());
    ReportsFieldsModel model = (ReportsFieldsModel)getDataModel();
    if (row == -1)
      model.sortByColumn(col);
    else if (col == -1)
      model.sortByField(row);
    else
      return;

    // Rows or columns have just moved, so any old selection would point at different data.
    selectCell(-1, -1, -1, -1);
    return;
  }

  public GridCellRenderer getCellRenderer(int row, int col, Object value) {
    GridCellRenderer renderer;

    // Field columns run from 3 to 2 plus the field count, e.g. 3 to 7 with five fields; a field
    // cell's null value is read by booleanRenderer as disabled, so it must not reach the default
    // renderer.
    if (col >= 3 && col - 3 < getFields().length)
      renderer = booleanRenderer;
    else if (col == 1)
      renderer = comboRenderer;
    else {
      if (value == null)
        value = "";
      renderer = super.getCellRenderer(row, col, value);
    }

    return renderer;
  }

  public GridCellEditor getCellEditor(int row, int col, Object value) {
    GridCellEditor editor;

    if (col == 1) {
      // Rebuilt for every edit so the list matches the current datasets; the leading "" entry is
      // the choice for no dataset.
      comboModel.removeAllElements();
      comboModel.addElement("");
      for (int i = 0; i < getDatasets().length; i++)
        comboModel.addElement(getDatasets()[i]);
      comboModel.setSelectedItem(value);
      editor = comboEditor;
    } else
      editor = super.getCellEditor(row, col, value);

    return editor;
  }

  public void refresh() {
    if (rebuildNeeded) {
      // cleared first: the header renderer sets a row model, which refreshes the grid again
      rebuildNeeded = false;
      super.createHeaderRenderer();
      refreshOrder();
      fitColumns(3, 2);
    }
  }

  /**
   * Bits 1 and 4 request a rebuild; any change clears both sort states because the stored order
   * may no longer hold.
   */
  public void onChange(int changes) {
    if ((changes & 1) != 0)
      rebuildNeeded = true;
    if ((changes & 4) != 0)
      rebuildNeeded = true;
    sortColumn = -1;
    fieldSortColumn = -1;
  }

  /**
   * Calling this runs the panel's alphabetize and passes its result through.
   */
  public boolean canReset() {
    return panel.alphabetize();
  }

  public boolean canInsert() {
    return false;
  }

  public boolean canClear() {
    return false;
  }

  public boolean canRemove() {
    // Java evaluates the left operand first, so the count is read before the delete runs; the
    // result is true when the returned value differs from that count.
    return getReportCount() != panel.deleteSelectedReports(this);
  }

  public boolean canPaste() {
    // Same pattern as canRemove: the count is read before addReport runs.
    return getReportCount() != panel.addReport(this);
  }

  public boolean canFill() {
    return false;
  }

  public boolean supportsAction(int action) {
    // Action 1 needs at least one selected row and action 5 exactly one; 0, 7 and 10 are always
    // allowed and any other code is refused.
    switch (action) {
      case 1: {
        int rows[] = getSelectedRows(true);
        if (rows != null && rows.length > 0)
          return true;
        else
          return false;
      }
      case 0:
        return true;
      case 5: {
        int rows[] = getSelectedRows(true);
        if (rows != null && rows.length == 1)
          return true;
        else
          return false;
      }
      case 7:
        return true;
      case 10:
        return true;
      default:
        return false;
    }
  }

  /**
   * Returns null rather than an empty array when no row is selected.
   */
  public MasterReport[] getSelectedReports() {
    int rows[] = getSelectedRows(true);
    if (rows.length > 0) {
      MasterReport reports[] = new MasterReport[rows.length];
      for (int i = 0; i < rows.length; i++)
        reports[i] = getReport(rows[i]);
      return reports;
    }
    return null;
  }

  class ReportsFieldsModel implements GridDataModel {
    public ReportsFieldsModel() {
    }

    public int getNumRows() {
      return reportCountOf(ReportFieldUsageGrid.this);
    }

    public int getNumColumns() {
      // With no field array, only the three fixed columns exist.
      if (fieldsOf(ReportFieldUsageGrid.this) != null)
        return fieldsOf(ReportFieldUsageGrid.this).length + 3;
      else
        return 3;
    }

    public Object getRowHeaderValue(int row) {
      return "";
    }

    /**
     * Columns past the last field get an empty header.
     */
    public Object getColumnHeaderValue(int col) {
      String name = "";
      if (col >= 0 && col <= 2)
        name = getHeaders()[col].text;
      else if (col - 3 < fieldsOf(ReportFieldUsageGrid.this).length)
        name = fieldsOf(ReportFieldUsageGrid.this)[col - 3].getName();
      return name;
    }

    public HelpInfo getColumnHeaderHelpInfo(int col) {
      if (col >= 0 && col <= 2)
        return new HelpInfo(getHeaders()[col]);
      else if (col - 3 < fieldsOf(ReportFieldUsageGrid.this).length)
        return new HelpInfo(fieldsOf(ReportFieldUsageGrid.this)[col - 3]);
      else
        return null;
    }

    /**
     * Field cells resolve in order: SELECTED when the report's own bit is set, DONT_CARE when its
     * dataset holds the field, null when the report uses no fields (which disables the box), else
     * NOT_SELECTED. Column 2 yields a new TotalFields each call.
     */
    public Object getCellValue(int row, int col) {
      Object value = "";
      if (col == 0)
        value = reportOf(ReportFieldUsageGrid.this, row);
      else if (col == 1) {
        if (reportOf(ReportFieldUsageGrid.this, row).fieldCount != 0)
          value = reportOf(ReportFieldUsageGrid.this, row).getDataset();
      }
      else if (col == 2)
        return new TotalFields(reportOf(ReportFieldUsageGrid.this, row));
      else if (col - 3 < fieldsOf(ReportFieldUsageGrid.this).length) {
        if (reportOf(ReportFieldUsageGrid.this, row).hasFieldBit(col - 3))
          value = JTriStateCheckBox.SELECTED;
        else if (reportOf(ReportFieldUsageGrid.this, row).getDataset() != null &&
            reportOf(ReportFieldUsageGrid.this, row).getDataset().containsField(col - 3))
          value = JTriStateCheckBox.DONT_CARE;
        else if (reportOf(ReportFieldUsageGrid.this, row).fieldCount == 0)
          value = null; // -- Disable editing
        else
          value = JTriStateCheckBox.NOT_SELECTED;
      } // -- make sure col is in range

      return value;
    }

    public boolean setCellValue(Object value, int row, int col) {
      MasterReport ureport = reportOf(ReportFieldUsageGrid.this, row);
      // A report that cannot be locked is left unchanged and the edit is refused.
      if (!panel.lockReport(ureport))
        return false;

      boolean changed = false;
      if (col == 0) {
        // The undo group is discarded if the rename fails; endUndo closes the group either way.
        panel.reportList.getUndoManager().beginUndo("UndoReportNameChange");

        ureport.recordPropertiesUndo();

        if (!ureport.rename(panel.fieldProvider.getSandbox(), value))
          panel.reportList.getUndoManager().discardUndo();
        else {
          // Change code 1 is the bit this grid's onChange treats as a rebuild request.
          panel.notifyGrids(1);
          changed = true;
        }

        panel.reportList.getUndoManager().endUndo();
      } else if (col == 1) {
        ReportDataset nds;

        panel.reportList.getUndoManager().beginUndo("UndoDataSetNameChange");

        // Compared by identity; choosing the "" entry gives a non-dataset value, so nds falls back
        // to the current dataset, which is attached again.
        if (value != ureport.getDataset()) {
          if (value instanceof ReportDataset)
            nds = (ReportDataset)value;
          else
            nds = ureport.getDataset();

          if (nds != null && nds.attachReport(panel.fieldProvider.getSandbox(), ureport))
            selectCell(-1, -1, -1, -1);

          // Code 3 includes bit 1, so this grid rebuilds too.
          panel.notifyGrids(3);
          changed = true;
        }

        panel.reportList.getUndoManager().endUndo();
      }

      return changed;
    }

    public boolean isCellEditable(int row, int col) {
      // Shared reports keep their name; the dataset can only be changed once the report uses
      // fields, and field cells are never edited through this model.
      if (col == 0)
        return !reportOf(ReportFieldUsageGrid.this, row).isShared();
      else if (col == 1)
        return reportOf(ReportFieldUsageGrid.this, row).fieldCount != 0;
      return false;
    }

    public boolean clear(int row, int col) {
      return false;
    }

    public void sortByColumn(int col) {
      if (col == sortColumn)
        sortDirection = -sortDirection;
      else {
        sortColumn = col;
        // A new field column starts descending so checked rows come first; a new fixed column
        // starts ascending.
        if (col >= 3)
          sortDirection = -1;
        else
          sortDirection = 1;
      }
      // Row indices are sorted, then the reports are copied back in that order.
      final Integer rowsSorting[] = new Integer[reportCountOf(ReportFieldUsageGrid.this)];

      for (int i = 0; i < rowsSorting.length; i++)
        rowsSorting[i] = new Integer(i);

      Arrays.sort(rowsSorting, new Comparator() {
        public int compare(Object obj1, Object obj2) {
          Object val1 = getCellValue(((Integer)obj1).intValue(), sortColumn);
          Object val2 = getCellValue(((Integer)obj2).intValue(), sortColumn);
          int compare;
          // Ranks SELECTED 2, DONT_CARE 1, anything else 0; e.g. with direction -1, SELECTED
          // against NOT_SELECTED gives (2 - 0) * -1 = -2, so the selected row sorts first.
          if (sortColumn >= 3) {
            int check1;
            if (val1 == JTriStateCheckBox.SELECTED)
              check1 = 2;
            else if (val1 == JTriStateCheckBox.DONT_CARE)
              check1 = 1;
            else
              check1 = 0;
            int check2;
            if (val2 == JTriStateCheckBox.SELECTED)
              check2 = 2;
            else if (val2 == JTriStateCheckBox.DONT_CARE)
              check2 = 1;
            else
              check2 = 0;
            compare = check1 - check2;
          } else if (val1 instanceof Comparable && val2 != null && !(val1 instanceof String) && !(val2 instanceof String))
            compare = ((Comparable)val1).compareTo(val2);
          else {
            if (val1 == null)
              val1 = "";
            if (val2 == null)
              val2 = "";
            compare = val1.toString().compareTo(val2.toString());
          }
          return compare * sortDirection;
        }
      });

      // A separate array is needed because writing in place would overwrite reports not yet
      // copied.
      MasterReport rowsSorted[] = new MasterReport[reportCountOf(ReportFieldUsageGrid.this)];
      for (int i = 0; i < rowsSorting.length; i++)
        rowsSorted[i] = reportOf(ReportFieldUsageGrid.this, rowsSorting[i].intValue());
      for (int i = 0; i < reportCountOf(ReportFieldUsageGrid.this); i++)
        setReportOf(ReportFieldUsageGrid.this, i, rowsSorted[i]);
    }

    /**
     * col is the row index of a report; when the direction reaches 0 on the third click, the
     * fields are ordered by name instead of by that report's usage.
     */
    public void sortByField(int col) {
      if (col == fieldSortColumn) {
        if (fieldSortDirection == -1)
          fieldSortDirection = 1;
        else if (fieldSortDirection == 1)
          fieldSortDirection = 0;
        else
          fieldSortDirection = -1;
      }
      else {
        fieldSortColumn = col;
        fieldSortDirection = -1;
      }

      final Integer colsSorting[] = new Integer[fieldsOf(ReportFieldUsageGrid.this).length];

      for (int i = 0; i < colsSorting.length; i++)
        colsSorting[i] = new Integer(i);

      if (fieldSortDirection != 0) {
        Arrays.sort(colsSorting, new Comparator() {
          public int compare(Object obj1, Object obj2) {
            int index1 = ((Integer)obj1).intValue();
            int index2 = ((Integer)obj2).intValue();
            int check1;
            int check2;
            // Same 2/1/0 ranking as the field cells, taken from the chosen report.
            if (reportOf(ReportFieldUsageGrid.this, fieldSortColumn).hasFieldBit(index1))
              check1 = 2;
            else if (reportOf(ReportFieldUsageGrid.this, fieldSortColumn).getDataset() != null &&
                reportOf(ReportFieldUsageGrid.this, fieldSortColumn).getDataset().containsField(index1))
              check1 = 1;
            else
              check1 = 0;
            if (reportOf(ReportFieldUsageGrid.this, fieldSortColumn).hasFieldBit(index2))
              check2 = 2;
            else if (reportOf(ReportFieldUsageGrid.this, fieldSortColumn).getDataset() != null &&
                reportOf(ReportFieldUsageGrid.this, fieldSortColumn).getDataset().containsField(index2))
              check2 = 1;
            else
              check2 = 0;
            return (check1 - check2) * fieldSortDirection;
          }
        });
      }
      else {
        Arrays.sort(colsSorting, new Comparator() {
          public int compare(Object obj1, Object obj2) {
            int index1 = ((Integer)obj1).intValue();
            int index2 = ((Integer)obj2).intValue();
            String val1 = fieldsOf(ReportFieldUsageGrid.this)[index1].getName();
            String val2 = fieldsOf(ReportFieldUsageGrid.this)[index2].getName();
            return Util.stringComparator.compare(val1, val2);
          }
        });
      }

      // colsSorted holds the new field order and repField maps each old index to its new position;
      // e.g. colsSorting [2, 0, 1] gives repField[2]=0, repField[0]=1 and repField[1]=2.
      Field colsSorted[] = new Field[fieldsOf(ReportFieldUsageGrid.this).length];
      Integer repField[] = new Integer[fieldsOf(ReportFieldUsageGrid.this).length];
      for (int i = 0; i < colsSorting.length; i++) {
        colsSorted[i] = fieldsOf(ReportFieldUsageGrid.this)[colsSorting[i].intValue()];
        repField[colsSorting[i].intValue()] = new Integer(i);
      }
      for (int i = 0; i < fieldsOf(ReportFieldUsageGrid.this).length; i++)
        fieldsOf(ReportFieldUsageGrid.this)[i] = colsSorted[i];

      // Every dataset and report must be remapped with the same table, or their field bits would
      // point at the wrong columns.
      for (int i = 0; i < getDatasets().length; i++)
        getDatasets()[i].remapFields(repField);

      for (int i = 0; i < reportCountOf(ReportFieldUsageGrid.this); i++)
        reportOf(ReportFieldUsageGrid.this, i).remapFieldBits(repField);
    }
  }

  /**
   * Gives the usage column its ordering and text. Reports with no dataset compare by field count;
   * against a report that has a dataset, one without a dataset but with fields sorts after it, and
   * one with no fields sorts before it. Two reports with datasets compare by fields still needed,
   * then by field count; e.g. 10 - 4 = 6 needed against 8 - 7 = 1 gives 5, so the first sorts
   * after.
   */
  public static class TotalFields implements Comparable {
    public MasterReport report;

    public TotalFields(MasterReport report) {
      this.report = report;
    }

    public int compareTo(Object compObj) {
      if (!(compObj instanceof TotalFields))
        return Util.compareStrings(toString(), compObj.toString());
      TotalFields rep = (TotalFields)compObj;
      if (report.getDataset() == null) {
        if (rep.report.getDataset() == null)
          return report.fieldCount - rep.report.fieldCount;
        else if (report.fieldCount > 0)
          return 1;
        else
          return -1;
      } else if (rep.report.getDataset() == null) {
        if (rep.report.fieldCount > 0)
          return -1;
        else
          return 1;
      }

      int totalNeeded = report.getDataset().getFieldCount() - report.fieldCount;
      int totalNeeded2 = rep.report.getDataset().getFieldCount() - rep.report.fieldCount;

      int comp = totalNeeded - totalNeeded2;
      if (comp != 0)
        return comp;

      return report.fieldCount - rep.report.fieldCount;
    }

    /**
     * A field-source dataset shows used and remaining counts, any other dataset shows only the
     * used count, and without a dataset only a positive count is shown.
     */
    public String toString() {
      String value;

      if (report.getDataset() != null) {
        if (report.getDataset().isFieldSource())
          value = MessageFormat.format(bundle.getString("FieldUsageFormat"), new Object[] {Integer.toString(report.fieldCount), Integer.toString(report.getDataset().getFieldCount() - report.fieldCount)});
        else
          value = MessageFormat.format(bundle.getString("ShortFieldUsageFormat"), new Object[] {Integer.toString(report.fieldCount)});
      } else {
        if (report.fieldCount > 0)
          value = MessageFormat.format(bundle.getString("FieldNeedFormat"), new Object[] {Integer.toString(report.fieldCount)});
        else
          value = "";
      }

      return value;
    }
  }

  /**
   * Draws the field cells as a centered tri-state check box on a panel; both are styled to the
   * cell.
   */
  public static class BooleanTriStateRenderer extends JPanel implements GridCellRenderer {
    private JTriStateCheckBox checkBox;

    public BooleanTriStateRenderer() {
      setLayout(new ExtGridBagLayout());
      setOpaque(true);
      checkBox = new JTriStateCheckBox();
      checkBox.setFocusPainted(false);
      checkBox.setHorizontalAlignment(SwingConstants.CENTER);
      add(checkBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    public Component prepareRenderer(GridCellRendererInfo rendinfo, Object obj) {
      GridCellComponent.applyStyle(rendinfo, checkBox);
      GridCellComponent.applyStyle(rendinfo, this);
      // The renderer is shared by all cells and setValue may disable it, so each call re-enables
      // it first.
      checkBox.setEnabled(true);
      setValue(obj);
      return this;
    }

    public void setValue(Object value) {
      // Null means the report uses no fields; DONT_CARE is also shown disabled because the dataset
      // already supplies that field.
      if (value == null) {
        checkBox.setSelected(false);
        checkBox.setEnabled(false);
      } else {
        if (value instanceof JTriStateCheckBox.State) {
          checkBox.setState((JTriStateCheckBox.State)value);
          checkBox.setEnabled(!checkBox.getState().equals(JTriStateCheckBox.DONT_CARE));
        }
        else if (value instanceof Boolean)
          checkBox.setSelected(((Boolean)value).booleanValue());
      }
    }
  }

  /**
   * These static accessors let the inner model reach the grid's private helpers.
   */
  public static int reportCountOf(ReportFieldUsageGrid grid) {
    return grid.getReportCount();
  }

  public static MasterReport reportOf(ReportFieldUsageGrid grid, int index) {
    return grid.getReport(index);
  }

  public static void setReportOf(ReportFieldUsageGrid grid, int index, MasterReport report) {
    grid.setReport(index, report);
  }

  public static Field[] fieldsOf(ReportFieldUsageGrid grid) {
    return grid.getFields();
  }

  public static GridColHeaderInfo[] getHeaders() {
    return headers;
  }
}
