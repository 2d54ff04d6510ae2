/*
 * Keeps, in the order they were added, every (event key, listener) pair that add has registered
 * with a delegator. Other code can later remove them all in one call. The list does not record
 * which delegator each pair went to, so unregisterAll must be given the same delegator that add
 * was given. After unregisterAll the list is empty and can be reused.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListener;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Keeps the listeners registered with an ExtActionDelegator under their event keys, so that
 * <tt>unregisterAll</tt> can unregister all of them together.
 */
public class ExtActionListenerList {

    class Pair {
        public ExtActionListener listener;
        public Integer key;
        public Pair(Integer k, ExtActionListener l) {
            this.listener = l;
            this.key = k;
        }
    }

    public LinkedList pairs = new LinkedList();

    public void add(final ExtActionDelegator source, final Integer eventKey, final ExtActionListener listener) {
        // The pair is recorded before the listener is registered. The same key can be added more
        // than once, and each copy is kept and later removed.
        pairs.add(new Pair(eventKey, listener));
        source.addListener(eventKey, listener);
    }

    public ExtActionListener get(final Integer eventKey) {
        // Returns the listener of the first pair added under a matching key, or null when no pair
        // matches. Stored keys must be non-null, since equals is called on them.
        for(Iterator it = pairs.iterator();it.hasNext();) {
            Pair current = (Pair) it.next();
            if (current.key.equals(eventKey))
                return current.listener;
        }
        return null;
    }

    public void unregisterAll(final ExtActionDelegator source) {
        for(Iterator it = pairs.iterator();it.hasNext();) {
            Pair current = (Pair) it.next();
            source.removeListener(current.key, current.listener);
            // Removing through the iterator empties the list in the same pass without a
            // ConcurrentModificationException.
            it.remove();
        }
    }
}
