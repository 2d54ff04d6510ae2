/*
 * English text for eight keys, each looked up by its exact, case-sensitive name.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.LayoutsAction.
 */
public class LayoutsAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Layouts and _Layouts are separate keys with the same value; the leading underscore belongs
     * to the key, not to the text.
     */
    static final Object[][] contents = {
        { "Capture_Apply_and_Manage", "Capture Apply and Manage" },
        { "Capture_a_layout", "Capture a layout" },
        { "Layouts", "Layouts" },
        { "Manage_layout_items", "Manage layout items" },
        { "_Apply", "Apply" },
        { "_Capture", "Capture" },
        { "_Layouts", "Layouts" },
        { "_Manage", "Manage" },
    };
}
