/*
 * Holds two English texts, a file-overwrite prompt and a program name, served from a shared static
 * array.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.MessageDialog.
 */
public class MessageDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "File_exists_overwrite", "File exists overwrite" },
        { "PSNext", "The program" },
    };
}
