/*
 * Provides two English texts, one of them sharing its key and wording with the import dialog's
 * Add_Items_Used. Each bundle resolves its own keys, so the copy here is what callers of this
 * bundle see.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.ConfigImportExportDialog.
 */
public class ConfigImportExportDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Add_Items_Used", "Add Items Used" },
        { "solution_not_ri_warning", "Solution not ri warning" },
    };
}
