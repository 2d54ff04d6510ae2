/*
 * English labels for a dialog that edits component help, naming the bundle path, bundle key and
 * menu accelerator. Menu_accelerator_ keeps a trailing space.
 */
package com.selsaza.psnext_en.help;

import java.util.ListResourceBundle;

/**
 * English strings of help.ComponentHelpEditDialog.
 */
public class ComponentHelpEditDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "EN_bundle_path", "EN bundle path" },
        { "Incorrect_accel_text", "Incorrect accel text" },
        { "Menu_accelerator_", "Menu accelerator: " },
        { "OK", "OK" },
        { "Parse_HTML", "Parse HTML" },
        { "bundle_key", "Bundle key" },
        { "bundle_name", "Bundle name" },
        { "bundle_path", "Bundle path" },
    };
}
