package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Field data operator to implement the rand function
 * 
 */
public class RandOperator extends FieldDataOperator {

    public String name;
    public String displayName3;

    /**
     * Creates the operator with the specified syntax code.
     */
    public RandOperator(int code) {
        this(code, "Random", "Random");
    }

    /**
     * Creates the operator with the specified syntax code, name and title
     *
     * @param c the syntax code
     * @param n the name to use
     * @param t the title to use
     */
    public RandOperator(int c, String n, String t) {
        super(c);
        name = n;
        displayName3 = t;
        // The resource key is the name, so subclasses such as PowOperator get their own messages.
        initResource(messages, n);
    }

    /**
     * Returns the number of parameters the operator takes.
     */
    @Override
    public int getOperatorCode() {
        // One parameter, the upper bound of the random value.
        return 1;
    }

    /**
     * Checks that all parameters are numbers.
     */
    @Override
    public FieldData validate(FieldSandbox tree, ArrayList fields, FieldDataOperator cachedObjects) throws Exception {
        final int numFields = fields.size();
        for (int i = 0; i < numFields; i++) {
            FieldData cloned = ((Field) fields.get(i)).cloneData(tree, cachedObjects);
            final int typeCode = cloned.getTypeCode();
            // Only type codes 0 and 1 pass; for example, a text field as parameter 2 is reported
            // as "2" through i + 1.
            if (!(typeCode == 1 || typeCode == 0)) {
                throw new Exception(MessageFormat.format(messages.getString("ParamNForFuncXNumber"),
                        new Object[]{Integer.toString(i + 1), getDisplayName()}));
            }
        }
        // The result type is always a double, whatever the parameter types are.
        return new FieldDoubleData();
    }

    /**
     * Evaluates the operator for the given fields in the context
     * of the given sandbox and returns the result.
     *
     * @param fSandbox the context in which the field data is valid
     * @param fields   the fields uses in calculation
     * @param provider the end item providing the field data
     * @param slot     the time slot for which we evaluate
     * @throws FieldGetDataException field has unrecoverable errors
     */
    @Override
    public FieldData evaluate(FieldSandbox fSandbox, ArrayList fields, FieldDataProvider provider, Slot slot, ExtIterator step, FieldDataOperator cachedObjects, boolean inPEV)
    throws FieldGetDataException {
        FieldData field = evaluateField(fSandbox, (Field) fields.get(0), provider, slot, step, null, inPEV);
        // Gives a value in [0, bound) for a positive bound; a bound of 0 always gives 0, and a
        // negative bound gives (bound, 0].
        return new FieldDoubleData(fSandbox, Math.random() * field.getDoubleValue());
    }

    @Override
    public String getTitle() {
        return displayName3;
    }

    @Override
    public boolean isConstant() {
        // Reports the operator as constant even though each evaluation draws a new random number.
        return true;
    }

}
