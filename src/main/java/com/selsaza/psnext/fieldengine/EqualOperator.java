package com.selsaza.psnext.fieldengine;

import java.util.ArrayList;

/**
 * Is equivalent to the {@code ==} operator. Its display name is
 * {@code =} instead of the internationalized name.
 */
public class EqualOperator extends ComparisonOperator {

    /**
     * Constructs the equality operator.
     */
    public EqualOperator(int action) {
        super(action);
        // The final false is passed on to the resource setup; the shown name comes from
        // getDisplayName.
        this.initResourceBundle(FieldDataOperator.messages, "equals", false);
    }

    /**
     * Invokes {@link FieldData#isEqualTo(FieldSandbox, FieldData)}.
     */
    @Override
    public FieldData compare(FieldSandbox sandbox, FieldData argument,
            FieldData expected) throws FieldGetDataException {
        return new FieldBooleanData(sandbox,
                argument.isEqualTo(sandbox, expected));
    }

    /**
     * Validates the two compared fields, then the operator itself.
     * @param sandbox in which the operation is run
     * @param args are the fields to compare.
     * @param finalOp is the final operator
     *
     * @exception exception is thrown if failure to validate field
     */
    @Override
    public FieldData validate(FieldSandbox sandbox, ArrayList args,
            FieldDataOperator finalOp) throws Exception {
        // Both operands are checked first, so args must hold at least two fields.
        FieldStringData.validateOperands(sandbox,
                (Field) args.get(0), (Field) args.get(1));

        return super.validate(sandbox, args, finalOp);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName() {
        return "=";  // show only this name, there is no i18n
    }
}
