/*
 * English texts for api.TableLookupDefinition messages.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/**
 * English strings of api.TableLookupDefinition.
 */
public class TableLookupDefinition_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        // Hands back the same shared static array on every call; ListResourceBundle reads its rows
        // into its own map on the first lookup.
        return contents;
    }

    static final Object[][] contents = {
        { "TableLookup_Definition", "Table Lookup Definition" },
        { "The_dataType_parameter_is", "The dataType parameter is" },
        { "There_was_a_problem_setting", "There was a problem setting" },
    };
}
