/*
 * English texts for api.FieldAccessor messages, holding single words (get, set, int, long, double,
 * boolean, list) next to patterns with numbered placeholders.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.FieldAccessor. */
public class FieldAccessor_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Values with {0} to {3} are MessageFormat patterns. Formatting The_field_0_is_not_a_1_
		// with "Duration", "double", "String", "set" yields "The field Duration is not a double
		// field (its type is String); cannot set its value." Plain getString returns the braces
		// unchanged.
		return new Object[][] {
			{ "A_field_data_type_0_is_not", "A field data type 0 is not" },
			{ "Bad_field_data_type_", "Bad field data type" },
			{ "CostData", "Cost data" },
			{ "Date", "Date" },
			{ "Field_is_not_editable_", "Field is not editable" },
			{ "String", "String" },
			{ "The_field_0_is_not_a_1_", "The field {0} is not a {1} field (its type is {2}); cannot {3} its value." },
			{ "The_field_0_is_not_a_supported", "The field 0 is not a supported" },
			{ "_does_not_exist_in_the_system_", "{0} does not exist in the system." },
			{ "boolean", "boolean" },
			{ "code_error", "Code error" },
			{ "double", "double" },
			{ "fieldDataIdWrong", "Field data id wrong" },
			{ "get", "get" },
			{ "int", "int" },
			{ "list", "List" },
			{ "long", "long" },
			{ "notRefField", "Not ref field" },
			{ "objNotSupported", "Obj not supported" },
			{ "set", "set" },
			{ "unknown", "unknown" },
			{ "valueParamWrong", "Value param wrong" },
			{ "Field_data_type_identifier", "Field data type identifier {0}" },
			{ "One_or_more_of_the_elements", "One or more of the elements" },
			{ "The_data_being_used_to_set", "The data being used to set {0}" },
		};
	}
}
