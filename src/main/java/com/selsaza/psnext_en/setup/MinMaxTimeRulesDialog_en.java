/*
 * Supplies English text for a dialog that edits minimum and maximum time entry rules. It holds
 * labels for rule name, type, basis, offsets and limits, and unit words. It also holds the
 * validation messages for values that are blank, badly formatted or out of order.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.MinMaxTimeRulesDialog. */
public class MinMaxTimeRulesDialog_en extends ListResourceBundle
{
	/**
	 * ListResourceBundle reads this once, on the first lookup, into a hash table keyed by the
	 * first element of each row.
	 */
	@Override
	protected Object[][] getContents()
	{
		// Keys with a trailing 1, such as Duration_scale1 and _days_1, hold the same text as their
		// base key but are separate entries, so changing one leaves the other as is. Keys named
		// like controls, such as cbBasis or tfMaxSpan, also hold display text. The
		// _ie_2_h_d_5_d_w_52_w_y_ value has only the slots {2} and {5}, so a MessageFormat call
		// fills them from its third and sixth arguments.
		return new Object[][] {
			{ "Cancel", "Cancel" },
			{ "Description_", "Description" },
			{ "Duration_scale", "Duration scale" },
			{ "Duration_scale1", "Duration scale" },
			{ "Duration_span", "Duration span" },
			{ "Duration_span1", "Duration span" },
			{ "Effort_scale", "Effort scale" },
			{ "Effort_scale1", "Effort scale" },
			{ "Ensure_that_format_is_limit", "Ensure that format is limit" },
			{ "Help", "Help" },
			{ "Improper_HHMM_format", "Improper HHMM format" },
			{ "Limits", "Limits" },
			{ "Max_fieldbasis_label", "Max fieldbasis label" },
			{ "Max_limit", "Max limit" },
			{ "Max_value_lessthan_min", "Max value lessthan min" },
			{ "Maximum_Duration_scale_must", "Maximum Duration scale must" },
			{ "Maximum_duration_span_must", "Maximum duration span must" },
			{ "Maximum_value_must_be_a_valid", "Maximum value must be a valid" },
			{ "Min_fieldbasis_label", "Min fieldbasis label" },
			{ "Min_limit", "Min limit" },
			{ "Minimum_Duration_scale_must", "Minimum Duration scale must" },
			{ "Minimum_duration_span_must", "Minimum duration span must" },
			{ "Minimum_value_must_be_a_valid", "Minimum value must be a valid" },
			{ "OK", "Ok" },
			{ "Rule_Basis", "Rule Basis" },
			{ "Rule_name_", "Rule name" },
			{ "Rule_name_already_exists_n", "Rule name already exists\n" },
			{ "Rule_name_must_not_be_blank_n", "Rule name must not be blank\n" },
			{ "Rule_type_", "Rule type" },
			{ "Start_offset_", "Start offset" },
			{ "Start_offset_must_be_a_valid", "Start offset must be a valid" },
			{ "Stop_offset_", "Stop offset" },
			{ "Stop_offset_must_be_a_valid", "Stop offset must be a valid" },
			{ "Time_Entry_Rule", "Time Entry Rule" },
			{ "Use_Calendar_for_min", "Use Calendar for min" },
			{ "Value", "Value" },
			{ "Value1", "Value" },
			{ "You_must_specify_a_valid_minimum", "You must specify a valid minimum" },
			{ "_days_", "Days" },
			{ "_days_1", "Days" },
			{ "_ie_2_h_d_5_d_w_52_w_y_", "Ie {2} h d {5} d w 52 w y" },
			{ "and_effort_is_of_smaller_units", "And effort is of smaller units" },
			{ "cbBasis", "Cb Basis" },
			{ "cbMaxDuration", "Cb Max Duration" },
			{ "cbMaxEffort", "Cb Max Effort" },
			{ "cbMinDuration", "Cb Min Duration" },
			{ "cbMinEffort", "Cb Min Effort" },
			{ "cbViolationType", "Cb Violation Type" },
			{ "error_parsing_limit", "Error parsing limit" },
			{ "per", "per" },
			{ "single_char_1", "1" },
			{ "tfMaxSpan", "Tf Max Span" },
			{ "tfMaxValue", "Tf Max Value" },
			{ "tfMinSpan", "Tf Min Span" },
			{ "tfMinValue", "Tf Min Value" },
			{ "tfRuleDesc", "Rule description" },
			{ "tfStartOffset", "Tf Start Offset" },
			{ "tfStopOffset", "Tf Stop Offset" },
		};
	}
}
