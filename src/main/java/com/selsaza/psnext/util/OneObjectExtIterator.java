package com.selsaza.psnext.util;

/* An iterator that returns at most one object.
 * 
 * With the one argument constructor a null object yields an empty iteration.
 * With the two arguments constructor, the second one specifies whether a null object is actually returned once.
 */
public class OneObjectExtIterator extends ExtIteratorAdapter {
	/**
	 * element is kept for reset; current holds the value still to return, or end once it has been
	 * consumed.
	 */
	private Object element;
	private Object current;
	// sentinel that marks the end of the iteration
	public Object end;
	/**
	 * Constructor.<br>
	 * The standard constructor consisting of just one argument returns the object once, or nothing if it is null.
	 */
	public OneObjectExtIterator( Object o ) {
		super();
		element = o;
		current = element;
		// With end null, a null element makes hasNext false right away, giving an empty iteration.
		end = null;
	}
	/**
	 * Constructor.<br>
	 * The two arguments constructor can return a null object once.
	 * @param o the object to be returned by the iterator
	 * @param returnEndOnNull true if an end pseudo-object is to be used in case the element itself is null, so that null is returned once
	 */
	public OneObjectExtIterator( Object o, boolean returnEndOnNull ) {
		this( o );
		if ( returnEndOnNull && o==null ) {
			// A fresh sentinel is never null, so a null element is returned once before current
			// becomes end.
			end = new Object();
		}
	}
	/**
	 * Copy Constructor.<br> 
	 * Use to clone this iterator.
	 * @param iterator the iterator to be copied (its elements and current position are copied.)
	 */
	public OneObjectExtIterator( OneObjectExtIterator iterator ) {
		super();
		// The position is copied too, so a clone continues from where the original stands.
		element = iterator.element;
		current = iterator.current;
		end = iterator.end;
	}

	@Override
	public void reset() {
		current = element;
	}
	@Override
	public boolean hasNext() {
		// Compares references with the sentinel, not equals.
		return current != end;
	}
	@Override
	public Object getCurrent() {
		return current;
	}
	@Override
	public Object next() {
		// After the end, next returns end (null or the sentinel) without throwing.
		Object res = getCurrent();
		current = end;
		return res;
	}
	@Override
	public Object clone() {
		return new OneObjectExtIterator(this);
	}
}
