package com.selsaza.psnext.util;

/**
 * Provides the slot of a date range.
 */
public interface DateRangeProvider
{
	/**
	 * Return the slot of the current date range.
	 *
	 * @return Slot or null
	 * @see Slot
	 */
	abstract Slot getSlot();

} // DateRangeProvider
