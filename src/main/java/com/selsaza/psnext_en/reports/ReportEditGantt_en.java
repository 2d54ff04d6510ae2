/*
 * Supplies English text for a GANTT component editor: its title, a view preference choice,
 * hierarchy start and end levels, names of the project and task filter formulas, and button
 * captions.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportEditGantt.
 */
public class ReportEditGantt_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys ending in _Text map to shorter display words; for example, prefComboLabel_Text gives
     * View preference:, so a key name and its shown text need not match.
     */
    static final Object[][] contents = {
        { "DefaultsTabName", "Defaults" },
        { "Edit_GANTT_Component", "Edit GANTT Component" },
        { "Title", "Title" },
        { "cancelButton_Text", "Cancel" },
        { "cbPref", "Cb Pref" },
        { "customPref_Name", "Custom Pref Name" },
        { "editFormulaButton_Text", "Edit Formula" },
        { "endLevelLabel_Text", "End level:" },
        { "filterCheckBox_Text", "Filter Check Box" },
        { "formulaCheckBox_Text", "Formula Check Box" },
        { "helpButton_Text", "Help" },
        { "hierarchyFilterLabel_Text", "Filter on hierarchy" },
        { "implicitCheckBox_Text", "Implicit Check Box" },
        { "okButton_Text", "Ok" },
        { "prefComboLabel_Text", "View preference:" },
        { "projectFilterFormulaName", "Project Filter Formula Name" },
        { "startLevelLabel_Text", "Start level:" },
        { "taskFilterFormulaName", "Task Filter Formula Name" },
    };
}
