/*
 * English messages for the dialog that turns users into resources; the key Users_ carries a
 * trailing underscore and its text does not, so callers must use the key exactly as written.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.UserToLaborResourceDialog.
 */
public class UserToLaborResourceDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "All_Users_are_already_Resources", "All Users are already Resources" },
        { "Users_", "Users" },
    };
}
