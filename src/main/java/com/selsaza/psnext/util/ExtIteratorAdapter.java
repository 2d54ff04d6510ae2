package com.selsaza.psnext.util;

import java.util.NoSuchElementException;

/**
 * Base class of the iterators: on its own it is an empty iteration. Subclasses override what they
 * support; of each group of names for one operation (reset/goToFirst, goToLast/moveToEnd,
 * current/peekNext/getCurrent/peek) overriding one is enough.
 */
public class ExtIteratorAdapter<E> implements ExtIterator<E>
{
    /**
     * Break the delegation ring of a group none of whose names a subclass overrides; the ring of
     * current/peekNext/getCurrent/peek is broken in current() alone, so a call that enters the ring
     * at any name reaches the one a subclass overrides.
     */
    private transient int inFirst, inLast, inCurrent;

    public ExtIteratorAdapter()
    {
    }

    @Override
    public boolean hasNext()
    {
        return false;
    }

    @Override
    public E next()
    {
        throw new NoSuchElementException();
    }

    @Override
    public boolean hasPrevious()
    {
        return false;
    }

    @Override
    public E previous()
    {
        throw new NoSuchElementException();
    }

    @Override
    public E peekPrevious()
    {
        return null;
    }

    @Override
    public void reset()
    {
        if (inFirst > 0)
            return;
        inFirst++;
        try {
            toFirstAsOverridden();
        } finally {
            inFirst--;
        }
    }

    @Override
    public void goToFirst()
    {
        if (inFirst > 0)
            return;
        inFirst++;
        try {
            toFirstAsOverridden();
        } finally {
            inFirst--;
        }
    }

    /**
     * Runs the name for "back to the first element" a subclass overrides (TaskIterator's rewind,
     * DescendentIterator's moveToStart ...); the names it does not override answer at once while
     * inFirst is set.
     */
    private void toFirstAsOverridden()
    {
        reset();
        goToFirst();
        rewind();
        toFirst();
        toStart();
        moveToStart();
        moveToFirst();
        first();
        start();
        begin();
    }

    @Override
    public void goToLast()
    {
        if (inLast > 0)
            return;
        inLast++;
        try {
            moveToEnd();
        } finally {
            inLast--;
        }
    }

    @Override
    public void moveToEnd()
    {
        if (inLast > 0)
            return;
        inLast++;
        try {
            goToLast();
        } finally {
            inLast--;
        }
    }

    @Override
    public Object current()
    {
        if (inCurrent > 0)
            return null;
        inCurrent++;
        try {
            return peekNext();
        } finally {
            inCurrent--;
        }
    }

    @Override
    public E peekNext()
    {
        return (E) getCurrent();
    }

    @Override
    public Object getCurrent()
    {
        return peek();
    }

    @Override
    public Object peek()
    {
        return current();
    }

    @Override
    public Object clone()
    {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
