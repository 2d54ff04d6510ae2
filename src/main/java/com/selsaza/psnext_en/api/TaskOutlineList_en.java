/*
 * English texts for api.TaskOutlineList: its label, a message on the allowed level value and a
 * workpackage error, none with placeholders.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.TaskOutlineList. */
public class TaskOutlineList_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "TaskOutlineList", "Task outline list" },
			{ "The_level_must_be_a_value", "The level must be a value" },
			{ "workpackage_error", "Workpackage error" },
		};
	}
}
