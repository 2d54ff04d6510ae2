/*
 * Holds one English progress message for loading user resource data.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.PublishedResInfo.
 */
public class PublishedResInfo_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Plain text; the key's trailing underscore does not appear in the value.
     */
    static final Object[][] contents = {
        { "Loading_user_resource_data_", "Loading user resource data" },
    };
}
