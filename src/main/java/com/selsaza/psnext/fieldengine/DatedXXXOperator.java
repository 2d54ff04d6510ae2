package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * This is the superclass for the Slot-Data operators Max, Min and ValuesList.
 *  
 */
public abstract class DatedXXXOperator extends FieldDataOperator {

    /**
     * Constructor.
     *  
     */
    public DatedXXXOperator(int maxType) {
        super(maxType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConstant() {
        return true;
    }

    /**
     * Returns the title of the operator.
     * 
     * @return The title of the operator.
     */
    @Override
    abstract public String getTitle();

    /**
     * Returns the operator code.
     * 
     * @return 1
     */
    @Override
    public int getOperatorCode() {
        return 1;
    }

    /**
     * Tests if a code matches the operator code
     * 
     * @param code
     * @return True if the codes match.
     */
    @Override
    public boolean matchesCode(int code) {
        return code >= 1;
    }

    /**
     * Computes the Field Data when no slot qualifier is given.
     * 
     * @param sandbox
     * @param field
     * @return FieldData for this operator
     * @throws Exception
     */
    abstract public FieldData computeField(FieldSandbox sandbox, Field field) throws Exception;

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldData validate(FieldSandbox sandbox, ArrayList params, FieldDataOperator currentOp) throws Exception {
        int theOpCode = getOperatorCode();
        // The operator code is 1, so the optional date parameters sit at index 1 (start) and 2
        // (end).
        if (params.size() > theOpCode) {
            if (((Field) params.get(theOpCode)).cloneData(sandbox, currentOp).getTypeCode() != 4) {
                throw new Exception(java.text.MessageFormat.format(messages.getString("SecondParamDate"), //$NON-NLS-1$
                        new Object[] { getDisplayName() }));
            }
            if (params.size() > theOpCode + 1) {
                if (((Field) params.get(theOpCode + 1)).cloneData(sandbox, currentOp).getTypeCode() != 4) {
                    throw new Exception(java.text.MessageFormat.format(messages.getString("ThirdParamDate"), //$NON-NLS-1$
                            new Object[] { getDisplayName() }));
                }
            }
        }
        Field theFirstExp = (Field) params.get(0);
        if (theFirstExp.getRangeKind() == 2) {
            FieldData data = computeField(sandbox, theFirstExp);
            return data;
        } else {
            throw new Exception(java.text.MessageFormat.format(messages.getString("FirstParamDated"), //$NON-NLS-1$
                    new Object[] { getDisplayName() }));
        }
    }

    /**
     * Combines two FieldData instances into one instance.
     * 
     * @param sandbox
     * @param currentResult
     * @param newData
     * @param availableSlot
     * 
     * @return The combination of two FieldData instances.
     * @throws FieldOperateException
     */
    abstract public FieldData combine(FieldSandbox sandbox, FieldData currentResult, FieldData newData, Slot availableSlot) throws FieldOperateException;

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldData computeData(FieldSandbox sandbox, ArrayList params, FieldDataProvider root, Slot range, ExtIterator providingSlotList,
            FieldDataOperator currentOp, boolean readValue) throws FieldGetDataException {
        FieldData currentResult = null;
        // By default the window is unbounded: 0 to Long.MAX_VALUE.
        long startDate = 0L;
        long endDate = Long.MAX_VALUE;
        if (params.size() > 1) {
            startDate = ((FieldDateData) evaluateField(sandbox, (Field) params.get(1), root, range, providingSlotList, null, readValue)).getLongValue();
            if (params.size() > 2) {
                endDate = ((FieldDateData) evaluateField(sandbox, (Field) params.get(2), root, range, providingSlotList, null, readValue)).getLongValue();
            }
        }
        Field dataField = (Field) params.get(0);
        ExtIterator theItr = dataField.computeIterator(sandbox, root, providingSlotList, currentOp);
        if (theItr != null) {
            theItr.toFirst();
            while (theItr.hasNext()) {
                Slot theSlot = (Slot) theItr.next();
                // Slots are assumed to be in start order: slots ending before the window are
                // skipped, and the loop stops at the first slot starting after it.
                if (theSlot.getEnd() < startDate) {
                    continue;
                }
                if (theSlot.getStart() > endDate) {
                    break;
                }
                // Partly overlapping slots are clipped to the window before evaluation; for
                // example, slot [0,100] with window [50,80] becomes [50,80].
                if (theSlot.getStart() < startDate) {
                    theSlot = new Slot(startDate, theSlot.getEnd());
                }
                if (theSlot.getEnd() > endDate) {
                    theSlot = new Slot(theSlot.getStart(), endDate);
                }
                FieldData theData = evaluateField(sandbox, (Field) params.get(0), root, theSlot, providingSlotList, null, readValue);
                currentResult = combine(sandbox, currentResult, theData, theSlot);
            }
        }
        // If no slot fell in the window, the no-qualifier result is returned with its state reset;
        // any failure is reported as FieldGetDataException.
        if (currentResult == null) {
            try {
                currentResult = computeField(sandbox, dataField);
                currentResult.resetState();
            } catch (Exception e) {
                throw new FieldGetDataException();
            }
        }
        return currentResult;
    }
}
