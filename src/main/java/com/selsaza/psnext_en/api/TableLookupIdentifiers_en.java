/*
 * English texts for api.TableLookupIdentifiers messages.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/**
 * English strings of api.TableLookupIdentifiers.
 */
public class TableLookupIdentifiers_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        // Returns the static contents array itself rather than a new one. Its two rows are read
        // into the bundle's map on the first lookup.
        return contents;
    }

    static final Object[][] contents = {
        { "TableLookupIdentifiers", "Table Lookup Identifiers" },
        { "The_dataType_parameter_is", "The dataType parameter is" },
    };
}
