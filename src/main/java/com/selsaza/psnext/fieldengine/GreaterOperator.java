/*
 * Comparison operator whose compare calls the left value's isGreaterThan, displayed as ">".
 */
package com.selsaza.psnext.fieldengine;

public class GreaterOperator extends ComparisonOperator {

    public GreaterOperator(int eigenvalue) {
        super(eigenvalue);

        initResourceBundle(messages, "greaterThan", false);
    }

    @Override
    public FieldData compare(FieldSandbox as, FieldData left, FieldData right) throws FieldGetDataException {
        return left.isGreaterThan(as, right);
    }

    @Override
    public String getDisplayName() {
        return ">";
    }

}
