/*
 * Supplies the data behind SimpleDistrGrid. Its rows are the input model's providers, walked
 * through a DistrViewRowIterator, and the grid shows two label columns (category and field) ahead
 * of the superclass's time columns, so every column-based method shifts by 2. The date range is
 * computed lazily from the block's manual range, the current task and its baselines, the current
 * project or the provider's slot, falling back to today. Edits lock lockable providers first. Data
 * events, invalidate, undo and redo lead to refresh, and the adjusting flag keeps events raised
 * during a refresh from looping back. Each handled data event then notifies the enclosing
 * MasterReport.ReportPanel. attachGrid has to run before refresh does any real work.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.IndexerFieldGridDistrDataModel;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.WorkScheduleProvider;
import com.selsaza.psnext.projectplanner.DistrViewRowIterator;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.ScrollEvent;
import com.selsaza.psnext.spreadsheet.ScrollListener;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.DateRangeProvider;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.awt.Container;
import java.util.Stack;

import javax.swing.event.ChangeEvent;

public class SimpleDistrGridDataModel extends IndexerFieldGridDistrDataModel implements DateRangeProvider, GridDataListener, ScrollListener {
    /**
     * Cached result of getSlot(). While it is null, the next getSlot() call recomputes it, and
     * refresh resets it to null.
     */
    public Slot dateRange;

    private SimpleDistrGrid grid;
    /**
     * Also used as the context stack that pushContext and popContext work on.
     */
    public FieldIteratorProvider iteratorProvider;

    /**
     * Holds the providers the rows are built from. It is either shared with the pane's input grid
     * or created privately by attachGrid.
     */
    private SimpleFieldInputGridDataModel inputModel;

    public SimpleDistrGridDataModel(FieldIteratorProvider fieldIteratorProvider) {
        super(fieldIteratorProvider.getSandbox());
        this.iteratorProvider = fieldIteratorProvider;
        setDefaultWidth(40);
        // At this point grid is still null, so this call only clears dateRange.
        refresh();
    }

    /**
     * With no input model given, builds a private one from the block's column model and from the
     * field model for the block's view definition. The cast requires the block to be a
     * PrimitiveBlock.
     */
    public void attachGrid(SimpleDistrGrid simpleDistrGrid, SimpleFieldInputGridDataModel simpleFieldInputGridDataModel) {
        this.grid = simpleDistrGrid;
        if (simpleFieldInputGridDataModel == null) {
            this.inputModel = new SimpleFieldInputGridDataModel(this.iteratorProvider, simpleDistrGrid.block.columnModel, simpleDistrGrid.block);
            this.inputModel.setFieldModel(simpleDistrGrid.block.distrOptions.getFieldModel(((PrimitiveBlock) simpleDistrGrid.block).viewDefinitionId));
        } else {
            this.inputModel = simpleFieldInputGridDataModel;
        }
        configure(this, this.grid.block.distrOptions, this.grid.block.distrOptions, (WorkScheduleProvider) null);
    }

    public ExtIterator rowIterator() {
        // Each call wraps the input model's current provider list in a new iterator, so rows
        // always reflect the providers as they are at that moment.
        return new DistrViewRowIterator(new CollectionExtIterator(this.inputModel.providers), this.grid.block.distrOptions, false);
    }

    @Override
    public ExtIterator getRowIterator() {
        return rowIterator();
    }

    @Override
    public ExtIterator getBackingIterator() {
        return rowIterator();
    }

    @Override
    public boolean setCellValue(Object obj, int i, int i2) {
        FieldDataProvider provider = getProviderAt(i, i2, false);
        if (provider instanceof Locker) {
            if (!Locker.Helper.tryLock((Locker) provider)) {
                return false;
            }
            if (provider instanceof OrganizedPO) {
                ((OrganizedPO) provider).setDBstate(3);
            }
        }
        return super.setCellValue(obj, i, i2);
    }

    @Override
    public void refresh() {
        if (this.grid != null) {
            // Set before any step that can raise data events, so that onDataChanged ignores them
            // instead of starting another refresh. The finally block clears it even if a step
            // throws.
            adjusting = true;
            try {
                this.grid.rendererCache.clear();
                // An input model bound to its own grid is refreshed by its owner, as
                // SimpleDistrPane does before refreshing this model. Only a private input model is
                // refreshed here.
                if (this.inputModel.grid == null) {
                    this.inputModel.refresh();
                }
                super.refresh();
                configure(this, this.grid.block.distrOptions, this.grid.block.distrOptions, (WorkScheduleProvider) null);
            } finally {
                adjusting = false;
            }
        }
        // Cleared even when no grid is attached, so the next getSlot() recomputes the range.
        this.dateRange = null;
    }

    /** True while refresh() rebuilds the model; the data events that causes are not handled again. */
    private boolean adjusting;

    public boolean isAdjusting() {
        return adjusting;
    }

    @Override
    public Field getField(int i, int i2, FieldDataProvider fieldDataProvider) {
        if (i >= 0 && i2 >= 0) {
            DistrViewRowIterator distrViewRowIterator = (DistrViewRowIterator) getIndexer().advanceTo(i);
            if (distrViewRowIterator != null) {
                return distrViewRowIterator.createCellField(getSandbox(), this.grid, i2);
            }
            return null;
        }
        return null;
    }

    @Override
    public int getNumRows() {
        // One row more than the indexer holds, and zero before any indexer exists.
        if (getIndexer() != null) {
            return getIndexer().size() + 1;
        }
        return 0;
    }

    @Override
    public int getNumColumns() {
        // Columns 0 and 1 are the category and field label columns. Grid column 2 is the
        // superclass's time column 0, and getSlot and findSlot apply the same offset in opposite
        // directions.
        return super.getNumColumns() + 2;
    }

    @Override
    public Slot getSlot(int i, int i2) {
        return super.getSlot(i, i2 - 2);
    }

    @Override
    public int findSlot(long j) {
        return super.findSlot(j) + 2;
    }

    @Override
    public Object getColumnHeaderValue(int i) {
        if (i == 0) {
            return SimpleDistrPane.messages.getString("CategoryCol");
        }
        if (i == 1) {
            return SimpleDistrPane.messages.getString("FieldCol");
        }
        return super.getColumnHeaderValue(i - 2);
    }

    @Override
    public Slot getSlot() {
        // Sources are tried in a fixed order: the block's manual range (date-range mode 0), then
        // the current task, the current project and the provider's own slot.
        if (this.dateRange == null) {
            if (this.grid.block.isUseManualDateRange()) {
                this.dateRange = this.grid.block.getDateRange().getSlot();
                getDateRangeModel().setMode(0);
            } else if (this.iteratorProvider.getCurrent(2) != null) {
                Task task = (Task) this.iteratorProvider.getCurrent(2);
                long start = task.getStart(true);
                long finish = task.getFinish(true);
                // Checks baseline indices 0 to 13, and a negative start marks an unset baseline.
                // For example, a task spanning 10..20 with baseline 3 at 5..18 yields the range
                // 5..20.
                for (int i = 0; i < 14; i++) {
                    long baselineStart = task.getBaselineStart(i);
                    if (baselineStart >= 0) {
                        start = Math.min(start, baselineStart);
                        finish = Math.max(finish, task.getBaselineFinish(i));
                    }
                }
                // the end is capped at 1 January 2100
                this.dateRange = new Slot(start, Math.min(finish, 4102488000000L));
            } else if (this.iteratorProvider.getCurrent(1) != null) {
                Project project = (Project) this.iteratorProvider.getCurrent(1);
                this.dateRange = new Slot(project.getStartDate(), project.getFinishDate());
            } else if (this.iteratorProvider.getCurrent(19) != null) {
                this.dateRange = this.iteratorProvider.getSlot();
            } else if (this.iteratorProvider.getCurrent(6) != null || this.iteratorProvider.getCurrent(22) != null || this.iteratorProvider.getCurrent(17) != null) {
            }
            // Any case that left the range unset becomes a zero-length slot at today, with
            // date-range mode 21.
            if (this.dateRange == null) {
                long today = getSandbox().getToday();
                this.dateRange = new Slot(today, today);
                getDateRangeModel().setMode(21);
            }
            // The start is floored to the time-scale unit so that the first time column begins on
            // a unit boundary. The end is left as computed.
            this.dateRange.setStart(this.grid.block.distrOptions.getTimeScale().floorTime(getSandbox().getCalendar(), this.dateRange.getStart()));
        }
        return this.dateRange;
    }

    @Override
    public boolean isFormatEditable(FieldData fieldData, FieldFormat fieldFormat) {
        // A cell is editable only when both the field data and the block's distribution options
        // allow editing.
        return fieldData.isEditable() && this.grid.block.distrOptions.isEditingEnabled();
    }

    @Override
    public ExtIterator getIterator(int i, int i2, Field field, FieldDataProvider fieldDataProvider) {
        // Constant fields, fields with provider id 0 and a null provider have no summary iterator,
        // and callers such as the grid's color matching receive null.
        if (field instanceof ConstantField) {
            return null;
        }
        if (field == null || field.getProviderId() == 0) {
            return null;
        }
        if (fieldDataProvider == null) {
            return null;
        }
        int fieldDataProviderId = fieldDataProvider.getFieldDataProviderId();
        // The provider is made current only while the summary iterator is built, and the finally
        // block restores the previous context even if building throws.
        Stack context = pushContext(fieldDataProviderId, fieldDataProvider);
        try {
            return this.iteratorProvider.buildSummaryIterator(fieldDataProvider, field.getProviderId(), null);
        } finally {
            popContext(fieldDataProviderId, context);
        }
    }

    // makes the provider current for the given id; popContext restores the previous state
    public Stack pushContext(int i, FieldDataProvider fieldDataProvider) {
        // Pushes the sandbox's current iterator provider first and the previous current object for
        // the id second. popContext pops them in reverse, so it must receive the same id and the
        // stack returned here.
        Stack stack = new Stack();
        stack.push(getSandbox().currentIteratorProvider);
        stack.push(this.iteratorProvider.getCurrent(i));
        this.iteratorProvider.putContext(i, fieldDataProvider);
        getSandbox().currentIteratorProvider = this.iteratorProvider;
        return stack;
    }

    public void popContext(int i, Stack stack) {
        this.iteratorProvider.putContext(i, stack.pop());
        getSandbox().currentIteratorProvider = (FieldIteratorProvider) stack.pop();
    }

    @Override
    public void scrolled(ScrollEvent scrollEvent) {
        // An xOffset of 2 scrolls the distribution grid to the yOffset row. An xOffset of 1 prunes
        // the renderer cache and repaints only if something was removed.
        if (scrollEvent.xOffset == 2) {
            this.grid.scrollToOffset(scrollEvent.yOffset);
        } else if (scrollEvent.xOffset == 1 && this.grid.rendererCache.removeInvalid()) {
            this.grid.repaint();
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // A -1,-1 event refreshes the whole model. Since getField returns null for negative
        // cells, the report is notified at block level.
        onDataChanged(new GridDataEvent(this, -1, -1));
    }

    @Override
    public void onDataChanged(GridDataEvent gridDataEvent) {
        // Events raised by this model's own refresh are ignored. Any other event rebuilds the
        // model, repaints every cell of the source grid and notifies the report panel.
        if (!isAdjusting()) {
            refresh();
            if (gridDataEvent.getSource() instanceof Grid) {
                Grid grid = (Grid) gridDataEvent.getSource();
                grid.repaintCells(-1, -1, -1, -1);
            }
            notifyFieldChanged(getField(gridDataEvent.row, gridDataEvent.column, null));
        }
    }

    public MasterReport.ReportPanel reportPanel = null;

    /**
     * The enclosing ReportPanel is found by walking up the grid's parents and cached after the
     * first hit. If none is found, the walk is retried on the next call. With a field, listeners
     * are notified under the field's provider id. Without one, they are notified under the block's
     * provider id, with the panel as the event source.
     */
    public void notifyFieldChanged(Field field) {
        if (this.reportPanel == null) {
            for (Container parent = this.grid.getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof MasterReport.ReportPanel) {
                    this.reportPanel = (MasterReport.ReportPanel) parent;
                    break;
                }
            }
        }
        if (this.reportPanel != null) {
            if (field != null) {
                this.reportPanel.notifyChanged(field.getProviderId(), new ChangeEvent(field));
            } else {
                this.reportPanel.notifyChanged(this.grid.block.getProviderId(), new ChangeEvent(this.reportPanel));
            }
        }
    }

    @Override
    public boolean undo() {
        // The model is refreshed only when the superclass actually undid something. redo follows
        // the same rule.
        if (super.undo()) {
            refresh();
            return true;
        }
        return false;
    }

    @Override
    public boolean redo() {
        if (super.redo()) {
            refresh();
            return true;
        }
        return false;
    }
}
