/*
 * Moves a cursor, index, over the array: next returns the element at the cursor and advances it,
 * previous steps back and returns the element there. current and peekPrevious read around the
 * cursor without moving it, and reset and goToLast put it at either end. A clone shares the array
 * but has its own cursor.
 */
package com.selsaza.psnext.util;

import java.util.NoSuchElementException;

/**
 * An iterator over the elements of an array, forwards and backwards.
 */
public class ArrayExtIterator extends ExtIteratorAdapter
{
    private final Object[] array;
    /** Index of the element next() returns. */
    private int index;

    public ArrayExtIterator(Object[] array)
    {
        // A null array becomes an empty one, so hasNext and hasPrevious are both false.
        this.array = array == null ? new Object[0] : array;
    }

    public ArrayExtIterator(ArrayExtIterator other)
    {
        this.array = other.array;
        this.index = other.index;
    }

    @Override
    public void reset()
    {
        index = 0;
    }

    @Override
    public void goToLast()
    {
        index = array.length;
    }

    @Override
    public boolean hasNext()
    {
        return index < array.length;
    }

    @Override
    public Object next()
    {
        if (index >= array.length)
            throw new NoSuchElementException();
        // For three elements the index runs from 0 to 3; at 3, hasNext is false and next throws.
        return array[index++];
    }

    @Override
    public Object current()
    {
        return index < array.length ? array[index] : null;
    }

    @Override
    public boolean hasPrevious()
    {
        return index > 0;
    }

    @Override
    public Object previous()
    {
        if (index <= 0)
            throw new NoSuchElementException();
        return array[--index];
    }

    @Override
    public Object peekPrevious()
    {
        return index > 0 ? array[index - 1] : null;
    }

    @Override
    public Object clone()
    {
        return new ArrayExtIterator(this);
    }
}
