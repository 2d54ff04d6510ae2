/*
 * Edits a filter as a list of rows, each holding a connector, a left operand, a comparator and a
 * right operand, shown in a four-column grid. The inner grid is its own data model: it reads and
 * writes the shared `rows` list and shows one extra blank row at the end, and filling that row's
 * field cell adds a new row. Toolbar actions insert rows, delete selected rows and narrow the
 * fields offered in the grid through `grid.filterCriteria`. `apply` joins the rows into expression
 * text with `buildExpression` and parses it into the edited filter field; in `advanced` mode it
 * also validates the fields and asks about SQL type mismatches. The `advanced` flag also picks the
 * field criteria and the comparator list the grid offers.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldSetList;
import com.selsaza.psnext.fieldengine.FieldUnitData;
import com.selsaza.psnext.fieldengine.FieldWorkScheduleData;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.OperatorField;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.spreadsheet.SolutionGridCellComboBoxEditor;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * A JPanel containing a grid and buttons for editing the rows of a filter
 */
public class FilterRowPanel extends JPanel {
  /**
   * Shared by all instances; it supplies the column headers, action labels, tooltips and the error
   * and warning messages used below.
   */
  public static ResourceBundle resources = ExtResourceBundle.forBaseName("projectplanner.FilterRowPanel");

  /**
   * This class defines the ids of controls in the grid, used for help.
   */
  public static class HelpIds {
    /**
     * Holds one help id for each grid column. The panel stores an instance through `setHelpIds`.
     */
    public String andOrId;
    public String fieldId;
    public String testId;
    public String valueId;

    /**
     * Constructor that uses default ids
     */
    public HelpIds() {
      // Delegates to the four-argument constructor with the ids of the edit-filter dialog's row
      // entry columns.
      this("fldFields.tabFilters.dlgEditFilter.tabRowEntry.AndOr",
           "fldFields.tabFilters.dlgEditFilter.tabRowEntry.Field",
           "fldFields.tabFilters.dlgEditFilter.tabRowEntry.Test",
           "fldFields.tabFilters.dlgEditFilter.tabRowEntry.Value");
    }

    /**
     * Constructor that allows custom ids
     */
    public HelpIds(String andOr, String field, String test, String value) {
      andOrId=andOr;
      fieldId=field;
      testId=test;
      valueId=value;
    }
  }

  /**
   * Indexed by column number 0 to 3, matching `getNumColumns`; `getColumnHeaderValue` and
   * `getColumnHeaderHelpInfo` bounds-check before indexing it.
   */
  private static final GridColHeaderInfo columnHeaders[] = new GridColHeaderInfo[4];
  static {
    columnHeaders[0] = new GridColHeaderInfo(resources,"And_Or");
    columnHeaders[1] = new GridColHeaderInfo(resources,"Field");
    columnHeaders[2] = new GridColHeaderInfo(resources,"Test");
    columnHeaders[3] = new GridColHeaderInfo(resources,"Value");
  }

  /**
   * Cast to `Sandbox` in several places, including the constructor of `RightFieldComboBoxEditor`,
   * which runs while the grid is built.
   */
  public  FieldSandbox sandbox;
  public  FieldListProvider fieldListProvider;
  /**
   * Target of `apply`: it receives the parsed expression, or it is cleared when an empty filter is
   * allowed.
   */
  private FilterField filterField;
  /**
   * List of `FilterField.Row` objects shared with the grid, which shows and edits these rows
   * directly.
   */
  public  LinkedNodeList rows;
  private FilterRowGrid grid;

  public JPanel bottomPanel = new JPanel();
  public GridLayout gridLayout = new GridLayout();
  public ExtJButton deleteButton;
  public ExtJButton insertButton;
  public ExtJButton filterButton;
  public JPanel placeholderPanel = new JPanel();
  public ExtJToolBar toolBar = new ExtJToolBar();

  public HelpIds helpIds;

  /**
   * When set, the grid offers exposed fields and the short comparator list, and `apply` also
   * validates fields and checks SQL compatibility. The grid constructor runs while this is still
   * false, but the field editor rebuilds its model on every edit, so later changes still take
   * effect.
   */
  public boolean advanced;
  /**
   * When true, `apply` treats an empty expression (no rows) as clearing the filter instead of
   * parsing it.
   */
  public boolean allowEmpty;
  
  
  public FilterRowPanel(FieldSandbox fieldSandbox, FieldListProvider provider, FilterField f, LinkedNodeList r) {
    sandbox=fieldSandbox;
    filterField = f;
    fieldListProvider = provider;
    rows=r;
    allowEmpty = false;
    // The grid must exist before `buildLayout`, which writes `grid.filterCriteria` and adds the
    // grid to the layout.
    grid = new FilterRowGrid();
    try {
      buildLayout();
    } catch(Exception ex) {
      // A failure while building the layout is reported here and not rethrown, so construction
      // still finishes.
      ErrorProcessing.handleException(ex,"Initialization error in FilterRowPanel");
    }
    setHelpIds(new HelpIds());
    setPreferredSize(Util.createDimension(50,10));
  }

  /**
   * Only swaps the list reference; the grid is not refreshed here.
   */
  public void setRows(LinkedNodeList r) {
    rows=r;
  }

  public void setAllowEmpty(boolean flag) {
    allowEmpty=flag;
  }

  /**
   * Sets the ids of controls in this panel, used for help.
   */
  public void setHelpIds(HelpIds ids) {
    helpIds=ids;
  }

  private void buildLayout() throws Exception {
    insertButton= new ExtJButton(new InsertAction());
    deleteButton= new ExtJButton(new DeleteAction());
    filterButton= new ExtJButton(new FilterAction());

    // Preloads the workspace field criteria, so an existing restriction shows at once as the
    // filter-on icon with the criteria text as its tooltip.
    if (sandbox!=null) {
        FieldSetList fList = ((Sandbox) sandbox).getFieldSetList();
        grid.filterCriteria = fList.getWorkspaceCriteria((Sandbox)sandbox);
        if (grid.filterCriteria!=null) {
            filterButton.setIcon(FieldSetList.filterOnIcon);
            filterButton.setToolTipText(grid.filterCriteria.toString());
        }
    }

    toolBar.setRequestFocusEnabled(false);
    toolBar.setBorderPainted(false);
    toolBar.setFloatable(false);
    toolBar.add(insertButton);
    toolBar.add(deleteButton);
    toolBar.add(filterButton);

    setBorder(new EmptyBorder(6,6,6,6));
    setLayout(new ExtGridBagLayout());

    bottomPanel.setLayout(gridLayout);
    gridLayout.setHgap(12);

    // The grid sits in layout row 1 and takes all extra space; the toolbar spans row 0 and the
    // bottom panel is right-aligned in row 2.
    add(grid, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));

    add(bottomPanel, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
      GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

    add(toolBar, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Disables editing operations on the grid.
   *
   * @see  #enableEditing
   * @see  FilterRowGrid#setReadOnly
   */
  public void disableEditing() {
    // Read-only makes `isCellEditable` return false for every cell.
    grid.setReadOnly(true);
    insertButton.setEnabled(false);
    deleteButton.setEnabled(false);
    filterButton.setEnabled(false);
  }

  /**
   * Enables editing operations on the grid.
   *
   * @see  #disableEditing
   * @see  FilterRowGrid#setReadOnly
   */
  public void enableEditing() {
    grid.setReadOnly(false);
    insertButton.setEnabled(true);
    deleteButton.setEnabled(true);
    filterButton.setEnabled(true);
  }

  /**
   * Returns the localized title of this panel.
   */
  @Override
  public String toString() {
    return resources.getString("Rows");
  }

  /**
   * Returns the expression that would be generated by applying the current
   * filter setting.<p>
   *
   * The method returns <b>null</b> when no filter expression can be generated
   * from the current filter setting.
   */
  public String buildExpression() {
    String rc;

    // `stopEditing` is called first so a pending cell edit is committed into `rows`; if it reports
    // failure, no expression is built.
    if (grid.stopEditing()) {
      StringBuffer b = new StringBuffer(40);
      int s = rows.size();
      for (int i=0;i<s;i++) {
        FilterField.Row tr = (FilterField.Row)rows.get(i);

        // The first row's connector is never written, matching the grid, where cell (0,0) is blank
        // and not editable.
        if (i>0) {
          b.append(' ');
          b.append(ExpressionField.textOf(sandbox,tr.connector));
          b.append(' ');
        }

        // Each row is wrapped in parentheses. For example, rows (A, =, 1) and (or, B, >, 2) yield
        // "(A = 1) or (B > 2)" if `textOf` renders the parts that way. With no rows the result is
        // an empty string.
        b.append('(');
        b.append(ExpressionField.textOf(sandbox,tr.operand));
        b.append(' ');
        b.append(ExpressionField.textOf(sandbox,tr.comparator));
        b.append(' ');
        b.append(ExpressionField.textOf(sandbox,tr.rightOperand));
        b.append(')');
      }
      rc = b.toString();
    }
    else {
      rc = null;
    }

    return rc;
  }

  /**
   * Asks the user about each row whose operand has SQL data that is not compatible with the right
   * operand's SQL data. The first answer other than 0 returns false, and later rows are not
   * checked.
   */
  public boolean confirmSqlWarnings() {

    int s = rows.size();
    for (int i=0;i<s;i++) {
      FilterField.Row tr = (FilterField.Row)rows.get(i);

      // Obtain SQL compatible type information about the left operand
      //
      FieldData left = tr.operand.getSqlData();
      if (left!=null) {

        // Obtain SQL compatible type information about the right operand,
        // using the referenced field of grouped operators.
        //
        Field rightField = tr.rightOperand;
        // For a grouped operator on the right, the SQL type comes from its referenced field and
        // not from the operator itself.
        if (rightField instanceof OperatorField && ((OperatorField)rightField).getOperator().isGrouped()) {
          rightField = ((OperatorField)rightField).getReferenceField();
        }
        FieldData right = (rightField != null)? rightField.getSqlData() : null;
        if (!left.isCompatibleWith(right)) {
          int o = MessageDialog.confirm(MessageFormat.format(resources.getString("BadSQLWarningMsg"),
                                                       tr.operand, left.getSqlTypeName(),
                                                       tr.rightOperand, right.getSqlTypeName()),
                                  resources.getString("BadSQLWarningTitle"));
          if (o!=0)
            return false;
        }
      }
    }

    return true;
  }

  /**
   * Applies the filter setting in the grid to the filter field being edited.
   * Returns true if the operation succeeds, false otherwise.
   */
  public boolean apply() {
    // A null expression means an edit could not be committed, so the method returns false.
    String expression = buildExpression();
    if (expression!=null) {
      // An empty expression is only accepted when `allowEmpty` is set; otherwise it goes to
      // `tryParse` like any other text.
      if (expression.length()==0 && allowEmpty) {
        filterField.clearFields();
        return true;
      }
      else if (filterField.tryParse(sandbox,fieldListProvider,expression)) {
        // In basic mode a successful parse is enough. Advanced mode also needs `validateFields`
        // and the user's confirmation of any SQL warnings.
        if (!advanced)
          return true;

        if (filterField.validateFields(fieldListProvider.getFieldDataProviderId(),false))
          if (confirmSqlWarnings())
            return true;
      }
    }
    return false;
  }

  /**
   * Enables or disables the panel and all its children.
   *
   */
  @Override
  public void setEnabled(boolean e) {
    // Passes the flag on to the grid and all three toolbar buttons.
    super.setEnabled(e);
    grid.setEnabled(e);
    deleteButton.setEnabled(e);
    insertButton.setEnabled(e);
    filterButton.setEnabled(e);
  }

  /**
   * Internal class implementing the action for deleting rows in the filter
   * row table. This class is derived from ExtAction to get the icon loaded
   * at the action level.
   */
  private class DeleteAction extends ExtAction {
    public DeleteAction() {
      super(resources,"Delete", ImageUtil.getIcon("delete.png"));
      setPrimaryText("tbactionDeleteRowDialog"); // no locale specific value
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The last grid row is the blank input row, which has no entry in `rows`, so `lastRow`
      // starts at `rows.size()`.
      int lastRow = grid.getNumRows();
      --lastRow; // do not delete auto row

      // Ranges are walked from the last one back to the first, and only ranges whose `x` is -1 are
      // processed.
      ExtIterator i = grid.getSelectedRanges(true);
      for (i.toEnd();i.hasPrevious();) {
        Rectangle r = (Rectangle)i.previous();
        if (r.x == -1) {

          int line = r.y+r.height-1;
          int rCount = r.height;
          for (int c=0;c<rCount;c++) {
            if (line>=0 && line<lastRow) {
              rows.remove(line);
              lastRow = line;
            }
            --line;
          }

        }
      }
      // Refreshes the whole grid, because the row count may have changed.
      grid.refreshCells(-1,-1,-1,-1);
    }
  }

  /**
   * Internal class implementing the action for inserting rows in the filter
   * row table. This class is derived from ExtAction to get the icon loaded
   * at the action level.
   */
  private class InsertAction extends ExtAction {
    public InsertAction() {
      super(resources,"Insert",ImageUtil.getIcon("insertbefore.png"));
      setPrimaryText("tbactionInsertRowBeforeDialog"); // no locale specific value
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The new row's operand is the first field of type 8203 from the provider, and that same
      // field is used as its right operand.
      FilterField.Row tr = new FilterField.Row(sandbox);
      ExtIterator i = fieldListProvider.getFieldsOfType(8203);
      i.toStart();
      tr.operand = (Field)i.next();
      tr.rightOperand = tr.operand;

      // The row goes before the current row, or at index 0 when there is none. When the current
      // row is the blank input row, the index equals `rows.size()`, so the row is appended.
      int rowIndex = grid.getCurrentRow();
      if (rowIndex==-1)
        rowIndex=0;
      rows.add(rowIndex,tr);
      grid.refreshCells(-1,-1,-1,-1);
    }
  }

  /**
   * Shows a popup menu where the user can select a criteria restricting
   * the fields offered in the table.
   */
  private class FilterAction extends ExtAction {

    public FilterAction() {
      super(resources,"Filter","Filter_Tip",FieldSetList.filterIcon);
      setPrimaryText("tbactionFieldFilterDialog"); // no locale specific value
    }

    /**
     * Shows a popup menu where the user can select a criteria restricting
     * the fields offered in the table.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        // A `Criteria` source becomes the grid's field restriction and sets the filter-on icon
        // with the criteria text as tooltip. Any other source removes the restriction. Existing
        // rows are not changed; only the fields offered the next time the field column is edited
        // are affected.
        ActionListener listener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    if (evt.getSource() instanceof Criteria) {
                        filterButton.setIcon(FieldSetList.filterOnIcon);
                        grid.filterCriteria = (Criteria)evt.getSource();
                        filterButton.setToolTipText(evt.getSource().toString());
                    }
                    else {
                        filterButton.setIcon(FieldSetList.filterIcon);
                        grid.filterCriteria = null;
                        filterButton.setToolTipText(resources.getString("Filter_Tip"));
                    }
                }
            };
        ((Sandbox)sandbox).getFieldSetList().showPopupMenu(filterButton, listener, grid.filterCriteria, 8239);
    }    
  }  
  
  
  /**
   * Grid that is its own `GridDataModel`. Grid rows 0 to `rows.size()-1` map to `rows`, and the
   * final grid row is the blank row used to add new rows.
   */
  class FilterRowGrid extends PopupMenuGrid implements GridDataModel {
    private Vector andOrItems;
    private GridCellComboBoxEditor andOrEditor;
    private GridCellComboBoxEditor fieldEditor;
    private Vector testItems;
    private DefaultComboBoxModel testModel;
    private DefaultComboBoxModel shortTestModel;
    private GridCellComboBoxEditor testEditor;
    private RightFieldComboBoxEditor valueEditor;

    private GridCellRenderer defaultRenderer;
    private GridCellComboBoxRenderer comboRenderer;

    /**
     * `fieldTypeCriteria` limits fields to type 8207, and `exposedCriteria` wraps it.
     * `filterCriteria`, when not null, is applied on top of either one in `getFilteredFields`.
     */
    public Criteria fieldTypeCriteria, exposedCriteria, filterCriteria;
    
    private boolean readOnly;

    public FilterRowGrid() {
      super(null,null,null,false,true);

      fieldTypeCriteria = new DefaultFieldListProvider.FieldTypeCriteria(8207);
      exposedCriteria = new DefaultFieldListProvider.ExposedFieldCriteria(fieldTypeCriteria);
      filterCriteria = null;

      setGridName("gridFilterRow");
      
      setDataModel((GridDataModel)this);
      defaultRenderer = new GridCellComboBoxRenderer();
      comboRenderer = new GridCellComboBoxRenderer();

      andOrItems = new Vector();
      // `findOperator` matches typed connector text against these operators when column 0 is set.
      for (int i=0;i<FilterField.connectorOperators.length;i++) {
        andOrItems.add(FieldDataOperator.getOperator(FilterField.connectorOperators[i]));
      }
      andOrEditor = new GridCellComboBoxEditor(new DefaultComboBoxModel(andOrItems));

      fieldEditor = new GridCellComboBoxEditor(new IteratorListModel(getFilteredFields(),false));

      testItems = new Vector();

      // `testItems` receives every comparator, while `shortTestModel` receives only the first
      // `shortComparatorCount`. For example, with a count of 3 out of 8 comparators, the short
      // model offers 3 and the full list 8. Column 2 parses input against the full `testItems` in
      // both modes.
      shortTestModel = new DefaultComboBoxModel<FieldDataOperator>();
      for (int i=0;i<FilterField.shortComparatorCount;i++) {
        testItems.add(FieldDataOperator.getOperator(FilterField.comparatorOperators[i]));
        shortTestModel.addElement(FieldDataOperator.getOperator(FilterField.comparatorOperators[i]));
      }

      for (int i=FilterField.shortComparatorCount;i<FilterField.comparatorOperators.length;i++) {
        testItems.add(FieldDataOperator.getOperator(FilterField.comparatorOperators[i]));
      }
      testModel = new DefaultComboBoxModel(testItems);
      testEditor = new GridCellComboBoxEditor(testModel);
      valueEditor = new RightFieldComboBoxEditor();

      setSelectionMode(2);

      setReadOnly(false);

      // Allow deleting in this grid using the KeyStroke
      //
      Action a  = new DeleteAction();
      Object aO = a.getValue(Action.NAME);

      getGridComponent().getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0), aO);

      getGridComponent().getActionMap().put(aO, a);
    }

    public boolean isReadOnly() {
      return readOnly;
    }

    public void setReadOnly(boolean flag) {
      readOnly = flag;
    }

    @Override
    public int getNumRows() {
      // One more than the row count, for the blank input row: 2 filter rows give 3 grid rows. A
      // null list gives 0.
      return (rows!=null)?(rows.size()+1):0;
    }

    @Override
    public int getNumColumns() {
      return 4;
    }

    @Override
    public GridCellEditor getCellEditor(int r, int c, Object v) {
      switch (c) {
        case 0:
          return andOrEditor;
        case 1:
          // The field model is rebuilt on every edit, so changes to `advanced` or `filterCriteria`
          // take effect without rebuilding the grid.
          fieldEditor.setModel(new IteratorListModel(getFilteredFields(),false));
          return fieldEditor;
        case 2:
          testEditor.setModel(advanced?shortTestModel:testModel);
          return testEditor;
        case 3:
          return valueEditor;
       default:
    	  return super.getCellEditor(r,c,v);
      }
    }

    @Override
    public GridCellRenderer getCellRenderer(int r, int c, Object v) {
      switch (c) {
        case 1:
          return comboRenderer;
        case 3:
          return comboRenderer;
        default:
          return defaultRenderer;
      }
    }

    @Override
    public Object getColumnHeaderValue(int c) {
      // Columns outside 0 to 3 get an empty header.
      return (c>=0 && c<getNumColumns())?FilterRowPanel.columnHeaders[c].text:"";
    }

    @Override
    public HelpInfo getColumnHeaderHelpInfo(int c) {
      return (c>=0 && c<getNumColumns())?
             new HelpInfo(FilterRowPanel.columnHeaders[c]):null;
    }

    @Override
    public Object getRowHeaderValue(int r) {
      return null;
    }

    @Override
    public Object getCellValue(int r, int c) {
      // The blank input row and the first row's connector cell show an empty string.
      if (r<getNumRows()-1) {
        FilterField.Row tr = (FilterField.Row)rows.get(r);
        if (tr!=null) {
          switch (c) {
            case 0:
              if (r!=0 || c!=0)
                return tr.connector.getName();
              break;
            case 1:
              return tr.operand.getName();
            case 2:
              return tr.comparator.getName();
            case 3:
              // The value column uses expression text, so constants and operators appear as they
              // would in `buildExpression`.
              return ExpressionField.textOf(sandbox,tr.rightOperand);
            default:
              break;
          }
        }
      }

      return "";
    }

    /**
     * Returns the first operator whose display name equals `v`, ignoring case, or null when none
     * matches.
     */
    private FieldDataOperator findOperator(Vector d, String v) {
      for (int i=0;i<d.size();i++) {
        FieldDataOperator op = (FieldDataOperator)d.elementAt(i);
        if (op.getDisplayName().equalsIgnoreCase(v))
          return op;
      }

      return null;
    }

    private boolean matchesRow(Field operand,
                               Field comparator,
                               Field rightOperand) {

      // Checks a candidate row by parsing "operand comparator right" with a scratch `FilterField`,
      // the same text form `buildExpression` writes for a row without the parentheses. Nothing in
      // `rows` is touched.
      FilterField t = new FilterField(sandbox,
                                      fieldListProvider.getFieldDataProviderId(),
                                      -1,
                                      4,
                                      FieldDataOperator.getParentOperator());

      String s = ExpressionField.textOf(sandbox,operand)+' ';
      s += ExpressionField.textOf(sandbox,comparator)+' ';
      s += ExpressionField.textOf(sandbox,rightOperand);
      return t.tryParse(sandbox,fieldListProvider,s);
    }

    @Override
    public boolean setCellValue(Object item, int r, int c) {
      boolean rc=false;
      boolean addedRow = false;
      FilterField.Row tr;

      // A null item changes nothing and returns false.
      if (item!=null) {

        // Editing the blank input row first appends a row whose operand and right operand are the
        // first field of type 8235. The row is removed again if the edit fails.
        if (r>=getNumRows()-1) {
          tr = new FilterField.Row(sandbox);
          ExtIterator i = fieldListProvider.getFieldsOfType(8235);
          i.toStart();
          tr.operand = tr.rightOperand = (Field)i.next();
          rows.add(r,tr);
          addedRow = true;
        }
        else {
          tr = (FilterField.Row)rows.get(r);
        }

        switch (c) {
          case 0:
            {
              FieldDataOperator op = findOperator(andOrItems,item.toString());
              if (op!=null) {
                tr.connector = new OperatorField(sandbox,op);
                rc = true;
              }
              else {
                MessageDialog.showError(resources,"Bad_And_Or_value");
              }
            }
            break;
          case 1:
            {
              // Try Field first, then String
              //
              Field rF = null;
              // A `Field` item is used directly; any other item is looked up by its text among the
              // provider's fields.
              if (item instanceof Field) {
                rF = (Field)item;
              }
              else {
                String f = item.toString();
                rF = FieldSandboxUtilities.findProviderFieldByName(fieldListProvider,f);
              }

              if (rF!=null) {
                Field         rO = tr.rightOperand;
                OperatorField rC = tr.comparator;

                // Pick a default comparator or value according to the
                // data type of the selected field
                //
                if (rF.getDataType()==12) {
                  rC = new OperatorField(sandbox,FieldDataOperator.getOperator(12));
                }
                else if (rF.getDataType()==13) {
                  rO = new ConstantField(new FieldWorkScheduleData(sandbox,sandbox.getWorkScheduleList().getDefaultSchedule()));
                }
                else {
                  rO = new ConstantField(rF.getDataCopy());
                }

                rc = matchesRow(rF,rC,rO);

                // Fall back to operator 7 when the matching fails with the
                // previous comparator
                //
                if (!rc) {
                  // Retried with operator 7 before giving up, keeping the value chosen above.
                  rC = new OperatorField(sandbox,FieldDataOperator.getOperator(7));

                  rc = matchesRow(rF,rC,rO);
                }

                // Operand, comparator and value are committed together only when the row parses.
                // Otherwise the row is left as it was and no message is shown.
                if (rc) {
                  tr.operand = rF;
                  tr.comparator = rC;
                  tr.rightOperand = rO;
                }
              }
              else {
                MessageDialog.showError(resources,"Unknown_field");
              }
            }
            break;
          case 2:
            {
              // The full comparator list is searched even in advanced mode, where the drop-down
              // shows the short list.
              FieldDataOperator op = findOperator(testItems,item.toString());
              if (op!=null) {
                OperatorField oF = new OperatorField(sandbox,op);
                rc = matchesRow(tr.operand,oF,tr.rightOperand);
                if (rc)
                  tr.comparator = oF;
              }
              else {
                MessageDialog.showError(resources,"Unknown_test_value");
              }
            }
            break;
          case 3:
            {
              // Try Field first, then String
              //
              Field rO = null;
              if (item instanceof Field) {
                rO = (Field)item;
              }
              else {
                String f = item.toString();
                rO = FieldSandboxUtilities.findProviderFieldByName(fieldListProvider,f);
              }

              // Text that names no field is parsed as a constant, and the best-scoring data type
              // wins.
              if (rO==null) {
                int s = 0;
                FieldData v=null;

                // Loop through all field data types and keep the best parse
                //
                ExtIterator i = sandbox.getFieldDataTypes();
                for (i.toStart();i.hasNext();) {
                  FieldData fd = (FieldData)i.next();
                  int w = fd.tryParse(item.toString(),fd.getEffectiveFormat());
                  // Only a strictly higher score replaces the best so far, so ties keep the
                  // earlier candidate, and a score of 0 is never picked. For example, scores 2, 5,
                  // 5 select the second candidate.
                  if (w>s) {
                    v=fd;
                    s=w;
                  }

                  // Try a list variant of that data as well to allow
                  // entry of value lists
                  //
                  fd = new FieldListData(sandbox,fd);
                  w = fd.tryParse(item.toString(),fd.getEffectiveFormat());
                  if (w>s) {
                    v=fd;
                    s=w;
                  }
                }

                // Try all unit measurements too
                //
                i = sandbox.getUnitGroupIterator();
                // Each unit group is scored as unit data in the same way, after all data types.
                for (i.toStart();i.hasNext();) {
                  UnitGroup ug = (UnitGroup)i.next();
                  FieldUnitData fu = new FieldUnitData(sandbox,ug);
                  int w = fu.tryParse(item.toString(),fu.getEffectiveFormat());
                  if (w>s) {
                    v=fu;
                    s=w;
                  }
                }

                // Found one ?
                //
                if (v!=null)
                  rO = new ConstantField((FieldData)v.clone());
              }

              if (rO!=null) {
                // The new value is stored only if the row still parses with the current operand
                // and comparator.
                rc = matchesRow(tr.operand,tr.comparator,rO);
                if (rc)
                  tr.rightOperand = rO;
              }
              else {
                MessageDialog.showError(resources,"Unknown_value");
              }
            }
            break;
          default:
            break;
        }

        // When a row was added, -1 is passed as the end row because the row count changed;
        // otherwise only row `r` is refreshed.
        if (rc)
          refreshCells(r,-1,addedRow?-1:r,-1);
        else if (addedRow) // Delete the row on failure
          rows.remove(r);
      }

      return rc;
    }

    @Override
    public boolean isCellEditable(int r, int c) {
      if (isReadOnly())
        return false;
      // On the blank input row only the connector and field cells are editable, and the first row
      // never edits its connector because `buildExpression` ignores it.
      if (r>=getNumRows()-1 && c>1)
        return false;
      if (r==0 && c==0)
        return false;
      return true;
    }

    @Override
    public boolean clear(int row, int column) {
      // Clearing a cell is never allowed; values change only through `setCellValue`.
      return false;
    }

    public ExtIterator getFilteredFields() {
        // Builds a new iterator on each call: exposed fields in advanced mode or fields of type
        // 8207 otherwise, further narrowed by `filterCriteria` when it is set.
        ExtIterator i  = new CriteriaExtIterator(fieldListProvider.getFields(), advanced?exposedCriteria:fieldTypeCriteria);
        if (filterCriteria!=null) {
            i = new CriteriaExtIterator(i, filterCriteria);
        }
      return i;
    }

    /**
     * Editable combo box for the value column, so the user can pick an entry or type a constant;
     * its list is rebuilt every time editing starts.
     */
    class RightFieldComboBoxEditor extends SolutionGridCellComboBoxEditor {

      public RightFieldComboBoxEditor() {
        super((Sandbox)sandbox);
        setEditable(true);
      }

      @Override
      public Component prepareEditor(GridCellEditorInfo info, Object value) {
        ExtIterator origI = getFilteredFields();

        // Value cells are only editable on real rows, so this row lookup stays inside `rows`.
        FilterField.Row tr = (FilterField.Row)rows.get(info.getRow());
        LinkedNodeList iL   = new LinkedNodeList();

        if (tr!=null) {

          // Add fixed strings if applicable
          //
          Iterator fI = tr.operand.getValueIterator();
          if (fI!=null) {
            StringBuffer w = new StringBuffer();
            for (;fI.hasNext();) {
              w.setLength(0);
              w.append('"');
              w.append(fI.next().toString());
              w.append('"');
              iL.add(w.toString());
            }
          }
        }

        // Add fields exposed by field providers
        //
        for (origI.toStart();origI.hasNext();) {
          iL.add(origI.next());
        }

        // For each global reference add a filter operator node
        // with the field list field on the right, this will bring
        // in the global reference names as strings
        //
        ExtIterator gI = ((Sandbox) sandbox).getGlobalFieldList().getFieldsOfType(8239);

        FieldDataOperator fO = FieldDataOperator.getOperator(14);

        Field fF = new Global.GlobalReferenceField(fieldListProvider.getFieldDataProviderId(),
                                                   -1,
                                                   (Sandbox) sandbox);
        for (gI.toStart();gI.hasNext();) {
          OperatorField oF = new OperatorField.WithReferenceInterface(sandbox,fO);

          oF.addField(fF);

          Field rF = (Field)gI.next();
          oF.addField(rF);

          oF.setHint(fF.getName()+fO.getDisplayName()+rF.getName());

          iL.add(oF);
        }

        // Reset the list model with all the values from above
        //
        setModel(new IteratorListModel(iL.toIterator(),false));

        return super.prepareEditor(info,value);
      }
    }
  }
}
