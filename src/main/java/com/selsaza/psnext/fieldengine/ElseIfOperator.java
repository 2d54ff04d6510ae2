package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * This operator can take several {@code BooleanData} values and another
 * value that is the default value to return when all previous conditions are false.
 */
public class ElseIfOperator extends FieldDataOperator implements CanShortCircuit {

    /**
     * Constructs a new ElseIf operator.
     */
    public ElseIfOperator(int action) {
        super(action);
        this.initResource(FieldDataOperator.messages, "IfElse");
    }

    /**
     * @return 3
     */
    @Override
    public int getOperatorCode() {
        return 3;
    }

    /**
     * @return true if the argument count is at least 3.
     */
    @Override
    public boolean matchesCode(int op) {
        return op >= 3;
    }

    /**
     * Validates that every condition is boolean and coerces the branch values
     * to a common type.
     *
     * @param sandbox in which the operation is run
     * @param args are the configuration of validated fields.
     * @param finalOp serves to reference scope information to allow
     * the validation routine to reach out into the scope of end-users.
     *
     * @return a FieldData object
     *
     * @exception exception is thrown if failure to validate field
     */
    @Override
    public FieldData validate(FieldSandbox sandbox, ArrayList args,
            FieldDataOperator finalOp) throws Exception {
        FieldData result = null;

        // even fields are conditions, odd fields are the resulting values
        int argn;

        // Conditions sit at even positions with values after them, e.g. 5 args give two pairs and
        // a default.
        for (argn = 0; argn < (args.size() - 1); argn += 2) {
            FieldData r = ((Field) args.get(argn)).cloneData(sandbox,
                    finalOp);

            this.checkDataType(r, argn, 3);
            FieldData r2 = ((Field) args.get(argn + 1)).cloneData(sandbox, finalOp);
            // Each branch value is coerced against the running result, so all branches share one
            // type.
            result = coerceData(sandbox, r2, result);
        }

        // the remaining field is the default value
        if (argn < args.size()) {
            FieldData r = ((Field) args.get(argn)).cloneData(sandbox,
                    finalOp);
            result = coerceData(sandbox, r, result);
        } else {
            throw new Exception(MessageFormat.format(
                    FieldDataOperator.messages.getString("ElseIfMissingDefault"),
                    new Object[]{getDisplayName()}));
        }

        return result;
    }

    /**
     * Validates the arguments, then evaluates them lazily.
     *
     * @param sandbox in which the operation is run
     * @param args are the configuration of validated fields.
     * @param fieldDataProvider has values to compare for calculated field
     * evaluation.
     * @param baseSlot is the date slot.
     * @param currentDomain is the current domain iterator.
     * @param finalOp serves to reference scope information to allow
     * the evaluation routine to reach out into the scope of end-users.
     * @param enforcePermissions is boolean to enforce permission reading
     * field's values
     *
     * @return a FieldData object
     *
     * @exception FieldGetDataException is thrown if field data fails to
     * validate.
     */
    @Override
    public FieldData computeValue(FieldSandbox sandbox, ArrayList args,
            FieldDataProvider fieldDataProvider, Slot baseSlot,
            ExtIterator currentDomain, FieldDataOperator finalOp,
            boolean enforcePermissions) throws FieldGetDataException {
        // This signature is not expected to be called; validation errors below are swallowed and
        // then surface as a missing return type.
        Verify.check(false, "Should never call a short-circuit op with this signature");
        FieldData expectedReturnType = null;

        try {
            expectedReturnType = this.validate(sandbox, args, finalOp);
        } catch (Exception e) {
        }

        return executeShortCircuit(sandbox, args, fieldDataProvider, baseSlot,
                currentDomain, finalOp, enforcePermissions, expectedReturnType);
    }

    /**
     * Returns the value of the first branch whose condition is true, or the
     * default value, coerced to the expected return type.
     */
    @Override
    public FieldData executeShortCircuit(FieldSandbox sandbox, ArrayList args,
            FieldDataProvider fieldDataProvider, Slot baseSlot,
            ExtIterator currentDomain, FieldDataOperator finalOp,
            boolean enforcePermissions, FieldData expectedReturnType)
            throws FieldGetDataException {
        if (expectedReturnType == null) {
            throw new FieldGetDataException();
        }

        int argn;
        FieldData result = null;

        // evaluate the condition value and switch on it
        for (argn = 0; argn < (args.size() - 1); argn += 2) {
            FieldData r = evaluateField(sandbox, (Field) args.get(argn),
                    fieldDataProvider, baseSlot, currentDomain, null,
                    enforcePermissions);

            // A non-boolean or null condition counts as false.
            if ((r instanceof FieldBooleanData) &&
                    ((FieldBooleanData) r).getValue()) {
                r = evaluateField(sandbox, (Field) args.get(argn + 1),
                        fieldDataProvider, baseSlot, currentDomain, null,
                        enforcePermissions);

                if (r == null) {
                    throw new FieldOperateException();
                }

                result = r;

                break;
            }
        }

        if (result == null) {
            // The last argument is the default; with an odd count it follows the last value.
            result = evaluateField(sandbox, (Field) args.get(args.size() - 1),
                    fieldDataProvider, baseSlot, currentDomain, null,
                    enforcePermissions);
        }

        if (result == null) {
            throw new FieldOperateException();
        }

        // always coerce to expected return type
        return result.coerceTo(sandbox, expectedReturnType, false);
    }

    /**
     * @return "IfElse"
     */
    @Override
    public String getTitle() {
        return "IfElse";
    }

    /**
     * @return true
     *
     * @see FieldDataOperator
     */
    @Override
    public boolean isConstant() {
        return true;
    }

    /**
     * @return true
     */
    @Override
    public boolean isDated() {
        return true;
    }
}
