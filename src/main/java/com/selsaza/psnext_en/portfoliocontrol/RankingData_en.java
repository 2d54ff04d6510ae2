/*
 * Maps ranking status keys to English names, from "None" to "Published", plus the open and closed
 * ranking states. "None" and "None1" are separate keys with the same text.
 */
package com.selsaza.psnext_en.portfoliocontrol;

import java.util.ListResourceBundle;

/**
 * English strings of portfoliocontrol.RankingData.
 */
public class RankingData_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "None", "None" },
        { "None1", "None" },
        { "Published", "Published" },
        { "Ranking_Closed", "Ranking Closed" },
        { "Ranking_Open", "Ranking Open" },
        { "Submitted", "Submitted" },
        { "Working", "Working" },
    };
}
