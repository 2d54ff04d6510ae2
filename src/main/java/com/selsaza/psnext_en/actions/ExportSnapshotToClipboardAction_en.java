/*
 * A single English entry; asking this bundle for any other key falls back to its parent or throws
 * MissingResourceException.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.ExportSnapshotToClipboardAction.
 */
public class ExportSnapshotToClipboardAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "SnapshotClipToolName", "Snapshot to Clipboard" },
    };
}
