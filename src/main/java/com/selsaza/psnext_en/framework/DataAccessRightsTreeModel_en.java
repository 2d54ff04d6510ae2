/*
 * Maps the single key Global_Data_Access to its English label, with the underscores turned into
 * spaces.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.DataAccessRightsTreeModel.
 */
public class DataAccessRightsTreeModel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Global_Data_Access", "Global Data Access" },
    };
}
