/*
 * English labels of the grid display options panel: background modes, colors, fonts, grid lines
 * and border shadow, plus the prompts of its color pickers.
 */
package com.selsaza.psnext_en.spreadsheet;

import java.util.ListResourceBundle;

/** English strings of spreadsheet.GridDisplayOptionsPanel. */
public class GridDisplayOptionsPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Each Select_ key is a prompt: Select_grid_line_color gives "Select grid line color". The
		// SS and bg abbreviations stay in the texts as written.
		return new Object[][] {
			{ "Alt_bg_color", "Alt bg color" },
			{ "Alternate_row_backgrounds", "Alternate row backgrounds" },
			{ "Body_bg_color", "Body bg color" },
			{ "Body_font_color", "Body font color" },
			{ "Border_shadow", "Border shadow" },
			{ "Grid_line_color", "Grid line color" },
			{ "Override_gradient", "Override gradient" },
			{ "SS_bg_color_mode", "SS bg color mode" },
			{ "SS_body_font", "SS body font" },
			{ "SS_header_font", "SS header font" },
			{ "Select_alt_bg_color", "Select alt bg color" },
			{ "Select_bg_color", "Select bg color" },
			{ "Select_fg_color", "Select fg color" },
			{ "Select_gradient_color", "Select gradient color" },
			{ "Select_grid_line_color", "Select grid line color" },
			{ "Solid_background", "Solid background" },
			{ "Transparent_background", "Transparent background" },
		};
	}
}
