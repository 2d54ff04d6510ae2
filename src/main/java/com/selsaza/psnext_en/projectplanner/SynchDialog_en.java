package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.SynchDialog.
 */
public class SynchDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "0CheckedOutButDiffSession", "0Checked Out But Diff Session" },
        { "0LockedButNotCheckedOut", "0Locked But Not Checked Out" },
        { "0NoLongerLockedByUser", "0No Longer Locked By User" },
        { "CantLoadProjForWP0", "Cant Load Project For WP0" },
        { "CheckInAllWPSameTime", "Check In All WPSame Time" },
        { "CheckInBtn", "Check In" },
        { "CheckInBtnDesc", "Check In Description" },
        { "CheckOutAllWPSameTime", "Check Out All WPSame Time" },
        { "CheckOutBtn", "Check Out" },
        { "CheckOutBtnDesc", "Check Out Description" },
        { "CheckOutProjInMem", "Check Out Project In Mem" },
        { "CloseBtn", "Close" },
        { "ContinueWithDel", "Continue With Del" },
        { "DelBtn", "Del" },
        { "DelBtnDesc", "Del Description" },
        { "From_offline", "From offline" },
        { "From_online", "From online" },
        { "GetBtn", "Get" },
        { "GetBtnDesc", "Get Description" },
        { "HelpBtn", "Help" },
        { "OfflineNotAccessible", "Offline Not Accessible" },
        { "OnlineNotAccessible", "Online Not Accessible" },
        { "OpenOnCheckOut", "Open On Check Out" },
        { "Proj0Exists", "The project {0} is open. Close it and try again." },
        { "Proj0ExistsCheckOutFailed", "Proj0Exists Check Out Failed" },
        { "Proj0ExistsOverwrite", "Proj0Exists Overwrite" },
        { "Proj0ROCheckOutFailed", "Proj0ROCheck Out Failed" },
        { "Proj0SaveFailed", "Proj0Save Failed" },
        { "Refresh", "Refresh" },
        { "SynTitle", "Syn Title" },
        { "UndoCheckOutBtn", "Undo Check Out" },
        { "UndoCheckOutBtnDesc", "Undo Check Out Description" },
        { "WP0ROCheckOutFailed", "WP0ROCheck Out Failed" },
        { "_F5", "F" },
        { "dlgDeletingOfflineProjs", "Dlg Deleting Offline Projs" },
        { "dlgWhenCheckingInWPs", "Dlg When Checking In WPs" },
        { "dlgWhenCheckingOutWPs", "Dlg When Checking Out WPs" },
    };
}
