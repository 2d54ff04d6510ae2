package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * The calendar range start operator
 */
public class RangeStartOperator extends FieldDataOperator {

    /**
     * Epoch plus eight hours, used as the start date when there is no slot.
     */
    private static final long MILLISECONDS_IN_8_HOURS = 8 * 60 * 60 * 1000L;
    
    /**
     * Creates the operator with the specified syntax code.
     */
    public RangeStartOperator(int syntaxId) {
        super(syntaxId);
        initResource(messages, "RangeStart");
    }

    /**
     * Returns the number of parameters the operator takes.
     */
    @Override
    public int getOperatorCode() {
        return 0;
    }

    @Override
    public FieldData validate(FieldSandbox owner, ArrayList fields, FieldDataOperator cachedObjects) throws Exception {
        return new FieldDateData(owner, MILLISECONDS_IN_8_HOURS);
    }

    /**
     * Returns the start of the slot, or a default date when there is no slot.
     */
    @Override
    public FieldData evaluate(FieldSandbox owner,
            ArrayList fields,
            FieldDataProvider provider,
            Slot slot,
            ExtIterator step,
            FieldDataOperator cachedObjects,
            boolean inPEV)
    throws FieldGetDataException {
        // Without a slot the start is the epoch plus eight hours, which is 28,800,000 ms.
        long startTime = MILLISECONDS_IN_8_HOURS;
        if (slot != null) {
            startTime = slot.getStart();
        }
        return new FieldDateData(owner, startTime);
    }

    @Override
    public String getTitle() {
        return "RangeStart"; //$NON-NLS-1$
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public boolean anyMatch(FieldSandbox tree, ArrayList fields, FieldDataProvider provider, Slot slot) {
        return true;
    }

}
