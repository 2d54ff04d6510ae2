/*
 * Holds two English texts, one for hiding a sidebar and one for showing it, each looked up by its
 * exact key.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.SideBar.
 */
public class SideBar_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Hide_sidebar", "Hide sidebar" },
        { "Show_sidebar", "Show sidebar" },
    };
}
