package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * SortedListOperator sorts a list.
 */

public class SortedListOperator extends ListOperator {
    /**
     * Constructor of SortedListOperator.
     * @param rowOrder value passed to the superclass
     */

    public SortedListOperator(int rowOrder) {
        super(rowOrder);
        initResource(FieldDataOperator.messages, "Sort");
    }

    /**
     * Evaluates the list with this operator and returns it sorted.
     * @param sandbox The interface to the database and associated data.
     * @param params The parameter list for this operator.
     * @param fdp The data provider to which this data applies.
     * @param slot A time slot in which the data is defined.
     * @param eit The resource slots to which this data applies.
     * @param operator The optional (may be null) field data operator that customizes
     * behavior.
     * @param calculatedCPField indicates if the critical path should be calculated
     * for this field.
     * @return a FieldListData that is sorted
     * @throws FieldGetDataException if thrown by nested functions
     */

    @Override
    public FieldData fetchData(FieldSandbox sandbox, ArrayList params, FieldDataProvider fdp, Slot slot, ExtIterator eit, FieldDataOperator operator, boolean calculatedCPField) throws FieldGetDataException {
        // The field is evaluated with this operator as customizer, and the result is wrapped in a
        // new list ordered by createComparator.
        FieldData data = evaluateField(sandbox, (Field) params.get(0), fdp, slot, eit, this, calculatedCPField);

        return new FieldListData(sandbox, data, createComparator(sandbox), isDescending());
    }

    /**
     * Wraps the given data in a sorted FieldListData; null is returned unchanged.
     * @param sandbox The interface to the database and associated data.
     * @param value the data to sort.
     * @param itemCount the total number of items in the data.
     * @return the sorted FieldListData, or null.
     * @throws FieldGetDataException if thrown by nested functions
     */

    @Override
    public FieldData prepare(FieldSandbox sandbox, FieldData value, int itemCount) throws FieldGetDataException {
        // Null is passed through so an absent value stays absent instead of becoming an empty
        // sorted list.
        if (value != null) {
            return new FieldListData(sandbox, value, createComparator(sandbox), isDescending());
        } else {
            return value;
        }
    }

    /**
     * Creates the comparator that should be used to compare items
     * during sorting.
     * @param sandbox contextual sandbox.
     * @return the comparator.
     */

    public Comparator createComparator(final FieldSandbox sandbox) {
        return new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                // Every item must be a FieldData; any other item makes the cast throw
                // ClassCastException while sorting.
                FieldData e1 = (FieldData) o1;
                FieldData e2 = (FieldData) o2;

                // Ordering is entirely delegated to compareValues, so subclasses change the order
                // only through this comparator or isDescending.
                return e1.compareValues(sandbox, e2);
            }
        };
    }

    /**
     * Indicates whether the sort order is descending.
     * @return the default return value is always false
     */

    public boolean isDescending() {
        // Subclasses override this to reverse the order; both fetchData and prepare read it.
        return false;
    }

    /**
     * Returns the name of the operator, which is Sort.
     * @return Sort
     */

    @Override
    public String getTitle() {
        return "Sort";
    }
}
