package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Grid model for a swimlane report. Grid row 0 and column 0 are headers, so data cell (row, col)
 * maps to rowValues[row - 1] and columnValues[col - 1].
 */
public class SwimlaneGridDataModel implements GridDataModel, Externalizable {
    public static final long serialVersionUID = 2146713312125467287L;

    public SwimlaneObject.SwimlaneDefinition definition;

    public SwimlaneGridDataModel() {
    }

    /**
     * Only the axis values and the slot are written. The cells map, definition and fieldProvider
     * are not restored by readExternal.
     */
    public void writeExternal(ObjectOutput oo) throws IOException {
        // Leading int written ahead of the payload. readExternal reads it and ignores it, but both
        // methods must keep it in the same position.
        oo.writeInt(0);
        oo.writeObject(columnValues);
        oo.writeObject(rowValues);
        oo.writeObject(slot);
    }

    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        oi.readInt();
        columnValues = (Object[])oi.readObject();
        rowValues = (Object[])oi.readObject();
        slot = (Slot)oi.readObject();
    }

    /**
     * Provider used to create data objects
     */
    public FieldIteratorProvider fieldProvider;

    /**
     * Column header values
     */
    public Object[] columnValues;

    public Object[] rowValues;

    /**
     * Cells in each row for each column
     */
    public HashMap cells = new HashMap();

    /**
     * Data slot being displayed
     */
    public Slot slot;

    /**
     * Used in getCell to check hash table without requiring too many objects to be created and destroyed.
     */
    public MatrixKey matrixKey = new MatrixKey(null, null);
    /**
     * Field is not referenced by any method shown here.
     */
    public MatrixCell cellTemplate = new MatrixCell();

    /**
     * Basic class representing a cell in the spreadsheet matrix for a swimlane.  Keeps the collection of data
     * providers which map to the data provided in the cell, and a cell to quickly allow display of its data
     */
    public static class MatrixCell extends LinkedNodeList<FieldDataProvider> implements Externalizable {
        /**
         * Cell used to display the data of this matrix cell
         */
        public Cell cell;
        public Object tag;

        /**
         * The stream is tag, cell, each provider, then a null terminator. readExternal stops at
         * the first null, so a null provider cannot be written without cutting the list short.
         */
        public void writeExternal(ObjectOutput oo) throws IOException {
            oo.writeInt(0);
            oo.writeObject(tag);
            oo.writeObject(cell);
            for (Iterator it = iterator(); it.hasNext();) {
                Object o = it.next();
                // Stops at the first null rather than writing it, because a written null would end
                // the list early when it is read back.
                if (o == null) {
                    Verify.check(false, "Had a null in the fdplist.");
                    break;
                }
                oo.writeObject(o);
            }
            oo.writeObject(null);
        }

        public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
            oi.readInt();
            tag = oi.readObject();
            cell = (Cell)oi.readObject();
            Object o = oi.readObject();
            while (o != null) {
                add((FieldDataProvider)o);
                o = oi.readObject();
            }
        }
    }

    ;

    /**
     * Label and cell of a totals row or column
     */
    static class TotalsObject {
        public Cell cell;
        public String label;

        private TotalsObject(String label, Cell cell) {
            this.label = label;
            this.cell = cell;
        }

        public String toString() {
            return label;
        }

        public static TotalsObject create(String label, Cell cell) {
            if (label == null)
                return null;
            return new TotalsObject(label, cell);
        }
    }

    ;

    /**
     * Representation of the key used to store and retrieve values.  Keeps the column value and row value together
     */
    private static class MatrixKey {
        public Object first;
        public Object second;

        public MatrixKey(Object f, Object s) {
            set(f, s);
        }

        /**
         * The parameters are assigned in order: the first argument goes to first and the second to
         * second. Returns this so a reused key can be passed straight to a map lookup.
         */
        public Object set(Object s, Object f) {
            first = s;
            second = f;
            return this;
        }

        /**
         * Both fields must be non-null. A null first or second throws NullPointerException in
         * equals and in hashCode.
         */
        public boolean equals(Object o) {
            return o instanceof MatrixKey && ((MatrixKey)o).first.equals(first) && ((MatrixKey)o).second.equals(second);
        }

        public int hashCode() {
            // The shift makes the hash depend on order. For example, hashes 3 and 5 give 3 ^ 10 =
            // 9, while the swapped pair gives 5 ^ 6 = 3.
            return first.hashCode() ^ (second.hashCode() << 1);
        }
    }

    ;

    /**
     * Function to facilitate adding a fdp to a matrix cell
     */
    public static void addToMatrix(HashMap cells, FieldDataProvider fdp, Object s, Object f) {
        MatrixKey key = new MatrixKey(s, f);
        MatrixCell cell = (MatrixCell)cells.get(key);
        if (cell == null) {
            cell = new MatrixCell();

            if (f instanceof TotalsObject) {
                cell.cell = ((TotalsObject)f).cell;
            } else if (s instanceof TotalsObject) {
                cell.cell = ((TotalsObject)s).cell;
            }
            cells.put(key, cell);
        }
        cell.add(fdp);
    }

    /**
     * Collects all the possible values for a field.  If mode is 1, a linked hash set keeping the field's order
     * is created, otherwise a sorted set is created.
     */
    private Set collectValues(Object o, int mode) {
        Set s = null;
        if (mode == 0) {
        } else {
            Iterator it = ((Field)o).getValueIterator();
            if (it != null) {
                if (mode == 1) {
                    s = new LinkedHashSet();
                } else {
                    // The mode is passed as given, so any mode other than 0 or 1 with a value
                    // iterator also gets a sorted set, pre-seeded with the field's values.
                    s = new TreeSet(new GroupBySortIterator.FDComparator(fieldProvider.getSandbox()));
                }
                while (it.hasNext()) {
                    s.add(new FieldStringData(fieldProvider.getSandbox(), it.next().toString()));
                }
            }
        }
        if (s == null) {
            s = new TreeSet(new GroupBySortIterator.FDComparator(fieldProvider.getSandbox()));
        }
        return s;
    }

    /**
     * Builds the model for the given definition.  A definition in mode -1 gets placeholder axis values
     */
    public SwimlaneGridDataModel(FieldIteratorProvider fieldProvider, SwimlaneObject.SwimlaneDefinition def) {
        definition = def;
        // Mode -1 skips populate, so fieldProvider and slot stay null and cells stays empty;
        // getCellValue then leaves the sort cell's value empty.
        if (def.getMode() == -1) {
            columnValues = new String[]{"X1", "X2", "X3"};
            rowValues = new String[]{"Y1", "Y2", "Y3"};
        } else {
            populate(fieldProvider);
        }
    }


    public void populate(FieldIteratorProvider fieldProvider) {
        cells = new HashMap();
        this.fieldProvider = fieldProvider;
        Sandbox sb = fieldProvider.getSandbox();
        TotalsObject rowTotal = TotalsObject.create(definition.titleText, definition.rowCell);
        TotalsObject colTotal = TotalsObject.create(definition.subtitleText, definition.columnCell);
        // If we display labels, then we will need to make sure to show the totals grid.
        boolean addCorner = definition.showLabels && rowTotal != null && colTotal != null;

        // The slot may be cleared below, so it must be captured before the time span check.
        slot = fieldProvider.getSlot();
        WorkSchedule ws = null;


        // If the definition has its own time span, narrow the slot to it, use its work schedule
        // and clear the as-of time of the provider.
        if (((BasicBlock)definition).isDateBlock()) {
            definition.initRange(sb, slot, true);
            if (definition.schedule != null) {
                ws = definition.schedule;
            }
            if (fieldProvider.asOfTime > 0L) {
                fieldProvider.asOfTime = 0L;
            }
        } else {
            if (fieldProvider.asOfTime > 0L) {
                // For non-realtime, we will need to set the slot to null.
                slot = null;
            }
        }
        // Always called. For non-realtime definitions, and realtime ones without a work schedule,
        // this passes null.
        fieldProvider.setSchedule(ws);

        Field f1 = definition.getXCell().getField();
        Field f2 = definition.getYCell().getField();
        // A missing axis field is replaced by a constant, so every provider lands in the single
        // value of that axis.
        if (f2 == null) {
            f2 = new ConstantField(new FieldStringData(sb, "Y"));
        }

        if (f1 == null) {
            f1 = new ConstantField(new FieldStringData(sb, "X"));
        }

        // For collecting all the values for the axes
        Set rowValues = collectValues(f2, definition.mode);
        // Column values always keep field order (mode 1). Only rows follow the definition's mode.
        Set columnValues = collectValues(f1, 1);

        FieldDataProvider fdp;
        ExtIterator it = fieldProvider.blockIterator(definition);
        while (it.hasNext()) {
            fdp = (FieldDataProvider)it.next();
            try {
                FieldData o;
                FieldData o2;
                // This check depends on fdp being non-null. A null fdp goes to the forced path
                // instead.
                if (fdp != null && f1.getProviderId() == fdp.getFieldDataProviderId()) {
                    // If we should use the fields data provider, then just grab it!
                    o = f1.getDataChecked(sb, fdp, slot);
                } else // Else, we need to force the data through an iterator.
                {
                    o = f1.getDataForced(sb, fdp, slot, fieldProvider.buildIterator(fdp, f1.getProviderId(), null), definition.getXCell().getOperator());
                }

                if (fdp != null && f2.getProviderId() == fdp.getFieldDataProviderId()) {
                    // If we should use the fields data provider, then just grab it!
                    o2 = f2.getDataChecked(sb, fdp, slot);
                } else // Else, we need to force the data through an iterator.
                {
                    // The forced row value is built with the Y field's provider id and the Y
                    // cell's operator.
                    o2 = f2.getDataForced(sb, fdp, slot, fieldProvider.buildIterator(fdp, f2.getProviderId(), null), definition.getYCell().getOperator());
                }

                // Each provider is added to its own cell, to the column's row-total cell, to the
                // row's column-total cell, and to the corner cell when one exists.
                addToMatrix(cells, fdp, o, o2);
                if (rowTotal != null) {
                    addToMatrix(cells, fdp, o, rowTotal);
                }
                if (colTotal != null) {
                    addToMatrix(cells, fdp, colTotal, o2);
                }
                if (addCorner) {
                    addToMatrix(cells, fdp, colTotal, rowTotal);
                }
                columnValues.add(o);
                rowValues.add(o2);
            } catch (FieldGetDataException gde) {
            }
        }

        // Add with new added value
        if (colTotal != null) {
            // The totals object takes one extra trailing slot, so it is always the last column.
            // toArray fills the array in place because the array is exactly the right size.
            this.columnValues = new Object[columnValues.size() + 1];
            columnValues.toArray(this.columnValues);
            this.columnValues[this.columnValues.length - 1] = colTotal;
        } else {
            this.columnValues = columnValues.toArray();
        }

        // Add with new added value
        if (rowTotal != null) {
            this.rowValues = new Object[rowValues.size() + 1];
            rowValues.toArray(this.rowValues);
            this.rowValues[this.rowValues.length - 1] = rowTotal;
        } else {
            this.rowValues = rowValues.toArray();
        }


        // Fill in the corner cell with the total cell of the definition
        if (addCorner) {
            MatrixKey key = new MatrixKey(colTotal, rowTotal);
            MatrixCell mc = (MatrixCell)cells.get(key);
            if (mc != null) {
                mc.cell = definition.totalCell;
            }
        }
    }

    public int getNumRows() {
        // The +1 accounts for the header row. getNumColumns does the same for the header column.
        return rowValues.length + 1;
    }

    public int getNumColumns() {
        return columnValues.length + 1;
    }


    /**
     * Returns the matrix cell at the given grid position, or null for header positions
     */
    public MatrixCell getCell(int row, int col) {
        // Row 0 and column 0 are headers and return null. The shared matrixKey is reused, so this
        // method is not reentrant.
        if (col - 1 < columnValues.length && row - 1 < rowValues.length && col > 0 && row > 0) {
            MatrixCell mc = (MatrixCell)cells.get(matrixKey.set(columnValues[col - 1], rowValues[row - 1]));
            return mc;
        }
        return null;
    }

    public MasterReport createReport(FieldDataProvider auxProvider) {
        return definition.findReport(Util.getCurrentSandbox(), slot, auxProvider);
    }

    public Cell getDisplayCell(int row, int col) {
        if (row == 0) {
            if (col == 0) {
                return definition.getSortCell();
            } else {
                return definition.getXCell();
            }
        } else {
            if (col == 0) {
                return definition.getYCell();
            } else {
                return ensureCell(getCell(row, col));
            }
        }
    }

    /**
     * Returns the cell of a matrix cell, creating an empty one if none is set yet.
     * Returns null if there is no matrix cell.
     */
    public Cell ensureCell(MatrixCell mc) {
        if (mc != null) {
            if (mc.cell == null) {
                mc.cell = new Cell();
            }
            return mc.cell;
        }
        return null;
    }

    public Object getCellValue(int row, int col) {
        // An index outside the grid returns an empty string instead of throwing. Negative indexes
        // are not checked.
        if (col > columnValues.length || row > rowValues.length) {
            return "";
        }

        if (row == 0) {
            if (col == 0) {
                // If top left, evaluate the parameterized sort cell and use it to generate value
                Cell sort = definition.getSortCell();
                if (sort != null) {
                    Field f = sort.getField();
                    // Only fields with a provider id of 0 or -1 are evaluated, against the global
                    // provider. Any other sort field shows an empty string.
                    if (f != null && fieldProvider != null && (f.getProviderId() == 0 || f.getProviderId() == -1)) {
                        Global g = fieldProvider.getSandbox().getGlobal();
                        try {
                            FieldData value = f.getDataForced(fieldProvider.getSandbox(), g, slot, null, null);
                            if (value == null) {
                                return "";
                            }
                            FieldFormat ff = sort.getFormat2();
                            if (ff == null || !ff.isEditFormat() || !value.isEditable()) {
                                // If data is a list, the field type is not 12 and a format is given,
                                // then format the list so the list is not lost
                                if (value instanceof FieldListData && f.getDataType() != 12 &&
                                    ff != null) {
                                    ((FieldListData)value).setListFormat(ff);
                                } else {
                                    value.setFormat(ff);
                                }
                            }
                            return value;
                        } catch (FieldGetDataException e) {
                            return "";
                        }
                    }
                }
                return "";
            } else {
                Object o = columnValues[col - 1];
                if (o instanceof FieldData) {
                    ((FieldData)o).setFormat(definition.getXCell().getFormat2());
                }
                return o;
            }
        }

        // Have fieldProvider keep track of the last X and Y values.
        if (col == 0) {
            Object o = rowValues[row - 1];
            if (o instanceof FieldData) {
                ((FieldData)o).setFormat(definition.getYCell().getFormat2());
            }
            // Row headers record the current row value in the provider's context, and data cells
            // record the column value in auxState. Callers that rely on these must read the row
            // header before that row's cells.
            if (fieldProvider != null) {
                fieldProvider.context = o;
            }
            return o;
        }

        if (fieldProvider != null) {
            fieldProvider.auxState = columnValues[col - 1];
        }
        MatrixCell mc = getCell(row, col);
        return mc;
    }

    public Object getRowHeaderValue(int index) {
        return null;
    }

    public Object getColumnHeaderValue(int index) {
        return null;
    }

    public HelpInfo getColumnHeaderHelpInfo(int index) {
        return null;
    }

    public boolean setCellValue(Object o, int row, int col) {
        return true;
    }

    public boolean isCellEditable(int row, int col) {
        return true;
    }

    public boolean clear(int row, int col) {
        return false;
    }
}
