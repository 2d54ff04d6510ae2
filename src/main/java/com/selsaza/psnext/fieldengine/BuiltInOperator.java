/*
 * Operator registered under the resource key "built_in" with the title "built-in". It performs no
 * evaluation of its own: execute returns null whatever parameters, provider or iterator it
 * receives.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

// A placeholder operator
public class BuiltInOperator extends FieldDataOperator {
	public BuiltInOperator(int defaultId) {
		super(defaultId);
		initResource(messages, "built_in");
	}
	
	public String getTitle() {
		return "built-in";
	}

	public FieldData execute(FieldSandbox theSandbox,
			                     ArrayList parameters, 
			                     FieldDataProvider dataProvider,
			                     Slot iterator,
			                     ExtIterator sublist,
			                     FieldDataOperator enclosingOperator,
			                     boolean currentOnly)
	throws FieldGetDataException {
		// The result is null for every input, so a caller that evaluates this operator gets no
		// data back.
		return null;
	}
}
