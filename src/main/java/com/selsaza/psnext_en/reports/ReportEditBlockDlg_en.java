/*
 * Supplies English text for a report block editor with Data, Formatting, Time Distribution and Set
 * Data tabs. The text covers loop choice, hierarchy levels, record limits, grouping, sorting,
 * filtering, calendar and date range, and a prompt for formula errors. ResourceBundle.getBundle
 * loads this class by name for an English locale. ListResourceBundle then reads the table through
 * getContents and answers lookups by key, passing any key not found here to a parent bundle if one
 * is set.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportEditBlockDlg.
 */
public class ReportEditBlockDlg_en extends ListResourceBundle
{
    /**
     * Returns the static contents array itself. ListResourceBundle builds its lookup map from
     * these rows on first use, so every row needs a non-null String key and a non-null value, or
     * the build fails with NullPointerException.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * SpecificLoopName is just {0}, so the caller's first argument becomes the whole text.
     * _Group_By and _Sort_Formula keep their double quotes inside the value. The last four rows
     * sit after the alphabetical run, which has no effect, since rows are found by key and not by
     * position. Every value is a String, so getString works for each key.
     */
    static final Object[][] contents = {
        { "BadInputMessage", "Bad Input Message" },
        { "Clear_the_following_Current_", "Clear the following Current" },
        { "DataTabName", "Data" },
        { "DlgTitle", "Block" },
        { "FormattingTabName", "Formatting" },
        { "FormulaErrorWarning", "The formula has errors. Continue anyway?" },
        { "GlobalLoop", "Global Loop" },
        { "Hierarchy_OptionsLabel", "Hierarchy Options" },
        { "Max_Records_", "Max Records" },
        { "NoCalendarOverride", "No Calendar Override" },
        { "SetDataDlgTitle", "Set Data" },
        { "Show_parents_of_qualified", "Show parents of qualified" },
        { "SpecificLoopName", "{0}" },
        { "Start_Record_", "Start Record" },
        { "TimeDistributionTabName", "Time Distribution" },
        { "Unlimited", "Unlimited" },
        { "Use_Dated_Values", "Use Dated Values" },
        { "Value_List_formula_", "Value List formula" },
        { "_Group_By", "\"Group By\"" },
        { "_Sort_Formula", "\"Sort Formula\"" },
        { "allLevelsRadioButton_Text", "All Levels Radio" },
        { "applyButton_Text", "Apply" },
        { "bFinishCal", "B Finish Cal" },
        { "bFinishCalFormula", "B Finish Cal Formula" },
        { "bRgFormula", "B Rg Formula" },
        { "bStartCal", "B Start Cal" },
        { "bStartCalFormula", "B Start Cal Formula" },
        { "calendarLabel_Text", "Calendar:" },
        { "cancelButton_Text", "Cancel" },
        { "cbPercision", "Cb Percision" },
        { "childrenOnlyRadioButton_Text", "Children Only Radio" },
        { "dataOutputAllRadioButton_Text", "Data Output All Radio" },
        { "dataOutputLeafRadioButton_Text", "Data Output Leaf Radio" },
        { "datatOutputLabel_Text", "Data output:" },
        { "editFormulaButton_Text", "Edit Formula" },
        { "endDateFormulaName", "End Date Formula Name" },
        { "endLevelLabel_Text", "End level:" },
        { "filterCheckBox_Text", "Filter Check Box" },
        { "filterLabel_Text", "Filter:" },
        { "finishDateDefault", "Finish Date Default" },
        { "finishLabel_Text", "Finish:" },
        { "finishTextField_Text", "Finish Text Field" },
        { "formulaCheckBox_Text", "Formula Check Box" },
        { "groupByCheckBox_Text", "Group By Check Box" },
        { "groupByFormulaName", "Group By Formula Name" },
        { "helpButton_Text", "Help" },
        { "implicitCheckBox_Text", "Implicit Check Box" },
        { "intervalLabel_Text", "Interval:" },
        { "loopOnLabel_Text", "Loop on:" },
        { "noparentLoopText", "Noparent Loop" },
        { "okButton_Text", "Ok" },
        { "parentLoopLabel_Text", "Parent loop:" },
        { "parentsOnlyRadioButton_Text", "Parents Only Radio" },
        { "sortAscendingCheckBox_Text", "Sort Ascending Check Box" },
        { "sortByCheckBox_Text", "Sort By Check Box" },
        { "sortFormulaName", "Sort Formula Name" },
        { "specificLevelRadioButton_Text", "Specific Level Radio" },
        { "startDateDefault", "Start Date Default" },
        { "startDateFormulaName", "Start Date Formula Name" },
        { "startLabel_Text", "Start:" },
        { "startTextField_Text", "Start Text Field" },
        { "taFormula", "Ta Formula" },
        { "timeDistrCheckBox_Text", "Time distribution" },
        { "timeFormatLabel_Text", "Time format:" },
        { "useIndentCheckbox_Text", "Use Indent Checkbox" },
        { "Preamble", "Preamble" },
        { "SetDataLabel", "Set the following fields:" },
        { "SetDataTabName", "Set Data" },
        { "Set_following_global_fields", "Set following global fields" },
    };
}
