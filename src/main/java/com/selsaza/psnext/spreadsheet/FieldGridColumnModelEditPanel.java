/*
 * Shows a DefaultFieldGridColumnModel as an editable grid in which each row is one column of the
 * model and each grid column is one setting of it, such as category, field, width, wrapping,
 * alignment or format. The inner FieldGridColumnModelGrid is its own data model: it reads every
 * cell from the column model and writes each accepted edit straight back into it. A toolbar
 * inserts, deletes and moves rows, and a filter button narrows the field dropdown. The
 * fixed-columns combo box is rebuilt whenever grid data changes, so its range follows the field
 * count. applyChanges commits pending edits, removes null-field columns and stores the fixed count
 * and grid-line choices in the model.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.dbinterface.BlobInputStream;
import com.selsaza.psnext.dbinterface.BlobOutputStream;
import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldSetList;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.StatusIconMap;
import com.selsaza.psnext.fieldengine.StatusIconMapCriteria;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.UseTimesheetDateRange;
import com.selsaza.psnext.reports.SimpleFieldInputGrid.SimpleFieldInputGridColumn;
import com.selsaza.psnext.setup.DefineFieldsPanel;
import com.selsaza.psnext.util.ArrayExtIterator;
import com.selsaza.psnext.util.CompoundCriteria;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.NamedDataFlavor;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataListener;

public class FieldGridColumnModelEditPanel extends JPanel
    implements ActionListener, GridDataListener {
  private static final long serialVersionUID = 1L;
  public static ResourceBundle resources =
      ExtResourceBundle.forBaseName("spreadsheet.FieldGridColumnModelEditPanel");

  /**
   * Header text and help for each logical setting id 0 to 12. Entries in the grid's visibleColumns
   * refer to these indexes, and the switch statements in the grid methods use the same ids, so the
   * order here must stay in step with them.
   */
  private static final GridColHeaderInfo columnHeaders[] = new GridColHeaderInfo[13];

  static {
    columnHeaders[0] = new GridColHeaderInfo(resources, "CategoryCol");
    columnHeaders[1] = new GridColHeaderInfo(resources, "FieldCol");
    columnHeaders[2] = new GridColHeaderInfo(resources, "WidthCol");
    columnHeaders[3] = new GridColHeaderInfo(resources, "WrapTitleCol");
    columnHeaders[4] = new GridColHeaderInfo(resources, "WrapDataCol");
    columnHeaders[5] = new GridColHeaderInfo(resources, "AlignCol");
    columnHeaders[6] = new GridColHeaderInfo(resources, "Format");
    columnHeaders[7] = new GridColHeaderInfo(resources, "Precision");
    columnHeaders[8] = new GridColHeaderInfo(resources, "Time_Scale");
    columnHeaders[9] = new GridColHeaderInfo(resources, "Hide_Zero");
    columnHeaders[10] = new GridColHeaderInfo(resources, "Icon");
    columnHeaders[11] = new GridColHeaderInfo(resources, "Summary");
    columnHeaders[12] = new GridColHeaderInfo(resources, "UseDateRangeCol");
  }

  /**
   * Shared with the grid, which keeps its own reference to the same sandbox and column model.
   */
  public FieldSandbox sandbox;
  public DefaultFieldGridColumnModel columnModel;
  public FieldGridColumnModelGrid grid;
  private ExtJButton deleteButton = new ExtJButton();
  private ExtJButton insertButton = new ExtJButton();
  private ExtJButton upButton = new ExtJButton();
  private ExtJButton downButton = new ExtJButton();
  private ExtJButton filterButton = new ExtJButton();
  private ExtJToolBar toolBar = new ExtJToolBar();
  private ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();
  private ExtJLabel fixedColLabel = new ExtJLabel();
  public PopupMenuComboBox fixedColumnsBox = new PopupMenuComboBox();
  private ExtJTitledPanel optionsPanel = new ExtJTitledPanel();
  private ExtJCheckBox horizontalBox = new ExtJCheckBox();
  private ExtJCheckBox verticalBox = new ExtJCheckBox();
  private GridLayout gridLayout = new GridLayout();

  private Criteria filterCriteria = null;
  /**
   * Handed to the grid as providerIndexes: one getFieldIterator flag value per provider, in the
   * same order as the providers array.
   */
  private int[] rowIndexes = null;
  /**
   * Cleared by flag 0x100. When false, the grid-line check boxes are neither laid out nor read or
   * written, in the constructor or in applyChanges.
   */
  private boolean optionsVisible = true;

  public FieldGridColumnModelEditPanel(
      FieldSandbox sandbox, DefaultFieldGridColumnModel columnModel, FieldListProvider provider) {
    // The default flags value 6 sets bits 2 and 4. In rebuildVisibleColumns these add the
    // wrap-title and alignment settings, so the grid shows category, field, width, wrap title and
    // alignment.
    this(sandbox, columnModel, new FieldListProvider[] {provider}, null, null, 6);
  }

  public FieldGridColumnModelEditPanel(
      FieldSandbox sandbox,
      DefaultFieldGridColumnModel columnModel,
      FieldListProvider provider,
      int flags) {
    this(sandbox, columnModel, new FieldListProvider[] {provider}, null, null, flags);
  }

  public FieldGridColumnModelEditPanel(
      FieldSandbox sandbox,
      DefaultFieldGridColumnModel columnModel,
      FieldListProvider[] providers) {
    this(sandbox, columnModel, providers, null, null, 6);
  }

  public FieldGridColumnModelEditPanel(
      FieldSandbox sandbox,
      DefaultFieldGridColumnModel columnModel,
      FieldListProvider[] providers,
      int flags) {
    this(sandbox, columnModel, providers, null, null, flags);
  }

  public FieldGridColumnModelEditPanel(
      FieldSandbox sandbox,
      DefaultFieldGridColumnModel columnModel,
      FieldListProvider[] providers,
      int[] rowIndexes,
      Criteria filterCriteria,
      int flags) {
    // flag 0x100 hides the grid line options
    this.optionsVisible = (flags & 0x100) == 0;
    this.sandbox = sandbox;
    this.columnModel = columnModel;
    this.rowIndexes = rowIndexes;
    this.filterCriteria = filterCriteria;

    // The grid has to exist before initComponents, because the layout adds it to the panel.
    grid = createGrid(sandbox, columnModel, providers, this.rowIndexes, this.filterCriteria, flags);
    // A failure while building components is reported and construction goes on, so the panel may
    // come up only partly laid out.
    try {
      initComponents();
    } catch (Exception exception) {
      ErrorProcessing.reportWithContext(
          exception, "Initialization error in FieldGridColumnModelEditPanel");
    }

    // The model holds fieldCount + 1 entries so that every count from 0 up to all fields can be
    // chosen. For example, 4 fields give the choices 0 to 4.
    fixedColumnsBox.setModel(
        new FixedColumnsModel(columnModel.getSelectedIndex(), columnModel.getFieldCount() + 1));

    if (optionsVisible) {
      horizontalBox.setSelected(columnModel.isShowHorizontalGridLines());
      verticalBox.setSelected(columnModel.isShowVerticalGridLines());
    }

    // Listeners are attached only after the components and the fixed-columns model exist. Each
    // grid data change then calls onDataChanged, which rebuilds the fixed-columns range.
    grid.addDataListener(this);
    insertButton.addActionListener(this);
    deleteButton.addActionListener(this);
    upButton.addActionListener(this);
    downButton.addActionListener(this);
    filterButton.addActionListener(this);

    // A workspace filter from the field set list takes priority: it is ANDed with the caller's
    // baseFilter through CompoundCriteria, and the button shows the filter-on icon. With no
    // workspace filter, grid.filter is just baseFilter, which may be null, and then the field
    // dropdown is not filtered.
    FieldSetList list = ((Sandbox) sandbox).getFieldSetList();
    grid.filter = list.getWorkspaceCriteria((Sandbox) sandbox);
    if (grid.filter != null) {
      filterButton.setIcon(FieldSetList.filterOnIcon);
      if (grid.baseFilter != null) {
        grid.filter = new CompoundCriteria(grid.filter, grid.baseFilter);
      }
      filterButton.setToolTipText(grid.filter.toString());
    } else {
      grid.filter = grid.baseFilter;
    }
  }

  private void initComponents() throws Exception {
    setBorder(new EmptyBorder(6, 6, 6, 6));
    setLayout(gridBagLayout);

    // Each toolbar button gets an ExtAction built from this panel's resource bundle. The tooltip
    // key, resource key and primary text come from the bundle, and the icon is loaded by file
    // name.
    ExtAction filterAction =
        new ExtAction(resources, "", "Set_filter_for_the_field_dropdown", FieldSetList.filterIcon);
    filterAction.setResourceKey("FieldFilter");
    filterAction.setPrimaryText("tbactionFieldFilterDialog");
    filterButton.installAction(filterAction);

    ExtAction insertAction =
        new ExtAction(
            resources,
            "",
            "InsertBefore_Tip",
            ImageUtil.loadMenuIcon("insertbefore.png"));
    insertAction.setResourceKey("InsertBefore");
    insertAction.setPrimaryText("tbactionInsertRowBeforeDialog");
    insertButton.installAction(insertAction);

    ExtAction upAction =
        new ExtAction(
            resources,
            "",
            "ArrowUp_Tip",
            ImageUtil.loadMenuIcon("arrowup.png"));
    upAction.setResourceKey("Up");
    upAction.setPrimaryText("tbactionMoveRowUpDialog");
    upButton.installAction(upAction);

    ExtAction downAction =
        new ExtAction(
            resources,
            "",
            "ArrowDown_Tip",
            ImageUtil.loadMenuIcon("arrowdown.png"));
    downAction.setResourceKey("Down");
    downAction.setPrimaryText("tbactionMoveRowDownDialog");
    downButton.installAction(downAction);

    ExtAction deleteAction =
        new ExtAction(
            resources,
            "",
            "Delete_Tip",
            ImageUtil.loadMenuIcon("delete.png"));
    deleteAction.setResourceKey("Delete");
    deleteAction.setPrimaryText("tbactionDeleteRowDialog");
    deleteButton.installAction(deleteAction);

    // The toolbar does not take focus and cannot be dragged off, so keyboard focus stays with the
    // grid while the buttons are used.
    toolBar.setRequestFocusEnabled(false);
    toolBar.setBorderPainted(false);
    toolBar.setFloatable(false);

    fixedColLabel.setBundleText(resources, "FixedColLabel");
    fixedColumnsBox.setName("cbFixedColumns");
    fixedColLabel.setLabelFor(fixedColumnsBox);

    if (optionsVisible) {
      horizontalBox.setTextFromBundle(resources, "HorizontalLabel");
      verticalBox.setTextFromBundle(resources, "VerticalLabel");

      // Two rows in one column stack the vertical and horizontal check boxes in the titled
      // grid-lines box.
      optionsPanel.setLayout(gridLayout);
      gridLayout.setColumns(1);
      gridLayout.setRows(2);

      optionsPanel.setCompoundTitle(resources, "GridLinesBox");
    }

    toolBar.add(insertButton);
    toolBar.add(deleteButton);
    toolBar.add(upButton);
    toolBar.add(downButton);
    toolBar.add(filterButton);
    deleteButton.setName("bDelete");

    // Grid-bag rows: row 0 holds the toolbar across two cells, row 1 holds the grid across three
    // cells and takes all spare space, and row 2 holds the label, the combo box and the optional
    // grid-lines box side by side.
    add(
        toolBar,
        new GridBagConstraints(
            0,
            0,
            2,
            1,
            1.0,
            0.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(6, 6, 0, 6),
            0,
            0));

    add(
        grid,
        new GridBagConstraints(
            0,
            1,
            3,
            1,
            1.0,
            1.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.BOTH,
            new Insets(3, 6, 6, 6),
            0,
            0));

    add(
        fixedColLabel,
        new GridBagConstraints(
            0,
            2,
            1,
            2,
            0.0,
            0.0,
            GridBagConstraints.NORTH,
            GridBagConstraints.NONE,
            new Insets(8, 6, 6, 6),
            0,
            0));
    add(
        fixedColumnsBox,
        new GridBagConstraints(
            1,
            2,
            1,
            3,
            1.0,
            0.0,
            GridBagConstraints.NORTH,
            GridBagConstraints.HORIZONTAL,
            new Insets(6, 6, 6, 6),
            0,
            0));

    if (optionsVisible) {
      add(
          optionsPanel,
          new GridBagConstraints(
              2,
              2,
              1,
              1,
              0.0,
              0.0,
              GridBagConstraints.NORTH,
              GridBagConstraints.NONE,
              new Insets(6, 6, 6, 6),
              0,
              0));

      optionsPanel.add(verticalBox);
      optionsPanel.add(horizontalBox);
    }

    fixedColumnsBox.setHelpId("fldOther.dlgOptions.tabSpreadsheetFixedColumns");
  }

  public void setGridName(String gridName) {
    grid.setGridName(gridName);
  }

  /**
   * The grid layout is recalculated only when the grid already has a non-zero width and height at
   * the time the panel is attached.
   */
  public void addNotify() {
    super.addNotify();

    if (grid.getWidth() > 0 && grid.getHeight() > 0) {
      grid.recalculateLayout();
    }
  }

  /**
   * The column count comes from the data model's visibleColumns size, so it matches the settings
   * the flags enabled. For example, flags 6 give 5 columns.
   */
  public FieldGridColumnModelGrid createGrid(
      FieldSandbox sandbox,
      DefaultFieldGridColumnModel columnModel,
      FieldListProvider[] providers,
      int[] rowIndexes,
      Criteria filterCriteria,
      int flags) {
    FieldGridColumnModelGrid grid =
        new FieldGridColumnModelGrid(
            sandbox, columnModel, providers, rowIndexes, filterCriteria, flags);

    grid.setColumnCount(grid.getDataModel().getNumColumns());
    grid.setDefaultWidth(10);
    return grid;
  }

  /**
   * Rebuilds the grid's cells first and then lays out the grid component again, so size changes
   * from the rebuild take effect.
   */
  public void refreshLayout() {
    grid.refreshGrid();
    grid.getGridComponent().doLayout();
  }

  public String toString() {
    return resources.getString("SpreadsheetTxt");
  }

  /**
   * Negative rows are ignored, so -1 ("no row") leaves the selection unchanged.
   */
  public void selectRow(int row) {
    if (row >= 0) grid.selectRows(new int[] {row});
  }

  /** Scrolls the grid so that the row (a column of the edited model) is visible. */
  public void scrollToRow(int row) {
    if (row >= 0) grid.scrollToRow(row);
  }

  /** Selects the row that describes the viewed grid's column col. */
  public void selectColumn(int col) {
    // Inverse of toColumnIndex. With leadingEmptyCount 2, viewed column 5 maps to row 3, and a
    // result below zero selects nothing.
    selectRow(col - grid.leadingEmptyCount);
  }

  /**
   * Pending cell edits must commit first. If they fail, false is returned and the model keeps its
   * columns, fixed count and grid-line settings.
   */
  public boolean applyChanges() {
    if (grid.commitEdits()) {
      // Runs from the last index down, so removing a column never shifts an index the loop has
      // still to visit.
      for (int i = columnModel.getFieldCount() - 1; i >= 0; i--)
        if (columnModel.getField(i) == null) columnModel.removeColumn(i);
      // The fixed count is clamped after removals. For example, with 5 chosen and only 3 fields
      // left, 3 is stored.
      columnModel.setSelectedIndex(
          Math.min(fixedColumnsBox.getSelectedIndex(), columnModel.getFieldCount()));

      if (optionsVisible) {
        columnModel.setShowGridLines(horizontalBox.isSelected());
        columnModel.setGridLinesVisible(verticalBox.isSelected());
      }

      grid.repaint();

      return true;
    } else {
      return false;
    }
  }

  /**
   * Keeps the current choice, clamped to the field count, and installs a new model because
   * FixedColumnsModel does not notify listeners of changes.
   */
  private void updateFixedColumns() {
    int currentFixed = Math.min(fixedColumnsBox.getSelectedIndex(), columnModel.getFieldCount());

    fixedColumnsBox.setModel(
        new FixedColumnsModel(currentFixed, columnModel.getFieldCount() + 1));
  }

  @Override
  public void onDataChanged(GridDataEvent event) {
    updateFixedColumns();
  }

  public void actionPerformed(ActionEvent event) {
    // Insert puts an empty (null-field) column at the index of the selected row. Nothing happens
    // when no row is selected.
    if (event.getSource() == insertButton) {
      if (grid.getSelectedRow() >= 0) {
        columnModel.insertColumn(grid.getSelectedRow(), (Field) null);
        grid.repaint();
        updateFixedColumns();
      }
    } else if (event.getSource() == deleteButton) {
      grid.deleteSelectedRows();
      updateFixedColumns();
    } else if (event.getSource() == upButton) {
      // A selected row moves up only while rows[i] > i, so a block already packed against the top
      // stays as it is. For example, the selection {0,1,3} becomes {0,1,2}: rows 0 and 1 stay and
      // row 3 moves. Each index is lowered only when moveColumnLeft reports success, so the
      // selection follows the moved columns.
      int[] rows = grid.getSelectedRows(true);

      if (rows.length > 0) {
        for (int i = 0; i < rows.length; i++) {
          if (rows[i] > i) if (columnModel.moveColumnLeft(rows[i])) rows[i]--;
        }

        grid.scrollToRow(rows[0]);
        grid.recalculateLayout();
        grid.setSelectedRows(rows);
      }
    } else if (event.getSource() == downButton) {
      // Mirror of the up logic, walking from the last selected row. A row moves only while rows[i]
      // < fieldCount - rows.length + i. For example, with 5 fields and rows {2,4}, row 4 fails 4 <
      // 4 and stays, while row 2 passes 2 < 3 and becomes 3.
      int rows[] = grid.getSelectedRows(true);

      if (rows.length > 0) {
        for (int i = rows.length - 1; i >= 0; i--)
          if (rows[i] < columnModel.getFieldCount() - rows.length + i) {
            if (columnModel.moveColumnRight(rows[i])) rows[i]++;
          }

        grid.scrollToRow(rows[rows.length - 1]);
        grid.recalculateLayout();
        grid.setSelectedRows(rows);
      }
    } else if (event.getSource() == filterButton) {
      // Callback for the filter popup. A Criteria source becomes the new filter, ANDed with
      // baseFilter when one exists. Any other source clears back to baseFilter and restores the
      // plain icon and tooltip.
      ActionListener l =
          new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              if (e.getSource() instanceof Criteria) {
                filterButton.setIcon(FieldSetList.filterOnIcon);
                grid.filter = (Criteria) e.getSource();
                if (grid.baseFilter != null) {
                  grid.filter = new CompoundCriteria(grid.filter, grid.baseFilter);
                }
                filterButton.setToolTipText(e.getSource().toString());
              } else {
                filterButton.setIcon(FieldSetList.filterIcon);
                grid.filter = grid.baseFilter;
                filterButton.setToolTipText(
                    resources.getString("Set_filter_for_the_field_dropdown1"));
              }
            }
          };
      ((Sandbox) sandbox)
          .getFieldSetList()
              .showPopupMenu(
                  filterButton,
                  l,
                  grid.filter,
                  8207);
    }
  }

  /**
   * col is handed to loadProviders as the row passed to getFieldListProviders. That call may also
   * remove columns from the model.
   */
  public void setCurrentColumn(int col) {
    grid.loadProviders(col);
  }

  /**
   * Pairs a display label with the alignment code stored in the column model. Comparison is either
   * by code or, for a probe built with -99, by label.
   */
  static class Align {
    public String label;
    public int alignment;

    public Align(String label, int alignment) {
      this.label = label;
      this.alignment = alignment;
    }

    public int getAlignment() {
      return alignment;
    }

    public String toString() {
      return label;
    }

    public boolean equals(Object that) {
      // Vector.indexOf calls equals on the probe passed to it. A probe made with -99 therefore
      // matches an element by label, ignoring case, and any other probe matches by code.
      if (that instanceof Align) {
        // -99 marks a lookup by label
        if (alignment == -99) return label.equalsIgnoreCase(((Align) that).label);
        else return alignment == ((Align) that).alignment;
      }
      return false;
    }
  }

  /**
   * Editor grid that is its own GridDataModel. Grid row r is model column r + leadingEmptyCount,
   * and one extra blank row at the end is used to append a new column. Each visible grid column
   * maps through visibleColumns to a logical setting id, and the switch statements in the cell
   * methods dispatch on that id.
   */
  public static class FieldGridColumnModelGrid extends PopupMenuGrid implements GridDataModel {
    private FieldListProvider providers[];
    private GridCellComboBoxEditor providerEditor;
    private GridCellComboBoxEditor alignEditor;
    public FieldGridCheckBoxEditor checkBoxEditor;
    private GridCellComboBoxRenderer comboRenderer;
    private GridCellComboBoxRenderer providerRenderer;
    public FieldGridCheckBoxRenderer checkBoxRenderer;
    public FieldIntegerData integerData;
    public FieldBooleanData booleanData;
    /**
     * Number of null-field columns at the start of the model. They have no grid row, and
     * toColumnIndex adds this offset back.
     */
    public int leadingEmptyCount;
    private int[] providerIndexes = null;
    /**
     * Maps each provider to its entry in providerIndexes. It exists only when providerIndexes was
     * given, and then supplies the getFieldIterator flags in place of 8207.
     */
    private HashMap providerIndexMap = null;
    public FieldSandbox sandbox;
    public DefaultFieldGridColumnModel columnModel;
    /**
     * Identity marker. An overwriting paste puts it into the selected columns so that
     * removePlaceholders can find them again after the new columns are inserted.
     */
    private Field placeholderField;
    private Vector alignments;
    public int options;
    /**
     * Row last passed to loadProviders, used for provider-relation lookups. It stays -1 until
     * loadProviders is first called.
     */
    public int selectedRow = -1;
    /**
     * Integer logical setting ids, in display order. Built by rebuildVisibleColumns from the
     * option bits.
     */
    private ArrayList visibleColumns;
    public Criteria filter = null;
    public Criteria baseFilter = null;
    /**
     * True when bit 16 or bit 8 added the summary column or the format columns. It changes how
     * header help is chosen.
     */
    private boolean extendedColumns = false;
    /**
     * A single combo editor shared by the format, precision, time-scale, icon and summary
     * settings. getCellEditor replaces its model on every call.
     */
    private GridCellComboBoxEditor textEditor;

    public FieldGridColumnModelGrid(
        FieldSandbox sandbox,
        DefaultFieldGridColumnModel columnModel,
        FieldListProvider providers[],
        int[] providerIndexes,
        Criteria filter,
        int options) {
      super(null, null, null, false, true);

      this.options = options;
      setGridName("gridFieldGridColModel");
      this.sandbox = sandbox;
      this.columnModel = columnModel;
      this.providers = providers;
      this.providerIndexes = providerIndexes;
      this.baseFilter = filter;
      this.integerData = new FieldIntegerData(sandbox, 0);
      this.booleanData = new FieldBooleanData(sandbox);
      this.placeholderField = new ConstantField(new FieldStringData(sandbox, ""));
      leadingEmptyCount = 0;

      // Counts only the unbroken run of null fields at the start. For example, fields [null, null,
      // A, null] give 2, and the later null still gets a row.
      for (int i = 0;
          i < columnModel.getFieldCount() && columnModel.getField(i) == null;
          i++) leadingEmptyCount++;

      if (this.providerIndexes != null) {
        providerIndexMap = new HashMap();

        // The map pairs providers and flags by position, so providerIndexes needs at least as many
        // entries as providers.
        for (int i = 0; i < providers.length; i++)
          providerIndexMap.put(providers[i], new Integer(this.providerIndexes[i]));
      }

      setDataModel(this);
      setColumnModel(
          new DefaultGridColumnModel() {
            @Override
            public boolean isColumnVisible(int col) {
              // With a single provider there is nothing to choose, so the category column (index
              // 0) is hidden.
              if (providers.length == 1) return col >= 1;
              else return col >= 0;
            }
          });

      if (providers.length == 1) getColumnModel().moveColumn(0, 0);

      providerEditor = new GridCellComboBoxEditor(new DefaultComboBoxModel(this.providers));
      alignments = new Vector();
      // Each label is paired with the alignment code that setCellValue writes into the column
      // model and that getCellValue looks up again.
      alignments.add(new Align(resources.getString("Auto"), -1));
      alignments.add(new Align(resources.getString("Left"), 2));
      alignments.add(new Align(resources.getString("Center"), 0));
      alignments.add(new Align(resources.getString("Right"), 4));
      alignEditor = new GridCellComboBoxEditor(new DefaultComboBoxModel(alignments));
      checkBoxEditor = new FieldGridCheckBoxEditor(sandbox);
      textEditor = new GridCellComboBoxEditor();
      comboRenderer = new GridCellComboBoxRenderer();
      providerRenderer = new GridCellComboBoxRenderer();
      checkBoxRenderer = new FieldGridCheckBoxRenderer();

      rebuildVisibleColumns();

      // Two columns are pinned once more than five settings are visible, for example when the
      // format group adds five more.
      if (visibleColumns.size() > 5) setPinnedColumns(2);

      // Installs a transfer handler that recognises this grid's column flavor, so copying and
      // pasting rows moves whole column definitions.
      getGridComponent().setTransferHandler(new FieldColumnHandler(this));
    }

    public void loadProviders(int row) {
      // The provider list and its combo editor are reloaded only when the row changes. The pruning
      // below runs on every call.
      if (selectedRow != row) {
        selectedRow = row;
        providers =
            (FieldListProvider[])
                ((Sandbox) sandbox).getFieldListProviders(selectedRow).toArray(new FieldListProvider[0]);
        providerEditor = new GridCellComboBoxEditor(new DefaultComboBoxModel(providers));
      }

      if (columnModel != null) {
        // Removes columns that have no field, or whose provider has relation 0 to selectedRow. The
        // i-- after a removal re-checks the index that the next column has just moved into.
        for (int i = 0; i < columnModel.getFieldCount(); i++) {
          FieldColumn column = columnModel.getColumn(i);
          if (column.getField() == null
              || ((Sandbox) sandbox).getProviderRelation(selectedRow, column.getField().getProviderId())
                  == 0) columnModel.removeColumn(i--);
        }
        // The loop above removes every null-field column, so no leading empty columns can remain.
        leadingEmptyCount = 0;
      }

      rebuildVisibleColumns();
    }

    public void addNotify() {
      super.addNotify();
      refreshGrid();
      // The first two rows are pinned once the grid is attached.
      setPinnedRows(2);
    }

    public boolean hasOption(int option) {
      return (options & option) != 0;
    }

    /**
     * Order of ids: 0, 1 and 2 always; bit 2 adds 3; bit 1 adds 4; bit 4 adds 5; bit 16 adds 11;
     * bit 8 adds 6 to 10 together; bit 32 adds 12. For example, flags 6 give [0,1,2,3,5], and
     * flags 8 give [0,1,2,6,7,8,9,10].
     */
    private void rebuildVisibleColumns() {
      extendedColumns = false;
      visibleColumns = new ArrayList();
      visibleColumns.add(new Integer(0));
      visibleColumns.add(new Integer(1));
      visibleColumns.add(new Integer(2));

      if (hasOption(2)) {
        visibleColumns.add(new Integer(3));
      }

      if (hasOption(1)) {
        visibleColumns.add(new Integer(4));
      }

      if (hasOption(4)) {
        visibleColumns.add(new Integer(5));
      }

      if (hasOption(16)) {
        visibleColumns.add(new Integer(11));
        extendedColumns = true;
      }

      if (hasOption(8)) {
        visibleColumns.add(new Integer(6));
        visibleColumns.add(new Integer(7));
        visibleColumns.add(new Integer(8));
        visibleColumns.add(new Integer(9));
        visibleColumns.add(new Integer(10));

        extendedColumns = true;
      }
      if (hasOption(32)) {
        visibleColumns.add(new Integer(12));
      }
    }

    /**
     * The flavor string holds the FieldColumn class name followed by the provider ids joined with
     * no separator. For example, ids 3 and 12 give ";ids=312". Grids with a different provider
     * list therefore build a different flavor string.
     */
    public DataFlavor getColumnDataFlavor() {
      StringBuffer buffer = new StringBuffer(FieldColumn.class.getName());
      buffer.append(";ids=");

      for (int i = 0; i < providers.length; i++)
        buffer.append(Integer.toString(providers[i].getFieldDataProviderId()));

      return (new NamedDataFlavor(
          buffer.toString(), byte[].class, "Spreadsheet Column Options"));
    }

    /**
     * For example, with leadingEmptyCount 2, row 0 is model column 2.
     */
    public int toColumnIndex(int row) {
      return row + leadingEmptyCount;
    }

    public int getNumRows() {
      if (columnModel != null) {
        // One more than the visible columns, for the blank append row. For example, 5 fields with
        // 2 leading empty give 4 rows, the last of them blank.
        return (columnModel.getFieldCount() - leadingEmptyCount + 1);
      } else {
        return 0;
      }
    }

    public int getNumColumns() {
      return (visibleColumns.size());
    }

    /**
     * Finds the provider whose id equals the field's provider id. Rows past the field count, null
     * fields and unmatched ids all fall back to the first provider, so providers must not be
     * empty.
     */
    private FieldListProvider providerFor(int row) {
      if (row < columnModel.getFieldCount()) {
        Field field = columnModel.getField(row);
        if (field != null) {
          for (int i = 0; i < providers.length; i++) {
            if (field.getProviderId() == providers[i].getFieldDataProviderId()) {
              return providers[i];
            }
          }
        }
      }

      return providers[0];
    }

    public GridCellEditor getCellEditor(int row, int col, Object object) {
      switch (((Integer) visibleColumns.get(col)).intValue()) {
        case 0:
          return providerEditor;
        case 1:
          // A new field combo is built on every call, from the row's provider iterator with its
          // mapped flags, or 8207 when there is no map. It is wrapped in the current filter when
          // one is set.
          FieldListProvider provider = providerFor(row);
          int flags = 8207;

          if (providerIndexes != null) {
            flags = ((Integer) providerIndexMap.get(provider)).intValue();
          }

          ExtIterator iter = provider.getFieldIterator(flags);

          if (filter != null) {
            iter = new CriteriaExtIterator(iter, filter);
          }

          GridCellComboBoxEditor fieldEditor =
              new GridCellComboBoxEditor(new IteratorListModel(iter, false));

          // With several providers, a MultiFieldColumn row gets a button beside the combo that
          // opens the category dialog.
          if (providers.length > 1
              && columnModel.getColumn(row) instanceof MultiFieldColumn) {
            return (new FieldWithButtonEditor(fieldEditor, columnModel, row));
          } else {
            return (fieldEditor);
          }
        case 5:
          return (alignEditor);
        case 3:
        case 4:
        case 9:
        case 12:
          return checkBoxEditor;
        case 6:
          {
            FieldColumn column = columnModel.getColumn(row);

            // Format choices are built from a copy of the field's data, using the column's own
            // format and whether it is still the default. Columns that are not
            // SimpleFieldInputGridColumn, or have no field, fall through to the superclass editor.
            if (column instanceof SimpleFieldInputGridColumn && column.getField() != null) {
              SimpleFieldInputGridColumn sgc = (SimpleFieldInputGridColumn) column;
              FieldData data = sgc.getField().getDataCopy();
              FieldFormat format = sgc.getFormat();

              textEditor.setModel(data.buildFormatModel(format, sgc.isDefaultFormat()));
              return (textEditor);
            }
            break;
          }
        case 7:
          {
            FieldColumn column = columnModel.getColumn(row);

            if (column instanceof SimpleFieldInputGridColumn && column.getField() != null) {
              SimpleFieldInputGridColumn sgc = (SimpleFieldInputGridColumn) column;
              FieldData data = sgc.getField().getDataCopy();

              textEditor.setModel(data.buildPrecisionModel(sgc.getFormat()));
              return (textEditor);
            }
            break;
          }
        case 8:
          {
            FieldColumn column = columnModel.getColumn(row);

            if (column instanceof SimpleFieldInputGridColumn && column.getField() != null) {
              SimpleFieldInputGridColumn sgc = (SimpleFieldInputGridColumn) column;
              FieldData data = sgc.getField().getDataCopy();

              textEditor.setModel(data.buildTimeScaleModel(sgc.getFormat()));
              return (textEditor);
            }
            break;
          }
        case 10:
          {
            FieldColumn column = columnModel.getColumn(row);

            if (column instanceof SimpleFieldInputGridColumn && column.getField() != null) {
              SimpleFieldInputGridColumn sgc = (SimpleFieldInputGridColumn) column;
              FieldData data = sgc.getField().getDataCopy();
              // Offers only the status icon maps accepted by a StatusIconMapCriteria built from
              // the field's data. The column's current map is preselected through setValue3.
              ExtIterator iterator =
                  new CriteriaExtIterator(
                      sandbox.getStatusIconMapList().extendedIterator(), new StatusIconMapCriteria(data));

              StatusIconMap value = sgc.getFormat().getIconMap();

              textEditor.setModel(new IteratorListModel(iterator, true));
              textEditor.setValue3(value);
              return (textEditor);
            }
            break;
          }
        case 11:
          {
            FieldColumn column = columnModel.getColumn(row);

            if (column instanceof SimpleFieldInputGridColumn && column.getField() != null) {
              SimpleFieldInputGridColumn sgc = (SimpleFieldInputGridColumn) column;

              // The operator choices are the field data's operator model with the parent operator
              // removed. The column's resolved operator is preselected.
              DefaultComboBoxModel model =
                  sgc.getField().getFieldData().buildOperatorModel(null, false, true, false);

              model.removeElement(FieldDataOperator.getParentOperator());
              textEditor.setModel(model);

              FieldDataOperator operator = sgc.resolveOperator(false);

              textEditor.setValue3(operator);
              return (textEditor);
            }
            break;
          }
      }

      // Reached by the width setting and by format settings on rows with no simple column or no
      // field.
      return (super.getCellEditor(row, col, object));
    }

    public GridCellRenderer getCellRenderer(int row, int col, Object object) {
      switch (((Integer) visibleColumns.get(col)).intValue()) {
        case 0:
        case 5:
          return (comboRenderer);
        case 1:
          {
            int column = toColumnIndex(row);
            Field field = columnModel.getField(column);

            // Uses the same condition as getCellEditor, so a row that edits with a button is also
            // drawn with one.
            if (providers.length > 1
                && columnModel.getColumn(row) instanceof MultiFieldColumn) {
              return (new GridCellWithButtonRenderer(providerRenderer));
            } else {
              return (providerRenderer);
            }
          }
        case 3:
        case 4:
        case 9:
        case 12:
          return checkBoxRenderer;
        case 6:
        case 7:
        case 8:
        case 10:
        case 11:
          return (comboRenderer);
      }

      return (super.getCellRenderer(row, col, object));
    }

    /**
     * Maps the visible column to its logical id and returns that id's header text.
     */
    public Object getColumnHeaderValue(int column) {
      int col = ((Integer) visibleColumns.get(column)).intValue();

      if (column < 0 || column >= getNumColumns()) {
        return ("");
      } else {
        return (columnHeaders[col].text);
      }
    }

    /**
     * Extended grids give help for any visible column. Otherwise only ids 0 to 5 and 12 can be
     * visible, since bits 8 and 16 are off, and the switch covers each of them.
     */
    public HelpInfo getColumnHeaderHelpInfo(int column) {
      int col = ((Integer) visibleColumns.get(column)).intValue();

      if (extendedColumns) {
        if (column < 0 || column >= getNumColumns()) {
          return (null);
        } else {
          return (new HelpInfo(columnHeaders[col]));
        }
      } else {
        switch (col) {
          case 0:
            return (new HelpInfo(columnHeaders[col]));
          case 1:
            return (new HelpInfo(columnHeaders[col]));
          case 2:
            return (new HelpInfo(columnHeaders[col]));
          case 3:
            return (new HelpInfo(columnHeaders[col]));
          case 4:
            return (new HelpInfo(columnHeaders[col]));
          case 5:
            return (new HelpInfo(columnHeaders[col]));
          case 12:
            return new HelpInfo(columnHeaders[col]);
        }

        return (null);
      }
    }

    public Object getRowHeaderValue(int row) {
      return (null);
    }

    /**
     * Returns null for the blank append row, so callers must handle null.
     */
    public FieldColumn columnAt(int row) {
      if (row < getNumRows() - 1) {
        return (columnModel.getColumn(toColumnIndex(row)));
      } else {
        return (null);
      }
    }

    public Object getCellValue(int row, int col) {
      // The blank append row shows "" in every setting.
      if (row < getNumRows() - 1) {
        int column = toColumnIndex(row);

        switch (((Integer) visibleColumns.get(col)).intValue()) {
          case 0:
            return (providerFor(row));
          case 1:
            Field field = columnModel.getField(column);

            if (field != null) return (field.getName());
            else return ("");
          case 2:
            return (new Integer(columnModel.getColumnWidth(column)));
          case 3:
            return (new FieldBooleanData(sandbox, columnModel.isWrapRow(column)));
          case 4:
            return (new FieldBooleanData(sandbox, columnModel.isWrapColumn(column)));
          case 5:
            // The probe carries a real alignment code, so equals compares codes and finds the
            // stored entry.
            int n = alignments.indexOf(new Align("", columnModel.getAlignment(column)));

            return (alignments.get(n));
          case 6:
            // The format cell has a value only for fields whose data offers choices. A default
            // format is wrapped in FieldData.DefaultString so it shows differently from a format
            // chosen for the column.
            field = columnModel.getField(row);

            if (field != null && field.getDataCopy().getChoices() != null) {
              FieldFormat format;
              boolean isDefault;
              FieldColumn column1 = columnModel.getColumn(row);

              if (column1 instanceof SimpleFieldInputGridColumn) {
                SimpleFieldInputGridColumn sgc = (SimpleFieldInputGridColumn) column1;
                format = sgc.getFormat();
                isDefault = sgc.isDefaultFormat();
              } else {
                format = column1.getField().getDefaultFormat();
                isDefault = column1.getField().isFormatCloned();
              }

              if (format != null) if (isDefault)
                return (new FieldData.DefaultString(format.toString()));
              else return (format);
            }

            return ("");
          case 7:
            {
              FieldColumn column1 = columnModel.getColumn(row);

              if (column1.getField() != null) {
                if (column1 instanceof SimpleFieldInputGridColumn) {
                  SimpleFieldInputGridColumn sgc = (SimpleFieldInputGridColumn) column1;
                  return (
                      DefineFieldsPanel.formatFieldData(sgc.getField().getFieldData(), sgc.getFormat()));
                } else {
                  return (DefineFieldsPanel.formatField(columnModel.getField(row)));
                }
              }
            }
          case 8:
            {
              FieldColumn column1 = columnModel.getColumn(row);

              if (column1.getField() != null) {
                if (column1 instanceof SimpleFieldInputGridColumn) {
                  SimpleFieldInputGridColumn sgc = (SimpleFieldInputGridColumn) column1;

                  return (
                      DefineFieldsPanel.toFormatObject(sgc.getField().getFieldData(), sgc.getFormat()));
                } else {
                  return (DefineFieldsPanel.getFieldValueObject(columnModel.getField(row)));
                }
              }
              break;
            }
          case 9:
            break;
          case 10:
            FieldFormat format = null;
            FieldColumn column1 = columnModel.getColumn(row);

            // Simple columns use their own format and other columns use the field's default
            // format. The cell shows the icon map's name, or "" when there is none.
            if (column1 instanceof SimpleFieldInputGridColumn) {
              format = ((SimpleFieldInputGridColumn) column1).getFormat();
            } else if (column1.getField() != null) {
              format = column1.getField().getDefaultFormat();
            }

            if (format != null) {
              StatusIconMap iconMap = format.getIconMap();

              if (iconMap != null) {
                return (iconMap.getName());
              }
            }

            return ("");
          case 11:
            column1 = columnModel.getColumn(row);
            Field field2 = column1.getField();

            // The operator is shown only when the field's provider relation to selectedRow is -1,
            // the same test isCellEditable uses for this setting.
            if (isFieldDisabled(selectedRow, field2)) {
              if (column1 instanceof SimpleFieldInputGridColumn) {
                return (((SimpleFieldInputGridColumn) column1).resolveOperator(false));
              } else {
                return (field2.getDefaultOperator());
              }
            } else {
              return ("");
            }
          case 12:
            UseTimesheetDateRange cell = (UseTimesheetDateRange) columnAt(row);
            return new FieldBooleanData(sandbox, cell != null ? cell.getUseTimesheetDateRange() : false);
          default:
            return ("");
        }

        // hide zero value, shared by the fall-through columns
        FieldFormat format1 = null;
        // A simple column's format is used first, then the field's default format. With neither,
        // hide zero reads as false.
        FieldColumn column2 = columnModel.getColumn(row);

        if (column2 instanceof SimpleFieldInputGridColumn) {
          format1 = ((SimpleFieldInputGridColumn) column2).getFormat();
        } else if (column2.getField() != null) {
          format1 = column2.getField().getDefaultFormat();
        }

        return (new FieldBooleanData(sandbox, format1 != null ? format1.isHideZero() : false));
      } else {
        return ("");
      }
    }

    /**
     * True only when the sandbox reports relation -1 between the given plan index and the field's
     * provider id. A null field gives false.
     */
    public boolean isFieldDisabled(int iActivityPlanIndex, Field field) {
      if (field != null) {
        int nProviderType = field.getProviderId();

        return (
            ((Sandbox) sandbox).getProviderRelation(iActivityPlanIndex, nProviderType)
                == -1);
      }
      return (false);
    }

    /**
     * An edit on the blank row first inserts a null-field column and sets append. If the edit
     * changes nothing, that column is removed again at the end. deleteEmpty records that the
     * edited row had no field yet.
     */
    public boolean setCellValue(Object value, int row, int col) {
      boolean changed = false;
      boolean append = false;
      boolean deleteEmpty = false;

      if (value == null) {
        return (false);
      }

      int column = toColumnIndex(row);

      if (row >= getNumRows() - 1) {
        columnModel.insertColumn(column, (Field) null);
        append = true;
      } else {
        deleteEmpty = columnModel.getField(column) == null;
      }

      switch (((Integer) visibleColumns.get(col)).intValue()) {
        case 0:
          FieldListProvider provider;
          if (value instanceof FieldListProvider) {
            provider = (FieldListProvider) value;
          } else {
            provider =
                FieldSandboxUtilities.findProviderByName(
                    new ArrayExtIterator(providers), value.toString());
          }
          if (provider != null) {
            // Choosing the row's current provider again changes nothing in the model but still
            // counts as changed. Choosing a different one, or any provider on the append row, sets
            // the first field from that provider's iterator, and the edit is rejected when the
            // iterator is empty.
            FieldListProvider prev = providerFor(row);
            if (!append
                && prev != null
                && prev.getFieldDataProviderId() == provider.getFieldDataProviderId()) {
              changed = true;
            } else {
              int flags = 8207;

              if (providerIndexes != null) {
                flags = ((Integer) providerIndexMap.get(provider)).intValue();
              }

              ExtIterator iterator = provider.getFieldIterator(flags);

              iterator.rewind();
              if (iterator.hasNext()) {
                columnModel.setColumnField(row, (Field) iterator.next());
                changed = true;
              }
            }
          }
          invalidateRange(row, -1, row, -1);
          break;
        case 1:
          FieldListProvider provider2 = providerFor(row);
          int flags = 8207;

          if (providerIndexes != null) {
            flags = ((Integer) providerIndexMap.get(provider2)).intValue();
          }

          // The typed or chosen text is looked up by name in the row's provider, using the same
          // flags as the dropdown. An unknown name leaves the model unchanged.
          Field field = FieldSandboxUtilities.findFieldByName(
                  provider2.getFieldIterator(flags), value.toString());

          if (field != null) {
            changed = true;
            columnModel.setColumnField(column, field);

            if (append || deleteEmpty) {
              columnModel.moveColumn(column, columnModel.getPreferredWidth(field));
            }

            // For fields whose data type is neither 2 nor 12, setColumnHidden(false) is called.
            // isCellEditable allows the wrap-data setting only for types 2 and 12.
            if (field.getDataType() != 2
                && field.getDataType() != 12) {
              columnModel.setColumnHidden(column, false);
            }
          }

          invalidateRange(row, -1, row, -1);
          break;
        case 2:
          // A parse result above zero counts as success. The parsed value is clamped to at least 0
          // before it is passed on.
          if (integerData.parse(value.toString(), null) > 0) {
            changed = true;
            columnModel.moveColumn(column, Math.max(integerData.getIntValue(), 0));
          }
          break;
        case 3:
          if (booleanData.parse(value.toString(), null) > 0) {
            changed = true;
            columnModel.setColumnFrozen(column, booleanData.getValue());
          }
          break;
        case 4:
          if (booleanData.parse(value.toString(), null) > 0) {
            changed = true;
            columnModel.setColumnHidden(column, booleanData.getValue());
          }

          break;
        case 5:
          // The probe is built with -99, so equals matches the entry by label, ignoring case.
          // Unknown text gives -1 and leaves the model unchanged.
          int n = alignments.indexOf(new Align(value.toString(), -99));

          if (n >= 0) {
            changed = true;
            columnModel.setColumnSortOrder(column, ((Align) alignments.get(n)).getAlignment());
          }
          break;
        case 6:
          {
            FieldColumn column1 = columnModel.getColumn(row);

            if (column1 instanceof SimpleFieldInputGridColumn) {
              SimpleFieldInputGridColumn sgc = (SimpleFieldInputGridColumn) column1;

              // A chosen format takes over the old precision, time scale and hide-zero values. Any
              // other value, such as a default entry, sets the format to null.
              if (value instanceof FieldFormat) {
                FieldFormat fieldFormat = sgc.getFormat();
                int precision = fieldFormat.getPrecision();
                int scale = fieldFormat.getTimeScale();
                FieldFormat newFormat =
                    ((FieldFormat) value).withValues(precision, scale, fieldFormat.isHideZero());
                if (newFormat != null) {
                  newFormat.copyFrom(fieldFormat);
                }
                sgc.setFormat(newFormat);
              } else {
                sgc.setFormat((FieldFormat) (null));
              }

              // When bit 8 is set, ids 6 to 10 sit next to each other in visibleColumns. Each
              // format-group setting therefore invalidates the same five columns: col to col+4
              // here, col-1 to col+3 for precision, down to col-4 to col for the icon.
              invalidateRange(row, col, row, col + 4);
              changed = true;
            }
            break;
          }
        case 7:
          {
            FieldColumn column1 = columnModel.getColumn(row);

            if (column1 instanceof SimpleFieldInputGridColumn) {
              SimpleFieldInputGridColumn sgc = (SimpleFieldInputGridColumn) column1;
              FieldFormat format = sgc.getFormat();
              int precision = format.getPrecision();
              int scale = format.getTimeScale();

              if (value instanceof FieldFormat) {
                precision = ((FieldFormat) value).getPrecision();
              } else {
                // Precision comes from a chosen format, or from a time-mode index, or from the
                // field data's default format when the text starts with "<". Any other value keeps
                // the current precision.
                final int mode = FieldData.indexOfTimeMode(value);
                if (mode != -1) {
                  precision = mode;
                } else if (value.toString().startsWith("<")) {
                  final FieldData data = sgc.getField().getFieldData();
                  final FieldFormat defaultFormat = data.getDefaultFormat();
                  precision = defaultFormat.getPrecision();
                }
              }

              // A default format is replaced through withValues, while a format the column already
              // owns is changed in place with setValues. The same pattern appears in the
              // time-scale, hide-zero and icon settings.
              if (sgc.isDefaultFormat()) {
                sgc.setFormat(format.withValues(precision, scale, format.isHideZero()));
              } else {
                format.setValues(precision, scale);
              }

              invalidateRange(row, col - 1, row, col + 3);
              changed = true;
            }
            break;
          }
        case 8:
          {
            FieldColumn column1 = columnModel.getColumn(row);

            if (column1 instanceof SimpleFieldInputGridColumn) {
              SimpleFieldInputGridColumn sgc = (SimpleFieldInputGridColumn) column1;
              FieldFormat format = sgc.getFormat();
              int precision = format.getPrecision();
              int scale = format.getTimeScale();

              if (value instanceof FieldData.TimeScaleItem) {
                scale = ((FieldData.TimeScaleItem) value).getScale();
              }

              if (sgc.isDefaultFormat()) {
                sgc.setFormat(format.withValues(precision, scale, format.isHideZero()));
              } else {
                format.setValues(precision, scale);
              }

              invalidateRange(row, col - 2, row, col + 2);
              changed = true;
            }

            break;
          }
        case 9:
          {
            FieldColumn column1 = columnModel.getColumn(row);

            if (column1 instanceof SimpleFieldInputGridColumn) {
              boolean hideZero = false;

              // Any value that is not FieldBooleanData turns hide zero off.
              if (value instanceof FieldBooleanData) {
                hideZero = ((FieldBooleanData) value).getValue();
              }

              SimpleFieldInputGridColumn sgc = (SimpleFieldInputGridColumn) column1;
              FieldFormat format = sgc.getFormat();

              if (sgc.isDefaultFormat()) {
                format =
                    format.withValues(
                        format.getPrecision(), format.getTimeScale(), format.isHideZero());
                sgc.setFormat(format);
              }

              format.setHideZero(hideZero);
              invalidateRange(row, col - 3, row, col + 1);
              changed = true;
            }
            break;
          }
        case 10:
          {
            FieldColumn column1 = columnModel.getColumn(row);

            if (column1 instanceof SimpleFieldInputGridColumn) {
              SimpleFieldInputGridColumn sgc = (SimpleFieldInputGridColumn) column1;
              StatusIconMap iconMap = null;

              // Blank text clears the icon map. A named map is accepted only when its value's type
              // code equals the field's data type, and otherwise the format is left unchanged.
              if (value.toString().trim().length() == 0) {
                iconMap = null;
                changed = true;
              } else {
                iconMap =
                    (StatusIconMap)
                        sandbox.getStatusIconMapList().getByName(value.toString());
                changed =
                    iconMap != null
                        && iconMap.getValue().getTypeCode() == sgc.getField().getDataType();
              }

              if (changed) {
                FieldFormat format = sgc.getFormat();

                if (sgc.isDefaultFormat()) {
                  format =
                      format.withValues(
                          format.getPrecision(), format.getTimeScale(), format.isHideZero());
                  sgc.setFormat(format);
                }

                format.setIconMap(iconMap);
              }

              invalidateRange(row, col - 4, row, col);
            }

            break;
          }
        case 11:
          {
            FieldColumn column1 = columnModel.getColumn(row);

            if (column1 instanceof SimpleFieldInputGridColumn) {
              SimpleFieldInputGridColumn sgc = (SimpleFieldInputGridColumn) column1;
              if (value instanceof FieldDataOperator) {
                sgc.setOperator((FieldDataOperator) value);
                changed = true;
              }
            }

            break;
          }
        case 12:
          // This setting returns early, so the shared end-of-edit handling below does not run for
          // it. In particular, a rejected edit on the append row does not remove the column
          // inserted above.
          if (booleanData.parse(value.toString(), null) > 0) {
            UseTimesheetDateRange cell = (UseTimesheetDateRange) columnAt(row);
            if (cell != null) {
              cell.setUseTimesheetDateRange(booleanData.getValue());
              invalidateRange(row, -1, row, -1);
              return true;
            }
          }
          return false;
      }

      // When the edit changed nothing, the column inserted for the append row is removed again, so
      // a failed edit on the blank row leaves the model as it was.
      if (changed) {
        invalidateRange(row, -1, append ? -1 : row, -1);
      } else if (append) {
        columnModel.removeColumn(column);
      }

      return (changed);
    }

    public boolean isCellEditable(int row, int col) {
      switch (((Integer) visibleColumns.get(col)).intValue()) {
        case 3:
        case 5:
        case 12:
          // The wrap-title, alignment and date-range settings are editable on every row except the
          // blank append row.
          return (row < getNumRows() - 1);
        case 4:
          if (row < getNumRows() - 1) {
            Field field = columnModel.getField(toColumnIndex(row));

            // Wrap data is editable only for fields of data type 2 or 12. These are the same types
            // that setCellValue leaves hidden when a field is set.
            return (
                field != null
                    && (field.getDataType() == 2
                        || field.getDataType() == 12));
          } else {
            return (false);
          }
        case 6:
        case 9:
          {
            FieldColumn column = columnModel.getColumn(toColumnIndex(row));

            // Format and hide zero need a simple column whose field data offers choices. Precision
            // needs a non-zero decimal-places count, and time scale needs a non-zero scale kind.
            return (
                column instanceof SimpleFieldInputGridColumn
                    && column.getField() != null
                    && column.getField().getDataCopy().getChoices() != null);
          }
        case 7:
          {
            FieldColumn column = columnModel.getColumn(toColumnIndex(row));

            return (
                column instanceof SimpleFieldInputGridColumn
                    && column.getField() != null
                    && column
                            .getField()
                            .getFieldData()
                            .getDecimalPlaces(((SimpleFieldInputGridColumn) column).getFormat())
                        != 0);
          }
        case 8:
          {
            FieldColumn column = columnModel.getColumn(toColumnIndex(row));

            return (
                column instanceof SimpleFieldInputGridColumn
                    && column.getField() != null
                    && column
                            .getField()
                            .getFieldData()
                            .getScaleKind(((SimpleFieldInputGridColumn) column).getFormat())
                        != 0);
          }
        case 10:
          {
            FieldColumn column = columnModel.getColumn(toColumnIndex(row));

            // The icon setting is editable only when at least one status icon map matches the
            // field's data.
            if (column instanceof SimpleFieldInputGridColumn
                && column.getField() != null) {
              FieldData data = column.getField().getFieldData();
              ExtIterator iterator =
                  new CriteriaExtIterator(
                      sandbox.getStatusIconMapList().extendedIterator(), new StatusIconMapCriteria(data));

              iterator.rewind();

              return (iterator.hasNext());
            } else {
              return (false);
            }
          }
        case 11:
          {
            FieldColumn column = columnModel.getColumn(toColumnIndex(row));

            return (
                column instanceof SimpleFieldInputGridColumn
                    && column.getField() != null
                    && isFieldDisabled(selectedRow, column.getField()));
          }
        case 1:
          {
            // A model that implements UnchangeableFieldProvider can lock the field of chosen
            // columns. The blank row always stays editable so that new columns can be added.
            if (columnModel instanceof FieldGridColumnModel.UnchangeableFieldProvider
                && row < getNumRows() - 1) {
              FieldGridColumnModel.UnchangeableFieldProvider fieldProvider =
                  (FieldGridColumnModel.UnchangeableFieldProvider) columnModel;
              return !fieldProvider.isUnchangeable(toColumnIndex(row));
            } else {
              return true;
            }
          }
      }

      return (true);
    }

    /**
     * Returning false means clearing a range never changes the model. Delete goes through
     * clearSelectedCells instead.
     */
    public boolean clear(int start, int end) {
      return (false);
    }

    private void clearSelectedFields() {
      int[] rows = getSelectedRows(true);

      // Only the fields are replaced, so column positions stay fixed while the paste inserts new
      // columns.
      for (int i = 0; i < rows.length; i++)
        columnModel.setColumnField(toColumnIndex(rows[i]), placeholderField);
    }

    private void removePlaceholders() {
      // Compares by identity, so only columns marked by clearSelectedFields are removed.
      for (int i = columnModel.getFieldCount() - 1; i >= 0; i--)
        if (columnModel.getField(i) == placeholderField) columnModel.removeColumn(i);
    }

    public void deleteSelectedRows() {
      // An editor left open on a deleted row would write its field back into the row that follows.
      cancelEditing();
      // col holds the lowest row removed so far and starts at the blank append row. A row is
      // removed only when it lies below that bound, so the blank row and rows already removed
      // through overlapping ranges are skipped.
      int col = getNumRows() - 1;
      ExtIterator iter = getSelectionRanges(true);

      // Ranges are walked from last to first, and each range from its bottom row up, so a removal
      // never shifts a row still waiting to be removed. For example, with 5 rows and rows 2 to 4
      // selected, row 4 is skipped (the blank row), then rows 3 and 2 are removed.
      iter.moveToEnd();

      while (iter.hasPrevious()) {
        Rectangle range = (Rectangle) iter.previous();
        // Only ranges with x == -1 are handled, which these loops treat as whole selected rows.
        if (range.x == -1) {
          int row = range.y + range.height - 1;
          for (int i = 0; i < range.height; i++) {
            if (row >= 0 && row < col) {
              columnModel.removeColumn(toColumnIndex(row));
              col = row;
            }
            row--;
          }
        }
      }

      repaint();
    }

    /** The delete key removes the selected rows (columns of the edited model) instead of clearing cells. */
    @Override
    public boolean clearSelectedCells() {
      deleteSelectedRows();
      return true;
    }

    @Override
    public boolean addFieldDataToTransfer(GridTransferData data) {
      boolean dataAdded = false;
      // The selected columns are gathered into a new model in top-down order. lastRow skips any
      // row already added from an earlier range.
      DefaultFieldGridColumnModel cm = new DefaultFieldGridColumnModel();
      int lastRow = -1;
      ExtIterator iter = getSelectionRanges(true);

      for (iter.rewind(); iter.hasNext(); ) {
        Rectangle range = (Rectangle) iter.next();
        if (range.x == -1) {
          int row = range.y;
          for (int i = 0; i < range.height; i++) {
            if (row >= 0 && row > lastRow) {
              cm.addColumn(columnModel.getColumn(row));
              lastRow = row;
            }
            row++;
          }
        }
      }

      // The temporary model is serialized into a byte array under this grid's column flavor. Any
      // failure while writing leaves dataAdded false, and the superclass's own data is still
      // added.
      if (cm.getFieldCount() > 0) {
        try {
          BlobOutputStream out = new BlobOutputStream(100);

          out.writeObject(cm);
          data.addItem(getColumnDataFlavor(), out.getBytes());
          dataAdded = true;
        } catch (Exception exception) {
        }
      }

      return (super.addFieldDataToTransfer(data) || dataAdded);
    }

    @Override
    public boolean importFieldData(
        Transferable transferable, Point position, boolean overWrite, DataFlavor flavor) {
      DataFlavor columnFlavor = getColumnDataFlavor();

      if (canImportFlavor(transferable, flavor, columnFlavor)) {
        // The target row is the drop position, or the selected row when there is none. Negative
        // rows and Integer.MAX_VALUE are not accepted.
        int row = position != null ? rowAt(position) : getSelectedRow();

        if (row >= 0 && row != Integer.MAX_VALUE) {
          try {
            byte[] data = (byte[]) transferable.getTransferData(columnFlavor);
            BlobInputStream in = new BlobInputStream(data);
            DefaultFieldGridColumnModel cm = (DefaultFieldGridColumnModel) in.readObject();

            try {
              in.close();
            } catch (Throwable throwable) {
            }

            // Pasted columns are pruned against this sandbox before they are inserted.
            cm.pruneBySandbox(sandbox);

            // An overwriting paste marks the selected columns, inserts the pasted ones at the row,
            // then removes the marked ones, so the new columns take their place.
            if (overWrite) {
              clearSelectedFields();
            }

            columnModel.insertColumns(row, cm);

            if (overWrite) {
              removePlaceholders();
            }

            repaint();

            return (true);
          } catch (ClassNotFoundException exception) {
          } catch (UnsupportedFlavorException exception) {
          } catch (IOException exception) {
          }
        }
      }

      // Reached when the flavor does not match, the row is not accepted, or reading the data
      // fails. The superclass import then gets its chance.
      return (super.importFieldData(transferable, position, overWrite, flavor));
    }

    /**
     * Makes drag and paste accept this grid's column flavor. The flavor is computed once, from the
     * providers held when the handler is built.
     */
    class FieldColumnHandler extends GridTransferHandler {
      private DataFlavor flavor;

      public FieldColumnHandler(Grid grid) {
        super(grid);
        flavor = FieldGridColumnModelGrid.this.getColumnDataFlavor();
      }

      @Override
      public int hasStringFlavor(JComponent component, DataFlavor flavors[]) {
        // A matching flavor returns 2 to the transfer handler. Other flavors are handled by the
        // superclass.
        for (int i = 0; i < flavors.length; i++)
          if (flavor.equals(flavors[i])) return (2);

        return (super.hasStringFlavor(component, flavors));
      }
    }

    /**
     * Field editor with a button for a MultiFieldColumn row. The button opens
     * FieldsByCategoryEditDialog on that column.
     */
    class FieldWithButtonEditor extends GridCellWithButtonEditor implements ActionListener {
      public DefaultFieldGridColumnModel columnModel;
      public int columnIndex;

      public FieldWithButtonEditor(
          GridCellComboBoxEditor editor, DefaultFieldGridColumnModel columnModel, int columnIndex) {
        super(editor);

        this.columnModel = columnModel;
        this.columnIndex = columnIndex;
        getButton().addActionListener(this);
      }

      public void actionPerformed(ActionEvent event) {
        MultiFieldColumn column = (MultiFieldColumn) columnModel.getColumn(columnIndex);
        FieldListProvider providers[];

        // The dialog's first provider list comes from the model when it implements
        // RowFLPsProvider, and from this grid otherwise. The grid's own providers and flags are
        // always passed as well.
        if (columnModel instanceof FieldsByCategoryEditDialog.RowFLPsProvider) {
          providers = ((FieldsByCategoryEditDialog.RowFLPsProvider) columnModel).getProviders();
        } else {
          providers = FieldGridColumnModelGrid.this.providers;
        }

        FieldsByCategoryEditDialog dialog =
            new FieldsByCategoryEditDialog(
                FieldGridColumnModelGrid.this.sandbox,
                providers,
                FieldGridColumnModelGrid.this.providers,
                FieldGridColumnModelGrid.this.providerIndexes,
                column);

        // Only an accepted dialog replaces the column and stops editing. finishEditing runs either
        // way.
        if (dialog.getFieldData()) {
          columnModel.setColumn(columnIndex, dialog.getColumn());
          stopEditing();
          FieldGridColumnModelGrid.this.repaint();
        }

        finishEditing();
      }
    }
  }

  /**
   * Combo model of Integers 0 to size-1, created on demand. The listener methods do nothing, so
   * registered listeners never hear of changes, and the panel installs a new model whenever the
   * size or selection must change.
   */
  private static class FixedColumnsModel extends AbstractListModel implements ComboBoxModel {
    public static final long serialVersionUID = 8713324971758636409L;
    private Object selectedItem;
    private int size;

    public FixedColumnsModel(int index, int size) {
      this.size = size;

      setSelectedItem(new Integer(index));
      // No listeners are ever kept, so this notification reaches nobody.
      fireContentsChanged(this, 0, size);
    }

    public Object getSelectedItem() {
      return (selectedItem);
    }

    public void setSelectedItem(Object object) {
      selectedItem = object;
    }

    public Object getElementAt(int index) {
      return (new Integer(index));
    }

    public int getSize() {
      return (size);
    }

    public void addListDataListener(ListDataListener listener) {}

    public void removeListDataListener(ListDataListener listener) {}
  }
}
