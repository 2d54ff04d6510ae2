/*
 * Holds one English string about new IDs wrapping.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.NewIDProcessor.
 */
public class NewIDProcessor_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The value has no placeholders, so it needs no arguments when formatted.
     */
    static final Object[][] contents = {
        { "The_new_ID_will_wrap_on_this", "The new ID will wrap on this" },
    };
}
