/*
 * Supplies English labels for a header format editor: alignment and position choices, fixed or
 * percent width modes, content and font captions, and control names for the two width fields.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.HeaderFormatEditPanel.
 */
public class HeaderFormatEditPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Values equal their keys apart from underscores, except tfWidthFixed and tfWidthPercent,
     * which give spaced control names.
     */
    static final Object[][] contents = {
        { "Alignment_", "Alignment" },
        { "Automatic", "Automatic" },
        { "Bottom", "Bottom" },
        { "Center", "Center" },
        { "Content_", "Content" },
        { "Fixed_", "Fixed" },
        { "Font_", "Font" },
        { "Leading", "Leading" },
        { "Left", "Left" },
        { "Percent_", "Percent" },
        { "Position_", "Position" },
        { "Relative_to_Icon_", "Relative to Icon" },
        { "Right", "Right" },
        { "Text", "Text" },
        { "Top", "Top" },
        { "Trailing", "Trailing" },
        { "Width", "Width" },
        { "tfWidthFixed", "Tf Width Fixed" },
        { "tfWidthPercent", "Tf Width Percent" },
    };
}
