/*
 * English display names of the grid information fields, each naming a row, column or cell state
 * such as selection, focus or outline level.
 */
package com.selsaza.psnext_en.spreadsheet;

import java.util.ListResourceBundle;

/** English strings of spreadsheet.GridInfoFieldProvider. */
public class GridInfoFieldProvider_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Apart from Grid_Information, the group title, each key ends in Field and its text splits
		// the key into words: IsHeaderRowField gives "Is Header Row Field".
		return new Object[][] {
			{ "AlternatingRowField", "Alternating Row Field" },
			{ "CategoryField", "Category Field" },
			{ "ColumnNumberField", "Column Number Field" },
			{ "Grid_Information", "Grid Information" },
			{ "HasFocusField", "Has Focus Field" },
			{ "IsDifferentField", "Is Different Field" },
			{ "IsEditableField", "Is Editable Field" },
			{ "IsEditingField", "Is Editing Field" },
			{ "IsFDPRowField", "Is FDPRow Field" },
			{ "IsHeaderColField", "Is Header Col Field" },
			{ "IsHeaderRowField", "Is Header Row Field" },
			{ "IsPublishedField", "Is Published Field" },
			{ "IsSelectedField", "Is Selected Field" },
			{ "IsWorkPackageRowField", "Is Work Package Row Field" },
			{ "OutlineLevelField", "Outline Level Field" },
			{ "RowNumberField", "Row Number Field" },
		};
	}
}
