/*
 * Maps the keys used by the ReportEditOutline code to English text as a ListResourceBundle, chosen
 * by ResourceBundle.getBundle for an English locale under the matching base name.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportEditOutline.
 */
public class ReportEditOutline_en extends ListResourceBundle
{
    /**
     * Gives ListResourceBundle the static rows it copies into its key lookup. Any null key or
     * value in them makes that load fail.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Many keys here, such as "Title", "zoom1" and "cancelButton_Text", also appear in the
     * ReportEditNetwork table. Each bundle keeps its own lookup, so editing text here does not
     * change the other bundle. None of these values contains a placeholder, so getString yields
     * the final text.
     */
    static final Object[][] contents = {
        { "Always_auto_arrange", "Always auto arrange" },
        { "Apply", "Apply" },
        { "Data_Filter", "Data Filter" },
        { "Data_type_", "Data type" },
        { "DefaultZoom", "Default Zoom" },
        { "Edit_Outline_Component", "Edit Outline Component" },
        { "IncProjNode", "Inc Proj Node" },
        { "Initial_Zoom_level_", "Initial Zoom level" },
        { "Preferences", "Preferences" },
        { "Slim_layout", "Slim layout" },
        { "Title", "Title" },
        { "Use_Planner_positioning_if", "Use Planner positioning if" },
        { "cancelButton_Text", "Cancel" },
        { "customPref_Name", "Custom Pref Name" },
        { "editFormulaButton_Text", "Edit Formula" },
        { "endLevelLabel_Text", "End level:" },
        { "filterCheckBox_Text", "Filter Check Box" },
        { "formulaCheckBox_Text", "Formula Check Box" },
        { "helpButton_Text", "Help" },
        { "hierarchyFilterLabel_Text", "Filter on hierarchy" },
        { "okButton_Text", "Ok" },
        { "prefComboLabel_Text", "View preference:" },
        { "projectFilterFormulaName", "Project Filter Formula Name" },
        { "startLevelLabel_Text", "Start level:" },
        { "zoom1", "Zoom" },
        { "zoom2", "Zoom" },
        { "zoom3", "Zoom" },
        { "zoom4", "Zoom" },
        { "zoom5", "Zoom" },
    };
}
