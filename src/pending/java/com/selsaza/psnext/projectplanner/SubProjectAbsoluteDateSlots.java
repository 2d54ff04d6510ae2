package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.LinkedNodeList;

import java.io.Serializable;

/**
 * The slots of a resource profile gathered from the assignments of several projects: each is an
 * {@link Assignment.RPSlot} telling the project it comes from, so a project's share can be
 * removed again. All values are in one currency, {@link #currencyCode}.
 */
public class SubProjectAbsoluteDateSlots implements Serializable {

    public static final long serialVersionUID = 1L;

    /** the currency of the slots' values */
    public String currencyCode = "";

    private LinkedNodeList slots = new LinkedNodeList();

    public SubProjectAbsoluteDateSlots() {
    }

    public void addSlot(Assignment.RPSlot slot) {
        slots.add(slot);
    }

    public ExtIterator slotIterator() {
        return slots.extIterator();
    }

    public ExtListIterator slotListIterator() {
        return slots.extListIterator();
    }

    public int size() {
        return slots.size();
    }

    public boolean isEmpty() {
        return slots.isEmpty();
    }

    public void clear() {
        slots.clear();
    }

    /** drops the slots that carry no value before the list is written */
    public void prepareForSerialization() {
        ExtListIterator it = slots.extListIterator();
        for (it.reset(); it.hasNext();) {
            Assignment.RPSlot rp = (Assignment.RPSlot) it.next();
            if (rp.getEnd() <= rp.getStart()) {
                it.remove();
            }
        }
    }
}
