package com.selsaza.psnext.fieldengine;

/**
 * A ReverseUniqueListOperator sorts the elements of a list in descending
 * order, eliminating duplicates.
 * @see FieldData
 *
 */

public class ReverseUniqueListOperator extends ReverseSortedListOperator {

    /**
     * Constructor
     *
     * @param flags Operator initial flags
     */

    public ReverseUniqueListOperator(int flags) {
        // The base constructor sets the RSort resource first, and this call then replaces it with
        // RUnique.
        super(flags);
        initResource(messages, "RUnique");
    }

    @Override
    public boolean isDescending(){
        return true;
    }

    @Override
    public String getTitle() {
        return "RUnique";
    }

}
