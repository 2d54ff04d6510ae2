package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * An interface for operators that can be evaluated lazily.
 * 
 */
public interface CanShortCircuit {
    /**
     * Evaluate a field operator, stopping early when possible.
     */
    public FieldData executeShortCircuit(FieldSandbox sandbox, ArrayList parameters, FieldDataProvider dataProvider,
            Slot iterator, ExtIterator sublist, FieldDataOperator enclosingOperator,
            boolean currentOnly, FieldData fieldType) throws FieldGetDataException;
}
