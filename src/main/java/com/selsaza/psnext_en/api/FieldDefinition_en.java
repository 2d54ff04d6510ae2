/*
 * English texts for api.FieldDefinition messages: labels for field kinds and field properties,
 * plus error patterns.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.FieldDefinition. */
public class FieldDefinition_en extends ListResourceBundle
{
	/**
	 * ListResourceBundle reads this array on its first lookup. A key shared with FieldAccessor_en,
	 * such as The_field_0_is_not_a_1_, is stored separately in each bundle, so editing its text in
	 * one bundle leaves the other unchanged.
	 */
	@Override
	protected Object[][] getContents()
	{
		// Keys wrapped in underscores, like _Kind_, map to bare words with no surrounding
		// punctuation or spaces. When formatted, The_field_0_is_not_a_1_ takes four arguments.
		return new Object[][] {
			{ "Built_In", "Built in" },
			{ "Dated", "Dated" },
			{ "Distr", "Distribution" },
			{ "Field_Definition", "Field definition" },
			{ "Filter", "Filter" },
			{ "Formula", "Formula" },
			{ "Name_", "Name" },
			{ "Normal", "Normal" },
			{ "One_or_more_of_the_items_being", "One or more of the items being" },
			{ "The_field_0_is_not_a_1_", "The field {0} is not a {1} field (its type is {2}); cannot {3} its value." },
			{ "The_picklist_are_not_in_depth", "The picklist are not in depth" },
			{ "The_setOutlinePickList_operation", "The set outline pick list operation" },
			{ "User_Defined", "User defined" },
			{ "_Alias_", "Alias" },
			{ "_Comment_", "Comment" },
			{ "_Data_Type_", "Data type" },
			{ "_Default_Value_", "Default value" },
			{ "_Format_", "Format" },
			{ "_Kind_", "Kind" },
			{ "_Precision_", "Precision" },
			{ "_Security_Level_", "Security level" },
			{ "_Summary_", "Summary" },
			{ "_Time_Scale_", "Time scale" },
			{ "_Type_", "Type" },
			{ "_Used_Default_Format_", "Used default format" },
			{ "_unknown", "Unknown" },
			{ "classPathName", "Class path name" },
			{ "fieldDataIdWrong", "Field data id wrong" },
			{ "get", "get" },
			{ "list", "List" },
			{ "set", "set" },
		};
	}
}
