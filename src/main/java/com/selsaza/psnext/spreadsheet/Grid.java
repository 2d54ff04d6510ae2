package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.BasicStyle;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.HTMLOutputObject;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.ArrayExtIterator;
import com.selsaza.psnext.util.PagePrinter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.util.HashSet;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.AbstractAction;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * The spreadsheet component: a pane of cells drawn by {@link GridCellRenderer}s and edited by
 * {@link GridCellEditor}s, fed by a {@link GridDataModel}, sized by a {@link GridRowModel} and a
 * {@link GridColumnModel}, with a column header (row -1), a row header (column -1), frozen
 * columns at the left and its own scroll bars (laid out by {@link ScrollBarLayout}).
 * <p>
 * Selections are kept as rectangles of model indexes: x and width of -1 stand for whole rows.
 * Selection modes: 0 no selection, 1 one row, 2 many rows, 3 one cell, 4 one range of cells,
 * 5 many ranges of cells. Selection events carry type 1 when the current cell moves and type 4
 * when the selected ranges change.
 */
public class Grid extends JPanel {

    public static final int DEFAULT_ROW_HEIGHT = 18;
    public static final int DEFAULT_COLUMN_WIDTH = 75;
    public static final int DEFAULT_ROW_HEADER_WIDTH = 40;

    private GridDataModel dataModel;
    private GridRowModel rowModel;
    private GridColumnModel columnModel;
    private GridOutlineModel outlineModel;

    private final CellPane cellPane;
    private final JScrollBar verticalScrollBar;
    private final JScrollBar horizontalScrollBar;
    private final CellRendererPane rendererPane = new CellRendererPane();

    private String gridName;
    private boolean rowHeaderVisible;
    private boolean columnHeaderVisible = true;
    private boolean multiSelect;
    private boolean showHorizontalGridLines = true;
    private boolean showVerticalGridLines = true;
    private Color gridColor = Color.lightGray;
    private int defaultRowHeight = DEFAULT_ROW_HEIGHT;
    /** Whether this grid serves as the column header of another grid. */
    private boolean headerGrid = false;
    /** Horizontal and vertical inset of the cell contents. */
    private int cellPaddingX = 0;
    private int cellPaddingY = 0;
    /** Space added below each body row. */
    private int rowMargin = 0;
    private int columnMargin = 0;
    private int rowHeaderWidth = DEFAULT_ROW_HEADER_WIDTH;
    private int visibleRowCount = -1;
    private int visibleColumnCount = -1;
    private int fixedColumnCount = 0;
    private int columnCountLimit = -1;
    /** Rows shown at most (setRowCount); -1: all rows of the model. */
    private int rowCountLimit = -1;
    private int resizeMode = 0;
    private boolean stretchColumns = false;
    /** The column that takes the width left over when columns stretch (-1: the last visible). */
    private int fillColumn = -1;
    private int defaultColumnWidth = DEFAULT_COLUMN_WIDTH;
    private final HashMap<Integer, Integer> columnWidths = new HashMap<Integer, Integer>();
    private final ColumnSizes columnSizes = new ColumnSizes();
    private boolean editable = true;
    private boolean dragEnabled = false;
    private int updateDepth = 0;
    private int minimumRowCount = 0;
    private int verticalScrollPolicy = 20;
    private int horizontalScrollPolicy = 30;
    private int headerLineCount = 1;
    private int rowSizingMode = 0;
    private int columnSizingMode = 0;
    /** Whether the user may drag row heights and column widths (TimesheetGrid turns both off). */
    private boolean rowResizingAllowed = true;
    private boolean columnResizingAllowed = true;
    private GridDisplayOptions displayOptions = new GridDisplayOptions();

    private int scrollRow = 0;
    private int scrollColumn = 0;
    private boolean adjustingScrollBars = false;

    private int selectionMode = 2;
    private final ArrayList<Rectangle> selection = new ArrayList<Rectangle>();
    /** Header row height set by setHeaderHeight; 0 or less: the default. */
    private int headerHeight = -1;
    private int focusRow = -1;
    private int focusColumn = -1;
    private int anchorRow = -1;
    private int anchorColumn = -1;

    private int editingRow = -1;
    private int editingColumn = -1;
    private GridCellEditor currentEditor;
    private Component editorComponent;
    private final GridCellEditorListener editorListener = new EditorListener();

    private final GridKeyHandler keyHandler = new GridKeyHandler();

    /** Hands Enter and Escape typed in a cell editor on to the grid's keys (the editor keeps the rest). */
    private final KeyListener editorKeys = new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
            if (!e.isConsumed() && (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_ESCAPE)) {
                cellPane.dispatchEvent(new KeyEvent(cellPane, e.getID(), e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar()));
                e.consume();
            }
        }
    };

    private boolean dropActive;
    private boolean dragActive;
    private Rectangle dropFeedback;

    private final HashMap<Class, GridCellRenderer> defaultRenderers = new HashMap<Class, GridCellRenderer>();
    private final HashMap<Class, GridCellEditor> defaultEditors = new HashMap<Class, GridCellEditor>();
    private GridCellRenderer headerRenderer;
    private GridCellRenderer rowHeaderRenderer;

    private final EventListenerList gridListeners = new EventListenerList();
    private final ArrayList<GridLockListener> lockListeners = new ArrayList<GridLockListener>();
    private final ArrayList<ScrollListener> verticalScrollListeners = new ArrayList<ScrollListener>();
    private final ArrayList<ScrollListener> horizontalScrollListeners = new ArrayList<ScrollListener>();
    private GridPPIWrapper printWrapper;

    public Grid() {
        this(null, null, null);
    }

    public Grid(GridDataModel dataModel, GridRowModel rowModel, GridColumnModel columnModel) {
        this(dataModel, rowModel, columnModel, true, true);
    }

    /**
     * @param showRowNumbers whether the row header (column -1) is shown
     * @param multiSelect the callers' second flag (their names for it differ: stars, multi select,
     *        column header, default row height); selections are made as setSelectionMode says: by
     *        default several ranges of cells where a row header takes the rows, else several rows
     */
    public Grid(GridDataModel dataModel, GridRowModel rowModel, GridColumnModel columnModel,
            boolean showRowNumbers, boolean multiSelect) {
        super(new ScrollBarLayout());
        this.dataModel = dataModel;
        this.rowModel = rowModel;
        this.columnModel = columnModel;
        this.rowHeaderVisible = showRowNumbers;
        this.multiSelect = multiSelect;
        if (showRowNumbers)
            selectionMode = 5;
        GridDisplayOptions defaults = getDefaultDisplayOptions();
        if (defaults != null)
            this.displayOptions = defaults;

        cellPane = new CellPane();
        verticalScrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, 1, 0, 1);
        horizontalScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, 1);
        add(cellPane, "Pane");
        add(verticalScrollBar, "YScroll");
        add(horizontalScrollBar, "XScroll");
        cellPane.add(rendererPane);

        verticalScrollBar.addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                if (!adjustingScrollBars)
                    setScrollRow(e.getValue());
            }
        });
        horizontalScrollBar.addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                if (!adjustingScrollBars)
                    setScrollColumn(e.getValue());
            }
        });
        GridMouseHandler mouse = new GridMouseHandler();
        cellPane.addMouseListener(mouse);
        cellPane.addMouseMotionListener(mouse);
        cellPane.addMouseWheelListener(mouse);
        cellPane.addKeyListener(keyHandler);
        // Enter, Escape and Tab that an editor nested in a panel (a tree cell's editor) leaves
        // unused end, cancel or move the edit as in the grid
        for (final int key : new int[] { KeyEvent.VK_ENTER, KeyEvent.VK_ESCAPE, KeyEvent.VK_TAB }) {
            for (final int modifiers : new int[] { 0, InputEvent.SHIFT_DOWN_MASK }) {
                cellPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(key, modifiers), "editorKey" + key + "." + modifiers);
                cellPane.getActionMap().put("editorKey" + key + "." + modifiers, new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        if (currentEditor != null)
                            keyHandler.keyPressed(new KeyEvent(cellPane, KeyEvent.KEY_PRESSED, e.getWhen(), modifiers, key, KeyEvent.CHAR_UNDEFINED));
                    }
                });
            }
        }
        cellPane.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                repaintCells(focusRow, focusColumn, focusRow, focusColumn);
            }

            public void focusLost(FocusEvent e) {
                repaintCells(focusRow, focusColumn, focusRow, focusColumn);
            }
        });
        cellPane.setFocusable(true);
        // Tab and Shift+Tab move between cells (the grid's keys) rather than out of the grid
        cellPane.setFocusTraversalKeysEnabled(false);
        setOpaque(true);
    }

    // ------------------------------------------------------------------ models

    public GridDataModel getDataModel() {
        return dataModel;
    }

    public GridDataModel getGridDataModel() {
        return dataModel;
    }

    public GridDataModel getGridModel() {
        return getDataModel();
    }

    /** The grid's own data model (subclasses' getDataModel overrides read it through this). */
    public GridDataModel getModel() {
        return dataModel;
    }

    public void setDataModel(GridDataModel model) {
        cancelEditing();
        if (this.dataModel instanceof FieldGridDataModel)
            ((FieldGridDataModel) this.dataModel).removeView(this);
        this.dataModel = model;
        if (model instanceof FieldGridDataModel) {
            ((FieldGridDataModel) model).addListener(this);
            if (((FieldGridDataModel) model).getFrozenColumnCount() >= 0)
                setFixedColumnCount(((FieldGridDataModel) model).getFrozenColumnCount());
        }
        if (model != null)
            model.onModelChanged();
        clearSelectionRanges();
        focusRow = focusColumn = -1;
        refreshLayout();
    }

    public void setGridModel(GridDataModel model) {
        setDataModel(model);
    }

    public GridRowModel getRowModel() {
        return rowModel;
    }

    public void setRowModel(GridRowModel model) {
        this.rowModel = model;
        refreshLayout();
    }

    /** The column model; a grid made without one gets the default column model on first use. */
    public GridColumnModel getColumnModel() {
        if (columnModel == null)
            columnModel = new DefaultGridColumnModel();
        return columnModel;
    }

    /** The column model to set widths in; a grid built without one gets a default model here. */
    public GridColumnModel getGridColumnModel() {
        // a grid made without a column model (a RowObjectGrid) gets one for the callers that size
        // its columns
        if (columnModel == null)
            columnModel = new DefaultGridColumnModel();
        return columnModel;
    }

    public void setColumnModel(GridColumnModel model) {
        this.columnModel = model;
        refreshLayout();
    }

    public GridOutlineModel getOutlineModel() {
        return outlineModel;
    }

    /** What expands and collapses the rows: the grid itself, its outline model or its data model. */
    public GridCellExpander getCellExpander() {
        if (this instanceof GridCellExpander)
            return (GridCellExpander) this;
        if (outlineModel != null)
            return outlineModel;
        return dataModel instanceof GridCellExpander ? (GridCellExpander) dataModel : null;
    }

    public void setOutlineModel(GridOutlineModel model) {
        if (outlineModel != null)
            removeGridSelectionListener(outlineModel);
        this.outlineModel = model;
        if (model != null)
            addGridSelectionListener(model);
        repaintGrid();
    }

    /** The column that shows the rows' outline (tree) nodes in a grid that draws them itself; -1 none. */
    private int outlineColumn = -1;

    public void setOutlineColumn(int col) {
        outlineColumn = col;
        repaintGrid();
    }

    /** The row object of a data model that hands out row objects, else null. */
    public Object getRowObject(int row) {
        // a tree grid's rows are the nodes its outline model lists
        if (outlineModel != null && row >= 0 && row < getRowCount())
            return outlineModel.getRowObject(row);
        if (dataModel instanceof GridRowDataModel && row >= 0 && row < getRowCount())
            return ((GridRowDataModel) dataModel).getRowData(row);
        return null;
    }

    // ------------------------------------------------------------------ names other parts use

    public void setSelectionStyle(int mode) {
        setSelectionMode(mode);
    }

    public void setSelectionUnit(int mode) {
        setSelectionMode(mode);
    }

    public void setColumnResizePolicy(int mode) {
        setColumnSizingMode(mode);
    }

    public void setRowResizePolicy(int mode) {
        setRowSizingMode(mode);
    }

    public void setRowResizeMode(int mode) {
        setRowSizingMode(mode);
    }

    public void setNumColumns(int count) {
        setColumnCount(count);
    }

    public ColumnSizes getDefaultColumnSizes() {
        return columnSizes;
    }

    /** Names the grid component (the recorder finds components by name). */
    public void setComponentName(String name) {
        setName(name);
    }

    /** Lays the columns out again from the column model. */
    public void rebuildColumns() {
        layoutColumns();
        refreshLayout();
    }

    /** Applies the modes set so far: the columns are laid out again and the grid refreshed. */
    public void configure() {
        rebuildColumns();
    }

    /** Shows the outline again after its model's rows were expanded, collapsed or changed. */
    public void refreshOutline() {
        revalidate();
        refreshLayout();
    }

    private boolean editOnSingleClick;

    /** With true a single click on an editable cell starts editing it. */
    public void setEditOnSingleClick(boolean single) {
        editOnSingleClick = single;
    }

    /** The selection as callers read it: the selected rows' objects, single-cell selection. */
    public class SelectionModel {
        public ExtIterator getSelectedRows() {
            int[] rows = Grid.this.getSelectedRows(true);
            Object[] objects = new Object[rows == null ? 0 : rows.length];
            for (int i = 0; i < objects.length; i++)
                objects[i] = getRowObject(rows[i]);
            return new ArrayExtIterator(objects);
        }

        /**
         * Selection policy: a mode of -1 keeps the grid's selection mode, any other is passed on to
         * Grid.setSelectionMode; the unit (0 cells) is kept for readers of getSelectionUnit.
         */
        public void setSelectionPolicy(int mode, int unit) {
            if (mode >= 0)
                setSelectionMode(mode);
            selectionUnit = unit;
        }

        public void setBehavior(int mode, int unit) {
            setSelectionPolicy(mode, unit);
        }

        public int getSelectionUnit() {
            return selectionUnit;
        }

        /** Selects the cell, or clears the selection for a row of -1. */
        public void select(int row, int col) {
            if (row < 0)
                clearSelection();
            else
                selectCell(row, col);
        }
    }

    private final SelectionModel selectionModel = new SelectionModel();
    private int selectionUnit = 0;

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    public SelectionModel getSelectionHandler() {
        return selectionModel;
    }

    /** The colors cells are painted with (Component.getColorModel is the AWT pixel model). */
    public class CellColorModel {
        public Color getForegroundAt(int row, int col) {
            GridCellRendererInfo info = createRendererInfo(row, col);
            configureRendererWithValue(row, col, info, valueAt(row, col));
            return info.getForeground();
        }

        public Color getBackgroundAt(int row, int col) {
            GridCellRendererInfo info = createRendererInfo(row, col);
            configureRendererWithValue(row, col, info, valueAt(row, col));
            return info.getBackground();
        }
    }

    public CellColorModel getCellColorModel() {
        return new CellColorModel();
    }

    // ------------------------------------------------------------------ names and parts

    public void setGridName(String name) {
        this.gridName = name;
        setName(name);
        cellPane.setName(name);
    }

    public void setGridId(String id) {
        setGridName(id);
    }

    /** The component that paints the cells and takes mouse and key input. */
    public CellPane getGridComponent() {
        return cellPane;
    }

    public CellPane getCellPane() {
        return cellPane;
    }

    public CellPane getTable() {
        return cellPane;
    }

    public CellPane getDataComponent() {
        return cellPane;
    }

    public CellPane getGridArea() {
        return cellPane;
    }

    public CellPane getCellGeometry() {
        return cellPane;
    }

    public CellPane getLayoutModel() {
        return cellPane;
    }

    /** The component editors are placed in. */
    public CellPane getCellEditorContainer() {
        return cellPane;
    }

    public JScrollBar getVerticalScrollBar() {
        return verticalScrollBar;
    }

    public JScrollBar getHorizontalScrollBar() {
        return horizontalScrollBar;
    }

    // ------------------------------------------------------------------ dimensions

    public int getRowCount() {
        if (dataModel == null)
            return rowCountLimit < 0 ? 0 : rowCountLimit;
        int n = Math.max(0, dataModel.getNumRows());
        return rowCountLimit < 0 ? n : Math.min(n, rowCountLimit);
    }

    /** Limits the rows shown to the first count of the model (-1 shows all). */
    public void setRowCount(int count) {
        rowCountLimit = count;
        refreshLayout();
    }

    public int getColumnCount() {
        if (dataModel == null)
            return columnCountLimit < 0 ? 0 : columnCountLimit;
        int n = Math.max(0, dataModel.getNumColumns());
        return columnCountLimit < 0 ? n : Math.min(n, columnCountLimit);
    }

    /** Limits the columns shown to the first count of the model (-1 shows all). */
    public void setColumnCount(int count) {
        columnCountLimit = count;
        refreshLayout();
    }

    public boolean hasRows() {
        return getRowCount() > 0;
    }

    public boolean isColumnVisible(int col) {
        if (col == -1)
            return rowHeaderVisible;
        return columnModel == null || columnModel.isColumnVisible(col);
    }

    public int getColumnWidth(int col) {
        int w = baseColumnWidth(col);
        if (col >= 0 && w > 0)
            w += columnMargin;
        if (col >= 0 && w > 0 && stretchColumns && (fillerMode == 2 || col == fillingColumn())) {
            // the fill column (by default the last) takes what is left of the pane
            int total = 0;
            int shown = 0;
            for (int c = -1, n = getColumnCount(); c < n; c++) {
                int base = baseColumnWidth(c);
                total += c >= 0 && base > 0 ? base + columnMargin : base;
                if (c >= 0 && base > 0)
                    shown++;
            }
            int extra = cellPane != null ? cellPane.getWidth() - total : 0;
            if (extra > 0 && fillerMode == 2 && shown > 0) {
                // shared out evenly; the fill column also takes what the division leaves
                w += extra / shown;
                if (col == fillingColumn())
                    w += extra % shown;
            } else if (extra > 0) {
                w += extra;
            }
        }
        return w;
    }

    /**
     * How the width the columns leave over in the pane is filled when columns stretch: 2 shares it
     * out evenly over the shown columns; any other mode gives it all to the fill column.
     */
    private int fillerMode = 0;

    public void setFillerMode(int mode) {
        fillerMode = mode;
        refreshLayout();
    }

    private int baseColumnWidth(int col) {
        if (col == -1)
            return rowHeaderVisible ? rowHeaderWidth : 0;
        if (!isColumnVisible(col))
            return 0;
        Integer set = columnWidths.get(Integer.valueOf(col));
        if (set != null)
            return set.intValue();
        int dflt = defaultColumnWidth;
        if (dataModel instanceof FieldGridDistrDataModel && ((FieldGridDistrDataModel) dataModel).getDefaultWidth() > 0)
            dflt = ((FieldGridDistrDataModel) dataModel).getDefaultWidth();
        int w = columnModel != null ? columnModel.getColumnWidth(col) : dflt;
        return w < 0 ? dflt : w;
    }

    private int fillingColumn() {
        if (fillColumn >= 0 && fillColumn < getColumnCount() && isColumnVisible(fillColumn))
            return fillColumn;
        return lastVisibleColumn();
    }

    /** Makes the given column take the width the other columns leave over in the pane. */
    public void setFillColumn(int col) {
        fillColumn = col;
        stretchColumns = true;
        refreshLayout();
    }

    private int lastVisibleColumn() {
        for (int c = getColumnCount() - 1; c >= 0; c--)
            if (isColumnVisible(c))
                return c;
        return -1;
    }

    /** Sets the width of a column over what the column model gives (-1: the row header). */
    public void setColumnWidth(int col, int width) {
        if (col == -1)
            rowHeaderWidth = width;
        else if (width < 0)
            columnWidths.remove(Integer.valueOf(col));
        else
            columnWidths.put(Integer.valueOf(col), Integer.valueOf(width));
        refreshLayout();
    }

    /** The widths set on the grid itself, by column. */
    public ColumnSizes getColumnWidths() {
        return columnSizes;
    }

    public ColumnSizes getColumnSizes() {
        return columnSizes;
    }

    public ColumnSizes getColumnAxis() {
        return columnSizes;
    }

    /** The per-column settings (widths and styles) set on the grid itself. */
    public ColumnSizes getColumnSettings() {
        return columnSizes;
    }

    /** Widths of the columns of one grid, set through {@link #setWidth}. */
    public class ColumnSizes {
        /** Gives the column this width unless a width was set for it already. */
        public void setDefaultWidth(int col, int width) {
            if (!columnWidths.containsKey(col))
                setColumnWidth(col, width);
        }

        public void setWidth(int col, int width) {
            setColumnWidth(col, width);
        }

        public void setSize(int col, int width) {
            setColumnWidth(col, width);
        }

        public int getWidth(int col) {
            return getColumnWidth(col);
        }

        /** Style flags of a column (by index), as the owner codes them; 0 when none were set. */
        public void setColumnStyle(int col, int style) {
            columnStyles.put(col, style);
            repaintGrid();
        }
    }

    private final HashMap<Integer, Integer> columnStyles = new HashMap<Integer, Integer>();

    public void setDefaultWidth(int width) {
        defaultColumnWidth = width;
        refreshLayout();
    }

    /** Sizes a column to the widest of its header and cells as their renderers draw them. */
    public void fitColumnWidth(int col) {
        if (dataModel == null || col < 0 || col >= getColumnCount())
            return;
        int w = 10;
        for (int row = -1, n = getRowCount(); row < n; row++) {
            Object value = valueAt(row, col);
            GridCellRenderer r = row == -1 ? getHeaderRenderer(col, value) : getCellRenderer(row, col, value);
            if (r == null)
                continue;
            GridCellRendererInfo info = createRendererInfo(row, col);
            configureRendererWithValue(row, col, info, value);
            Component c = r.prepareRenderer(info, value);
            if (c != null)
                w = Math.max(w, c.getPreferredSize().width + 4);
        }
        setColumnWidth(col, w);
    }

    /**
     * Sizes the leading columns 0..count (the count fixed ones and the first of the others, whose
     * width the others share) with a sizing mode, as setColumnSizing.
     */
    public void fitColumns(int count, int mode) {
        for (int c = 0; c <= count && c < getColumnCount(); c++)
            setColumnSizing(c, mode);
    }

    public void autoFitColumns() {
        for (int c = 0, n = getColumnCount(); c < n; c++)
            if (isColumnVisible(c))
                fitColumnWidth(c);
    }

    public boolean canAutoFitColumns() {
        return getColumnCount() > 0;
    }

    public void sizeToContent() {
        autoFitColumns();
    }

    /** Fits one column to its contents, or all of them for -1. */
    public void resizeColumns(int col) {
        if (col < 0)
            autoFitColumns();
        else
            fitColumnWidth(col);
    }

    /**
     * How columns are sized to the pane: 0 leaves them as the column model gives them, any other
     * mode stretches the last column over the space left.
     */
    public void setAutoResizeMode(int mode) {
        resizeMode = mode;
        stretchColumns = mode != 0;
        refreshLayout();
    }

    /**
     * Auto resize mode with the header flags: whether the column header and the row header follow
     * the resize (kept for readers); the mode acts as in setAutoResizeMode(int).
     */
    public void setAutoResizeMode(int mode, boolean resizeColumnHeader, boolean resizeRowHeader) {
        autoResizeColumnHeader = resizeColumnHeader;
        autoResizeRowHeader = resizeRowHeader;
        setAutoResizeMode(mode);
    }

    private boolean autoResizeColumnHeader = true;
    private boolean autoResizeRowHeader = true;

    public void setColumnResizeMode(int mode) {
        setAutoResizeMode(mode);
    }

    // ------------------------------------------------------------------ per-column flags

    private final HashSet<Integer> fixedColumns = new HashSet<Integer>();
    private final HashSet<Integer> lockedColumns = new HashSet<Integer>();
    private final HashSet<Integer> sortableColumns = new HashSet<Integer>();

    /** Marks the column (by index) fixed: its width is not changed by the user. */
    public void setColumnFixed(int col) {
        fixedColumns.add(col);
    }

    /** Marks the column (by index) locked: its cells are not edited (see isCellEditable). */
    public void setColumnLocked(int col) {
        lockedColumns.add(col);
    }

    /** Marks the column (by index) as one the rows may be sorted by. */
    public void setColumnSortable(int col) {
        sortableColumns.add(col);
    }

    // ------------------------------------------------------------------ owner-given modes

    private int modelMode;
    private int gridMode;
    private int freezeMode;
    private int menuOptions;

    /** The mode the owner gives the data model (a code the owner and its models read back). */
    public void setModelMode(int mode) {
        modelMode = mode;
        refreshLayout();
    }

    /** The grid's mode as the owning panel names it (a code the owner reads back). */
    public void setGridMode(int mode) {
        gridMode = mode;
        refreshLayout();
    }

    /** Freeze mode: non-zero when the row set is fixed at construction (no rows are added or removed). */
    public void setFreezeMode(int mode) {
        freezeMode = mode;
    }

    /** The options of the grid's popup menu, as the owner codes them. */
    public void setMenuOptions(int options) {
        menuOptions = options;
    }

    private int headerDisplay;
    private int columnDragPolicy;
    private int columnSelectionMode;
    private int rowOptions;
    private int gridLineStyle = 3;
    private int rowHeightMode;
    private int emptyRows;
    private int sortMode;
    private int requestMode;
    private int headerTextEditing;
    private final HashMap<Integer, boolean[]> columnOptions = new HashMap<Integer, boolean[]>();
    private final HashMap<Integer, Integer> columnSizing = new HashMap<Integer, Integer>();

    /** The scroll bars the grid may show, coded as in setScrollPolicy. */
    public void setScrollBarPolicy(int policy) {
        setScrollPolicy(policy);
    }

    /** How the headers are shown, as the owner codes it (kept for the header renderers). */
    public void setHeaderDisplay(int mode) {
        headerDisplay = mode;
        repaintGrid();
    }

    /** Whether (non-zero) and how the user may drag columns to another place. */
    public void setColumnDragPolicy(int policy) {
        columnDragPolicy = policy;
    }

    /** How clicks in the column header select columns (0: they select none). */
    public void setColumnSelectionMode(int mode) {
        columnSelectionMode = mode;
    }

    /** The row options (adding, removing rows) the owner gives the grid, as it codes them. */
    public void setRowOptions(int options) {
        rowOptions = options;
    }

    /** Selection mode under another name; see the class comment for the modes. */
    public void setSelectionOptions(int mode) {
        setSelectionMode(mode);
    }

    /** Grid lines drawn: 0 none, 1 horizontal only, 2 vertical only, any other both. */
    public void setGridLines(int style) {
        gridLineStyle = style;
        showHorizontalGridLines = style != 0 && style != 2;
        showVerticalGridLines = style != 0 && style != 1;
        repaintGrid();
    }

    public void setGridLineStyle(int style) {
        setGridLines(style);
    }

    /** How row heights are set, as the owner codes it; mode 1 sizes each row to its contents. */
    public void setRowHeightMode(int mode) {
        rowHeightMode = mode;
        if (mode == 1)
            setRowSizingMode(1);
        refreshLayout();
    }

    /** Empty rows offered below the rows of the model for new entries. */
    public void setEmptyRows(int count) {
        emptyRows = count;
    }

    /** How the rows are sorted (0: not by the user), as the owner codes it. */
    public void setSortMode(int mode) {
        sortMode = mode;
    }

    public int getSortMode() {
        return sortMode;
    }

    /** The mode the grid asks its owner for data in, as the owner codes it. */
    public void setRequestMode(int mode) {
        requestMode = mode;
    }

    /** Whether (non-zero) and how header texts are edited in place. */
    public void setHeaderTextEditing(int mode) {
        headerTextEditing = mode;
    }

    /** Options of a column (by index): whether the user may resize it and may move it. */
    public void setColumnOptions(int col, boolean resizable, boolean movable) {
        columnOptions.put(col, new boolean[] { resizable, movable });
    }

    public boolean isColumnResizableOption(int col) {
        boolean[] o = columnOptions.get(col);
        return o == null || o[0];
    }

    /** Sizing of a column (by index): 0 as the column model gives it, any other fits it to its contents. */
    public void setColumnSizing(int col, int mode) {
        columnSizing.put(col, mode);
        if (mode != 0 && col < getColumnCount())
            fitColumnWidth(col);
    }

    /** The row index shown at a position of the pane (0 the top row), -1 past the last row. */
    public int getRowAtPosition(int position) {
        int row = getTopRow() + position;
        return row >= 0 && row < getRowCount() ? row : -1;
    }

    /** The header row the grid paints: -1 (none) when the column header is hidden, else 0. */
    public int getPaintedHeaderRow() {
        return isColumnHeaderVisible() ? 0 : -1;
    }

    public void setFitColumns(boolean fit) {
        setAutoResizeMode(fit ? 2 : 0);
    }

    public void setFillsViewport(boolean fill) {
        setFitColumns(fill);
    }

    public void setAutoResize(boolean fill) {
        setFitColumns(fill);
    }

    public void setFullWidth(boolean fill) {
        setFitColumns(fill);
    }

    public int getRowHeight(int row) {
        if (row == -1 && !columnHeaderVisible)
            return 0;
        int h = rowModel != null ? rowModel.getRowHeight(row) : -1;
        if (h <= 0 && row == -1 && headerHeight > 0)
            h = headerHeight;
        if (h <= 0)
            h = row == -1 ? defaultRowHeight * Math.max(1, headerLineCount) : defaultRowHeight;
        if (row >= 0)
            h += rowMargin;
        return h;
    }

    /** Sets the left/right inset of cell contents. */
    public void setCellPaddingX(int padding) {
        cellPaddingX = Math.max(0, padding);
        repaintGrid();
    }

    /** Sets the top/bottom inset of cell contents. */
    public void setCellPaddingY(int padding) {
        cellPaddingY = Math.max(0, padding);
        repaintGrid();
    }

    /** Sets the space between body rows (added below each row). */
    public void setRowMargin(int margin) {
        rowMargin = Math.max(0, margin);
        refreshLayout();
    }

    public int getRowMargin() {
        return rowMargin;
    }

    /** Sets the space between body columns (added to the right of each visible column). */
    public void setColumnMargin(int margin) {
        columnMargin = Math.max(0, margin);
        refreshLayout();
    }

    /**
     * Sets the height of the column header row. A height of 0 or less returns to the default
     * (the row height times the header line count); a row model's own header height still wins.
     */
    public void setHeaderHeight(int height) {
        headerHeight = height;
        refreshLayout();
    }

    /**
     * @return the header height set with setHeaderHeight (0 or less: none set)
     */
    public int getHeaderHeight() {
        return headerHeight;
    }

    public void setRowHeight(int height) {
        defaultRowHeight = height;
        refreshLayout();
    }

    public void setRowHeaderWidth(int width) {
        rowHeaderWidth = width;
        refreshLayout();
    }

    public void setRowHeaderVisible(boolean visible) {
        rowHeaderVisible = visible;
        refreshLayout();
    }

    public void setColumnHeaderVisible(boolean visible) {
        columnHeaderVisible = visible;
        refreshLayout();
    }

    public boolean isColumnHeaderVisible() {
        return columnHeaderVisible;
    }

    public void setVisibleRowCount(int rows) {
        visibleRowCount = rows;
        revalidate();
    }

    public void setVisibleRows(int rows) {
        setVisibleRowCount(rows);
    }

    public void setVisibleColumnCount(int columns) {
        visibleColumnCount = columns;
        revalidate();
    }

    public void setFixedColumnCount(int count) {
        int oldCount = fixedColumnCount;
        fixedColumnCount = Math.max(0, count);
        // a grid scrolled to its first scrolling column stays there when fewer columns are frozen
        scrollColumn = scrollColumn == oldCount ? fixedColumnCount : Math.max(scrollColumn, fixedColumnCount);
        refreshLayout();
    }

    public int getFixedColumnCount() {
        return fixedColumnCount;
    }

    public void setFrozenColumnCount(int count) {
        setFixedColumnCount(count);
    }

    public int getFirstScrollableColumn() {
        return fixedColumnCount;
    }

    /** Resize mode of the columns, as the column models read it. */
    public void setResizeMode(int mode) {
        resizeMode = mode;
    }

    public void setShowHorizontalGridLines(boolean show) {
        showHorizontalGridLines = show;
        repaintGrid();
    }

    public void setShowVerticalGridLines(boolean show) {
        showVerticalGridLines = show;
        repaintGrid();
    }

    /**
     * Marks the grid as the column header of another grid: its cells are labels and show no
     * selection highlight.
     */
    public void setColumnHeaderGrid(boolean headerGrid) {
        this.headerGrid = headerGrid;
        repaintGrid();
    }

    public boolean isHeaderGrid() {
        return headerGrid;
    }

    /** Whether grid lines are drawn between body cells at all (either direction switched on). */
    public boolean isGridLinesVisible() {
        return showHorizontalGridLines || showVerticalGridLines;
    }

    /** The colour the cell area is filled with before the cells are painted. */
    public Color getGridBackground() {
        return displayOptions.bodyBgColor != null ? displayOptions.bodyBgColor : getBackground();
    }

    /** Whether the grid fills its cell area with getGridBackground() before painting cells. */
    public boolean paintsBackground() {
        return true;
    }

    /**
     * Whether the cell shows a hand cursor (a link or command cell); a subclass that says so sets
     * the cursor itself. Plain grid cells have none.
     */
    public boolean isHandCursorAt(int row, int column) {
        return false;
    }

    /** Whether this mouse event (a double click by default) starts editing the cell under it. */
    public boolean isEditTrigger(MouseEvent e) {
        return e.getClickCount() >= 2;
    }

    /** The paint the cell area is filled with: the plain getGridBackground() colour. */
    public Paint createBackgroundPaint() {
        return getGridBackground();
    }

    public void setGridColor(Color color) {
        gridColor = color;
        repaintGrid();
    }

    public Color getGridColor() {
        return gridColor;
    }

    public GridDisplayOptions getDisplayOptions() {
        return resolveDisplayOptions();
    }

    /** The display options in force; subclasses may derive them (e.g. from a style sheet). */
    public GridDisplayOptions resolveDisplayOptions() {
        return displayOptions;
    }

    /**
     * The display options a new grid starts with. Called from the constructor, before subclass
     * fields are set; null keeps the plain defaults.
     */
    public GridDisplayOptions getDefaultDisplayOptions() {
        return new GridDisplayOptions();
    }

    public void setDisplayOptions(GridDisplayOptions options) {
        displayOptions = options != null ? options : new GridDisplayOptions();
        repaintGrid();
    }

    /** Width of all visible columns with the row header. */
    public int getTotalWidth() {
        int w = getColumnWidth(-1);
        for (int c = 0, n = getColumnCount(); c < n; c++)
            w += getColumnWidth(c);
        return w;
    }

    /** Height of all rows with the column header. */
    public int getTotalHeight() {
        int h = getRowHeight(-1);
        for (int r = 0, n = getRowCount(); r < n; r++)
            h += getRowHeight(r);
        return h;
    }

    public Dimension getPreferredGridSize() {
        return new Dimension(getTotalWidth(), getTotalHeight());
    }

    public Dimension getPrintSize() {
        return getPreferredGridSize();
    }

    // ------------------------------------------------------------------ geometry

    /** First and last columns shown in the scrolling part, model indexes. */
    public int getFirstColumn() {
        for (int c = Math.max(scrollColumn, fixedColumnCount), n = getColumnCount(); c < n; c++)
            if (isColumnVisible(c))
                return c;
        return -1;
    }

    public int getFirstVisibleColumn() {
        return getFirstColumn();
    }

    public int getLastColumn() {
        int width = cellPane.getWidth();
        int last = -1;
        for (int c = 0, n = getColumnCount(); c < n; c++) {
            Rectangle r = getCellRect(-1, c);
            if (r.width > 0 && r.x < width && r.x + r.width > getColumnWidth(-1))
                last = c;
        }
        return last;
    }

    public int getTopRow() {
        return scrollRow;
    }

    public int getLastRow() {
        int height = cellPane.getHeight();
        int y = getRowHeight(-1);
        int r = scrollRow;
        int n = getRowCount();
        while (r < n && y + getRowHeight(r) <= height) {
            y += getRowHeight(r);
            r++;
        }
        return Math.min(n - 1, Math.max(scrollRow, r - 1));
    }

    /**
     * The rectangle of a cell in the cell pane: row -1 is the column header and column -1 the row
     * header. Rows above the scroll row and scrolled columns get negative offsets.
     */
    public Rectangle getCellRect(int row, int col) {
        int x;
        int rhw = getColumnWidth(-1);
        if (col == -1) {
            x = 0;
        } else if (col < fixedColumnCount) {
            x = rhw;
            for (int c = 0; c < col; c++)
                x += getColumnWidth(c);
        } else {
            x = rhw;
            for (int c = 0; c < Math.min(fixedColumnCount, getColumnCount()); c++)
                x += getColumnWidth(c);
            int first = Math.max(scrollColumn, fixedColumnCount);
            if (col >= first) {
                for (int c = first; c < col; c++)
                    x += getColumnWidth(c);
            } else {
                for (int c = col; c < first; c++)
                    x -= getColumnWidth(c);
            }
        }
        int y;
        if (row == -1) {
            y = 0;
        } else {
            y = getRowHeight(-1);
            if (row >= scrollRow) {
                for (int r = scrollRow; r < row; r++)
                    y += getRowHeight(r);
            } else {
                for (int r = row; r < scrollRow; r++)
                    y -= getRowHeight(r);
            }
        }
        return new Rectangle(x, y, getColumnWidth(col), getRowHeight(row));
    }

    /**
     * The row under a point of the cell pane: -1 for the column header, Integer.MAX_VALUE below
     * the last row, -2 above the pane. With clip, a point below the rows gives the last row.
     */
    public int getRowAt(Point p, boolean clip) {
        if (p.y < 0)
            return -2;
        int y = getRowHeight(-1);
        if (p.y < y)
            return -1;
        int n = getRowCount();
        for (int r = scrollRow; r < n; r++) {
            y += getRowHeight(r);
            if (p.y < y)
                return r;
        }
        return clip && n > 0 ? n - 1 : Integer.MAX_VALUE;
    }

    public int getRowAt(Point p) {
        return getRowAt(p, false);
    }

    public int rowAtPoint(Point p) {
        return getRowAt(p, false);
    }

    public int rowAtPoint(Point p, boolean clip) {
        return getRowAt(p, clip);
    }

    /** As {@link #getRowAt(Point, boolean)} for columns: -1 for the row header. */
    public int getColumnAt(Point p, boolean clip) {
        if (p.x < 0)
            return -2;
        int n = getColumnCount();
        int last = -1;
        for (int c = -1; c < n; c++) {
            Rectangle r = getCellRect(-1, c);
            if (r.width <= 0)
                continue;
            if (c >= fixedColumnCount && c < Math.max(scrollColumn, fixedColumnCount))
                continue;
            if (p.x >= r.x && p.x < r.x + r.width)
                return c;
            last = c;
        }
        return clip && last >= 0 ? last : Integer.MAX_VALUE;
    }

    public int getColumnAt(Point p) {
        return getColumnAt(p, false);
    }

    public int columnAtPoint(Point p) {
        return getColumnAt(p, false);
    }

    public int columnAtPoint(Point p, boolean clip) {
        return getColumnAt(p, clip);
    }

    // ------------------------------------------------------------------ scrolling

    public int getScrollRow() {
        return scrollRow;
    }

    public int getScrollColumn() {
        return scrollColumn;
    }

    public void setScrollRow(int row) {
        int max = Math.max(0, getRowCount() - 1);
        row = Math.max(0, Math.min(row, max));
        if (row == scrollRow)
            return;
        scrollRow = row;
        updateScrollBars();
        layoutEditor();
        cellPane.repaint();
        fireScrolled(verticalScrollListeners, new ScrollEvent(this, 2, scrollRow));
    }

    public void setScrollColumn(int col) {
        int max = Math.max(fixedColumnCount, getColumnCount() - 1);
        col = Math.max(fixedColumnCount, Math.min(col, max));
        if (col == scrollColumn)
            return;
        scrollColumn = col;
        updateScrollBars();
        layoutEditor();
        cellPane.repaint();
        fireScrolled(horizontalScrollListeners, new ScrollEvent(this, 1, scrollColumn));
    }

    /** Scrolls by a number of rows and columns (negative: up, left). */
    public void scrollBy(int rows, int columns) {
        if (rows != 0)
            setScrollRow(scrollRow + rows);
        if (columns != 0)
            setScrollColumn(scrollColumn + columns);
    }

    /** Scrolls so that the row is shown, keeping the position when it already is. */
    public void scrollToRow(int row) {
        if (row < 0 || row >= getRowCount())
            return;
        if (row < scrollRow) {
            setScrollRow(row);
        } else if (row > getLastRow() && cellPane.getHeight() > 0) {
            int avail = cellPane.getHeight() - getRowHeight(-1);
            int top = row;
            int h = getRowHeight(row);
            while (top > 0 && h + getRowHeight(top - 1) <= avail) {
                top--;
                h += getRowHeight(top);
            }
            setScrollRow(top);
        }
    }

    public void scrollToColumn(int col) {
        if (col < fixedColumnCount || col >= getColumnCount())
            return;
        if (col < scrollColumn) {
            setScrollColumn(col);
        } else {
            Rectangle r = getCellRect(-1, col);
            int width = cellPane.getWidth();
            int first = scrollColumn;
            while (width > 0 && r.x + r.width > width && first < col) {
                first++;
                r.x -= getColumnWidth(first - 1);
            }
            setScrollColumn(first);
        }
    }

    public void scrollToCell(int row, int col) {
        scrollToRow(row);
        scrollToColumn(col);
    }

    public void ensureCellVisible(int row, int col) {
        scrollToCell(row, col);
    }

    public void addVerticalScrollListener(ScrollListener l) {
        verticalScrollListeners.add(l);
    }

    public void removeVerticalScrollListener(ScrollListener l) {
        verticalScrollListeners.remove(l);
    }

    public void addHorizontalScrollListener(ScrollListener l) {
        horizontalScrollListeners.add(l);
    }

    public void removeHorizontalScrollListener(ScrollListener l) {
        horizontalScrollListeners.remove(l);
    }

    /** Listens to both directions. */
    public void addScrollListener(ScrollListener l) {
        addVerticalScrollListener(l);
        addHorizontalScrollListener(l);
    }

    public void removeScrollListener(ScrollListener l) {
        removeVerticalScrollListener(l);
        removeHorizontalScrollListener(l);
    }

    private void fireScrolled(List<ScrollListener> listeners, ScrollEvent e) {
        for (ScrollListener l : new ArrayList<ScrollListener>(listeners))
            l.scrolled(e);
    }

    private void updateScrollBars() {
        if (verticalScrollBar == null)
            return;
        adjustingScrollBars = true;
        try {
            int rows = getRowCount();
            int visibleRows = Math.max(1, getLastRow() - scrollRow + 1);
            verticalScrollBar.setValues(Math.min(scrollRow, Math.max(0, rows - 1)), visibleRows, 0,
                    Math.max(rows, visibleRows));
            verticalScrollBar.setVisible(verticalScrollPolicy == 22 || verticalScrollPolicy != 21
                    && (cellPane.getHeight() > 0 && getTotalHeight() > cellPane.getHeight() || scrollRow > 0));
            int cols = getColumnCount();
            horizontalScrollBar.setValues(Math.max(scrollColumn, fixedColumnCount), 1, fixedColumnCount,
                    Math.max(cols, fixedColumnCount + 1));
            horizontalScrollBar.setVisible(horizontalScrollPolicy == 32 || horizontalScrollPolicy != 31
                    && (cellPane.getWidth() > 0 && getTotalWidth() > cellPane.getWidth() || scrollColumn > fixedColumnCount));
        } finally {
            adjustingScrollBars = false;
        }
    }

    // ------------------------------------------------------------------ refreshing

    /** Model changed in the given cells (-1 for all): scroll bars follow and the cells repaint. */
    public void refreshCells(int row1, int col1, int row2, int col2) {
        if (scrollRow > 0 && scrollRow >= getRowCount())
            scrollRow = Math.max(0, getRowCount() - 1);
        updateScrollBars();
        repaintCells(row1, col1, row2, col2);
    }

    public void updateCells(int row1, int col1, int row2, int col2) {
        refreshCells(row1, col1, row2, col2);
    }

    public void updateRows(int row1, int col1, int row2, int col2) {
        refreshCells(row1, col1, row2, col2);
    }

    public void updateRows() {
        refresh();
    }

    public void invalidateRange(int row1, int col1, int row2, int col2) {
        refreshCells(row1, col1, row2, col2);
    }

    public void invalidateCells(int row1, int col1, int row2, int col2) {
        refreshCells(row1, col1, row2, col2);
    }

    public void refreshRange(int row1, int col1, int row2, int col2) {
        refreshCells(row1, col1, row2, col2);
    }

    public void refreshRegion(int row1, int col1, int row2, int col2) {
        refreshCells(row1, col1, row2, col2);
    }

    /** Tells the data listeners the cells changed and refreshes them. */
    public void fireCellsChanged(int row1, int col1, int row2, int col2) {
        refreshCells(row1, col1, row2, col2);
        fireDataChanged(new GridDataEvent(this, row1, col1));
    }

    /** Repaints the given cells; -1 for a row or column bound means all of them. */
    public void repaintCells(int row1, int col1, int row2, int col2) {
        if (row1 < 0 && row2 < 0 && col1 < 0 && col2 < 0) {
            cellPane.repaint();
            return;
        }
        Rectangle area = null;
        int width = cellPane.getWidth();
        int height = cellPane.getHeight();
        int top = row1 < 0 ? 0 : getCellRect(row1, 0).y;
        int bottom = row2 < 0 ? height : getCellRect(row2, 0).y + getRowHeight(row2);
        if (row1 >= 0 && row2 < 0)
            bottom = height;
        if (row1 >= 0 && row2 >= 0 && row2 < row1) {
            int t = top;
            top = getCellRect(row2, 0).y;
            bottom = t + getRowHeight(row1);
        }
        int left = 0;
        int right = width;
        if (col1 >= 0) {
            int c2 = col2 < 0 ? col1 : col2;
            Rectangle a = getCellRect(-1, Math.min(col1, c2));
            Rectangle b = getCellRect(-1, Math.max(col1, c2));
            left = Math.min(a.x, b.x);
            right = Math.max(a.x + a.width, b.x + b.width);
        }
        area = new Rectangle(left, Math.min(top, bottom), Math.max(0, right - left), Math.abs(bottom - top));
        // the headers of the changed rows and columns are drawn again too
        cellPane.repaint(area.x, 0, area.width, getRowHeight(-1));
        cellPane.repaint(0, area.y, getColumnWidth(-1), area.height);
        cellPane.repaint(area);
    }

    public void repaintRange(int row1, int col1, int row2, int col2) {
        repaintCells(row1, col1, row2, col2);
    }

    public void redrawCells(int row1, int col1, int row2, int col2) {
        repaintCells(row1, col1, row2, col2);
    }

    public void repaintGrid() {
        cellPane.repaint();
    }

    public void repaintAll() {
        repaintGrid();
    }

    /** Lays the grid out again after row, column or model changes and repaints it. */
    public void refresh() {
        refreshLayout();
    }

    /**
     * Lays the grid out again over its models' rows (what its data model's changes call: a view's
     * own refresh, e.g. a broadcast to the views, is not run by them).
     */
    public void refreshLayout() {
        // a grid not shown yet is laid out when it is (doLayout): its view may still be tying its models
        if (cellPane == null || updateDepth > 0 || !isDisplayable())
            return;
        if (focusRow >= getRowCount())
            focusRow = getRowCount() - 1;
        if (scrollRow > 0 && scrollRow >= getRowCount())
            scrollRow = Math.max(0, getRowCount() - 1);
        if (scrollColumn < fixedColumnCount)
            scrollColumn = fixedColumnCount;
        revalidate();
        updateScrollBars();
        layoutEditor();
        repaint();
    }

    public void refreshGrid() {
        refresh();
    }

    public void updateLayout() {
        refresh();
    }

    public void recalculateLayout() {
        refresh();
    }

    public void refreshView() {
        refresh();
    }

    public void rebuild() {
        refresh();
    }

    public void reload() {
        refresh();
    }

    public void reloadData() {
        refresh();
    }

    public void layoutColumns() {
        refresh();
    }

    /** Lays the columns out anew: the spans are cleared for the column models to fill again. */
    public void layoutColumns(MultiColMap map) {
        if (map != null)
            map.clear();
        refresh();
    }

    @Override
    public void doLayout() {
        super.doLayout();
        updateScrollBars();
        layoutEditor();
    }

    // ------------------------------------------------------------------ listeners and events

    public void addGridDataListener(GridDataListener l) {
        gridListeners.add(GridDataListener.class, l);
    }

    public void removeGridDataListener(GridDataListener l) {
        gridListeners.remove(GridDataListener.class, l);
    }

    public void addDataListener(GridDataListener l) {
        addGridDataListener(l);
    }

    public void removeDataListener(GridDataListener l) {
        removeGridDataListener(l);
    }

    public void addGridSelectionListener(GridSelectionListener l) {
        gridListeners.add(GridSelectionListener.class, l);
    }

    public void removeGridSelectionListener(GridSelectionListener l) {
        gridListeners.remove(GridSelectionListener.class, l);
    }

    public void addSelectionListener(GridSelectionListener l) {
        addGridSelectionListener(l);
    }

    public void removeSelectionListener(GridSelectionListener l) {
        removeGridSelectionListener(l);
    }

    public void addGridLockListener(GridLockListener l) {
        lockListeners.add(l);
    }

    public void removeGridLockListener(GridLockListener l) {
        lockListeners.remove(l);
    }

    public void addStartEditorListener(GridStartEditorListener l) {
        gridListeners.add(GridStartEditorListener.class, l);
    }

    public void removeStartEditorListener(GridStartEditorListener l) {
        gridListeners.remove(GridStartEditorListener.class, l);
    }

    public void fireDataChanged(GridDataEvent e) {
        GridDataListener[] ls = gridListeners.getListeners(GridDataListener.class);
        for (int i = 0; i < ls.length; i++)
            ls[i].onDataChanged(e);
    }

    public void fireDataEvent(GridDataEvent e) {
        fireDataChanged(e);
    }

    public void fireGridDataChanged(GridDataEvent e) {
        fireDataChanged(e);
    }

    public void fireSelectionChanged(GridSelectionEvent e) {
        GridSelectionListener[] ls = gridListeners.getListeners(GridSelectionListener.class);
        for (int i = 0; i < ls.length; i++)
            ls[i].onSelectionChanged(e);
    }

    public void fireSelectionEvent(GridSelectionEvent e) {
        fireSelectionChanged(e);
    }

    private void fireStartEditor(GridStartEditorEvent e) {
        GridStartEditorListener[] ls = gridListeners.getListeners(GridStartEditorListener.class);
        for (int i = 0; i < ls.length; i++)
            ls[i].onStartEditor(e);
    }

    // ------------------------------------------------------------------ selection

    public void setSelectionMode(int mode) {
        selectionMode = mode;
        multiSelect = mode == 2 || mode == 5;
        if (mode == 0)
            clearSelection();
    }

    /**
     * @param allowColumnHeader whether a click in the column header selects the column
     * @param allowRowHeader whether a click in the row header selects the row
     */
    public void setSelectionMode(int mode, boolean allowColumnHeader, boolean allowRowHeader) {
        setSelectionMode(mode);
    }

    public int getSelectionMode() {
        return selectionMode;
    }

    public boolean isRowSelectionMode() {
        return selectionMode == 1 || selectionMode == 2;
    }

    /** Drops every selected range and tells the listeners. */
    public void clearSelection() {
        if (selection.isEmpty())
            return;
        clearSelectionRanges();
        cellPane.repaint();
        fireSelectionChanged(new GridSelectionEvent(this, 4, -1, -1));
    }

    private void clearSelectionRanges() {
        selection.clear();
        anchorRow = anchorColumn = -1;
    }

    public boolean hasSelection() {
        return !selection.isEmpty();
    }

    /** The first selected row, or -1 when nothing is selected. */
    public int getSelectedRow() {
        int[] rows = getSelectedRows(false);
        return rows.length > 0 ? rows[0] : -1;
    }

    /** Reads the first selected row (the selection stays as it is); -1 when none. */
    public int ClearSelection() {
        return getSelectedRow();
    }

    public int getSelectedRowIndex() {
        return getSelectedRow();
    }

    /** The first selected column: the focus column for whole-row selections, -1 when none. */
    public int getSelectedColumn() {
        if (selection.isEmpty())
            return -1;
        Rectangle r = selection.get(0);
        return r.x >= 0 ? r.x : focusColumn;
    }

    /**
     * The selected rows in ascending order.
     *
     * @param includeFocus when nothing is selected, give the current row if there is one
     */
    public int[] getSelectedRows(boolean includeFocus) {
        TreeSet<Integer> rows = new TreeSet<Integer>();
        int n = getRowCount();
        for (Rectangle r : selection) {
            int y2 = r.height < 0 ? n : r.y + r.height;
            for (int y = Math.max(0, r.y); y < Math.min(y2, n); y++)
                rows.add(Integer.valueOf(y));
        }
        if (rows.isEmpty() && includeFocus && focusRow >= 0 && focusRow < n)
            rows.add(Integer.valueOf(focusRow));
        int[] result = new int[rows.size()];
        int i = 0;
        for (Integer row : rows)
            result[i++] = row.intValue();
        return result;
    }

    public int[] getSelectedRowIndices(boolean includeFocus) {
        return getSelectedRows(includeFocus);
    }

    public int[] getSelectedRowNumbers(boolean includeFocus) {
        return getSelectedRows(includeFocus);
    }

    /** The selected columns of cell ranges in ascending order. */
    public int[] getSelectedColumns(boolean includeFocus) {
        TreeSet<Integer> cols = new TreeSet<Integer>();
        for (Rectangle r : selection)
            if (r.x >= 0)
                for (int x = r.x; x < r.x + Math.max(1, r.width); x++)
                    cols.add(Integer.valueOf(x));
        if (cols.isEmpty() && includeFocus && focusColumn >= 0)
            cols.add(Integer.valueOf(focusColumn));
        int[] result = new int[cols.size()];
        int i = 0;
        for (Integer col : cols)
            result[i++] = col.intValue();
        return result;
    }

    /**
     * The selected ranges as rectangles (x, y, width, height of model indexes, x and width -1 for
     * whole rows).
     *
     * @param includeFocus when nothing is selected, give the current cell as a range
     */
    public ExtIterator getSelectionRanges(boolean includeFocus) {
        ArrayList<Rectangle> ranges = new ArrayList<Rectangle>();
        for (Rectangle r : selection)
            ranges.add(new Rectangle(r));
        if (ranges.isEmpty() && includeFocus && focusRow >= 0) {
            if (isRowSelectionMode() || focusColumn < 0)
                ranges.add(new Rectangle(-1, focusRow, -1, 1));
            else
                ranges.add(new Rectangle(focusColumn, focusRow, 1, 1));
        }
        return new ArrayExtIterator(ranges.toArray());
    }

    public ExtIterator getSelectionIterator(boolean includeFocus) {
        return getSelectionRanges(includeFocus);
    }

    /** The bounding range of the selection (or of the current cell), null when there is none. */
    public Rectangle getSelectedRange(boolean includeFocus) {
        Rectangle bounds = null;
        ExtIterator it = getSelectionRanges(includeFocus);
        for (it.reset(); it.hasNext();) {
            Rectangle r = (Rectangle) it.next();
            bounds = bounds == null ? new Rectangle(r) : union(bounds, r);
        }
        return bounds;
    }

    private static Rectangle union(Rectangle a, Rectangle b) {
        int y1 = Math.min(a.y, b.y);
        int y2 = Math.max(a.y + a.height, b.y + b.height);
        if (a.x < 0 || b.x < 0)
            return new Rectangle(-1, y1, -1, y2 - y1);
        int x1 = Math.min(a.x, b.x);
        int x2 = Math.max(a.x + a.width, b.x + b.width);
        return new Rectangle(x1, y1, x2 - x1, y2 - y1);
    }

    public boolean isRowSelected(int row) {
        for (Rectangle r : selection)
            if (row >= r.y && (r.height < 0 || row < r.y + r.height))
                return true;
        return false;
    }

    public boolean isCellSelected(int row, int col) {
        for (Rectangle r : selection) {
            if (row < r.y || (r.height >= 0 && row >= r.y + r.height))
                continue;
            if (r.x < 0 || (col >= r.x && col < r.x + Math.max(1, r.width)))
                return true;
        }
        return false;
    }

    /** Adds a range to the selection. With notify the listeners hear of it. */
    public void addSelection(Rectangle range, boolean notify) {
        if (range == null || selectionMode == 0)
            return;
        selection.add(new Rectangle(range));
        cellPane.repaint();
        if (notify)
            fireSelectionChanged(new GridSelectionEvent(this, 4, range.y, range.x));
    }

    /**
     * Selects a block from (row1, col1) to (row2, col2). A column of -1 selects whole rows; a
     * second bound of -1 repeats the first; all four -1 clears the selection.
     */
    public void setSelection(int row1, int col1, int row2, int col2) {
        clearSelectionRanges();
        if (row1 < 0 && col1 < 0) {
            cellPane.repaint();
            fireSelectionChanged(new GridSelectionEvent(this, 4, -1, -1));
            return;
        }
        if (row2 < 0)
            row2 = row1;
        if (col2 < 0)
            col2 = col1;
        Rectangle range;
        if (row1 < 0) {
            // a whole column
            range = new Rectangle(Math.min(col1, col2), 0, Math.abs(col2 - col1) + 1, getRowCount());
        } else if (col1 < 0 || isRowSelectionMode()) {
            range = new Rectangle(-1, Math.min(row1, row2), -1, Math.abs(row2 - row1) + 1);
        } else {
            range = new Rectangle(Math.min(col1, col2), Math.min(row1, row2), Math.abs(col2 - col1) + 1,
                    Math.abs(row2 - row1) + 1);
        }
        if (selectionMode != 0)
            selection.add(range);
        anchorRow = row1;
        anchorColumn = col1;
        if (row1 >= 0) {
            focusRow = row1;
            if (col1 >= 0)
                focusColumn = col1;
        }
        cellPane.repaint();
        fireSelectionChanged(new GridSelectionEvent(this, 4, row1, col1));
    }

    public void setSelectionRange(int row1, int col1, int row2, int col2) {
        setSelection(row1, col1, row2, col2);
    }

    public void setSelectionRange(Rectangle range) {
        if (range == null)
            setSelection(-1, -1, -1, -1);
        else if (range.x < 0)
            setSelection(range.y, -1, range.y + range.height - 1, -1);
        else
            setSelection(range.y, range.x, range.y + range.height - 1, range.x + range.width - 1);
    }

    public void setSelectedRange(int row1, int col1, int row2, int col2) {
        setSelection(row1, col1, row2, col2);
    }

    public void setCellRange(int row1, int col1, int row2, int col2) {
        setSelection(row1, col1, row2, col2);
    }

    public void selectCell(int row1, int col1, int row2, int col2) {
        setSelection(row1, col1, row2, col2);
    }

    public void select(int row1, int col1, int row2, int col2) {
        setSelection(row1, col1, row2, col2);
    }

    /** Makes the cell current and selects it (its row in row modes). */
    public void selectCell(int row, int col) {
        setSelection(row, col, row, col);
        setFocusCell(row, col, true);
    }

    public void selectRow(int row) {
        // Already the current row, and the whole selection when the mode keeps one: nothing changes.
        if (row == focusRow && (selectionMode == 0
                || selection.size() == 1 && selection.get(0).y == row && selection.get(0).height == 1))
            return;
        if (row < 0 || row >= getRowCount()) {
            setSelection(-1, -1, -1, -1);
            return;
        }
        setSelection(row, -1, row, -1);
        setFocusCell(row, Math.max(focusColumn, 0), true);
    }

    public void setSelectedRow(int row) {
        selectRow(row);
    }

    /** Selects the given rows (each a range of one row) and makes the first current. */
    public void setSelectedRows(int[] rows) {
        clearSelectionRanges();
        if (rows != null && selectionMode != 0) {
            int n = getRowCount();
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] >= 0 && rows[i] < n) {
                    selection.add(new Rectangle(-1, rows[i], -1, 1));
                    if (selectionMode == 1 || selectionMode == 3)
                        break;
                }
            }
        }
        if (!selection.isEmpty()) {
            focusRow = selection.get(0).y;
            anchorRow = focusRow;
            if (focusColumn < 0)
                focusColumn = 0;
        }
        cellPane.repaint();
        fireSelectionChanged(new GridSelectionEvent(this, 4, focusRow, focusColumn));
    }

    public void selectRows(int[] rows) {
        setSelectedRows(rows);
    }

    public void selectAll() {
        if (selectionMode == 0 || getRowCount() == 0)
            return;
        int row = focusRow;
        setSelection(0, -1, getRowCount() - 1, -1);
        // the current cell stays where it was: a key typed next edits the cell the user was on
        if (row >= 0)
            focusRow = row;
    }

    public void selectAllCells() {
        selectAll();
    }

    /** Repaints the selection and tells the listeners it stands as it is. */
    public void refreshSelection() {
        cellPane.repaint();
        fireSelectionChanged(new GridSelectionEvent(this, 4, focusRow, focusColumn));
    }

    /** The selection changed elsewhere (LinksView, message 100): the rows are read again, then the selection repainted. */
    public void updateSelection() {
        if (dataModel instanceof FieldGridDataModel)
            ((FieldGridDataModel) dataModel).refresh();
        refreshSelection();
    }

    // ------------------------------------------------------------------ current cell

    public int getCurrentRow() {
        return focusRow;
    }

    public int getCurrentColumn() {
        return focusColumn;
    }

    public int getFocusRow() {
        return focusRow;
    }

    public int getFocusColumn() {
        return focusColumn;
    }

    /**
     * Moves the current cell. With select the cell (its row in row modes) becomes the selection.
     * The listeners hear a type 1 selection event, and a type 4 one when the selection changed.
     */
    public void setFocusCell(int row, int col, boolean select) {
        if (row >= getRowCount())
            row = getRowCount() - 1;
        int oldRow = focusRow;
        int oldCol = focusColumn;
        focusRow = row;
        focusColumn = col;
        boolean selected = select && row >= 0 && selectionMode != 0;
        if (selected) {
            clearSelectionRanges();
            if (isRowSelectionMode() || col < 0)
                selection.add(new Rectangle(-1, row, -1, 1));
            else
                selection.add(new Rectangle(col, row, 1, 1));
            anchorRow = row;
            anchorColumn = col;
            cellPane.repaint();
        } else {
            repaintCells(oldRow, oldCol, oldRow, oldCol);
            repaintCells(row, col, row, col);
        }
        scrollToCell(row, col);
        fireSelectionChanged(new GridSelectionEvent(this, 1, row, col));
        if (selected)
            fireSelectionChanged(new GridSelectionEvent(this, 4, row, col));
    }

    public void setFocusCell(int row, int col) {
        setFocusCell(row, col, true);
    }

    public void focusCell(int row, int col) {
        setFocusCell(row, col, true);
        cellPane.requestFocusInWindow();
    }

    public void setCurrentCell(int row, int col) {
        setFocusCell(row, col, true);
    }

    public void setActiveCell(int row, int col) {
        setFocusCell(row, col, true);
    }

    public void setCurrentRow(int row) {
        setFocusCell(row, Math.max(focusColumn, 0), true);
    }

    // ------------------------------------------------------------------ rendering hooks

    /**
     * The renderer of a body cell; a default renderer registered for the value's class wins. A
     * Boolean is shown as a check box.
     */
    public GridCellRenderer getCellRenderer(int row, int col, Object value) {
        GridCellRenderer r = findDefault(defaultRenderers, value);
        if (r != null)
            return r;
        if (value instanceof Boolean) {
            if (checkBoxRenderer == null)
                checkBoxRenderer = new GridCellCheckBoxRenderer();
            return checkBoxRenderer;
        }
        return getTextRenderer();
    }

    private GridCellRenderer checkBoxRenderer;

    public GridCellRenderer getHeaderRenderer(int col, Object value) {
        if (headerRenderer == null)
            headerRenderer = new GridCellHeaderRenderer();
        ((GridCellHeaderRenderer) headerRenderer).customPaintDisabled = headerStyle != 0;
        return headerRenderer;
    }

    public GridCellRenderer getRowHeaderRenderer(int row, Object value) {
        if (rowHeaderRenderer == null)
            rowHeaderRenderer = new GridCellHeaderRenderer(true);
        ((GridCellHeaderRenderer) rowHeaderRenderer).customPaintDisabled = headerStyle != 0;
        return rowHeaderRenderer;
    }

    /**
     * How the header cells are drawn: 0 with the look and feel's header painter (the default);
     * any other style draws plain headers in the grid's own background, without the painter.
     */
    private int headerStyle = 0;

    public void setHeaderStyle(int style) {
        headerStyle = style;
        repaintGrid();
    }

    private GridCellRenderer textRenderer;

    private GridCellRenderer getTextRenderer() {
        if (textRenderer == null)
            textRenderer = new GridCellTextRenderer();
        return textRenderer;
    }

    /** The editor of a cell; a default editor registered for the value's class wins. A Boolean is ticked in a check box. */
    public GridCellEditor getCellEditor(int row, int col, Object value) {
        GridCellEditor e = findDefault(defaultEditors, value);
        if (e != null)
            return e;
        if (value instanceof Boolean)
            return new GridCellCheckBoxEditor();
        return new GridCellTextEditor();
    }

    private <T> T findDefault(HashMap<Class, T> map, Object value) {
        if (map.isEmpty())
            return null;
        for (Class c = value != null ? value.getClass() : defaultCellClass; c != null; c = c.getSuperclass()) {
            T t = map.get(c);
            if (t != null)
                return t;
        }
        T t = map.get(defaultCellClass);
        return t != null ? t : map.get(Object.class);
    }

    /** The class whose default renderer and editor a cell takes when its value has none. */
    private Class defaultCellClass = Object.class;

    public void setDefaultCellClass(Class type) {
        defaultCellClass = type == null ? Object.class : type;
        repaintGrid();
    }

    public void setDefaultRenderer(Class type, GridCellRenderer renderer) {
        defaultRenderers.put(type, renderer);
        repaintGrid();
    }

    public void removeDefaultRenderer(Class type) {
        defaultRenderers.remove(type);
        repaintGrid();
    }

    public void setDefaultEditor(Class type, GridCellEditor editor) {
        defaultEditors.put(type, editor);
    }

    public void removeDefaultEditor(Class type) {
        defaultEditors.remove(type);
    }

    /** The style the cell is drawn with (its colors, font and states; see configureRenderer). */
    public GridCellRendererInfo createRendererInfo(int row, int col) {
        GridCellRendererInfo info = new GridCellRendererInfo(this);
        configureRenderer(row, col, info);
        return info;
    }

    /**
     * Sets the colors, font and states a cell is drawn with: header cells take the header font,
     * selected cells the selection colors, and alternate rows the alternate background.
     */
    public void configureRenderer(int row, int col, GridCellRendererInfo info) {
        GridDisplayOptions o = displayOptions;
        boolean header = row == -1 || col == -1 || row < headerRows;
        boolean selected = !header && !isHeaderGrid() && isCellSelected(row, col);
        info.setRow(row);
        info.setColumn(col);
        info.setFont(header ? o.headerFont : o.bodyFont);
        if (header) {
            info.setForeground(Color.black);
            info.setBackground(getBackground());
            int align = col == -1 && row != -1 ? rowHeaderAlignment : columnHeaderAlignment;
            if (align != -1)
                info.setAlignment(align);
        } else if (selected) {
            info.setForeground(SystemColors.selectionForeground());
            info.setBackground(SystemColors.selectionBackground());
        } else {
            info.setForeground(o.bodyFgColor);
            info.setBackground(o.rowBackgroundMode != 0 && row % 2 == 1 ? o.altBgColor : o.bodyBgColor);
        }
        info.setHighlighted(selected);
        info.setFocused(!header && row == focusRow && col == focusColumn && cellPane.hasFocus());
        info.setEnabled(isEnabled());
    }

    public void configureRendererWithValue(int row, int col, GridCellRendererInfo info, Object value) {
        configureRenderer(row, col, info);
        applyBaseStyle(row, col, info, value);
    }

    /** Prepares the renderer info of a cell for the value it shows. */
    public void prepareCell(int row, int col, GridCellRendererInfo info, Object value) {
        configureRendererWithValue(row, col, info, value);
    }

    /** Renders a body cell's value with the grid's base style, when it has one. */
    protected void applyBaseStyle(int row, int col, GridCellRendererInfo info, Object value) {
        BasicStyle style = getBaseStyle();
        if (style != null && row >= 0 && col >= 0) {
            GridCellBorderInfo border = new GridCellBorderInfo();
            prepareBorderInfo(row, col, border);
            style.render(value, info, border, null);
        }
    }

    /** The base style body cells are rendered with; null = no style. Subclasses supply it. */
    public BasicStyle getBaseStyle() {
        return null;
    }

    public void configureEditor(int row, int col, EventObject event, GridCellEditorInfo info, Object value) {
        configureRenderer(row, col, info);
        info.setHighlighted(false);
        info.setBackground(displayOptions.bodyBgColor);
        info.setForeground(displayOptions.bodyFgColor);
        info.setEvent(event);
        info.setEditing(isCellEditable(row, col));
    }

    /**
     * Sets which edges of a cell are drawn. By default cells get the grid lines that are switched
     * on (right and bottom edges) and header cells both.
     */
    public void prepareBorderInfo(int row, int col, GridCellBorderInfo info) {
        boolean header = row == -1 || col == -1 || row < headerRows;
        boolean lines = isGridLinesVisible();
        info.setEdges(false, false, header || (lines && showHorizontalGridLines), header || (lines && showVerticalGridLines));
        info.borderColor = header ? Color.gray : null;
    }

    private void paintBorder(Graphics g, int row, int col, Rectangle rect) {
        GridCellBorderInfo info = new GridCellBorderInfo();
        prepareBorderInfo(row, col, info);
        if (info.border != null) {
            info.border.paintBorder(cellPane, g, rect.x, rect.y, rect.width, rect.height);
            return;
        }
        if (!info.drawBorder)
            return;
        g.setColor(info.borderColor != null ? info.borderColor : gridColor);
        int x2 = rect.x + rect.width - 1;
        int y2 = rect.y + rect.height - 1;
        // Thicker lines grow into the cell.
        for (int i = 0; i < Math.max(1, info.width); i++) {
            if (info.borderTop)
                g.drawLine(rect.x, rect.y + i, x2, rect.y + i);
            if (info.borderLeft)
                g.drawLine(rect.x + i, rect.y, rect.x + i, y2);
            if (info.borderBottom)
                g.drawLine(rect.x, y2 - i, x2, y2 - i);
            if (info.borderRight)
                g.drawLine(x2 - i, rect.y, x2 - i, y2);
        }
    }

    public String getHeaderToolTipText(int row, int col) {
        return null;
    }

    /**
     * Where the column help (the header tip, see getHeaderToolTipText) shows: 0 or 1 over the
     * column header only, 2 also over the column's cells, for a grid whose column header is hidden.
     */
    private int columnHeaderHelpMode;

    public void setColumnHeaderHelpMode(int mode) {
        columnHeaderHelpMode = mode;
    }

    /** A double click outside editable cells; true when handled. */
    public boolean handleDoubleClick(MouseEvent e) {
        return false;
    }

    public boolean isCellEditable(int row, int col) {
        if (dataModel == null || row < 0 || col < 0 || !isEnabled() || !editable || cellEditMode == 1)
            return false;
        if (lockedColumns.contains(col))
            return false;
        return dataModel.isCellEditable(row, col);
    }

    private Object valueAt(int row, int col) {
        if (dataModel == null)
            return null;
        if (row == -1 && col == -1)
            return null;
        if (row == -1)
            return dataModel.getColumnHeaderValue(col);
        if (col == -1)
            return dataModel.getRowHeaderValue(row);
        return dataModel.getCellValue(row, col);
    }

    private void paintCell(Graphics g, int row, int col, Rectangle rect) {
        Object value = valueAt(row, col);
        GridCellRenderer renderer;
        if (row == -1)
            renderer = getHeaderRenderer(col, value);
        else if (col == -1)
            renderer = getRowHeaderRenderer(row, value);
        else {
            // a tree grid's getCellRenderer has its outline model decorate the renderer
            renderer = getCellRenderer(row, col, value);
            // grids whose getCellRenderer already wraps it in the outline (OpenSaveGrid) keep theirs
            if (outlineModel != null && !(renderer instanceof OutlineNodeRenderer))
                renderer = outlineModel.getCellRenderer2(renderer, row, col, value);
        }
        if (renderer == null)
            return;
        GridCellRendererInfo info = createRendererInfo(row, col);
        configureRendererWithValue(row, col, info, value);
        Component c = renderer.prepareRenderer(info, value);
        if (c == null)
            return;
        if (!info.isTransparent() && info.getBackground() != null) {
            g.setColor(info.getBackground());
            g.fillRect(rect.x, rect.y, rect.width, rect.height);
        }
        GridCellBorderInfo border = new GridCellBorderInfo();
        prepareBorderInfo(row, col, border);
        int padX = Math.max(0, border.pad) + cellPaddingX;
        int padY = Math.max(0, border.pad) + cellPaddingY;
        rendererPane.paintComponent(g, c, cellPane, rect.x + padX, rect.y + padY, Math.max(0, rect.width - 2 * padX),
                Math.max(0, rect.height - 2 * padY), true);
        paintBorder(g, row, col, rect);
    }

    // ------------------------------------------------------------------ editing

    public boolean isEditing() {
        return currentEditor != null;
    }

    public int getEditingRow() {
        return editingRow;
    }

    public int getEditingColumn() {
        return editingColumn;
    }

    public int getEditRow() {
        return editingRow;
    }

    public int getEditColumn() {
        return editingColumn;
    }

    /** Whether the open editor is a read-only cell's outline node editor: it writes no value. */
    private boolean editingReadOnly;

    public GridCellEditor getCurrentEditor() {
        return currentEditor;
    }

    /**
     * Opens the editor of a cell. Returns false when the cell can't be edited or the editor
     * declines the starting event.
     */
    public boolean startEditing(int row, int col, EventObject event) {
        if (!stopEditing())
            return false;
        // a cell that can't be edited opens only its outline node editor, for a click on its
        // expander icon (the editor's isEditStart)
        boolean editable = isCellEditable(row, col);
        if (!editable && !(event instanceof MouseEvent && getCellExpander() != null))
            return false;
        Object value = valueAt(row, col);
        GridCellEditor editor = getCellEditor(row, col, value);
        if (outlineModel != null && !(editor instanceof OutlineNodeEditor))
            editor = outlineModel.getCellEditor2(editor, row, col, value);
        if (editor == null || !editable && !(editor instanceof OutlineNodeEditor))
            return false;
        if (event != null && !editor.shouldStartEdit(event))
            return false;
        GridCellEditorInfo info = new GridCellEditorInfo(this);
        configureEditor(row, col, event, info, value);
        Rectangle cell = getCellRect(row, col);
        if (!editor.isEditStart(info, row, col, cell))
            return false;
        Component c = editor.prepareEditor(info, value);
        if (c == null)
            return false;
        scrollToCell(row, col);
        editingRow = row;
        editingColumn = col;
        editingReadOnly = !editable;
        currentEditor = editor;
        editorComponent = c;
        editor.addEditorListener(editorListener);
        c.addKeyListener(editorKeys);
        layoutEditor();
        c.validate();
        fireStartEditor(new GridStartEditorEvent(this, editor, row, col));
        editor.focusEditor(event, c, info);
        // Tab in the editor moves to the next cell (the grid's keys) rather than out of the grid
        disableFocusTraversalKeys(c);
        cellPane.repaint();
        return true;
    }

    private static void disableFocusTraversalKeys(Component c) {
        c.setFocusTraversalKeysEnabled(false);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                disableFocusTraversalKeys(child);
    }

    /** The text field of an editor component: the component itself or the first one inside it. */
    private static Component textComponentOf(Component c) {
        if (c instanceof JTextComponent)
            return c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                Component text = textComponentOf(child);
                if (text != null)
                    return text;
            }
        return null;
    }

    public boolean editCellAt(int row, int col) {
        return startEditing(row, col, null);
    }

    private void layoutEditor() {
        if (editorComponent == null || currentEditor == null)
            return;
        Rectangle cell = getCellRect(editingRow, editingColumn);
        // the editor is measured before it is installed: GridCellWithButtonEditor measures its button by adding
        // its panel to the pane and taking it out again, which would drop the focus and keys of a live editor
        Rectangle bounds = editorComponent.getParent() != cellPane ? currentEditor.getEditorBounds(cellPane, cell) : null;
        if (editorComponent.getParent() != cellPane)
            cellPane.add(editorComponent);
        editorComponent.setBounds(bounds != null ? bounds : cell);
    }

    /**
     * Ends editing and writes the editor's value to the model. Returns false when the model
     * refuses the value (the editor stays open); true when not editing.
     */
    public boolean stopEditing() {
        if (currentEditor == null)
            return true;
        if (writingEdit)
            return false;
        GridCellEditor editor = currentEditor;
        int row = editingRow;
        int col = editingColumn;
        boolean ok = true;
        if (editor.hasEdit() && dataModel != null && !editingReadOnly) {
            Object value = editor.getValue3();
            writingEdit = true;
            try {
                ok = dataModel.setCellValue(value, row, col);
            } finally {
                writingEdit = false;
            }
            if (ok)
                refusedCells.remove(new Point(col, row));
            else
                refusedCells.add(new Point(col, row));
        }
        if (!ok) {
            // the message about the refused value took the focus: the editor gets it back, so that
            // Escape cancels the edit and typing mends the value
            Component text = textComponentOf(editorComponent);
            if (text != null)
                text.requestFocus();
            return false;
        }
        removeEditor();
        fireDataChanged(new GridDataEvent(this, row, col));
        refreshCells(row, -1, row, -1);
        return true;
    }

    /**
     * Set while stopEditing writes the editor's value: an editor that stops again meanwhile (its
     * input verifier, when a message about the value takes the focus) does not write it twice.
     */
    private boolean writingEdit;

    /** The cells (x column, y row) whose last edited value the data model refused. */
    private final HashSet<Point> refusedCells = new HashSet<Point>();

    /** Whether a value typed into a cell was refused by the data model and not written since. */
    public boolean hasErrors() {
        return !refusedCells.isEmpty();
    }

    public boolean commitEdit() {
        return stopEditing();
    }

    public boolean commitEdits() {
        return stopEditing();
    }

    public boolean commitEditing() {
        return stopEditing();
    }

    public boolean endEdit() {
        return stopEditing();
    }

    public boolean endEditing() {
        return stopEditing();
    }

    public boolean finishEditing() {
        return stopEditing();
    }

    public boolean stopCellEditing() {
        return stopEditing();
    }

    /** Closes the editor without writing its value. */
    public void cancelEditing() {
        if (currentEditor == null)
            return;
        currentEditor.resetEdit();
        int row = editingRow;
        removeEditor();
        repaintCells(row, -1, row, -1);
    }

    public void cancelCellEditing() {
        cancelEditing();
    }

    private void removeEditor() {
        if (currentEditor != null)
            currentEditor.removeEditorListener(editorListener);
        if (editorComponent != null) {
            Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            boolean hadFocus = focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, editorComponent);
            editorComponent.removeKeyListener(editorKeys);
            cellPane.remove(editorComponent);
            if (hadFocus)
                cellPane.requestFocusInWindow();
        }
        currentEditor = null;
        editorComponent = null;
        editingRow = editingColumn = -1;
        cellPane.repaint();
    }

    class EditorListener implements GridCellEditorListener, AbstractGridCellEditor.ValueChangeListener {
        public void editingStarted(GridEditorEvent event) {
        }

        public void editorValueChanged(GridEditorEvent event) {
            if (editingRow >= 0)
                repaintCells(editingRow, -1, editingRow, -1);
        }

        /**
         * An edit the editor saved (committed) is written; autoReject only says a refused value is dropped without asking.
         * A stop not committed (a cell button's action begins) drops the pending edit and leaves the editor open: the
         * value the action puts in it is written when the action ends the edit.
         */
        public void editingStopped(GridEditorEvent event) {
            if (event.committed)
                stopEditing();
            else if (currentEditor != null)
                currentEditor.resetEdit();
        }

        public void editingCanceled(GridEditorEvent event) {
            cancelEditing();
        }
    }

    // ------------------------------------------------------------------ transfer

    /** True when the grid can take the transferable: plain text by default. */
    public boolean acceptsTransferable(Transferable t) {
        return t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor)
                && acceptsDataFlavor(DataFlavor.stringFlavor);
    }

    /** Whether data of the flavor may be dropped or pasted on the grid: plain text by default. */
    public boolean acceptsDataFlavor(DataFlavor flavor) {
        return DataFlavor.stringFlavor.equals(flavor);
    }

    /** Whether the chosen flavor (or, with none chosen, the transferable) is the given flavor. */
    public boolean matchesFlavor(Transferable t, DataFlavor chosen, DataFlavor flavor) {
        if (chosen != null)
            return chosen.equals(flavor);
        return t != null && t.isDataFlavorSupported(flavor);
    }

    /** Puts the selected cells into the transfer data as tab separated text. */
    public boolean exportSelection(GridTransferData data) {
        return addFieldDataToTransfer(data);
    }

    public boolean addFieldDataToTransfer(GridTransferData data) {
        String text = selectionAsText();
        if (text == null)
            return false;
        data.addItem(DataFlavor.stringFlavor, text);
        return true;
    }

    private String selectionAsText() {
        Rectangle r = getSelectedRange(true);
        if (r == null || dataModel == null)
            return null;
        int c1 = r.x < 0 ? 0 : r.x;
        int c2 = r.x < 0 ? getColumnCount() - 1 : r.x + r.width - 1;
        StringBuffer buf = new StringBuffer();
        for (int row = r.y; row < r.y + r.height && row < getRowCount(); row++) {
            if (!isRowSelected(row) && !selection.isEmpty())
                continue;
            boolean first = true;
            for (int col = c1; col <= c2; col++) {
                if (!isColumnVisible(col))
                    continue;
                if (!first)
                    buf.append('\t');
                Object v = dataModel.getCellValue(row, col);
                buf.append(v == null ? "" : v.toString());
                first = false;
            }
            buf.append('\n');
        }
        return buf.toString();
    }

    /** Drops or pastes a transferable at a point of the cell pane (null for the current cell). */
    public boolean importTransferable(Transferable t, Point p, boolean clear, DataFlavor flavor) {
        if (!editable || !stopEditing())
            return false;
        return importFieldData(t, p, clear, flavor);
    }

    /**
     * Writes tab separated text into the cells from the drop point (or the current cell) on.
     * With clear the source cells of a move are emptied first.
     */
    public boolean importFieldData(Transferable t, Point p, boolean clear, DataFlavor flavor) {
        if (dataModel == null || t == null || !t.isDataFlavorSupported(DataFlavor.stringFlavor))
            return false;
        int row = p != null ? getRowAt(p, true) : Math.max(focusRow, 0);
        int col = p != null ? getColumnAt(p, true) : Math.max(focusColumn, 0);
        if (row < 0 || row == Integer.MAX_VALUE)
            row = Math.max(focusRow, 0);
        if (col < 0 || col == Integer.MAX_VALUE)
            col = Math.max(focusColumn, 0);
        String text;
        try {
            text = (String) t.getTransferData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return false;
        }
        if (clear && dragActive)
            clearSelectedCells();
        boolean changed = false;
        StringTokenizer lines = new StringTokenizer(text, "\n", false);
        for (int r = row; lines.hasMoreTokens() && r < getRowCount(); r++) {
            String line = lines.nextToken();
            String[] cells = line.split("\t", -1);
            int c = col;
            for (int i = 0; i < cells.length && c < getColumnCount(); c++) {
                if (!isColumnVisible(c))
                    continue;
                if (dataModel.isCellEditable(r, c) && dataModel.setCellValue(cells[i], r, c))
                    changed = true;
                i++;
            }
        }
        if (changed) {
            fireDataChanged(new GridDataEvent(this, row, col));
            refreshCells(-1, -1, -1, -1);
        }
        return changed;
    }

    /**
     * Clears every editable cell of the selection. When at least one cell was cleared, fires the
     * data change and repaints. Subclasses wrap it (e.g. in an undo group).
     *
     * @return true when a cell was cleared
     */
    public boolean clearSelectedCells() {
        boolean changed = false;
        ExtIterator it = getSelectionRanges(true);
        for (it.reset(); it.hasNext();) {
            Rectangle r = (Rectangle) it.next();
            int c1 = r.x < 0 ? 0 : r.x;
            int c2 = r.x < 0 ? getColumnCount() - 1 : r.x + r.width - 1;
            for (int row = r.y; row < r.y + r.height && row < getRowCount(); row++)
                for (int col = c1; col <= c2; col++)
                    if (dataModel.isCellEditable(row, col) && dataModel.clear(row, col))
                        changed = true;
        }
        if (changed) {
            fireDataChanged(new GridDataEvent(this, focusRow, focusColumn));
            refreshCells(-1, -1, -1, -1);
        }
        return changed;
    }

    public boolean copySelection() {
        if (!stopEditing())
            return false;
        GridTransferData data = new GridTransferData();
        if (!exportSelection(data))
            return false;
        getToolkit().getSystemClipboard().setContents(data, null);
        return true;
    }

    public boolean cutSelection() {
        if (!copySelection())
            return false;
        removeCutSelection();
        return true;
    }

    /** The 'remove what was cut' step of a cut; subclasses override it (e.g. to delete rows). */
    public void removeCutSelection() {
        clearSelectedCells();
    }

    /** Pastes empty values into the selection: its cells are cleared (TaskGrid's Delete of cells). */
    public boolean pasteSelection() {
        return clearSelectedCells();
    }

    /** Pastes the clipboard at the current cell, in the given flavor (null: plain text). */
    public boolean pasteFromFlavor(DataFlavor flavor) {
        Transferable t = getToolkit().getSystemClipboard().getContents(this);
        if (t == null)
            return false;
        return importTransferable(t, null, false, flavor);
    }

    public void setDropActive(boolean active) {
        dropActive = active;
        if (!active && dropFeedback != null) {
            cellPane.repaint(dropFeedback);
            dropFeedback = null;
        }
    }

    public void setDragActive(boolean active) {
        dragActive = active;
    }

    public boolean isDragActive() {
        return dragActive;
    }

    public boolean isGrouped() {
        return false;
    }

    public boolean isGroupRow(int row, int col) {
        return false;
    }

    /** Shows where a drop would land: a line above the row under the new point. */
    public void paintDropFeedback(Point oldPoint, Point newPoint, boolean ok, GridDropTarget target) {
        if (dropFeedback != null)
            cellPane.repaint(dropFeedback.x, dropFeedback.y - 1, dropFeedback.width, dropFeedback.height + 2);
        dropFeedback = null;
        if (newPoint != null && ok && dropActive) {
            int row = getRowAt(newPoint, true);
            if (row >= 0 && row != Integer.MAX_VALUE) {
                Rectangle r = getCellRect(row, -1);
                dropFeedback = new Rectangle(0, r.y - 1, cellPane.getWidth(), 3);
                cellPane.repaint(dropFeedback);
            }
        }
    }

    // ------------------------------------------------------------------ settings and other forms

    /** The number of frozen columns at the left, as the column models keep it. */
    public void setSelectedIndex(int fixedColumns) {
        setFixedColumnCount(fixedColumns);
    }

    public void setFrozenColumns(int count) {
        setFixedColumnCount(count);
    }

    public void setFixedColumns(int count) {
        setFixedColumnCount(count);
    }

    public void setFixedColumns(int count, boolean scrollable, boolean resizable) {
        setFixedColumnCount(count);
    }

    /**
     * Sets up the columns at once: the number of frozen columns at the left, whether the user may
     * resize columns, and whether the columns stretch to fill the width of the pane.
     */
    public void configureColumns(int fixedCount, boolean resizable, boolean fill) {
        setColumnResizingAllowed(resizable);
        setFitColumns(fill);
        setFixedColumnCount(fixedCount);
    }

    public void setPinnedCount(int count) {
        setFixedColumnCount(count);
    }

    public void setPinnedColumns(int count) {
        setFixedColumnCount(count);
    }

    public void setFrozenCount(int count) {
        setFixedColumnCount(count);
    }

    public int getFrozenColumnCount() {
        return getFixedColumnCount();
    }

    /** The number of first body rows that act as headers: drawn like header cells, never shown selected. */
    private int headerRows = 0;

    public void setHeaderRows(int count) {
        headerRows = Math.max(0, count);
        repaintGrid();
    }

    /** Keeps the first rows at the top under the column header when scrolled past. */
    public void setFrozenRows(int count) {
        cellPane.rowCells.headerStart = 0;
        cellPane.rowCells.headerEnd = count - 1;
        repaintGrid();
    }

    public void setFixedRowCount(int count) {
        setFrozenRows(count);
    }

    public void setPinnedRows(int count) {
        setFrozenRows(count);
    }

    public void setEditable(boolean editable) {
        if (!editable)
            cancelEditing();
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isReadOnly() {
        return !editable;
    }

    /**
     * Cell edit mode: 0 cells are edited as the data model allows, 1 no cell is edited (a
     * read-only grid that still selects and scrolls, e.g. a read-only report input block).
     */
    private int cellEditMode;

    public void setCellEditMode(int mode) {
        cellEditMode = mode;
    }

    /** The display mode the owner gives the grid (a report block's layout code; 0 the plain table). */
    private int displayMode;

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    /** Edit mode as the cell edit mode: 1 makes the grid read only; any other lets cells be edited as the data model allows. */
    public void setEditMode(int mode) {
        setEditable(mode != 1);
    }

    /** Sets the grid's own edit flag; a subclass's setEditable may mean another thing (CategoryGrid's sets its model read-only). */
    public void setEditMode(boolean edit) {
        if (!edit)
            cancelEditing();
        editable = edit;
    }

    public void setCellEditingEnabled(boolean edit) {
        setEditable(edit);
    }

    /** Selection mode under its other names; see the class comment for the modes. */
    public void setSelectionBehavior(int mode, boolean allowColumnHeader, boolean allowRowHeader) {
        setSelectionMode(mode, allowColumnHeader, allowRowHeader);
    }

    public void setSelectionType(int mode) {
        setSelectionMode(mode);
    }

    public void setSelectionType(int mode, boolean allowColumnHeader, boolean allowRowHeader) {
        setSelectionMode(mode, allowColumnHeader, allowRowHeader);
    }

    public void setSelectionPolicy(int mode) {
        setSelectionMode(mode);
    }

    public void setGridSelectionMode(int mode) {
        setSelectionMode(mode);
    }

    public void setRowSelectionMode(int mode) {
        setSelectionMode(mode);
    }

    public void setSelectionModel(int mode) {
        setSelectionMode(mode);
    }

    public void setSelectable(int mode, boolean allowColumnHeader, boolean allowRowHeader) {
        setSelectionMode(mode, allowColumnHeader, allowRowHeader);
    }

    public void setRowSelection(int mode, boolean allowColumnHeader, boolean allowRowHeader) {
        setSelectionMode(mode, allowColumnHeader, allowRowHeader);
    }

    public void resetSelection() {
        clearSelection();
    }

    public ExtIterator getSelection(boolean includeFocus) {
        return getSelectionRanges(includeFocus);
    }

    public ExtIterator getSelectedRanges(boolean includeFocus) {
        return getSelectionRanges(includeFocus);
    }

    public ExtIterator getSelectionRects(boolean includeFocus) {
        return getSelectionRanges(includeFocus);
    }

    public ExtIterator getSelectionRectangles(boolean includeFocus) {
        return getSelectionRanges(includeFocus);
    }

    public ExtIterator getSelectionAreas(boolean includeFocus) {
        return getSelectionRanges(includeFocus);
    }

    public ExtIterator getIndexList(boolean includeFocus) {
        return getSelectionRanges(includeFocus);
    }

    public ExtIterator getSelectedCellIterator(boolean includeFocus) {
        return getSelectionRanges(includeFocus);
    }

    public SelectionModel getCellSelection() {
        return selectionModel;
    }

    /** Key move modes: MOVE_ACROSS moves to the next cell across, wrapping to the next row. */
    public static final int MOVE_DEFAULT = 0;
    public static final int MOVE_ACROSS = 2;
    private int enterMoveMode = MOVE_DEFAULT;
    private int tabMoveMode = MOVE_DEFAULT;
    private int arrowMoveMode = MOVE_DEFAULT;
    private String settingsKey;

    /** How Enter moves the focus: MOVE_DEFAULT down one row, MOVE_ACROSS to the next cell across. */
    public void setEnterMoveMode(int mode) {
        enterMoveMode = mode;
    }

    public void setTabMoveMode(int mode) {
        tabMoveMode = mode;
    }

    public void setArrowMoveMode(int mode) {
        arrowMoveMode = mode;
    }

    /** The key the grid's column settings are stored under. */
    public void setSettingsKey(String key) {
        settingsKey = key;
    }

    public int[] getSelectedRowIndexes(boolean includeFocus) {
        return getSelectedRows(includeFocus);
    }

    public int getSelectionRow() {
        return getSelectedRow();
    }

    public int getSelectionColumn() {
        return getSelectedColumn();
    }

    public int getSelectedColumnIndex() {
        return getSelectedColumn();
    }

    /** The first and the last selected row, -1 when none. */
    public int getSelectionStart() {
        return getSelectedRow();
    }

    public int getSelectionEnd() {
        int[] rows = getSelectedRows(false);
        return rows.length > 0 ? rows[rows.length - 1] : -1;
    }

    public void addSelectionRange(Rectangle range) {
        addSelection(range, true);
    }

    public void setSelectionBounds(int row1, int col1, int row2, int col2) {
        setSelection(row1, col1, row2, col2);
    }

    public void selectAllRows() {
        selectAll();
    }

    public void selectFirstRow() {
        if (getRowCount() > 0)
            selectRow(0);
    }

    /** Selects a row. With notify the listeners hear of it. */
    public void setSelectedRow(int row, boolean notify) {
        if (notify) {
            selectRow(row);
            return;
        }
        clearSelectionRanges();
        if (row >= 0 && row < getRowCount()) {
            if (selectionMode != 0)
                selection.add(new Rectangle(-1, row, -1, 1));
            anchorRow = focusRow = row;
            focusColumn = Math.max(focusColumn, 0);
            scrollToCell(row, focusColumn);
        }
        cellPane.repaint();
    }

    public void moveSelectionUp() {
        if (focusRow > 0)
            selectRow(focusRow - 1);
    }

    public void moveSelectionDown() {
        if (focusRow + 1 < getRowCount())
            selectRow(focusRow + 1);
    }

    public void setFocusRow(int row) {
        setFocusCell(row, Math.max(focusColumn, 0), true);
    }

    public void focusRow(int row) {
        setFocusRow(row);
    }

    public void gotoRow(int row) {
        setFocusRow(row);
    }

    public void setFocusColumn(int col) {
        setFocusCell(focusRow, col, false);
    }

    public void setCurrentColumn(int col) {
        setFocusColumn(col);
    }

    public void setSelectedColumn(int col) {
        setFocusCell(focusRow, col, !isRowSelectionMode());
    }

    public int getCurrentRowIndex() {
        return focusRow;
    }

    /** The current cell. */
    public int getRow() {
        return focusRow;
    }

    public int getColumn() {
        return focusColumn;
    }

    public void scrollToFocus() {
        scrollToCell(focusRow, focusColumn);
    }

    public void ensureCurrentVisible() {
        scrollToFocus();
    }

    public void scrollSelectionIntoView() {
        int row = getSelectedRow();
        scrollToCell(row >= 0 ? row : focusRow, focusColumn);
    }

    public void scrollCellToVisible(int row, int col) {
        scrollToCell(row, col);
    }

    public void scrollTo(int row) {
        setScrollRow(row);
    }

    /** Puts a row at the top (or, with center, in the middle) of the pane. */
    public void centerOnRow(int row, boolean center) {
        if (!center) {
            setScrollRow(row);
            return;
        }
        int half = Math.max(0, (getLastRow() - scrollRow) / 2);
        setScrollRow(row - half);
    }

    public void scrollToOffset(int row) {
        setScrollRow(row);
    }

    public void setLeftColumn(int col) {
        setScrollColumn(col);
    }

    public int getLeftColumn() {
        return scrollColumn;
    }

    public int getRowAtPoint(Point p) {
        return rowAtPoint(p);
    }

    public int rowAt(Point p) {
        return rowAtPoint(p);
    }

    public int findRowAt(Point p) {
        return rowAtPoint(p);
    }

    public int indexAtPoint(Point p) {
        return rowAtPoint(p);
    }

    public int getColumnAtPoint(Point p) {
        return columnAtPoint(p);
    }

    public int columnAt(Point p) {
        return columnAtPoint(p);
    }

    public int columnIndexAt(Point p) {
        return columnAtPoint(p);
    }

    /** The parts of the grid under their other names: all are the cell pane. */
    public CellPane getBody() {
        return cellPane;
    }

    public CellPane getBodyComponent() {
        return cellPane;
    }

    public CellPane getGridTable() {
        return cellPane;
    }

    public CellPane getGridPanel() {
        return cellPane;
    }

    public CellPane getCellPanel() {
        return cellPane;
    }

    public CellPane getGridPane() {
        return cellPane;
    }

    public CellPane getGridBody() {
        return cellPane;
    }

    public CellPane getCellArea() {
        return cellPane;
    }

    public CellPane getViewportComponent() {
        return cellPane;
    }

    public CellPane getTableComponent() {
        return cellPane;
    }

    public CellPane getFocusComponent() {
        return cellPane;
    }

    public GridPPIWrapper getPrintComponent() {
        return getPrintIterator();
    }

    public GridPPIWrapper getPrintPageIterator() {
        return getPrintIterator();
    }

    public void setRowHeaderMode(int mode) {
        setRowHeaderVisible(mode != 0);
    }

    public void setRowHeaderMode(int mode, boolean resizable, boolean selectable) {
        setRowHeaderVisible(mode != 0);
    }

    /** Column header mode: 0 hides the column header, any other shows it (as setRowHeaderMode). */
    public void setColumnHeaderMode(int mode) {
        setColumnHeaderVisible(mode != 0);
    }

    /**
     * Chooses the headers shown: bit 1 the column header, bit 2 the row header; 4 is the mode of a
     * single column grid (a list), which shows neither.
     */
    public void setHeaderMode(int mode) {
        setColumnHeaderVisible((mode & 1) != 0);
        setRowHeaderVisible((mode & 2) != 0);
    }

    /**
     * Brings the grid to its first state once its models are in place (subclasses call it after
     * setRowModel/setDataModel): no editing, no selection, scrolled to the first row and the first
     * scrolling column, laid out anew.
     */
    public void initGrid() {
        cancelEditing();
        clearSelectionRanges();
        focusRow = focusColumn = -1;
        anchorRow = anchorColumn = -1;
        scrollRow = 0;
        scrollColumn = fixedColumnCount;
        layoutColumns();
    }

    public void hideColumnHeader() {
        setColumnHeaderVisible(false);
    }

    public void setColumnHeadersVisible(boolean visible) {
        setColumnHeaderVisible(visible);
    }

    public void setRowHeadersVisible(boolean visible) {
        setRowHeaderVisible(visible);
    }

    /** Lines of text the column header has room for. */
    public void setHeaderLineCount(int lines) {
        headerLineCount = Math.max(1, lines);
        refreshLayout();
    }

    public void setColumnHeaderLines(int lines) {
        setHeaderLineCount(lines);
    }

    public void setShowRowLines(boolean show) {
        setShowHorizontalGridLines(show);
    }

    public void setShowColumnLines(boolean show) {
        setShowVerticalGridLines(show);
    }

    public void setShowHorizontalLines(boolean show) {
        setShowHorizontalGridLines(show);
    }

    public void setShowVerticalLines(boolean show) {
        setShowVerticalGridLines(show);
    }

    public void setHorizontalGridLines(boolean show) {
        setShowHorizontalGridLines(show);
    }

    public void setVerticalGridLines(boolean show) {
        setShowVerticalGridLines(show);
    }

    public void setGridLinesVisible(boolean show) {
        setShowHorizontalGridLines(show);
        setShowVerticalGridLines(show);
    }

    /** Width of the grid lines in pixels; 0 draws none (the lines are one pixel wide when drawn). */
    public void setGridLineWidth(int width) {
        setGridLinesVisible(width > 0);
    }

    /** Text alignment (SwingConstants) of the column header cells; -1 leaves it to the header renderer. */
    private int columnHeaderAlignment = -1;
    /** Text alignment (SwingConstants) of the row header cells; -1 leaves it to the header renderer. */
    private int rowHeaderAlignment = -1;

    public void setColumnHeaderAlignment(int alignment) {
        columnHeaderAlignment = alignment;
        repaintGrid();
    }

    public void setRowHeaderAlignment(int alignment) {
        rowHeaderAlignment = alignment;
        repaintGrid();
    }

    /** Puts the grid back on the display options it starts with (see getDefaultDisplayOptions). */
    public void applyDefaultSettings() {
        setDisplayOptions(getDefaultDisplayOptions());
    }

    /** At least this many rows of room in the preferred size. */
    public void setMinimumRowCount(int rows) {
        minimumRowCount = rows;
        revalidate();
    }

    public void setPreferredRowCount(int rows) {
        setVisibleRowCount(rows);
    }

    public void setDefaultRowCount(int rows) {
        setMinimumRowCount(rows);
    }

    /** Scroll bar policies as in JScrollPane: 20/30 as needed, 21/31 never, 22/32 always. */
    public void setVerticalScrollBarPolicy(int policy) {
        verticalScrollPolicy = policy;
        updateScrollBars();
        revalidate();
    }

    public void setHorizontalScrollBarPolicy(int policy) {
        horizontalScrollPolicy = policy;
        updateScrollBars();
        revalidate();
    }

    /**
     * Chooses the scroll bars the grid may show (each as needed): bit 1 the horizontal one, bit 2
     * the vertical one; 0 shows none.
     */
    public void setScrollPolicy(int policy) {
        horizontalScrollPolicy = (policy & 1) != 0 ? 30 : 31;
        setVerticalScrollBarPolicy((policy & 2) != 0 ? 20 : 21);
    }

    public void setCellRenderer(GridCellRenderer renderer) {
        setDefaultRenderer(Object.class, renderer);
    }

    public void clearRenderer(Class type) {
        removeDefaultRenderer(type);
    }

    /**
     * Background and font of highlighted (selected) cells, as configureRenderer gives them; the
     * grid draws the focused cell (true) like the other selected cells (false).
     */
    public Color getSelectionBackground(boolean focused) {
        return SystemColors.selectionBackground();
    }

    public Font getSelectionFont(boolean focused) {
        return displayOptions.bodyFont;
    }

    /** Colors cells are drawn in, selected or not. */
    public Color getCellBackground(boolean selected) {
        return selected ? SystemColors.selectionBackground() : displayOptions.bodyBgColor;
    }

    public Color getCellForeground(boolean selected) {
        return selected ? SystemColors.selectionForeground() : displayOptions.bodyFgColor;
    }

    public Color getBackgroundColor(boolean selected) {
        return getCellBackground(selected);
    }

    public Color getForegroundColor(boolean selected) {
        return getCellForeground(selected);
    }

    public Color getHighlightBackground(boolean selected) {
        return getCellBackground(selected);
    }

    public Color getHighlightForeground(boolean selected) {
        return getCellForeground(selected);
    }

    /**
     * Lets rows be dragged out of the grid (through the cell pane's transfer handler) and data be
     * dropped on it.
     */
    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
        if (enabled) {
            if (cellPane.getTransferHandler() == null)
                cellPane.setTransferHandler(new GridTransferHandler(this));
            if (!(cellPane.getDropTarget() instanceof GridDropTarget))
                cellPane.setDropTarget(new GridDropTarget(this));
        }
    }

    public void setDragAndDropEnabled(boolean enabled) {
        setDragEnabled(enabled);
    }

    public void setTransferEnabled(boolean enabled) {
        setDragEnabled(enabled);
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    /** Between beginUpdate and endUpdate the grid is not laid out again; endUpdate refreshes it. */
    public void beginUpdate() {
        updateDepth++;
    }

    public void endUpdate(Object source) {
        if (updateDepth > 0)
            updateDepth--;
        if (updateDepth == 0)
            refreshLayout();
    }

    public boolean canCopy() {
        return hasSelection() || focusRow >= 0;
    }

    public boolean canCut() {
        return canCopy() && editable && isEnabled();
    }

    public boolean canPaste() {
        if (!editable || !isEnabled())
            return false;
        try {
            Transferable t = getToolkit().getSystemClipboard().getContents(this);
            return acceptsTransferable(t);
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public boolean copy() {
        return copySelection();
    }

    public boolean cut() {
        return cutSelection();
    }

    public boolean canImportFlavor(Transferable t, DataFlavor chosen, DataFlavor flavor) {
        return matchesFlavor(t, chosen, flavor);
    }

    public boolean isFlavorAccepted(Transferable t, DataFlavor chosen, DataFlavor flavor) {
        return matchesFlavor(t, chosen, flavor);
    }

    public boolean acceptsFlavor(Transferable t, DataFlavor chosen, DataFlavor flavor) {
        return matchesFlavor(t, chosen, flavor);
    }

    public boolean isFlavor(Transferable t, DataFlavor chosen, DataFlavor flavor) {
        return matchesFlavor(t, chosen, flavor);
    }

    public void repaintVisibleRows() {
        repaintGrid();
    }

    public void redraw() {
        repaintGrid();
    }

    public void revalidateRows() {
        refresh();
    }

    public void revalidateGrid() {
        refresh();
    }

    public void ensureLayout() {
        refresh();
    }

    public void refreshScrollBars() {
        updateScrollBars();
    }

    public void arrangeScrollBars() {
        updateScrollBars();
    }

    public void updateScrollPosition() {
        updateScrollBars();
    }

    public void updateDisplay() {
        refresh();
    }

    public void refreshSettings() {
        refresh();
    }

    public void applySettings() {
        refresh();
    }

    public void updateColumnWidths() {
        refresh();
    }

    public void refreshRows() {
        refresh();
    }

    public void reloadRows() {
        refresh();
    }

    public void resizeAndRepaint() {
        refresh();
    }

    public void refreshColumn(int col) {
        refreshCells(-1, col, -1, col);
    }

    public void refreshRow(int row, boolean layout) {
        if (layout)
            refresh();
        else
            refreshCells(row, -1, row, -1);
    }

    /** Sets a row's height to the tallest of its cells as their renderers draw them. */
    public void autosizeRow(int row) {
        if (dataModel == null || row < -1 || row >= getRowCount())
            return;
        int h = 4;
        for (int col = -1, n = getColumnCount(); col < n; col++) {
            if (!isColumnVisible(col))
                continue;
            Object value = valueAt(row, col);
            GridCellRenderer r = row == -1 ? getHeaderRenderer(col, value)
                    : col == -1 ? getRowHeaderRenderer(row, value) : getCellRenderer(row, col, value);
            if (r == null)
                continue;
            GridCellRendererInfo info = createRendererInfo(row, col);
            configureRendererWithValue(row, col, info, value);
            Component c = r.prepareRenderer(info, value);
            if (c != null) {
                int w = getColumnWidth(col);
                if (w > 0) {
                    c.setSize(w, Short.MAX_VALUE);
                    // laid out at the cell's width, so a wrapping text measures its lines there
                    layoutTree(c);
                }
                h = Math.max(h, c.getPreferredSize().height);
            }
        }
        if (rowModel != null)
            rowModel.setRowHeight(row, h);
        refreshCells(row, -1, row, -1);
    }

    private static void layoutTree(Component c) {
        if (c instanceof Container) {
            ((Container) c).doLayout();
            for (Component child : ((Container) c).getComponents())
                layoutTree(child);
        }
    }

    /** Sizing of rows: 0 as the row model gives them, 1 each row to its contents. */
    public void setRowSizingMode(int mode) {
        rowSizingMode = mode;
        if (mode == 1)
            for (int r = 0, n = getRowCount(); r < n; r++)
                autosizeRow(r);
    }

    /** Sizing of columns: 0 as the column model gives them, 1 each column to its contents. */
    public void setColumnSizingMode(int mode) {
        columnSizingMode = mode;
        if (mode == 1)
            autoFitColumns();
    }

    /** Whether the user may resize the column: a shown column, unless columns fit their contents (mode 1)
     *  or column resizing is turned off. */
    public boolean isColumnResizable(int col) {
        return columnResizingAllowed && columnSizingMode != 1 && isColumnVisible(col)
                && isColumnResizableOption(col);
    }

    public void setColumnResizingAllowed(boolean allowed) {
        columnResizingAllowed = allowed;
    }

    public void setRowResizingAllowed(boolean allowed) {
        rowResizingAllowed = allowed;
    }

    public void setSizingMode(int mode) {
        setRowSizingMode(mode);
        setColumnSizingMode(mode);
    }

    public void setDisplayedRowCount(int rows) {
        setVisibleRowCount(rows);
    }

    public void setDisplayedColumnCount(int columns) {
        setVisibleColumnCount(columns);
    }

    /** Renderer set-up hook under its other name. */
    public void customizeRendererInfo(int row, int col, GridCellRendererInfo info) {
        configureRenderer(row, col, info);
    }

    // ------------------------------------------------------------------ printing

    public GridPPIWrapper getPrintIterator() {
        if (printWrapper == null)
            printWrapper = new GridPPIWrapper(this);
        return printWrapper;
    }

    public GridPPIWrapper getPrintWrapper() {
        return getPrintIterator();
    }

    /** Paints rows firstRow..lastRow with the column header, at the origin of g. */
    public void paintRows(Graphics g, int firstRow, int lastRow) {
        int saveRow = scrollRow;
        int saveCol = scrollColumn;
        scrollRow = Math.max(0, firstRow);
        scrollColumn = fixedColumnCount;
        printing = true;
        try {
            int bottom = getRowHeight(-1);
            for (int r = firstRow; r <= lastRow && r < getRowCount(); r++)
                bottom += getRowHeight(r);
            cellPane.paintArea(g, getTotalWidth(), bottom, lastRow);
        } finally {
            printing = false;
            scrollRow = saveRow;
            scrollColumn = saveCol;
        }
    }

    /**
     * Prints the grid a page of rows at a time, each page with the column header. Subclasses give
     * the page constraints and scale.
     */
    public static class GridPPIWrapper implements PrintPageIterator {
        public Grid grid;
        public int pageStartRow;
        public int nextRow;
        public boolean repeatHeader = true;
        public PageSetupPreference pageSetup;

        public GridPPIWrapper(Grid grid) {
            this.grid = grid;
        }

        public Grid getGrid() {
            return grid;
        }

        public void copyFrom(GridPPIWrapper other) {
            copySettingsFrom(other);
        }

        /** Takes the print settings of another wrapper. */
        public void copySettingsFrom(GridPPIWrapper other) {
            if (other != null) {
                repeatHeader = other.repeatHeader;
                pageSetup = other.pageSetup;
            }
        }

        public void beginPrint(PageSetupPreference setup) {
            pageSetup = setup;
            pageStartRow = 0;
            nextRow = 0;
        }

        public void endPrint(PageSetupPreference setup) {
        }

        /** A printer taking the grid prints it from its first row. */
        public void accept(PagePrinter printer) {
            pageStartRow = 0;
            nextRow = 0;
        }

        /** Answers whether rows remain for a next page (paintPage has moved on to them). */
        public boolean fitsOnPage(PageSetupPreference setup, Dimension page, boolean landscape) {
            return hasMorePages();
        }

        public boolean fitsOnPageScaled(PageSetupPreference setup, Dimension page, boolean landscape) {
            return fitsOnPage(setup, page, landscape);
        }

        public Dimension computePageSize(PageSetupPreference setup, Dimension page, boolean landscape,
                boolean expandOnly) {
            Dimension size = grid.getPreferredGridSize();
            if (expandOnly)
                return new Dimension(Math.max(size.width, page.width), Math.max(size.height, page.height));
            return new Dimension(Math.min(size.width, page.width), Math.min(size.height, page.height));
        }

        /** Paints as many rows as fit from the next unprinted row on. */
        public void paintPage(Graphics g, Dimension clip) {
            pageStartRow = nextRow;
            int available = clip.height - grid.getRowHeight(-1);
            int last = pageStartRow;
            int used = 0;
            int n = grid.getRowCount();
            while (last < n && (used + grid.getRowHeight(last) <= available || last == pageStartRow)) {
                used += grid.getRowHeight(last);
                last++;
            }
            grid.paintRows(g, pageStartRow, last - 1);
            nextRow = last;
        }

        /** Writes the rows of the grid as an HTML table. */
        public void writeHtmlPage(HTMLOutputObject data, Dimension clip) {
            GridDataModel model = grid.getDataModel();
            if (model == null)
                return;
            data.getTail().add("<table border=\"1\" cellspacing=\"0\">\n");
            // the header row only when the grid shows it
            if (grid.isColumnHeaderVisible()) {
                data.getTail().add("<tr>");
                for (int c = 0; c < grid.getColumnCount(); c++) {
                    if (!grid.isColumnVisible(c))
                        continue;
                    Object h = model.getColumnHeaderValue(c);
                    data.getTail().add("<th>" + escape(h) + "</th>");
                }
                data.getTail().add("</tr>\n");
            }
            for (int r = 0; r < grid.getRowCount(); r++) {
                data.getTail().add("<tr>");
                for (int c = 0; c < grid.getColumnCount(); c++) {
                    if (!grid.isColumnVisible(c))
                        continue;
                    data.getTail().add("<td>" + escape(model.getCellValue(r, c)) + "</td>");
                }
                data.getTail().add("</tr>\n");
            }
            data.getTail().add("</table>\n");
            nextRow = grid.getRowCount();
        }

        private static String escape(Object o) {
            if (o == null)
                return "";
            String s = o.toString();
            StringBuffer b = new StringBuffer(s.length());
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (ch == '<')
                    b.append("&lt;");
                else if (ch == '>')
                    b.append("&gt;");
                else if (ch == '&')
                    b.append("&amp;");
                else
                    b.append(ch);
            }
            return b.toString();
        }

        public boolean hasMorePages() {
            return nextRow < grid.getRowCount();
        }

        public boolean isDone() {
            return !hasMorePages();
        }

        public void setupPage(PageSetupPreference setup) {
            pageSetup = setup;
        }

        public void configurePage(PageSetupPreference setup) {
            setupPage(setup);
        }

        public void finishPrinting() {
            pageStartRow = 0;
            nextRow = 0;
        }

        public void finishPage() {
            finishPrinting();
        }

        public void finish() {
            finishPrinting();
        }
    }

    /**
     * Takes the notices a row model gives when heights it answers changed (type 109: the header
     * height, set through the view's column model): the grid lays its rows and header out again.
     */
    public class RowModelSupport {
        public void fireChanged(GridRowModel source, int type) {
            refreshLayout();
        }
    }

    // ------------------------------------------------------------------ the cell pane

    /** The component the cells, headers and editors live in. */
    public class CellPane extends JComponent implements PrintPageIterator {
        CellPane() {
            setLayout(null);
            setOpaque(true);
            setBackground(Color.white);
        }

        public final RowCells rowCells = new RowCells(Grid.this);

        /** The row and column of the cell under the mouse (Integer.MIN_VALUE: none); header renderers draw it highlighted. */
        public int rolloverRow = Integer.MIN_VALUE;
        public int rolloverColumn = Integer.MIN_VALUE;

        void setRollover(int row, int col) {
            if (row != rolloverRow || col != rolloverColumn) {
                rolloverRow = row;
                rolloverColumn = col;
                repaint();
            }
        }

        public Grid getGrid() {
            return Grid.this;
        }

        /**
         * Widens (or narrows, for a negative delta) the columns firstCol..lastCol by delta pixels in
         * all, shared evenly, the remainder going to the last; each new width is kept within
         * minWidth..maxWidth (-1: no bound). Used to follow a resized header column spanning them.
         */
        public void resizeColumns(int firstCol, int lastCol, int minWidth, int maxWidth, int delta) {
            if (firstCol < 0 || lastCol < firstCol)
                return;
            int count = lastCol - firstCol + 1;
            int share = delta / count;
            for (int col = firstCol; col <= lastCol; col++) {
                int width = baseColumnWidth(col) + share + (col == lastCol ? delta - share * count : 0);
                if (minWidth >= 0 && width < minWidth)
                    width = minWidth;
                if (maxWidth >= 0 && width > maxWidth)
                    width = maxWidth;
                setColumnWidth(col, Math.max(0, width));
            }
        }

        private final RowModelSupport rowModelSupport = new RowModelSupport();

        /** Where a row model reports that its row or header heights changed. */
        public RowModelSupport getRowModelSupport() {
            return rowModelSupport;
        }

        public CellRendererPane getRendererPane() {
            return rendererPane;
        }

        // printing the pane prints its grid
        public void beginPrint(PageSetupPreference setup) {
            getPrintIterator().beginPrint(setup);
        }

        public void endPrint(PageSetupPreference setup) {
            getPrintIterator().endPrint(setup);
        }

        public boolean fitsOnPage(PageSetupPreference setup, Dimension page, boolean landscape) {
            return getPrintIterator().fitsOnPage(setup, page, landscape);
        }

        public boolean fitsOnPageScaled(PageSetupPreference setup, Dimension page, boolean landscape) {
            return getPrintIterator().fitsOnPageScaled(setup, page, landscape);
        }

        public Dimension computePageSize(PageSetupPreference setup, Dimension page, boolean landscape,
                boolean expandOnly) {
            return getPrintIterator().computePageSize(setup, page, landscape, expandOnly);
        }

        public void paintPage(Graphics g, Dimension clip) {
            getPrintIterator().paintPage(g, clip);
        }

        public void writeHtmlPage(HTMLOutputObject data, Dimension clip) {
            getPrintIterator().writeHtmlPage(data, clip);
        }

        public boolean hasMorePages() {
            return getPrintIterator().hasMorePages();
        }

        public boolean isDone() {
            return getPrintIterator().isDone();
        }

        public void setupPage(PageSetupPreference setup) {
            getPrintIterator().setupPage(setup);
        }

        public void finishPrinting() {
            getPrintIterator().finishPrinting();
        }

        /** The y of the top of a row in the pane (a row past the last: the bottom of the rows). */
        public int getRowTop(int row) {
            return Grid.this.getCellRect(row, -1).y;
        }

        /** The rectangle of a cell; with clip it is cut to the pane. */
        public Rectangle getCellRect(int row, int col, boolean clip) {
            Rectangle r = Grid.this.getCellRect(row, col);
            if (clip)
                r = r.intersection(new Rectangle(0, 0, getWidth(), getHeight()));
            return r;
        }

        public Rectangle getCellBounds(int row, int col, boolean clip) {
            return getCellRect(row, col, clip);
        }

        @Override
        public Dimension getPreferredSize() {
            if (isPreferredSizeSet())
                return super.getPreferredSize();
            int w = getColumnWidth(-1);
            int n = getColumnCount();
            int shown = 0;
            for (int c = 0; c < n && (visibleColumnCount < 0 || shown < visibleColumnCount); c++) {
                if (isColumnVisible(c)) {
                    w += getColumnWidth(c);
                    shown++;
                }
            }
            int h = getRowHeight(-1);
            int rows = visibleRowCount >= 0 ? visibleRowCount : Math.max(getRowCount(), minimumRowCount);
            for (int r = 0; r < rows; r++)
                h += r < getRowCount() ? getRowHeight(r) : defaultRowHeight;
            return new Dimension(w, h);
        }

        @Override
        public String getToolTipText(MouseEvent e) {
            int row = getRowAt(e.getPoint(), false);
            int col = getColumnAt(e.getPoint(), false);
            if (row == -1 || col == -1)
                return getHeaderToolTipText(row, col);
            String tip = super.getToolTipText(e);
            // In help mode 2 a cell without a tip of its own shows its column's header tip.
            if (tip == null && columnHeaderHelpMode == 2)
                tip = getHeaderToolTipText(-1, col);
            return tip;
        }

        @Override
        protected void paintComponent(Graphics g) {
            painting = true;
            try {
                paintArea(g, getWidth(), getHeight(), Integer.MAX_VALUE);
            } finally {
                painting = false;
            }
        }

        /** Paints cells, headers and lines into width x height, rows up to lastRow. */
        void paintArea(Graphics g, int width, int height, int lastRow) {
            Rectangle clip = g.getClipBounds();
            if (clip == null)
                clip = new Rectangle(0, 0, width, height);
            if (paintsBackground()) {
                ((Graphics2D) g).setPaint(createBackgroundPaint());
                g.fillRect(clip.x, clip.y, clip.width, clip.height);
            }
            if (dataModel == null)
                return;
            int rows = Math.min(getRowCount(), lastRow == Integer.MAX_VALUE ? Integer.MAX_VALUE : lastRow + 1);
            int cols = getColumnCount();
            int headerHeight = getRowHeight(-1);
            int rowHeaderW = getColumnWidth(-1);
            int fixedWidth = rowHeaderW;
            for (int c = 0; c < Math.min(fixedColumnCount, cols); c++)
                fixedWidth += getColumnWidth(c);

            Graphics2D body = (Graphics2D) g.create();
            try {
                int y = headerHeight;
                for (int r = scrollRow; r < rows && y < height; r++) {
                    int h = getRowHeight(r);
                    if (y + h >= clip.y && y <= clip.y + clip.height) {
                        // scrolling columns first, then the frozen ones over them
                        Graphics2D sg = (Graphics2D) body.create();
                        sg.clipRect(fixedWidth, headerHeight, Math.max(0, width - fixedWidth), height);
                        for (int c = Math.max(scrollColumn, fixedColumnCount); c < cols; c++) {
                            Rectangle rect = Grid.this.getCellRect(r, c);
                            if (rect.x > width)
                                break;
                            if (rect.width > 0)
                                paintCell(sg, r, c, rect);
                        }
                        sg.dispose();
                        for (int c = 0; c < Math.min(fixedColumnCount, cols); c++) {
                            Rectangle rect = Grid.this.getCellRect(r, c);
                            if (rect.width > 0)
                                paintCell(body, r, c, rect);
                        }
                        if (rowHeaderW > 0)
                            paintCell(body, r, -1, Grid.this.getCellRect(r, -1));
                    }
                    y += h;
                }
                RowCells band = rowCells;
                if (band.hasHeaderBand() && scrollRow > band.headerStart) {
                    // the header band stays at the top once scrolled past
                    int by = headerHeight;
                    for (int r = band.headerStart; r <= band.headerEnd && r < rows; r++) {
                        int h = getRowHeight(r);
                        for (int c = -1; c < cols; c++) {
                            if (c >= fixedColumnCount && c < Math.max(scrollColumn, fixedColumnCount))
                                continue;
                            Rectangle rect = Grid.this.getCellRect(-1, c);
                            if (rect.width > 0 && rect.x <= width)
                                paintCell(body, r, c, new Rectangle(rect.x, by, rect.width, h));
                        }
                        by += h;
                    }
                }
                int bottom = Math.min(y, height);
                paintLines(body, rows, cols, width, bottom, fixedWidth);
                if (headerHeight > 0) {
                    Graphics2D hg = (Graphics2D) body.create();
                    hg.clipRect(fixedWidth, 0, Math.max(0, width - fixedWidth), headerHeight);
                    for (int c = Math.max(scrollColumn, fixedColumnCount); c < cols; c++) {
                        Rectangle rect = Grid.this.getCellRect(-1, c);
                        if (rect.x > width)
                            break;
                        if (rect.width > 0)
                            paintCell(hg, -1, c, rect);
                    }
                    hg.dispose();
                    for (int c = 0; c < Math.min(fixedColumnCount, cols); c++) {
                        Rectangle rect = Grid.this.getCellRect(-1, c);
                        if (rect.width > 0)
                            paintCell(body, -1, c, rect);
                    }
                    if (rowHeaderW > 0) {
                        body.setColor(getBackground());
                        body.fillRect(0, 0, rowHeaderW, headerHeight);
                    }
                }
                if (focusRow >= scrollRow && focusColumn >= 0 && hasFocus() && displayOptions.isShowFocusRect()
                        && currentEditor == null) {
                    Rectangle f = Grid.this.getCellRect(focusRow, focusColumn);
                    body.setColor(Color.darkGray);
                    body.drawRect(f.x, f.y, f.width - 1, f.height - 1);
                }
                if (dropFeedback != null) {
                    body.setColor(Color.black);
                    body.fillRect(dropFeedback.x, dropFeedback.y, dropFeedback.width, dropFeedback.height);
                }
            } finally {
                body.dispose();
            }
        }

        /** The line between the frozen and the scrolling columns; cell edges come from the borders. */
        private void paintLines(Graphics g, int rows, int cols, int width, int bottom, int fixedWidth) {
            if (fixedColumnCount > 0) {
                g.setColor(Color.gray);
                g.drawLine(fixedWidth - 1, 0, fixedWidth - 1, bottom - 1);
            }
        }
    }

    /** Default colors of selected cells. */
    static class SystemColors {
        static Color selectionBackground() {
            Color c = UIManager.getColor("Table.selectionBackground");
            return c != null ? c : new Color(184, 207, 229);
        }

        static Color selectionForeground() {
            Color c = UIManager.getColor("Table.selectionForeground");
            return c != null ? c : Color.black;
        }
    }

    // ------------------------------------------------------------------ input

    private boolean pressInSelection;
    /** The part of an editor that the press which started it was handed to; it gets the release too. */
    private Component mouseTarget;

    /** Hands the press that started an edit to the editor's part under it (opens a list, ticks a box). */
    private void forwardToEditor(MouseEvent e) {
        if (editorComponent == null)
            return;
        Point p = SwingUtilities.convertPoint(cellPane, e.getPoint(), editorComponent);
        mouseTarget = SwingUtilities.getDeepestComponentAt(editorComponent, p.x, p.y);
        if (mouseTarget != null)
            mouseTarget.dispatchEvent(SwingUtilities.convertMouseEvent(cellPane, e, mouseTarget));
    }

    private boolean printing;

    /** Whether the grid is painting for print. */
    public boolean isPrinting() {
        return printing;
    }

    /** Set while the cell pane paints its cells. */
    private boolean painting;

    /** Whether the grid is painting its cells, on screen or for print. */
    public boolean isPainting() {
        return painting || printing;
    }

    /** The column whose header border is dragged to resize it; Integer.MIN_VALUE when none. */
    private int resizingColumn = Integer.MIN_VALUE;
    private int resizeStartX, resizeStartWidth;

    /** The resizable column whose right border in the column header is at the point (3 pixels either side). */
    private int getResizeColumnAt(Point p) {
        if (getRowAt(p, false) != -1)
            return Integer.MIN_VALUE;
        for (int c = getColumnCount() - 1; c >= 0; c--) {
            if (c >= fixedColumnCount && c < Math.max(scrollColumn, fixedColumnCount))
                continue;
            Rectangle r = getCellRect(-1, c);
            if (r.width > 0 && Math.abs(p.x - (r.x + r.width)) <= 3)
                return isColumnResizable(c) ? c : Integer.MIN_VALUE;
        }
        return Integer.MIN_VALUE;
    }

    /** The row dragged by its bottom border in the row header to resize it; Integer.MIN_VALUE when none. */
    private int resizingRow = Integer.MIN_VALUE;
    private int resizeStartY, resizeStartHeight;

    /** The row whose bottom border in the row header is at the point (3 pixels either side), when rows may be resized. */
    private int getResizeRowAt(Point p) {
        if (!rowResizingAllowed || rowSizingMode == 1 || rowModel == null || getColumnAt(p, false) != -1)
            return Integer.MIN_VALUE;
        for (int r = scrollRow, n = getRowCount(); r < n; r++) {
            Rectangle rect = getCellRect(r, -1);
            if (Math.abs(p.y - (rect.y + rect.height)) <= 3)
                return r;
        }
        return Integer.MIN_VALUE;
    }

    class GridMouseHandler extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            if (!isEnabled())
                return;
            cellPane.requestFocusInWindow();
            if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e))
                return;
            resizingColumn = getResizeColumnAt(e.getPoint());
            if (resizingColumn != Integer.MIN_VALUE) {
                resizeStartX = e.getX();
                resizeStartWidth = getColumnWidth(resizingColumn);
                return;
            }
            resizingRow = getResizeRowAt(e.getPoint());
            if (resizingRow != Integer.MIN_VALUE) {
                resizeStartY = e.getY();
                resizeStartHeight = getRowHeight(resizingRow) - rowMargin;
                return;
            }
            int row = getRowAt(e.getPoint(), false);
            int col = getColumnAt(e.getPoint(), false);
            if (row == Integer.MAX_VALUE || col == Integer.MAX_VALUE || row < -1 || col < -1)
                return;
            if (currentEditor != null && (row != editingRow || col != editingColumn) && !stopEditing())
                return;
            pressInSelection = row >= 0 && col >= -1 && (col == -1 ? isRowSelected(row) : isCellSelected(row, col))
                    && !e.isShiftDown() && !e.isControlDown();
            if (pressInSelection && dragEnabled) {
                // a press in the selection waits for a drag, unless it starts the focused cell's
                // editor (a combo list, a check box; a double click on text)
                if (col >= 0 && currentEditor == null && (e.getClickCount() < 2 || isCellEditable(row, col))
                        && (e.getClickCount() < 2 || !handleDoubleClick(e) && isEditTrigger(e))
                        && startEditing(row, col, e)) {
                    pressInSelection = false;
                    forwardToEditor(e);
                }
                return;
            }
            if (row == -1)
                return;
            if (col == -1) {
                // row header: whole rows
                extendOrSelect(row, -1, e.isShiftDown(), e.isControlDown());
                return;
            }
            if (e.getClickCount() >= 2) {
                if (handleDoubleClick(e))
                    return;
                if (isEditTrigger(e) && startEditing(row, col, e))
                    forwardToEditor(e);
                else if (!isCellEditable(row, col) && Grid.this instanceof GridCellExpander
                        && !((GridCellExpander) Grid.this).canCollapseRow(row, col))
                    ((GridCellExpander) Grid.this).canExpandRow(row, col); // a row that has no editor opens or closes
                return;
            }
            // listeners hear the clicked cell before the selection moves to it (type 2)
            fireSelectionChanged(new GridSelectionEvent(Grid.this, 2, row, col));
            // the editor decides whether a single click starts it (a combo box on the focused cell,
            // a check box, a node icon, a button), seeing the focus from before the click
            boolean started = !e.isShiftDown() && !e.isControlDown() && currentEditor == null
                    && startEditing(row, col, e);
            extendOrSelect(row, col, e.isShiftDown(), e.isControlDown());
            if (started)
                forwardToEditor(e);
            else if (editOnSingleClick && !e.isShiftDown() && !e.isControlDown() && isCellEditable(row, col))
                startEditing(row, col, e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (mouseTarget != null) {
                mouseTarget.dispatchEvent(SwingUtilities.convertMouseEvent(cellPane, e, mouseTarget));
                mouseTarget = null;
            }
            // a press in the selection waited for a drag; without one it selects what was clicked
            if (pressInSelection && isEnabled()) {
                pressInSelection = false;
                int row = getRowAt(e.getPoint(), false);
                int col = getColumnAt(e.getPoint(), false);
                if (row >= 0 && row != Integer.MAX_VALUE && col >= -1 && col != Integer.MAX_VALUE)
                    extendOrSelect(row, col, false, false);
            }
            resizingColumn = Integer.MIN_VALUE;
            resizingRow = Integer.MIN_VALUE;
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            int cursor = getResizeColumnAt(e.getPoint()) != Integer.MIN_VALUE ? Cursor.E_RESIZE_CURSOR
                    : getResizeRowAt(e.getPoint()) != Integer.MIN_VALUE ? Cursor.S_RESIZE_CURSOR : Cursor.DEFAULT_CURSOR;
            int shown = cellPane.getCursor().getType();
            if (cursor != Cursor.DEFAULT_CURSOR || shown == Cursor.E_RESIZE_CURSOR || shown == Cursor.S_RESIZE_CURSOR)
                cellPane.setCursor(cursor != Cursor.DEFAULT_CURSOR ? Cursor.getPredefinedCursor(cursor) : null);
            int row = getRowAt(e.getPoint(), true);
            int col = getColumnAt(e.getPoint(), true);
            cellPane.setRollover(row, col);
            if (cursor == Cursor.DEFAULT_CURSOR && (row < 0 || col < 0 || !isHandCursorAt(row, col)))
                getCellEditorContainer().setCursor(null);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            cellPane.setRollover(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (resizingColumn != Integer.MIN_VALUE) {
                setColumnWidth(resizingColumn, Math.max(4, resizeStartWidth + e.getX() - resizeStartX));
                return;
            }
            if (resizingRow != Integer.MIN_VALUE) {
                rowModel.setRowHeight(resizingRow, Math.max(4, resizeStartHeight + e.getY() - resizeStartY));
                refreshLayout();
                return;
            }
            if (dragEnabled && isEnabled() && pressInSelection && cellPane.getTransferHandler() != null) {
                pressInSelection = false;
                setDragActive(true);
                cellPane.getTransferHandler().exportAsDrag(cellPane, e, TransferHandler.MOVE);
                return;
            }
            if (!isEnabled() || selectionMode == 0 || selectionMode == 1 || selectionMode == 3)
                return;
            int row = getRowAt(e.getPoint(), true);
            int col = getColumnAt(e.getPoint(), true);
            if (row < 0 || row == Integer.MAX_VALUE || anchorRow < 0)
                return;
            if (col == Integer.MAX_VALUE || col < 0)
                col = anchorColumn;
            int aRow = anchorRow;
            int aCol = anchorColumn;
            selection.clear();
            if (isRowSelectionMode() || aCol < 0)
                selection.add(new Rectangle(-1, Math.min(aRow, row), -1, Math.abs(row - aRow) + 1));
            else
                selection.add(new Rectangle(Math.min(aCol, col), Math.min(aRow, row), Math.abs(col - aCol) + 1,
                        Math.abs(row - aRow) + 1));
            anchorRow = aRow;
            anchorColumn = aCol;
            scrollToCell(row, col);
            cellPane.repaint();
            fireSelectionChanged(new GridSelectionEvent(Grid.this, 4, row, col));
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            setScrollRow(scrollRow + e.getWheelRotation() * Math.max(1, e.getScrollAmount()));
        }
    }

    private void extendOrSelect(int row, int col, boolean shift, boolean ctrl) {
        if (selectionMode == 0) {
            setFocusCell(row, col, false);
            return;
        }
        boolean many = selectionMode == 2 || selectionMode == 4 || selectionMode == 5;
        if (shift && many && anchorRow >= 0) {
            int aRow = anchorRow;
            int aCol = anchorColumn;
            selection.clear();
            if (isRowSelectionMode() || col < 0 || aCol < 0)
                selection.add(new Rectangle(-1, Math.min(aRow, row), -1, Math.abs(row - aRow) + 1));
            else
                selection.add(new Rectangle(Math.min(aCol, col), Math.min(aRow, row), Math.abs(col - aCol) + 1,
                        Math.abs(row - aRow) + 1));
            anchorRow = aRow;
            anchorColumn = aCol;
            focusRow = row;
            if (col >= 0)
                focusColumn = col;
            cellPane.repaint();
            fireSelectionChanged(new GridSelectionEvent(this, 1, row, col));
            fireSelectionChanged(new GridSelectionEvent(this, 4, row, col));
        } else if (ctrl && (selectionMode == 2 || selectionMode == 5)) {
            Rectangle add = isRowSelectionMode() || col < 0 ? new Rectangle(-1, row, -1, 1) : new Rectangle(col, row, 1, 1);
            boolean removed = false;
            for (Iterator<Rectangle> it = selection.iterator(); it.hasNext();) {
                if (it.next().equals(add)) {
                    it.remove();
                    removed = true;
                }
            }
            if (!removed)
                selection.add(add);
            anchorRow = row;
            anchorColumn = col;
            focusRow = row;
            if (col >= 0)
                focusColumn = col;
            cellPane.repaint();
            fireSelectionChanged(new GridSelectionEvent(this, 1, row, col));
            fireSelectionChanged(new GridSelectionEvent(this, 4, row, col));
        } else {
            setFocusCell(row, col < 0 ? Math.max(focusColumn, 0) : col, true);
            if (col < 0) {
                selection.clear();
                selection.add(new Rectangle(-1, row, -1, 1));
                anchorColumn = -1;
            }
            fireSelectionChanged(new GridSelectionEvent(this, 4, row, col));
        }
    }

    class GridKeyHandler extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
            if (!isEnabled() || dataModel == null)
                return;
            int row = Math.max(focusRow, 0);
            int col = Math.max(focusColumn, 0);
            boolean shift = e.isShiftDown();
            switch (e.getKeyCode()) {
            case KeyEvent.VK_UP:
                move(row - 1, col, shift);
                break;
            case KeyEvent.VK_DOWN:
                move(row + 1, col, shift);
                break;
            case KeyEvent.VK_LEFT:
                if (arrowMoveMode == MOVE_ACROSS && !shift)
                    moveAcross(row, col, true);
                else
                    move(row, previousColumn(col), shift);
                break;
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_TAB:
                boolean tab = e.getKeyCode() == KeyEvent.VK_TAB;
                if ((tab ? tabMoveMode : shift ? 0 : arrowMoveMode) == MOVE_ACROSS)
                    moveAcross(row, col, tab && shift);
                else
                    move(row, tab && shift ? previousColumn(col) : nextColumn(col),
                        shift && !tab);
                break;
            case KeyEvent.VK_PAGE_UP:
                move(row - Math.max(1, getLastRow() - scrollRow), col, shift);
                break;
            case KeyEvent.VK_PAGE_DOWN:
                move(row + Math.max(1, getLastRow() - scrollRow), col, shift);
                break;
            case KeyEvent.VK_HOME:
                move(e.isControlDown() ? 0 : row, e.isControlDown() ? col : nextColumn(-1), shift);
                break;
            case KeyEvent.VK_END:
                move(e.isControlDown() ? getRowCount() - 1 : row, e.isControlDown() ? col : previousColumn(getColumnCount()),
                        shift);
                break;
            case KeyEvent.VK_F2:
            case KeyEvent.VK_ENTER:
                if (focusRow >= 0 && focusColumn >= 0 && e.getKeyCode() == KeyEvent.VK_F2)
                    startEditing(focusRow, focusColumn, e);
                else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (enterMoveMode == MOVE_ACROSS)
                        moveAcross(row, col, shift);
                    else
                        move(row + 1, col, false);
                }
                break;
            case KeyEvent.VK_ESCAPE:
                cancelEditing();
                break;
            case KeyEvent.VK_DELETE:
                if (focusRow >= 0 && editable) {
                    clearSelectedCells();
                }
                break;
            case KeyEvent.VK_C:
                if (e.isControlDown())
                    copySelection();
                return;
            case KeyEvent.VK_X:
                if (e.isControlDown() && editable)
                    cutSelection();
                return;
            case KeyEvent.VK_V:
                if (e.isControlDown() && editable)
                    pasteFromFlavor(null);
                return;
            case KeyEvent.VK_A:
                if (e.isControlDown())
                    selectAll();
                return;
            default:
                return;
            }
            e.consume();
        }

        @Override
        public void keyTyped(KeyEvent e) {
            char ch = e.getKeyChar();
            if (e.isControlDown() || e.isAltDown() || ch == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(ch))
                return;
            // the key that starts the edit is the editor's first character; an editor a click opened
            // without taking the focus gets the key and the focus
            boolean open = currentEditor != null;
            if (open || focusRow >= 0 && focusColumn >= 0 && startEditing(focusRow, focusColumn, e)) {
                Component text = textComponentOf(editorComponent);
                if (text != null && open)
                    text.requestFocusInWindow();
                // an editor that took the starting key itself consumed it (an editable combo box)
                if (text != null && !e.isConsumed())
                    text.dispatchEvent(new KeyEvent(text, e.getID(), e.getWhen(), e.getModifiers(), e.getKeyCode(), ch));
                else if (editorComponent != null) {
                    // pressed and released, as the key bindings of a check box (Space) need them
                    int code = KeyEvent.getExtendedKeyCodeForChar(ch);
                    editorComponent.dispatchEvent(new KeyEvent(editorComponent, KeyEvent.KEY_PRESSED, e.getWhen(), e.getModifiers(), code, ch));
                    editorComponent.dispatchEvent(new KeyEvent(editorComponent, KeyEvent.KEY_RELEASED, e.getWhen(), e.getModifiers(), code, ch));
                }
            }
        }
    }

    private int nextColumn(int col) {
        for (int c = col + 1; c < getColumnCount(); c++)
            if (isColumnVisible(c))
                return c;
        return col;
    }

    private int previousColumn(int col) {
        for (int c = col - 1; c >= 0; c--)
            if (isColumnVisible(c))
                return c;
        return col;
    }

    /** Moves to the next (or previous) visible cell across, wrapping to the next (previous) row. */
    private void moveAcross(int row, int col, boolean backwards) {
        int c = backwards ? previousColumn(col) : nextColumn(col);
        if (c == col && row + (backwards ? -1 : 1) >= 0 && row + (backwards ? -1 : 1) < getRowCount()) {
            row += backwards ? -1 : 1;
            c = backwards ? previousColumn(getColumnCount()) : nextColumn(-1);
        }
        move(row, c, false);
    }

    private void move(int row, int col, boolean extend) {
        if (!stopEditing())
            return;
        int n = getRowCount();
        if (n == 0)
            return;
        row = Math.max(0, Math.min(row, n - 1));
        extendOrSelect(row, col, extend, false);
    }

    /**
     * Column spans of multi column cells: each span joins count columns from a first column and
     * asks for a width (in points) across them. Grouped tells whether the rows are grouped.
     */
    public static class MultiColMap {
        public boolean grouped;
        private final ArrayList<int[]> spans = new ArrayList<int[]>();

        public void addSpan(int width, int firstColumn, int count) {
            spans.add(new int[] { width, firstColumn, count });
        }

        /** The first column of the span holding col, or col itself. */
        public int getSpanStart(int col) {
            for (int[] s : spans)
                if (col >= s[1] && col < s[1] + s[2])
                    return s[1];
            return col;
        }

        /** The last column of the span holding col, or col itself. */
        public int getSpanEnd(int col) {
            for (int[] s : spans)
                if (col >= s[1] && col < s[1] + s[2])
                    return s[1] + s[2] - 1;
            return col;
        }

        public void clear() {
            spans.clear();
            grouped = false;
        }
    }

    /**
     * The row layout of the cell pane: the band of rows headerStart..headerEnd is kept at the top
     * under the column header once scrolled past (none while headerEnd is below headerStart).
     */
    public static class RowCells {
        private final Grid grid;
        public int headerStart = 0;
        public int headerEnd = -1;

        public RowCells(Grid grid) {
            this.grid = grid;
        }

        public int getRowCount() {
            return grid.getRowCount();
        }

        public boolean hasHeaderBand() {
            return headerEnd >= headerStart && headerStart >= 0;
        }
    }
}
