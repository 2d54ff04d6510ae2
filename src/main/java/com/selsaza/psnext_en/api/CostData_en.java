/*
 * English text for two cost error keys; getContents returns a newly built array on every call.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.CostData. */
public class CostData_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Invalid_cost", "Invalid cost" },
			{ "Unknown_currency", "Unknown currency" },
		};
	}
}
