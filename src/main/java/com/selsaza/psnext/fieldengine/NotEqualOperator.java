/*
 * Comparison operator shown as "!=" that yields boolean data which is true when
 * FieldData.isEqualTo reports the operands unequal; validation first checks the operand pair
 * through FieldStringData.validateOperands, then runs the parent's comparison validation.
 */
package com.selsaza.psnext.fieldengine;

import java.util.ArrayList;

public class NotEqualOperator extends ComparisonOperator
{
    public NotEqualOperator(int id) {
        super(id);
        initResourceBundle(messages, "notEquals", false);
    }
        
    @Override
    public FieldData compare(FieldSandbox ctx, FieldData a, FieldData b) throws FieldGetDataException {
        return new FieldBooleanData(ctx, !a.isEqualTo(ctx, b));
    }

    @Override
    public FieldData validate(FieldSandbox context, ArrayList fields, FieldDataOperator parent)
    throws Exception {
        FieldStringData.validateOperands(context, (Field)fields.get(0), (Field)fields.get(1));
        return super.validate(context, fields, parent);
    }

    @Override
    public String getDisplayName() {
        return "!=";
    }

}
