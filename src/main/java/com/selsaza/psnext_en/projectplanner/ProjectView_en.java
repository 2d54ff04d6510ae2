/*
 * Provides English titles, prompts and lock or reopen messages for a project view, served by
 * ListResourceBundle from the table getContents returns.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ProjectView.
 */
public class ProjectView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * ProjsCannotBeFullyLockedMsg ends with a colon and a space so a list of project names can be
     * appended directly; the other entries here hold no {n} slots. ForceReopen and Reopen are two
     * separate keys for two separate choices.
     */
    static final Object[][] contents = {
        { "DefaultUserMsg", "Default User" },
        { "DefaultUserSubject", "Default User Subject" },
        { "Filters_and_Sorting", "Filters and Sorting" },
        { "LikeToSendMsgQuesry", "Like To Send Quesry" },
        { "NProjsReopenedMsg", "NProjs Reopened" },
        { "NoWritePermissionsMsg", "No Write Permissions" },
        { "PSNext", "The program" },
        { "Page_Setup", "Page Setup" },
        { "Project", "Project" },
        { "ProjsCannotBeFullyLockedMsg", "These projects cannot be fully locked: " },
        { "SomeAlreadyOpenMsg", "Some Already Open" },
        { "SomeModifiedMsg", "Some Modified" },
        { "SomeNotFullyLoadedMsg", "Some Not Fully Loaded" },
        { "Spreadsheet_Contents", "Spreadsheet Contents" },
        { "These_projects_cannot_be_locked", "These projects cannot be locked" },
        { "UsersWithLockedWPMsg", "Users With Locked WPMsg" },
        { "WorkFlowNoLongerModifyMsg", "Work Flow No Longer Modify" },
        { "ForceReopen", "Force Reopen" },
        { "Reopen", "Reopen" },
    };
}
