/*
 * Holds English texts for an issue search panel, covering the search scope choices and the result
 * line.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumIssueSearchPanel.
 */
public class ForumIssueSearchPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The result line has separate keys for no, one and many matches; with {0} set to 3, the many
     * form reads Search results: 3 matches.
     */
    static final Object[][] contents = {
        { "Search", "Search" },
        { "Search_Results_", "Search results:" },
        { "Search_Results_0_matches", "Search results: {0} matches" },
        { "Search_Results_1", "Search results: 1 match" },
        { "Search_Results_No", "Search results: no matches" },
        { "Search_for_", "Search for:" },
        { "Search_in_", "Search in:" },
        { "Title", "Title" },
        { "Title_and_description", "Title and description" },
    };
}
