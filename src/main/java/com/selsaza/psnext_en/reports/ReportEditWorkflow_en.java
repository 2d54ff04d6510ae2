/*
 * Maps the keys used by the ReportEditWorkflow code to English text as a ListResourceBundle,
 * picked by ResourceBundle.getBundle for an English locale.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportEditWorkflow.
 */
public class ReportEditWorkflow_en extends ListResourceBundle
{
    /**
     * Returns the static rows from which ListResourceBundle builds its key lookup.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * zoom1 through zoom5 all resolve to "Zoom". "Show_Previoius_States_" must be requested with
     * exactly this spelling, because keys match character for character.
     */
    static final Object[][] contents = {
        { "Apply", "Apply" },
        { "Category_", "Category" },
        { "DefaultZoom", "Default Zoom" },
        { "Edit_Workflow_Component", "Edit Workflow Component" },
        { "Initial_Zoom_level_", "Initial Zoom level" },
        { "Show_Previoius_States_", "Show Previoius States" },
        { "Title", "Title" },
        { "cancelButton_Text", "Cancel" },
        { "customPref_Name", "Custom Pref Name" },
        { "helpButton_Text", "Help" },
        { "okButton_Text", "Ok" },
        { "zoom1", "Zoom" },
        { "zoom2", "Zoom" },
        { "zoom3", "Zoom" },
        { "zoom4", "Zoom" },
        { "zoom5", "Zoom" },
    };
}
