/*
 * Holds a single English message for a null database while loading login user data.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.LoginUserDataPO.
 */
public class LoginUserDataPO_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * A missing key here is not filled in from any other pair; lookups try the parent bundle next.
     */
    static final Object[][] contents = {
        { "Null_database_loadLoginUserData", "Null database loadLoginUserData" },
    };
}
