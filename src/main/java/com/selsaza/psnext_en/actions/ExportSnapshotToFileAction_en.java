/*
 * One English entry, SnapshotFileToolName; the contents table is static, so every instance of this
 * bundle returns the same array.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.ExportSnapshotToFileAction.
 */
public class ExportSnapshotToFileAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "SnapshotFileToolName", "Snapshot to File" },
    };
}
