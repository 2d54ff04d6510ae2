/*
 * Holds one English name for ResourceBundle lookup; requests for any other key pass to the parent
 * bundle.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.MyWorkTaskFieldProvider.
 */
public class MyWorkTaskFieldProvider_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "My_Work_Tasks", "My Work Tasks" },
    };
}
