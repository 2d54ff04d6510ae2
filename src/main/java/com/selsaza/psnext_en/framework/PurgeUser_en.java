/*
 * Maps the purge user column keys ID and Name to the same English words.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.PurgeUser.
 */
public class PurgeUser_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "ID", "ID" },
        { "Name", "Name" },
    };
}
