/*
 * One English entry, CostAssignment, built as a new array each time getContents runs.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.CostAssignment. */
public class CostAssignment_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "CostAssignment", "Cost assignment" },
		};
	}
}
