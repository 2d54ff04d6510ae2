package com.selsaza.psnext.util;

/** An interface for getting the level of an object.
 */ 
 
public interface OutlineLevelProvider {
	/**
	 * Returns the level of this object in an outline.
	 */
	/** The outline level; under two names, each giving the other: implementations override one. */
	default int getLevel() { return getOutlineLevel(); }

	default int getOutlineLevel() { return getLevel(); }
}
