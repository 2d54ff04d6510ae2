/*
 * Provides the English progress titles, confirmations and error messages for activating,
 * deactivating, publishing, purging and saving projects. ListResourceBundle builds its lookup map
 * from getContents on the first request, and several entries carry MessageFormat-style {n} slots
 * to be filled with project names or failure text.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ProjectProcessor.
 */
public class ProjectProcessor_en extends ListResourceBundle
{
    /**
     * Returns the static table itself; ListResourceBundle reads it once and caches the resulting
     * map, so edits to the array after the first lookup do not change the text returned.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * SaveTriggerError, PublishTriggerError and UnlockTriggerError take the project name as {0}
     * and the failure text as {1}: formatted with "Alpha" and "timeout", SaveTriggerError reads
     * "The save trigger of Alpha failed: timeout". CantLockPubProjTryLater, PrjNoWritePermMsg and
     * PrjCheckedOutMsg take only the project name. IDPrefix ends in a space so an identifier
     * appended to it stays separated, as in "ID 42". The numbered If_an_error_occurs_and_the and
     * be_notified_Are_you_sure keys are distinct entries, and each must be present for its own
     * lookup even where the text repeats.
     */
    static final Object[][] contents = {
        { "Activating_projects_", "Activating projects" },
        { "CantLockPubProjTryLater", "The published version of {0} is locked; try again later." },
        { "Deactivating_projects_", "Deactivating projects" },
        { "Error_Title", "Error" },
        { "Error_loading_purge_projects", "Error loading purge projects" },
        { "IDPrefix", "ID " },
        { "If_an_error_occurs_and_the", "If an error occurs and the" },
        { "If_an_error_occurs_and_the1", "If an error occurs and the" },
        { "If_an_error_occurs_and_the2", "If an error occurs and the" },
        { "If_an_error_occurs_and_the3", "If an error occurs and the" },
        { "If_you_cancel_the_activate", "If you cancel the activate" },
        { "If_you_cancel_the_deactivate", "If you cancel the deactivate" },
        { "If_you_cancel_the_publish", "If you cancel the publish" },
        { "If_you_cancel_the_purge_projects", "If you cancel the purge projects" },
        { "NoRightsCannotSaveMsg", "You do not have the rights to save the project as a new project." },
        { "NonUniqueIDMsg", "Another project has the same ID; change the project's Id (or choose another name when the Id is the name)." },
        { "ProjTempLockedMsg", "The project is locked for a moment by another user; try again later." },
        { "PublishTriggerError", "The publish trigger of {0} failed: {1}" },
        { "Publishing_projects_", "Publishing projects" },
        { "Purging_projects_", "Purging projects" },
        { "SaveTriggerError", "The save trigger of {0} failed: {1}" },
        { "UnknownProjName", "(unknown project)" },
        { "UnlockTriggerError", "The unlock trigger of {0} failed: {1}" },
        { "Updating_published_project1", "Updating published project" },
        { "Updating_published_project2", "Updating published project" },
        { "VersionAlreadyLockedMsg", "That version of the project is locked by another user." },
        { "WPLoadedButNoTaskError", "A work package was saved whose task is not in the project." },
        { "be_notified_Are_you_sure", "Be notified Are you sure" },
        { "be_notified_Are_you_sure1", "Be notified Are you sure1" },
        { "be_notified_Are_you_sure2", "Be notified Are you sure2" },
        { "be_notified_Are_you_sure3", "Be notified Are you sure3" },
        { "HistPendingMsg", "The save is running on the server." },
        { "HistPendingStatus", "Pending" },
        { "HistSaveFailMsg", "Save failed" },
        { "HistSaveSuccess", "Saved" },
        { "PrevErrMsg", "A previous save failed." },
        { "ProjLoadErr", "The project could not be loaded." },
        { "Publish_failure", "Publish failed" },
        { "Publish_success", "Published" },
        { "PrjNoWritePermMsg", "You do not have write permission for the project {0}." },
        { "PrjCheckedOutMsg", "The project {0} is checked out (offline) and cannot be published." },
    };
}
