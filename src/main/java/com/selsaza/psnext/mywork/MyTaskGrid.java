package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.CalendarGridCellEditor;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.MyWorkTask;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.spreadsheet.FieldGridCheckBoxEditor;
import com.selsaza.psnext.spreadsheet.FieldGridCheckBoxRenderer;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellHeaderRenderer;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentEvent;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentListener;
import com.selsaza.psnext.spreadsheet.OutlineNodeEditor;
import com.selsaza.psnext.spreadsheet.OutlineNodeRenderer;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.spreadsheet.ScrollEvent;
import com.selsaza.psnext.spreadsheet.ScrollListener;
import com.selsaza.psnext.util.ActivePreferenceItemGetter;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Outliner;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Date;

/**
 * Grid for the MyWork task tree; rows map to MyTaskTree nodes by index, and renderers, editors,
 * borders and colours are chosen per node kind and per column field.
 */
public class MyTaskGrid extends PopupMenuGrid implements GridDataListener, ActionListener, OutlineAdjustmentListener, ActivePreferenceItemGetter, Outliner {

  public Color barColorDark = new Color(55, 98, 157);
  public Color barColorMedium = new Color(139, 176, 225);
  public Color barColorLight = new Color(195, 222, 255);
  public Color altBarColorDark = new Color(55, 98, 157);
  public Color altBarColorMedium = new Color(139, 176, 225);
  public Color altBarColorLight = new Color(195, 222, 255);


  public MyWorkTaskPreference.PreferenceContainer preferenceContainer;
  public Color groupRowColor = new Color(77, 77, 77);

  public MyTaskGridListener selectionListener = new MyTaskGridListener();
  public MyTaskHorizontalScrollListener scrollListener = new MyTaskHorizontalScrollListener();
  /**
   * Field initializers run after the superclass constructor, so getDataModel() already returns the
   * model passed in; it must be a MyTaskGridDataModel or this cast fails.
   */
  public MyTaskGridDataModel dataModel = (MyTaskGridDataModel) getDataModel();

  public GridCellHeaderRenderer headerRenderer = new GridCellHeaderRenderer();

  private GridCellWithButtonEditor calendarEditor;
  private GridCellWithButtonEditor descriptionButtonEditor;
  private FieldGridTextEditor textEditor;
  
  /**
   * Depends on dataModel being initialised on the line above; moving this field higher would give
   * a null dereference.
   */
  public MyTaskTree taskTree = dataModel.tree;
  
  public OutlineNodeRenderer outlineRenderer;
  public OutlineNodeEditor outlineEditor;
  
  public MyTaskOutlineIconProvider iconProvider;

  public MyTaskHeaderGrid headerGrid;

  public DescriptionCellEditor descriptionCellEditor;

  /**
   * The constructor overwrites this null after the field initializers have run.
   */
  public Sandbox  sandbox = null;
  private MWFieldCellContainer taskFieldContainer;
  private MWFieldCellContainer assignmentFieldContainer;

  public boolean detailMode = false;

  public MyTaskGrid(Sandbox sandbox, GridDataModel dataModel, GridRowModel rowModel, GridColumnModel columnModel) {
    this(sandbox, dataModel, rowModel, columnModel, false);
  }

  public MyTaskGrid(Sandbox sandbox, GridDataModel dataModel, GridRowModel rowModel, GridColumnModel columnModel, boolean detailMode) {
    // Field initializers such as taskTree run only after this call, so the superclass constructor
    // must not call back into methods that use them.
    super(dataModel, rowModel, columnModel, true, true);

    this.sandbox = sandbox;
    this.detailMode = detailMode;

    setDragEnabled(false);

    setDragEnabled(false);

    // Resize modes are passed as raw ints to the superclass; their meaning is defined there.
    setColumnResizeMode(2);
    setRowResizeMode(2);

    setFixedColumns(0, false, true);

    // Renderer and editor each get their own tree renderer but share one icon provider.
    outlineRenderer = new OutlineNodeRenderer(new MyTaskTreeRenderer(taskTree));
    outlineEditor = new OutlineNodeEditor(new MyTaskTreeRenderer(taskTree));

    iconProvider = new MyTaskOutlineIconProvider();
    outlineRenderer.getNodePanel().setIconProvider(iconProvider);
    outlineEditor.getNodePanel().setIconProvider(iconProvider);
    outlineEditor.setOutliner(this);
    outlineEditor.addAdjustmentListener(this);
    
    addGridSelectionListener(selectionListener);

    addScrollListener(scrollListener);

    addGridDataListener((GridDataListener) this);

    textEditor = new FieldGridTextEditor(this.sandbox);
    calendarEditor = new GridCellWithButtonEditor(textEditor);
    calendarEditor.getButton().addActionListener(this);
    // Registers the date editor under the runtime class of FieldDateData, so any cell whose value
    // is of that class gets the calendar button editor.
    setDefaultEditor(new FieldDateData(this.sandbox).getClass(), calendarEditor);

    // Read from the model only after the superclass constructor has stored it;
    // getFieldPreferences() dereferences this on every render.
    preferenceContainer = ((MyTaskGridDataModel) getDataModel()).preferences;

    // the description editor listens to its own button
    descriptionCellEditor = new DescriptionCellEditor(this);
    descriptionButtonEditor = new GridCellWithButtonEditor(descriptionCellEditor);
    descriptionButtonEditor.getButton().addActionListener(descriptionCellEditor);

    setEditOnSingleClick(true);

    // Two separate containers, so binding one for a renderer does not rebind the one an open
    // editor is using.
    taskFieldContainer = new MWFieldCellContainer(this);
    assignmentFieldContainer = new MWFieldCellContainer(this);

    setGridName("gridMyTask");
  }

  /**
   * Adapter that hands a field and its data provider to field-supplied renderers and editors;
   * rebound on each lookup, so it only holds the most recent binding.
   */
  public static class MWFieldCellContainer implements FieldCellEditorContainer {
    private MyTaskGrid grid;
    private FieldDataProvider fieldDataProvider;
    private Field fieldDef;

    @Override
    public Grid getGrid() {
      return grid;
    }

    public MWFieldCellContainer(MyTaskGrid grid) {
      this.grid = grid;
    }

    @Override
    public Sandbox getSandbox() {
      return Util.getSandbox();
    }

    /**
     * The slot argument is ignored; getSlot() always returns null.
     */
    public void bind(FieldDataProvider fieldDataProvider, Field fieldDef, Slot slot) {
      this.fieldDataProvider = fieldDataProvider;
      this.fieldDef = fieldDef;
    }

    @Override
    public FieldDataProvider getFieldDataProvider() {
      return fieldDataProvider;
    }

    @Override
    public Field getField() {
      return fieldDef;
    }

    @Override
    public Slot getSlot() {
      return null;
    }

    @Override
    public Object getValue() {
      return null;
    }

    @Override
    public void refresh() {
      grid.cancelCellEditing();
    }

    /**
     * Calls stopCellEditing(), so asking this may commit the current edit, and the result is that
     * call's success.
     */
    @Override
    public boolean isEditing() {
      return grid.stopCellEditing();
    }

    @Override
    public void setEditing(boolean editing) {
      grid.fireDataEvent2(editing);
    }

  }

  /**
   * Fires a data event for the cell being edited; passing true trips a Verify check first but the
   * event is still fired.
   */
  public void fireDataEvent2(boolean simulTemp) {
    int nRow = getEditingRow();
    int nCol = getEditingColumn();
    if (simulTemp) {
      Verify.check(false, "fireDataEvent(true) invoked in MyTaskGrid");
    }
    fireDataEvent(new GridDataEvent(this, nRow, nCol));
  }

  /**
   * Opens the calendar dialog when the date button is pressed.
   *
   * @param e ActionEvent
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    Sandbox sandbox = this.sandbox;
    if (e.getSource() == calendarEditor.getButton()) {
      // The dialog starts from whatever text is in the editor field at the moment, parsed with the
      // sandbox date format.
      CalendarDialog dialog = CalendarDialog.showFromText(this, sandbox, sandbox.getDefaultWorkSchedule(), textEditor.getTextField().getText());
      dialog.show();
      // A null formatted date means the dialog gave no date, so the edit is cancelled instead of
      // committed.
      if (dialog.getFormattedDate() != null) {
        textEditor.setValue3(dialog.getFormattedDate());
        stopCellEditing();
      }
      else {
        cancelCellEditing();
      }
      this.validate();
    }
  }

  public void setHeaderGrid(MyTaskHeaderGrid headerGrid) {
    this.headerGrid = headerGrid;
  }

  /**
   * onScroll
   *
   * @param scrollEvent ScrollEvent
   */
  public void onScroll(ScrollEvent scrollEvent) {
    // Header grid is optional; scroll events may arrive before setHeaderGrid is called.
    if (headerGrid != null) {
      headerGrid.repaint();
    }
  }

  /**
   * onSelectionChanged
   *
   * @param selectionEvent GridSelectionEvent
   */
  public void onSelectionChanged(GridSelectionEvent selectionEvent) {
  }

  /**
   * GridDataListener
   *
   * @param dataEvent GridDataEvent
   */
  @Override
  public void onDataChanged(GridDataEvent dataEvent) {
    // Only events whose source is a grid are handled; the whole row is repainted because values in
    // other columns may derive from the edited one.
    if (dataEvent.getSource() instanceof Grid) {
      ((Grid) dataEvent.getSource()).repaintCells(dataEvent.row, -1, dataEvent.row, -1);
      MyTaskTreeNode node = taskTree.getNodeAt(dataEvent.row);
      if (node != null) {
        Field field = getFieldPreferences().loadField(dataEvent.column, node);
        // An edit to a date-provider field other than id 4 refreshes the whole node in the model.
        if (field != null && isDateField(field) && field.getFieldId() != 4) {
          ((MyTaskGridDataModel) getDataModel()).refreshNode(node);
        }
      }
    }
  }

  //========================== Outliner Methods ==========================//
  // The outline editor reads the task rows (MyTaskTreeNode) through the grid; expansion is the
  // node's visible flag, as adjustmentChanged toggles it.

  public Object getParentOf(Object node) {
    return ((MyTaskTreeNode) node).getParent2();
  }

  public int getLevelOf(Object node) {
    return ((MyTaskTreeNode) node).getOutlineDepth();
  }

  public boolean isExpandable(Object node) {
    return ((MyTaskTreeNode) node).hasChildren();
  }

  public boolean hasChildrenOf(Object node) {
    return ((MyTaskTreeNode) node).isExpanded();
  }

  public void setExpanded(Object node, boolean expanded) {
    ((MyTaskTreeNode) node).setVisible(expanded);
  }

  public ExtIterator childrenOf(Object node) {
    MyTaskTreeNode parent = (MyTaskTreeNode) node;
    LinkedNodeList children = new LinkedNodeList();
    for (int i = 0; i < parent.getChildCount(); i++) {
      children.add(parent.getChildAt(i));
    }
    return children.extIterator();
  }

  @Override
  public void adjustmentChanged(OutlineAdjustmentEvent e) {
    // The event source is taken to be the tree node whose outline toggle was clicked.
    MyTaskTreeNode node = (MyTaskTreeNode) e.getSource();
    if (node.isVisible()) {
      node.setVisible(false);
    } else {
      node.setVisible(true);
    }

    // Visibility changes row positions, so the row index is rebuilt before repainting every cell.
    taskTree.rebuildIndex();
    repaintCells(-1, -1, -1, -1);
  }

  /**
   * getRowHeaderRenderer
   *
   * @param row int
   * @return GridCellHeaderRenderer
   */
  @Override
  public GridCellRenderer getRowHeaderRenderer(int row, Object obj) {
    return headerRenderer;
  }

  /**
   * Template objects used to look up a column's provider field for rows whose own lookup returns
   * null.
   */
  private LaborAssignment blankLaborAssignment = new LaborAssignment();
  private Task blankTask = new Task();

  @Override
  public GridCellRenderer getCellRenderer(int row, int col, Object obj) {
    MyTaskTree tree = ((MyTaskGridDataModel) getDataModel()).tree;
    MyTaskTreeNode node = tree.getNodeAt(row);
    // Rows with no tree node fall back to the default renderer.
    if (node == null) {
      return super.getCellRenderer(row, col, obj);
    }
    Field field = getFieldPreferences().getField(col);
    // Field id 0 under a date provider is the outline column and uses the shared outline renderer.
    if (field != null && isDateField(field) && field.getFieldId() == 0 && row < tree.rowCount) {
      outlineRenderer.setNode(tree.getNodeAt(row));
      return outlineRenderer;
    }
    else if (field != null && field.getFieldId() == 8 && isDateField(field) && row < tree.rowCount && node != null) {
      Field nodeField = getFieldPreferences().loadField(col, node);
      if (nodeField != null && !nodeField.isVisible()) {
        return super.getCellRenderer(row, col, obj);
      }

      if (nodeField != null) {
        return new GridCellWithButtonRenderer(new GridCellLabelRenderer());
      }
    }

    if (node.isAssignment || node.isInheritingRow || node.isTask) {
      Field nodeField = getFieldPreferences().loadField(col, node);
      if (nodeField != null && !nodeField.isVisible()) {
        return super.getCellRenderer(row, col, obj);
      }
      // Flag bit 8 together with data type 4 gets a button renderer and with data type 3 a
      // checkbox; other types fall through.
      if (nodeField != null && isDateField(nodeField) && (nodeField.getFlags() & 8) != 0) {
        if (nodeField.getDataType() == 4) {
          return new GridCellWithButtonRenderer(new GridCellLabelRenderer());
        }
        else if (nodeField.getDataType() == 3) {
          return new FieldGridCheckBoxRenderer();
        }
      }
      else if (nodeField == null) {
        // The node has no field for this column, so the lookup is retried with a blank assignment
        // or task of the same kind.
        if (node.isAssignment || node.isInheritingRow) {
          nodeField = getFieldPreferences().loadField(col, blankLaborAssignment);
          if (nodeField != null && !nodeField.isVisible()) {
            return super.getCellRenderer(row, col, obj);
          }
          if (nodeField != null && node.assignment.getUserDataBlock() != null && nodeField.getDataType() == 3) {
            return new FieldGridCheckBoxRenderer();
          }
        }
        else {
          nodeField = getFieldPreferences().loadField(col, blankTask);
          if (nodeField != null && !nodeField.isVisible()) {
            return super.getCellRenderer(row, col, obj);
          }
          if (nodeField != null && node.task.getUserDataBlock() != null && nodeField.getDataType() == 3) {
            return new FieldGridCheckBoxRenderer();
          }
        }
      }

      // Grouped columns with data type 4 get the button renderer even without flag 8.
      if (getFieldPreferences().isGroupable(col) && nodeField != null && nodeField.getDataType() == 4) {
        return new GridCellWithButtonRenderer(new GridCellLabelRenderer());
      }
    }

    Field nodeField = getFieldPreferences().loadField(col, node);
    if (nodeField != null && !nodeField.isVisible()) {
      return super.getCellRenderer(row, col, obj);
    }

    // A field-supplied renderer wins over the checkbox default below; a null result falls through.
    if (nodeField != null && nodeField.hasRenderer()) {
      taskFieldContainer.bind(node, nodeField, null);
      GridCellRenderer renderer = nodeField.getRenderer((FieldCellRendererContainer) taskFieldContainer);
      if (renderer != null) {
        return renderer;
      }
    }

    // Top-level rows show a checkbox only for data type 3 fields from provider 1.
    if (node.projectNode && nodeField != null && nodeField.getDataType() == 3 && nodeField.getProviderId() == 1) {
      return new FieldGridCheckBoxRenderer();
    }

    return super.getCellRenderer(row, col, obj);
  }

  @Override
  public GridCellEditor getCellEditor(int row, int col, Object obj) {
    Field field = getFieldPreferences().getField(col);
    MyTaskTreeNode node = taskTree.getNodeAt(row);

    // Columns without a configured field use the default editor.
    if (field == null) {
      return super.getCellEditor(row, col, obj);
    }
    else if (field.getFieldId() == 0 && isDateField(field) && row < taskTree.rowCount) {
      outlineEditor.setNodeValue(taskTree.getNodeAt(row));
      return outlineEditor;
    }
    else if (field.getFieldId() == 8 && isDateField(field) && row < taskTree.rowCount) {
      // Cleared first so a task from an earlier edit is not reused when only an assignment is set,
      // or when neither applies.
      descriptionCellEditor.setTask((MyWorkTask) null);
      
      if (node != null) {
        // Only plain assignments and editable, non-summary tasks get the description editor; other
        // rows fall through to the generic lookup.
        if (node.isAssignment && !node.isInheritingRow) {
          descriptionCellEditor.setAssignment(node.assignment, false);
          return descriptionButtonEditor;
        }
        else if (node.isTask && !node.isTaskTitle && !node.isReadOnly()) {
          descriptionCellEditor.setTask(node.myTask);
          return descriptionButtonEditor;
        }
      }
    }

    if (node != null) {
      Field nodeField = getFieldPreferences().loadField(col, node);
      // Grouped columns: data type 4 opens a calendar editor and type 3 a checkbox, before any
      // editor the field supplies.
      if ((node.isAssignment || node.isTask || node.isInheritingRow) && nodeField != null && getFieldPreferences().isGroupable(col)) {
        if (nodeField.getDataType() == 4) {
          assignmentFieldContainer.bind(node, nodeField, null);
          return new CalendarGridCellEditor(assignmentFieldContainer);
        }
        else if (nodeField.getDataType() == 3) {
          return new FieldGridCheckBoxEditor(Util.getSandbox());
        }
      }

      if (nodeField != null && nodeField.hasEditor()) {
        assignmentFieldContainer.bind(node, nodeField, null);
        GridCellEditor editor = nodeField.getEditor(assignmentFieldContainer);
        if (editor != null) {
          return editor;
        }
      }
    }

    return super.getCellEditor(row, col, obj);
  }

  /**
   * mouseClicked
   *
   * @param mouseEvent MouseEvent
   */
  @Override
  public void mouseClicked(MouseEvent mouseEvent) {
  }

  /**
   * mouseEntered
   *
   * @param mouseEvent MouseEvent
   */
  @Override
  public void mouseEntered(MouseEvent mouseEvent) {
  }

  /**
   * mouseExited
   *
   * @param mouseEvent MouseEvent
   */
  @Override
  public void mouseExited(MouseEvent mouseEvent) {
  }

  /**
   * A double click outside the rows opens the user options dialog.
   *
   * @param mouseEvent MouseEvent
   */
  @Override
  public void mousePressed(MouseEvent mouseEvent) {
    try {
      // Events already handled by another listener are ignored.
      if (mouseEvent.isConsumed()) {
        return;
      }
      if (mouseEvent.getClickCount() > 1) {
        // A multi-click on a row is left to the row; only a click on empty space below the rows
        // opens the options dialog.
        if (rowAtPoint(mouseEvent.getPoint()) != -1) {
          return;
        }
        UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
        dialog.selectNodeByItem(preferenceContainer.getPreference());

        dialog.restoreWindowState();

        // Preferences may have changed in the dialog, so grid, row model and header are all
        // refreshed.
        this.repaint();
        ((MyTaskGridRowModel) getRowModel()).invalidateCache();
        // Unlike onScroll, this assumes headerGrid has been set; a null would be caught and
        // reported below.
        headerGrid.repaint();

        return;
      }
    }
    catch (Throwable exception) {
      ErrorProcessing.reportWithContext(exception, "Exception caught in MyTaskGrid.mousePressed");
    }
  }

  /**
   * Make this grid editable.
   */
  @Override
  public boolean isEditable() {
    return true;
  }

  /**
   * class used to listen to user selection changes.
   */
  public class MyTaskGridListener implements GridSelectionListener {
    /**
     * Forwards the selection change to the grid.
     * @param e GridSelectionEvent
     */
    @Override
    public void onSelectionChanged(GridSelectionEvent e) {
      MyTaskGrid.this.onSelectionChanged(e);
    }
  }

  public class MyTaskHorizontalScrollListener implements ScrollListener {
    @Override
    public void scrolled(ScrollEvent event) {
      MyTaskGrid.this.onScroll(event);
    }
  }

  /**
   * Fetched on every call, so each render sees the currently active preference and sandbox.
   */
  private MyTaskFieldGridPreferences getFieldPreferences() {
    MyTaskFieldGridPreferences fieldPreferences = preferenceContainer.getPreference().getGridPreferences(Util.getSandbox());
    return fieldPreferences;
  }

  /**
   * getPreferenceItem
   *
   * @return PreferenceItem
   */
  @Override
  public PreferenceItem getPreferenceItem() {
    return (preferenceContainer != null) ? preferenceContainer.getPreference() : null;
  }

  /**
   * Provider ids 16 and 18 are the ones every field-id test in this class is paired with.
   */
  private boolean isDateField(Field field) {
    if (field == null) return false;
    int providerID = field.getProviderId();
    return (providerID == 18
        || providerID == 16);
  }

  @Override
  public void prepareBorderInfo(int row, int col, GridCellBorderInfo gcbi) {
    super.prepareBorderInfo(row, col, gcbi);

    MyTaskTreeNode node = ((MyTaskGridDataModel)getDataModel()).tree.getNodeAt(row);
    // Both borders start on, and each rule below can only turn the vertical one off.
    gcbi.borderBottom = true;
    gcbi.borderRight = true;

    if (node != null) {
      Field nodeField = getFieldPreferences().getField(col);
      if (node.isManagedTasksNode || node.isAssignmentsNode) {
        gcbi.borderRight = false;
      }
      // Top and second level rows never show vertical borders: the assignment to true is
      // overwritten at once and the method returns.
      if ((node.projectNode) || (node.workPackageNode)) {
        if (isDateField(nodeField) && (nodeField.getFieldId() == 0 || nodeField.getFieldId() == 2)) {
          gcbi.borderRight = true;
        }
        gcbi.borderRight = false;
        return;
      }
      else if (node.isAssignment && node.isInheritingRow && isDateField(nodeField) &&
          (nodeField.getFieldId() == 2 || nodeField.getFieldId() == 1 ||
          nodeField.getFieldId() == 5 || nodeField.getFieldId() == 6 ||
          nodeField.getFieldId() == 7 || nodeField.getFieldId() == 3 ||
          nodeField.getFieldId() == 4 ||
          nodeField.getFieldId() == 2)) {
        gcbi.borderRight = false;
      }
      else if (node.isAssignment && !node.isInheritingRow && isDateField(nodeField) &&
          (nodeField.getFieldId() == 5 || nodeField.getFieldId() == 6 ||
          nodeField.getFieldId() == 7)) {
        gcbi.borderRight = false;
      }
      // Summary rows drop vertical borders for every column after the first, whatever was set
      // above.
      if (node.isTaskTitle && col > 0) {
        gcbi.borderRight = false;
      }
    }
  }

  @Override
  public void configureRenderer(int row, int col, GridCellRendererInfo gcri) {
    super.configureRenderer(row, col, gcri);

    MyTaskGridDataModel model = ((MyTaskGridDataModel)getDataModel());
    MyTaskTreeNode node = model.tree.getNodeAt(row);
    if (node != null) {
      // Selected cells keep the superclass selection colours unless they are being edited.
      if (!gcri.isEditing() && gcri.isSelected()) {
        return;
      }

      if (gcri.isEditing()) {
        gcri.setForeground(Color.black);
      }

      if (node.isManagedTasksNode || node.isAssignmentsNode) {
        gcri.setBackground(groupRowColor);
        gcri.setForeground(Color.white);
      }

      if (node.projectNode) {
        if (node.isLocked) {
          gcri.setBackground(altBarColorDark);
        }
        else {
          gcri.setBackground(barColorDark);
        }
        gcri.setForeground(Color.white);
      }

      if (node.workPackageNode) {
        if (node.isLocked) {
          gcri.setBackground(altBarColorMedium);
        }
        else {
          gcri.setBackground(barColorMedium);
        }
      }

      if (node.isTaskTitle) {
        gcri.setForeground(Color.black);
        gcri.setBackground(barColorLight);
        // A summary task that has an actual finish (its work is done) gets the alternate medium colour.
        if (node.task != null && node.task.getActualFinish() != null) {
          gcri.setBackground(altBarColorMedium);
        }
      }

      Field field = getFieldPreferences().getField(col);
      if (node.isTask || node.isAssignment) {
        // Blue by default; status 2 turns it red and status 1 green.
        Color varianceColor = Color.blue;
        // bold font marks changed values
        Font varianceFont = new Font(gcri.getFont().getName(), Font.BOLD, gcri.getFont().getSize());

        // the variance color depends on the update status
        if (node.isTask) {
          if (node.taskInputs.flags == 2) {
            varianceColor = Color.red;
          }
          if (node.taskInputs.flags == 1) {
            varianceColor = new Color(30, 110, 30);
          }
        }

        if (node.isAssignment) {
          if (node.assignmentInputs.flags == 2) {
            varianceColor = Color.red;
          }
          if (node.assignmentInputs.flags == 1) {
            varianceColor = new Color(30, 110, 30);
          }
        }

        // Updated rows colour editable cells, and date-provider fields 36 and 20 even when
        // read-only, but never field 8.
        if ((node.isFinalRow || node.isDirty || node.isRollupDirty) &&
            (model.isCellEditable(row, col) ||
                (field != null && isDateField(field) && field.getFieldId() == 36) ||
                (field != null && isDateField(field) && field.getFieldId() == 20)) &&
            (field == null || !isDateField(field) || field.getFieldId() != 8)) {
          gcri.setForeground(varianceColor);
        }

        // Editable data cells get a white background; ids 0, 4 and 8 are left out.
        if (model.isCellEditable(row, col) &&
            field != null &&
            isDateField(field) &&
            field.getFieldId() != 0 && field.getFieldId() != 4 &&
            field.getFieldId() != 8) {
          gcri.setBackground(Color.white);

          switch (field.getFieldId()) {
            case 15:
              // These compare the returned references with != rather than by value, so equal but
              // distinct objects still count as changed.
              if (node.isTask && node.taskInputs.getStartDate() != node.myTask.getFinishDate()) {
                gcri.setForeground(varianceColor);
                gcri.setFont(varianceFont);
              }
              if (node.isAssignment && node.assignmentInputs.getStartDate() != node.assignment.getActualStart()) {
                gcri.setForeground(varianceColor);
                gcri.setFont(varianceFont);
              }
              break;

            case 16:
              if (node.isTask) {
                if (node.isTrackedByPercent()) {
                  gcri.setBackground(altBarColorLight);
                  break;
                }

                if (node.taskInputs.actualStart != node.myTask.getStartDate()) {
                  gcri.setForeground(varianceColor);
                  gcri.setFont(varianceFont);
                }

                // Each flag turns false when the update supplies its own value instead of the
                // task's.
                boolean actualStartNull = true;
                boolean remDurationNull = true;

                Date actualStartDate = node.myTask.getFinishDate();

                if (node.taskInputs.getStartDate() != null) {
                  actualStartDate = node.taskInputs.getStartDate();
                  actualStartNull = false;
                }

                // A time of -1 counts as no actual start, the same sentinel dateToMillis returns
                // for null.
                if (actualStartDate != null && actualStartDate.getTime() != -1) {
                  double remDuration = node.myTask.getDuration();
                  if (node.taskInputs.workRemaining != -1) {
                    remDuration = node.taskInputs.workRemaining;
                    remDurationNull = false;
                  }

                  // Highlighted only when remaining duration is 0 and at least one of the two
                  // values came from the update.
                  if (remDuration == 0 && (!actualStartNull || !remDurationNull)) {
                    gcri.setForeground(varianceColor);
                    gcri.setFont(varianceFont);
                  }
                }
              }
              if (node.isAssignment) {
                if (node.isTrackedByPercent()) {
                  gcri.setBackground(altBarColorLight);
                  break;
                }

                // For assignments any pending duration counts as changed, without comparing to the
                // current one.
                if (node.assignmentInputs.actualStart != null) {
                  gcri.setForeground(varianceColor);
                  gcri.setFont(varianceFont);
                }

                boolean actualStartNull = true;
                boolean remDurationNull = true;

                Date actualStartDate = node.assignment.getActualStart();

                if (node.assignmentInputs.getStartDate() != null) {
                  actualStartDate = node.assignmentInputs.getStartDate();
                  actualStartNull = false;
                }

                if (actualStartDate != null && actualStartDate.getTime() != -1) {
                  double remDuration = node.assignment.getRemainingEffort();
                  if (node.assignmentInputs.workRemaining != -1) {
                    remDuration = node.assignmentInputs.workRemaining;
                    remDurationNull = false;
                  }

                  if (remDuration == 0 && (!actualStartNull || !remDurationNull)) {
                    gcri.setForeground(varianceColor);
                    gcri.setFont(varianceFont);
                  }
                }
              }
              break;
            case 17:
              if ((!node.isTask) && (!node.isAssignment)) {
                break;
              }

              if (node.isTrackedByHours()) {
                gcri.setBackground(altBarColorLight);
                break;
              }

              if (node.isTask && node.taskInputs.getFinishDate() != node.myTask.getDueDate()) {
                gcri.setForeground(varianceColor);
                gcri.setFont(varianceFont);
              }
              if (node.isAssignment && node.assignmentInputs.getFinishDate() != node.assignment.getConstraintDate()) {
                gcri.setForeground(varianceColor);
                gcri.setFont(varianceFont);
              }
              break;

            case 18:
              if (node.isTask) {
                if (node.isTrackedByPercent()) {
                  gcri.setBackground(altBarColorLight);
                  break;
                }

                if (node.taskInputs.workValue != node.myTask.getWorkValue()) {
                  gcri.setForeground(varianceColor);
                  gcri.setFont(varianceFont);
                }
              }
              if (node.isAssignment) {
                if (node.isTrackedByPercent()) {
                  gcri.setBackground(altBarColorLight);
                  break;
                }

                if (node.assignmentInputs.workValue != node.assignment.getPlannedEffort()) {
                  gcri.setForeground(varianceColor);
                  gcri.setFont(varianceFont);
                }
              }
              break;

            case 19:
              if (node.isTask && node.taskInputs.workRemaining != node.myTask.getDuration()) {
                gcri.setForeground(varianceColor);
                gcri.setFont(varianceFont);
              }
              if (node.isAssignment && node.assignmentInputs.workRemaining != node.assignment.getRemainingEffort()) {
                gcri.setForeground(varianceColor);
                gcri.setFont(varianceFont);
              }
              break;

            case 22:
              // Compared as millis so equal dates held in different objects do not count as
              // changes; null maps to -1.
              if (node.isTask && node.taskInputs.earlyStart != null) {
                gcri.setForeground(varianceColor);
                gcri.setFont(varianceFont);
              }

              if (node.isAssignment && node.assignmentInputs.earlyStart != null && dateToMillis(node.assignmentInputs.earlyStart) != dateToMillis(node.assignment.getFinish())) {
                gcri.setForeground(varianceColor);
                gcri.setFont(varianceFont);
              }

              break;

            default:
              break;
          }
        }
        else if (node.isTask) {
          gcri.setBackground(barColorLight);
        }
        else {
          gcri.setBackground(altBarColorLight);
        }

        if ((field != null) && (isDateField(field)) && (field.getFieldId() == 20) && (node.isFinalRow || node.isDirty || node.isRollupDirty)) {
          // also colorized on parent rows
          gcri.setForeground(varianceColor);
          gcri.setFont(varianceFont);
        }
      }
    }
  }

  /**
   * Maps null to -1 so a missing date compares equal only to another missing date or a time of -1.
   */
  private long dateToMillis(Date date) {
    if (date == null) {
      return -1;
    }

    return date.getTime();
  }

  private long fieldDateToMillis(FieldDateData fieldDate) {
    if (fieldDate == null) {
      return -1;
    }

    return fieldDate.getLongValue();
  }
}
