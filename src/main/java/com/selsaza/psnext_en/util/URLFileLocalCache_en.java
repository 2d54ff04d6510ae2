/*
 * Provides two message texts for the file cache, each a fragment. The downloading one ends in a
 * space that getString returns unchanged.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.URLFileLocalCache.
 */
public class URLFileLocalCache_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Downloading_and_caching_file_", "Downloading and caching file: " },
        { "PSNext_is_unable_to_write", "The program is unable to write" },
    };
}
