/*
 * English texts for api.Task messages about interlink mapping, an invalid task or project, and
 * wpResReqError. Three rows share key and text with Project_en, but each bundle keeps its own
 * copy.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.Task. */
public class Task_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Invalid_Task_and_or_Project", "Invalid task and or project" },
			{ "Task", "Task" },
			{ "Task_setInterlinkFieldMap_", "Task set interlink field map" },
			{ "_does_not_have_interlink", "Does not have interlink" },
			{ "setInterLinkSource_Project", "Set inter link source project" },
			{ "wpResReqError", "Wp res req error" },
		};
	}
}
