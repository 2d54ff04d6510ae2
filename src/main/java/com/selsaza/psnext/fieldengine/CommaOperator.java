/*
 * Operator for the list separator. Its display name is built from FieldListData.separator instead
 * of the registered name, it reports itself as field-based, and execute produces no data.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

public class CommaOperator extends FieldDataOperator {
    public CommaOperator(int defaultId) {
        super(defaultId);
    }
    
    //
    // comma is special; we override this method to not use the registered display name
    //
    public String getDisplayName() {
        // Concatenating onto an empty String turns the separator into a String of its own.
        return new String() + FieldListData.separator;
    }
    
    public String getTitle() {
        return ",";
    }
    public boolean isFieldBased() {
		return true;
	}

	public FieldData execute(FieldSandbox theSandbox,
			                     ArrayList parameters, 
			                     FieldDataProvider dataProvider,
			                     Slot iterator,
			                     ExtIterator sublist,
			                     FieldDataOperator enclosingOperator,
			                     boolean currentOnly)
	throws FieldGetDataException {
		// Returns null for every input.
		return null;
	}
}
