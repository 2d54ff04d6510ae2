package com.selsaza.psnext.util;

/**
 * Used to have access to the protected clone method from other classes.
 */
public interface Cloner extends Cloneable {
	/**
	 * Making clone public lets callers outside the class hierarchy call it.
	 */
	public Object clone();
}
