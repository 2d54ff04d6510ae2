/*
 * Holds one English entry, PrintPrinterToolName, which returns Print; any other key is absent from
 * this bundle itself.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.PrintAction.
 */
public class PrintAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "PrintPrinterToolName", "Print" },
    };
}
