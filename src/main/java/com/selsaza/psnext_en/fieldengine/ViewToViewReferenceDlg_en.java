/*
 * Provides the English labels, button captions and messages of the view-to-view reference field
 * dialog, including a pattern whose {0} slot names what is being associated.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.ViewToViewReferenceDlg. */
public class ViewToViewReferenceDlg_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Associating_0_with", "Associating {0} with" },
			{ "FromField", "From Field" },
			{ "Help", "Help" },
			{ "OK", "OK" },
			{ "ToField", "To Field" },
			{ "View_To_View_Reference_Field", "View To View Reference Field" },
			{ "You_must_have_at_least_one", "You must have at least one" },
			{ "cbDestinationVFDP", "Cb Destination VFDP" },
			{ "Cancel", "Cancel" },
			{ "Close", "Close" },
		};
	}
}
