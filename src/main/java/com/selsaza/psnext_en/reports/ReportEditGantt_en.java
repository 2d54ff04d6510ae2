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

    static final Object[][] contents = {
        { "DefaultsTabName", "Defaults Tab Name" },
        { "Edit_GANTT_Component", "Edit GANTT Component" },
        { "Title", "Title" },
        { "cancelButton_Text", "Cancel" },
        { "cbPref", "Cb Pref" },
        { "customPref_Name", "Custom Pref Name" },
        { "editFormulaButton_Text", "Edit Formula" },
        { "endLevelLabel_Text", "End Level Label" },
        { "filterCheckBox_Text", "Filter Check Box" },
        { "formulaCheckBox_Text", "Formula Check Box" },
        { "helpButton_Text", "Help" },
        { "hierarchyFilterLabel_Text", "Hierarchy Filter Label" },
        { "implicitCheckBox_Text", "Implicit Check Box" },
        { "okButton_Text", "Ok" },
        { "prefComboLabel_Text", "Pref Combo Label" },
        { "projectFilterFormulaName", "Project Filter Formula Name" },
        { "startLevelLabel_Text", "Start Level Label" },
        { "taskFilterFormulaName", "Task Filter Formula Name" },
    };
}
