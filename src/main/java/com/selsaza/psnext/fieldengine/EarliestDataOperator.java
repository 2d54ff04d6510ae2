package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * The start date of the time range the parameters have data in (their merged slot); an unset date
 * when none has any. LatestDataOperator gives the finish.
 */
public class EarliestDataOperator extends FieldDataOperator {
    public EarliestDataOperator(int id) {
        super(id);
        loadResources(messages, "DataStart");
    }

    @Override
    public String getTitle() {
        return "DataStart";
    }

    @Override
    public boolean isVariadic() {
        return true;
    }

    @Override
    public int getOperatorCode() {
        return 1;
    }

    @Override
    public boolean isRangeBased() {
        return true;
    }

    @Override
    public FieldData validate(FieldSandbox sandbox, ArrayList params, FieldDataOperator op) throws Exception {
        return new FieldDateData();
    }

    @Override
    public FieldData evaluateArguments(FieldSandbox sandbox, ArrayList params, FieldDataProvider provider, Slot slot,
            ExtIterator dates, FieldDataOperator op, boolean recoverable) throws FieldGetDataException {
        Slot merged = getMergedSlot(sandbox, params, provider);
        if (merged != null)
            return new FieldDateData(sandbox, merged.getStart());
        return new FieldDateData(sandbox, -1L);
    }
}
