/*
 * Maps the keys used by the ReportEditSlicedSeriesDlg code to English text as a
 * ListResourceBundle, picked by ResourceBundle.getBundle for an English locale under the same base
 * name.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportEditSlicedSeriesDlg.
 */
public class ReportEditSlicedSeriesDlg_en extends ListResourceBundle
{
    /**
     * Supplies the rows that ListResourceBundle turns into its key lookup on first use.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The three "_Tip" keys and "Delete_Tip" each resolve to one fixed text. Keys must differ from
     * one another, because a repeated key would leave only one of its texts reachable.
     */
    static final Object[][] contents = {
        { "", "" },
        { "ArrowDown_Tip", "Arrow Down" },
        { "ArrowUp_Tip", "Arrow Up" },
        { "ChartLibraryError", "The chart could not be drawn." },
        { "Color", "Color" },
        { "Delete_Tip", "Delete" },
        { "Gradient_", "Gradient" },
        { "InsertBefore_Tip", "Insert Before" },
        { "Sample", "Sample" },
        { "Series_Colors", "Series Colors" },
        { "Series_parameters", "Series parameters" },
        { "Slice_Color", "Slice Color" },
        { "Slice_Colors", "Slice Colors" },
        { "cancelButton_Text", "Cancel" },
        { "helpButton_Text", "Help" },
        { "okButton_Text", "Ok" },
    };
}
