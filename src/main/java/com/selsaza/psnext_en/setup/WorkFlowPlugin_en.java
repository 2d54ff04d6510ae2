/*
 * English labels of the work flow plugin: its data title, category label, and the built-in and
 * user defined category groups.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.WorkFlowPlugin. */
public class WorkFlowPlugin_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "BuiltInCategories", "Built In Categories" },
			{ "Category_", "Category" },
			{ "UserDefinedCategories", "User Defined Categories" },
			{ "Work_Flow_Data", "Work Flow Data" },
			{ "Work_Flows", "Work Flows" },
		};
	}
}
