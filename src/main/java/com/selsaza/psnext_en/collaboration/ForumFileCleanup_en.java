/*
 * Holds the one English progress text shown while a collaboration file is updated, returned by key
 * from getContents.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumFileCleanup.
 */
public class ForumFileCleanup_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Updating_Collaboration_file", "Updating Collaboration file" },
    };
}
