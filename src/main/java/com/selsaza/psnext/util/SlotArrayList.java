/*
 * Stores slots in a growable array whose first size entries are in use, and edits them by
 * position: insert, replace and remove at an index. The time queries read the slots in index order
 * and treat the first and last slots as the earliest and latest, so they expect the array to be
 * kept in chronological order. The inner Itr and ListItr iterators walk the same array by cursor
 * index and read the live size and array through sizeOf and elementsOf, so edits made directly on
 * the list or through any iterator are seen at once. Serialization writes a leading 0, then the
 * count, then each slot, and readExternal reads them back in that order.
 */
package com.selsaza.psnext.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * This is an array based implementation of SlotList. 
 */
public class SlotArrayList extends SlotList implements Externalizable {

    public static final long serialVersionUID = 8066462129862326168L;
    
    /**
     * Number of slots in use; entries of elements at or past this index are always null, because
     * growth, removal and clear leave them so.
     */
    private int size;
    private transient Slot[] elements; // Not synchronized

    /** Creates a list of initial capacity 1. */
    public SlotArrayList() {
        // Externalizable deserialization needs this public no-argument constructor, after which
        // readExternal replaces the array and size.
        this(1);
    }
    
    /** Creates a list of given initial capacity. */
    public SlotArrayList(int capacity) {
        elements = new Slot[capacity];
        size = 0;
    }
    
    /** Creates a list with clones of the elements of the parameter. */
    public SlotArrayList(SlotArrayList toCopy) {
        size = toCopy.size;
        // The new array is exactly size long, so a copy of an empty list has length 0 and its
        // first insert grows it to 1.
        elements = new Slot[size];
        for (int i=0; i<size; i++)
        	elements[i] = (Slot) toCopy.elements[i].clone();
    }

    /** Returns a copy of this list holding clones of its slots. */
    @Override
    public Object clone() {
        return new SlotArrayList(this);
    }

    /** Used by serialization to write out this object. */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The leading 0 carries no data here; readExternal reads and discards it, so both sides
        // must keep this layout.
        out.writeInt(0);
        out.writeInt(size);
        for (int i=0; i<size; i++)
            out.writeObject(elements[i]);
    }

    /** Used by serialization to fill in this object. */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        size = in.readInt();
        elements = new Slot[size];
        for (int i=0; i<size; i++)
            elements[i] = (Slot) in.readObject();
    }

    private void ensureCapacity(int minCapacity) {
        int oldCapacity = elements.length;
        if (minCapacity > oldCapacity) {
            Slot oldData[] = elements;
            // Grows by about half plus one, for example from 4 to 7; the + 1 makes a length-0
            // array grow to 1, and a larger request overrides the rule.
            int newCapacity = (oldCapacity * 3)/2 + 1;
            if (newCapacity < minCapacity)
                newCapacity = minCapacity;
            elements = new Slot[newCapacity];
            System.arraycopy(oldData, 0, elements, 0, size);
        }
    }
    
    // *******************************************************************************************
    //
    // Methods added over and above the normal list interface.
    //
    // *******************************************************************************************

    public void insert(int i, Object x) {
        // No bounds check is made here: an index below 0 or above size makes System.arraycopy
        // throw IndexOutOfBoundsException, which the list iterator turns into
        // ConcurrentModificationException.
        ensureCapacity(size+1);
        System.arraycopy(elements, i, elements, i+1, size - i);
        elements[i] = (Slot)x;
        size++;
    }
    
    /**
     * Appends by inserting at index size, so nothing is shifted.
     */
    public void add3(Object x) {
        insert(size, x);
    }
    
    /** Set the value of the element at the specified position i. */
    public Object replace(int i, Object x) {
        // Only entries below size should be replaced, because size is not changed here.
        Slot oldValue = elements[i];
        elements[i] = (Slot)x;
        return oldValue;
    }

    public Object removeAt(int i) {
        Slot oldValue = elements[i];
        // Number of slots after i that shift down one place; it is 0 when the last slot is
        // removed.
        int numMoved = size - i - 1;
        if (numMoved > 0)
            System.arraycopy(elements, i+1, elements, i, numMoved);
        // Clearing the freed last entry keeps every entry past size null.
        elements[--size] = null; // Let gc do its work
        return oldValue;
    }

    /** Fast access to the actual data elements. Use with care. */
    public Slot[] getElements() {
        // The array may be longer than count(), and entries past count() are null, so callers must
        // stop at count().
        return elements;
    }
    
    // *******************************************************************************************

    @Override
    public ExtIterator iterator() {
        return new Itr();
    }

    @Override
    public ExtListIterator listIterator() {
        return new ListItr(0);
    }

    @Override
    public boolean isReverse() {
        return false;
    }
    
    @Override
    public void clear() {
        for (int i=0; i<size; i++)
            elements[i] = null;  // Let gc do its job
        size = 0;
    }

    public Slot first() {
        // Returns null on an empty list, whereas getStart and getEnd return 0.
        return (size > 0) ? elements[0] : null;
    }
    
    public Slot last() {
        return (size > 0) ? elements[size-1] : null;
    }
    
    @Override
    public long getStart() {
        return (size > 0) ? elements[0].getStart() : 0;
    }

    @Override
    public long getEnd() {
        return (size > 0) ? elements[size-1].getEnd() : 0;
    }

    public int slotCount() {
        return count();
    }

    public int count() {
        return size;
    }

    @Override
    public boolean isEmpty2() {
        return size == 0;
    }

    @Override
    public boolean equals(Object o) {
        if ((o instanceof SlotArrayList)) {
            SlotArrayList other = (SlotArrayList)o;
            // Lists of different sizes are unequal at once; otherwise the element comparison in
            // SlotList decides.
            if (size == other.count())
                return super.equals(other);
        }
        return false;
    }

    @Override
    public long getTotalLength() {
        long total = 0L;
        for (int i=0; i<size; i++)
            total += elements[i].getDuration();
        return total;
    }
    
    @Override
    public long overlapLength(long start, long end) {
        long total = 0;
        // overlaps rejects an empty list, and also a range that ends at or before the first start
        // or starts after the last end.
        if (overlaps(start, end)) {
            int index = 0;
            Slot slot;
            while (index < size) {
                slot = elements[index++];
                // Slots are in start order, so once a slot starts at or after end, none of the
                // later ones can overlap.
                if (slot.getStart() >= end) break;
                if (slot.getEnd() >= start)
                    total += slot.overlapLength(start, end);
            }
        }
        return total;
    }
    
    @Override
    public boolean overlaps(long start, long end) {
        return !isEmpty2() && getEnd() >= start && getStart() < end;
    }
    
    @Override
    public long getEndAfter(long at, long duration) {
        Slot slot = null;
        for (int i=0; i<size; i++) {
            slot = elements[i];
            if (slot.getEnd() > at) {
                // For the slot that holds at, the part before at is added back so that only the
                // time from at onward is used: if at is 5 and the slot starts at 0, duration grows
                // by 5.
                if (slot.getStart() < at)
                    duration += (at - slot.getStart());
                duration -= slot.getDuration();
                // A negative remainder is how far before this slot's end the time ran out. For
                // example, with slots (0,10) and (20,30) of durations 10 and 10, at 5 and duration
                // 8: 8+5-10 = 3, then 3-10 = -7, so the result is 30-7 = 23.
                if (duration <= 0) return slot.getEnd() + duration;
            }
        }
        // Not enough slot time: end at the last slot
        return slot != null ? slot.getEnd() : at;
    }
    
    // *******************************************************************************************

    private class Itr implements ExtIterator {

        /**
         * Index of the slot that next() will return; it ranges from 0 to size.
         */
        public int cursor = 0;
        /**
         * Index that remove and set act on, or -1 when there is none.
         */
        public int lastReturned = -1;

        public Itr() {
            cursor = 0;
            lastReturned = -1;
        }
        
        public Itr(Itr o) {
            cursor = o.cursor;
            lastReturned = o.lastReturned;
        }

        @Override
        public void reset() {
            cursor = 0;
        }

        @Override
        public void moveToEnd() {
            cursor = sizeOf(SlotArrayList.this);
        }

        @Override
        public boolean hasNext() {
            return cursor < sizeOf(SlotArrayList.this);
        }

        @Override
        public Object current() {
            try {
                // Unlike next(), the cursor stays put, but the element still becomes the target of
                // remove and set.
                lastReturned = cursor;
                if (lastReturned >= sizeOf(SlotArrayList.this))
                    throw new NoSuchElementException();
                return elementsOf(SlotArrayList.this)[lastReturned];
            } catch (IndexOutOfBoundsException e) {
                throw new NoSuchElementException();
            }
        }
        
        @Override
        public Object next() {
            try {
                lastReturned = cursor++;
                if (lastReturned >= sizeOf(SlotArrayList.this))
                    throw new NoSuchElementException();
                return elementsOf(SlotArrayList.this)[lastReturned];
            } catch (IndexOutOfBoundsException e) {
                throw new NoSuchElementException();
            }
        }

        @Override
        public boolean hasPrevious() {
            return cursor > 0;
        }

        @Override
        public Object peekPrevious() {
            try {
                // Reads the slot before the cursor without moving the cursor; at the start, index
                // -1 gives NoSuchElementException.
                lastReturned = cursor - 1;
                return elementsOf(SlotArrayList.this)[lastReturned];
            } catch (IndexOutOfBoundsException e) {
                throw new NoSuchElementException();
            }
        }
        
        @Override
        public Object previous() {
            try {
                lastReturned = --cursor;
                return elementsOf(SlotArrayList.this)[lastReturned];
            } catch (IndexOutOfBoundsException e) {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void seek(Object element) {
            // Matches by identity (==), not equals; if nothing matches, the cursor ends at size.
            reset();
            while (hasNext()) {
                if (current() == element)
                    break;
                next();
            }
        }

        @Override
        public void remove() {
            if (lastReturned == -1)
                throw new IllegalStateException();
            try {
                removeAt(lastReturned);
                // After next(), the removed slot was before the cursor, so the cursor steps back
                // (from 3 to 2 when index 2 is removed); after previous(), it stays put.
                if (lastReturned < cursor)
                    cursor--;
                lastReturned = -1;
            } catch (IndexOutOfBoundsException ex) {
                throw new ConcurrentModificationException();
            }
        }
        
        @Override
        public Object clone() {
            return new Itr(this);
        }
    }
    
    // *******************************************************************************************

    private class ListItr extends Itr implements ExtListIterator {

        public ListItr(int index) {
            super();
            // The starting index is not checked; hasNext and next check it against size.
            cursor = index;
        }
        
        public ListItr(ListItr o) {
            super(o);
        }

        @Override
        public void set(Object x) {
            if (lastReturned == -1)
                throw new IllegalStateException();
            try {
                replace(lastReturned, x);
            } catch (IndexOutOfBoundsException ex) {
                throw new ConcurrentModificationException();
            }
        }

        // Insert an item at the cursor and move the cursor past it
        @Override
        public void add(Object x) {
            try {
                insert(cursor, x);
                // The inserted slot becomes the target of set and remove, and the cursor moves
                // past it so that next() returns the slot that followed.
                lastReturned = cursor;
                cursor++;
            } catch (IndexOutOfBoundsException ex) {
                throw new ConcurrentModificationException();
            }
        }
        
        public int nextIndex() {
            return cursor;
        }

        public int previousIndex() {
            return cursor - 1;
        }

        public void replaceItem(Object x) {
            set(x);
        }

        public void insertItem(Object x) {
            add(x);
        }

        public void addFirst(Object x) {
            // Resetting the cursor to 0 makes the new first slot the next one returned.
            insert(0, x);
            reset();
        }

        public void addLast(Object x) {
            insert(sizeOf(SlotArrayList.this), x);
            moveToEnd(); 
        }
        
        @Override
        public void flush() {
            // Empties the whole list, not only the part from the cursor on, and then rewinds.
            clear();
            reset();
        }
        
        @Override
        public Object clone() {
            return new ListItr(this);
        }
    }
    
    // *******************************************************************************************
    
    public static int sizeOf(SlotArrayList list) {
        // Static accessors let the inner iterators read the live size and array, which change as
        // slots are inserted and removed.
        return list.size;
    }

    public static Slot[] elementsOf(SlotArrayList list) {
        return list.elements;
    }
}
