/*
 * Provides English names for the view definition read rights over all records, all fields and cost
 * fields, plus four permission help texts.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.AccessViewDefBundle.
 */
public class AccessViewDefBundle_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The four Specify_which_users_have_permission keys, numbered 0 to 3, return identical text.
     * Each must still exist on its own, because lookup matches the whole key.
     */
    static final Object[][] contents = {
        { "Read_All_Fields", "Read All &Fields" },
        { "Read_All_Recs", "Read &All Recs" },
        { "Read_Cost_Fields", "Read &Cost Fields" },
        { "Read_Psnext_Recs", "&Read the program Recs" },
        { "Specify_which_users_have_permission0", "Specify which users have permission" },
        { "Specify_which_users_have_permission1", "Specify which users have permission" },
        { "Specify_which_users_have_permission2", "Specify which users have permission" },
        { "Specify_which_users_have_permission3", "Specify which users have permission" },
    };
}
