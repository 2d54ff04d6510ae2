/*
 * Maps three keys to English text, with My_Work_Tasks and My_Work_Tasks1 resolving to the same
 * value.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.MyWorkTaskPreferenceList.
 */
public class MyWorkTaskPreferenceList_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Item", "Item" },
        { "My_Work_Tasks", "My Work Tasks" },
        { "My_Work_Tasks1", "My Work Tasks" },
    };
}
