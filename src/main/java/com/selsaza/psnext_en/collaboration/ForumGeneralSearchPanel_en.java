/*
 * Holds English texts for a general search panel: scope choices, field labels, progress messages
 * and result lines. The result line has its own key for no match, one match, {0} matches and the
 * first {0} matches. With {0} set to 5, the many form reads Search results: 5 matches.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumGeneralSearchPanel.
 */
public class ForumGeneralSearchPanel_en extends ListResourceBundle
{
    /**
     * Supplies the rows from which ResourceBundle builds its map. A requested key that is missing
     * here falls back to a parent bundle if one exists, and otherwise getString throws
     * MissingResourceException.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The key tfGenContaining is named differently from the others, but lookups compare keys
     * exactly, so it must keep this spelling.
     */
    static final Object[][] contents = {
        { "Advanced_Search_Options", "Advanced Search Options" },
        { "All_posts_in_collaboration", "All posts in collaboration" },
        { "All_posts_in_documents", "All posts in documents" },
        { "Attachment_name", "Attachment name" },
        { "Attachment_name_or_contents", "Attachment name or contents" },
        { "Body_of_post", "Body of post" },
        { "By_", "By:" },
        { "Containing_", "Containing..." },
        { "Contents_only", "Contents only" },
        { "Files", "Files" },
        { "Name", "Name" },
        { "No_Current_Topic", "No Current Topic" },
        { "Posts_in_current_0", "Posts in current {0}" },
        { "Posts_in_current_doc", "Posts in current doc" },
        { "Posts_in_current_issue", "Posts in current issue" },
        { "Search", "Search" },
        { "Search_", "Search:" },
        { "Search_Results_", "Search results:" },
        { "Search_Results_0_matches", "Search results: {0} matches" },
        { "Search_Results_1", "Search results: 1 match" },
        { "Search_Results_No", "Search results: no matches" },
        { "Search_Results_first_0_matches", "Search results: first {0} matches" },
        { "Searching_", "Searching..." },
        { "Searching_organizations_", "Searching organizations..." },
        { "Searching_organizations_2", "Searching organizations 2" },
        { "Searching_projects_", "Searching projects..." },
        { "Searching_projects_2", "Searching projects 2" },
        { "Searching_work_packages_", "Searching work packages..." },
        { "Searching_work_packages_2", "Searching work packages" },
        { "There_is_no_current", "There is no current" },
        { "_Advanced_", "Advanced:" },
        { "_Filter_search_results_", " Filter search results:" },
        { "or_body_of_post", " or body of post" },
        { "tfGenContaining", "Gen Containing" },
    };
}
