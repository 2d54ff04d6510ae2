package com.selsaza.psnext.util;

/**
 * The nested iteration (see NestedIterator) under the name some callers use: for each element of
 * the outer iterator, the elements of the iterator the provider gives for it.
 */
public class BasicNestedIterator extends NestedIterator
{
    public BasicNestedIterator(ExtIterator outer, ExtIteratorProvider provider)
    {
        super(outer, provider);
    }

    public BasicNestedIterator(ExtIterator outer, ExtIteratorProvider provider, boolean includeOuter)
    {
        super(outer, provider, includeOuter);
    }

    public BasicNestedIterator(BasicNestedIterator another)
    {
        super(another);
    }

    @Override
    public Object clone()
    {
        return new BasicNestedIterator(this);
    }
}
