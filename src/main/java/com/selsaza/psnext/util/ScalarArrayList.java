package com.selsaza.psnext.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ListIterator;

/**
 * An ArrayList that keeps scalar values in order.  The order used for
 *  the sort is defined by the compareTo method of java.lang.Comparable.
 */
public class ScalarArrayList extends ArrayList {

    /**
     * Changing this value breaks reading lists serialized with the current one.
     */
    public static final long serialVersionUID = 6239090269362242596L;

    /**
     * Flag to define whether duplicate values should be allowed, when using
     *  the addSorted method.
     */
    private boolean allowDuplicates = false;

    /**
     * Create a list with the default (small) initial capacity.
     */
    public ScalarArrayList() {
        super();
    }

    /**
     * Create a list with the specified initial capacity.
     * @param capacity
     */
    public ScalarArrayList(int capacity) {
        super(capacity);
    }

    /**
     * @param value The long value to check.
     * @return true if the list contains the value, false otherwise.
     */
    public boolean containsValue(long value) {
        // Matches only boxed Long elements; an Integer of the same value is not found.
        return super.contains(new Long(value));
    }

    /**
     * @param index The 0-based index of the element to return.
     * @return The long value at position index.
     */
    public long getLong(int index) {
        Long storedLong = (Long)super.get(index);
        return storedLong.longValue();
    }

    /**
     * Returns the value at the beginning of the list.
     * @return The first long element, with index 0.
     */
    public long getFirst() {
        // Throws IndexOutOfBoundsException on an empty list, as getLast does.
        Long storedLong = (Long)super.get(0);
        return storedLong.longValue();
    }

    /**
     * Returns the value at the end of the list.
     * @return The last long element, with index size-1.
     */
    public long getLast() {
        Long storedLong = (Long)super.get(size()-1);
        return storedLong.longValue();
    }

    /**
     * @param index The 0-based position of the element to set.
     * @param aLong The long value to set into the list at position index.
     * @return The previous value at the specified index.
     */
    public long setLong(int index, long aLong) {
        Long storedLong = (Long)super.set(index, new Long(aLong));
        return storedLong.longValue();
    }

    /**
     * Append a long to the end of the list.  It is the caller's responsibility
     *  to ensure that values are added in ascending order.
     * @param aLong The long to add.
     */
    public void addLong(long aLong) {
        super.add(new Long(aLong));
    }

    /**
     * @param index The 0-based position in the list where the value should be added.
     * @param aLong The long to add.
     */
    public void insertLong(int index,
                            long aLong) {
        super.add(index, new Long(aLong));
    }

    /**
     * This method puts values into an ordered list at the correct point to maintain
     *  order.
     * @param aLong The long to insert.
     * @return true if the value was added.
     */
    public boolean addSorted(long aLong) {
        // Requires the list to hold only Longs in ascending order, or the search position is
        // undefined. Example: for [10, 20, 30] and 25, binarySearch returns -3, so 25 goes in at
        // index 2.
        int insertionPoint = Collections.binarySearch(this, new Long(aLong));

        if (insertionPoint < 0 ) {
            // Negative value denotes place in list where value would be inserted.
            // Return value is -1 * ( insertionPoint + 1 ).
            insertLong( -insertionPoint - 1, aLong );
            return true;
        }

        // Non-negative value is index at which duplicate value occurs
        if (allowDuplicates) {
            // A duplicate goes in at the found index, just ahead of an equal value, so the order
            // still holds.
            insertLong( insertionPoint, aLong );
            return true;
        }

        // Duplicate rejected; the list is unchanged.
        return false;
    }

    /**
     * @param index The index of the element to remove.
     * @return The value removed from the list at position index.
     */
    public long removeAt(int index) {
        return ((Long)super.remove(index)).longValue();
    }

    /**
     * @return The first element, having index 0.
     */
    public long removeFirst() {
        return ((Long)super.remove(0)).longValue();
    }

    /**
     * @return The last element, having index size-1.
     */
    public long removeLast() {
        return ((Long)super.remove(size()-1)).longValue();
    }

    /**
     * Adds a range of ordered values from source list.
     *
     * @param sourceList
     * @param minimumValue Source values larger than this are added.
     * @param maximumValue Stops after the first source value larger than this.
     */
    public void addSortedRange(ScalarArrayList sourceList,
                                long minimumValue,
                                long maximumValue) {
        // The first value above maximumValue is still added before the loop stops. Example: source
        // [1, 5, 9, 12] with min 3 and max 8 adds 5 and 9.
        for ( int index=0; index<sourceList.size(); index++ ) {
            long sourceValue = sourceList.getLong(index);
            if ( sourceValue > minimumValue ) {
                addSorted(sourceValue);
            }
            if ( sourceValue > maximumValue ) {
                break;
            }
        }
    }

    public void addDescendingRange(ScalarArrayList masterList,
                                long minimumValue,
                                long maximumValue) {
        for ( int index = masterList.size()-1; index >=0; index-- ) {
            long masterItemValue = masterList.getLong(index);
            if ( masterItemValue < minimumValue ) {
                addSorted(masterItemValue);
            }
            if ( masterItemValue < maximumValue ) {
                break;
            }
        }
    }

    // ---- the same operations under the other names they are called by ----

    public void addValue(long aLong) { addLong(aLong); }
    public void append(long aLong) { addLong(aLong); }
    public long getAt(int index) { return getLong(index); }
    public long setAt(int index, long aLong) { return setLong(index, aLong); }
    public void insertAt(int index, long aLong) { insertLong(index, aLong); }
    /** Takes one value out of the list (the first) and returns it. */
    public long pickLong() { return removeFirst(); }
    public long pollLong() { return removeFirst(); }
    public long first() { return getFirst(); }
    public long firstLong() { return getFirst(); }
    public long last() { return getLast(); }
    public void mergeAscending(ScalarArrayList sourceList, long minimumValue, long maximumValue) { addSortedRange(sourceList, minimumValue, maximumValue); }
    public void mergeDescending(ScalarArrayList masterList, long minimumValue, long maximumValue) { addDescendingRange(masterList, minimumValue, maximumValue); }

    public ScalarListIterator scalarIterator() {
        return scalarIteratorAt(0);
    }

    public ScalarListIterator scalarIteratorAt(int index) {
        return new ScalarListIterator(index);
    }

    /**
     * Hands out plain longs. A structural change to the list during iteration makes nextLong throw
     * ConcurrentModificationException.
     */
    public class ScalarListIterator {

        private ListIterator delegate = null;

        public ScalarListIterator(int index) {
            delegate = listIterator(index);
        }

        public boolean hasNext() {
            return delegate.hasNext();
        }

        public long nextLong() {
            Long next = (Long)delegate.next();
            return next.longValue();
        }
    }
}
