/*
 * Supplies the English error message shown when a tool cannot be edited or displayed.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.ToolBarOptionsDialogPlugin.
 */
public class ToolBarOptionsDialogPlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Holds one row; any other key misses in this bundle.
     */
    static final Object[][] contents = {
        { "Cannot_edit_or_display_tool", "Cannot edit or display tool" },
    };
}
