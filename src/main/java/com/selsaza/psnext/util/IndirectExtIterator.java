package com.selsaza.psnext.util;

/**
 * An iterator over the elements of another iterator, each given through map (which subclasses
 * override; by itself it gives the element unchanged).
 */
public class IndirectExtIterator extends ExtIteratorAdapter
{
    protected ExtIterator source;

    public IndirectExtIterator(ExtIterator source)
    {
        this.source = source;
    }

    /** A copy standing at the same place (the source iterator is cloned). */
    public IndirectExtIterator(IndirectExtIterator other)
    {
        this.source = other.source == null ? null : (ExtIterator) other.source.clone();
    }

    /** The element given for an element of the source. */
    public Object map(Object element)
    {
        return element;
    }

    @Override
    public void reset()
    {
        source.reset();
    }

    @Override
    public void goToLast()
    {
        source.goToLast();
    }

    @Override
    public boolean hasNext()
    {
        return source.hasNext();
    }

    @Override
    public Object next()
    {
        return map(source.next());
    }

    @Override
    public Object current()
    {
        return map(source.current());
    }

    @Override
    public boolean hasPrevious()
    {
        return source.hasPrevious();
    }

    @Override
    public Object previous()
    {
        return map(source.previous());
    }

    @Override
    public void remove()
    {
        source.remove();
    }

    @Override
    public Object clone()
    {
        return new IndirectExtIterator(this) {
            @Override
            public Object map(Object element)
            {
                return IndirectExtIterator.this.map(element);
            }
        };
    }
}
