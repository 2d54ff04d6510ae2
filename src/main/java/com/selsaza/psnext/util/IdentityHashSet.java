/*
 * Keeps its elements as keys of an IdentityHashMap, each mapped to Boolean.TRUE, and passes the
 * set operations through to that map.
 */
package com.selsaza.psnext.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.io.Serializable;

/**
 * A set whose elements are told apart by identity (==), not by equals.
 */
public class IdentityHashSet<E> extends AbstractSet<E> implements Cloneable, Serializable
{
    public static final long serialVersionUID = 1L;

    private IdentityHashMap<E, Boolean> map;

    public IdentityHashSet()
    {
        map = new IdentityHashMap<E, Boolean>();
    }

    public IdentityHashSet(int expectedSize)
    {
        map = new IdentityHashMap<E, Boolean>(expectedSize);
    }

    public IdentityHashSet(Collection<? extends E> c)
    {
        this(c.size());
        addAll(c);
    }

    @Override
    public Iterator<E> iterator()
    {
        return map.keySet().iterator();
    }

    /** An iterator over the elements. */
    public ExtIterator extIterator()
    {
        // Iterates over a snapshot array, so later changes to the set do not show in it.
        return new ArrayExtIterator(toArray());
    }

    @Override
    public int size()
    {
        return map.size();
    }

    @Override
    public boolean contains(Object o)
    {
        return map.containsKey(o);
    }

    @Override
    public boolean add(E e)
    {
        // put returns the old value, which is never null for an element already present, so null
        // means the element was new; a null element is allowed too.
        return map.put(e, Boolean.TRUE) == null;
    }

    @Override
    public boolean remove(Object o)
    {
        return map.remove(o) != null;
    }

    @Override
    public void clear()
    {
        map.clear();
    }

    @Override
    public Object clone()
    {
        // Builds a new set with its own map instead of calling Object.clone; the elements
        // themselves are shared.
        IdentityHashSet<E> copy = new IdentityHashSet<E>(size());
        copy.addAll(this);
        return copy;
    }
}
