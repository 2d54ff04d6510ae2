/*
 * English display pattern for personal resource data.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.PersonalResData.
 */
public class PersonalResData_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * One argument fills {0}. After MessageFormat formatting with 42, it reads Personal Res Data
     * 42.
     */
    static final Object[][] contents = {
        { "PersonalResData_0_", "Personal Res Data {0}" },
    };
}
