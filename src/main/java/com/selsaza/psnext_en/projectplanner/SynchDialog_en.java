/*
 * Supplies the English titles, button captions, descriptions and confirmation or error messages of
 * the synchronize dialog between server and offline projects. ResourceBundle.getBundle loads this
 * class for English locales; ListResourceBundle reads the pairs from getContents on first lookup
 * and answers later getString calls by key. Messages with {0} are MessageFormat patterns into
 * which a caller puts a project or work package name.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.SynchDialog.
 */
public class SynchDialog_en extends ListResourceBundle
{
    /**
     * The static array is returned directly; ListResourceBundle builds its own key map from it
     * once, so no copy is made here.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each value with {0} takes one argument: MessageFormat.format with "Alpha" turns
     * Proj0SaveFailed into "The project Alpha could not be saved." None of the values contains an
     * apostrophe; MessageFormat treats a single apostrophe as a quote, so any added one must be
     * written twice. CheckOutProjInMem and Proj0Exists hold identical text under different keys.
     */
    static final Object[][] contents = {
        { "0CheckedOutButDiffSession", "{0} is checked out by another session of yours. Check it in anyway?" },
        { "0LockedButNotCheckedOut", "{0} is locked on the server but was not checked out." },
        { "0NoLongerLockedByUser", "{0} is no longer locked by you on the server." },
        { "CantLoadProjForWP0", "The project of the work package {0} could not be loaded." },
        { "CheckInAllWPSameTime", "All work packages of a project are checked in together. Continue?" },
        { "CheckInBtn", "Check In" },
        { "CheckInBtnDesc", "Save the selected offline projects on the server and release them" },
        { "CheckOutAllWPSameTime", "All work packages of a project are checked out together. Continue?" },
        { "CheckOutBtn", "Check Out" },
        { "CheckOutBtnDesc", "Copy the selected projects to the offline database and lock them on the server" },
        { "CheckOutProjInMem", "The project {0} is open. Close it and try again." },
        { "CloseBtn", "Close" },
        { "ContinueWithDel", "Delete the selected projects from the offline database?" },
        { "DelBtn", "Delete" },
        { "DelBtnDesc", "Delete the selected projects from the offline database" },
        { "From_offline", "Offline projects" },
        { "From_online", "Online projects" },
        { "GetBtn", "Get" },
        { "GetBtnDesc", "Copy the selected projects to the offline database without locking them" },
        { "HelpBtn", "Help" },
        { "OfflineNotAccessible", "The offline database is not accessible." },
        { "OnlineNotAccessible", "The server is not accessible." },
        { "OpenOnCheckOut", "Open on check out" },
        { "Proj0Exists", "The project {0} is open. Close it and try again." },
        { "Proj0ExistsCheckOutFailed", "The project {0} is checked out already: its work packages cannot be checked out." },
        { "Proj0ExistsOverwrite", "The project {0} is in the offline database already. Overwrite it?" },
        { "Proj0ROCheckOutFailed", "You may only read the project {0}: it cannot be checked out." },
        { "Proj0SaveFailed", "The project {0} could not be saved." },
        { "Refresh", "Refresh" },
        { "SynTitle", "Synchronize" },
        { "UndoCheckOutBtn", "Undo Check Out" },
        { "UndoCheckOutBtnDesc", "Release the selected projects on the server without saving the offline changes" },
        { "WP0ROCheckOutFailed", "You may only read the work package {0}: it cannot be checked out." },
        { "_F5", "Refresh#F5" },
        { "dlgDeletingOfflineProjs", "Deleting offline projects" },
        { "dlgWhenCheckingInWPs", "Checking in work packages" },
        { "dlgWhenCheckingOutWPs", "Checking out work packages" },
    };
}
