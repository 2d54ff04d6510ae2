/*
 * A one-entry English table that maps the key Field to the word Field, served by
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.framework.customize;

import java.util.ListResourceBundle;

/**
 * English strings of framework.customize.CustomCommandEditPanel.
 */
public class CustomCommandEditPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Field", "Field" },
    };
}
