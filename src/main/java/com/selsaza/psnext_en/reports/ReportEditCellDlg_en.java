/*
 * Gives English labels for editing a report cell: text, field, choices of picture source, status
 * bar and editable options.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportEditCellDlg.
 */
public class ReportEditCellDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * unitsPerHundredInchesFactor holds the text 100 rather than a number. getString returns it as
     * a String, so any caller that needs a number must parse it.
     */
    static final Object[][] contents = {
        { "By_Status", "By Status" },
        { "Cancel", "Cancel" },
        { "Comment", "Comment" },
        { "Editable", "Editable" },
        { "Field", "Field" },
        { "OK", "OK" },
        { "Picture", "Picture" },
        { "Status_Bar", "Status Bar" },
        { "Text", "Text" },
        { "Title", "Title" },
        { "_None", "None" },
        { "appRadioButton_Text", "App Radio" },
        { "fileRadioButton_Text", "File Radio" },
        { "noPictureRadioButton_Text", "No Picture Radio" },
        { "samplePictureLabel_Text", "Sample picture:" },
        { "unitsLabel_Text", "Units:" },
        { "unitsPerHundredInchesFactor", "100" },
        { "useIconRadioButton_Text", "Use Icon Radio" },
    };
}
