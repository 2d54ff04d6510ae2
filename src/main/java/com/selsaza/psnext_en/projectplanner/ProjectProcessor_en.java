package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ProjectProcessor.
 */
public class ProjectProcessor_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Activating_projects_", "Activating projects" },
        { "CantLockPubProjTryLater", "Cant Lock Pub Project Try Later" },
        { "Deactivating_projects_", "Deactivating projects" },
        { "Error_Title", "Error Title" },
        { "Error_loading_purge_projects", "Error loading purge projects" },
        { "IDPrefix", "ID " },
        { "If_an_error_occurs_and_the", "If an error occurs and the" },
        { "If_an_error_occurs_and_the1", "If an error occurs and the1" },
        { "If_an_error_occurs_and_the2", "If an error occurs and the2" },
        { "If_an_error_occurs_and_the3", "If an error occurs and the3" },
        { "If_you_cancel_the_activate", "If you cancel the activate" },
        { "If_you_cancel_the_deactivate", "If you cancel the deactivate" },
        { "If_you_cancel_the_publish", "If you cancel the publish" },
        { "If_you_cancel_the_purge_projects", "If you cancel the purge projects" },
        { "NoRightsCannotSaveMsg", "No Rights Cannot Save" },
        { "NonUniqueIDMsg", "Non Unique IDMsg" },
        { "ProjTempLockedMsg", "Project Temp Locked" },
        { "PublishTriggerError", "Publish Trigger Error" },
        { "Publishing_projects_", "Publishing projects" },
        { "Purging_projects_", "Purging projects" },
        { "SaveTriggerError", "Save Trigger Error" },
        { "UnknownProjName", "Unknown Project Name" },
        { "UnlockTriggerError", "Unlock Trigger Error" },
        { "Updating_published_project1", "Updating published project1" },
        { "Updating_published_project2", "Updating published project2" },
        { "VersionAlreadyLockedMsg", "Version Already Locked" },
        { "WPLoadedButNoTaskError", "WPLoaded But No Task Error" },
        { "be_notified_Are_you_sure", "Be notified Are you sure" },
        { "be_notified_Are_you_sure1", "Be notified Are you sure1" },
        { "be_notified_Are_you_sure2", "Be notified Are you sure2" },
        { "be_notified_Are_you_sure3", "Be notified Are you sure3" },
        { "HistPendingMsg", "Hist Pending Msg" },
        { "HistPendingStatus", "Hist Pending Status" },
        { "HistSaveFailMsg", "Hist Save Fail Msg" },
        { "HistSaveSuccess", "Hist Save Success" },
        { "PrevErrMsg", "Prev Err Msg" },
        { "ProjLoadErr", "Proj Load Err" },
        { "Publish_failure", "Publish failure" },
        { "Publish_success", "Publish success" },
    };
}
