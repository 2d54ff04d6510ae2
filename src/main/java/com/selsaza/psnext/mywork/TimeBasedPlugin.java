package com.selsaza.psnext.mywork;

/** 
 * 	Interface for plugins that show their contents in a time scale.
 * 
 * 
 */

public interface TimeBasedPlugin {

	/**
	 *	Returns true if the contents are shown in a time scale.
	 * 
	 * @return true if time scale is visible.
	 */
	public boolean isTimeScaleVisible();
	
	/**
	 *  Returns true if ranges are enabled having two end point fields rather
	 *  than just a base field and a length parameter.
	 *  
	 * @return true if range based fields are used on this plugin.
	 */
	boolean isRangeEnabled();
	
	/*
	 * 	Forces the plugin to change the base date of things being replotted.
     */ 
	public boolean applyDate(TrackingDateComponent datePanel);


    /** The plugin's name (the prefix of its action, component and help names). */
    public String getPluginName();

    /** Submits the entries shown; false when nothing was submitted. */
    public boolean submit();
}
