/*
 * English texts for the api.CostItem messages, found by ResourceBundle.getBundle under base name
 * com.selsaza.psnext_en.api.CostItem for an English locale.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.CostItem. */
public class CostItem_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Each row pairs a key with its text. Calling getString with a key not listed here throws
		// MissingResourceException unless a parent bundle holds that key.
		return new Object[][] {
			{ "Cost_Item", "Cost item" },
			{ "Cost_Item1", "Cost item1" },
			{ "The_currently_logged_in_user", "The currently logged in user" },
			{ "The_logged_in_user_does_not", "The logged in user does not" },
			{ "Unable_to_lock_cost_item_", "Unable to lock cost item" },
			{ "You_cannot_lock_a_published", "You cannot lock a published" },
			{ "You_must_specify_a_valid_Organization_", "You must specify a valid organization" },
			{ "You_must_supply_a_valid_Session", "You must supply a valid session" },
			{ "You_must_supply_a_valid_Session1", "You must supply a valid session1" },
		};
	}
}
