/*
 * One English entry mapping PrintHTMLToolName to Print to HTML; the table is built once as a
 * static array.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.PrintHTMLAction.
 */
public class PrintHTMLAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "PrintHTMLToolName", "Print to HTML" },
    };
}
