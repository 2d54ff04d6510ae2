/*
 * English words for a time rule item: advisory versus enforced, and the field values and rule
 * values labels.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.TimeRuleItem. */
public class TimeRuleItem_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Advisory", "Advisory" },
			{ "Enforced", "Enforced" },
			{ "FieldValues", "Field Values" },
			{ "RuleValues", "Rule Values" },
		};
	}
}
