/*
 * Holds English column headings and a date pattern for a file history grid.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumHistoryGridDataModel.
 */
public class ForumHistoryGridDataModel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * If the date value is given to SimpleDateFormat, its letters are pattern symbols and must be
     * kept as they are, not translated.
     */
    static final Object[][] contents = {
        { "Date", "Date" },
        { "EEEEE_MMM_d_yyyy_HH_mm_ss", "EEEEE MMM d yyyy HH mm ss" },
        { "Filename", "Filename" },
        { "Notes", "Notes" },
        { "Posted_By", "Posted By" },
        { "Rolled_back_to", "Rolled back to" },
        { "Version", "Version" },
    };
}
