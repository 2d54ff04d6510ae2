/*
 * Maps twenty-two keys to English labels for ResourceBundle lookup, all plain text without format
 * slots.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.MyTaskGridPreferences.
 */
public class MyTaskGridPreferences_en extends ListResourceBundle
{
    /**
     * ListResourceBundle calls this once per instance on first lookup and copies the rows into a
     * hash map, so the order of rows here has no effect on lookup.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys are case-sensitive, so KEY and ID must be requested exactly in upper case, and
     * _Completed is a separate key from Completed_Date.
     */
    static final Object[][] contents = {
        { "Actual_Effort", "Actual Effort" },
        { "Actual_Finish", "Actual Finish" },
        { "Actual_Start", "Actual Start" },
        { "Completed_Date", "Completed Date" },
        { "Critical", "Critical" },
        { "Description", "Description" },
        { "Duration", "Duration" },
        { "Finish", "Finish" },
        { "ID", "ID" },
        { "KEY", "KEY" },
        { "Last_Update", "Last Update" },
        { "Manager_1", "Manager 1" },
        { "Manager_2", "Manager 2" },
        { "Manager_3", "Manager 3" },
        { "Name", "Name" },
        { "Next_Update_Due", "Next Update Due" },
        { "Notes", "Notes" },
        { "Remaining_Estimate", "Remaining Estimate" },
        { "Required_Date", "Required Date" },
        { "Start", "Start" },
        { "WBS", "WBS" },
        { "_Completed", "Completed" },
    };
}
