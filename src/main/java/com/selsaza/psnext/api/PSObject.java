package com.selsaza.psnext.api;

/**
 * Common type for objects that an API exception can point to.
 */
public interface PSObject {
	
	/**
	 * Test the user-visible name associated with the object.
	 * 
	 * @return the object's user-visible name
	 *
	 * @see #toString()
	 */
	public abstract String getCategoryName();
	
	/**
	 * Test the user-visible description associated with the object.
	 * 
	 * @return the object's user-visible description
	 *
	 * @see #getCategoryName()
	 */
	@Override
	public abstract String toString();



}
