/*
 * Holds English texts for the sorting and filtering options of a document dialog, which
 * ResourceBundle lookups read as key and value pairs through getContents.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumDocumentOptionsDialogPlugin.
 */
public class ForumDocumentOptionsDialogPlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row holds a key and then its text, and callers must request the key with exactly this
     * spelling.
     */
    static final Object[][] contents = {
        { "Document_filter_Documents", "Document filter Documents" },
        { "Document_sorting", "Document sorting" },
        { "Document_sorting_", "Document sorting:" },
        { "Filter_contents_based_on_", "Filter contents based on:" },
        { "Maintain_outline_order_in", "Maintain outline order in" },
        { "Sorting_and_Filtering", "Sorting and Filtering" },
        { "Spreadsheet", "Spreadsheet" },
    };
}
