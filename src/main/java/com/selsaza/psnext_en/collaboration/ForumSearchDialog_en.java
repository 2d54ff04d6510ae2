/*
 * Holds English texts for a search dialog: the search scope names for posts, documents and issues,
 * and the Search, Close and Help buttons.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumSearchDialog.
 */
public class ForumSearchDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Close", "Close" },
        { "Help", "Help" },
        { "Issues", "Issues" },
        { "Posts", "Posts" },
        { "Posts_and_Documents", "Posts and Documents" },
        { "Search", "Search" },
    };
}
