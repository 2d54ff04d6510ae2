/*
 * One English entry, PageSetupPrinterToolName, mapped to Printer Page Setup; its key differs from
 * the other page-setup keys only in the last word.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.PrinterPageSetupAction.
 */
public class PrinterPageSetupAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "PageSetupPrinterToolName", "Printer Page Setup" },
    };
}
