/*
 * Holds English labels, tooltips and validation messages for a dialog that defines views over
 * projects, tasks, assignments and timesheets, with filters, date intervals, formulas and a
 * preamble, served by ListResourceBundle.
 */
package com.selsaza.psnext_en.dbinterface;

import java.util.ListResourceBundle;

/** English texts of dbinterface.FieldDataProviderViewDlg. */
public class FieldDataProviderViewDlg_en extends ListResourceBundle {
    protected Object[][] getContents() {
        // Keys such as "bStartCal" and "cbMasterFilter" are matched exactly like the others, and
        // their values read as tooltip or label text. Some values end in a space, as in "Custom:
        // ", so text appended after them stays separated. Keys that differ only by a trailing 1,
        // like "When_specifying_a_date_range_" and its twin, are separate lookups with their own
        // text. Order is irrelevant, because lookup goes through a map.
        return new Object[][] {
            { "Action", "Action" },
            { "Cancel", "Cancel" },
            { "Clear_table", "Clear table" },
            { "Close", "Close" },
            { "CostItemAsgnView", "Cost Item Assignment View" },
            { "Do_nothing_append_", "Do nothing append: " },
            { "Filter", "Filter" },
            { "Finish", "Finish" },
            { "Generate_View_definition", "Generate View definition" },
            { "Help", "Help" },
            { "Interval", "Interval" },
            { "Interval_with_no_date", "Interval with no date" },
            { "Invalid_Finish", "Invalid Finish" },
            { "Invalid_Start", "Invalid Start" },
            { "LaborAsgnView", "Labor Assignment View" },
            { "Master_Formula_is_not_valid", "Master Formula is not valid" },
            { "Move_Down", "Move Down" },
            { "Move_Up", "Move Up" },
            { "OK", "OK" },
            { "Preamble", "Preamble" },
            { "ProjectView", "Project View" },
            { "Start", "Start" },
            { "TaskView", "Task View" },
            { "There_are_no_compatible", "There are no compatible" },
            { "There_are_no_view_definitions", "There are no view definitions" },
            { "There_are_no_views_included", "There are no views included" },
            { "TimesheetView", "Timesheet View" },
            { "Type", "Type" },
            { "View", "View" },
            { "View_Row_for_0_is_not", "View Row for 0 is not" },
            { "When_specifying_a_date_range_", "When specifying a date range " },
            { "When_specifying_a_date_range_1", "When specifying a date range 1" },
            { "_0_Filter", "0 Filter" },
            { "_Custom_", "Custom: " },
            { "_Delete_DEL", "Delete" },
            { "_New_ctrlN", "New" },
            { "bFinishCal", "Choose the finish date" },
            { "bFinishCalFormula", "Edit the finish date formula" },
            { "bProjFilter", "Edit the filter" },
            { "bStartCal", "Choose the start date" },
            { "bStartCalFormaula", "Edit the start date formula" },
            { "cbMasterFilter", "Filter" },
            { "endDateFormulaName", "Finish Date" },
            { "startDateFormulaName", "Start Date" },
            { "Delete_the_selected_entry", "Delete the selected entry" },
            { "Insert_new_item_after_selected", "Insert new item after selected" },
            { "Move_selected_item_down_in", "Move selected item down in" },
            { "Move_selected_item_up_in_list", "Move selected item up in list" },
        };
    }
}
