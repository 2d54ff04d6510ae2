/*
 * Rounds the numeric value of its first chain element to a whole number, keeping that element's
 * data object, and rejects at validation data that cannot hold a decimal.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * The class representing the round field operator used to round a numerical
 * value.
 *
 *
 * @see FieldData
 * @see FieldDataOperator
 * @see FieldDataProvider
 * @see FieldSandbox
 *
 * @see FieldData
 *
 */

public class RoundOperator extends FieldDataOperator {

    /**
     * Constructor
     *
     * @param  flags Operator optional flags -- see bit mask constants
     */

    public RoundOperator(int flags) {
        super(flags);
        initResource(messages, "Round");
    }

    @Override
    public String getTitle() {
        return "Round";
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public int getOperatorCode() {
        return 1;
    }

    @Override
    public FieldData validate(FieldSandbox sandbox, ArrayList chain, FieldDataOperator properties) throws Exception {
        FieldData data = ((Field) chain.get(0)).cloneData(sandbox, properties);

        try {
            // Writing back the value it reads tests that the data takes a double; any failure
            // becomes the FirstParamDecimal message naming this operator.
            data.setDoubleValue(data.getDoubleValue());
        }
        catch (Exception ex) {
        	throw new Exception(MessageFormat.format(messages.getString("FirstParamDecimal"), getDisplayName()));
        }
        return data;
    }

    @Override
    public FieldData getData(FieldSandbox sandbox, ArrayList chain, FieldDataProvider provider, Slot slot, ExtIterator iterator, FieldDataOperator properties,
            boolean filter) throws FieldGetDataException {
        // The argument is evaluated with null properties, so no operator is applied to it here.
        FieldData dataObj = evaluateField(sandbox, (Field) chain.get(0), provider, slot, iterator, null, filter);

        // Math.round rounds halves up: 2.5 gives 3, -2.5 gives -2, and NaN gives 0. The result
        // overwrites the value in the data object, which is returned.
        dataObj.setDoubleValue(Math.round((double) Math.round(dataObj.getDoubleValue())));
        return dataObj;
    }
}
