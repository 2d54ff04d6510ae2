/*
 * Filters a bidirectional ExtIterator so that, moving forward, it yields only elements the
 * criteria accept. After construction, reset, next and removeNext, the wrapped iterator is
 * advanced past rejected elements, so hasNext and peekNext can simply delegate. previous and
 * removePrevious step back past rejected elements in the same way. A null criteria accepts
 * everything. For [1, 2, 3, 4] with a criteria accepting even numbers, construction skips 1, next
 * returns 2 and skips 3, next returns 4, and hasNext is then false.
 */
package com.selsaza.psnext.util;

import java.util.Collection;

public class CriteriaExtIterator extends ExtIteratorAdapter
{
    public ExtIterator iterator;
    public Criteria criteria;

    public CriteriaExtIterator(Collection collection, Criteria criteria)
    {
        this(new CollectionExtIterator(collection), criteria);
    }

    public CriteriaExtIterator(ExtIterator iterator, Criteria criteria)
    {
        if (iterator != null)
            this.iterator = iterator;
        else {
            // A null iterator is reported through Verify and replaced by an empty list iterator,
            // so the result has no elements.
            Verify.check(false, "Trying to create a CriteriaExtIterator with a null iterater. Empty iterator used.");
            this.iterator = new LinkedNodeList.EmptyListItr();
        }
        this.criteria = criteria;
        skipForwardToAccepted();
    }

    /**
     * Copies position and state without skipping, since the original already stands on an accepted
     * element; any failure while cloning is rethrown unchanged.
     */
    public CriteriaExtIterator(CriteriaExtIterator orig)
    {
        try {
            this.iterator = (ExtIterator) orig.iterator.clone();
            this.criteria = orig.criteria == null ? null : (Criteria) orig.criteria.clone();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Back to the first element the criteria accept. */
    @Override
    public void reset()
    {
        iterator.reset();
        skipForwardToAccepted();
    }

    @Override
    public void removeNext()
    {
        iterator.removeNext();
        skipForwardToAccepted();
    }

    @Override
    public boolean hasNext()
    {
        return iterator.hasNext();
    }

    @Override
    public Object peekNext()
    {
        return iterator.peekNext();
    }

    @Override
    public Object next()
    {
        // Takes the element already known to be accepted, then moves on so the next one is
        // accepted too.
        Object result = iterator.next();
        skipForwardToAccepted();
        return result;
    }

    public void skipForwardToAccepted()
    {
        if (criteria == null)
            return;
        while (iterator.hasNext()) {
            Object o = iterator.peekNext();
            if (criteria.accepts(o))
                return;
            iterator.next();
        }
    }

    @Override
    public void removePrevious()
    {
        iterator.removePrevious();
        skipBackwardToAccepted();
    }

    @Override
    public boolean hasPrevious()
    {
        return iterator.hasPrevious();
    }

    @Override
    public Object peekPrevious()
    {
        return iterator.peekPrevious();
    }

    @Override
    public Object previous()
    {
        Object result = iterator.previous();
        skipBackwardToAccepted();
        return result;
    }

    public void skipBackwardToAccepted()
    {
        if (criteria == null)
            return;
        while (iterator.hasPrevious()) {
            Object o = iterator.peekPrevious();
            if (criteria.accepts(o))
                return;
            iterator.previous();
        }
    }

    @Override
    public Object clone()
    {
        return new CriteriaExtIterator(this);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast lets a checked exception from clone leave a method that does not
        // declare it; callers write throw sneakyThrow(...) only so the compiler sees that path
        // end.
        throw (T) thrown;
    }

}
