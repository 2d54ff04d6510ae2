package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * The calendar range finish operator
 */
public class RangeFinishOperator extends FieldDataOperator {

    /**
     * Date used as the finish when there is no slot, and also as the validated result.
     */
    private static final long DEFAULT_FINISH_TIME = 4102387200000L;

    /**
     * Creates the operator with the specified syntax code.
     */
    public RangeFinishOperator(int syntaxId) {
        super(syntaxId);
        initResource(messages, "RangeFinish");
    }

    /**
     * Returns the number of parameters the operator takes.
     */
    @Override
    public int getOperatorCode() {
        return 0;
    }

    @Override
    public FieldData validate(FieldSandbox owner, ArrayList fields, FieldDataOperator cachedObjects) throws Exception {
        // Validation uses the default finish date, because no slot exists at that point.
        return new FieldDateData(owner, DEFAULT_FINISH_TIME);
    }

    /**
     * Returns the end of the slot, or a default date when there is no slot.
     */
    @Override
    public FieldData evaluate(FieldSandbox owner,
            ArrayList fields,
            FieldDataProvider provider,
            Slot slot,
            ExtIterator step,
            FieldDataOperator cachedObjects,
            boolean inPEV) throws FieldGetDataException {
        // The default applies only when the slot is null.
        long finishTime = DEFAULT_FINISH_TIME;
        if (slot != null) {
            finishTime = slot.getEnd();
        }
        return new FieldDateData(owner, finishTime);
    }

    @Override
    public String getTitle() {
        return "RangeFinish"; //$NON-NLS-1$
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public boolean anyMatch(FieldSandbox tree, ArrayList fields, FieldDataProvider provider, Slot slot) {
        return true;
    }
}
