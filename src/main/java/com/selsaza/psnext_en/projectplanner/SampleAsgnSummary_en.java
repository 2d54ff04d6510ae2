/*
 * Gives English labels for assignment and project summary fields as key/value pairs, which
 * ListResourceBundle reads from getContents the first time a key is looked up.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.SampleAsgnSummary.
 */
public class SampleAsgnSummary_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Three distinct keys map to the same text "Project Mgr"; each key must be unique within the
     * array, but values may repeat freely.
     */
    static final Object[][] contents = {
        { "Asgn_Effort", "Assignment Effort" },
        { "Asgn_Finish", "Assignment Finish" },
        { "Asgn_Start", "Assignment Start" },
        { "Assignee", "Assignee" },
        { "Assignment_Summary", "Assignment Summary" },
        { "Organization", "Organization" },
        { "ProjectRefFld", "Project Ref" },
        { "Project_Finish", "Project Finish" },
        { "Project_Mgr1", "Project Mgr" },
        { "Project_Mgr2", "Project Mgr" },
        { "Project_Mgr3", "Project Mgr" },
        { "Project_Name", "Project Name" },
        { "Project_Start", "Project Start" },
        { "Task_Name", "Task Name" },
    };
}
