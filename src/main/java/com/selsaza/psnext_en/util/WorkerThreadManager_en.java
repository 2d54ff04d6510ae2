/*
 * Maps ThreadCompleteMessage to the word Done, the only entry in the static array this bundle
 * returns.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.WorkerThreadManager.
 */
public class WorkerThreadManager_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "ThreadCompleteMessage", "Done" },
    };
}
