/*
 * Maps toolbar edit keys to English captions and tooltips by returning the static contents array.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.ToolBarEditPanel.
 */
public class ToolBarEditPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The value for _Add_ ends in a space, which getString returns unchanged.
     */
    static final Object[][] contents = {
        { "MasterList_Tip", "Master List" },
        { "PrefList_Tip", "Pref List" },
        { "_Add_", "Add: " },
        { "_Down", "Down" },
        { "_Remove", "Remove" },
        { "_Up", "Up" },
    };
}
