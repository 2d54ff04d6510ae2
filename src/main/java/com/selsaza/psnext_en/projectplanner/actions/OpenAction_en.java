package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.OpenAction.
 */
public class OpenAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "LoadSaveFixMsg", "Load Save Fix" },
        { "One_or_more_of_the_work_packages", "One or more of the work packages" },
        { "Open_a_project", "Open a project" },
        { "Open_ctrlO", "Open ctrl O" },
        { "PrevSaveFailedMsg", "Previous Save Failed" },
        { "ProjAlreadyLoadedMsg", "Project Already Loaded" },
        { "ProjLoadFailed", "Project Load Failed" },
        { "ProjWPAlreadyLoadedMsg", "Project WPAlready Loaded" },
        { "Project_0_is_currently_locked", "Project {0} is currently locked" },
        { "Project_Open", "Project Open" },
        { "Project_has_been", "Project has been" },
        { "RescueFailMsg", "Rescue Fail" },
        { "RescueSureToSaveMsg", "Rescue Sure To Save" },
        { "SimpleName", "Simple Name" },
        { "The_Project_0_is_published_n", "The Project {0} is published n" },
        { "The_workpackage_0_is_published_n", "The workpackage {0} is published n" },
        { "WPAlreadyLoadedMsg", "WPAlready Loaded" },
        { "WPLoadFailed", "WPLoad Failed" },
        { "Workpackage_0_in_project", "Workpackage {0} in project" },
        { "YesToLockProjMsg", "Yes To Lock Project" },
        { "You_do_not_have_write_permission", "You do not have write permission" },
        { "You_do_not_have_write_permission1", "You do not have write permission1" },
        { "defaultRefFieldName", "Default Ref Field Name" },
    };
}
