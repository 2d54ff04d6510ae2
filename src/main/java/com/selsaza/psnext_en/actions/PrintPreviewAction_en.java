/*
 * One English entry, PrintPrevToolName, mapped to Print Preview; lookups must use the key exactly
 * as written here.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.PrintPreviewAction.
 */
public class PrintPreviewAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "PrintPrevToolName", "Print Preview" },
    };
}
