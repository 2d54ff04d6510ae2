package com.selsaza.psnext.api;

import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.projectplanner.ResourceLevel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.Date;
import java.util.ResourceBundle;

/**
 * Pooled Risk Level Resource options.
 * 
 */
public class PooledRiskLevelResourceOptions {

	public static ResourceBundle res = ExtResourceBundle.loadBundle("api.PooledRiskLevelResourceOptions");

	public ResourceLevel.Preference options = null;

	/**
	 * Fills in Level Resources options with defaults.
	 *
	 * @throws PSException if the default options can't be created.
	 */
	public PooledRiskLevelResourceOptions() throws PSException {
		try {
			// just reset to defaults
			options = new ResourceLevel.Preference();
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Returns the minimum time scale.
	 *
	 * @return minimum time scale
	 */
	public int getMinimumTimeScale() throws PSException {
		// this is a time scale, we need to convert it into time interval
		return TimeIntervals.convertTimeScaleToInterval(options.timeScale.getOrdinal());

	}

	/**
	 * Sets the minimum time scale.
	 *
	 * @param minimumTimeScale minimum time scale
	 */
	public void setMinimumTimeScale(int minimumTimeScale) throws PSException {
		TimeScale timescale = TimeIntervals.convertIntervalToTimeScale(minimumTimeScale);
		options.timeScale = timescale;
	}

	/**
	 * Returns allow task splitting flag.
	 *
	 * @return allow task splitting flag
	 */
	public boolean getAllowTaskSplitting() {
		return options.splitAssignments;
	}

	/**
	 * Sets the allow task splitting flag.
	 * 
	 * @param allowTaskSplitting allow task splitting flag
	 */
	public void setAllowTaskSplitting(boolean allowTaskSplitting) {
		options.splitAssignments = allowTaskSplitting;
	}

	/**
	 * Returns the move assignments together flag.
	 * 
	 * @return move assignments together flag
	 */
	public boolean getMoveAssigmentsTogether() {
		return options.keepSplits;
	}

	/**
	 * Sets the move assignments together flag.
	 * 
	 * @param moveAssignmentsTogether move assignments together flag
	 */
	public void setMoveAssignmentsTogether(boolean moveAssignmentsTogether) {
		options.keepSplits = moveAssignmentsTogether;
	}

	/**
	 * Returns the level between dates flag.
	 *
	 * @return level between dates flag
	 */
	public boolean getLevelBetweenDates() {
		return options.useRange;
	}

	/**
	 * Sets the level between dates flag.
	 * 
	 * @param levelBetweenDates level between dates flag
	 */
	public void setLevelBetweenDates(boolean levelBetweenDates) {
		options.useRange = levelBetweenDates;
	}

	/**
	 * Returns the start date.
	 * 
	 * @return start date
	 */
	public Date getStartDate() {
		// Each call builds a new Date, so changing the returned object does not alter the options.
		return new Date(options.rangeStart);
	}

	/**
	 * Sets the start date.
	 * 
	 * @param startDate start date
	 */
	public void setStartDate(Date startDate) {
		// Only the millisecond value is kept; a null date fails with a NullPointerException.
		options.rangeStart = startDate.getTime();
	}

	/**
	 * Returns the finish date.
	 *
	 * @return finish date
	 */
	public Date getFinishDate() { return new Date(options.rangeEnd); }

	/**
	 * Sets the finish date.
	 * 
	 * @param finishDate finish date
	 */
	public void setFinishDate(Date finishDate) {
		// Same rule as the start date; nothing checks that the finish falls after the start.
		options.rangeEnd = finishDate.getTime();
	}




	/**
	 * Returns the use scaled availabilities flag.
	 *
	 * @return use scaled availabilities flag.
	 */
	public boolean getUseScaledAvailabilities() {
		return options.scaleResources;
	}

	/**
	 * Sets the use scaled availabilities flag.
	 *
	 * @param useScaledAvailabilities use scaled availabilities flag.
	 */
	public void setUseScaledAvailabilities(boolean useScaledAvailabilities) {
		options.scaleResources =useScaledAvailabilities;
	}

	/**
	 * Returns the percent of normal resource availability to be used in the scaled availabilities option.
	 *
	 * @return the percent of normal resource availability to be used in the scaled availabilities option.
	 */
	public double getPercentOfNormal() {
		return options.scaleFactor;
	}

	/**
	 * Sets the percent of normal resource availability to be used in the scaled availabilities option.
	 *
	 * @param percentOfNormal the percent of normal resource availability to be used in the scaled availabilities option.
	 */
	public void setPercentOfNormal(double percentOfNormal) throws PSException {

		//validate
		if (percentOfNormal < 0) {
			// Only negative values are rejected; zero and values above 100 are accepted.
			throw new PSException(res.getString("The_Percent_of_normal_field"));
		}
		options.scaleFactor = percentOfNormal;
	}

}
