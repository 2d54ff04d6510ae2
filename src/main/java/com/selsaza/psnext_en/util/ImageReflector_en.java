/*
 * Supplies English labels for image reflection options, keyed Reflection, Height and Opacity:
 * whether to show a reflection, its height and its opacity.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.ImageReflector.
 */
public class ImageReflector_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Height", "Height of the reflection" },
        { "Opacity", "Opacity" },
        { "Reflection", "Show a reflection" },
    };
}
