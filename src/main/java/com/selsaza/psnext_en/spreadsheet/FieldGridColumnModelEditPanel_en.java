/*
 * English column headers, alignment choices, tooltips and labels of the panel that edits
 * spreadsheet columns.
 */
package com.selsaza.psnext_en.spreadsheet;

import java.util.ListResourceBundle;

/** English strings of spreadsheet.FieldGridColumnModelEditPanel. */
public class FieldGridColumnModelEditPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Lookup is by exact key within each bundle class. ArrowDown_Tip here reads "Move Down",
		// while the same key in the status icon map bundle reads "Arrow Down".
		// Set_filter_for_the_field_dropdown1 is a separate key with the same text.
		return new Object[][] {
			{ "AlignCol", "Align" },
			{ "ArrowDown_Tip", "Move Down" },
			{ "ArrowUp_Tip", "Move Up" },
			{ "Auto", "Auto" },
			{ "CategoryCol", "Category" },
			{ "Center", "Center" },
			{ "Delete_Tip", "Delete" },
			{ "FieldCol", "Field" },
			{ "FixedColLabel", "Fixed columns:" },
			{ "Format", "Format" },
			{ "GridLinesBox", "Grid Lines Box" },
			{ "Hide_Zero", "Hide Zero" },
			{ "HorizontalLabel", "Horizontal" },
			{ "Icon", "Icon" },
			{ "InsertBefore_Tip", "Insert Before" },
			{ "Left", "Left" },
			{ "Precision", "Precision" },
			{ "Right", "Right" },
			{ "Set_filter_for_the_field_dropdown", "Set filter for the field dropdown" },
			{ "Set_filter_for_the_field_dropdown1", "Set filter for the field dropdown" },
			{ "SpreadsheetTxt", "Spreadsheet" },
			{ "Summary", "Summary" },
			{ "Time_Scale", "Time Scale" },
			{ "UseDateRangeCol", "Use Date Range" },
			{ "VerticalLabel", "Vertical" },
			{ "WidthCol", "Width" },
			{ "WrapDataCol", "Wrap Data" },
			{ "WrapTitleCol", "Wrap Title" },
		};
	}
}
