/*
 * Supplies English text for a matrix editor. It covers row and column value choices and their sort
 * orders, totals row and column options, overrides for empty cells, condition and display headers,
 * a hierarchy filter, time span and calendar settings, and two messages for when no row value or
 * no column value is chosen. ResourceBundle reads the table through getContents and answers
 * lookups by key.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportEditMatrixDlg.
 */
public class ReportEditMatrixDlg_en extends ListResourceBundle
{
    /**
     * ListResourceBundle calls this while building its lookup map. Each row is a two-element array
     * of key and value, and a null in either position makes that build throw NullPointerException.
     */
    @Override
    protected Object[][] getContents()
    {
        // Returns the array itself, not a copy.
        return contents;
    }

    /**
     * The two required-selection messages, You_must_select_a_Row_Value and
     * You_must_select_a_Column_Value, are plain text with no placeholders. Totals_Col maps to
     * Totals while Totals_Row maps to Totals Row, so the two texts differ even though the keys are
     * alike. Start and finish keys appear in both DateFormulaName and FormulaName forms, such as
     * startDateFormulaName and startFormulaName, and each is a separate entry.
     */
    static final Object[][] contents = {
        { "Apply", "Apply" },
        { "BadInputMessage", "Bad Input Message" },
        { "Cancel", "Cancel" },
        { "ColSortByLabel_Text", "Sort columns by:" },
        { "Column_Values_", "Column Values" },
        { "ConditionColHeader", "Condition" },
        { "Content", "Content" },
        { "DisplayColHeader", "Display" },
        { "Entire_Picklist", "Entire Picklist" },
        { "Filter", "Filter" },
        { "Generate_Matrix_based_on", "Generate Matrix based on" },
        { "Header", "Header" },
        { "Help", "Help" },
        { "Include_the_complete_totals", "Include the complete totals" },
        { "Layout", "Layout" },
        { "NoCalendarOverride", "No Calendar Override" },
        { "OK", "OK" },
        { "Override_empty_cells_with", "Override empty cells with" },
        { "Picklist_Sorted_", "Picklist Sorted" },
        { "RowSortByLabel_Text", "Sort rows by:" },
        { "Row_Values_", "Row Values" },
        { "Show_totals_column_using_the", "Show totals column using the" },
        { "Show_totals_row_using_the", "Show totals row using the" },
        { "SortByDefaultValueIndicator", "Sort By Default Value Indicator" },
        { "Time_Span", "Time Span" },
        { "Title", "Title" },
        { "Totals_Col", "Totals" },
        { "Totals_Row", "Totals Row" },
        { "You_must_select_a_Column_Value", "You must select a Column Value" },
        { "You_must_select_a_Row_Value", "You must select a Row Value" },
        { "_Default_", "Default" },
        { "_Empty_", "Empty" },
        { "bEmptyOverride", "B Empty Override" },
        { "bFinishCal", "B Finish Cal" },
        { "bFinishCalFormula", "B Finish Cal Formula" },
        { "bStartCal", "B Start Cal" },
        { "bStartCalFormula", "B Start Cal Formula" },
        { "bTotalsColOverride", "B Totals Col Override" },
        { "bTotalsCornerOverride", "B Totals Corner Override" },
        { "bTotalsOverride", "B Totals Override" },
        { "bXAxisCell", "B XAxis Cell" },
        { "bYAxisCell", "B YAxis Cell" },
        { "calendarLabel_Text", "Calendar:" },
        { "cbFilter", "Cb Filter" },
        { "cbHierarchy", "Cb Hierarchy" },
        { "editFormulaButton_Text", "Edit Formula" },
        { "endDateFormulaName", "End Date Formula Name" },
        { "endFormulaName", "End Formula Name" },
        { "endLevelLabel_Text", "End level:" },
        { "explanationText", "Explanation" },
        { "filterCheckBox_Text", "Filter Check Box" },
        { "finishDateDefault", "Finish Date Default" },
        { "finishLabel_Text", "Finish:" },
        { "finishTextField_Text", "Finish Text Field" },
        { "formulaCheckBox_Text", "Formula Check Box" },
        { "hierarchyFilterLabel_Text", "Filter on hierarchy" },
        { "implicitCheckBox_Text", "Implicit Check Box" },
        { "startDateDefault", "Start Date Default" },
        { "startDateFormulaName", "Start Date Formula Name" },
        { "startFormulaName", "Start Formula Name" },
        { "startLabel_Text", "Start:" },
        { "startTextField_Text", "Start Text Field" },
        { "timeDistrCheckBox_Text", "Time distribution" },
        { "with_a_custom_display", "With a custom display" },
    };
}
