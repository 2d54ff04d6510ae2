/*
 * Gives English text for Close, Help and OK buttons and for the captions Fields, Source, Title and
 * Inserted tag.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.InsertHeaderFieldsDlg.
 */
public class InsertHeaderFieldsDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys are matched exactly, so OkBtn and OKBtn are different keys.
     */
    static final Object[][] contents = {
        { "CloseBtn", "Close" },
        { "Fields", "Fields" },
        { "HelpBtn", "Help" },
        { "Inserted_tag", "Inserted tag" },
        { "OkBtn", "OK" },
        { "Source", "Source" },
        { "Title", "Title" },
    };
}
