package com.selsaza.psnext.util;

/** An interface for getting the level of an object.
 */ 
 
public interface OutlineLevelProvider {
	/**
	 * Returns the level of this object in an outline.
	 */
	int getLevel();
}
