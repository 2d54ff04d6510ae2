/*
 * Keeps slots in a LinkedNodeList and forwards storage, iteration, size and the first and last
 * lookups to it. Adding, merging, shifting and range queries come from SlotList through add2,
 * mergeAdjacent, shift, iteratorAt and the rest, under several alias names. The flag set by
 * setReadOnly and reported by isReverse is the node list's undo setting. Serialization writes a
 * leading 0 and then the node list's own form.
 */
package com.selsaza.psnext.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * This is a LinkedList (actually a LinkedNodeList) implementation of SlotList.
 */
public class SlotLinkedList extends SlotList implements Externalizable {
    
    public static final long serialVersionUID = 5663991662006093882L;
    
    private LinkedNodeList nodes = new LinkedNodeList();
    
    /**
     * Default constructor.
     */
    public SlotLinkedList() {
    }
    
    /**
     * Copy Constructor.
     */
    public SlotLinkedList(SlotLinkedList other) {
        // Each slot is cloned, so changing a slot in the copy does not change the original.
        ExtIterator itr = other.iterator();
        while(itr.hasNext()) {
            nodes.add(((Slot)itr.next()).clone());
        }
        // Copies the other list's flag, the value isReverse reports, onto the new node list.
        setReadOnly(other.isReverse());
    }
    
    /** Used by serialization to write out this object. */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // readExternal reads and discards this leading 0 before reading the nodes, so the two must
        // stay in step.
        out.writeInt(0);
        nodes.writeExternal(out);
    }

    /** Used by serialization to fill in this object. */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        nodes.readExternal(in);
    }

    public Iterator standardIterator() {
        return nodes.iterator();
    }
    
    public ListIterator standardListIterator() {
        return nodes.listIterator();
    }

    @Override
    public ExtIterator iterator() {
        return nodes.extIterator();
    }

    @Override
    public ExtListIterator listIterator() {
        return nodes.extListIterator();
    }
    
    public void setReadOnly(boolean readOnly) {
        nodes.setUndoEnabled(readOnly);
    }

    @Override
    public boolean isReverse() {
        return nodes.isUndoEnabled();
    }
    
    @Override
    public void clear() {
        nodes.clear();
    }

    /**
     * Returns null on an empty list, whereas getStart and getEnd return 0.
     */
    public Slot first() {
        return (count() > 0) ? (Slot)nodes.getFirst() : null;
    }

    public Slot last() {
        return (count() > 0) ? (Slot)nodes.getLast() : null;
    }
    
    @Override
    public long getStart() {
        // Treats the first node as the earliest slot and the last node as the latest, which holds
        // when the nodes are in chronological order.
        return (count() > 0) ? ((Slot)nodes.getFirst()).getStart() : 0;
    }

    @Override
    public long getEnd() {
        return (count() > 0) ? ((Slot)nodes.getLast()).getEnd() : 0;
    }

    /**
     * Index lookup is passed on to the node list.
     */
    public Slot get(int i) {
        return (Slot) nodes.get(i);
    }

    public int count() {
        return nodes.size();
    }

    @Override
    public boolean isEmpty2() {
        return nodes.size() == 0;
    }
    
    @Override
    public Object clone() {
        return new SlotLinkedList(this);
    }
    
    @Override
    public boolean equals(Object o) {
        if ((o instanceof SlotLinkedList)) {
            SlotLinkedList other = (SlotLinkedList)o;
            // Lists of different counts are unequal at once; otherwise the comparison in SlotList
            // decides.
            if (count() == other.count())
                return super.equals(other);
        }
        return false;
    }
    
    /**
     * Removes the given slot through the node list.
     */
    public void remove(Slot slot) { nodes.remove(slot); }

    // ---- the same operations under the other names they are called by ----

    public void addSlot(Slot slot) { add2(slot); }
    /**
     * Each alias below calls one shared method, so a change to that method changes every name that
     * uses it.
     */
    public void insert(Slot slot) { add2(slot); }
    public boolean isEmptyList() { return isEmpty2(); }
    public boolean hasNoSlots() { return isEmpty2(); }

    // ---- other names callers use ----
    public ExtIterator slotIterator() { return iterator(); }
    public ExtIterator slots() { return iterator(); }
    public ExtIterator getIterator() { return iterator(); }
    public ExtListIterator getListIterator() { return listIterator(); }
    public ExtIterator iteratorFrom(long time) { return iteratorAt(time); }
    public ExtIterator findAt(long time) { return iteratorAt(time); }
    public int getCount() { return count(); }
    public int slotCount() { return count(); }
    public boolean isEmpty() { return isEmpty2(); }
    public Slot getFirstSlot() { return first(); }
    public Slot getLastSlot() { return last(); }
    public long getStartTime() { return getStart(); }
    public long getEndTime() { return getEnd(); }
    public void normalize() { mergeAdjacent(); }
    public void compact() { mergeAdjacent(); }
    /**
     * Passes null as the third argument of countInRangeFrom.
     */
    public long countInRange(long start, long end) { return countInRangeFrom(start, end, null); }
    public void shiftBy(long amount) { shift(amount); }
    public void addSlots(SlotList other) { addAll(other); }
    public void add(Slot slot) { add2(slot); }
}
