package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.util.Slot;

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

    /** the earliest start of the slots (-1 without slots) */
    public long getStart() {
        long start = Long.MAX_VALUE;
        for (Object o : slots) {
            start = Math.min(start, ((Assignment.RPSlot) o).getStart());
        }
        return slots.isEmpty() ? -1 : start;
    }

    /** the latest end of the slots (-1 without slots) */
    public long getEnd() {
        long end = -1;
        for (Object o : slots) {
            end = Math.max(end, ((Assignment.RPSlot) o).getEnd());
        }
        return end;
    }

    /** the work of all slots */
    public double getTotalEffort() {
        double total = 0;
        for (Object o : slots) {
            total += ((Assignment.RPSlot) o).getAmount();
        }
        return total;
    }

    /** the work of the slots between two dates */
    public double getEffort(long start, long end) {
        double total = 0;
        for (Object o : slots) {
            total += ((Assignment.RPSlot) o).getAmountBetween(start, end);
        }
        return total;
    }

    /** true when some slot has work between two dates */
    public boolean hasEffort(long start, long end) {
        for (Object o : slots) {
            if (((Assignment.RPSlot) o).getAmountBetween(start, end) > 0) {
                return true;
            }
        }
        return false;
    }

    /** the cost of all slots, in the slots' currency */
    public FieldCostData getTotalCost() {
        double total = 0;
        for (Object o : slots) {
            total += ((Assignment.RPSlot) o).getValue();
        }
        return new FieldCostData(null, total, currencyCode);
    }

    /** the cost of the slots between two dates: each slot's value in proportion to its work there */
    public FieldCostData getCost(long start, long end) {
        double total = 0;
        for (Object o : slots) {
            Assignment.RPSlot rp = (Assignment.RPSlot) o;
            double all = rp.getAmount();
            if (all > 0) {
                total += rp.getValue() * rp.getAmountBetween(start, end) / all;
            }
        }
        return new FieldCostData(null, total, currencyCode);
    }

    /** the slots shown in the profile: all of them here (a filtered profile narrows them) */
    public ExtIterator getFilteredIterator() {
        return slots.extIterator();
    }

    public boolean hasSlots() {
        return !slots.isEmpty();
    }

    public Slot getFirstSlot() {
        return slots.isEmpty() ? null : (Slot) slots.getFirst();
    }

    public Slot getLastSlot() {
        return slots.isEmpty() ? null : (Slot) slots.getLast();
    }

    public Slot getSlot(int index) {
        return (Slot) slots.get(index);
    }

    public int getSlotCount() {
        return slots.size();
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
