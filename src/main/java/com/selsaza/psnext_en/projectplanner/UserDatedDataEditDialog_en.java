/*
 * Supplies English captions, a delete tooltip and a format error message for the dated user data
 * edit dialog, read through getContents.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.UserDatedDataEditDialog.
 */
public class UserDatedDataEditDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys must be unique within this array; CancelBtn and CloseBtn are separate lookups even
     * though both end a dialog action.
     */
    static final Object[][] contents = {
        { "", "" },
        { "CancelBtn", "Cancel" },
        { "CloseBtn", "Close" },
        { "Dated_User_Data_Edit", "Dated User Data Edit" },
        { "Delete_Tip", "Delete" },
        { "FormatErr", "The value is not in a valid format." },
        { "HelpBtn", "Help" },
        { "OKBtn", "OK" },
    };
}
