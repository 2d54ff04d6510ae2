/*
 * Shows the time-distribution grid of a report block, taking its column layout, fonts, display
 * options and base style from the GridBlock. Its rows and cells come from a
 * SimpleDistrGridDataModel, which the constructor links back to this grid and registers as the
 * grid's own data listener. Cells whose row entry is a FilteredColorField take foreground and
 * background colors from the first matching color item. Graph-type cell values are drawn by a
 * GraphCellRendererCache that is pruned when the width changes. When focus arrives from outside
 * the grid, it posts message 100. Selection changes reach the sandbox selection only while this
 * grid, a component inside it, or the remembered focus partner holds the keyboard focus.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.BasicStyle;
import com.selsaza.psnext.framework.FilteredColorItem;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.graph.FieldGraphData;
import com.selsaza.psnext.graph.FieldYAxisData;
import com.selsaza.psnext.graph.GraphCellRendererCache;
import com.selsaza.psnext.projectplanner.AssignmentDistrGrid;
import com.selsaza.psnext.projectplanner.DistrGridRowModel;
import com.selsaza.psnext.projectplanner.DistrViewOptions;
import com.selsaza.psnext.projectplanner.DistrViewRowIterator;
import com.selsaza.psnext.projectplanner.FilteredColorField;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridDistrColumnModel;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDisplayOptions;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.Slot;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

public class SimpleDistrGrid extends AssignmentDistrGrid implements FocusListener, GridSelectionListener {
    private static final long serialVersionUID = 1;
    /**
     * Shared with SimpleDistrGridDataModel, which clears it in refresh and prunes it on horizontal
     * scroll events.
     */
    public GraphCellRendererCache rendererCache = null;
    /**
     * The same object as getGridDataModel(), cast once in the constructor.
     */
    private SimpleDistrGridDataModel dataModel;
    /**
     * Source of the column model, distribution options, fonts and display options for almost every
     * override. It is still null while the superclass constructor runs, which is why
     * getDefaultDisplayOptions checks it.
     */
    public GridBlock block;
    // component inside this grid that last took the focus from it
    private Component focusPartner;

    /**
     * Standalone form with no action delegator, container or shared input model, so attachGrid
     * builds a private SimpleFieldInputGridDataModel.
     */
    public SimpleDistrGrid(FieldIteratorProvider fieldIteratorProvider, GridBlock gridBlock) {
        this(fieldIteratorProvider, gridBlock, null, null, null, null);
        // EmbeddedRowModel is an inner class that needs an enclosing instance, so it cannot be
        // passed to this(...) and is installed afterwards.
        setRowModel((GridRowModel) new EmbeddedRowModel());
    }

    public SimpleDistrGrid(FieldIteratorProvider fieldIteratorProvider, GridBlock gridBlock, ExtActionDelegator extActionDelegator, Container container, GridRowModel gridRowModel, SimpleFieldInputGridDataModel simpleFieldInputGridDataModel) {
        // The data model is created before this grid exists and is linked to it by attachGrid
        // below. The block's distribution column model is cloned so that this grid does not work
        // on the block's own instance.
        super(fieldIteratorProvider.getSandbox(), extActionDelegator, container, new SimpleDistrGridDataModel(fieldIteratorProvider), gridRowModel, (FieldGridDistrColumnModel) gridBlock.distrColumnModel.clone());
        this.block = gridBlock;
        this.rendererCache = new GraphCellRendererCache(10);
        this.dataModel = (SimpleDistrGridDataModel) getGridDataModel();
        // This call must come before any data access, because rowIterator, refresh and getSlot in
        // the data model dereference the grid and input model that it sets.
        this.dataModel.attachGrid(this, simpleFieldInputGridDataModel);
        addGridDataListener((GridDataListener) this.dataModel);
        addSelectionListener((GridSelectionListener) this);
        // The focus listener goes on the cell pane, so focus moving between other parts of the
        // grid does not trigger it.
        getCellPane().addFocusListener(this);
    }

    /**
     * Row model for the standalone grid, created with -1 as its third argument. It reads columns
     * and options from the block and the indexer from the data model, and it keeps the offset last
     * given to updateRow.
     */
    class EmbeddedRowModel extends DistrGridRowModel {
        public int row;

        @Override
        public int getRowOffset() {
            return this.row;
        }

        public EmbeddedRowModel() {
            super(SimpleDistrGrid.this.sandbox, SimpleDistrGrid.this, -1);
        }

        @Override
        public DefaultFieldGridColumnModel getColumnModel() {
            return SimpleDistrGrid.this.block.columnModel;
        }

        @Override
        public DistrViewOptions getViewOptions() {
            return SimpleDistrGrid.this.block.distrOptions;
        }

        @Override
        public IteratorIndexer getIndexer() {
            return SimpleDistrGrid.this.dataModel.getIndexer();
        }

        @Override
        public void updateRow(int i) {
            this.row = i;
        }
    }

    @Override
    public void configureRendererWithValue(int i, int i2, GridCellRendererInfo gridCellRendererInfo, Object obj) {
        super.configureRendererWithValue(i, i2, gridCellRendererInfo, obj);
        if (i < 0) {
            gridCellRendererInfo.setFont(this.block.getTitleFont());
        } else if (i2 >= 0) {
            gridCellRendererInfo.setFont(this.block.getDataFont());
        }
        // Highlighted and focused cells are skipped, so selection and focus coloring are never
        // replaced by filter colors.
        if (i >= 0 && i2 >= 0 && !gridCellRendererInfo.isHighlighted() && !gridCellRendererInfo.isFocused()) {
            DistrViewRowIterator distrViewRowIterator = (DistrViewRowIterator) this.dataModel.getIndexer().advanceTo(i);
            if (distrViewRowIterator == null) {
                return;
            }
            Object rowObject = distrViewRowIterator.getRowObject();
            // An entry index past the configured entries for the row object means the row carries
            // no color rule.
            if (distrViewRowIterator.getEntryIndex() < this.block.distrOptions.countEntriesFor(rowObject)) {
                Object entryFor = this.block.distrOptions.getEntryFor(rowObject, distrViewRowIterator.getEntryIndex());
                if (!(entryFor instanceof FilteredColorField)) {
                    return;
                }
                FilteredColorField filteredColorField = (FilteredColorField) entryFor;
                if (filteredColorField.getColorList().isEmpty()) {
                    return;
                }
                FieldDataProvider fieldDataProvider = (FieldDataProvider) rowObject;
                Field field = filteredColorField.getField();
                ExtIterator cellIterator = this.dataModel.getIterator(i, i2, field, fieldDataProvider);
                Slot slot = this.dataModel.getSlot(i, i2);
                // A null result means no item matched, and the colors set by the superclass stay.
                FilteredColorItem colorItem = filteredColorField.getColorList().findMatch(super.sandbox, fieldDataProvider, slot, cellIterator);
                if (colorItem == null) {
                    return;
                }
                // Each color is applied only when the item defines it, so an item can change just
                // the foreground or just the background.
                if (colorItem.getForeground() != null) {
                    gridCellRendererInfo.setForeground(colorItem.getForeground());
                }
                if (colorItem.getBackground() != null) {
                    gridCellRendererInfo.setBackground(colorItem.getBackground());
                }
            }
        }
    }

    @Override
    public GridDisplayOptions getDefaultDisplayOptions() {
        return this.block != null ? this.block.getDefaultOptions() : super.getDefaultDisplayOptions();
    }

    @Override
    public GridDisplayOptions getDisplayOptions() {
        return this.block.getDisplayOptions();
    }

    @Override
    public BasicStyle getBaseStyle() {
        return this.block.getBaseStyle();
    }

    @Override
    public void setBounds(int i, int i2, int i3, int i4) {
        if (i3 != getWidth()) {
            this.rendererCache.removeInvalid();
        }
        super.setBounds(i, i2, i3, i4);
    }

    @Override
    public GridCellRenderer getCellRenderer(int i, int i2, Object obj) {
        // Graph and y-axis values are drawn by a renderer from the cache, which is passed the row
        // index. All other values use the superclass renderer.
        if ((obj instanceof FieldYAxisData) || (obj instanceof FieldGraphData)) {
            return this.rendererCache.getRenderer(this, this.dataModel, this.block.distrOptions, i);
        }
        return super.getCellRenderer(i, i2, obj);
    }

    @Override
    public void focusGained(FocusEvent focusEvent) {
        // Reacts only to focus coming from outside: neither a descendant nor the remembered
        // partner. For example, a click from the pane's input grid into this one makes
        // SimpleDistrPane clear the input grid's selection through message 100. It then
        // re-announces the current cell as a type-1 selection.
        Component oppositeComponent = focusEvent.getOppositeComponent();
        if (!isAncestorOf(oppositeComponent) && (this.focusPartner == null || this.focusPartner != oppositeComponent)) {
            getSandbox().getMessageCenter().sendMessage(this, 100);
            onSelectionChanged(new GridSelectionEvent(this, 1, getSelectedRow(), getSelectedColumn()));
        }
    }

    @Override
    public void focusLost(FocusEvent focusEvent) {
        // Remembers the opposite component only if it lies inside this grid. Otherwise the partner
        // is cleared, so a later return from outside is treated as new focus.
        this.focusPartner = focusEvent.getOppositeComponent();
        if (!isAncestorOf(this.focusPartner)) {
            this.focusPartner = null;
        }
    }

    @Override
    public void onSelectionChanged(GridSelectionEvent gridSelectionEvent) {
        FieldDataProvider provider;
        Component focusOwner;
        // Only type-1 events are handled, and only while the focus owner is this grid, its partner
        // or one of its descendants. Selection changes made while another component has focus
        // therefore leave the sandbox selection untouched.
        if (gridSelectionEvent.type == 1 && ((focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()) == this || (focusOwner != null && focusOwner == this.focusPartner) || isAncestorOf(focusOwner))) {
            provider = ((FieldGridDataModel) getGridDataModel()).getProviderAt(gridSelectionEvent.row, gridSelectionEvent.column, false);
            // Cells without a provider, such as empty rows, leave the sandbox selection unchanged.
            if (provider != null) {
                getSandbox().select(provider.getFieldDataProviderId(), provider);
            }
        }
    }

    /**
     * Static accessors give callers that hold only the grid its inherited sandbox and its cast
     * data model.
     */
    public static Sandbox getSandbox(SimpleDistrGrid grid) {
        return ((AssignmentDistrGrid) grid).sandbox;
    }

    public static SimpleDistrGridDataModel getDataModel(SimpleDistrGrid grid) {
        return grid.dataModel;
    }
}
