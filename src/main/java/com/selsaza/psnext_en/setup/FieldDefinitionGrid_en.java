/*
 * Gives English labels for a field definition grid: column headings, field kinds and types, and
 * default names for new fields and formulas, each looked up by key.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.FieldDefinitionGrid. */
public class FieldDefinitionGrid_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Keys and shown text can differ, as Field_Id shows Id. Default_Format and TooltipDlgTitle
		// hold a {0} slot, so with MessageFormat and Cost they read Default (Cost) and Tooltip of
		// Cost.
		return new Object[][] {
			{ "All_Fields", "All Fields" },
			{ "Built_in", "Built-in" },
			{ "Built_in_Fields", "Built in Fields" },
			{ "Data_Type", "Data Type" },
			{ "Default_Format", "Default ({0})" },
			{ "Field_Id", "Id" },
			{ "Field_Type", "Field Type" },
			{ "Filter", "Filter" },
			{ "Filters", "Filters" },
			{ "Formula", "Formula" },
			{ "Formulas", "Formulas" },
			{ "Kind", "Kind" },
			{ "Name", "Name" },
			{ "NewFormulaName", "New formula" },
			{ "NewUserFieldName", "New field" },
			{ "New_Formula", "New Formula" },
			{ "New_User_Field", "New User Field" },
			{ "Organization", "Organization" },
			{ "Resource", "Resource" },
			{ "Rich_Text", "Rich text" },
			{ "TooltipDlgTitle", "Tooltip of {0}" },
			{ "URL", "URL" },
			{ "User", "User" },
			{ "User_Fields", "User Fields" },
			{ "User_defined", "User defined" },
			{ "View_based", "View based" },
		};
	}
}
