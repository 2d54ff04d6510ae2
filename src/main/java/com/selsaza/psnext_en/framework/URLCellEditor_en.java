/*
 * Supplies English labels for the URL cell editor as a list-based resource bundle.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.URLCellEditor.
 */
public class URLCellEditor_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * bFileHelp resolves to its split name. Input_a_URI_or_use_the_ is a prompt fragment with no
     * argument slot.
     */
    static final Object[][] contents = {
        { "Store_a_copy", "Store a copy" },
        { "URL_definition", "URL definition" },
        { "bFileHelp", "B File Help" },
        { "Input_a_URI_or_use_the_", "Input a URI or use the" },
    };
}
