package com.selsaza.psnext.util;

/**
 * A nested iterator. For every element in the outer iterator, it asks the given
 * iterator provider to get a new iterator and walk through that.
 */
public class NestedIterator extends ExtIteratorAdapter {

    /**
     * Construct the iterator; the outer iterator and the object providing the
     * internal iterators must be specified. All fleshable objects returned from
     * the returned iterators will be fleshed.
     *
     * @param outer     the outer iterator.
     * @param provider  the object that provides the iteration for the internal nodes.
     */
    public NestedIterator(ExtIterator outer, ExtIteratorProvider provider) {
        this(outer, provider, false);
    }

    /**
     * Construct the iterator; the outer iterator and the object providing the
     * internal iterators must be specified. All fleshable objects returned from
     * the returned iterators will be fleshed.
     *
     * @param outer     the outer iterator.
     * @param provider  the object that provides the iteration for the internal nodes.
     * @param includeOuter   Whether to actually return the outer object  as the first
     */
    public NestedIterator(ExtIterator outer, ExtIteratorProvider provider, boolean includeOuter) {

        this.outer = outer;
        this.provider = provider;
        currentIsOuter = includeOuter;

        this.inner = null;
        this.pendingFirst = includeOuter;
        this.current = null;

        //
        // an outer-keyed provider is handed the outer iterator itself instead
        // of its current element, so it can see the OUTER context as well
        this.useOuter = provider instanceof IteratorProvider
                        ? ((IteratorProvider)provider).isOuterKeyed()
                        : false;
    }

    public NestedIterator(NestedIterator another) {

        // The outer and inner iterators are cloned so the copy moves on its own, while the
        // provider is shared with the original.
        this.outer = another.outer != null ? (ExtIterator) another.outer.clone() : null;
        this.provider = another.provider;
        this.inner = another.inner != null ? (ExtIterator) another.inner.clone() : null;

        this.currentIsOuter = another.currentIsOuter;
        this.pendingFirst = another.pendingFirst;
        this.current = another.current;
        this.useOuter = another.useOuter;
    }


    ////////////////////////////////////////////////
    //
    // Iterator
    //
    ////////////////////////////////////////////////

    /**
     * Move forward, creating the inner ones as needed until there are no more.
     *
     * @return  the next element, or null at the end.
     */
    private Object advance(boolean requestContent) {

        //
        // make sure that the outer iterator is reset
        if(requestContent) {
            // Passing true restarts the outer iterator and fetches a fresh inner iterator for the
            // first outer element.
            outer.reset();
        }

        while (outer.hasNext()) {
            Object nextOuter = outer.current();
            if (nextOuter instanceof Fleshable) {
                ((Fleshable) nextOuter).flesh();
            }
            //
            // Get a new inner iterator when starting on this outer element
            if(requestContent) {
                // An outer-keyed provider gets the outer iterator
                // rather than its element
                //
                inner = provider.iteratorFor(useOuter ? outer : nextOuter);
                if(inner != null) {
                    inner.reset();
                }
            }

            // When includeOuter is set, each outer element is returned once before its inner
            // elements.
            if(pendingFirst) {
                pendingFirst = false;
                return nextOuter;
            }

            if (inner != null && inner.hasNext()) {
                Object later = inner.current();
                if (later instanceof Fleshable) {
                    ((Fleshable) later).flesh();
                }
                inner.next();
                return later;
            }

            // Once the inner iterator runs out, the next outer element gets a new inner iterator,
            // and is itself returned first if includeOuter is set.
            requestContent = true;
            pendingFirst = currentIsOuter;
            outer.next();
        }

        return null;
    }

    @Override
    public void reset() {

        current = null;
        if(outer != null) {
            this.pendingFirst = currentIsOuter;
            this.current = advance(true);
        }
    }

    @Override
    public boolean hasNext() {
        // A null element ends iteration, so a null returned by an inner iterator cuts the walk
        // short.
        return current != null;
    }

    @Override
    public Object current() {
        return current;
    }

    @Override
    public Object clone() {
        return new NestedIterator(this);
    }

    @Override
    public Object next() {

        Object rv = current();
        // This iterator is always one element ahead: current holds the value that the next call to
        // next() will return.
        current = advance(false);
        return rv;
    }

    public ExtIterator getOuter() {
        return this.outer;
    }

    /** The inner iterator of the current outer element (null before the first one). */
    public ExtIterator getInner() {
        return this.inner;
    }

    public interface IteratorProvider extends ExtIteratorProvider {
        public boolean isOuterKeyed();
    }
    ////////////////////////////////////////////////
    //
    // Data
    //
    ////////////////////////////////////////////////
    private boolean currentIsOuter;
    private ExtIterator outer;
    private ExtIteratorProvider provider;
    private ExtIterator inner;

    private boolean pendingFirst;

    private boolean useOuter;

    private Object current;

}
