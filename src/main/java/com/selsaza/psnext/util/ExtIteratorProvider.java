package com.selsaza.psnext.util;

/**
 * Gives the iterator over the children of an object (see NestedIterator).
 * <p>
 * Implementations name the method in several ways; the names delegate in a ring, so an
 * implementation overrides one of them.
 */
public interface ExtIteratorProvider
{
    public default ExtIterator getIterator(Object object) { return iteratorFor(object); }

    public default ExtIterator iteratorFor(Object object) { return nestedIterator(object); }

    public default ExtIterator nestedIterator(Object object) { return iteratorOf(object); }

    public default ExtIterator iteratorOf(Object object) { return createIterator(object); }

    public default ExtIterator createIterator(Object object) { return getIterator(object); }
}
