/*
 * Supplies two English labels, one for a ranking and one for an objective project name, served by
 * key from a shared static array.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.RankingControl.
 */
public class RankingControl_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Objective_Project_Name", "Objective Project Name" },
        { "Ranking", "Ranking" },
    };
}
