/*
 * English text for the single api.PooledRiskLevelResourceOptions message, keyed
 * The_Percent_of_normal_field and returned as is by getString.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.PooledRiskLevelResourceOptions. */
public class PooledRiskLevelResourceOptions_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "The_Percent_of_normal_field", "The percent of normal field" },
		};
	}
}
