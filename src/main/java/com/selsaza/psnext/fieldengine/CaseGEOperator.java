/*
 * Case/choice variant in which a case is taken when the selector compares greater than or equal to
 * it. Everything else, including the order in which cases are tried, is inherited from
 * CaseOperator.
 */
package com.selsaza.psnext.fieldengine;

/**
 * The greater-or-equal operator for case/choice
 */
public class CaseGEOperator extends CaseOperator implements CanShortCircuit {
    public CaseGEOperator(int defaultId) {
        super(defaultId);
        initResource( messages, "ChoiceGE" );    
    }
    
    public boolean isDated() {
		return true;
	}

	public String getTitle() {
        return "ChoiceGE";
    }
    public boolean valuesMatch(FieldSandbox theSandbox,
                        FieldData currentValue,
                        FieldData comparisonValue) {
		// The first case that the selector is at least equal to wins. For example, selector 7 with
		// cases 10, 5, 0 returns the result paired with 5.
		return currentValue.compareValues(theSandbox,comparisonValue) >= 0;
	}
}
