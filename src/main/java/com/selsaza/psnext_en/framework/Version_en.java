/*
 * Holds the English patterns for formatting a version string.
 */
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

    /**
     * With 5, 2, b and 117, VersionFormat gives "5.2b_117" and VersionFormatBuildNotSpecified
     * gives "5.2b".
     */
    static final Object[][] contents = {
        { "VersionFormat", "{0,number,#}.{1,number,#}{2}_{3,number,#}" },
        { "VersionFormatBuildNotSpecified", "{0,number,#}.{1,number,#}{2}" },
    };
}
