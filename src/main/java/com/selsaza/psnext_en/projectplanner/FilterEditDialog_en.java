package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.FilterEditDialog.
 */
public class FilterEditDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "BlankFilterNameMsg", "Blank Filter Name" },
        { "BlankPortfolioNameMsg", "Blank Portfolio Name" },
        { "CancelBtn", "Cancel" },
        { "CloseBtn", "Close" },
        { "CommentBtn", "Comment" },
        { "CommentDlgTitle", "Comment" },
        { "EditFilterDlg", "Edit Filter" },
        { "EditFilterDlgPort", "Edit Filter" },
        { "Exposed_Fields_Filter", "Exposed Fields Filter" },
        { "Exposed_Fields_Filters_must", "Exposed Fields Filters must" },
        { "FilterNameLabel", "Filter Name Label" },
        { "FilterNameLabelPort", "Filter Name Label Port" },
        { "FreehandTab", "Freehand Tab" },
        { "HelpBtn", "Help" },
        { "InspectFilterDlg", "Inspect Filter" },
        { "InspectFilterDlgPort", "Inspect Filter" },
        { "NewFilterDlgPort", "New Filter" },
        { "NotRowRepresentableMsg", "Not Row Representable" },
        { "OKBtn", "OK" },
        { "RowEntryTab", "Row Entry Tab" },
        { "The_current_filter_cannot", "The current filter cannot" },
        { "The_current_filter_has_errors", "The current filter has errors" },
        { "This_filter_references_project", "This filter references project" },
        { "UniqueNameMsg", "Unique Name" },
        { "UniquePortfolioNameMsg", "Unique Portfolio Name" },
    };
}
