/*
 * English text for four keys whose values repeat the keys; the table is created afresh on each
 * getContents call.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.Cal. */
public class Cal_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Approved", "Approved" },
			{ "Rework", "Rework" },
			{ "Submitted", "Submitted" },
			{ "Working", "Working" },
		};
	}
}
