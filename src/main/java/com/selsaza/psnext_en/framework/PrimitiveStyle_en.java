/*
 * Maps cell and grid style keys, covering alignment, borders, colors, fonts, grid lines and
 * backgrounds, to English labels and one input message.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.PrimitiveStyle.
 */
public class PrimitiveStyle_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Pairs such as "Font"/"Font1", "Left"/"Left1" and "Right"/"Right1" are distinct keys with
     * equal values, so each must be edited on its own. "RGB_0_1_2_" fills three slots in order:
     * formatting it with 255, 128 and 0 gives "RGB 255 128 0". "Value_must_be_an_integer" is plain
     * text.
     */
    static final Object[][] contents = {
        { "Alignment", "Alignment" },
        { "Background", "Background" },
        { "Border_Color", "Border Color" },
        { "Border_Edges", "Border Edges" },
        { "Border_Pad", "Border Pad" },
        { "Bottom", "Bottom" },
        { "Cell_Attributes", "Cell Attributes" },
        { "Cell_Border_Attributes", "Cell Border Attributes" },
        { "Center", "Center" },
        { "Font", "Font" },
        { "Font1", "Font" },
        { "Foreground", "Foreground" },
        { "Full", "Full" },
        { "Grid_Attributes", "Grid Attributes" },
        { "Grid_Background", "Grid Background" },
        { "Grid_Background_Gradient", "Grid Background Gradient" },
        { "Grid_Border_Shadow", "Grid Border Shadow" },
        { "Grid_Hatch_Background", "Grid Hatch Background" },
        { "Grid_Horizontal_Lines", "Grid Horizontal Lines" },
        { "Grid_Line_Color", "Grid Line Color" },
        { "Grid_Vertical_Lines", "Grid Vertical Lines" },
        { "Leading", "Leading" },
        { "Left", "Left" },
        { "Left1", "Left" },
        { "No_Border", "No Border" },
        { "Override", "Override" },
        { "RGB_0_1_2_", "RGB {0} {1} {2}" },
        { "Right", "Right" },
        { "Right1", "Right" },
        { "Top", "Top" },
        { "Trailing", "Trailing" },
        { "Transparent_Cell", "Transparent Cell" },
        { "Underline", "Underline" },
        { "Value_must_be_an_integer", "Value must be an integer" },
        { "Wrap", "Wrap" },
    };
}
