/*
 * Supplies English labels for approval mode options: a box title, the None, Tasksheet, Timesheet
 * and Unread Note choices, and two options for showing assignments. Keys ending in Btn drop that
 * suffix in their text.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ApprovalModePanel.
 */
public class ApprovalModePanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "ApprovalBoxTitle", "Approval Box" },
        { "NoneBtn", "None" },
        { "Request", "Request" },
        { "ShowCIAsgn", "Show CIAsgn" },
        { "ShowLabAsgn", "Show Lab Assignment" },
        { "TasksheetBtn", "Tasksheet" },
        { "TimesheetBtn", "Timesheet" },
        { "UnreadNoteBtn", "Unread Note" },
    };
}
