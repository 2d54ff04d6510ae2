package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.spreadsheet.FieldGridComparator;
import com.selsaza.psnext.util.Slot;

/**
 * A class that allows the criterion for sorting line items
 * to be obtained from a field. The data is computed
 * before being compared. If the 
 * computation fails, the default data is used instead.
 *
 */
public class FieldComparator implements FieldGridComparator {
    
    private FieldSandbox sandbox;
    private Field field;
    private Slot slot;
    private boolean ascending;
    private FieldData defaultValue;
    
    /**
     * Creates a comparator that relies on the given field
     * @param sandbox
     *      the sandbox to use to compute the value
     * @param field
     *      the field to use to compute the value
     * @param slot
     *      the slot for a slotted field, optional.
     * @param ascending
     *      true if ascending
     */
    public FieldComparator(FieldSandbox sandbox, Field field, Slot slot, boolean ascending) {
        this.sandbox = sandbox;
        this.field = field;
        this.slot = slot;
        this.ascending = ascending;
    }
    
    /**
     * Creates a comparator that relies on the given field
     * @param sandbox
     *      the sandbox to use to compute the value
     * @param field
     *      the field to use to compute the value
     * @param ascending
     *      true if ascending
     */
    public FieldComparator(FieldSandbox sandbox, Field field, boolean ascending) {
        this(sandbox, field, null, ascending);
    }

    /**
     * @see com.selsaza.psnext.spreadsheet.FieldGridComparator#isAscending()
     */
    @Override
    public boolean isAscending() {
        return ascending;
    }
    
    /**
     * @see com.selsaza.psnext.spreadsheet.FieldGridComparator#getField()
     */
    @Override
    public Field getField() {
        return field;
    }
    
    public Field fieldFor(FieldDataProvider provider) {
        return getField();
    }

    /**
     * The zero integer is created lazily and reused for every computation that fails.
     */
    private FieldData defaultData() {
        if (defaultValue == null) {
            this.defaultValue = new FieldIntegerData(sandbox, 0);
        }
        return defaultValue;
    }

    /**
     * Computes the data.
     *
     */
    public FieldData dataOf(Object item) {
        
        FieldDataProvider linedata = null;
        if (item instanceof FieldDataProvider) {
            linedata = (FieldDataProvider) item;
        } else if (item instanceof FieldDataProviderProvider) {
            linedata = ((FieldDataProviderProvider) item).getFieldDataProvider();
        }
        
        if (linedata != null) {
            Field field = fieldFor(linedata);
            
            // Computes the value only when the field belongs to the same provider as the line.
            // Otherwise the line's string form is compared instead.
            if (field != null && field.getProviderId() == linedata.getFieldDataProviderId()) {
                try {
                    return field.getDataChecked(sandbox, linedata, slot);
                } catch (FieldGetDataException e) {
                    // Defaults to the default value.
                    return defaultData();
                }
            }

        }
        // A null item compares as the empty string.
        return new FieldStringData(sandbox, item != null ? item.toString() : "");
    }

    /**
     * Compares the values computed for the input.
     */
    public int compare(Object item1, Object item2) {
        FieldData data1 = dataOf(item1);
        FieldData data2 = dataOf(item2);
        
        // Descending order swaps the operands rather than negating the result, so a result of
        // Integer.MIN_VALUE cannot overflow.
        return ascending ? data1.compareValues(sandbox, data2) : data2.compareValues(sandbox, data1);
    }

}
