/*
 * Maps the keys used by the ReportPropertiesDlg code to English text as a ListResourceBundle.
 * ResourceBundle.getBundle chooses it for an English locale when the base name is this package and
 * class name without _en, then fills its lookup from getContents.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportPropertiesDlg.
 */
public class ReportPropertiesDlg_en extends ListResourceBundle
{
    /**
     * Returns the static rows. ListResourceBundle requires every key to be a non-null String and
     * every value to be non-null.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * "DefaultName" and "New_Report" are separate keys with the same text "New Report", so
     * changing one does not change the other. The "EditableOnly" keys form a group, and only
     * "EditableOnlyFinalWarning" holds a full sentence. No value contains a placeholder.
     */
    static final Object[][] contents = {
        { "Base_", "Base" },
        { "Cancel", "Cancel" },
        { "Categories_", "Categories" },
        { "Copy_report_", "Copy report" },
        { "DefaultName", "New Report" },
        { "Description", "Description" },
        { "EditableOnlyAdditionalFieldList", "Editable Only Additional Field List" },
        { "EditableOnlyCheckbox", "Editable Only Checkbox" },
        { "EditableOnlyConsequences", "Editable Only Consequences" },
        { "EditableOnlyDlgTitle", "Editable Only" },
        { "EditableOnlyEditableFieldList", "Editable Only Editable Field List" },
        { "EditableOnlyFinalWarning", "Only the final report can be edited." },
        { "EditableOnlyNoAdditional", "Editable Only No Additional" },
        { "EditableOnlyNoEditable", "Editable Only No Editable" },
        { "EditableOnlyNoGlobals", "Editable Only No Globals" },
        { "FavoritesProcessing", "Favorites Processing" },
        { "Help", "Help" },
        { "Name_", "Name" },
        { "New_Report", "New Report" },
        { "OK", "OK" },
        { "Report_Properties", "Report Properties" },
        { "Reserved_", "Reserved" },
        { "Start_with_an_empty_report", "Start with an empty report" },
        { "Suggested_Data_Set_", "Suggested Data Set" },
        { "The_selected_data_set_cannot", "The selected data set cannot" },
        { "_None_", "None" },
        { "cbRptPropsReports", "Cb Rpt Props Reports" },
        { "chkReserved", "Chk Reserved" },
    };
}
