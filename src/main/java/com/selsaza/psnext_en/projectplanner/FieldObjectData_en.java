/*
 * Supplies the English type name "Object" under the key typestring, served through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.FieldObjectData.
 */
public class FieldObjectData_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "typestring", "Object" },
    };
}
