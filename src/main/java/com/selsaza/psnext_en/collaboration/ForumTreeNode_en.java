/*
 * Holds English texts for the nodes of a collaboration tree: folder names, progress messages for
 * deletion, a placeholder for unnamed nodes, and HTML pieces for an unread-posts label.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumTreeNode.
 */
public class ForumTreeNode_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Documents1 and Issues1 repeat the text of Documents and Issues under separate keys. _HTML_
     * and _STRONG_ are markup pieces with no matching partner in this bundle, so a complete label
     * needs other text around them.
     */
    static final Object[][] contents = {
        { "Deleting_binary_file_images", "Deleting binary file images" },
        { "Deleting_file_from_server_", "Deleting file from server..." },
        { "Deleting_file_search_data_", "Deleting file search data..." },
        { "Deleting_file_version_information", "Deleting file version information" },
        { "Documents", "Documents" },
        { "Documents1", "Documents" },
        { "Issues", "Issues" },
        { "Issues1", "Issues" },
        { "NoOrgsAvailable", "No Orgs Available" },
        { "One_or_more_errors_occurred", "One or more errors occurred" },
        { "PSNext_was_interrupted_during", "The program was interrupted during" },
        { "Portfolio_Filters", "Portfolio Filters" },
        { "Projects", "Projects" },
        { "Unnamed", "Unnamed" },
        { "_HTML_", "<HTML>" },
        { "_STRONG_", "</STRONG>" },
        { "unread_posts_STRONG", "Unread posts STRONG" },
    };
}
