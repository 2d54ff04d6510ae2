package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.SocketThread.
 */
public class SocketThread_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Alert_Error_Header", "Alert Error Header" },
        { "Alert_Error_Title", "Alert Error Title" },
        { "Alert_Title", "Alert Title" },
        { "Incorrect_Alert_User", "Incorrect Alert User" },
    };
}
