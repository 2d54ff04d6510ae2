/*
 * Maps the keys used by the ReportEditTableDlg code to English text as a ListResourceBundle.
 * ResourceBundle.getBundle chooses it for an English locale when the base name is this package and
 * class name without _en, and it builds its lookup from getContents.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportEditTableDlg.
 */
public class ReportEditTableDlg_en extends ListResourceBundle
{
    /**
     * Gives ListResourceBundle the shared static rows. A null key or value among them would make
     * loading the lookup fail with a NullPointerException.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * "There_is_nothing_selected", "There_is_nothing_selected1" and "There_is_nothing_selected2"
     * are three separate keys with the same text, so changing one leaves the other two unchanged.
     * The "FormatTabName", "LayoutTabName" and "SpecificDataTabName" keys resolve to short labels,
     * not sentences.
     */
    static final Object[][] contents = {
        { "", "" },
        { "A_cell_cannot_be_inserted", "Acell cannot be inserted" },
        { "Add_Cell_", "Add Cell" },
        { "Add_MFC_", "Add MFC" },
        { "BadInputMessage", "Bad Input Message" },
        { "Base_report", "Base report" },
        { "Choose_Report_to_be_inserted_", "Choose Report to be inserted" },
        { "Collapse", "Collapse" },
        { "Comment", "Comment" },
        { "Delete", "Delete" },
        { "Edit_Format_", "Edit Format" },
        { "Expand", "Expand" },
        { "FormatTabName", "Format" },
        { "LayoutTabName", "Layout" },
        { "Node", "Node" },
        { "SpecificDataTabName", "Specific Data" },
        { "The_first_instance_of_the", "The first instance of the" },
        { "The_following_data_will_be", "The following data will be" },
        { "There_is_nothing_selected", "There is nothing selected" },
        { "There_is_nothing_selected1", "There is nothing selected" },
        { "There_is_nothing_selected2", "There is nothing selected" },
        { "Title", "Title" },
        { "Use_memory_cache_for_faster", "Use memory cache for faster" },
        { "applyButton_Text", "Apply" },
        { "cancelButton_Text", "Cancel" },
        { "copyButton_Text", "Copy" },
        { "deleteButton_Text", "Delete" },
        { "editButton_Text", "Edit" },
        { "frozenColumnLabel_Text", "Frozen columns:" },
        { "frozenRowLabel_Text", "Frozen rows:" },
        { "helpButton_Text", "Help" },
        { "insertLineButton_Text", "Insert Line" },
        { "insertLoopButton_Text", "Insert Loop" },
        { "insertReportButton_Text", "Insert Report" },
        { "okButton_Text", "Ok" },
        { "pasteButton_Text", "Paste" },
    };
}
