/*
 * Labels the generate outline code dialog's title, target field and OK, Cancel and Help buttons;
 * the Help key carries a leading underscore.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.OutlineCodeDialog.
 */
public class OutlineCodeDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Generate_Outline_Code", "Generate Outline Code" },
        { "OK", "OK" },
        { "Target_field_", "Target field" },
        { "_Help", "Help" },
    };
}
