/*
 * Supplies English labels for editing a report panel's background and border. They cover border
 * types such as bevel, etched and line widths, title position and justification, colors, pattern
 * and transparency. ResourceBundle.getBundle loads this class for an English locale and reads the
 * table through getContents.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportBackgroundObject.
 */
public class ReportBackgroundObject_en extends ListResourceBundle
{
    /**
     * ListResourceBundle calls this when it first needs a lookup, and copies the rows into its own
     * map at that point.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Pairs with and without a trailing 1, such as Top and Top1, are separate keys with equal
     * text. A trailing underscore is part of the key, and Border_Title_ maps to Border: while
     * Border_Color_ carries no colon.
     */
    static final Object[][] contents = {
        { "Above_Bottom", "Above Bottom" },
        { "Above_top", "Above top" },
        { "Background", "Background" },
        { "Base_Color_", "Base Color" },
        { "Below_Bottom", "Below Bottom" },
        { "Below_Top", "Below Top" },
        { "Bevel_Lowered", "Bevel Lowered" },
        { "Bevel_Raised", "Bevel Raised" },
        { "Border", "Border" },
        { "Border_Color_", "Border Color" },
        { "Border_Edges_", "Border Edges" },
        { "Border_Title_", "Border:" },
        { "Bottom", "Bottom" },
        { "Bottom1", "Bottom" },
        { "Center", "Center" },
        { "Colors", "Colors" },
        { "Default", "Default" },
        { "Default1", "Default" },
        { "Etched_Lowered", "Etched Lowered" },
        { "Etched_Raised", "Etched Raised" },
        { "Hilight_Color_", "Hilight Color" },
        { "Leading", "Leading" },
        { "Left", "Left" },
        { "Left1", "Left" },
        { "Line_thick_", "Line thick" },
        { "Line_thickest_", "Line thickest" },
        { "Line_thin_", "Line thin" },
        { "Line_thinest_", "Line thinest" },
        { "Nimbus", "Nimbus" },
        { "None", "None" },
        { "Pattern_", "Pattern" },
        { "Right", "Right" },
        { "Right1", "Right" },
        { "Title_Font_", "Title Font" },
        { "Title_Position_", "Title Position" },
        { "Top", "Top" },
        { "Top1", "Top" },
        { "Trailing", "Trailing" },
        { "Transparency_", "Transparency" },
        { "Type_", "Type" },
        { "cbTitleJustification", "Cb Title Justification" },
        { "panelBaseColor", "Panel Base Color" },
        { "panelBorderColor", "Panel Border Color" },
        { "panelHilightColor", "Panel Hilight Color" },
    };
}
