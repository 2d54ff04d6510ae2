/*
 * English text for three keys: the two Portfolio_Control_Help keys share one value, and
 * ovrPortfolioControl is a key beginning in lowercase that lookups must spell exactly.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.HelpPortfolioControlAction.
 */
public class HelpPortfolioControlAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Portfolio_Control_Help", "Portfolio Control Help" },
        { "Portfolio_Control_Help1", "Portfolio Control Help" },
        { "ovrPortfolioControl", "Ovr Portfolio Control" },
    };
}
