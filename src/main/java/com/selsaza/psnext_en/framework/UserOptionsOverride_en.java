/*
 * Supplies English captions for the fields of the user options override.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.UserOptionsOverride.
 */
public class UserOptionsOverride_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each key ending in Field resolves to a readable caption, for example
     * SavePerformInBackgroundField to "Save in Background". UserOptionsOverride is the title.
     */
    static final Object[][] contents = {
        { "AutosubmitResourceRequestField", "Submit Resource Requests Automatically" },
        { "GenerateProjFormulaCacheField", "Generate Project Formula Cache" },
        { "GlobalAllowSmallEditsField", "Allow Small Edits" },
        { "GlobalMemoryHintsField", "Memory Hints" },
        { "GlobalUseLocalCacheField", "Use Local Cache" },
        { "SavePerformInBackgroundField", "Save in Background" },
        { "UserOptionsOverride", "User Options Override" },
    };
}
