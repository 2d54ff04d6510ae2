/*
 * One English entry; the key PageSetupPDFToolName must be spelled exactly, because bundle lookups
 * compare keys by exact string match.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.PDFPageSetupAction.
 */
public class PDFPageSetupAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "PageSetupPDFToolName", "PDF Page Setup" },
    };
}
