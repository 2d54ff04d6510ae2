/*
 * A person list for approval views, with constructors that copy or status-filter another list and
 * helpers that select by filtered position or by person and period. findNthPerson and filterByIds
 * share one index scheme: an index counts only persons that match the status filter, in list
 * order. Externalization writes version 0 and then the superclass data.
 */
package com.selsaza.psnext.approval;

import com.selsaza.psnext.framework.PersonLinkList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;

public class ApprovalPersonList extends PersonLinkList implements Externalizable {

    public static final long serialVersionUID = 7781946107439429183L;

    /**
     * Adds the same person objects, not clones, and skips any internal id already added, so a
     * duplicate keeps its first occurrence.
     */
    public ApprovalPersonList(ApprovalPersonList source) {
        ApprovalPerson p = null;
        Iterator iter = source.iterator();
        while (iter.hasNext()) {
            p = (ApprovalPerson)iter.next();
            if (!containsPerson(p.getInternalId())) {
                add(p);
            }
        }
    }

    /**
     * No duplicate check here: each person matching statusV under statusF is added.
     */
    public ApprovalPersonList(ApprovalPersonList source, ApprovalPerson.CalendarStatusFilter statusF, int statusV) {
        ApprovalPerson p = null;
        Iterator iter = source.iterator();
        while (iter.hasNext()) {
            p = (ApprovalPerson)iter.next();
            if (statusF.matches(p, statusV)) {
                add(p);
            }
        }
    }

    public ApprovalPersonList() {
    }

    /**
     * Zero-based among matching persons only. Example: A matches, B does not, C matches; index 1
     * returns C. An index past the last match returns null.
     */
    public ApprovalPerson findNthPerson(ApprovalPerson.StatusFilter statusF, int statusV, int index) {
        Iterator iter = iterator();
        int cnt = 0;

        while (iter.hasNext()) {
            ApprovalPerson person = (ApprovalPerson)iter.next();

            if (statusF.matches(person, statusV)) {
                if (cnt == index) {
                    return person;
                }
                cnt++;
            }
        }
        return null;
    }

    /**
     * Each index is resolved with findNthPerson against this list. The result holds the accepted
     * persons in the order of indexes.
     */
    public ApprovalPersonList filterByIds(int[] indexes,
                           ApprovalPerson.StatusFilter statusF, int statusV,
                           ApprovalPerson.ButtonFilter buttonF, int button)
    {
        ApprovalPersonList ret = new ApprovalPersonList();
        boolean removeProcessed = false;
        // Converts the indexes into the persons matching the status filter
        // and keeps those accepted by the button filter.
        for (int i=0; i < indexes.length; i++) {
            ApprovalPerson person = findNthPerson(statusF, statusV, indexes[i]);
            if (buttonF.accepts(person, button))
                ret.add(person);
            else
                removeProcessed = true;
        }
        return ret;
    }

    public ApprovalPersonList filterByPeriod(long personId, long startTime, long finishTime) {
        ApprovalPersonList ret = new ApprovalPersonList();
        ApprovalPerson p = null;
        Iterator iter = iterator();
        while (iter.hasNext()) {
            p = (ApprovalPerson)iter.next();
            // Inclusive overlap test: for a window of 10 to 20, a range of 20 to 30 is kept,
            // because 20 <= 20.
            if (personId == p.getPersonId() &&
                    startTime <= p.getEndDate2().getMillis() &&
                    finishTime >= p.getStartDate2().getMillis()) {
                ret.add(p);
            }
        }
        return ret;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(0);
        super.writeExternal(out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        super.readExternal(in);
    }

}
