package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.SlotCollection;

/**
 * Remaining work as slots counted in work time from the task start, with conversions to and
 * queries in absolute dates.
 */
public interface RemainingSlots
	extends SlotCollection, Cloner
{
	/**
	 * Shift all of the slots by specified amount.
	 * A positive value means that the slot will be moved to the right
	 * (i.e. forward in time).
	 * @param shift number of milliseconds to shift the slots by
	 */
	public void shift(long shift);
	
	/**
	 * Get the date on which the specified amount of
	 * work will be processed.
	 * @param startTime starting point, in milliseconds
	 * @param totalHours amount of time
	 * @return end time in milliseconds
	 */
	public long getEndAfter(long startTime, long totalHours);
	
	/**
	 * Returns the absolute date where remaining work begins, or the task start when there is none.
	 */
	public long getRemainingDuration();

	public long getWorkIn(long timeA, long totalHours);

	public long getDurationIn(long timeA, long duration);

	public long getRemainingIn(long timeA, long val);
	
	/**
	 * Implementations return the second argument when no work exists.
	 */
	public long getGapIn(long startA, long endA);

	/**
	 * Get an iterator over all work slots.
	 * @return iterator
	 */
	public ExtIterator getIterator();
	
	/**
	 * Set the rate profile.
	 * @param rate rate profile
	 */
	public void setRate(double rate);
	
	/**
	 * Set the total amount of work.
	 * @param totalWork amount of work
	 */
	public void setTotalWork(long totalWork);
	
	/**
	 * Set the total amount of work.
	 * @param rateVal amount of work
	 */
	public void setRateValue(double rateVal);

	/**
	 * Tells if there is any work planned between the given dates.
	 * @param start first date
	 * @param end second date
	 */
	public boolean overlaps2(long start, long end);
	
	/**
	 * Get the rate profile as an absolute value.
	 * @return value
	 */
	public double getRateValue();
	
	/**
	 * Get the amount of work planned between two given dates.
	 * @param start first date
	 * @param end second date
	 * @return total work
	 */
	public double getAmountIn(long start, long end);
	
	/**
	 * Get the average rate between two given dates.
	 *@param start first date
	 *@param end second date
	 */
	public double getAverageRateBetween(long start, long end);
	
	/**
	 * Get the data for calculating costs.
	 */
	public FieldCostData getCostData();
	
	/**
	 * Cost of the work that falls between two absolute dates.
	 */
	public FieldCostData getCostBetween(long start, long end);
	
	/**
	 * Return true if the object contains no data.
	 */
	public boolean isEmpty();
	
	/**
	 * True if the whole object consists of a single value that is carried
	 * over the entire interval.
	 */
	public boolean hasUniformRate();

	/**
	 * Change the date range of the specified work period.
	 * An internal iterator is used to find matching slots to change
	 * or remove.
	 * @param startA start date
	 * @param endA end date
	 * @param pos date to move the start of the period to
	 * @return true if modified
	 */
	public boolean adjustRange(long startA, long endA, long pos);
	
	/**
	 * Close the gaps between slots and merge adjacent ones where possible.
	 */
	public boolean closeGaps();
}
