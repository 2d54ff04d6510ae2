package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.DefaultField. */
public class DefaultField_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "FullyStoredExposedTruncated", "Fully Stored Exposed Truncated" },
			{ "Input_rejected_The_input", "Input rejected The input" },
			{ "SelfRefError", "Self Ref Error" },
			{ "The_input_value_has_been_truncated_", "The input value has been truncated" },
			{ "The_length_of_the_input_text", "The length of the input text" },
		};
	}
}
