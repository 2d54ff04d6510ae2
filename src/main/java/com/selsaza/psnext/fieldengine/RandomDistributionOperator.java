/*
 * Base for random operators that checks the parameters and fixes the result type; it does no
 * random sampling itself. validate clones the first parameter's data, requires that many
 * parameters to share its type code, and accepts only numeric-like data. The checked clone becomes
 * the result type. Each operator instance owns its own Random generator, and isConstant reports
 * true.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Random;

/**
 * A base class for all random functions.
 */
public abstract class RandomDistributionOperator extends FieldDataOperator {

    /**
     * One generator per operator instance, created at construction and never reseeded in this
     * class.
     */
    public Random random = new Random();

    /**
     * Creates the operator with the specified syntax code.
     */
    public RandomDistributionOperator(int code) {
        super(code);
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    /**
     * Checks that all parameters are of the same type and that this type can be randomized.
     */
    @Override
    public FieldData validate(FieldSandbox owner, ArrayList fields, FieldDataOperator cachedObjects) throws Exception {
        // getOperatorCode gives the number of parameters to compare. Index 0 is read
        // unconditionally, so fields must hold at least one entry and at least requiredParams
        // entries.
        final int requiredParams = getOperatorCode();
        FieldData cloned = ((Field) fields.get(0)).cloneData(owner, cachedObjects);
        for (int i = 1; i < requiredParams; ++i) {
            if (cloned.getTypeCode() != ((Field) fields.get(i)).cloneData(owner, cachedObjects).getTypeCode()) {
                throw new Exception(messages.getString("All_parameters_must_be_of"));
            }
        }
        // Only the first parameter's data is tested here; the others were already matched to its
        // type code.
        if (!cloned.isNumericLike()) {
            throw new Exception(MessageFormat.format(messages.getString("Cannot_randomize_type_0_"), new Object[]{cloned.getText()}));
        }
        // The clone serves as the result type, so the operator yields the parameters' common type.
        return cloned;
    }

    @Override
    public FieldData evaluate(FieldSandbox owner, ArrayList fields, FieldDataProvider provider, Slot slot, ExtIterator step, FieldDataOperator cachedObjects, boolean inPEV) throws FieldGetDataException {
        return null;
    }
}
