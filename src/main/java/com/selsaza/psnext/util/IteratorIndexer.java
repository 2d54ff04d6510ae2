package com.selsaza.psnext.util;

/**
 * Random access by row number to the elements of an ExtIterator (rows of a grid): the iterator
 * is moved forward to a row, and reset only to go back. The number of rows is counted once until
 * reset.
 */
public class IteratorIndexer
{
    private final ExtIterator iterator;
    /** Index of the element the iterator stands on (next() returns it). */
    private int position;
    private int size = -1;

    public IteratorIndexer(ExtIterator iterator)
    {
        this.iterator = iterator;
        reset();
    }

    /** Starts again from the first row and forgets the count. */
    public void reset()
    {
        iterator.reset();
        position = 0;
        size = -1;
    }

    public ExtIterator getIterator()
    {
        return iterator;
    }

    /** The iterator, standing on the given row (past the end if there is no such row). */
    public ExtIterator advanceTo(int row)
    {
        if (row < position) {
            iterator.reset();
            position = 0;
        }
        while (position < row && iterator.hasNext()) {
            iterator.next();
            position++;
        }
        return iterator;
    }

    /** The element of the row, or null if there is no such row. */
    public Object getItem(int row)
    {
        if (row < 0)
            return null;
        advanceTo(row);
        return position == row && iterator.hasNext() ? iterator.current() : null;
    }

    public Object get(int row)
    {
        return getItem(row);
    }

    /** The number of rows. */
    public int size()
    {
        if (size < 0) {
            iterator.reset();
            int n = 0;
            while (iterator.hasNext()) {
                iterator.next();
                n++;
            }
            size = n;
            iterator.reset();
            position = 0;
        }
        return size;
    }

    /**
     * The row of the item among the elements of the given iterator (compared by the equalator),
     * or -1.
     */
    public int indexOf(Object item, ExtIterator rows, Equalator equalator)
    {
        rows.reset();
        for (int i = 0; rows.hasNext(); i++) {
            Object row = rows.next();
            // a multi-row iterator's next() hands out a copy of itself: the row is its element
            if (row instanceof ExtIterator)
                row = ((ExtIterator) row).current();
            if (equalator == null ? (item == null ? row == null : item.equals(row)) : equalator.areEqual(item, row))
                return i;
        }
        return -1;
    }
}
