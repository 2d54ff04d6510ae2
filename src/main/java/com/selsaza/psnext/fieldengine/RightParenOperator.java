package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * The class representing the right parenthesis field operator (for arithmetic
 * expressions).  It is used to group field elements together (depending on
 * order of operations).
 *
 *
 * @see FieldData
 * @see FieldDataOperator
 * @see FieldDataProvider
 * @see FieldSandbox
 *
 * @see LeftParenOperator
 *
 */

public class RightParenOperator extends FieldDataOperator {

    /**
     * Constructor
     *
     * @param  flags Operator optional flags -- see bit mask constants
     */

    public RightParenOperator(int flags) {
        super(flags);
    }

    @Override
    public String getDisplayName() {
        // This operator only marks the end of a group for the parser and produces no data of its
        // own.
        return ")";
    }

    @Override
    public boolean isFlagged() {
        // Flagged for the parser; its getData always returns null, so callers must not evaluate it
        // as a value.
        return true;
    }

    @Override
    public FieldData getData(FieldSandbox sandbox, ArrayList chain, FieldDataProvider provider, Slot timeSlot, ExtIterator tl, FieldDataOperator properties, boolean filter)
        throws FieldGetDataException {
        return null;
    }
}
