/*
 * Provides the English label for the effort-rate field data type under one key.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/**
 * English strings of fieldengine.FieldRateData.
 */
public class FieldRateData_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        // Returns the static array itself rather than a new one, and ListResourceBundle builds its
        // lookup map from it.
        return contents;
    }

    static final Object[][] contents = {
        { "effort_rate", "Effort rate" },
    };
}
