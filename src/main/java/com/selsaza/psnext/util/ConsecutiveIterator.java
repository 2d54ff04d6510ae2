package com.selsaza.psnext.util;

import java.util.Iterator;

/**
 * Class ConsecutiveIterator provides convenient access to an array of Iterators. If one Iterator is empty,
 * the next one is automatically opened for iteration, and the operation is transparent for the client.
 **/
public class ConsecutiveIterator implements Iterator
{

    private Iterator[] iterators;
    private int index;
    private Iterator current;

    /**
     * Construct the iterator.
     * 
     * @param iterators
     *            Iterator[] Array of iterators to iterate
     */
    public ConsecutiveIterator(Iterator[] iterators)
    {
        this.iterators = iterators;
        index = 0;
        current = this.iterators.length > 0 ? this.iterators[index] : null;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext()
    {
        if (current == null)
            return false;
        while (!current.hasNext()) {
            index++;
            if (index >= iterators.length) {
                current = null;
                return false;
            }
            current = iterators[index];
        }
        return true;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    @Override
    public Object next()
    {
        if (current != null)
            return current.next();
        else
            return null;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    @Override
    public void remove()
    {
        if (current != null)
            current.remove();
    }

}
