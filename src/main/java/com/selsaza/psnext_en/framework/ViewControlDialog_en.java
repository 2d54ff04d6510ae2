/*
 * English labels for a dialog that lists views and forms, held as key/text pairs that
 * ListResourceBundle loads through getContents. The _0_Forms entry keeps a {0} placeholder for a
 * caller to fill.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.ViewControlDialog.
 */
public class ViewControlDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "OK", "OK" },
        { "View_Control", "View Control" },
        { "Views", "Views" },
        { "Views_and_Forms", "Views and Forms" },
        { "_0_Forms", "{0} Forms" },
        { "_Apply", "Apply" },
        { "_Help", "Help" },

    };
}
