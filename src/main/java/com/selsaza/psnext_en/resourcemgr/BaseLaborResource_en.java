/*
 * English display pattern for a base labor resource.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.BaseLaborResource.
 */
public class BaseLaborResource_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The single value takes one argument. Formatted with MessageFormat and the argument 7, it
     * reads Base Resource 7.
     */
    static final Object[][] contents = {
        { "Base_Resource_0_", "Base Resource {0}" },
    };
}
