package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.RowProcessor;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.CollectionExtIterator;

import java.awt.Rectangle;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 * Base data model for grids whose cells show field values. Each row maps to a field data provider,
 * and each cell maps to a field plus an optional slot, iterator and operator. Rendered values can
 * be cached.
 */
public abstract class
        FieldGridDataModel
    extends
        PasteTrackerGridDataModel
    implements
        GridRowDataModel
{

    public static ResourceBundle resourceBundle =
            ExtResourceBundle.getResourceBundle("spreadsheet.FieldGridDataModel");

    private Sandbox sandbox;

    /**
     * Null means caching is off, which is the state after construction.
     */
    private FieldDataCache dataCache;

    private LinkedNodeList fdpListeners;

    /**
     * Reused for every getCellValue call to avoid allocation, so getCellValue must not be called
     * reentrantly or from several threads.
     */
    private CellFieldInfo cellInfo;

    /**
     * When create is true, an implementation may make a new provider for an empty row;
     * setCellValue relies on this to add rows.
     */
    public abstract FieldDataProvider getProvider(int row, int column, boolean create);

    /**
     * Set the field data provider at the specified row and column.
     */
    public abstract void setProvider(int row, int column, FieldDataProvider provider);

    public abstract Field getField(int row, int column, FieldDataProvider provider);

    /**
     * The row's data is taken from the provider at column 0, without creating one.
     */
    @Override
    public Object getRowData(int row)
    {
        return getProvider(row, 0, false);
    }

    public ExtIterator getIterator(int row, int column, Field field, FieldDataProvider provider)
    {
        return provider != null ? provider.getSummaryIterator() : null;
    }

    static public class CellFieldInfo
    {
        public FieldDataProvider provider;
        public ExtIterator iterator;
        public Field field;
        public FieldDataOperator operator;
        public Slot slot;

        public void reset()
        {
            provider = null;
            iterator = null;
            field = null;
            operator = null;
            slot = null;
        }
    };

    /**
     * The iterator, operator and slot are filled only when a field exists; otherwise they keep
     * whatever values result held before, so callers reset it first.
     */
    public void fillCellInfo(int row, int column, CellFieldInfo result)
    {
        result.provider = getProvider(row, column, false);
        result.field = getField(row, column, result.provider);
        if (result.field != null) {
            result.iterator = getIterator(row, column, result.field, result.provider);
            result.operator = getOperator(row, column, result.field, result.provider);
            result.slot = getSlot(row, column);
        }
    }

    /**
     * Interface for caching values displayed in cells (instead of searching each time).
     * Sample implementation SimpleFieldDataCache is provided.
     */
    public interface FieldDataCache
    {
        void store(Object key, Object value);

        Object fetch(Object key);

        void clear();

        /**
         * Determines which key will be used to find some values (next call to fetch).
         * It is convenient to pass this key as a return value instead of recomputing
         * it a second time
         *
         */
        Object lookup(int row, int column);
    }

    public FieldDataOperator getOperator(int row, int column, Field field, FieldDataProvider provider)
    {
        return null;
    }

    public FieldFormat getFormat(int row, int column, Field field, FieldDataProvider provider)
    {
        return field.getDefaultFormat();
    }

    /**
     * A size of zero or less turns caching off; a positive size replaces any existing cache with a
     * new, empty one.
     */
    public void setCacheSize(int size)
    {
        if (size <= 0) {
            dataCache = null;
        } else {
            dataCache = new SimpleFieldDataCache(size);
        }
    }

    public void setDataCache(FieldDataCache cache)
    {
        dataCache = cache;
    }

    /**
     * Passes the value through unchanged, storing it first when caching is on; this lets each
     * return in getCellValue be written as one expression.
     */
    private Object cacheValue(Object key, Object value)
    {
        if (dataCache != null) {
            dataCache.store(key, value);
        }
        return value;
    }

    public void clearCache()
    {
        if (dataCache != null) {
            dataCache.clear();
        }
    }

    /**
     * Puts the model in its start state once its fields are set: no cached values and no cell
     * information left from an earlier read.
     */
    public void initializeModel()
    {
        clearCache();
        cellInfo.reset();
    }

    public FieldGridDataModel(Sandbox sandbox)
    {
        this.sandbox = sandbox;
        dataCache = null;
        fdpListeners = null;
        cellInfo = new CellFieldInfo();
    }

    public Sandbox getSandbox()
    {
        return sandbox;
    }

    /**
     * Returns the row of the given field data provider.
     *
     * @param fieldData the field data provider for which the new coordinates are sought
     * @return the row where this field data provider can be found, or -1 if it is not in the space, or
     *                  if a form of mapping independent of the row order is used
     */
    public int indexOf(Object fieldData)
    {
        return -1;
    }

    public Slot getSlot(int row, int column)
    {
        return null;
    }

    @Override
    public Object getRowHeaderValue(int row)
    {
        return "";
    }

    @Override
    public Object getColumnHeaderValue(int col)
    {
        // Header text comes from the field at row 0; models whose columns differ by row must
        // override this.
        Field field = getField(0, col, null);
        if (field != null) {
            return field.getName();
        }
        return "";
    }

    @Override
    public HelpInfo getColumnHeaderHelpInfo(int col)
    {
        Field field = getField(0, col, null);
        if (field != null) {
            return new HelpInfo(field);
        } else {
            return null;
        }
    }

    /**
     * Cached values are tried first. A null fetch means a miss, so null is never served from the
     * cache; the empty string is cached instead.
     */
    @Override
    public Object getCellValue(int row, int column)
    {
        Object key = null;
        if (dataCache != null) {
            // The same key is used for the later store, so a miss and the value that fills it
            // share one key.
            key = dataCache.lookup(row, column);
            Object result = dataCache.fetch(key);
            if (result != null) {
                return result;
            }
        }

        cellInfo.reset();
        fillCellInfo(row, column, cellInfo);

        // A cell needs a field and either a provider or a summary iterator; anything else is shown
        // blank.
        if ((cellInfo.field != null) && ((cellInfo.provider != null) || (cellInfo.iterator != null))) {
            // If a slot is set and the field has no match in it, the cell is blank rather than
            // reading forced data.
            if ((cellInfo.slot != null)
                    && !cellInfo.field.hasAnyMatch(sandbox, cellInfo.provider, cellInfo.slot, cellInfo.iterator, cellInfo.operator)) {
                return cacheValue(key, "");
            }

            FieldData data;

            try {
                data = cellInfo.field.getDataForced(sandbox, cellInfo.provider, cellInfo.slot, cellInfo.iterator, cellInfo.operator);
                if (data != null) {
                    FieldFormat format = getFormat(row, column, cellInfo.field, cellInfo.provider);
                    data.setFormat(format);
                    // Masked, editable data is shown blank in place of its value.
                    if (isFormatEditable(data, format)) {
                        return cacheValue(key, "");
                    }
                }
            } catch (FieldGetDataException e) {
                data = new FieldStringData(sandbox, e.getErrorText());
            }

            return cacheValue(key, data);
        }

        return cacheValue(key, "");
    }

    /**
     * True only when the format exists, is masked and the data itself is editable.
     */
    public boolean isFormatEditable(FieldData data, FieldFormat format)
    {
        return (format != null) && (format.isMasked()) && data.isEditable();
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        if ((row >= 0) && (column >= 0)) {
            FieldDataProvider provider = getProvider(row, column, false);
            Field field = getField(row, column, provider);
            // Not editable when the field belongs to a different provider type than the row's
            // provider.
            if ((field == null) || ((provider != null) && (field.getProviderId() != provider.getFieldDataProviderId()))) {
                return false;
            } else {
                return field.isWritable(sandbox, provider, getSlot(row, column), null);
            }
        } else {
            return false;
        }
    }

    public int getUndoKey()
    {
        return 101;
    }

    /** The type code undo steps of this model's edits are opened with. */
    public int getTypeCode()
    {
        return getUndoKey();
    }

    /**
     * Records a value an editor wrote straight through the field into the cell's provider, as
     * setCellValue does after its own write.
     */
    public void updateCell(FieldDataProvider provider, int row, int column)
    {
        boolean created = getProvider(row, column, false) != provider;
        Field field = getField(row, column, provider);
        if (field != null) {
            onCellPut(row, column, provider, field, created);
        }
        clearCache();
        if (created) {
            notifyProviderCreated(provider, row, column);
        }
    }

    /**
     * After an editor's write failed: a provider created for the edit is kept, as setCellValue
     * does, and the cell shows its stored value again.
     */
    public void revertCell(int row, int column, FieldDataProvider provider)
    {
        if (provider != null && getProvider(row, column, false) != provider) {
            setProvider(row, column, provider);
        }
        clearCache();
    }

    public ExtUndoManager getUndoManager()
    {
        return sandbox.getUndoManager();
    }

    /** Undoes one step of this model's undo manager; true when a step was applied. */
    public boolean undo()
    {
        ExtUndoManager manager = getUndoManager();
        if (manager == null || !manager.canUndo()) {
            return false;
        }
        manager.undo();
        return true;
    }

    /** Redoes one step of this model's undo manager; true when a step was applied. */
    public boolean redo()
    {
        ExtUndoManager manager = getUndoManager();
        if (manager == null || !manager.canRedo()) {
            return false;
        }
        manager.redo();
        return true;
    }

    public FieldContext getContext()
    {
        return null;
    }

    public void onCellPut(int row, int column, FieldDataProvider provider, Field field, boolean created)
    {
        /* empty */
    }

    /**
     * The number of columns the grids showing this model keep frozen at the left; -1 (the
     * default) leaves each grid's own setting.
     */
    public int getFrozenColumnCount()
    {
        return -1;
    }

    /**
     * Opens an undo step, creating the row's provider if needed, then writes the value. On a
     * failed write the undo step is erased. The step is ended early when the provider is not
     * undoable, and only at the end when it is.
     */
    @Override
    public boolean setCellValue(Object data, int row, int column)
    {
        getUndoManager().startUndoWithValue("Edit_Field", getUndoKey());
        boolean newRow = false;
        FieldDataProvider provider = getProvider(row, column, false);
        if (provider == null) {
            // Creating a provider here (not in a fixed-size model) counts as a new row: listeners are notified only after a
            // write that succeeds.
            provider = isFixedSize() ? null : getProvider(row, column, true);
            if (provider == null) {
                getUndoManager().eraseUndo();
                getUndoManager().endUndo();
                return false;
            }
            newRow = true;
        }
        boolean undoable = provider.isUndoable();
        // A non-undoable provider closes the undo step at once, so later undo calls below are
        // guarded by undoable.
        if (!undoable) {
            getUndoManager().eraseUndo();
            getUndoManager().endUndo();
        }

        boolean success = false;
        Field field = getField(row, column, provider);
        if (field != null) {
            if (undoable) {
                getUndoManager().changeUndoNameFormatted("Edit_Planner_Field", field.getName());
            }

            try {
                Slot slot = getSlot(row, column);
                FieldFormat format = getFormat(row, column, field, provider);
                // FieldData is stored as is; any other object is parsed from its toString; null is
                // written as an empty string.
                if (data instanceof FieldData) {
                    field.storeData(sandbox, provider, (FieldData)data, slot, getContext());
                } else if (data != null) {
                    field.putDataInContext(sandbox, provider, data.toString(), slot, format, getContext());
                } else {
                    field.putDataInContext(sandbox, provider, "", slot, format, getContext());
                }
                onCellPut(row, column, provider, field, newRow);
                clearCache();
                success = true;
            } catch (FieldPutDataException e) {
                // A row created for this edit is still handed to setProvider after a failed write,
                // so the new provider is kept.
                if (newRow) {
                    setProvider(row, column, provider);
                }
                if (e.getMessage() != null) {
                    // While pasting, the message dialog is passed the pasting flag so that
                    // repeated violations can be suppressed.
                    ScrollableMsgDlg.showMessage(Client.getMainFrame(), e.getMessage(),
                            resourceBundle.getString("PSNext"),
                            JOptionPane.ERROR_MESSAGE,
                            isPasting(),
                            resourceBundle.getString("Suppress_violations_text"),
                            "dlgSetFieldError");
                }
                if (undoable) {
                    getUndoManager().eraseUndo();
                }
            }
        } else if (newRow) {
            setProvider(row, column, provider);
        }
        // Creating a Project row requests that the undo history be killed.
        if (newRow && ( provider instanceof Project)) {
            getUndoManager().requestKillUndo();
        }

        if (undoable) {
            getUndoManager().endUndo();
        }

        if (success && newRow) {
            notifyProviderCreated(provider, row, column);
        }

        return success;
    }

    public void addCreatedListener(FdpCreatedListener listener)
    {
        if (fdpListeners == null) {
            fdpListeners = new LinkedNodeList();
        }
        fdpListeners.addLast2(listener);
    }

    /**
     * Listeners are called in the order they were added.
     */
    public void notifyProviderCreated(FieldDataProvider fdp, int row, int column)
    {
        if ((fdpListeners != null) && (fdpListeners.size() > 0)) {
            Iterator it = fdpListeners.iterator();
            while (it.hasNext()) {
                FdpCreatedListener l = (FdpCreatedListener)it.next();
                l.onFieldDataProviderCreated(fdp, row, column);
            }
        }
    }

    /**
     * Returns true only when a provider and field exist and clearing the data does not throw.
     */
    @Override
    public boolean clear(int row, int column)
    {
        FieldDataProvider provider = getProvider(row, column, false);
        if (provider != null) {
            Field field = getField(row, column, provider);
            if (field != null) {
                try {
                    field.putCurrentData(sandbox, provider, getSlot(row, column), null);
                    onCellPut(row, column, provider, field, false);
                } catch (FieldPutDataException e) {
                    if (e.getMessage() != null) {
                        ScrollableMsgDlg.showMessage(Client.getMainFrame(), e.getMessage(),
                                resourceBundle.getString("PSNext"),
                                JOptionPane.ERROR_MESSAGE,
                                isPasting(),
                                resourceBundle.getString("Suppress_violations_text"),
                                "dlgClearFieldError");
                    }
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Calls proc once per row, in ascending order, across the rectangles. A row is skipped when it
     * is not greater than the last one processed, so overlapping rectangles are not processed
     * twice, but a rectangle that starts above earlier rows has those rows skipped. With
     * onlyHeader, only rectangles with x == -1 count.
     */
    public void processRows(ExtIterator rectIt, boolean onlyHeader, RowProcessor proc)
    {
        int lastRow = -1;
        rectIt.rewind();
        while (rectIt.hasNext()) {
            // current() is read before next(), so this iterator is advanced only after use.
            Rectangle rect = (Rectangle)rectIt.current();
            if (!onlyHeader || (rect.x == -1)) {
                int start = rect.y;
                for (int i = 0; i < rect.height; i++) {
                    if (start > lastRow) {
                        proc.processRow(start);
                        lastRow = start;
                    }
                    start++;
                }
            }
            rectIt.next();
        }
    }

    /**
     * Examine the given iterator of ranges and returns a collection of unique field data providers
     *
     * @param rectIt The input iterator
     * @param onlyHeader If true <b>and</b> if the underlying implementation
     *                              makes a difference between normal data and
     *                              field headers, only headers must be selected;
     *                              if false any kind of data may be selected
     * @return A linked list of field data providers
     *
     */
    public LinkedNodeList buildList(ExtIterator rectIt, boolean onlyHeader)
    {
        class BuildListRowProcessor
            implements
                RowProcessor
        {

            public LinkedNodeList list;

            public BuildListRowProcessor()
            {
                list = new LinkedNodeList();
            }

            @Override
            public void processRow(int row)
            {
                // Column -1 asks for the row's provider regardless of column.
                FieldDataProvider provider = getProvider(row, -1, false);
                if (provider != null) {
                    list.addLast2(provider);
                }
            }
        }

        BuildListRowProcessor proc = new BuildListRowProcessor();
        processRows(rectIt, onlyHeader, proc);
        return proc.list;
    }

    /**
     *
     * @param rectIt The input iterator
     * @param onlyHeader If true <b>and</b> if the underlying implementation
     *                              make a difference between normal data and
     *                              field headers, only headers must be selected;
     *                              if false any kind of data may be selected
     * @return A set of field data providers
     *
     */
    public Set buildSet(ExtIterator rectIt, boolean onlyHeader)
    {
        class BuildSetRowProcessor
            implements
                RowProcessor
        {

            public HashSet providers;

            public BuildSetRowProcessor()
            {
                providers = new HashSet();
            }

            @Override
            public void processRow(int row)
            {
                FieldDataProvider provider = getProvider(row, -1, false);
                if (provider != null) {
                    providers.add(provider);
                }
            }
        }

        BuildSetRowProcessor proc = new BuildSetRowProcessor();
        processRows(rectIt, onlyHeader, proc);
        return proc.providers;
    }

    /**
     * Build an iterator over the data providers found for the specified list of ranges. The iterator
     * follows the order of the ranges, not necessarily the order of the underlying data structure
     *
     * @param rectIt The input iterator
     * @param onlyHeader If true <b>and</b> if the underlying implementation
     *                              make a difference between normal data and
     *                              field headers, only headers must be selected;
     *                              if false any kind of data may be selected
     * @return A linked list iterator of field data providers
     */
    public ExtIterator listIterator(ExtIterator rectIt, boolean onlyHeader)
    {
        return buildList(rectIt, onlyHeader).extIterator();
    }

    /**
     * The providers of the selected rows, each once, in row order. Rows given by number are whole
     * rows, so onlyHeader (as in listIterator) changes nothing; a row that holds no provider, the
     * blank entry row, gives none and makes none.
     */
    public ExtIterator getProviders(int[] rows, boolean onlyHeader)
    {
        LinkedNodeList list = new LinkedNodeList();
        HashSet seen = new HashSet();
        for (int i = 0; rows != null && i < rows.length; i++) {
            FieldDataProvider provider = getProvider(rows[i], -1, false);
            if (provider != null && seen.add(provider))
                list.addLast2(provider);
        }
        return list.extIterator();
    }

    public ExtIterator getRowIterator(int[] rows, boolean create)
    {
        return getProviders(rows, create);
    }

    /** The providers of the rows of the ranges, each once. */
    public ExtIterator getRowObjects(ExtIterator rectIt, boolean onlyHeader)
    {
        return listIterator(rectIt, onlyHeader);
    }

    public ExtIterator dataIterator(Rectangle range, boolean onlyHeader)
    {
        ArrayList ranges = new ArrayList();
        if (range != null)
            ranges.add(range);
        return listIterator(new CollectionExtIterator(ranges), onlyHeader);
    }

    public FieldFormat getCellFormat(int row, int column, Field field, FieldDataProvider provider)
    {
        return getFormat(row, column, field, provider);
    }

    /** The provider of a cell under the names callers use. */
    public FieldDataProvider getProviderAt(int row, int column, boolean create)
    {
        return getProvider(row, column, create);
    }

    public FieldDataProvider getDataProvider(int row, int column, boolean create)
    {
        return getProvider(row, column, create);
    }

    public FieldDataProvider getFieldDataProvider(int row, int column, boolean create)
    {
        return getProvider(row, column, create);
    }

    public FieldDataProvider fetchProvider(int row, int column, boolean create)
    {
        return getProvider(row, column, create);
    }

    public void storeProvider(int row, int column, FieldDataProvider provider)
    {
        setProvider(row, column, provider);
    }

    public FieldDataProvider getCellProvider(int row, int column, boolean create)
    {
        return getProvider(row, column, create);
    }

    /** The provider shown in a cell (the value the row stands for). */
    public FieldDataProvider getValueAt(int row, int column, boolean create)
    {
        return getProvider(row, column, create);
    }

    public Field getCellField(int row, int column, FieldDataProvider provider)
    {
        return getField(row, column, provider);
    }

    public void setProviderAt(int row, int column, FieldDataProvider provider)
    {
        setProvider(row, column, provider);
    }

    public void putProvider(int row, int column, FieldDataProvider provider)
    {
        setProvider(row, column, provider);
    }

    public void setDataProvider(int row, int column, FieldDataProvider provider)
    {
        setProvider(row, column, provider);
    }

    public ExtIterator iterateRows(int[] rows, boolean create)
    {
        return getProviders(rows, create);
    }

    public ExtIterator getRowsIterator(int[] rows, boolean create)
    {
        return getProviders(rows, create);
    }

    public ExtIterator providerIterator(int[] rows, boolean create)
    {
        return getProviders(rows, create);
    }

    public ExtIterator iterateRows(ExtIterator rectIt, boolean onlyHeader)
    {
        return listIterator(rectIt, onlyHeader);
    }

    public ExtIterator getSelectedProviders(ExtIterator rectIt, boolean onlyHeader)
    {
        return listIterator(rectIt, onlyHeader);
    }

    /** The first row showing the provider, -1 if none does. */
    public int findRow(FieldDataProvider provider)
    {
        for (int row = 0; row < getNumRows(); row++) {
            if (getProvider(row, -1, false) == provider)
                return row;
        }
        return -1;
    }

    public boolean restoreSelection(Sandbox ctx, int row)
    {
        return selectProvider(ctx, row);
    }

    public FieldGridComparator getComparator()
    {
        return null;
    }

    /** The sort of the rows the popup menu commands change (null: the model does not sort). */
    private GridSortModel<Field> sortModel;

    /** The fields the rows are grouped by, outermost first. */
    private final ArrayList<Field> groupFields = new ArrayList<Field>();

    public GridSortModel<Field> getSortModel()
    {
        return sortModel;
    }

    public void setSortModel(GridSortModel<Field> sortModel)
    {
        this.sortModel = sortModel;
    }

    /** The field shown in the column (as the first row gives it). */
    public Field getColumnField(int column)
    {
        return getField(0, column, getProvider(0, column, false));
    }

    /** Sorts by the column's field alone, ascending. */
    public void sortByColumn(int column)
    {
        Field field = getColumnField(column);
        if (sortModel != null && field != null) {
            sortModel.clearSort();
            sortModel.setSortColumn(field, true);
            reSort();
        }
    }

    /** Adds the column's field as a further sort level. */
    public void addSortColumn(int column)
    {
        Field field = getColumnField(column);
        if (sortModel != null && field != null) {
            sortModel.addSortColumn(field);
            reSort();
        }
    }

    public void removeSortColumn(int column)
    {
        Field field = getColumnField(column);
        if (sortModel != null && field != null) {
            sortModel.removeSortColumn(field);
            reSort();
        }
    }

    /** Reverses the direction of the sort on the column's field. */
    public void changeSortDirection(int column)
    {
        Field field = getColumnField(column);
        if (sortModel != null && field != null && sortModel.isSortColumn(field)) {
            sortModel.setAscending(field, !sortModel.isAscending(field));
            reSort();
        }
    }

    /** Groups by the column's field alone. */
    public void groupByColumn(int column)
    {
        Field field = getColumnField(column);
        if (field != null) {
            groupFields.clear();
            groupFields.add(field);
            reSort();
        }
    }

    /** Adds the column's field as an inner grouping level. */
    public void addGroupColumn(int column)
    {
        Field field = getColumnField(column);
        if (field != null && !groupFields.contains(field)) {
            groupFields.add(field);
            reSort();
        }
    }

    public void removeGroupColumn(int column)
    {
        if (groupFields.remove(getColumnField(column)))
            reSort();
    }

    /** Whether the row's cell in the column shows a summary (group total) rather than a value. */
    public boolean isSummarizedRow(int row, int column)
    {
        return false;
    }

    /** Whether the model's rows and columns are fixed in number (no rows are added by editing). */
    public boolean isFixedSize()
    {
        return false;
    }

    /** Popup hook: the user asked to add a column next to the given one; plain models keep their columns. */
    public void onAddColumn(int colIndex)
    {
    }

    /** Popup hook: the user asked to remove the given column; plain models keep their columns. */
    public void onRemoveColumn(int colIndex)
    {
    }

    /** Popup hook: the user asked to filter on the given column's field; plain models have no filters. */
    public void onAddFilter(int colIndex)
    {
    }

    /** The number of persistent objects the model shows: by default one per row. */
    public int getPOCount()
    {
        return getNumRows();
    }

    /** Orders the rows again after the sort or grouping changed. */
    public void reSort()
    {
        fireDataChanged();
    }

    /**
     * True only when the given field is the current sort field and the sort is ascending; a
     * descending sort returns false.
     */
    public boolean isSortField(Field field)
    {
        FieldGridComparator comparator = getComparator();
        return (comparator != null) && comparator.isAscending() && (field == comparator.getField());
    }

    /** Inform the data model that a row has been inserted in the cell space */
    public void onRowInserted(int row)
    {
        /* empty */
    }

    /**
     * Inform the data model that a row has been removed from the cell space.
     */
    public void onRowRemoved(int row)
    {
        /* empty */
    }

    public void onColumnInserted(int column)
    {
        /* empty */
    }

    public void onModelChanged()
    {
        /* empty */
    }

    /** The grids showing this model (Grid.setDataModel adds and removes them). */
    private final ArrayList<Grid> views = new ArrayList<Grid>();

    /**
     * Deletes the element a row's provider stands for (a task grid deletes the task from its
     * project). A model whose rows stand for nothing it may delete keeps them.
     */
    public void deleteElement(int row, int column, FieldDataProvider elt)
    {
        /* nothing to delete */
    }

    /**
     * Takes the provider out of the cell (the undoing of storeProvider, e.g. once an edit that
     * created it was accepted) and refreshes the grids showing the model. Nothing happens when
     * the cell holds another provider.
     */
    public void removeProvider(FieldDataProvider provider, int row, int column)
    {
        if (provider == null || getProvider(row, column, false) != provider)
            return;
        setProvider(row, column, null);
        fireDataChanged();
    }

    public void addListener(Grid grid)
    {
        if (!views.contains(grid))
            views.add(grid);
    }

    public void removeView(Grid grid)
    {
        views.remove(grid);
    }

    /**
     * Reloads the model after its rows or their data changed; models that build their own row
     * list rebuild it here. The base drops the cached cell data and refreshes the grids.
     */
    public void refresh()
    {
        fireDataChanged();
    }

    /**
     * Drops what the model caches (the cell data) so every cell is read again, and refreshes the
     * grids showing it; subclasses that keep indexes or row lists drop them too and call super.
     */
    public void invalidate()
    {
        fireDataChanged();
    }

    /** Tells the grids showing this model that the data of every row may have changed. */
    public void fireDataChanged()
    {
        clearCache();
        for (Grid grid : new ArrayList<Grid>(views))
            grid.refreshLayout();
    }

    public void onColumnMoved(int column)
    {
        /* empty */
    }

    public void onColumnRemoved(int column)
    {
        /* empty */
    }

    public void onRowMoved(int row)
    {
        /* empty */
    }

    /**
     * Inform the data model that rows are going to be removed from the cell space. Model can perform clean ups etc, if
     * needed.
     *
     * @param firstRemovedRow row number
     */
    public void onRowsRemoved(int firstRemovedRow)
    {
        /* empty */
    }

    /**
     * returns flag to indicate if the data may currently be sorted.
     *
     * @return flag to indicate if the data may currently be sorted
     */
    public boolean isSortable()
    {
        return true;
    }

    /**
     * Clears the cache and selects in the given sandbox the provider of the given row, the row being
     * limited to the range from 0 to the number of rows minus two.
     *
     * @param ctx the sandbox in which the provider is selected
     * @param row number of the row being selected
     * @return true if a provider was found and selected
     */
    public boolean selectProvider(Sandbox ctx, int row)
    {
        clearCache();

        // The row is clamped to 0..getNumRows()-2. For example, with 10 rows a request for row 50
        // selects row 8, and -3 selects row 0.
        FieldDataProvider provider = getProvider(
                Math.max(Math.min(getNumRows() - 2, row), 0), -1, false);
        if (provider != null) {
            ctx.setCurrentProvider(provider.getFieldDataProviderId(), provider);
            return true;
        }

        return false;
    }
}
