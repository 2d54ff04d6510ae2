/*
 * Supplies the same three keys and English words as the MyTaskHeaderGrid_en bundle, so both
 * resolve each key to identical text.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.MyTaskHeaderPanel.
 */
public class MyTaskHeaderPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Details", "Details" },
        { "Task", "Task" },
        { "Updates", "Updates" },
    };
}
