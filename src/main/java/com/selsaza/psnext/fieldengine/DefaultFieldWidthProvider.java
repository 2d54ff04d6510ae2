package com.selsaza.psnext.fieldengine;

/**
 * Gives the screen width to suggest for a field.
 */
public interface DefaultFieldWidthProvider
{
	/**
	 * returns suggested width for field displayed on screen
	 * @return int - width
	 */
	int getWidth();
	
}
