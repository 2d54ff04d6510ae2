/*
 * Maps the organized definition view's page setup and filter labels and its permission message to
 * English.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.OrganizedPODefinitionView.
 */
public class OrganizedPODefinitionView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * "You_do_not_have_write_permission" is a pattern; formatting it with "Budget" yields "You do
     * not have write permission Budget".
     */
    static final Object[][] contents = {
        { "Filters_and_Sorting", "Filters and Sorting" },
        { "PSNext", "The program" },
        { "Page_Setup", "Page Setup" },
        { "Suppress_subsequent_error", "Suppress subsequent error" },
        { "You_do_not_have_write_permission", "You do not have write permission {0}" },
    };
}
