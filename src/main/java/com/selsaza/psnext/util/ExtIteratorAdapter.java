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
     * current/peekNext/getCurrent/peek has one per name, so it goes on to the one overridden.
     */
    private transient int inFirst, inLast, inCurrent, inPeekNext, inGetCurrent, inPeek;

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
            goToFirst();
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
            reset();
        } finally {
            inFirst--;
        }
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
        if (inPeekNext > 0)
            return null;
        inPeekNext++;
        try {
            return (E) getCurrent();
        } finally {
            inPeekNext--;
        }
    }

    @Override
    public Object getCurrent()
    {
        if (inGetCurrent > 0)
            return null;
        inGetCurrent++;
        try {
            return peek();
        } finally {
            inGetCurrent--;
        }
    }

    @Override
    public Object peek()
    {
        if (inPeek > 0)
            return null;
        inPeek++;
        try {
            return current();
        } finally {
            inPeek--;
        }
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
