package com.selsaza.psnext.util;

import java.util.List;
import java.util.ListIterator;

/**
 * <code>ListExtIterator</code> is an objectclass which will support forward and
 * reverse traversal of a List by providing an external representation of an
 * iterator. <p> This class is just a wrapper class around a JDK ListIterator.
 */
public class ListExtIterator extends ExtIteratorAdapter {

	// special end marker used in place of null which may be a valid element
    private static final Object END_MARKER = new Object();

    private List list;
    private ListIterator iterator;
    private Object current;
    private boolean forward;

    /**
     * Builds an iterator pointing to the first element of a list.
     * 
     * @param anObject
     *            - A list.
     */
    public ListExtIterator(List anObject) {
		list = anObject;
		iterator = null;
		current = null;
		goToFirst();
    }

    /**
     * Builds a copy of an existing iterator.
     * 
     * @param anIterator
     *            - An iterator.
     */
    public ListExtIterator(ListExtIterator anIterator) {
		// retrieve "super" members
		list = anIterator.list;
		// A JDK ListIterator cannot be copied, so a fresh one is made and walked until it reaches
		// the same current element by reference. If an earlier element is the same reference, the
		// copy stops there.
		iterator = list.listIterator();
		current = anIterator.current;
		forward = anIterator.forward;
		Object target = anIterator.current;

		if (forward) {
			// duplicate position by iterating up to where the given object was
		    // positioned.
	        goToFirst();
			while (hasNext()) {
			    if (peekNext() == target) {
					break;
			    }
	            next();
			}
		} else {
			// duplicate position by iterating down to where the given object
		    // was positioned.
	        goToLast();
			while (hasPrevious()) {
			    if (peekPrevious() == target) {
					break;
			    }
	            previous();
			}
		}
    }

    /**
     * Repositions the iterator at the head of the list.
     */
    @Override
    public void goToFirst() {
		iterator = list.listIterator();
		forward = true;
		// current holds the element the cursor sits on, one ahead of the JDK iterator; this first
		// next() loads it and returns the stale previous value, which is discarded.
		next(); // advance iterator through dummy to first real element
    }

    /**
     * Check for more elements.
     * 
     * @return <code>boolean</code> true if there are more elements.
     */
    @Override
    public boolean hasNext() {
		// Each direction is only valid after the matching goToFirst or goToLast; mixing them
		// throws UnsupportedOperationException.
		if (forward) {
		    return current != END_MARKER;
		} else {
	        throw new UnsupportedOperationException();
		}
    }

    /**
     * Return the current element. (No cursor advance.)
     * 
     * @return Object the current element.
     */
    @Override
    public Object peekNext() {
		if (forward) {
		    return current;
		} else {
	        throw new UnsupportedOperationException();
		}
    }

    /**
     * Return the current element. (Cursor advances.)
     * 
     * @return Object the current element.
     */
    @Override
    public Object next() {
		if (forward) {
			// save the current, advance, return saved
			Object returnObj = current;
			if (iterator.hasNext()) {
				current = iterator.next();
			} else {
				// After this the next call returns END_MARKER itself once to the caller, so loops
				// must stop on hasNext().
				current = END_MARKER; // no more elements
			}
			return returnObj;
		} else {
	        throw new UnsupportedOperationException();
		}
    }

    /**
     * Repositions the iterator at the tail of the list.
     */
    @Override
    public void goToLast() {
		iterator = list.listIterator(list.size());
		forward = false;
		// Mirrors goToFirst: loads the last element into current.
		previous(); // advance iterator through dummy to last real element
    }

    /**
     * Check for more elements.
     * 
     * @return <code>boolean</code> true if there are more elements.
     */
    @Override
    public boolean hasPrevious() {
		if (!forward) {
		    return current != END_MARKER; // more elements?
		} else {
	        throw new UnsupportedOperationException();
		}
    }

    /**
     * Return the current element. (No cursor advance.)
     * 
     * @return java.lang.Object - the current element.
     */
    @Override
    public Object peekPrevious() {
		if (!forward) {
		    return current;
		} else {
	        throw new UnsupportedOperationException();
		}
    }

    /**
     * Return the current element. (Cursor advances.)
     * 
     * @return Object - the current element.
     */
    @Override
    public Object previous() {
		if (!forward) {
			// save the current, advance, return saved
			Object returnObj = current;
			if (iterator.hasPrevious()) {
				current = iterator.previous();
			} else {
				current = END_MARKER; // no more elements
			}
			return returnObj;
		} else {
	        throw new UnsupportedOperationException();
		}
    }

    /**
     * Create a copy of this iterator.
     */
    @Override
    public Object clone() {
		return new ListExtIterator(this);
    }
}
