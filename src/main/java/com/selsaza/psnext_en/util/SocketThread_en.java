/*
 * Supplies English texts for alerts: a title, an error title, an error prefix ending in a colon
 * and a space, and an incorrect-user message.
 */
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
        { "Alert_Error_Header", "Alert error: " },
        { "Alert_Error_Title", "Alert Error" },
        { "Alert_Title", "Alert" },
        { "Incorrect_Alert_User", "Incorrect Alert User" },
    };
}
