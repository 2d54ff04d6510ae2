/*
 * Supplies the over-allocation search dialog's buttons, row tooltips for moving, inserting and
 * deleting, and its no-result message; getContents returns the table the bundle searches by key.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.OverAllocationSearchDialog.
 */
public class OverAllocationSearchDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys with a _Tip suffix hold tooltip texts, kept apart from button keys such as CloseBtn and
     * SearchBtn.
     */
    static final Object[][] contents = {
        { "", "" },
        { "ArrowDown_Tip", "Arrow Down" },
        { "ArrowUp_Tip", "Arrow Up" },
        { "CloseBtn", "Close" },
        { "Delete_Tip", "Delete" },
        { "Filter", "Filter" },
        { "HelpBtn", "Help" },
        { "InsertBefore_Tip", "Insert Before" },
        { "No_compatible_rows_found", "No compatible rows found" },
        { "OverAllocationSearch", "Over Allocation Search" },
        { "SearchBtn", "Search" },
        { "Use", "Use" },
    };
}
