/*
 * English texts for api.SystemCalendarList messages about duplicate saves, the default calendar
 * and a missing Cal object, plus the Global_Calendar_List label. None of the values holds a
 * placeholder.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.SystemCalendarList. */
public class SystemCalendarList_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Global_Calendar_List", "Global calendar list" },
			{ "Save_unsuccessful_duplicate", "Save unsuccessful duplicate" },
			{ "You_cannot_delete_the_default", "You cannot delete the default" },
			{ "You_cannot_set_the_default", "You cannot set the default" },
			{ "You_must_specify_a_Cal_object", "You must specify a cal object" },
		};
	}
}
