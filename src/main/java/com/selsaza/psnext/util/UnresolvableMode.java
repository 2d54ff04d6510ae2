package com.selsaza.psnext.util;

/**
 * Controls how an object that cannot be converted to an unresolved 
 * form is handled. 
 */
public enum UnresolvableMode {
	/**
	 * The object is dropped.  
	 */
	DROP,
	/**
	 * The object remains unchanged. 
	 */
	KEEP,
	/**
	 * The object is replaced by a resolvable object.
	 */
	SET_TO_RESOLVABLE_OBJECT;
}
