/*
 * One English entry mapping PrintPDFToolName to Print to PDF, returned from the shared static
 * contents array.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.PrintPDFAction.
 */
public class PrintPDFAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "PrintPDFToolName", "Print to PDF" },
    };
}
