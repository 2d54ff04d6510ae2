/*
 * Holds three English message openings about changes made to rankings; each value is only the
 * start of a sentence, and the rest of the wording is not in this table.
 */
package com.selsaza.psnext_en.portfoliocontrol;

import java.util.ListResourceBundle;

/**
 * English strings of portfoliocontrol.RankingDataMap.
 */
public class RankingDataMap_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Modifications_have_been_made", "Modifications have been made" },
        { "You_have_made_changes_to_other", "You have made changes to other" },
        { "You_have_made_modifications", "You have made modifications" },
    };
}
