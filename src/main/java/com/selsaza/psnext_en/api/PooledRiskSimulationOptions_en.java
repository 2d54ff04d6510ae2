/*
 * English texts for api.PooledRiskSimulationOptions messages about an invalid simulation type, the
 * target and source fields, and a missing task formula, with no placeholders in any value.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.PooledRiskSimulationOptions. */
public class PooledRiskSimulationOptions_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Invalid_simulation_type_", "Invalid simulation type" },
			{ "The_target_and_source_fields", "The target and source fields" },
			{ "The_target_field_must_be_a", "The target field must be a" },
			{ "There_is_not_a_Task_formula", "There is not a task formula" },
		};
	}
}
