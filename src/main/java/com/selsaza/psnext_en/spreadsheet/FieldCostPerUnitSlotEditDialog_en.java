/*
 * English buttons, cost column header and title of the dialog that edits time phased cost per unit
 * values. Its pairs match those of the cost rate bundle below.
 */
package com.selsaza.psnext_en.spreadsheet;

import java.util.ListResourceBundle;

/** English strings of spreadsheet.FieldCostPerUnitSlotEditDialog. */
public class FieldCostPerUnitSlotEditDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "CancelBtn", "Cancel" },
			{ "Close", "Close" },
			{ "CostCol", "Cost" },
			{ "HelpBtn", "Help" },
			{ "OKBtn", "OK" },
			{ "Time_phased_Costs_Edit", "Time phased Costs Edit" },
		};
	}
}
