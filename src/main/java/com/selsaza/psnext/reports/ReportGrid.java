/*
 * Shows a report as a Swing spreadsheet grid whose rows are produced by walking the report with a
 * ReportIterator. ReportFieldDataModel builds a working report and a fresh ReportModelHelper on
 * refresh. The helper stores a ReportRowData per produced row, holding a snapshot of the provider
 * state, cached cell values and the group counts used to collapse rows. Before a cell query the
 * model selects the row through the helper, which restores that row's snapshot into the shared
 * FieldIteratorProvider, so cell lookups, styles, slots and providers depend on that selection
 * running first. ReportFieldRenderer draws cells, turning text a quarter turn for rotated cells
 * and finding where text can break when printing. The grid wires the model in as data, row and
 * event listener, and handles clicks, tooltips, hand cursors and expand or collapse of group rows,
 * saving and restoring the sandbox user data around them.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldRichTextData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.LinkToTabProvider;
import com.selsaza.psnext.fieldengine.MemoryManagedFieldDataProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.BasicStyle;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.FieldUpdater;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StyleSheet;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.URLCellEditor;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.spreadsheet.DefaultGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridRenderer;
import com.selsaza.psnext.spreadsheet.FieldGridTextRenderer;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellExpander;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellTextAreaRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDisplayOptions;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.undo.UndoVector;
import com.selsaza.psnext.util.BasicNestedIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.workflow.WFActionCmdInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.View;

import unnamed.ContextCommandListEventObject;

/**
 * Grid that displays a report.
 */
public class ReportGrid extends FieldGrid implements FocusListener, GridSelectionListener, MouseListener, GridCellExpander, BasicStyle {

    private static final long serialVersionUID = 1L;

    /**
     * Message bundle for this grid; load takes its failure message from it and the header tooltip
     * takes its launch pattern from it.
     */
    @SuppressWarnings("hiding")
    public static final ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.ReportGrid");

    /**
     * Fields implementing this supply their own editing and rendering in the report grid.
     */
    public interface ReportGridEditorProvider extends FieldGridCellEditorProvider {

    }

    /**
     * Releases the model's loaded rows and its provider, grid and report references; the null
     * check covers a grid whose model field was never assigned.
     */
    public void reset() {
        if (dataModel != null) {
            dataModel.release();
        }
    }

    /**
     * Data model backing the report grid.
     */
    public static class ReportFieldDataModel extends FieldGridDataModel implements MessageListener, GridDataListener, GridColumnModel.MultiCol, GridRowModel {
        /**
         * Iterator provider shared with the helper; ReportModelHelper.selectRow sets its
         * contextValue and groupBy to mark which helper and iterator last positioned it, so code
         * that nulls contextValue forces the next selection to restore a row snapshot.
         */
        public FieldIteratorProvider provider;

        /**
         * Source report as passed to setReport or the constructor; currentReport is the working
         * copy that refresh builds from it with a time zone, slot and schedule.
         */
        private Report report;
        private ReportModelHelper helper;
        /**
         * Null means refresh must build a new working report; setReport and onDataChanged clear it
         * for that reason.
         */
        private Report currentReport = null;
        /**
         * Grid used to autosize rows in getRowHeight and to repaint in onRowChanged; set by
         * setGrid and cleared by release.
         */
        private Grid grid = null;
        /**
         * Static, so it is shared by all models: Verify.check reports the bad header condition
         * only while this is false, which means it is raised once per process.
         */
        public static boolean badHeaderReported = false;
        /**
         * Re-entrancy guard for getRowHeight, because autosizing a row can ask for row heights
         * again.
         */
        public boolean inRowHeightQuery = false;

        /**
         * Captures the state so that it can be moved over to a new grid.
         */
        public void saveStateTo(final List state) {
            // Order matters: the state-taking constructor removes the working report first and the
            // helper second.
            state.add(currentReport);
            state.add(helper);
        }

        public void release() {
            // Clears the helper's rows first; the helper also drops its provider, so the model has
            // no provider, grid or working report afterwards.
            helper.release();
            provider = null;
            grid = null;
            currentReport = null;
        }

        public void setGrid(final Grid grid) {
            this.grid = grid;
        }

        /**
         * setReport starts the model with an empty Report and runs refresh, which builds the
         * working report and loads the rows through the provider.
         */
        public ReportFieldDataModel(final FieldIteratorProvider provider) {
            super(provider.getSandbox());
            this.provider = provider;
            this.setReport(new Report(this.getSandbox()));
        }

        /**
         * Rebuilds a model from state captured by saveStateTo, reusing the already built working
         * report and loaded rows instead of iterating the data again.
         */
        public ReportFieldDataModel(final FieldIteratorProvider provider, final List state, final Report report) {
            super(provider.getSandbox());
            this.provider = provider;
            this.report = report;

            currentReport = (Report) state.remove(0);
            // The restored working report is rebound to this model's sandbox, and the helper's
            // stored values are rebound next, so their FieldData take formats from the new
            // sandbox.
            currentReport.loadContext(this.getSandbox(), new MasterReport.ContextProvider());
            helper = (ReportModelHelper) state.remove(0);
            helper.bindSandbox(this.getSandbox());
            // The helper still holds the provider it was saved with, or none after release, so it
            // is pointed at this model's provider before any row is selected.
            helper.provider = provider;
            currentReport.rebuildSizes();
            // Makes the restored helper the cell value cache, so fetch and store read and write
            // the restored row values.
            this.setDataCache(helper);
        }

        /**
         * @return the report
         */
        public Report getSourceReport() {
            return report;
        }

        public Report getCurrentReport() {
            return currentReport;
        }

        @Override
        public int getNumRows() {
            // The helper's last row index is the last visible row, found by walking collapsed
            // rows; with 10 visible rows it gives 9 and this returns 10, and with no stored rows
            // it gives -1 and this returns 0.
            return helper.getLastRowIndex() + 1;
        }

        @Override
        public int getNumColumns() {
            // Zero until refresh has built a working report.
            return currentReport != null ? currentReport.getColumnCount() : 0;
        }

        /**
         * Does nothing; cell providers are resolved per row through getProvider instead of being
         * assigned per cell.
         */
        @Override
        public void setProvider(final int row, final int column, final FieldDataProvider provider) {
        }

        /**
         * Fields that provide their own report grid editing are always editable; any other cell
         * needs its editable flag, a field with provider id 0, and that field writable against the
         * sandbox's user data holder with no slot or context.
         */
        @Override
        public boolean isCellEditable(final int row, final int column) {
            Cell cell = this.getCell(row, column);
            if (cell != null) {
                Field f = cell.getField();
                if (f instanceof ReportGridEditorProvider) {
                    return true;
                } else if (f != null && cell.editable && f.getProviderId() == 0) {
                    return f.isWritable((FieldSandbox) this.getSandbox(), (FieldDataProvider) this.getSandbox().getUserDataHolder(), (Slot) null, (FieldContext) null);
                }
            }
            return false;
        }

        @Override
        public boolean isSummarizedRow(final int row, final int col) {
            // getHelperAt selects the row first, so the flag read is that row's; the column is not
            // used.
            return this.getHelperAt(row).isSummarized();
        }

        /**
         * Picks the provider for a field in three steps: the passed provider when its id already
         * equals the field's, else the iterator provider's current one for that id, else the
         * passed provider converted through the iterator provider when the block has no group
         * field.
         */
        public FieldDataProvider resolveProvider(final FieldDataProvider provider, final Field field, final Block block) {
            if (provider.getFieldDataProviderId() == field.getProviderId()) {
                return provider;
            }
            FieldDataProvider dataProvider = this.provider.getCurrent(field.getProviderId());
            if (dataProvider == null) {
                dataProvider = provider;
                // If the conversion finds nothing, the passed provider is returned unchanged even
                // though its id differs from the field's.
                if ((dataProvider != null) && (field != null) && (dataProvider.getFieldDataProviderId() != field.getProviderId()) && !block.hasGroupField()) {
                    FieldDataProvider resolved = this.provider.resolveProvider(dataProvider, field.getProviderId());
                    if (resolved != null) {
                        dataProvider = resolved;
                    }
                }
            }
            return dataProvider;
        }

        /** Part of the GridRowModel contract; like GridRowModelAdapter, a report grid answers false. */
        @Override
        public boolean isEnabled4() {
            return false;
        }

        /** Part of the GridRowModel contract; like GridRowModelAdapter, no report cell is row-enabled. */
        @Override
        public boolean isCellEnabled(final int row, final int column) {
            return false;
        }

        /**
         * Keeps the grid's dynamic header range in step with the row that became current,
         * repainting only when the range moves.
         */
        @Override
        public void onRowChanged(final int row, final Grid grid) {
            Grid.RowCells rowCells = grid.getCellEditorContainer().rowCells;
            // Rows outside the editor container's row count are ignored.
            if (row >= 0 && row < rowCells.getRowCount()) {
                boolean redraw = false;
                ReportModelHelper h = this.getHelperAt(row);
                if (h != null) {
                    ReportRowData rd = h.getCurrentRow();
                    if (rd != null) {
                        // With zoom 0 a row under a header shows that one header row; otherwise
                        // the range is rows 0 to zoom minus one, so zoom 2 gives 0 to 1 and zoom 0
                        // without a parent gives the empty range 0 to -1.
                        if (rd.parent != null && currentReport.zoom == 0) {
                            ReportRowData head = rd.parent;
                            int headerIndex = head.rowIndex;
                            //The header index may be bad. If it does not map back to the header row
                            //we just pick row zero and log it (this should never happen).
                            if (ReportModelHelper.getRows(helper).get(ReportModelHelper.resolveRowFor(helper, headerIndex)) != head) {
                                Verify.check(badHeaderReported, "Bad header index in reports dynamic headers.");
                                badHeaderReported = true;
                                headerIndex = 0;
                                // redraw is computed before the start is reset; setting the end to
                                // -1 makes the check below differ, so row zero is then installed
                                // as the single header and a repaint follows.
                                redraw = (rowCells.headerStart != headerIndex);
                                rowCells.headerStart = 0;
                                rowCells.headerEnd = -1;
                            }
                            // A repaint is marked only when either bound changes.
                            if (rowCells.headerStart != headerIndex || rowCells.headerEnd != headerIndex) {
                                rowCells.headerStart = headerIndex;
                                rowCells.headerEnd = headerIndex;
                                redraw = true;
                            }
                        } else if (rowCells.headerStart != 0 || rowCells.headerEnd != currentReport.zoom - 1) {
                            rowCells.headerStart = 0;
                            rowCells.headerEnd = currentReport.zoom - 1;
                            redraw = true;
                        }
                    }
                    if (redraw) {
                        // Repaints the model's own grid, which may differ from the grid passed in.
                        this.grid.repaint();
                    }
                }
            }
        }

        /**
         * Clearing the working report makes refresh build a new one from this source report;
         * refresh also replaces the helper and reloads every row.
         */
        public void setReport(final Report report) {
            this.report = report;
            this.currentReport = null;
            this.refresh();
        }

        /**
         * Passes through to the helper; any change resets the helper's visible-row walk, so
         * collapsed rows are mapped again from the top.
         */
        public void setExpandAll(final boolean value) {
            helper.setExpandAll(value);
        }

        /**
         * Builds the working report only when none is cached or no provider is set, then always
         * loads a new helper.
         */
        @Override
        public void refresh() {
            super.refresh();
            // A new Report is built only when none is cached or there is no provider. In the
            // branch with no provider, the schedule is not passed on to any provider.
            if (currentReport == null || provider == null) {
                // Slot, range flag and schedule are gathered in either branch and passed to the
                // new working report.
                ExtIterator slotIterator = null;
                TimeScale timeScale = null;
                Slot slot = null;
                WorkSchedule sched = null;
                boolean hasRange = false;
                if (provider != null) {
                    // The provider commits its schedule before the slot and range are read and the
                    // schedule is computed; the computed schedule is set back on the provider
                    // below.
                    provider.commitSchedule();
                    slot = provider.getSlot();
                    hasRange = provider.hasSlot();
                    sched = provider.computeSchedule();
                } else {
                    //Default values if we don't have a provider or for that matter any slot.
                    long now = this.getSandbox().getStartTime();
                    // With no provider the slot starts and ends at the sandbox start time, and the
                    // schedule is the default one.
                    slot = new Slot(now, now);

                    //Default work schedule
                    sched = WorkSchedule.createDefault();
                    hasRange = false;
                }
                if (provider != null) {
                    provider.setSchedule(sched);
                }
                // The working report uses the sandbox time zone and the month time scale in both
                // branches.
                currentReport = new Report(report, this.getSandbox().getTimeZone(), slot, hasRange, TimeScale.month, sched);
            }
            // A new helper on every refresh, even when the working report is reused, so rows,
            // hidden flags, counts and cached values start over.
            helper = new ReportModelHelper();
            this.setDataCache(helper);
            // load walks the working report through the provider, filling row records and
            // computing each cell value while the row is selected.
            helper.load(currentReport, provider, this);
        }

        /**
         * Row -1 gives null; any other row positions the helper on it, restoring that row's saved
         * provider state, and returns the helper itself, so callers read the row through the same
         * object.
         */
        public ReportModelHelper getHelperAt(final int row) {
            if (row == -1) {
                return null;
            }
            return helper.selectRow(row);
        }

        /**
         * Return the line for the specified row index
         * @param row
         * @return the line
         */
        public Line getLine(final int row) {
            // Null for row -1; otherwise the line of the selected row.
            ReportModelHelper h = this.getHelperAt(row);
            return h != null ? h.getLine() : null;

        }

        /**
         * Returns the iterator for the cell at the specified row and column.
         */
        @Override
        public ExtIterator getIterator(final int row, final int column, final Field field, final FieldDataProvider cdp) {
            // Called only to position the helper on the row before the cell is looked up.
            this.getHelperAt(row);
            Cell cell = this.getCell(row, column);
            // Row-specific cells iterate only a hierarchical provider that is a Task or
            // BasicHierarchicalCategory, over its summary; other specific cells get no iterator.
            if (cell != null && cell.specific) {
                if (cdp != null) {
                    if (DefaultFieldListProvider.isHierarchical(cdp.getFieldDataProviderId()) && ((cdp instanceof Task) || (cdp instanceof BasicHierarchicalCategory))) {
                        return cdp.getSummaryIterator();
                    }
                }
                return null;
            }
            // Other cells use the field's provider id as the iteration level.
            return this.getIterator(field.getProviderId(), field, cdp);
        }

        /**
         * Uses the helper's current row, so the row must have been selected beforehand.
         */
        public ExtIterator getIterator(final int level, final Field field, final FieldDataProvider cdp) {
            return helper.getIterator(level, field, cdp);
        }

        /**
         * Returns the data provider of the specified row.
         * @param row
         * @return FieldDataProvider
         */
        public FieldDataProvider getProvider(final int row) {
            // Needs a row of 0 or more, since getHelperAt returns null for -1.
            return this.getHelperAt(row).getProvider();
        }

        public Block getBlock(final int row) {
            if (row >= 0) {
                ReportModelHelper h = this.getHelperAt(row);
                if (h != null) {
                    return h.getBlock();
                }
            }
            return null;
        }

        /**
         * Returns the selected row's repeat index, or 0 for negative rows or no helper.
         */
        public int getLevel(final int row) {
            if (row >= 0) {
                ReportModelHelper h = this.getHelperAt(row);
                if (h != null) {
                    return h.getRepeatIndex();
                }
            }
            return 0;
        }

        /**
         * Grid column 0 shows the expand icons and has no cell, so grid column c reads line cell c
         * - 1; column 3 reads cell index 2. Blank cells come back resolved for the row.
         */
        public Cell getCell(final int row, final int col) {
            if (row >= 0 && col > 0) {
                ReportModelHelper h = this.getHelperAt(row);
                return h != null ? h.getCell(col - 1, this) : null;
            }
            return null;
        }
        /**
         * Renders styles from widest to narrowest onto the same info and border: the report style
         * sheet, the block chain from the outermost parent down, the line, the cell, then for a
         * blank cell the cell resolved for this row.
         */
        public void applyStyle(final Object value, final GridCellRendererInfo info, final GridCellBorderInfo border) {
            // One map shared by all style renders of this cell.
            Map map = new HashMap();

            //Apply the report style first
            BasicStyle rs = this.getCurrentReport().formatInfo.getStyleSheet();
            if (rs != null) {
                rs.render(value, info, border, map);
            }
            // Selects the row so the line and resolved cells are that row's; the report style
            // above is applied even for row -1.
            ReportModelHelper h = this.getHelperAt(info.getRow());
            if (h != null) {
                Line line = h.getLine();
                if (line != null) {
                    this.applyBlockStyle(line.getBlock(), value, info, border, map);
                    BasicStyle style = line.getBaseStyle();
                    if (style != null) {
                        style.render(value, info, border, map);
                    }
                    // Column 0 gets only report, block and line styles.
                    if (info.getColumn() > 0) {
                        int col = info.getColumn() - 1;
                        Vector cells = line.getCells().getItems();

                        if (col < cells.size()) {
                            Cell cell = (Cell) cells.elementAt(col);
                            if (cell != null) {
                                style = cell.getBaseStyle();
                                if (style != null) {
                                    style.render(value, info, border, map);
                                }
                                // A blank cell renders its own base style first and then the style
                                // of the cell resolved and cached for this row.
                                if (cell.isBlank()) {
                                    ReportRowData rd = h.getCurrentRow();
                                    cell = rd.resolveCell(cell, this);
                                    style = cell.getBaseStyle();
                                    if (style != null) {
                                        style.render(value, info, border, map);
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }

        /**
         * Recursion reaches the root block first, so outer block styles render before inner ones:
         * for a block nested two deep the order is grandparent, parent, block.
         */
        public static void applyBlockStyle(final Block block, final Object value, final GridCellRendererInfo info, final GridCellBorderInfo border, final Map styleCache) {
            Block parent = block.getParentBlock();
            if (parent != null) {
                applyBlockStyle(parent, value, info, border, styleCache);
            }
            BasicStyle style = block.getBaseStyle();
            if (style != null) {
                style.render(value, info, border, styleCache);
            }
        }

        /**
         * Selects the row and returns the cell covering the specified column, honoring spans.
         * @param row
         * @param col
         * @return Cell
         */
        public Cell loadCell(final int row, final int col) {
            //Proactively clear out any cached context.
            if (row >= 0 && col > 0 && row <= getNumRows()) {
                // Nulling contextValue makes selectRow treat the helper as not positioned, so the
                // row's snapshot is restored even if the same row was current.
                this.provider.contextValue = null;
                ReportModelHelper hlp = this.getHelperAt(row);
                // Unlike getCell, this honors spans, returning the cell that covers the column
                // rather than the cell at that index.
                return hlp != null ? hlp.getCellAtColumn(col - 1, this) : null;
            }
            return null;
        }

        @Override
        public Field getField(final int row, final int col, final FieldDataProvider provider) {
            Cell cell = this.getCell(row, col);
            return cell != null ? cell.getField() : null;
        }

        /**
         * Reads the outline level taken from an outline provider during load without selecting the
         * row; 0 when the row is at or past the stored row count.
         */
        public int getRowIndent(final int row) {
            ReportRowData rd = helper.getRow(row);
            return rd != null ? rd.outlineLevel : 0;
        }

        /**
         * Copies the cell's icon and position onto the renderer info; prepareRenderer later checks
         * info.getIcon() to choose between its label and text paths.
         */
        public void setCellIcon(final GridCellRendererInfo info, final Object value) {
            final Cell cell = this.getCell(info.getRow(), info.getColumn());
            if (cell != null) {
                final Icon icon = cell.getIcon();
                if (icon != null) {
                    info.setIcon(icon);
                    info.setIconPosition(11);
                }
            }
        }

        /**
         * Report cells carry their own format for the sandbox; column 0 and rows without a cell
         * fall back to the grid default.
         */
        @Override
        public FieldFormat getFormat(final int row, final int column, final Field field, final FieldDataProvider cdp) {
            Cell cell = this.getCell(row, column);
            if (cell != null) {
                return cell.getFormatFor(this.getSandbox());
            }
            return super.getFormat(row, column, field, cdp);
        }

        /**
         * getCell selects the row only for row 0 or more and column 1 or more; otherwise the
         * helper's current row supplies the block slot and range below.
         */
        @Override
        public Slot getSlot(final int row, final int col) {
            final Cell cell = this.getCell(row, col);
            Slot slot = null;
            if (cell != null && cell.isTimeDistributed()) {
                slot = cell.getSlot();
            }
            // No time-distributed cell slot falls back to the line block's date slot.
            if (slot == null) {
                slot = helper.getLineBlock().getDateSlot();
            }
            // A row with a range clips the slot to it; an empty intersection returns Slot(0, 0)
            // rather than null, and a missing slot takes the range as it is.
            final Slot sliceRange = helper.getCurrentRow().range;
            if (sliceRange != null) {
                if (slot != null) {
                    slot = sliceRange.intersect(slot.getStart(), slot.getEnd());
                    if (slot == null) {
                        return new Slot(0, 0);
                    }
                } else {
                    slot = sliceRange;
                }
            }
            return slot;
        }

        /**
         * Needs a provider to resolve the cell's operator against the line block and the
         * provider's id; null otherwise.
         */
        @Override
        public FieldDataOperator getOperator(final int row, final int column, final Field field, final FieldDataProvider cdp) {
            if (cdp != null) {
                Cell cell = this.getCell(row, column);
                if (cell != null) {
                    return cell.resolveOperator(this.getSandbox(), field, helper.getLineBlock(), cdp.getFieldDataProviderId());
                }
            }
            return null;
        }

        @Override
        public Object getColumnHeaderValue(final int col) {
            if (this.getCurrentReport().isFixedColumn(col)) {
                // Fixed columns show F and their width converted from pixels at 72 per inch and
                // scaled by Cell.unitsFactor, so 144 pixels is 2 inches before scaling.
                return "F" + Cell.decimalFormat.format(this.grid.getColumnWidth(col) / 72.0 * Cell.unitsFactor);
            }
            return "Autosize";
        }



        /**
         * Mirrors resolveProvider for a cell; the writable flag is not used.
         */
        @Override
        public FieldDataProvider getProvider(final int row, final int col, final boolean writable) {
            FieldDataProvider current = null;
            final Cell cell = this.getCell(row, col);
            // Row-specific cells take the iterator provider's current provider for the cell's
            // field id.
            if (cell != null && cell.specific) {
                return this.provider.getCurrent(cell.fieldId);
            }
            // Selects the row; this local shadows the helper field but holds the same object,
            // since selectRow returns the helper itself.
            ReportModelHelper helper = this.getHelperAt(row);
            if (helper != null) {
                final Field field = this.getField(row, col, null);
                if (field != null) {
                    current = this.provider.getCurrent(field.getProviderId());
                }
                // Without a current provider for the field's id, the row's provider is used,
                // converted to the field's id when the block has no group field and a conversion
                // exists.
                if (current == null) {
                    current = helper.getProvider();
                    if (current != null && field != null) {
                        if (current.getFieldDataProviderId() != field.getProviderId()) {
                            if (!helper.getLineBlock().hasGroupField()) {
                                final FieldDataProvider resolved = this.provider.resolveProvider(current, field.getProviderId());
                                if (resolved != null) {
                                    current = resolved;
                                }
                            }
                        }
                    }
                }
            }
            return current;
        }

        /**
         * Returns how many grid columns a cell covers for the span index; row -1 always spans 1.
         */
        @Override
        public int computeSpan(int row, int col, final int index) {
            if (row == -1) {
                return 1;
            }
            final ReportModelHelper h = this.getHelperAt(row);
            if (h != null) {
                Cell cell = col > 0 ? h.getCell(col - 1, this) : null;
                if (cell != null) {
                    final int span = cell.getSpan();
                    if (span > 0) {
                        // When index lies past the cell's start the span is negative: span 3
                        // starting at 2 with index 3 gives -(3 - 3 + 2) = -2.
                        if (cell.getRowIndex() < index) {
                            return -(span - index + cell.getRowIndex());
                        }
                        return span;
                    }
                }
                // When col equals the line's column count minus one and the line has fewer columns
                // than the report, it stretches: a 4-column line in a 6-column report gives 6 - 4
                // + 1 = 3.
                final Line line = h.getLine();
                if (line != null) {
                    if (col == line.getColumnCount() - 1) {
                        if (line.getColumnCount() < this.getNumColumns()) {
                            return this.getNumColumns() - line.getColumnCount() + 1;
                        }
                    }
                }
            }
            return 1;
        }

        /**
         * Find the correct span start for the passed index into the ordered array.
         */
        @Override
        public int getSpanStart(final int row, final int index) {
            // Maps a column index to the grid column j + 1 of the line cell covering it, each
            // cell's rowIndex being its starting column; negative input or no match returns index
            // unchanged.
            if (index < 0 || row < 0) {
                return index;
            }
            // getLine selects the row, so the line read is that row's.
            final Line line = this.getLine(row);
            int start = 0;
            final UndoVector cells = line.getCells();
            for (int j = 0; j < cells.size(); j++) {
                final Cell cell = (Cell) line.getCells().get(j);
                // A column equal to a cell's start maps straight to that cell.
                if (index == cell.rowIndex) {
                    return j + 1;
                }
                int span = cell.getSpan();
                // A cell without a positive span counts as 1, except the last, which fills out to
                // the report width as in computeSpan.
                if (span <= 0) {
                    if (j == cells.size() - 1) {
                        if (line.getColumnCount() < this.getNumColumns()) {
                            span = this.getNumColumns() - line.getColumnCount() + 1;
                        } else {
                            span = 1;
                        }
                    } else {
                        span = 1;
                    }
                }
                if (span > 0) {
                    start += span;
                    // With cells starting at 0 (span 2) and 2, index 1 is below 0 + 2 and returns
                    // grid column 1.
                    if (index < cell.rowIndex + span) {
                        return j + 1;
                    }
                }
            }
            return index;
        }

        /**
         * Returns the starting column recorded in the cell at grid column index, or index itself
         * when no cell is there.
         */
        @Override
        public int getSpanEnd(final int row, final int index) {
            final ReportModelHelper h = this.getHelperAt(row);
            if (h != null) {
                Cell cell = index > 0 ? h.getCell(index - 1, this) : null;
                if (cell != null) {
                    return cell.getRowIndex();
                }
            }
            return index;
        }

        @Override
        public boolean isRowHidden(final int row) {
            // The helper's isValidIndex answers true for every row other than -1.
            return helper.isValidIndex(row);
        }

        @Override
        public void setRowHeight(final int row, final int value) {
            helper.setRowHeight(row, value);
        }

        /**
         * Returns the stored or line height, autosizing the row once when it has none.
         */
        @Override
        public int getRowHeight(final int row) {
            //Ignore recursive queries, otherwise we get a stack overflow.
            if (inRowHeightQuery) {
                // Nested calls made while autosizing get 1 instead of recursing.
                return 1;
            }
            int height = helper.getRowHeight(row);
            // -1 means the row has neither a line height nor a stored height yet.
            if (height == -1) {
                try {
                    inRowHeightQuery = true;
                    // With a grid the row is autosized, which may store a height; without one 20
                    // is returned and nothing is stored, so the next query asks again.
                    if (grid != null) {
                        grid.autosizeRow(row);

                        //It is normal to find no row height so don't bother updating the value, but never query more than once
                        height = helper.getRowHeight(row);
                        if (height == -1) {
                            // Storing 1 means later queries find a height and never autosize this
                            // row again.
                            helper.setRowHeight(row, 1);
                        }
                    } else {
                        //just give us some space
                        height = 20;
                    }
                } finally {
                    // Cleared in finally so a failing autosize does not leave every later query
                    // answering 1.
                    inRowHeightQuery = false;
                }
            }
            return height;
        }

        @Override
        public boolean isFixedSize() {
            return true;
        }



        /**
         * Registered with the sandbox event dispatcher by addNotify, but messages are ignored.
         */
        @Override
        public void onMessage(Object message, int length) {

        }



        //Rebuild the model when the data changes.
        @Override
        public void onDataChanged(GridDataEvent e) {
            // Discards the working report and rebuilds it with a new helper before any grid uses
            // it.
            this.currentReport = null;
            this.refresh();
            if (e.getSource() instanceof Grid) {
                Grid g = (Grid) e.getSource();
                // A grid that raised the event re-lays its columns against the new report's column
                // map and then refreshes with -1 for every bound, the call this class also makes
                // after expand or collapse.
                g.layoutColumns(this.currentReport.columnMap);
                g.refreshRange(-1, -1, -1, -1);

            }
        }

        /**
         * Static access to the private helper for the grid and renderer; refresh replaces the
         * helper, so a reference kept across a refresh reads stale rows.
         */
        public static ReportModelHelper getHelper(final ReportFieldDataModel model) {
            return model.helper;
        }
    }


    /**
     * pushState and popState bracket the refresh, as in layoutColumns and refreshRows, around the
     * row selections that repainting makes.
     */
    public void refreshData() {
        dataModel.provider.pushState();
        this.refreshRange(-1, -1, -1, -1);
        dataModel.provider.popState();
    }

    /**
     * Reads the grouping flag from the working report's column map; false before a report exists.
     */
    public boolean isGrouped() {
        if (this.getReport() != null) {
            return this.getReport().columnMap.grouped;
        }
        return false;
    }

    /**
     * Rebuilds sizes on the source report, not on the working copy the grid shows.
     */
    public void recalculate() {
        this.getSourceReport().rebuildSizes();
    }

    /**
     * Lays out columns with grouping cleared and with expandAll on, so collapsed rows are also
     * visited.
     */
    @Override
    public void layoutColumns(final MultiColMap map) {
        map.grouped = false;
        this.dataModel.provider.pushState();
        // Setting expandAll back to false afterwards also resets the helper's visible-row walk.
        this.setExpandAll(true);

        super.layoutColumns(map);
        this.setExpandAll(false);
        dataModel.provider.popState();
    }

    /**
     * Keeps the provider's context (pushState/popState) across the rebuild.
     */
    @Override
    public void refreshRows() {
        this.dataModel.provider.pushState();
        // With expandAll on, resolveRowIndex maps each row straight to its stored index during the
        // refresh; the flag is turned off again after.
        this.setExpandAll(true);
        super.refreshRows();
        this.setExpandAll(false);
        dataModel.provider.popState();
    }

    
    /**
     * Renderer for the report.
     */
    public static class ReportFieldRenderer extends FieldGridRenderer implements PagePrinter.PartialHeightProvider {
        /**
         * Label used for column 0 with expand icons and for cells that carry an icon.
         */
        private GridCellLabelRenderer labelRenderer;
        /**
         * Text area used for rich text values while the cell is not rotated.
         */
        private GridCellTextAreaRenderer textAreaRenderer;

        /**
         * Must be set through setDataModel before prepareRenderer runs, since every call reads it.
         */
        private ReportFieldDataModel dataModel;
        /**
         * Set per cell by ReportGrid.getCellRenderer through setRotated; the three renderers read
         * it at paint and size time.
         */
        private boolean rotated;

        /**
         * Rotated text is clipped and not wrapped; upright text wraps.
         */
        public void setRotated(boolean isRotated) {
            this.rotated = isRotated;
            super.textRenderer.setClipText(isRotated);
            super.textRenderer.setWordWrap(!isRotated);
        }

        public ReportFieldRenderer(final Sandbox sb) {
            super(sb);

            // Each of the three renderers paints rotated text by translating down by its own
            // height and turning -90 degrees, and swaps width and height in its size queries so
            // layout sees the turned box.
            super.textRenderer = new FieldGridTextRenderer() {
                @Override
                public void paint(final Graphics g) {
                    Graphics2D gg = (Graphics2D) g;
                    try {
                        if (ReportFieldRenderer.this.rotated) {
                            // The rotation goes on a copy of the graphics, so the caller's
                            // transform is untouched; the finally disposes only that copy.
                            gg = (Graphics2D) g.create();
                            // super.getHeight() is the unswapped height; the overridden getHeight
                            // would return the width while rotated.
                            gg.translate(0, super.getHeight());
                            gg.rotate(Math.toRadians(-90));
                        }
                        super.paint(gg);
                    } finally {
                        if (g != gg) {
                            gg.dispose();
                        }
                    }
                }
                
                @Override
                public Dimension getPreferredSize() {
                    // A rotated preferred size of 80 by 16 is reported as 16 by 80.
                    Dimension d = super.getPreferredSize();
                    if (ReportFieldRenderer.this.rotated) {
                        return new Dimension(d.height, d.width);
                    }
                    return d;
                }
                
                @Override
                public int getWidth() {
                    if (ReportFieldRenderer.this.rotated) {
                        return super.getHeight();
                    }
                    return super.getWidth();
                }
                
                @Override
                public int getHeight() {
                    if (ReportFieldRenderer.this.rotated) {
                        return super.getWidth();
                    }
                    return super.getHeight();
                }
            };
            // Word wrap starts on; setRotated switches it off for rotated cells.
            super.textRenderer.setWordWrap(true);
            // Same rotation handling as the text renderer, reading the rotated field directly.
            this.labelRenderer = new GridCellLabelRenderer() {
                @Override
                public void paint(final Graphics g) {
                    Graphics2D gg = (Graphics2D) g;
                    try {
                        if (rotated) {
                            gg = (Graphics2D) g.create();
                            gg.translate(0, super.getHeight());
                            gg.rotate(Math.toRadians(-90));
                        }
                        super.paint(gg);
                    } finally {
                        if (g != gg) {
                            gg.dispose();
                        }
                    }
                }
                
                @Override
                public Dimension getPreferredSize() {
                    Dimension d = super.getPreferredSize();
                    if (rotated) {
                        return new Dimension(d.height, d.width);
                    }
                    return d;
                }
                
                @Override
                public int getWidth() {
                    if (rotated) {
                        return super.getHeight();
                    }
                    return super.getWidth();
                }
                
                @Override
                public int getHeight() {
                    if (rotated) {
                        return super.getWidth();
                    }
                    return super.getHeight();
                }
            };

            // Shows rich text values through their resolved document in the text pane and other
            // values as plain text, with null as empty text.
            this.textAreaRenderer = new GridCellTextAreaRenderer(false) {
                /**
                 * Sets the value.
                 * @param newValue
                 */
                @Override
                public void setValue(final Object newValue) {
                    // Rich text replaces the text component's whole document instead of setting
                    // its text.
                    if (newValue instanceof FieldRichTextData) {
                        ((JTextPane) this.getTextComponent()).setDocument(((FieldRichTextData) newValue).resolveDocument());
                    } else if (newValue != null) {
                        this.getTextComponent().setText(newValue.toString());
                    } else {
                        this.getTextComponent().setText("");
                    }

                }

                // Content calls follow the same split: rich text swaps the document, anything else
                // goes to the default handling with the given attributes.
                @Override
                public void setContent(final Object value, final SimpleAttributeSet attributes) {
                    if (value instanceof FieldRichTextData) {
                        ((JTextPane) this.getTextComponent()).setDocument(((FieldRichTextData) value).resolveDocument());
                    } else {
                        super.setContent(value, attributes);
                    }
                }
                
                @Override
                public void paint(final Graphics g) {
                    Graphics2D gg = (Graphics2D) g;
                    try {
                        if (rotated) {
                            gg = (Graphics2D) g.create();
                            gg.translate(0, super.getHeight());
                            gg.rotate(Math.toRadians(-90));
                        }
                        super.paint(gg);
                    } finally {
                        if (g != gg) {
                            gg.dispose();
                        }
                    }
                }

                @Override
                public Dimension getPreferredSize() {
                    Dimension d = super.getPreferredSize();
                    if (rotated) {
                        return new Dimension(d.height, d.width);
                    }
                    return d;
                }
                
                @Override
                public int getWidth() {
                    if (rotated) {
                        return super.getHeight();
                    }
                    return super.getWidth();
                }
                
                @Override
                public int getHeight() {
                    if (rotated) {
                        return super.getWidth();
                    }
                    return super.getHeight();
                }
            };
        }

        /**
         * Method setDataModel.
         * @param dataModel
         */
        public void setDataModel(final ReportFieldDataModel dataModel) {
            // Required before the first prepareRenderer call.
            this.dataModel = dataModel;
        }

        /**
         * Prepares the rendering component.
         * @param info
         * @param value
         * @return java.awt.Component
         */
        @Override
        public Component prepareRenderer(final GridCellRendererInfo info, final Object value) {
            // Decision order: editable cells use the base field renderer, upright rich text uses
            // the text area, then the icon decides between the label paths and the text paths.
            if (dataModel.isCellEditable(info.getRow(), info.getColumn())) {
                return super.prepareRenderer(info, value);
            }
            // Rotated rich text skips the text area and falls through to the paths below.
            if ((value instanceof FieldRichTextData) && !rotated) {
                return this.textAreaRenderer.prepareRenderer(info, value);
            }
            // Sets the cell's icon on the info, if any, before the icon test below.
            dataModel.setCellIcon(info, value);

            // Text paths are taken when no icon is set and the grid is printing or the cell is
            // upright; everything else ends in the label path below.
            if ((info.getIcon() == null) && (info.isPrinting() || !rotated)) { // we don't want to override Icon returned by Cell.renderCell()
                if (info.getColumn() == 0) {
                    JLabel label = (JLabel) this.labelRenderer.prepareRenderer(info, value);
                    // Column 0 shows plus for a collapsed expandable row and minus for an expanded
                    // one; null clears an icon left on the reused label by a previous row.
                    if (ReportFieldDataModel.getHelper(dataModel).isExpandable(info.getRow())) {
                        if (ReportFieldDataModel.getHelper(dataModel).isHiddenRow(info.getRow())) {
                            label.setIcon(Report.plusIcon);
                        } else {
                            label.setIcon(Report.minusIcon);
                        }
                    } else {
                        label.setIcon(null);
                    }
                    return label;
                }
                // Ten pixels per outline level, so level 2 indents 20 pixels.
                final int indent = dataModel.getRowIndent(info.getRow()) * 10;
                final Field field = dataModel.getField(info.getRow(), info.getColumn(), null);
                // Only selectable fields whose provider id equals the line block's loop level get
                // the indent.
                if (indent > 0 && field != null && field.isSelectable() && field.getProviderId() == dataModel.getLine(info.getRow()).getBlock().getLoopLevel()) {
                    JComponent comp = (JComponent) super.prepareRenderer(info, value);
                    int topBottomOffset = 0;
                    //If the text does not fill the cell then we should approximate a center justify by using
                    //a compound border for the text since we know the preferred height.
                    if (comp instanceof JTextArea) {
                        // For a text area the preferred height is compared with the grid's row
                        // height to pad the text toward the middle.
                        final int prefHeight = (int) ((JTextArea) comp).getPreferredSize().height;
                        final int cellHeight = info.getGrid().getRowHeight(info.getRow());

                        if (prefHeight < cellHeight) {
                            // A preferred height of 14 in a 30-pixel row gives (30 - 14) / 2 = 8
                            // pixels of top padding.
                            topBottomOffset = (cellHeight - prefHeight) / 2;
                        }
                    }
                    // The empty border wraps the existing one, adding top padding and left indent
                    // without losing the renderer's own border.
                    comp.setBorder(new CompoundBorder(comp.getBorder(), new EmptyBorder(topBottomOffset, indent, 0, 0)));

                    return comp;
                }
                // Unindented cells render through the text renderer with their field.
                return super.textRenderer.renderWithField(info, value, field);
            }
            // Reached when an icon is set, or when rotated and not printing.
            JLabel label = (JLabel) this.labelRenderer.prepareRenderer(info, value);
            if (info.getIcon() instanceof Cell.BarIconAdapter) {
                final Cell.BarIconAdapter bia = (Cell.BarIconAdapter) info.getIcon();
                // A bar icon is filled from the value as a double; values that throw on reading,
                // and non-FieldData values, give 0.
                if (value instanceof FieldData) {
                    try {
                        bia.fillFraction = ((FieldData) value).getDoubleValue();
                    } catch (Throwable thr) {
                        bia.fillFraction = 0;
                    }
                } else {
                    bia.fillFraction = 0;
                }
                // Without an outline the text is replaced by a space, so only the bar shows.
                if (!bia.outlined) {
                    label.setText(" ");
                }
            }
            return label;
        }

        /**
         * Builds the view's rectangle in text component coordinates: starting at the insets, it
         * adds the allocation offset of the view within each ancestor, measured against a
         * Short.MAX_VALUE square, and uses the view's preferred spans as size.
         */
        private Shape getViewBounds(final View v, final JTextComponent text) {
            Insets insets = text.getInsets();
            View parent = v.getParent();
            int x = insets.left;
            int y = insets.top;
            while (parent != null) {
                final Shape a = parent.getChildAllocation(parent.getViewIndex(v.getStartOffset(), Position.Bias.Forward), new Rectangle(0, 0, Short.MAX_VALUE, Short.MAX_VALUE));
                if (a != null) {
                    x += a.getBounds().x;
                    y += a.getBounds().y;
                }
                parent = parent.getParent();
            }
            return new Rectangle(x, y, (int) v.getPreferredSpan(View.X_AXIS), (int) v.getPreferredSpan(View.Y_AXIS));
        }

        /**
         * Recursively finds the greatest bottom edge of a leaf view at or above y, so a cut falls
         * between lines; leaf bottoms 15, 30 and 45 with y 40 give 30, and no leaf at or above y
         * gives 0.
         */
        private int findBottomBefore(final JTextComponent text, final View v, final int y) {
            int bestBottom = 0;
            final int len = v.getViewCount();
            for (int i = 0; i < len; i++) {
                final View view = v.getView(i);
                // Leaf views are measured; views with children are searched recursively.
                if (view.getViewCount() == 0) {
                    final Shape alloc = v.getChildAllocation(i, this.getViewBounds(view, text));
                    if (alloc != null) {
                        final Rectangle b = alloc.getBounds();
                        final int bottom = b.y + b.height;
                        if (bottom <= y && bottom > bestBottom) {
                            bestBottom = bottom;
                        }

                    }
                } else {
                    final int candidate = this.findBottomBefore(text, view, y);
                    if (candidate > bestBottom) {
                        bestBottom = candidate;
                    }
                }
            }
            return bestBottom;
        }

        /**
         * Only column 0 and below report as splittable.
         */
        @Override
        public boolean isSplittable(final int column) {
            return column <= 0;
        }

        /**
         * When printing, lays the renderer out at the cell's width and height and returns where
         * its text can be cut at or above bottom; outside printing, or for other renderer types,
         * it returns 0.
         */
        @Override
        public int getPartialHeight(final GridCellRendererInfo info, final Object value, final int width, final int height, final int bottom) {
            // prepareRenderer runs first so the component holds this cell's value and settings.
            final Component comp = this.prepareRenderer(info, value);
            if (info.isPrinting()) {
                if (comp instanceof GridCellTextRenderer) {
                    // The component is added to the grid's renderer pane if not already there, so
                    // validate can lay it out.
                    final CellRendererPane arpHelper = info.getGrid().getCellEditorContainer().getRendererPane();
                    if (comp.getParent() != arpHelper) {
                        arpHelper.add(comp); //Associate this with the renderer pane.
                    }
                    // Placed at negative coordinates equal to its own size, with the cell's width
                    // and height, before validating.
                    comp.setBounds(-width, -height, width, height);
                    comp.validate();
                    return ((GridCellTextRenderer) comp).getWrappedHeight(bottom);
                } else if (comp instanceof GridCellTextAreaRenderer) {
                    final CellRendererPane arpHelper = info.getGrid().getCellEditorContainer().getRendererPane();
                    if (comp.getParent() != arpHelper) {
                        arpHelper.add(comp); //Associate this with the renderer pane.
                    }
                    comp.setBounds(-width, -height, width, height);
                    comp.validate();
                    comp.getPreferredSize(); //ensures the validate happens
                    // The text component's root view is searched leaf by leaf for the last line
                    // bottom at or above bottom.
                    final JTextComponent text = ((GridCellTextAreaRenderer) comp).getTextComponent();

                    return this.findBottomBefore(text, text.getUI().getRootView(text), bottom);
                }
            }
            return 0;
        }
    }

    /**
     * Instance of the fixed column model.
     */
    class ReportFixedColumnModel extends DefaultGridColumnModel {

        public ReportFixedColumnModel() {
        }

        @Override
        public boolean isColumnVisible(final int column) {
            // Column 0 and fixed columns are not visible in this column model; all other columns
            // are.
            return column > 0 && !ReportGrid.this.getReport().isFixedColumn(column);
        }

        @Override
        public int getColumnWidth(final int column) {
            // Column -1 has zero width.
            if (column == -1) {
                return 0;
            }
            // Fixed columns take their pixel width from the working report; the null check covers
            // a grid with no report built yet.
            if ((ReportGrid.this.getReport() != null) && ReportGrid.this.getReport().isFixedColumn(column)) {
                return ReportGrid.this.getReport().getSizeInPixels(column);
            }
            return super.getColumnWidth(column);
        }

        @Override
        public boolean isResizable() {
            return true;
        }

    }

    /**
     * The model held by the superclass, kept typed for the report-specific calls.
     */
    private ReportFieldDataModel dataModel;

    /**
     * Shared fallback renderer returned by getCellRenderer for ordinary cells.
     */
    private ReportFieldRenderer renderer;

    /**
     * Rebuilds a grid from state that saveStateTo captured from another grid's model.
     */
    public ReportGrid(final FieldIteratorProvider provider, final List state, final Report report) {
        this(provider, new ReportFieldDataModel(provider, state, report));
    }


    /**
     * Builds a fresh model, which loads an empty report right away.
     */
    public ReportGrid(final FieldIteratorProvider provider) {
        this(provider, new ReportFieldDataModel(provider));
    }

    public ReportGrid(final FieldIteratorProvider provider, final ReportFieldDataModel model) {
        super(provider.getSandbox(), model, null, null, true, true);
        // Reads the model back from the superclass, which was given it in the super call.
        dataModel = (ReportFieldDataModel) this.getModel();
        // Lets the model autosize rows and repaint this grid.
        dataModel.setGrid(this);
        this.setDefaultCellClass(Boolean.class);
        this.renderer = new ReportFieldRenderer(this.getSandbox());

        //set the data model
        this.renderer.setDataModel(dataModel);
        // The model listens to this grid's data events, so onDataChanged rebuilds the report.
        this.addDataListener((GridDataListener) dataModel);
        // Selection events reach onSelectionChanged, which toggles expand and collapse.
        this.addSelectionListener((GridSelectionListener) this);
        // The model also answers row questions such as heights and hidden rows.
        this.setRowModel((GridRowModel) dataModel);

        // Column widths and visibility come from the working report's fixed columns.
        this.setColumnModel(new ReportFixedColumnModel());
        this.setRowHeaderVisible(false);
        this.setColumnHeaderVisible(false);
        // Starts with no selected row, no frozen columns and two frozen header rows.
        this.setSelection(-1, 0, -1, 0);
        this.setFrozenColumns(0);
        this.setFrozenRows(2);
        this.setHeaderRows(2);

        this.setAutoResize(true);
        this.refreshLayout();
    }

    /**
     * Painting selects rows, which restores their snapshots into the user data; the block captured
     * before painting is put back afterwards, even if painting throws.
     */
    @Override
    public void paintChildren(final Graphics g) {
        Object state = this.captureUserDataBlock();
        try {
            super.paintChildren(g);
        } finally {
            this.restoreUserDataBlock(state);
        }
    }

    @Override
    public Object captureUserDataBlock() {
        return super.captureUserDataBlock();
    }

    @Override
    public void restoreUserDataBlock(final Object state) {
        //Binding the iterator may change the user data block,
        //so restore it only if it changed.
        if (state != super.captureUserDataBlock()) {
            // Clearing contextValue makes the next selectRow restore its row's snapshot, since the
            // user data has moved away from it.
            dataModel.provider.contextValue = null;
            super.restoreUserDataBlock(state);
        }
    }

    /**
     * Light grey used as the border colour for borderless cells while the provider is active.
     */
    public static final Color defaultBackground = new Color(240, 240, 240);

    /**
     * Cell borders apply on top of the grid default; while the provider is active, a cell left
     * with no border side at all gets all four in defaultBackground.
     */
    @Override
    public void prepareBorderInfo(final int rowIndex, final int colIndex, final GridCellBorderInfo info) {
        super.prepareBorderInfo(rowIndex, colIndex, info);
        final Cell cell = dataModel.getCell(rowIndex, colIndex);
        if (cell != null) {
            cell.applyBorder(info, rowIndex, colIndex, dataModel);

        }
        if ((dataModel.provider.active) && !(info.borderTop || info.borderLeft || info.borderBottom || info.borderRight)) {
            info.borderTop = true;
            info.borderLeft = true;
            info.borderBottom = true;
            info.borderRight = true;
            info.borderColor = defaultBackground;
        }
    }

    /**
     * A 16 by 16 white tile, so the background paints as plain white.
     */
    @Override
    public TexturePaint createBackgroundPaint() {
        int size = 16;
        BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = bi.createGraphics();
        g2.setColor(Color.white);

        g2.fillRect(0, 0, size, size);
        Rectangle r = new Rectangle(0, 0, size, size);
        TexturePaint tp = new TexturePaint(bi, r);
        return tp;
    }

    /**
     * Uses the platform selection colours, then lets the cell render into the info; editing stays
     * on only if both the info and the model allow it.
     */
    @Override
    public void configureEditor(final int row, final int column, final EventObject e, final GridCellEditorInfo info, final Object value) {
        super.configureEditor(row, column, e, info, value);
        final Color selected = Util.getSelectionBackground();
        info.setSelectionForeground(Util.getSelectionForeground());
        info.setSelectionBackground(selected);
        final Cell cell = dataModel.getCell(info.getRow(), info.getColumn());

        if (cell != null) {
            info.setEditing(info.isCellEditable() && dataModel.isCellEditable(info.getRow(), info.getColumn()));
            cell.renderCell(info, dataModel);
        } else {
            // Column 0 and rows without a cell cannot edit and take Cell's default renderer
            // settings.
            info.setEditing(false);
            Cell.applyRenderer(info, dataModel);
        }

    }

    /**
     * Same as configureEditor but for rendering: the editable flag needs both the info and the
     * model to agree.
     */
    @Override
    public void configureRendererWithValue(final int row, final int column, final GridCellRendererInfo info, final Object value) {
        super.configureRendererWithValue(row, column, info, value);
        final Color selected = Util.getSelectionBackground();

        info.setSelectionForeground(Util.getSelectionForeground());

        info.setSelectionBackground(selected);
        final Cell cell = dataModel.getCell(info.getRow(), info.getColumn());

        if (cell != null) {
            info.setEditable(info.isEditable() && dataModel.isCellEditable(info.getRow(), info.getColumn()));
            cell.renderCell(info, dataModel);
        } else {
            info.setEditable(false);
            Cell.applyRenderer(info, dataModel);
        }

    }

    /**
     * As the grid's BasicStyle, delegates to the model's style chain; the passed cache is not used
     * because applyStyle builds its own map.
     */
    @Override
    public void render(final Object source, final GridCellRendererInfo info, final GridCellBorderInfo border, final Map styleCache) {
        dataModel.applyStyle(source, info, border);
    }

    /**
     * Default options, written over by the report style sheet on each resolve.
     */
    @SuppressWarnings("hiding")
    public GridDisplayOptions displayOptions = new GridDisplayOptions(); // default options

    @Override
    public GridDisplayOptions getDisplayOptions() {
        return this.resolveDisplayOptions();
    }

    /**
     * Recreates the options if they were nulled, then lets the working report's style sheet write
     * onto them on each call, so the same object is returned and updated in place.
     */
    @Override
    public GridDisplayOptions resolveDisplayOptions() {
        if (this.displayOptions == null) {
            this.displayOptions = new GridDisplayOptions();
        }
        if ((dataModel != null) && (dataModel.getCurrentReport() != null)) {
            StyleSheet rs = dataModel.getCurrentReport().formatInfo.styleSheet;
            if (rs != null) {
                rs.applyDisplayOptions(this.displayOptions);
            }
        }
        return this.displayOptions;
    }

    /**
     * Passes options to the working report's style sheet, so a working report must exist.
     */
    @Override
    public void applyOptions(GridDisplayOptions options) {
        BasicStyle rs = dataModel.getCurrentReport().formatInfo.getStyleSheet();
        if (rs != null) {
            rs.applyOptions(options);
        }
    }

    /**
     * The grid is its own base style; render delegates to the model.
     */
    @Override
    public BasicStyle getBaseStyle() {
        return this;
    }


    public void setReport(final Report report) {
        try {
            //Ensure that the field provider is bound during report construction.
            this.getSandbox().currentFieldProvider = dataModel.provider;
            dataModel.setReport(report);
        } finally {
            // Cleared in finally so the sandbox does not keep this grid's provider bound after the
            // report is built, even when building fails.
            this.getSandbox().currentFieldProvider = null;
        }
    }

    /**
     * Returns the working copy, not the source report passed to setReport.
     */
    public Report getReport() {
        return dataModel.getCurrentReport();
    }

    /** The outline level of the grid: its report's nesting level plus one. */
    private int outlineLevel;

    public void setOutlineLevel(final int outlineLevel) {
        this.outlineLevel = outlineLevel;
    }

    public int getOutlineLevel() {
        return outlineLevel;
    }

    /**
     * The source report as passed to setReport.
     */
    public Report getSourceReport() {
        return dataModel.getSourceReport();
    }

    /**
     * Affects only the current helper; the next refresh creates a helper with its own flag.
     */
    public void setExpandAll(final boolean value) {
        dataModel.setExpandAll(value);
    }

    /** Drops the rows loaded for the current report; the next setReport or refresh loads them again. */
    public void clearModel() {
        ReportFieldDataModel.getHelper(dataModel).release();
    }

    /**
     * The value is inverted for the helper: true clears the hidden flag on every row that has
     * children, false sets it; the grid then refreshes.
     */
    public void setAllRowsHidden(final boolean value) {
        (ReportFieldDataModel.getHelper((ReportFieldDataModel) this.getModel())).setHiddenAll(!value);
        this.refreshRange(-1, -1, -1, -1);
    }

    /**
     * The model is registered with the sandbox event dispatcher only while the grid is in a
     * displayed hierarchy; removeNotify undoes it.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        this.getSandbox().getEventDispatcher().addListener((ReportFieldDataModel) this.getModel());
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        this.getSandbox().getEventDispatcher().removeListener((ReportFieldDataModel) this.getModel());
    }

    /* (non-Javadoc)
     * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
     */
    @Override
    public void focusGained(final FocusEvent e) {
        // Posts this grid's model to the sandbox event dispatcher with the value 100 whenever
        // focus arrives.
        this.getSandbox().getEventDispatcher().post(this.getModel(), 100);
    }

    /* (non-Javadoc)
     * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
     */
    @Override
    public void focusLost(final FocusEvent e) {

    }

    /**
     * A selection event of type 2 in column 0 toggles an expandable row, hiding a shown row and
     * showing a hidden one.
     */
    @Override
    public void onSelectionChanged(final GridSelectionEvent e) {
        //Handle selection of an expansion row
        if (e.type == 2 && e.column == 0) {
            if (ReportFieldDataModel.getHelper(dataModel).isExpandable(e.row)) {
                // isHiddenRow is false while expandAll is on, so the toggle then always hides.
                final boolean value = !ReportFieldDataModel.getHelper(dataModel).isHiddenRow(e.row);
                ReportFieldDataModel.getHelper(dataModel).setRowHidden(e.row, value);
                this.refreshRange(-1, -1, -1, -1);
            }
        }
    }

    /**
     * MultiFormCell cells bind the editor container to the row's provider, field, slot and value
     * before creating their own editor.
     */
    @Override
    public GridCellEditor getCellEditor(final int row, final int column, final Object value) {
        final Cell cell = dataModel.getCell(row, column);
        if (cell instanceof MultiFormCell) {
            FieldDataProvider cdp = dataModel.getDataProvider(row, column, false);
            ((FieldGrid.FieldCellContainer) this.getFieldCellEditorContainer()).setCell(row, column, cdp, cell.getField(), dataModel.getSlot(row, column), value);
            return ((MultiFormCell) cell).createEditor(dataModel.provider);
        }
        // Other cells get the grid default editor only when the model allows editing; null refuses
        // editing.
        if (dataModel.isCellEditable(row, column)) {
            return super.getCellEditor(row, column, value);
        }
        return null;
    }

    /**
     * Tries a MultiFormCell renderer, then a field that supplies its own renderer, then for
     * editable cells a writable field with provider id 0 and its own renderer, and otherwise the
     * shared renderer turned to match the cell.
     */
    @Override
    public GridCellRenderer getCellRenderer(final int row, final int column, final Object value) {
        final Cell cell = dataModel.getCell(row, column);
        boolean isRotated = false;
        if (cell != null) {
            isRotated = cell.isRotated();
            if (cell instanceof MultiFormCell) {
                FieldDataProvider cdp = dataModel.getDataProvider(row, column, false);
                ((FieldGrid.FieldCellContainer) this.getCellRendererContainer()).setCell(row, column, cdp, cell.getField(), dataModel.getSlot(row, column), value);
                return ((MultiFormCell) cell).createRenderer(dataModel.provider);
            }
            // A field supplying its own renderer that returns null falls through to the shared
            // renderer.
            if (cell.getField() instanceof ReportGridEditorProvider) {
                FieldDataProvider cdp = dataModel.getDataProvider(row, column, false);
                FieldGrid.FieldCellContainer container = (FieldGrid.FieldCellContainer) this.getCellRendererContainer();
                container.setCell(row, column, cdp, cell.getField(), dataModel.getSlot(row, column), value);
                GridCellRenderer cellRenderer = cell.getField().createRenderer((FieldCellRendererContainer) container);
                if (cellRenderer != null) {
                    return cellRenderer;
                }
            } else if (cell.editable) {
                Field field = cell.getField();
                if (field != null && field.hasCellRenderer() && field.getProviderId() == 0
                        && field.isWritable((FieldSandbox) this.getSandbox(), (FieldDataProvider) this.getSandbox().getUserDataHolder(), (Slot) null, (FieldContext) null)) {
                    FieldGrid.FieldCellContainer container = (FieldGrid.FieldCellContainer) this.getCellRendererContainer();
                    // Bound to the sandbox's user data holder rather than the row provider,
                    // matching the provider id 0 and writability check above.
                    container.setCell(row, column, this.getSandbox().getUserDataHolder(), field, dataModel.getSlot(row, column), value);
                    GridCellRenderer cellRenderer = field.createRenderer((FieldCellRendererContainer) container);
                    if (cellRenderer != null) {
                        return cellRenderer;
                    }
                }
            }
        }
        // setRotated runs on every fallback, so the shared renderer never keeps a previous cell's
        // rotation.
        renderer.setRotated(isRotated);
        return renderer;
    }

    /** Expands the row's hidden details, if any (GridCellExpander). */
    @Override
    public boolean canExpandRow(final int viewRow, final int mapped) {
        return expandCell(viewRow, mapped);
    }

    @Override
    public boolean canCollapseRow(final int viewRow, final int mapped) {
        // Collapses and returns true only for an expandable row that is shown.
        return collapseCell(viewRow, mapped);
    }

    /** Report columns are never expanded or collapsed. */
    @Override
    public boolean canExpandColumn(final int col, final int mapped) {
        return false;
    }

    @Override
    public boolean canCollapseColumn(final int col, final int mapped) {
        return false;
    }

    /**
     * Expands only an expandable row that is currently hidden, refreshing the grid and returning
     * true when it did; the column is not used.
     */
    public boolean expandCell(final int row, final int column) {
        boolean changed = false;
        if (ReportFieldDataModel.getHelper(dataModel).isExpandable(row) && ReportFieldDataModel.getHelper(dataModel).isHiddenRow(row)) {
            ReportFieldDataModel.getHelper(dataModel).setRowHidden(row, false);
            this.refreshRange(-1, -1, -1, -1);
            changed = true;
        }
        return changed;
    }

    /**
     * Hides only an expandable row that is shown, refreshing and returning true when it did.
     */
    public boolean collapseCell(final int row, final int column) {
        boolean changed = false;
        if (ReportFieldDataModel.getHelper(dataModel).isExpandable(row) && !ReportFieldDataModel.getHelper(dataModel).isHiddenRow(row)) {
            ReportFieldDataModel.getHelper(dataModel).setRowHidden(row, true);
            this.refreshRange(-1, -1, -1, -1);
            changed = true;
        }
        return changed;
    }

    /**
     * True for an expandable row that is currently shown.
     */
    public boolean isCollapsibleCell(final int row, final int column) {
        boolean collapsible = false;
        if (ReportFieldDataModel.getHelper(dataModel).isExpandable(row) && !ReportFieldDataModel.getHelper(dataModel).isHiddenRow(row)) {
            collapsible = true;
        }
        return collapsible;
    }

    /**
     * True for any expandable row, whatever its hidden state.
     */
    public boolean isExpandableCell(final int row, final int column) {
        boolean expandable = false;
        if (ReportFieldDataModel.getHelper(dataModel).isExpandable(row)) {
            expandable = true;
        }
        return expandable;
    }

    /**
     * Record for one row produced by the report iterator: its line, block and parent header, group
     * counts, saved provider state and computed cell values.
     */
    public static class ReportRowData implements Externalizable  {
        public static final long serialVersionUID = 14083565677L;
        public short height = -1; //used for autosize mode.
        /**
         * Count of later rows grouped under this row during load; resolveRowIndex skips this many
         * extra rows when the row is hidden.
         */
        public int childCount;
        /**
         * Stored row index that the visible row at this record's position maps to, written by
         * resolveRowIndex when rows are collapsed.
         */
        public int startIndex;
        /**
         * 0 for a row starting a block in the visible walk, one more for each following row of the
         * same block.
         */
        public int repeatIndex;
        /**
         * Set to the build order during load and rewritten by resolveRowIndex to the visible
         * position.
         */
        public int rowIndex;
        public short level; //Hierarchy level of the associated block
        public short outlineLevel; // This is an outline level extracted from the provider
        public Block block;
        public Line line;
        public boolean hidden;
        public boolean summarized;
        /**
         * Header row above this one, set in load only when the header's line is this line's
         * previous line; onRowChanged shows it as the dynamic header.
         */
        public ReportRowData parent;
        /**
         * Range of a range-limited provider, used by getSlot to clip cell slots.
         */
        public Slot range;
        /**
         * Iterator current when the row was built; group iteration restarts a clone of it.
         */
        public ExtIterator iterator;
        /**
         * Provider snapshot taken after the row was built; selectRow restores it to reposition the
         * provider.
         */
        public Object cachedValue;
        /**
         * Holder obtained from the managed provider during load; kept after the managed provider
         * is cleared.
         */
        private FieldDataProviderProvider providerHolder;
        private MemoryManagedFieldDataProvider managedProvider;
        /**
         * Provider attached directly, preferred by getProvider and written by writeExternal when
         * present.
         */
        public FieldDataProvider provider;
        /**
         * Values for grid columns 1 and up at index column - 1, sized to the line's cell count on
         * the first store.
         */
        public Object[] cellValues;
        /**
         * Cells resolved from blank cells for this row, keyed by the blank base cell.
         */
        public HashMap cellCache;

        /**
         * Narrows to short, so values above 32767 wrap.
         */
        public void setHeight(final int value) {
            height = (short) value;
        }

        /**
         * Prefers the direct provider, then the managed provider, then the one from the holder;
         * null when none is set.
         */
        public FieldDataProvider getProvider() {
            if (provider != null) {
                return provider;
            }
            if (managedProvider != null) {
                return managedProvider;
            }
            if (providerHolder != null) {
                return providerHolder.getFieldDataProvider();
            }
            return null;
        }

        /**
         * Column 0 is always the empty string; for a line with 3 cells and no values, column 2
         * gives null and column 5 gives the empty string.
         */
        public Object getCellValue(final int col) {
            if (col == 0) {
                return "";
            }
            if (cellValues != null && (col - 1) < cellValues.length) {
                return cellValues[col - 1];
            }
            if (col > line.getCells().getItems().size()) {
                return "";
            }
            return null;
        }

        /**
         * Ignores column 0 and below; the array is allocated on the first store with one slot per
         * line cell.
         */
        public void setCellValue(final int col, final Object value) {
            if (col <= 0) {
                return;
            }
            if (cellValues == null) {
                cellValues = new Object[line.getCells().getItems().size()];
            }
            if (col - 1 < cellValues.length) {
                cellValues[col - 1] = value;
            } else {
                // Columns beyond the line's cells are reported and the value dropped.
                Verify.check(false, "Trying to put data in to a column we don't have: " + Integer.toString(line.getCells().getItems().size()) + "vs." + Integer.toString(col));
            }
        }

        /**
         * A blank cell is resolved once against the row's provider and block, cached and reused;
         * other cells pass through.
         */
        public Cell resolveCell(final Cell base, final ReportFieldDataModel model) {
            if (base.isBlank()) {
                Cell cell = null;
                if (cellCache == null) {
                    cellCache = new HashMap();
                } else {
                    cell = (Cell) cellCache.get(base);
                }
                if (cell == null) {
                    cell = base.resolveGridCell(model.getSandbox(), this.getProvider(), model, line.getBlock());
                    cellCache.put(base, cell);

                }
                return cell;
            }
            return base;
        }

        @Override
        public void writeExternal(final ObjectOutput out) throws IOException {
            // Version 2 is written when a direct provider is attached so readExternal knows to
            // read it, otherwise 1; the range, iterator, snapshot and provider holders are not
            // written.
            out.writeInt(provider != null ? 2 : 1); //version
            out.writeShort(height);
            out.writeInt(childCount);
            out.writeInt(startIndex);
            out.writeInt(repeatIndex);
            out.writeInt(rowIndex);
            out.writeShort(level);
            out.writeShort(outlineLevel);
            out.writeBoolean(hidden);
            out.writeBoolean(summarized);
            out.writeObject(block);
            out.writeObject(line);
            out.writeObject(parent);
            out.writeObject(cellValues);
            out.writeObject(cellCache);
            if (provider != null) {
                out.writeObject(provider);
            }
        }

        @Override
        public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
            // Version 0 stored height and level as ints and had no outline level; later versions
            // use shorts.
            int version = in.readInt();
            if (version == 0) {
                height = (short) in.readInt();

            } else {
                height = in.readShort();
            }

            childCount = in.readInt();
            startIndex = in.readInt();
            repeatIndex = in.readInt();
            rowIndex = in.readInt();
            if (version == 0) {
                level = (short) in.readInt();
                outlineLevel = 0; // take it to be 0 (no outline)
            } else {
                level = in.readShort();
                outlineLevel = in.readShort();
            }
            hidden = in.readBoolean();
            summarized = in.readBoolean();
            block = (Block) in.readObject();
            line = (Line) in.readObject();
            parent = (ReportRowData) in.readObject();
            cellValues = (Object[]) in.readObject();
            // Each value moves down one slot: [a, b, c] becomes [b, c, c], the last slot keeping
            // its old value.
            if (version == 0 && cellValues != null) {
                // make up for the shifted cell values array of the old format
                for (int j = 1; j < cellValues.length; j++) {
                    cellValues[j - 1] = cellValues[j];
                }
            }
            cellCache = (HashMap) in.readObject();
            // The direct provider is read only for version 2 and above, matching writeExternal.
            if (version > 1) {
                this.provider = (FieldDataProvider) in.readObject();
            }
        }

        /**
         * Rebinds each stored FieldData to the sandbox and gives it its cell's format, using the
         * cached resolved cell for a blank cell.
         */
        public void bindSandbox(final Sandbox s) {
            if (cellValues != null) {
                for (int i = 0; i < cellValues.length; i++) {
                    if (cellValues[i] instanceof FieldData) {
                        ((FieldData) cellValues[i]).bindTo(s);
                        if (i < line.getCells().getItems().size() && i >= 0) {
                            Cell cell = (Cell) line.getCells().getItems().get(i);
                            if (cell.isBlank()) {
                                Cell cached = (Cell) cellCache.get(cell);
                                if (cached != null) {
                                    cell = cached;
                                }
                            }
                            FieldFormat fmt = cell.getFormatFor(s);
                            // The format is applied only when it is null or accepts the stored
                            // value.
                            if (fmt == null || fmt.accepts((FieldData) cellValues[i])) {
                                ((FieldData) cellValues[i]).setFormat(fmt);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Static accessors give the helper access to the private provider fields; the setters
         * return what they store.
         */
        public static MemoryManagedFieldDataProvider setManagedProvider(final ReportRowData data, final MemoryManagedFieldDataProvider managedProvider) {
            data.managedProvider = managedProvider;
            return managedProvider;
        }

        public static FieldDataProviderProvider setProviderHolder(final ReportRowData data, final FieldDataProviderProvider providerHolder) {
            data.providerHolder = providerHolder;
            return providerHolder;
        }

        public static MemoryManagedFieldDataProvider getManagedProvider(final ReportRowData data) {
            return data.managedProvider;
        }

        public static FieldDataProviderProvider getProviderHolder(final ReportRowData data) {
            return data.providerHolder;
        }

    }

    /**
     * Tracks the last row seen at a grouping level.
     */
    private static class SubRower {
        /**
         * Level id last seen at this depth; a different id starts a new group.
         */
        public long marker;
        /**
         * Current group head, whose childCount grows for each row in the group.
         */
        public ReportRowData lastRow;
    }

    /**
     * Holds the rows built for the report and positions the shared provider on one row at a time;
     * it also serves as the grid's cell value cache keyed by Point and as the group-by source
     * while loading.
     */
    public static class ReportModelHelper implements FieldIteratorProvider.GroupByIteratorProvider, FieldGridDataModel.FieldDataCache, Externalizable {

		public static final long serialVersionUID = -4822830648754102947L;
		/**
		 * Rows in build order; visible rows map onto them through resolveRowIndex.
		 */
		private Vector rows = new Vector();
        /**
         * Index into rows of the selected row; -1 before any selection.
         */
        public int currentIndex = -1;
        /**
         * Highest visible row mapped so far in the collapsed walk; lowering it makes the walk
         * resume from there.
         */
        public int visibleRowIndex = 0;
        public FieldIteratorProvider provider;
        /**
         * While true, every stored row is visible and maps to itself.
         */
        public boolean expandAll = true;
        /**
         * Live report iterator, set only while load runs.
         */
        public ReportIterator iterator;

        /**
         * Copied from the report's dpi; line heights in inches are multiplied by it, so 0.25 at 72
         * gives 18.
         */
        public int pointsPerInch = 72;

        /**
         * Clears the rows allowing any resources to be freed.
         */
        public void release() {
            // The helper can be reloaded, but selecting a row needs a provider again.
            rows.clear();
            provider = null;
        }



        public ReportModelHelper() {
        }

        @Override
        public void writeExternal(final ObjectOutput out) throws IOException {
            // Version 0; the provider and iterator are not written.
            out.writeInt(0);
            out.writeInt(currentIndex);
            out.writeInt(visibleRowIndex);
            out.writeBoolean(expandAll);
            out.writeObject(rows);
        }

        @Override
        public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
            // The version number is read and not checked.
            in.readInt();
            currentIndex = in.readInt();
            visibleRowIndex = in.readInt();
            expandAll = in.readBoolean();
            rows = (Vector) in.readObject();
        }

        /**
         * Rebinds every stored row's values to the sandbox, as done after restoring saved state.
         */
        public void bindSandbox(final Sandbox s) {
            Iterator it = rows.iterator();
            while (it.hasNext()) {
                ReportRowData rd = (ReportRowData) it.next();
                rd.bindSandbox(s);
            }

        }

        /**
         * Walks the report once, adding a row record per iterator step, linking headers and group
         * heads, snapshotting provider state and computing every cell value.
         */
        public void load(final Report report, final FieldIteratorProvider d, final FieldGridDataModel model) {
            this.pointsPerInch = report.dpi;
            if (model != null) {
                // expandAll stays on while loading, so selecting a row maps it straight to its
                // stored index; it is turned off at the end.
                expandAll = true;
                model.setDataCache(this);
            }
            // Delta user data captured before the walk; snapshots below are taken from it.
            UserDataBlock.WithDelta wd = d.getSandbox().getUserDataHolder().getDeltaUserData();
            provider = d;
            try {
                Vector subrowers = new Vector();
                Vector grandParents = new Vector();
                // The iterator starts before the provider's context and group-by point at it.
                iterator = new ReportIterator(report, d);
                int rowIndex = 0;
                iterator.start();
                // While loading, the provider's context and group-by point at this helper and the
                // live iterator, so iterateGroup answers from the iterator.
                d.contextValue = this;
                d.groupBy = iterator;

                while (iterator.hasNext()) {
                    final ReportRowData rd = new ReportRowData();
                    // The record is added before it is filled, so the failure paths can remove it
                    // as the last row.
                    rows.add(rd);
                    final Line line = iterator.getCurrentLine();
                    // Only steps with a level and a line are filled; others keep defaults apart
                    // from their snapshot.
                    if ((iterator.getLevelIndex() > -1) && (line != null)) {
                        rd.line = line;
                        // A row starts hidden when its line is group-expanded and cumulative and
                        // the provider is not active.
                        rd.hidden = rd.line.isGroupExpanded() && rd.line.isCumulative() && !d.active;
                        rd.block = iterator.getPagedBlock();
                        rd.iterator = iterator.currentIterator();
                        d.setSchedule(line.workSchedule);
                        // rowIndex counts filled rows only.
                        rd.rowIndex = rowIndex++;

                        //This is the hierarchy level of the Block
                    	rd.level = (short) line.getBlock().hierarchyLevel;

                        //Remember the first row built for this line.
                        if (line.cachedValue == null) {
                            line.cachedValue = rd;
                        }

                        //Figure out what our current header is/should be
                        int levelIndex = iterator.getLevelIndex();

                        //Track the header rows per level to build the parent structure
                        if (levelIndex >= grandParents.size()) {
                            // The header slots grow to cover the current level.
                            grandParents.setSize(levelIndex + 1);
                        }
                        // A non-header row clears its own level's header and looks upward for the
                        // nearest pending header, taking it as parent only when that header's line
                        // is this line's previous line.
                        if (!line.isHeader()) {
                            //Clear the header for our level
                            grandParents.set(levelIndex, null);

                            for (; levelIndex > 0; levelIndex--) {
                                ReportRowData parent = (ReportRowData) grandParents.get(levelIndex - 1);
                                if (parent != null) {
                                    if (line.findPreviousLine(true) == parent.line) {
                                        rd.parent = parent;
                                    }
                                    break;
                                }
                                // The upward walk past an empty level continues only while the
                                // block is first in its block.
                                if (!line.getBlock().isFirstInBlock()) {
                                    break;
                                }
                            }
                        } else {
                            // A header row becomes the pending header for its level.
                            grandParents.set(levelIndex, rd);
                        }

                        // Group-expanded lines, a block's first line and footers always start a
                        // new group run.
                        boolean isNewMarker = rd.line.isGroupExpanded() || (rd.line.getBlock().firstLine == rd.line) || rd.line.isFooter();
                        Object cdp = iterator.peek();
                        // A range-limited provider is unwrapped and its range kept on the row.
                        if (cdp instanceof Field.RangeLimitedFDP) {
                            ReportRowData.setManagedProvider(rd, (MemoryManagedFieldDataProvider) ((Field.RangeLimitedFDP) cdp).getProvider());
                            rd.range = ((Field.RangeLimitedFDP) cdp).intersect(null);
                        } else {
                            ReportRowData.setManagedProvider(rd, (MemoryManagedFieldDataProvider) cdp);
                        }
                        MemoryManagedFieldDataProvider mfdp = ReportRowData.getManagedProvider(rd);
                        // The holder outlives the managed provider, which is cleared at the end of
                        // this step.
                        ReportRowData.setProviderHolder(rd, mfdp.getFDPHolder(d.getSandbox()));

                        //Handle page breaks.
                        if (line != null && line.pageBreak) {
                            // A page-break line marks the row summarized when the line repeats or
                            // this is not its first row, and only if the page-break filter, when
                            // set, is true for the row.
                            if (line.repeated || line.cachedValue != rd) {
                                if (line.getPageBreakFilter() == null || isFieldTrue(model.getSandbox(), line.getPageBreakFilter(), ReportRowData.getManagedProvider(rd), line.getBlock().getDateSlot())) {
                                    rd.summarized = true;
                                }
                            }
                        }

                        // From the row's level up to 0, each SubRower tracks a group run: a new
                        // group or changed level id resets the head, otherwise the current head
                        // gains a child.
                        for (int relDepth = iterator.getLevelIndex(); relDepth >= 0; relDepth--) {
                            final SubRower rower = getSubRower(relDepth, subrowers);

                            //Invalidate for if group changes
                            if (!isNewMarker && (rower != null) && (rower.lastRow != null) &&
                                (relDepth == iterator.getLevelIndex()) &&
                                (rower.marker == iterator.getLevelId(relDepth)) &&
                                !(ReportRowData.getProviderHolder(rower.lastRow).equals(ReportRowData.getProviderHolder(rd)))) {
                                // At the row's own depth, a changed provider holder under the same
                                // level id also starts a new group.
                                isNewMarker = true;
                            }

                            if (isNewMarker || (rower.marker != iterator.getLevelId(relDepth))) {
                                rower.lastRow = null;
                                rower.marker = iterator.getLevelId(relDepth);
                                isNewMarker = false;
                            } else if (rower.lastRow != null) {
                                // Counts this row under the current group head of this depth.
                                rower.lastRow.childCount++;
                            }

                        }

                        //Map the relids that may indicate a new value as subrowers
                        if ((rd.line.isGroupExpanded() || (rd.line.getBlock().firstLine == rd.line))) {
                            // Group-expanded lines and a block's first line become the head that
                            // later rows count into.
                            final SubRower rower = getSubRower(iterator.getLevelIndex(), subrowers);
                            rower.lastRow = rd;
                        }

                    }
                    //Stop if the report thread was interrupted, dropping the incomplete row.
                    if (Thread.currentThread().isInterrupted()) {
                        // The interrupted step's record is dropped, leaving the rows built so far.
                        rows.remove(rows.size() - 1);
                        break;
                    }

                    // Delta user data is refetched only when the user data block changed; the
                    // snapshot stored on the row is what selectRow restores.
                    if (d.getSandbox().getUserDataHolder().getUserDataBlock().isChanged()) {
                        wd = d.getSandbox().getUserDataHolder().getDeltaUserData();
                    }
                    rd.cachedValue = d.snapshotState(wd.resolve());

                    if (model instanceof ReportFieldDataModel && rd.line != null) {
                        final ReportFieldDataModel rfdm = (ReportFieldDataModel) model;
                        //Force load of the data, formatting depends on attributes
                        //per cell.
                        currentIndex = rd.rowIndex;
                        // Each cell value is computed now with the row selected; an OutlineNode
                        // provider whose type the block uses also sets the row's outline level.
                        for (int i = 0; i < rd.line.getCells().size(); i++) {
                            if (ReportRowData.getManagedProvider(rd) instanceof OutlineNode &&
                               rd.line.getBlock().usesType(ReportRowData.getManagedProvider(rd).getFieldDataProviderId())) {
                                rd.outlineLevel = (short) ((OutlineNode) ReportRowData.getManagedProvider(rd)).getOutlineLevel();
                            }

                            // Grid columns start at 1, hence i + 1.
                            rfdm.getCellValue(currentIndex, i + 1);
                        }
                    }
                    // The managed provider is cleared once the row is done; the holder remains.
                    ReportRowData.setManagedProvider(rd, null);
                    iterator.next();
                }

                subrowers.clear();
                subrowers = null;

                grandParents.clear();
                grandParents = null;
            } catch (Throwable t) {
                //remove the last row as we probably failed on that one
                if (!rows.isEmpty()) {
                    rows.remove(rows.size() - 1);
                }
                //If one special field throws an exception we should not fail
                //to report the others.
                if (!Util.isReleaseBuild()) {
                    // Outside release builds the failure is thrown on; in release builds it is
                    // reported and the rows built so far are kept.
                    throw new RuntimeException(ReportGrid.resourceBundle.getString("Failed_to_process_all_report"), t);
                } else {
                    ErrorProcessing.reportWithContext(t, ReportGrid.resourceBundle.getString("Failed_to_process_all_report"));
                    //Don't throw, we can still report
                }
            } finally {
                // Cleared on every exit, so iterateGroup then uses the rows' saved iterators.
                iterator = null;
            }
            // An empty report still gets a placeholder row with an empty line and block, so row 0
            // can be selected.
            if (rows.size() == 0) {
                ReportRowData rd = new ReportRowData();
                rd.line = new Line(0);
                Block blk = new Block();
                blk.setCachedFormat(new BlockFormatInfo());
                rd.line.setBlock(blk);
                rd.cachedValue = null;

                rows.add(rd);
            }

            // Switches expandAll off, which also resets the visible-row walk.
            setExpandAll(false);

        }

        /**
         * Update the expand/collapse wrt to all rows
         * @param value
         */
        public void setExpandAll(final boolean value) {
            // Any call resets the visible-row walk to start over.
            this.expandAll = value;
            visibleRowIndex = 0;
        }

        /**
         * Gets the subrower for the level, creating it if needed.
         */
        private SubRower getSubRower(final int levelIndex, final Vector subrowers) {
            // Creates the SubRower for a level on first use, growing the vector as needed, so the
            // result is never null.
            SubRower rower = null;
            if (levelIndex < subrowers.size()) {
                rower = (SubRower) subrowers.get(levelIndex);
            } else {
                subrowers.setSize(levelIndex + 1);
            }
            if (rower == null) {
                rower = new SubRower();
                subrowers.set(levelIndex, rower);
            }
            return rower;
        }

        /**
         * Null for steps that had no level or line.
         */
        public Block getBlock() {
            return this.getCurrentRow().block;
        }

        /**
         * Tells whether or not the line is a repeatable page break
         * @return
         */
        public boolean isSummarized() {
            // True for page-break rows marked in load.
            ReportRowData rd = this.getCurrentRow();
            return rd.summarized;
        }

        /**
         * Checks to see if a field is true in the specified context
         */
        public static boolean isFieldTrue(final Sandbox s, final Field pageBreakFilter, final FieldDataProvider ectx, final Slot slot) {
            // Evaluates the filter forced for the provider and slot; only a boolean true gives
            // true, and a data error counts as false.
            try {
                ExtIterator iterator = null;
                // A filter with provider id 2 on a provider of id 2 is evaluated over that
                // provider's summary iterator.
                if (pageBreakFilter.getProviderId() == 2 && (ectx != null && ectx.getFieldDataProviderId() == 2)) {
                    iterator = ectx.getSummaryIterator();
                }
                FieldData fd = pageBreakFilter.getDataForced(s, ectx, slot, iterator, null);
                if (fd instanceof FieldBooleanData) {
                    if (((FieldBooleanData) fd).getValue()) {
                        return true;
                    }
                    return false;
                }
            } catch (FieldGetDataException fgde) {
                return false;
            }
            return false;
        }

        /**
         * Returns the index for the repeating row
         * @return the repeat index
         */
        public int getRepeatIndex() {
            return this.getCurrentRow().repeatIndex;
        }

        /**
         * Returns the group iterator for the specified level of the current row.
         */
        @Override
        public ExtIterator iterateGroup(final int level) {
            // While loading, the live iterator answers; afterwards the row's saved iterator is
            // cloned and restarted.
            if (iterator != null) {
                return iterator.iterateGroup(level);
            }
            if (currentIndex < rows.size()) {
                final ExtIterator itr = this.getCurrentRow().iterator;
                if (itr != null) {
                    // The clone is returned for the block's loop level, wrapped in a nested
                    // iterator for any other nonzero level, and level 0 gives null.
                    ExtIterator results = (ExtIterator) itr.clone();
                    results.start();
                    if (this.getLineBlock().getLoopLevel() == level) {
                        return results;
                    } else if (level != 0) {
                        return new BasicNestedIterator(results, provider.summaryGroupProvider(level, this.getLineBlock()));
                    } else {
                        return null;
                    }
                }
            }
            return null;
        }

        /**
         * Gets an iterator for the specified field/level/provider.
         */
        public ExtIterator getIterator(final int level, final Field field, final FieldDataProvider topQueryCDP) {
            //Don't use an iterator on constant fields; their value should be the same in all rows.
            if (field instanceof ConstantField) {
                return null;
            }

            // On a grouped block, fields other than the group field iterate the row's group as
            // iterateGroup does.
            if (getLineBlock().hasGroupField()) {
                if (getLineBlock().getGroupField() != field) {
                    final ExtIterator itr = this.getCurrentRow().iterator;
                    if (itr != null) {
                        ExtIterator results = (ExtIterator) itr.clone();
                        results.start();
                        if (this.getLineBlock().getLoopLevel() == level) {
                            return results;
                        } else if (level != 0) {
                            return new BasicNestedIterator(results, provider.summaryGroupProvider(level, this.getLineBlock()));
                        } else {
                            return null;
                        }
                    }
                } else {
                    // The group field itself sees only the first object of the row's iterator.
                    final ExtIterator itr = this.getCurrentRow().iterator;
                    if (itr != null) {
                        itr.start(); //Just in case.
                        return new OneObjectExtIterator(itr.next());
                    }
                }
            }
            //If top query is a global context we should operate in global context only and treat as a constant.
            if (field != null && field.getProviderId() == 0) {
                return null;
            }
            // Any other field gets an iterator built by the provider for the top query provider,
            // level and block.
            return provider.buildIterator(topQueryCDP, level, this.getLineBlock());
        }

        /**
         * Selects the current row for rendering/size
         * @param row
         * @return
         */
        public ReportModelHelper selectRow(final int row) {
            // Skips the restore when already on this row and the provider's context and group-by
            // still point here; otherwise restores the row's snapshot.
            int camRow = resolveRowIndex(row); //Resolve compressed row data.
            if (!(camRow == currentIndex && provider.groupBy == iterator && provider.contextValue == this)) {
                currentIndex = camRow;
                final ReportRowData rd = (ReportRowData) rows.get(currentIndex);
                // Blocks are shared by rows, so the block's hierarchy level is set from the
                // selected row.
                rd.line.getBlock().hierarchyLevel = rd.level;
                if (rd.cachedValue != null) {
                    provider.restoreSnapshot(rd.cachedValue);
                }
            }
            provider.contextValue = this;
            provider.groupBy = iterator;
            return this;
        }

        /**
         * Maps a visible row to a stored row index; rows past the end clamp to the last stored
         * row, and with no rows the result is -1.
         */
        private int resolveRowIndex(final int row) {
            //Always bound to size
            int camRow = row;
            if (camRow > (rows.size() - 1)) {
                if (rows.size() == 0) {
                    return -1;
                }
                camRow = rows.size() - 1;

            }

            //Compute expand all if necessary
            if (expandAll) {
                // With expandAll every row maps to itself.
                visibleRowIndex = camRow;
                return camRow;
            } else {
                // Visible rows beyond the walk so far are mapped by stepping forward from
                // visibleRowIndex.
                if (camRow > visibleRowIndex) {
                    ReportRowData rd = (ReportRowData) rows.get(visibleRowIndex);
                    int index = rd.startIndex;

                    while ((visibleRowIndex < camRow) && (index < rows.size())) {
                        final ReportRowData parent = (ReportRowData) rows.get(index);
                        // A hidden row skips its children: with rows 0 to 4 and row 1 hidden with
                        // 2 children, visible 0 maps to 0, 1 to 1 and 2 to 1 + 2 + 1 = 4.
                        if (parent.hidden) {
                            index = index + parent.childCount + 1;
                        } else {
                            index++;
                        }
                        if (index >= rows.size()) {
                            break;
                        }
                        // The stored index lands on the record at the visible position, as its
                        // startIndex.
                        rd = (ReportRowData) rows.get(++visibleRowIndex);
                        rd.startIndex = index;

                        final int repeat = parent.repeatIndex;
                        final Block b = parent.block;
                        final ReportRowData child = (ReportRowData) rows.get(index);
                        // The child's repeat index continues the parent's when both share a block
                        // and restarts at 0 otherwise.
                        if (child.block == b) {
                            child.repeatIndex = repeat + 1;
                        } else {
                            child.repeatIndex = 0;
                        }
                        child.rowIndex = visibleRowIndex;
                    }
                    // If the rows run out first, the last reached visible row's index is returned.
                    return rd.startIndex;
                } else {
                    // Rows already walked reuse the startIndex recorded for them.
                    return ((ReportRowData) rows.get(camRow)).startIndex;
                }
            }

        }

        /**
         * Returns the row data for the specified visible row
         * @return
         */
        public ReportRowData getRow(final int row) {
            // A row at or past the stored count gives null; otherwise it resolves through the
            // visible mapping without selecting the row or restoring state.
            return row < rows.size() ? (ReportRowData) rows.get(resolveRowIndex(row)) : null;
        }


        /**
         * Needs a selected row; currentIndex is -1 until selectRow runs.
         */
        public ReportRowData getCurrentRow() {
            return (ReportRowData) rows.get(currentIndex);
        }
        /**
         * Reads by line cell index, without spans; blank cells come back resolved for the row.
         */
        public Cell getCell(final int column, final ReportFieldDataModel model) {
            final ReportRowData rd = this.getCurrentRow();
            Vector cells = rd.line.getCells().getItems();
            if (column < cells.size()) {
                return rd.resolveCell((Cell) cells.elementAt(column), model);
            }
            return null;
        }

        //Return the cell at the specified column honoring spans.
        public Cell getCellAtColumn(final int col, final ReportFieldDataModel model) {
            final ReportRowData rd = this.getCurrentRow();
            Vector cells = rd.line.getCells().getItems();
            int position = 0;
            for (int i = 0; i < cells.size(); i++) {
                Cell cell = (Cell) cells.elementAt(i);
                int span = cell.getSpan();
                // A cell without a positive span counts as 1, except the last, which fills out to
                // the report width.
                if (span <= 0) {
                    if (i == cells.size() - 1) {
                        if (rd.line.getColumnCount() < model.getNumColumns()) {
                            span = model.getNumColumns() - rd.line.getColumnCount() + 1;
                        } else {
                            span = 1;
                        }
                    } else {
                        span = 1;
                    }
                }
                // With spans 2 and 1 and col 2, the first cell covers 0 to 1 and the second covers
                // 2, so the second is returned.
                if (position + span - 1 >= col) {
                    return rd.resolveCell(cell, model);
                }
                position += span;
            }
            return null;
        }

        /**
         * Resolving Integer.MAX_VALUE clamps to the last stored row and walks the visible mapping
         * to its end, leaving visibleRowIndex at the last visible row; -1 only when there are no
         * rows.
         */
        public int getLastRowIndex() {
            int last = resolveRowIndex(Integer.MAX_VALUE);
            if (last < 0) {
                return -1;
            } else {
                return visibleRowIndex;
            }
        }

        public FieldDataProvider getProvider() {
            return this.getCurrentRow().getProvider();
        }

        /**
         * Returns the current line
         * @return
         */
        public Line getLine() {
            return this.getCurrentRow().line;
        }

        /**
         * Gets the block associated with this report row
         * @return
         */
        public Block getLineBlock() {
            // The block of the selected row's line.
            return this.getLine().getBlock();
        }

        //Iterate through and set the hidden flag so that all rows are hidden/shown.
        public void setHiddenAll(final boolean value) {
            // Rows without children are skipped; any change resets the visible walk to start over.
            for (int i = rows.size() - 1; i >= 0; i--) {
                ReportRowData rd = (ReportRowData) rows.get(i);
                if (rd.childCount == 0) {
                    continue;
                }
                if (rd.hidden != value) {
                    rd.hidden = value;
                    visibleRowIndex = 0;
                }
            }
        }

        /**
         * Resets the walk to one row before the change, so toggling row 5 resumes from row 4 and
         * row 0 resumes from 0.
         */
        public void setRowHidden(final int row, final boolean hidden) {
            final ReportRowData rd = this.getRow(row);
            if (rd.hidden != hidden) {
                rd.hidden = hidden;
                visibleRowIndex = Math.max(0, row - 1);
            }
        }

        /**
         * Always false while expandAll is on.
         */
        public boolean isHiddenRow(final int row) {
            return !expandAll && this.getRow(row).hidden;
        }

        public boolean isExpandable(final int row) {
            final ReportRowData rd = this.getRow(row);
            final Line line = rd.line;
            boolean expandable = false;
            // A block's first line is expandable when it has children; a group-expanded line also
            // when expandAll is on.
            if (line.getBlock().firstLine == line) {
                expandable = rd.childCount != 0;
            }
            if (!expandable && line.isGroupExpanded()) {
                expandable = (rd.childCount != 0) || expandAll;
            }
            return expandable;
        }


        /**
         * Row -1 gives 0 and a row past the end 5; a line with a height gives that height times
         * pointsPerInch, otherwise the stored height, -1 when unset.
         */
        public int getRowHeight(final int row) {
            if (row == -1) {
                return 0;
            }
            final ReportRowData rd = this.getRow(row);
            if (rd == null) {
                return 5;
            } else {
                if (rd.line != null) {
                    double h = rd.line.getHeight();
                    if (h >= 0) {
                        return (int) (h * pointsPerInch);
                    }
                }
                return rd.height;
            }
        }

        public void setRowHeight(final int row, final int height) {
            ReportRowData rd = this.getRow(row);
            if (rd != null) {
                rd.setHeight(height);
            }
        }

        /**
         * False only for -1.
         */
        public boolean isValidIndex(final int row) {
            return row != -1;
        }

        /**
         * Keys are Points from lookup, x the row and y the grid column; values land in that row's
         * cellValues.
         */
        @Override
        public void store(final Object key, final Object value) {
            Point pt = (Point) key;
            final ReportRowData rowData = this.getRow(pt.x);
            if (rowData != null) {
                rowData.setCellValue(pt.y, value);
            }
        }

        /**
         * Returns null for rows past the end, and otherwise the row's stored value or placeholder
         * for the column.
         */
        @Override
        public Object fetch(final Object key) {
            Point pt = (Point) key;
            final ReportRowData rowData = this.getRow(pt.x);
            if (rowData != null) {
                return rowData.getCellValue(pt.y);
            } else {
                return null;
            }
        }

        /**
         * Does nothing; cached values live on the rows and go with them on release or a new
         * helper.
         */
        @Override
        public void clear() {
        }

        /**
         * Builds the key used by store and fetch.
         */
        @Override
        public Object lookup(final int row, final int col) {
            return new Point(row, col);
        }

        /**
         * Static accessors used by onRowChanged to check that a header index maps back to its
         * header row.
         */
        public static int resolveRowFor(final ReportModelHelper helper, final int row) {
            return helper.resolveRowIndex(row);
        }

        public static Vector getRows(final ReportModelHelper helper) {
            return helper.rows;
        }

    }

    /**
     * A click on a cell inside a report panel runs its command list, shows the text of a field
     * with flag 256, or links a writable LinkToTabProvider field to a tab.
     */
    @Override
    public void mouseClicked(final MouseEvent e) {
        //Save the state, restore with anonymous snapshot.
        UserDataBlock state = this.getSandbox().getUserDataHolder().getUserDataBlock();
        // Exceptions are reported, not thrown, and the user data block is restored in finally
        // whatever happens.
        try {
            Point pt = new Point(e.getX(), e.getY());
            int row = this.rowAt(pt);
            int col = this.columnAt(pt);
            // loadCell selects the row, restoring its snapshot into the user data.
            Cell cell = dataModel.loadCell(row, col);
            //Only clear if state changed otherwise the point of
            //a rewind seeking user data is lost.
            if (state != this.getSandbox().getUserDataHolder().getUserDataBlock()) {
                this.getSandbox().getUserDataHolder().disableDelta();
            }
            Container parent = this.getParent();
            if (cell != null && (parent instanceof MasterReport.ReportPanel)) {
                // A command list wins over the field behaviours below.
                if (cell.getCommandList() != null && cell.getCommandList().size() > 0) {
                    FieldDataProvider cdp = dataModel.getDataProvider(row, col, false);
                    Slot slot = dataModel.getSlot(row, col);
                    // The span start column is passed as the event's update mode; 36 and 128L are
                    // passed through unchanged.
                    Util.getSandbox().getEventBus().dispatch(new ReportContextCommandListEventObject(36, this.getSandbox(), cdp,
                                    cell, 128L, slot, dataModel.getSpanStart(row, col)));
                    //After executing the command clear any changes to the user data.
                    this.getSandbox().getUserDataHolder().setUserDataBlock(this.getSandbox(), state);
                    // The panel navigates by the provider's id, else the field's provider id, else
                    // the cell's field id.
                    int dp;
                    if (cdp != null) {
                        dp = cdp.getFieldDataProviderId();
                    } else if (cell.getField() != null) {
                        dp = cell.getField().getProviderId();
                    } else {
                        dp = cell.fieldId;
                    }
                    ((MasterReport.ReportPanel) parent).navigateTo(dp, this);

                } else if (cell.getField() != null && cell.getField().hasFlags(256) && !cell.editable) {
                    // The value is read at the span start column, so a spanning cell reads its own
                    // value.
                    Object value = dataModel.getCellValue(row, dataModel.getSpanStart(row, col));
                    if (value != null && value.toString().length() > 0) {
                        URLCellEditor.showText(value.toString());
                    }
                } else if (cell.getField() instanceof LinkToTabProvider) {
                    // The field links to a tab only when it is writable for the row's provider and
                    // slot.
                    Field f = cell.getField();
                    Slot slot = dataModel.getSlot(row, col);
                    FieldDataProvider cdp = dataModel.getDataProvider(row, col, false);
                    if (f.isWritable(this.getSandbox(), cdp, slot, null)) {
                        ((LinkToTabProvider) f).linkToTab(cdp);
                    }
                }
            }
        } catch (Throwable justLog) {

            // Reported with context instead of propagating to the event thread.
            ErrorProcessing.reportWithContext(justLog, "Exception caught in ReportGrid.mouseClicked");
        } finally {
            this.getSandbox().getUserDataHolder().setUserDataBlock(this.getSandbox(), state);
        }
    }

    /**
    * Class for a context update event
    */
    static class ReportContextCommandListEventObject extends ContextCommandListEventObject implements FieldUpdater.FieldUpdateContextProvider {
       /**
        * Different modes for updating a context
        */
       public int updateMode;

       /**
        * Constructor for ReportContextCommandListEventObject
        * @param eventId
        * @param sandbox
        * @param cdp
        * @param clp
        * @param contextType
        * @param slot
        */
       public ReportContextCommandListEventObject(int eventId, Sandbox sandbox, FieldDataProvider cdp, WFActionCmdInfo.CommandListProvider clp, long contextType, Slot slot, int updateMode) {
           super(eventId, sandbox, cdp, clp, contextType, slot);
           // Mode handed on to snapshot contexts by createContext.
           this.updateMode = updateMode;
       }

       /**
        * Creates the content to be applied before running the command
        *
        * @param parent the commander
        * @param cdp the context data provider, may be any type including the field data holder
        * @param slot the slot to use during execution
        *
        * @return a context
        */
       @Override
       public FieldUpdater.Context createContext(FieldDataProvider parent, FieldDataProvider cdp, Slot slot) {
           // Snapshot parents get a SnapshotContext carrying the update mode; other parents get a
           // FieldUpdaterContext built from the parent alone.
           if (parent instanceof FieldUpdater.SnapshotFDP) {
               return new FieldUpdater.SnapshotContext(parent, cdp, slot, this.updateMode);
           } else {
               return new FieldUpdater.FieldUpdaterContext(parent);
           }
       }
   }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseEntered(MouseEvent e) {

    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseExited(MouseEvent e) {

    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    @Override
    public void mousePressed(MouseEvent e) {

    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseReleased(MouseEvent e) {

    }

    /**
     * Tooltip order: the command list name, launch text for a flag 256 field with a value, the
     * formatted slot of a calculated field's resolved provider, or the value's text; blank results
     * give null.
     */
    @Override
    public String getHeaderToolTipText(int row, int column) {
        //Save the state, restore with anonymous snapshot.
        final Object state = captureUserDataBlock();
        try {
            // loadCell moves the user data to the row, which is why the block captured first is
            // restored in finally.
            Cell cell = dataModel.loadCell(row, column);
            String tooltip = null;
            if (cell != null) {
                if (cell.getCommandList() != null && cell.getCommandList().size() > 0) {
                    tooltip = cell.getCommandList().getName();
                } else if (cell.getField() != null) {
                    Field f = cell.getField();

                    if (f.hasFlags(256)) {
                        Object value = dataModel.getCellValue(row, dataModel.getSpanStart(row, column));
                       if (value != null && value.toString().length() > 0) {
                           tooltip = MessageFormat.format(resourceBundle.getString("Launch_0_"), value);
                       }
                    }
                    else {
                        if (f.isCalculated()) {
                            FieldDataProvider dp = dataModel.getDataProvider(row, column, false);
                            // The provider is converted to the calculated field's provider id
                            // before formatting.
                            FieldDataProvider cdp = FieldIteratorProvider.resolveFieldDataProvider(getSandbox(), dp, f.getProviderId());
                            if (cdp != null) {
                                tooltip = f.formatSlot(cdp, null);
                            }
                        } else {
                            Object value = dataModel.getCellValue(row, dataModel.getSpanStart(row, column));
                            if (value != null) {
                                tooltip =  value.toString();
                            }
                        }
                    }

                }
            }
            // Whitespace-only text counts as no tooltip.
            if (tooltip != null && tooltip.trim().length() > 0) {
                return tooltip;
            }
            return null;
        } finally {
            this.restoreUserDataBlock(state);
        }
    }

    /**
     * Sets the hand cursor on the editor container and returns true for the cases a click acts on;
     * returning false does not reset the cursor.
     */
    @Override
    public boolean isHandCursorAt(int row, int column) {
        //Save the state, restore with anonymous snapshot.
        final Object state = captureUserDataBlock();
        try {
            Cell cell = dataModel.loadCell(row, column);
            if (cell == null) {
                return false;
            }
            // A command list makes the cell clickable regardless of its field.
            if (cell.getCommandList() != null && cell.getCommandList().size() > 0) {
                getCellEditorContainer().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                return true;
            } else if (cell.getField() != null) {
                Field f = cell.getField();
                // A flag 256 field needs a non-empty value; a LinkToTabProvider field needs to be
                // writable for the row's provider and slot.
                if (f.hasFlags(256)) {
                    Object value = dataModel.getCellValue(row, dataModel.getSpanStart(row, column));
                    if (value != null && value.toString().length() > 0) {
                        getCellEditorContainer().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        return true;
                    }
                } else if (f instanceof LinkToTabProvider) {
                    Slot slot = dataModel.getSlot(row, column);
                    FieldDataProvider cdp = dataModel.getDataProvider(row, column, false);
                    if (f.isWritable(getSandbox(), cdp, slot, null)) {
                        getCellEditorContainer().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        return true;
                    }
                }
            }
        } finally {
            // Restores the user data moved by loadCell on every exit, including the early returns.
            this.restoreUserDataBlock(state);
        }
        return false;
    }


}
