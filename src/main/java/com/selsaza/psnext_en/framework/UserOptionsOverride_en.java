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

    static final Object[][] contents = {
        { "AutosubmitResourceRequestField", "AutosubmitResourceRequestField" },
        { "GenerateProjFormulaCacheField", "GenerateProjFormulaCacheField" },
        { "GlobalAllowSmallEditsField", "GlobalAllowSmallEditsField" },
        { "GlobalMemoryHintsField", "GlobalMemoryHintsField" },
        { "GlobalUseLocalCacheField", "GlobalUseLocalCacheField" },
        { "SavePerformInBackgroundField", "SavePerformInBackgroundField" },
        { "UserOptionsOverride", "UserOptionsOverride" },
    };
}
