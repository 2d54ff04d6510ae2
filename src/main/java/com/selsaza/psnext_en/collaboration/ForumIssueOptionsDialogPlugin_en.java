/*
 * Holds English texts for issue sorting and filtering options, matching the document options texts
 * but with issue wording.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumIssueOptionsDialogPlugin.
 */
public class ForumIssueOptionsDialogPlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys that end in an underscore map to texts that end in a colon, while the same words
     * without the underscore have no colon.
     */
    static final Object[][] contents = {
        { "Filter_contents_based_on_", "Filter contents based on:" },
        { "Issue_filter_Issues_view", "Issue filter Issues view" },
        { "Issue_sorting", "Issue sorting" },
        { "Issue_sorting_", "Issue sorting:" },
        { "Maintain_outline_order_in", "Maintain outline order in" },
        { "Sorting_and_Filtering", "Sorting and Filtering" },
        { "Spreadsheet", "Spreadsheet" },
    };
}
