/*
 * Supplies English headings and tooltips for a filtered colors panel, served by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.FilteredColorsPanel.
 */
public class FilteredColorsPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The fldOther.dlgFilter rows repeat the Background, Filter and Foreground text under dotted
     * keys. Dots carry no hierarchy for ResourceBundle, so each full string is a separate key.
     */
    static final Object[][] contents = {
        { "", "" },
        { "ArrowDown_Tip", "Arrow Down" },
        { "ArrowUp_Tip", "Arrow Up" },
        { "Background", "Background" },
        { "Delete_Tip", "Delete" },
        { "Filter", "Filter" },
        { "Foreground", "Foreground" },
        { "InsertBefore_Tip", "Insert Before" },
        { "fldOther.dlgFilter.Background", "Background" },
        { "fldOther.dlgFilter.Filter", "Filter" },
        { "fldOther.dlgFilter.Foreground", "Foreground" },
    };
}
