/*
 * Provides English titles, labels and validation messages for a filter and portfolio edit dialog,
 * served by key through ListResourceBundle. Plain keys and their Port variants let one dialog show
 * filter or portfolio wording.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.FilterEditDialog.
 */
public class FilterEditDialog_en extends ListResourceBundle
{
    /**
     * Returns the table backing all lookups on this bundle.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys ending in Port are the portfolio variants of their plain counterparts. UniqueNameMsg
     * and UniquePortfolioNameMsg contain a {0} slot in java.text.MessageFormat syntax for the
     * duplicate name. If such a value passes through MessageFormat, any apostrophe added to it
     * must be doubled, or it starts quoted text.
     */
    static final Object[][] contents = {
        { "BlankFilterNameMsg", "Please enter a name for the filter." },
        { "BlankPortfolioNameMsg", "Please enter a name for the portfolio." },
        { "CancelBtn", "Cancel" },
        { "CloseBtn", "Close" },
        { "CommentBtn", "Comment" },
        { "CommentDlgTitle", "Comment" },
        { "EditFilterDlg", "Edit Filter" },
        { "EditFilterDlgPort", "Edit Filter" },
        { "Exposed_Fields_Filter", "Exposed Fields Filter" },
        { "Exposed_Fields_Filters_must", "Exposed Fields Filters must" },
        { "FilterNameLabel", "Filter name:" },
        { "FilterNameLabelPort", "Portfolio name:" },
        { "FreehandTab", "Freehand" },
        { "HelpBtn", "Help" },
        { "InspectFilterDlg", "Inspect Filter" },
        { "InspectFilterDlgPort", "Inspect Filter" },
        { "NewFilterDlgPort", "New Filter" },
        { "NotRowRepresentableMsg", "This filter cannot be shown as rows. Edit it on the Freehand tab." },
        { "OKBtn", "OK" },
        { "RowEntryTab", "Row Entry" },
        { "The_current_filter_cannot", "The current filter cannot" },
        { "The_current_filter_has_errors", "The current filter has errors" },
        { "This_filter_references_project", "This filter references project" },
        { "UniqueNameMsg", "A filter named \"{0}\" already exists. Please enter a unique name." },
        { "UniquePortfolioNameMsg", "A portfolio named \"{0}\" already exists. Please enter a unique name." },
    };
}
