/*
 * Computes the start date of the latest unbroken run of slots in which a dated field's value
 * equals its current value, limited to a date window. validate checks the parameter types and that
 * the compared values accept each other, and returns a date value as the result type. computeData
 * reads up to four parameters: the dated field, an optional field giving the value to compare
 * against, a lower bound, and an upper bound. It then walks the dated field's slots, backward when
 * the iterator allows it and forward otherwise. The result is the start of the matching run, or -1
 * when nothing matches.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * This is the implementation of the Slot-Data operator GetLatestChangeDate
 *  
 */
public class DatedGetLatestChangeDateOperator extends FieldDataOperator {

    /**
     * Constructor.
     *  
     */
    public DatedGetLatestChangeDateOperator(int getLatestDatedChangeType) {
        super(getLatestDatedChangeType);
        initResource(messages, "DatedGetLatestChangeDate"); // $NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConstant() {
        return true;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName() {
        return messages.getString("DatedGetLatestChangeDate"); // $NON-NLS-1$
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return "DatedGetLatestChangeDate"; // $NON-NLS-1$
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public int getOperatorCode() {
        return 1;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean matchesCode(int code) {
        return code >= 1;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public FieldData validate(FieldSandbox sandbox, ArrayList params, FieldDataOperator currentOp) throws Exception {
        // The optional third and fourth parameters are the lower and upper date bounds, and both
        // must report type code 4. The fourth is only checked when the third is present.
        if (params.size() > 2) {
            if (((Field) params.get(2)).cloneData(sandbox, currentOp).getTypeCode() != 4) {
                throw new Exception(java.text.MessageFormat.format(messages.getString("ThirdParamDate"), //$NON-NLS-1$
                        new Object[] { getDisplayName() }));
            }
            if (params.size() > 3) {
                if (((Field) params.get(3)).cloneData(sandbox, currentOp).getTypeCode() != 4) {
                    throw new Exception(java.text.MessageFormat.format(messages.getString("FourthParamDate"), //$NON-NLS-1$
                            new Object[] { getDisplayName() }));
                }
            }
        }
        Field data = (Field) params.get(0);
        // Only a first parameter of range kind 2 is accepted; anything else is rejected with the
        // FirstParamDated message.
        if (data.getRangeKind() == 2) {
            FieldData theData = cloneFieldData(sandbox, data);
            FieldData theData2 = theData;
            if (params.size() > 1) {
                data = (Field) params.get(1);
                theData2 = cloneFieldData(sandbox, data);
            }
            // The two values must accept each other as operands in both directions, because
            // computeData compares them with isEqualTo.
            if (theData == null || theData2 == null || !theData.acceptsOperand(theData2) || !theData2.acceptsOperand(theData)) {
                throw new Exception(java.text.MessageFormat.format(messages.getString("1_2_Comparable_Data"), //$NON-NLS-1$
                        new Object[] { getDisplayName(), theData == null ? null : theData.getText(), theData2 == null ? null : theData2.getText() }));
            }
            // The returned value only describes the result type; its date is the same floor
            // constant that computeData applies.
            return new FieldDateData(sandbox, 28800000L);
        } else {
            throw new Exception(java.text.MessageFormat.format(messages.getString("FirstParamDated"), //$NON-NLS-1$
                    new Object[] { getDisplayName() }));
        }
    }

    /**
     * Clones with a null operator, while the type checks above pass currentOp.
     */
    public FieldData cloneFieldData(FieldSandbox sandbox, Field f) throws Exception {
        return f.cloneData(sandbox, (FieldDataOperator) null);
    }

    @Override
    public FieldData computeData(FieldSandbox sandbox, ArrayList params, FieldDataProvider root, Slot range, ExtIterator providingSlotList,
            FieldDataOperator currentOp, boolean readValue) throws FieldGetDataException {
        // With no fourth parameter, the upper bound is the current wall-clock time. With no third
        // parameter, the lower bound stays 0.
        long myDate = System.currentTimeMillis();
        long latestAllowedDate = 0L;
        Slot latestActiveSlot = null;
        if (params.size() > 2) {
            latestAllowedDate = ((FieldDateData) evaluateField(sandbox, (Field) params.get(2), root, range, providingSlotList, null, readValue))
                    .getLongValue();
            if (params.size() > 3) {
                myDate = ((FieldDateData) evaluateField(sandbox, (Field) params.get(3), root, range, providingSlotList, null, readValue))
                        .getLongValue();
            }
        }
        Field dataField;
        if (params.size() > 1) {
            dataField = (Field) params.get(1);
        } else {
            dataField = (Field) params.get(0);
        }
        // The value to match is the second parameter when there is one, otherwise the dated field
        // itself, evaluated with a null range instead of a slot.
        FieldData theCurrentData = evaluateField(sandbox, dataField, root, null, providingSlotList, null, readValue);

        if (theCurrentData != null) {
            ExtIterator theItr = ((Field) params.get(0)).computeIterator(sandbox, root, providingSlotList, currentOp);

            if (theItr != null) {
                boolean traversePreviousItems = true;
                // Iterators that throw UnsupportedOperationException on toLast are scanned forward
                // from the start instead.
                try {
                    theItr.toLast();
                } catch (UnsupportedOperationException e) {
                    theItr.toFirst();
                    traversePreviousItems = false;
                }
                if (traversePreviousItems) {
                    while (theItr.hasPrevious()) {
                        Slot theSlot = (Slot) theItr.previous();
                        // Slots that start after the upper bound are skipped, and the scan keeps
                        // stepping back.
                        if (theSlot.getStart() <= myDate) {
                            // Once a slot ends before the lower bound, every earlier slot does
                            // too, so the scan stops.
                            if (theSlot.getEnd() < latestAllowedDate) {
                                break;
                            }
                            // A slot that straddles the lower bound is cut so that it starts at
                            // the bound. For example, with a bound of 15, the slot [10,20) is
                            // evaluated as [15,20).
                            if (theSlot.getStart() < latestAllowedDate) {
                                theSlot = new Slot(latestAllowedDate, theSlot.getEnd());
                            }
                            FieldData theData = evaluateField(sandbox, (Field) params.get(0), root, theSlot, providingSlotList, null, readValue);
                            // Each matching slot overwrites the previous one while the scan moves
                            // back, so the earliest slot of the run is kept. The first mismatch
                            // after a match ends the search. Example: with slots A[0,10),
                            // B[10,20), B[20,30) and current value B, the result is the start 10.
                            if (theData != null && theCurrentData.isEqualTo(sandbox, theData)) {
                                latestActiveSlot = theSlot;
                            } else {
                                if (latestActiveSlot != null) {
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    boolean inMatchingRun = false;
                    while (theItr.hasNext()) {
                        Slot theSlot = (Slot) theItr.next();
                        // The forward scan skips slots that end before the lower bound and stops
                        // at the first slot that starts after the upper bound.
                        if (theSlot.getEnd() < latestAllowedDate) {
                            continue;
                        }
                        if (theSlot.getStart() > myDate) {
                            break;
                        }
                        if (theSlot.getStart() < latestAllowedDate) {
                            theSlot = new Slot(latestAllowedDate, theSlot.getEnd());
                        }
                        FieldData theData = evaluateField(sandbox, (Field) params.get(0), root, theSlot, providingSlotList, null, readValue);
                        if (theData != null && theCurrentData.isEqualTo(sandbox, theData)) {
                            // The forward scan keeps the first slot of the latest unbroken run.
                            if (!inMatchingRun) {
                                latestActiveSlot = theSlot;
                                inMatchingRun = true;
                            }
                        } else {
                            // A mismatch closes the run, so a later match starts a new run and
                            // replaces the recorded slot. The last run wins.
                            inMatchingRun = false;
                        }
                    }
                }
            }
        }
        if (latestActiveSlot != null) {
            long theDate = latestActiveSlot.getStart();
            // Start dates at or below 28800000 are raised to 28800000. A start of 10 therefore
            // yields 28800000.
            if (theDate <= 28800000L) {
                theDate = 28800000L;
            }
            return new FieldDateData(sandbox, theDate);
        } else {
            // -1 signals that no slot in the window matched, or that the current value or iterator
            // was null.
            return new FieldDateData(sandbox, -1L);
        }
    }
}
