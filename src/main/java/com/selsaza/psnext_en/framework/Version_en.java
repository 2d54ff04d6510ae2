package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.Version.
 */
public class Version_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "VersionFormat", "VersionFormat" },
        { "VersionFormatBuildNotSpecified", "VersionFormatBuildNotSpecified" },
    };
}
