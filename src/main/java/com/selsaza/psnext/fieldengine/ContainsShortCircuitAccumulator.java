/*
 * Accumulator that ContainsOperator passes into evaluation. Each element is checked against a
 * fixed target, and the loop is stopped at the first element that contains it.
 */
package com.selsaza.psnext.fieldengine;

/**
 * This is the short circuit accumulator function for contains.
 */
public class ContainsShortCircuitAccumulator extends ContainsOperator {
	public FieldData target;
	
	public ContainsShortCircuitAccumulator(FieldData t) {
		super(-1);
		target = t;
	}
    public FieldData operate(FieldSandbox theSandbox, FieldData element1, FieldData element2, LoopControl theControl) throws FieldOperateException {
    	// A null element counts as no match. The loop is flagged to stop only when a match occurs
    	// and a LoopControl was supplied.
    	boolean matches = element2 != null && FieldListData.contains(theSandbox, element2, target);
        if (matches && theControl != null) {
        	theControl.stopped = true;
        }
		return new FieldBooleanData(theSandbox,matches);
	}
}
