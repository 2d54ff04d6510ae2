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

    static final Object[][] contents = {
        { "CloseBtn", "CloseBtn" },
        { "Fields", "Fields" },
        { "HelpBtn", "HelpBtn" },
        { "Inserted_tag", "Inserted tag" },
        { "OkBtn", "OkBtn" },
        { "Source", "Source" },
        { "Title", "Title" },
    };
}
