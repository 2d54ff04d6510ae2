/*
 * Holds three English labels for an issue preference list; Issues and Issues1 are distinct keys
 * with the same text, so either can change alone.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumIssuePreferenceList.
 */
public class ForumIssuePreferenceList_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Issues", "Issues" },
        { "Issues1", "Issues" },
        { "Item", "Item" },
    };
}
