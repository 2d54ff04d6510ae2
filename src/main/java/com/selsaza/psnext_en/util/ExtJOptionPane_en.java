/*
 * Supplies one English text under a program-name key, served from a shared static array.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.ExtJOptionPane.
 */
public class ExtJOptionPane_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "PSNext", "The program" },
    };
}
