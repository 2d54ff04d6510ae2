/*
 * Holds two English strings for documents, one of them a two-slot pattern for status bar text.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.LocalizableDocument.
 */
public class LocalizableDocument_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Formatting "Status_bar_text_0_1" with "Page" and "3" through MessageFormat yields "Status
     * bar text Page 3".
     */
    static final Object[][] contents = {
        { "EMPTY", "EMPTY" },
        { "Status_bar_text_0_1", "Status bar text {0} {1}" },
    };
}
