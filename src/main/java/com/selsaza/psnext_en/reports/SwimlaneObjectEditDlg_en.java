/*
 * English labels, column headers, validation messages and default names for a dialog that edits a
 * swimlane object. They cover its layout, content, filter, time span and calendar settings.
 * Callers fetch each string by key through the inherited ResourceBundle methods, which answer from
 * the table this class supplies.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.SwimlaneObjectEditDlg.
 */
public class SwimlaneObjectEditDlg_en extends ListResourceBundle
{
    /**
     * ListResourceBundle calls this on the first lookup and copies the pairs into a map. The array
     * is therefore read once per bundle instance, not on every lookup.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The keys fall into groups. There are plain captions, header keys ending in ColHeader, and
     * two complete sentences saying a row or column value must be selected. Choice labels are
     * wrapped in underscores, such as _Default_ and _Empty_. Keys ending in _Text have values that
     * repeat a component name without spaces. Keys ending in Name or Default name the start and
     * finish date formulas and defaults.
     */
    static final Object[][] contents = {
        { "Apply", "Apply" },
        { "BadInputMessage", "Bad Input Message" },
        { "Cancel", "Cancel" },
        { "Column_Values_", "Column Values" },
        { "ConditionColHeader", "Condition" },
        { "Content", "Content" },
        { "DisplayColHeader", "Display" },
        { "Entire_Picklist", "Entire Picklist" },
        { "Extras", "Extras" },
        { "Filter", "Filter" },
        { "Generate_Matrix_based_on", "Generate Matrix based on" },
        { "Help", "Help" },
        { "Layout", "Layout" },
        { "NoCalendarOverride", "No Calendar Override" },
        { "OK", "OK" },
        { "Override_corner_cell_with", "Override corner cell with" },
        { "Picklist_Sorted_", "Picklist Sorted" },
        { "Row_Values_", "Row Values" },
        { "Time_Span", "Time Span" },
        { "Title", "Title" },
        { "Used_Values", "Used Values" },
        { "You_must_select_a_Column_Value", "You must select a Column Value" },
        { "You_must_select_a_Row_Value", "You must select a Row Value" },
        { "_Custom_", "Custom" },
        { "_Default_", "Default" },
        { "_Empty_", "Empty" },
        { "_No_forms_available_", "No forms available" },
        { "bFinishCal", "Finish Cal" },
        { "bFinishCalFormula", "Finish Cal Formula" },
        { "bStartCal", "Start Cal" },
        { "bStartCalFormula", "Start Cal Formula" },
        { "calendarLabel_Text", "CalendarLabel" },
        { "editFormulaButton_Text", "EditFormulaButton" },
        { "endDateFormulaName", "End Date Formula Name" },
        { "endFormulaName", "End Formula Name" },
        { "endLevelLabel_Text", "EndLevelLabel" },
        { "explanationText", "Explanation" },
        { "filterCheckBox_Text", "FilterCheckBox" },
        { "finishDateDefault", "Finish Date Default" },
        { "finishLabel_Text", "FinishLabel" },
        { "finishTextField_Text", "FinishTextField" },
        { "formulaCheckBox_Text", "FormulaCheckBox" },
        { "hierarchyFilterLabel_Text", "HierarchyFilterLabel" },
        { "startDateDefault", "Start Date Default" },
        { "startDateFormulaName", "Start Date Formula Name" },
        { "startFormulaName", "Start Formula Name" },
        { "startLabel_Text", "StartLabel" },
        { "startTextField_Text", "StartTextField" },
        { "timeDistrCheckBox_Text", "TimeDistrCheckBox" },
    };
}
