package com.selsaza.psnext.projectplanner;

import java.util.Iterator;

/**
 * Iterator that can also describe itself and report how many iterations it makes.
 */
public interface Looper extends Iterator
{
	/**
	 * Returns a short description of this looper.
	 */
	String getShortDescription();
	/**
	 * Returns the full description of this looper.
	 */
	String getFullDescription();
	/**
	 * Returns the number of iterations of this looper.
	 */
	int getIterationCount();

}
