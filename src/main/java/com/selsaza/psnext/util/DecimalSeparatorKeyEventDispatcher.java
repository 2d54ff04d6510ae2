package com.selsaza.psnext.util;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

/**
 * Class is used as a Global KeyEventDispatcher.  Specifically, the
 * numpad decimal key '.' will be remapped to the appropriate symbol based on the user's locale.  The current implementation simply
 * remaps the key.
 *
 */
public class DecimalSeparatorKeyEventDispatcher implements KeyEventDispatcher
{
	/**
	 * DecimalFormatSymbol's decimal separator character
	 */
	private char decimalSeparator;

	/**
	 * store whether user is in numpad mode
	 */
	public boolean numpadMode = false;

	/**
	 * Constructor
	 */
	public DecimalSeparatorKeyEventDispatcher()
	{
		// Falls back to '.' if the locale's symbols cannot be obtained.
		this.decimalSeparator = '.';

		// get the formatter for the current locale
		NumberFormat nf = NumberFormat.getNumberInstance();

		// get the symbols that define how to render this number from the formatter
		if (!(nf instanceof DecimalFormat)) nf = new DecimalFormat();
		// A non-DecimalFormat formatter is replaced with a default DecimalFormat so the cast
		// cannot fail.
		DecimalFormatSymbols dfs = ((DecimalFormat) nf).getDecimalFormatSymbols();

		// if obtained the DecimalFormatSymbols, then note the decimal separator '.', ',', etc for this locale
		if (dfs != null) this.decimalSeparator = dfs.getDecimalSeparator();
	}

	/**
	 * @see java.awt.KeyEventDispatcher#dispatchKeyEvent(java.awt.event.KeyEvent)
	 */
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// check for a pressed key and set numpad mode accordingly
		if (event.getID() == KeyEvent.KEY_PRESSED) numpadMode = event.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD;

		// now remap a numpad decimal key as needed
		// this is where the user's locale comes into play
		// the remapping is only necessary when in numpad mode because a . on the main keyboard will be passed correctly by default
		if (numpadMode && event.getKeyChar() == '.') event.setKeyChar(this.decimalSeparator);

		// check for keyRelease and reset numpad mode
		if (event.getID() == KeyEvent.KEY_RELEASED) numpadMode = false;

		// make sure to continue processing the current event
		// notice that stopping the processing here would stop processing for all other key events
		return false;
	}
}
