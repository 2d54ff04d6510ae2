/*
 * English tool name, short caption and description for removing a baseline, looked up by exact key
 * from the table getContents returns.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.RemoveBaselineAction.
 */
public class RemoveBaselineAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "BaseRemoveToolName", "Remove Baseline" },
        { "Remove", "Remove" },
        { "Remove_baseline", "Remove baseline" },
    };
}
