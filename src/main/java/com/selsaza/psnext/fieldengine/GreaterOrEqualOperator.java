/*
 * Comparison operator whose compare calls the left value's isGreaterOrEqual, displayed with the
 * symbol ">=".
 */
package com.selsaza.psnext.fieldengine;

public class GreaterOrEqualOperator extends ComparisonOperator {

    public GreaterOrEqualOperator(int eigenvalue) {
        super(eigenvalue);

        initResourceBundle(messages, "greaterThanOrEqual", false);
    }

    @Override
    public FieldData compare(FieldSandbox as, FieldData left, FieldData right) throws FieldGetDataException {
        return left.isGreaterOrEqual(as, right);
    }

    @Override
    public String getDisplayName() {
        return ">=";
    }

}
