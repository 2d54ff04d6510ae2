/*
 * English label for api.TaskLink: one row mapping TaskLink to Task link.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.TaskLink. */
public class TaskLink_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "TaskLink", "Task link" },
		};
	}
}
