/*
 * English labels for the define fields preference dialog: column settings, the data and field
 * types shown, the tab name and the buttons.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/**
 * English strings of setup.DefineFieldsPreferenceDialog.
 */
public class DefineFieldsPreferenceDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Tab_Name_ keeps a colon in its text, "Tab name:", while other keys with a trailing
     * underscore, such as Frozen_Columns_, map to text without one. The static table is shared by
     * every instance.
     */
    static final Object[][] contents = {
        { "Automatically_size_columns", "Automatically size columns" },
        { "Built_In", "Built In" },
        { "Cancel", "Cancel" },
        { "Column", "Column" },
        { "Columns", "Columns" },
        { "Data_Types_Shown", "Data Types Shown" },
        { "Define_Fields_Tab", "Define Fields Tab" },
        { "Field_Types_Shown", "Field Types Shown" },
        { "Filter", "Filter" },
        { "Formula", "Formula" },
        { "Frozen_Columns_", "Frozen Columns" },
        { "Help", "Help" },
        { "OK", "OK" },
        { "Scroll", "Scroll" },
        { "Tab_Name_", "Tab name:" },
        { "User_Defined", "User Defined" },
        { "View_Based", "View Based" },
        { "Width", "Width" },
    };
}
