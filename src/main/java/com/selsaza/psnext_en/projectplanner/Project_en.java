/*
 * Holds English field names, version labels and confirmation prompts for a project, read through
 * getContents by ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.Project.
 */
public class Project_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * PendingViewChanges, Version_0_, ConfirmRemoveTaskWithActuals and ConfirmOverwriteVersion
     * each take one {0}; formatted with 3, Version_0_ reads "Version 3".
     */
    static final Object[][] contents = {
        { "DefResAssignCostSourceFld", "Default Resource Assignment Cost Source" },
        { "Error_Title", "Error" },
        { "PendingViewChanges", "The view {0} has changes that are not saved. Save them?" },
        { "Version_0_", "Version {0}" },
        { "Published_version", "Published Version" },
        { "ProjectBufferName", "Project Buffer" },
        { "ConfirmRemoveTaskWithActuals", "Task {0} has actual work. Remove it anyway?" },
        { "ConfirmOverwriteVersion", "Saving will overwrite the saved version of {0}. Continue?" },
    };
}
