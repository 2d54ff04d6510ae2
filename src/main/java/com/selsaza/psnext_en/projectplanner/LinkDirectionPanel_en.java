/*
 * Three pairs give the link direction heading and its two choices, predecessor to successor and
 * the reverse, for lookup through getContents.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.LinkDirectionPanel.
 */
public class LinkDirectionPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Link_direction", "Link direction" },
        { "Pred_to_succ", "Pred to succ" },
        { "Succ_to_pred", "Succ to pred" },
    };
}
