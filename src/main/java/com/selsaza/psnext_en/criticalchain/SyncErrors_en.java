/*
 * Supplies English headings and questions for reporting projects, tasks and assignments that
 * failed to synchronize, as a ListResourceBundle key table.
 */
package com.selsaza.psnext_en.criticalchain;

import java.util.ListResourceBundle;

/**
 * English strings of criticalchain.SyncErrors.
 */
public class SyncErrors_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Values that start with "\n\n" leave a blank line when appended after earlier text, as in
     * "...could not be synchronized:" + names + "\n\nDo you want to continue?". The keys ending in
     * "could", "could1" and "could2" hold three distinct headings.
     */
    static final Object[][] contents = {
        { "The_following_project_s_could", "The following project(s) could not be synchronized:" },
        { "The_following_project_s_could1", "The following project(s) could not be synchronized within their constraints:" },
        { "The_following_project_s_could2", "The following project(s) could not be synchronized; their tasks run longer than their baseline:" },
        { "The_synchronization_of_the", "The synchronization of the following assignments failed:" },
        { "These_tasks_in_these_projects", "These tasks in these projects could not be synchronized:" },
        { "_additional_projects_", "Additional projects" },
        { "_additional_tasks_", "Additional tasks" },
        { "_n_nDo_you_want_to_continue", "\n\nDo you want to continue?" },
        { "_n_nOne_or_more_projects_that", "\n\nOne or more projects that failed are scheduled backward." },
    };
}
