package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.Log;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * Column list plus view settings for a field grid. Index -1 stands for the default width, and any
 * index outside 0..size-1 reads as 0, -1, false or null rather than throwing.
 */
public class DefaultFieldGridColumnModel implements FieldGridColumnModel, MutableShowGridLinesProvider, Externalizable, Cloneable, ItemReferencer {
    public static final long serialVersionUID = 5541413114447677995L;

    private static Log log = Log.getLoggerFor(DefaultFieldGridColumnModel.class);

    /**
     * Raw list of FieldColumn; every get casts to FieldColumn, so nothing else may be added.
     */
    private ArrayList columns = new ArrayList(5);
    // used for getColumnWidth and moveColumn with -1 index
    private int defaultWidth = 14;
    /**
     * Stored and copied as given; nothing here checks it against the column count.
     */
    private int pinnedCount = 0;

    // Current selected grid column index
    private int selectedIndex = 0;

    private boolean showHorizontalGridLines = true;
    private boolean showVerticalGridLines = true;
    /**
     * Copied by copyFrom but not written by writeExternal, so a deserialized model always has
     * wrapCells true.
     */
    private boolean wrapCells = true;

    /** Height of the header row shown with this model; 0 or less: the grid's default. */
    private int headerHeight = 0;
    /** Height of the body rows shown with this model. */
    private int rowHeight = Grid.DEFAULT_ROW_HEIGHT;
    /** Space between body rows shown with this model. */
    private int rowMargin = 0;

    /** The grid's first visible (scrolled-to) column when the view was saved. */
    private int leftColumn = 0;
    /** The columns the grid is sorted by, first level first; empty: not sorted. */
    private int[] sortColumns = new int[0];
    /** The sort direction of the first sort column (as the grid's sort order value). */
    private int sortOrder = 0;
    /** The grid's selected row when the view was saved; -1: none. */
    private int selectedRow = -1;

    /**
     * this constructor is needed by Externalizable
     */
    public DefaultFieldGridColumnModel() {
    }

    /**
     * Constructor that automatically fills columns from field list
     */
    public DefaultFieldGridColumnModel(ExtIterator fieldList) {
        addColumnsFrom(fieldList);
    }

    public DefaultFieldGridColumnModel(DefaultFieldListProvider fieldListProvider, int[] fieldIds) {
        addColumnsByIds(fieldListProvider, fieldIds);
    }

    /**
     * copy constructor
     */
    public DefaultFieldGridColumnModel(DefaultFieldGridColumnModel source) {
        copyFrom(source);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Format version 0. readExternal reads and ignores it, so any change to the field order
        // below breaks older streams.
        out.writeInt(2);                    // version (of the externalized format)
        out.writeInt(defaultWidth);
        out.writeInt(pinnedCount);

        // Written as one object, so the columns go through their own serialization and keep the
        // ArrayList type that readExternal casts back to.
        out.writeObject(columns);

        out.writeInt(selectedIndex);

        out.writeBoolean(showHorizontalGridLines);
        out.writeBoolean(showVerticalGridLines);

        // version 1
        out.writeInt(headerHeight);
        out.writeInt(rowHeight);
        out.writeInt(rowMargin);

        // version 2
        out.writeInt(leftColumn);
        out.writeInt(sortColumns.length);
        for (int i = 0; i < sortColumns.length; i++) {
            out.writeInt(sortColumns[i]);
        }
        out.writeInt(sortOrder);
        out.writeInt(selectedRow);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Format 0 lacks the row settings (header height, row height, row margin) of format 1.
        int version = in.readInt();

        defaultWidth = in.readInt();
        pinnedCount = in.readInt();

        // Replaces the list outright; selectedIndex is read back without re-clamping to the new
        // size.
        columns = (ArrayList) in.readObject();

        selectedIndex = in.readInt();

        showHorizontalGridLines = in.readBoolean();
        showVerticalGridLines = in.readBoolean();

        if (version >= 1) {
            headerHeight = in.readInt();
            rowHeight = in.readInt();
            rowMargin = in.readInt();
        }
        if (version >= 2) {
            leftColumn = in.readInt();
            sortColumns = new int[in.readInt()];
            for (int i = 0; i < sortColumns.length; i++) {
                sortColumns[i] = in.readInt();
            }
            sortOrder = in.readInt();
            selectedRow = in.readInt();
        }
   }

    /** @return the grid's first visible column when the view was saved */
    public int getLeftColumn() {
        return leftColumn;
    }

    public void setLeftColumn(int leftColumn) {
        this.leftColumn = leftColumn;
    }

    /** @return the (first) column the grid is sorted by, -1 when not sorted */
    public int getSortColumn() {
        return sortColumns.length > 0 ? sortColumns[0] : -1;
    }

    /** Sorts by the column alone; a negative column: not sorted. */
    public void setSortColumn(int sortColumn) {
        this.sortColumns = sortColumn < 0 ? new int[0] : new int[] { sortColumn };
    }

    /** @return the columns the grid is sorted by, first level first (a copy) */
    public int[] getSortColumns() {
        return (int[]) sortColumns.clone();
    }

    public void setSortColumns(int[] sortColumns) {
        this.sortColumns = sortColumns == null ? new int[0] : (int[]) sortColumns.clone();
    }

    /** @return the sort direction of the sort column */
    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortMode(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /** @return the grid's selected row when the view was saved, -1 when none */
    public int getSelectedRow() {
        return selectedRow;
    }

    public void setSelectedRow(int selectedRow) {
        this.selectedRow = selectedRow;
    }

    /** @return the header row height (0 or less: the grid's default) */
    public int getHeaderHeight() {
        return headerHeight;
    }

    public void setHeaderHeight(int height) {
        headerHeight = height;
    }

    /** @return the body row height */
    public int getRowHeight() {
        return rowHeight;
    }

    public void setRowHeight(int height) {
        rowHeight = height;
    }

    /** @return the space between body rows */
    public int getRowMargin() {
        return rowMargin;
    }

    public void setRowMargin(int margin) {
        rowMargin = margin;
    }

    @Override
    public Object clone() {
        // Goes through the copy constructor, so columns are cloned one by one and the list is not
        // shared.
        return new DefaultFieldGridColumnModel(this);
    }

    /**
     * Copies the settings of source into itself and clones its columns.
     * @param source
     */
    public void copyFrom(DefaultFieldGridColumnModel source) {
        try {
            // Clone columns
            columns = new ArrayList(source.columns.size());
            for(int i = 0; i < source.columns.size(); i++) {
                Object clone = ((FieldColumn)source.columns.get(i)).clone();
                columns.add(clone);
            }

            defaultWidth = source.defaultWidth;
            pinnedCount = source.pinnedCount;

            selectedIndex = source.selectedIndex;

            showHorizontalGridLines = source.showHorizontalGridLines;
            showVerticalGridLines = source.showVerticalGridLines;
            wrapCells = source.wrapCells;
            headerHeight = source.headerHeight;
            rowHeight = source.rowHeight;
            rowMargin = source.rowMargin;
            leftColumn = source.leftColumn;
            sortColumns = (int[]) source.sortColumns.clone();
            sortOrder = source.sortOrder;
            selectedRow = source.selectedRow;
        } catch (Throwable thrown) {
            // Column clone may throw checked exceptions; rethrown unchanged without declaring
            // them.
            throw sneakyThrow(thrown);
        }
   }

    public FieldColumn createColumn(Field field) {
        return new DefaultFieldColumn(field);
    }

    public void insertColumn(int index, Field field) {
        // Index range follows ArrayList.add, from 0 to size; anything else throws.
        columns.add(index, createColumn(field));
    }

    public void removeColumn(int index) {
        columns.remove(index);
        // Re-clamps the selection after the list shrinks, e.g. selection 5 with 5 columns left
        // becomes 5, the upper bound used by setSelectedIndex.
        setSelectedIndex(selectedIndex);
    }

    public void addColumn(FieldColumn column) {
        columns.add(column);
    }

    /**
     * Adds columns from given field list
     */
    public void addColumnsFrom(ExtIterator fieldList) {
        // Rewinds first, so a partly consumed iterator still contributes every field.
        fieldList.reset();
        while (fieldList.hasNext()) {
            Field field = (Field) fieldList.next();
            int width = getPreferredWidth(field);
            addColumnWithWidth(field, width);
        }
    }

    /**
     * Adds columns by array field ids
     * @param fieldListProvider the provider used to lookup fields by field ids
     * @param fieldIDs
     */
    public void addColumnsByIds(FieldListProvider fieldListProvider, int[] fieldIDs) {
        final int len = fieldIDs.length;
        for (int i = 0; i < len; i++) {
            Field field = FieldSandboxUtilities.getFieldById(fieldListProvider, fieldIDs[i]);
            // Unknown ids are logged and skipped, so the column count can be smaller than
            // fieldIDs.length.
            if (field != null) {
                int width = getPreferredWidth(field);
                addColumnWithWidth(field, width);
            } else {
                log.debug("can't find field with id of " + fieldIDs[i]);
            }
        }
    }

    public boolean moveColumnLeft(int index) {
        // Both the index and its left neighbour must exist; index 0 returns false.
        if (isUnchangeable(index) && isUnchangeable(index - 1)) {
            FieldColumn column = getColumn(index);
            columns.remove(index);
            columns.add(index - 1, column);
            return true;
        } else {
            return false;
        }
    }

    public boolean moveColumnRight(int index) {
        if (isUnchangeable(index) && isUnchangeable(index + 1)) {
            FieldColumn column = getColumn(index);
            columns.remove(index);
            columns.add(index + 1, column);
            return true;
        } else {
            return false;
        }
    }

    public void addColumnWithWidth(Field field, int width) {
        FieldColumn column = createColumn(field);
        column.setWidth(width);
        columns.add(column);
    }

    /**
     * Since this function is used by controller logic, we assume the default case:
     * all columns are visible.
     *
     * @param index
     * @return true if the index is within the model's columns
     */
    @Override
    public boolean isColumnVisible(int index) {
        // Reports only whether the index is in range; the hidden flag is not consulted.
        return isUnchangeable(index);
    }

    /**
     * used by logic that controls moving and hiding, requires that the columns still
     * be part of the model.
     *
     * @param index
     * @return true if the index is within the model's columns
     */
    private boolean isUnchangeable(int index) {
        return index >= 0 && index < columns.size();
    }

    @Override
    public void moveColumn(int index, int width) {
        // -1 sets the default width instead of a column width; other out-of-range indices are
        // ignored.
        if (index == -1) {
            defaultWidth = width;
        } else if (isUnchangeable(index)) {
            FieldColumn column = getColumn(index);
            column.setWidth(width);
        }
    }

    @Override
    public int getColumnWidth(int index) {
        if (index == -1) {
            return defaultWidth;
        } else if (isUnchangeable(index)) {
            FieldColumn column = getColumn(index);
            return column.getWidth();
        } else {
            // Zero width for indices outside the model other than -1.
            return 0;
        }
    }

    @Override
    public boolean isResizable() {
        // Resizability is tied to the wrapCells flag, which nothing here sets except copyFrom.
        return wrapCells;
    }

    public void setColumnFrozen(int index, boolean value) {
        if (isUnchangeable(index)) {
            FieldColumn column = getColumn(index);
            column.setFrozen(value);
        }
    }

    @Override
    public boolean isWrapRow(int index) {
        if (isUnchangeable(index)) {
            FieldColumn column = getColumn(index);
            // Answers with the column's frozen flag.
            return column.isFrozen();
        } else {
            return false;
        }
    }

    public void setColumnHidden(int index, boolean value) {
        if (isUnchangeable(index)) {
            FieldColumn column = getColumn(index);
            column.setHidden(value);
        }
    }

    @Override
    public boolean isWrapColumn(int index) {
        if (isUnchangeable(index)) {
            FieldColumn column = getColumn(index);
            // Answers with the column's hidden flag.
            return column.isHidden();
        } else {
            return false;
        }
    }


    public void setColumnSortOrder(int index, int sortOrder) {
        if (isUnchangeable(index)) {
            FieldColumn column = getColumn(index);
            column.setSortOrder(sortOrder);
        }
    }

    /** The alignment of the column's cells (kept as the column's sort order value). */
    @Override
    public int getAlignment(int index) {
        if (isUnchangeable(index)) {
            FieldColumn column = getColumn(index);
            return column.getSortOrder();
        } else {
            // -1 is returned for an index outside the model.
            return -1;
        }
    }
    /**
     * Returns the column model index of the currently selected column.  Note that
     * this value only reflects indices received from the column model.  It will
     * not reflect any hidden columns or other effects of the column display.
     *
     * @return the column model index of the currently selected column.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Set the currently selected column's index, clamped between 0 and the
     * number of columns.
     *
     * @param selectedIndex the column model index of the currently selected column.
     */
    public void setSelectedIndex(int selectedIndex) {
        // Clamps to 0..size inclusive, so the selection may be one past the last column, e.g. 3
        // with 3 columns.
        if (selectedIndex < 0) {
            selectedIndex = 0;
        } else if (selectedIndex > columns.size()) {
            selectedIndex = columns.size();
        }
        this.selectedIndex = selectedIndex;
    }

    public int getPinnedCount() {
        return pinnedCount;
    }

    public void setPinnedCount(int value) {
        this.pinnedCount = value;
    }

    /**
     * @return the showHorizontalGridLines
     */
    @Override
    public boolean isShowHorizontalGridLines() {
        return showHorizontalGridLines;
    }

    /**
     * @param value true to show horizontal grid lines, false otherwise
     */
    @Override
    public void setShowGridLines(boolean value) {
        this.showHorizontalGridLines = value;
    }

    /**
     * @return the showVerticalGridLines
     */
    @Override
    public boolean isShowVerticalGridLines() {
        return showVerticalGridLines;
    }

    /**
     * Sets whether or not to show vertical grid lines.
     *
     * @param value true to show vertical grid lines, false otherwise
     */
    @Override
    public void setGridLinesVisible(boolean value) {
        this.showVerticalGridLines = value;
    }

    /**
     * Returns null rather than throwing for an index out of range.
     */
    public FieldColumn getColumn(int index) {
        if (isUnchangeable(index)) {
            return (FieldColumn) columns.get(index);
        } else {
            return null;
        }
    }

    public void setColumn(int index, FieldColumn column) {
        // Unlike the other setters, throws on an out-of-range index.
        columns.set(index, column);
    }

    public void insertColumns(int index, DefaultFieldGridColumnModel columns) {
        // Shares the other model's column objects rather than cloning them.
        this.columns.addAll(index, columns.columns);
    }

    public int getPreferredWidth(Field field) {
        // Falls back to 10 chars when the field has no default format, giving 80 pixels.
        int maxWidth = 10;
        FieldFormat format = field.getDefaultFormat();
        if (format != null) {
            maxWidth = format.getWidthInChars();
        }

        // Using 8 pixels for each char - aprox the field width. Good enough.
        int width = 8 * maxWidth;

        return width;
    }

    public void setColumnField(int index, Field field) {
        if (isUnchangeable(index)) {
            FieldColumn column = getColumn(index);
            column.setField(field);
        }
    }

    @Override
    public Field getField(int index) {
        if (isUnchangeable(index)) {
            FieldColumn column = getColumn(index);
            return column.getField();
        } else {
            return null;
        }
    }

    @Override
    public Field getFieldForProvider(int index, FieldDataProvider fdp) {
        if (isUnchangeable(index)) {
            FieldColumn column = getColumn(index);
            // A null provider returns the column's own field.
            if (fdp == null) {
                return column.getField();
            } else {
                return column.getFieldFromProvider(fdp);
            }
        } else {
            return null;
        }
    }

    @Override
    public int getFieldCount() {
        return columns.size();
    }

    /** The fields of the columns, in column order (null for a column without one). */
    public List getFields() {
        ArrayList fields = new ArrayList(columns.size());
        for (int i = 0; i < columns.size(); i++)
            fields.add(((FieldColumn) columns.get(i)).getField());
        return fields;
    }

    /** The column settings a row model takes: the columns' fields. */
    @Override
    public List getSettings() {
        return getFields();
    }

    public boolean containsField(Field field) {
        // Uses isEquivalent, not identity; columns with a null field are skipped.
        for (int i = columns.size() - 1; i >= 0; i--) {
            Field column = ((FieldColumn) columns.get(i)).getField();
            if (column != null && column.isEquivalent(field)) {
                return true;
            }
        }

        return false;
    }

    // ItemReferencer implementation
    /**
     * Returns if this table contains a field equivalent to the given Field argument.
     * @param obj The target of the inquiry.
     * @return true if the target field is present.
     */
    @Override
    public boolean referencesItem(Object obj) {
        if (obj instanceof Field) {
            return containsField((Field) obj);
        } else {
            return false;
        }
    }

    /**
     * Finds the implementing FieldColumn for the given Field.
     *
     * @param field
     * @return the column holding the field, or null if there is none
     */
    public FieldColumn findColumn(Field field) {
        for (int i = columns.size() - 1; i >= 0; i--) {
            FieldColumn column = (FieldColumn) columns.get(i);
            // Identity match, unlike containsField; scanning from the end returns the last
            // matching column.
            if (column.getField() == field) {
                return column;
            }
        }

        return null;
    }

    /**
     * Prunes the column model to match the fields that can be adapted by the given
     * sandbox.
     *
     * @param sandbox
     * @return always true
     */
    public boolean pruneBySandbox(FieldSandbox sandbox) {
        // Iterating backwards keeps the remaining indices valid after each removal.
        for (int i = columns.size()-1; i >= 0; i--) {
            FieldColumn column = (FieldColumn) columns.get(i);
            if (!column.keepForSandbox(sandbox)) {
                removeColumn(i);
            }
        }
        return true;
    }

    /** Whether every column's field can be adapted by the sandbox (nothing to prune). */
    public boolean isValid(FieldSandbox sandbox) {
        for (int i = 0; i < columns.size(); i++) {
            if (!((FieldColumn) columns.get(i)).keepForSandbox(sandbox)) {
                return false;
            }
        }
        return true;
    }

    public boolean isValidFor(FieldSandbox sandbox) {
        return isValid(sandbox);
    }

    public boolean resolve(FieldSandbox sandbox) {
        return pruneBySandbox(sandbox);
    }

    public int getColumnCount() {
        return getFieldCount();
    }

    public int findFieldColumn(int fieldId) {
        return indexOfFieldId(fieldId);
    }

    public void addFieldColumn(Field field, int width) {
        addColumnWithWidth(field, width);
    }

    /** The number of columns kept in place at the left (locked). */
    public int getLockedColumns() {
        return getPinnedCount();
    }

    /**
     * Prunes the column model so its fields match the given Criteria.
     *
     * @param criteria
     * @return always true
     */
    public boolean pruneByCriteria(Criteria criteria) {
        for (int i = columns.size()-1; i >= 0; i--) {
            FieldColumn column = (FieldColumn) columns.get(i);
            if (!column.matchesCriteria(criteria)) {
                removeColumn(i);
            }
        }
        return true;
    }

    /**
     * Finds a field column by the internal id it contains.
     * @param fieldId
     * @return the column index, or -1 if not found
     */
    public int indexOfFieldId(int fieldId) {
        for (int i = 0; i < columns.size(); i++) {
            FieldColumn column = (FieldColumn) columns.get(i);
            Field field = column.getField();
            // Columns that hold no field are skipped.
            if (field != null && field.getFieldId() == fieldId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Given a internal field id, remove the first column showing it.
     * @param fieldId
     * @return true if a column was removed
     */
    public boolean removeFieldById(int fieldId) {
        int column = indexOfFieldId(fieldId);
        if (column >= 0) {
            removeColumn(column);
            return true;
        }
        return false;
    }

    /**
     * Given a internal field id, replace the field of the first column showing it with another one.
     * @param fieldId
     * @param newField
     * @return true if a column was updated
     */
    public boolean setFieldById(int fieldId, Field newField) {
        int column = indexOfFieldId(fieldId);
        if (column >= 0) {
            FieldColumn oldColumn = (FieldColumn) columns.get(column);
            oldColumn.setField(newField);
            return true;
        }
        return false;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
