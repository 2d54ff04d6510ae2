package com.selsaza.psnext.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * An iterator that iterates over a collection.
 */

public class CollectionExtIterator extends ExtIteratorAdapter {
    /**
     * A dummy object used to mark the end.
     */
    private static final Object END = new Object();
    
    /**
     * The working collection.
     */
    private Collection collection;
    
    /**
     * The iterator on the collection.
     */
    private Iterator iterator;
    
    /**
     * Current element.
     */
    private Object current;
    
    /**
     * Create a new iterator pointing to the first element.
     * @param collection The working collection.
     */
    public CollectionExtIterator(Collection collection) {
        super();
        this.collection = collection;
        reset();
    }

    /**
     * Create a clone of the iterator (current position too).
     * @param c The iterator to clone.
     */
    public CollectionExtIterator(CollectionExtIterator c) {
        super();
        collection = c.collection;
        // A null current restarts from the first element; otherwise the position is taken from the
        // current element of the copied iterator.
        if (c.current() != null) {
            reset(c.current());
        } else {
            reset();
        }
    }

    /** 
     * Reset the iteration
     */
    @Override
    public void reset() {
        // A fresh iterator is started and the first element is read ahead. An empty collection
        // puts the END marker in current straight away.
        iterator = collection.iterator();
        if (iterator.hasNext()) {
            current = iterator.next();
        } else {
            current = END;
        }
    }

    /**
     * Reset the iteration and move forward to the given element (the end if it is not there).
     */
    public void reset(Object element) {
        reset();
        while (hasNext() && current != element) {
            next();
        }
    }

    /** 
     * Check if current element exists.
     * @return true when current element exists
     */
    @Override
    public boolean hasNext() {
        // Because of the read-ahead, END is compared by identity, so null elements still count as
        // present.
        return current != END;
    }
    
    /**
     * Peeks current element
     */
    @Override
    public Object current() {
        return current;
    }
    
    /**
     * Move to next element
     */
    @Override
    public Object next() {
        // This returns the element read ahead earlier, then reads the next one, or END when the
        // collection is exhausted.
        Object tmp = current;
        if (iterator.hasNext()) {
            current = iterator.next();
        } else {
            current = END;
        }
        return tmp;
    }
    
    /**
     * Create a new (identical) iterator
     */
    @Override
    public Object clone() {
        return new CollectionExtIterator(this);
    }

}
