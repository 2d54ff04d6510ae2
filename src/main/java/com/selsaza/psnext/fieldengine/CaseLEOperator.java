/*
 * Case/choice variant in which a case is taken when the selector compares less than or equal to
 * it. Everything else, including the order in which cases are tried, is inherited from
 * CaseOperator.
 */
package com.selsaza.psnext.fieldengine;

/**
 * The less-or-equal operator for case/choice
 */
public class CaseLEOperator extends CaseOperator implements CanShortCircuit {
    public CaseLEOperator(int defaultId) {
        super(defaultId);
        initResource( messages, "ChoiceLE" );    
    }
    
    public boolean isDated() {
		return true;
	}

	public String getTitle() {
        return "ChoiceLE";
    }
    public boolean valuesMatch(FieldSandbox theSandbox,
                        FieldData currentValue,
                        FieldData comparisonValue) {
		// The first case that the selector does not exceed wins. For example, selector 7 with
		// cases 3, 8, 9 returns the result paired with 8.
		return currentValue.compareValues(theSandbox,comparisonValue) <= 0;
	}
}
