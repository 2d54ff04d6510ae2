/*
 * Holds the one English progress text shown while a collaboration thread is updated, looked up by
 * key through ResourceBundle.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumThreadCleanup.
 */
public class ForumThreadCleanup_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Updating_Collaboration_thread", "Updating Collaboration thread" },
    };
}
