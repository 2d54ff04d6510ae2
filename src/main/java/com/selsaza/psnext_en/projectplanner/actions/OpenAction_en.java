/*
 * Collects the English messages for opening projects and work packages: the menu entries, load
 * failures, already-open notices, lock and permission warnings, read-only notices and the recovery
 * prompts after a failed save. The caller reads each text with getString and fills its
 * placeholders itself, since the bundle returns the raw strings.
 */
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

    /**
     * Placeholders run from {0} to {2}; Workpackage_0_in_project needs three arguments, in the
     * order work package, project, user. Several warnings end in \n, so warnings appended one
     * after another start on new lines. RescueSureToSaveMsg begins with \n and YesToLockProjMsg
     * with a space, so both read as tails appended to another text.
     */
    static final Object[][] contents = {
        { "LoadSaveFixMsg", "These projects were opened read-only." },
        { "One_or_more_of_the_work_packages", "One or more of the work packages of {0} are locked by other users; the project is read-only.\n" },
        { "Open_a_project", "Open a project" },
        { "Open_ctrlO", "Open" },
        { "PrevSaveFailedMsg", "A previous save of these projects failed:" },
        { "ProjAlreadyLoadedMsg", "The project {0} is already open." },
        { "ProjLoadFailed", "The project {0} could not be opened." },
        { "ProjWPAlreadyLoadedMsg", "A work package of this project is already open." },
        { "Project_0_is_currently_locked", "The project {0} is currently locked by {1}.\n" },
        { "Project_Open", "Project Open" },
        { "Project_has_been", "These projects were opened read-only:\n{0}" },
        { "RescueFailMsg", "The project {0} could not be recovered." },
        { "RescueSureToSaveMsg", "\nSave them again now?" },
        { "SimpleName", "Open" },
        { "The_Project_0_is_published_n", "The project {0} is published; it is read-only.\n" },
        { "The_workpackage_0_is_published_n", "The work package {0} is published; it is read-only.\n" },
        { "WPAlreadyLoadedMsg", "The work package is already open." },
        { "WPLoadFailed", "The work package {0} could not be opened." },
        { "Workpackage_0_in_project", "The work package {0} in project {1} is locked by {2}.\n" },
        { "YesToLockProjMsg", " Choose Yes to lock them again." },
        { "You_do_not_have_write_permission", "You do not have write permission for the work package {0} in project {1}.\n" },
        { "You_do_not_have_write_permission1", "You do not have write permission for the project {0}.\n" },
        { "defaultRefFieldName", "Project" },
    };
}
