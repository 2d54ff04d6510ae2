/*
 * English caption and description for generating outline codes, looked up by exact key through the
 * ListResourceBundle that wraps this table.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.GenerateOutlineCodeAction.
 */
public class GenerateOutlineCodeAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Generate_Outline_Code", "Generate Outline Code" },
        { "Generate_outline_code_for", "Generate outline code for" },
    };
}
