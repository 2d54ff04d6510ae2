/*
 * Computes a difference by calling combineCriteria on the first parameter's data with the second
 * and third parameters. An optional fourth string parameter names a nonwork. Validation checks
 * that this parameter is a string. When it is a constant other than "*", the name must match a
 * non-project charge of the time tracking object, ignoring case. Evaluation turns the fourth value
 * into a WorkCriteria. It accepts LongSlot items whose nonwork id equals the matched id, or, for
 * "*", any id other than -1.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.setup.NonProjectItem;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p/>
 * <p>Title: PS.NEXT</p>
 * <p>Description: Instances of the class are used to calculate the difference between two dates. </p>
 */

public class DateDifferenceOperator extends FieldDataOperator {

    public DateDifferenceOperator(int firstParamType) {
        super(firstParamType);
        initResource(messages, "CalDifference");
    }

    @Override
    public int getOperatorCode() {
        return 3;
    }

    /**
     * Accepts the codes 3 and 4.
     */
    @Override
    public boolean matchesCode(int code) {
        return (code == 3 || code == 4);
    }

    /**
     * utility criteria for limitation on a nonwork as a constant
     */
    static class WorkCriteria implements Criteria {
        /**
         * The id each slot's nonwork id is compared with. It is -1 from the no-argument
         * constructor, and 0 when a given name matches no non-project charge.
         */
        public long workId;
        public boolean matchesAll = false; // the wild card "*" means any nonwork id qualifies
    

        public WorkCriteria(long _workId2) {
            this.workId = _workId2;
        }

        public WorkCriteria() {
            this(-1);
        }

        public WorkCriteria(FieldSandbox context, String nonwork) {
            matchesAll = false;
    
            // The first charge whose name matches, ignoring case, wins. If none matches, workId
            // stays 0, so only slots with nonwork id 0 pass.
            if (!nonwork.equals("*")) {
                workId = 0;
                for (Iterator iter = context.getTimeTrackingObject().getNonProjectCharges().iterator(); iter.hasNext();) {
                    NonProjectItem item = (NonProjectItem) iter.next();
                    if (nonwork.equalsIgnoreCase(item.getName())) {
                        workId = item.getInternalId();
                        break;
                    }
                }
            } else {
                matchesAll = true;
            }
    
        }

        @Override
        public boolean accepts(Object item) {
    
            if (matchesAll) {
                // Every item is cast to LongSlot. Any other type throws ClassCastException.
                return ((com.selsaza.psnext.util.LongSlot) item).getNonWorkId() != -1;
            }
    
            return ((com.selsaza.psnext.util.LongSlot) item).getNonWorkId() == workId;
        }

        @Override
        public Object clone() {
            // The id constructor leaves matchesAll false, so the copy sets the flag itself to keep
            // wildcard behaviour.
            WorkCriteria copy = new WorkCriteria(workId);
            copy.matchesAll = matchesAll;
            return copy;
        }

    }

    @Override
    public FieldData validate(FieldSandbox context, ArrayList params, FieldDataOperator currentOperator) throws Exception {
        // in case a 4th param (nonwork) is used, it must be a string; a constant must name an existing nonwork
        if (params.size() > 3) {

            Field nonWorkField = (Field) params.get(3);
            FieldData fieldData = nonWorkField.validateData(context, currentOperator);

            if (fieldData.getTypeCode() != 2) {
                throw new Exception(messages.getString("nonWork_must_be_a_string"));
            }

            // Only constants are checked against the charge list here. A computed name that
            // matches nothing is not rejected; at evaluation it yields workId 0.
            if (nonWorkField instanceof ConstantField) {

                String nonwork = fieldData.toString();

                if (!nonwork.equals("*")) { // asterisk is a wildcard

                    boolean matchFound = false;
                    // if exists in the data iterator
                    for (Iterator iter = context.getTimeTrackingObject().getNonProjectCharges().iterator(); iter.hasNext();) {
                        NonProjectItem item = (NonProjectItem) iter.next();
                        if (nonwork.equalsIgnoreCase(item.getName())) {
                            matchFound = true;
                            break;
                        }
                    }
                    if (!matchFound) {
                        throw new Exception(messages.getString("Cannot_find_nonwork_constant"));
                    }

                }

            }

        }

        // The criteria argument is null here, so the nonwork name plays no part in the validated
        // result. It only takes effect during evaluation.
        return ((Field) params.get(0)).validateData(context, currentOperator).combineCriteria(context, ((Field) params.get(1)).validateData(context, currentOperator), ((Field) params.get(2)).validateData(context, currentOperator), null);
    }

    @Override
    public FieldData evaluate(FieldSandbox context, ArrayList params, FieldDataProvider cache, Slot slotInTime, com.selsaza.psnext.util.ExtIterator resultIterator, FieldDataOperator currentOperator, boolean forEdit) throws FieldGetDataException {
        WorkCriteria criteria = null;
        if (params.size() > 3) {
            // The fourth parameter is evaluated before the other three, and its string form builds
            // the criteria. For example, "*" sets matchesAll, and "Vacation" looks up that
            // charge's id.
            FieldData nonWorkData = evaluateField(context, (Field) params.get(3), cache, slotInTime, resultIterator, null, forEdit);
            criteria = new WorkCriteria(context, nonWorkData.toString());

        }

        // The criteria stays null when only three parameters are given.
        return (evaluateField(context, (Field) params.get(0), cache, slotInTime, resultIterator, null, forEdit)).combineCriteria(context, (evaluateField(context, (Field) params.get(1), cache, slotInTime, resultIterator, null, forEdit)), (evaluateField(context, (Field) params.get(2), cache, slotInTime, resultIterator, null, forEdit)), criteria);

    }

    @Override
    public String getTitle() {
        return "CalDifference";
    }

    @Override
    public boolean isConstant() {
        return true;
    }

}
