/*
 * English text for the one api.NonWorkPeriod message, keyed A_valid_Non_Project_Task_could, served
 * through ResourceBundle lookup.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.NonWorkPeriod. */
public class NonWorkPeriod_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "A_valid_Non_Project_Task_could", "A valid non project task could" },
		};
	}
}
