/*
 * Holds three English labels for a document preference list; Documents and Documents1 are separate
 * keys with the same text, so either can be reworded alone.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumDocumentPreferenceList.
 */
public class ForumDocumentPreferenceList_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Documents", "Documents" },
        { "Documents1", "Documents" },
        { "Item", "Item" },
    };
}
