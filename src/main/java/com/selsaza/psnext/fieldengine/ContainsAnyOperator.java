/*
 * Tests whether the first operand matches any part of the second by delegating to
 * FieldData.matchesAny. validate applies matchesAny to the parameters' cloned data to obtain the
 * result type. execute evaluates both parameters and applies the same call to their values.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * Return true if the specified value is any of the sub-values (or the sub-row).
 */
public class ContainsAnyOperator extends FieldDataOperator {
    public ContainsAnyOperator(int defaultId) {
        super(defaultId);
        initResource( messages, "containsAny" );    
    }
    
    public int getOperatorCode() {
        return 2;
    }

    public boolean isLazy() {
		return true;
	}

	public String getTitle() {
        return "containsAny";
    }
    
    public FieldData validate(FieldSandbox theSandbox, ArrayList parameters, FieldDataOperator enclosingOperator) throws Exception {
        return ((Field)parameters.get(0)).cloneData(theSandbox, enclosingOperator).matchesAny(theSandbox,((Field)parameters.get(1)).cloneData(theSandbox, enclosingOperator));
    }

	public FieldData execute(FieldSandbox theSandbox,
			ArrayList parameters, 
			FieldDataProvider dataProvider,
			Slot iterator,
			ExtIterator sublist,
			FieldDataOperator enclosingOperator,
			boolean currentOnly)
	        throws FieldGetDataException {
        // The first parameter is evaluated before the second, and both are evaluated in full, with
        // no accumulator. Unlike ContainsOperator, this path never stops early.
        return evaluateField(theSandbox,(Field)parameters.get(0),dataProvider,iterator,sublist,null,currentOnly).matchesAny(theSandbox,evaluateField(theSandbox,(Field)parameters.get(1),dataProvider,iterator,sublist,null,currentOnly));
	}
}
