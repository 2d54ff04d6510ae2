/*
 * Maps four document-part keys to English: document item, header, footer and report document.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.LocalizableDocumentString.
 */
public class LocalizableDocumentString_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each key here differs from its value only by underscores replaced with spaces.
     */
    static final Object[][] contents = {
        { "Document_Item", "Document Item" },
        { "Footer", "Footer" },
        { "Header", "Header" },
        { "Report_Document", "Report Document" },
    };
}
