/*
 * English texts for api.FieldDefinitions error messages about refreshing, locking, saving and
 * unlocking fields, and about invalid category or type-mask parameters.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.FieldDefinitions. */
public class FieldDefinitions_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// None of these values carries a placeholder, so getString returns them ready to show.
		return new Object[][] {
			{ "Error_refreshing", "Error refreshing" },
			{ "The_category_parameter_must", "The category parameter must" },
			{ "The_typeMask_parameter_must", "The type mask parameter must" },
			{ "Unable_to_lock_field_for_updating_", "Unable to lock field for updating" },
			{ "Unable_to_save_field_changes_", "Unable to save field changes" },
			{ "Unable_to_unlock_fields_", "Unable to unlock fields" },
			{ "You_do_not_have_access_to", "You do not have access to" },
		};
	}
}
