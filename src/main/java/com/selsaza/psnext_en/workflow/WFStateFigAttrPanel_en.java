/*
 * Supplies labels for a state figure's appearance: border, fill, text and shadow colors, shape,
 * style and drop shadows. It also holds titles for the color pickers.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFStateFigAttrPanel. */
public class WFStateFigAttrPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Keys starting with b or panel, and spinShadow, map to spaced-out forms of the key
		// itself. Keys ending in an underscore, such as Color_ and Depth_, drop it in the value.
		// Color2_ reads Shadow color rather than repeating its key.
		return new Object[][] {
			{ "Figure_attributes", "Figure attributes" },
			{ "Select_border_color", "Select border color" },
			{ "Select_fill_color", "Select fill color" },
			{ "Select_shadow_color", "Select shadow color" },
			{ "Select_text_color", "Select text color" },
			{ "Background", "Background" },
			{ "Border", "Border" },
			{ "Color2_", "Shadow color" },
			{ "Color_", "Color" },
			{ "Depth_", "Depth" },
			{ "Enable_drop_shadows", "Enable drop shadows" },
			{ "Figure", "Figure" },
			{ "Fill_color_", "Fill color" },
			{ "Override_background_color", "Override background color" },
			{ "Shadows", "Shadows" },
			{ "Shape_", "Shape" },
			{ "Style_", "Style" },
			{ "Text_color_", "Text color" },
			{ "Update_Style", "Update Style" },
			{ "bBorderColor", "Border Color" },
			{ "bFgColor", "Fg Color" },
			{ "bFillColor", "Fill Color" },
			{ "bShadowColor", "Shadow Color" },
			{ "panelBorderColor", "Panel Border Color" },
			{ "panelFgColor", "Panel Fg Color" },
			{ "panelFillColor", "Panel Fill Color" },
			{ "panelShadowColor", "Panel Shadow Color" },
			{ "spinShadow", "Spin Shadow" },
		};
	}
}
