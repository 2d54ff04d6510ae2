/*
 * Pairs a report input grid on the left with a SimpleDistrGrid on the right in a split pane, both
 * serving one GridBlock. build wires them to share the input data model and one CombinedRowModel,
 * and it crosses their vertical scroll listeners so each grid follows the other. The divider is
 * placed once, after the first layout with a real width, on a later event-queue pass. While the
 * pane is displayable it listens on the sandbox message center. Message 100 clears selection in
 * whichever grid did not send it, and a set of other messages refreshes both models, keeping the
 * first visible time column in view when possible.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.DistrGridRowModel;
import com.selsaza.psnext.projectplanner.DistrViewOptions;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.ScrollListener;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtJSplitPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.Slot;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;
import java.awt.Rectangle;

import javax.swing.CellRendererPane;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

public class SimpleDistrPane extends ExtJSplitPane implements MessageListener, FieldGrid.EditDialogProvider {
    private static final long serialVersionUID = 1;
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("reports.SimpleDistrPane");

    public Sandbox sandbox;

    public ExtActionDelegator delegator;
    public long contextId;
    /**
     * Passed to CombinedRowModel as its third constructor argument.
     */
    public int viewMode;

    private Grid inputGrid;

    private SimpleFieldInputGridDataModel inputModel;

    private SimpleDistrGrid distrGrid;

    private SimpleDistrGridDataModel distrModel;
    /**
     * One-shot flag: doLayout places the divider only on the first layout that has a positive
     * width.
     */
    private boolean splitterPlaced = false;

    private GridBlock block;
    public FieldIteratorProvider iteratorProvider;

    /**
     * Builds no grids. build reads block, so block has to be set before build runs, as the
     * two-argument constructor does.
     */
    public SimpleDistrPane(Sandbox sandbox, ExtActionDelegator extActionDelegator, long j, int i) {
        super(1, true);
        setBorder(null);
        this.sandbox = sandbox;
        this.delegator = extActionDelegator;
        this.contextId = j;
        this.viewMode = i;
    }

    public SimpleDistrPane(FieldIteratorProvider fieldIteratorProvider, GridBlock gridBlock) {
        this(fieldIteratorProvider.getSandbox(), null, -1L, -1);
        this.block = gridBlock;
        build(fieldIteratorProvider);
    }

    public void configureSplitter() {
        // The input model is refreshed before the distribution model, because the distribution
        // rows are built from the input model's providers.
        this.inputModel.refresh();
        this.distrModel.refresh();
        repaint();
    }

    public void build(FieldIteratorProvider fieldIteratorProvider) {
        this.iteratorProvider = fieldIteratorProvider;
        this.inputGrid = ReportInputGrid.createInputGrid(fieldIteratorProvider, this.block, true);
        this.inputModel = (SimpleFieldInputGridDataModel) this.inputGrid.getGridDataModel();
        // Uses the same field model that attachGrid would choose for the block's view definition.
        this.inputModel.setFieldModel(this.block.distrOptions.getFieldModel(((PrimitiveBlock) this.block).viewDefinitionId));
        // Binding the input model to its grid stops SimpleDistrGridDataModel.refresh from
        // refreshing it a second time.
        this.inputModel.grid = this.inputGrid;
        // A single row model serves both grids, so row heights and row offsets line up across the
        // divider.
        CombinedRowModel combinedRowModel = new CombinedRowModel(this.inputGrid, this.sandbox, this.viewMode);
        this.inputGrid.setRowModel(combinedRowModel);
        this.inputGrid.addGridDataListener((GridDataListener) this.inputModel);
        // Passing the input model makes attachGrid reuse it instead of creating a private one.
        this.distrGrid = new SimpleDistrGrid(fieldIteratorProvider, this.block, this.delegator, this, combinedRowModel, this.inputModel);
        this.distrModel = (SimpleDistrGridDataModel) this.distrGrid.getGridDataModel();
        this.distrGrid.setEditDialogProvider(this);
        // Scrolling either grid vertically notifies the other grid's model. The distribution model
        // also receives the distribution grid's other scroll events, which prune its renderer
        // cache.
        this.inputGrid.addVerticalScrollListener((ScrollListener) this.distrModel);
        this.distrGrid.addVerticalScrollListener((ScrollListener) this.inputModel);
        this.distrGrid.addScrollListener((ScrollListener) this.distrModel);
        add(this.inputGrid, "left");
        add(this.distrGrid, "right");
    }

    public void setComponentNames(int i) {
        this.distrGrid.setGridName("simpleDistrGrid" + i);
        this.inputGrid.setGridName("SimpleInputGrid" + i);
    }

    @Override
    public void setDividerLocation(int newLoc) {
        // Setting an unchanged location is skipped.
        if (newLoc != getDividerLocation()) {
            super.setDividerLocation(newLoc);
        }
    }

    @Override
    public void doLayout() {
        super.doLayout();
        if (!this.splitterPlaced && getWidth() > 0) {
            // Column rectangles must be valid before SetSplitterLoc measures them, and the
            // measurement is deferred until the current layout pass has finished.
            this.inputGrid.ensureLayout();
            SwingUtilities.invokeLater(new SetSplitterLoc(this.inputGrid, this.block.getSplitterColumn()));
            this.splitterPlaced = true;
        }
    }

    class SetSplitterLoc implements Runnable {
        public Grid grid;
        public int location;

        /**
         * location is the number of input-grid columns to keep left of the divider, and a negative
         * value means the middle.
         */
        public SetSplitterLoc(Grid grid, int i) {
            this.grid = grid;
            this.location = i;
        }

        @Override
        public void run() {
            int dividerLocation;
            if (this.location >= 0) {
                // Example: with location 3 and 5 columns, lastColumn is 2. If that column spans x
                // 150 to 210 in a grid at x 0, the divider goes to 210, or to 225 when a visible
                // scroll bar is 15 wide.
                int lastColumn = Math.min(this.grid.getGridDataModel().getNumColumns(), this.location) - 1;
                Grid.CellPane cellPane = this.grid.getCellPane();
                Rectangle column = cellPane.getCellRect(-1, lastColumn, false);
                int x = this.grid.getLocation().x + column.x + column.width;
                JScrollBar scrollBar = this.grid.getVerticalScrollBar();
                if (scrollBar == null || !scrollBar.isVisible()) {
                    dividerLocation = x;
                } else {
                    dividerLocation = x + scrollBar.getWidth();
                }
                SimpleDistrPane.this.setDividerLocation(dividerLocation);
            } else {
                SimpleDistrPane.this.setDividerLocation(0.5d);
            }
            // when used as a cell renderer, the hosting component has to repaint
            Component parent = SimpleDistrPane.this.getParent();
            if (parent != null) {
                Container grandParent = parent.getParent();
                if (grandParent instanceof CellRendererPane) {
                    ((CellRendererPane) grandParent).getParent().repaint();
                }
            }
        }
    }

    /**
     * Row model shared by both grids. It reads rows from the distribution model's indexer, so the
     * input grid's rows follow the same order and count.
     */
    class CombinedRowModel extends DistrGridRowModel {
        public int row;

        @Override
        public int getRowOffset() {
            return this.row;
        }

        public CombinedRowModel(Grid grid, Sandbox sandbox, int i) {
            super(sandbox, grid, i);
        }

        @Override
        public DefaultFieldGridColumnModel getColumnModel() {
            return SimpleDistrPane.this.block.columnModel;
        }

        @Override
        public DistrViewOptions getViewOptions() {
            return SimpleDistrPane.this.block.distrOptions;
        }

        @Override
        public IteratorIndexer getIndexer() {
            return SimpleDistrPane.this.distrModel.getIndexer();
        }

        @Override
        public void updateRow(int i) {
            this.row = i;
        }

        @Override
        public void setRowHeight(int row, int i) {
            // Both grids are repainted because they share row heights.
            super.setRowHeight(row, i);
            SimpleDistrPane.this.inputGrid.repaint();
            SimpleDistrPane.this.distrGrid.repaint();
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The pane is registered only while it is displayable and unregistered in removeNotify, so
        // messages reach it only while it is shown.
        this.sandbox.getMessageCenter().addMessageListener(this);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        this.sandbox.getMessageCenter().removeMessageListener(this);
    }

    @Override
    public boolean handleDoubleClick(MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public void onMessage(Object obj, int i) {
        switch (i) {
            case 100:
                // Message 100 comes from SimpleDistrGrid.focusGained, with the focused grid as its
                // sender. Only the other grid loses its selection.
                if (obj != this.inputGrid) {
                    this.inputGrid.clearSelection();
                }
                if (obj != this.distrGrid) {
                    this.distrGrid.clearSelection();
                    return;
                }
                return;
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 107:
            case 113:
            case 158:
                // The first visible column's slot is captured before the refresh, because
                // refreshing recomputes the date range and shifts column indices. findSlot then
                // maps the same start time back to its new column, and the grid scrolls there.
                Slot slot = this.distrModel.getSlot(0, this.distrGrid.getFirstVisibleColumn());
                this.inputModel.refresh();
                this.distrModel.refresh();
                if (slot != null) {
                    this.distrGrid.getCellPane().repaint();
                    this.distrGrid.scrollToColumn(this.distrModel.findSlot(slot.getStart()));
                }
                repaint();
                return;
            case 109:
            case 110:
                // These messages refresh both models without restoring the scroll position.
                this.inputModel.refresh();
                this.distrModel.refresh();
                repaint();
                return;
            default:
                return;
        }
    }

    /**
     * Static accessors give callers that hold only the pane its block, models and grids.
     */
    public static GridBlock getGridBlock(SimpleDistrPane pane) {
        return pane.block;
    }

    public static SimpleDistrGridDataModel getDistrModel(SimpleDistrPane pane) {
        return pane.distrModel;
    }

    public static Grid getInputGrid(SimpleDistrPane pane) {
        return pane.inputGrid;
    }

    public static SimpleDistrGrid getDistrGrid(SimpleDistrPane pane) {
        return pane.distrGrid;
    }
}
