package com.selsaza.psnext.fieldengine;

import java.util.Comparator;

/**
 * A ReverseSortedListOperator can be used to sort the elements of a list in
 * descending order.
 *
 * @see FieldData
 *
 */

public class ReverseSortedListOperator extends SortedListOperator {

    /**
     * Constructor
     *
     * @param flags Operator initial flags
     */

    public ReverseSortedListOperator(int flags) {
        super(flags);
        initResource(messages, "RSort");
    }

    @Override
    public String getTitle() {
        return "RSort";
    }

    @Override
    public Comparator createComparator(final FieldSandbox sandbox) {
        // The data comparison is negated to sort in descending order. The items must be FieldData.
        return new Comparator(){
            @Override
            public int compare(Object a, Object b) {
                FieldData dataa = (FieldData)a;
                FieldData datab = (FieldData)b;
                // Negating Integer.MIN_VALUE would leave it unchanged, so compareValues is relied
                // on to return small values.
                return -dataa.compareValues(sandbox, datab);
            }
            
        };
    }
}
