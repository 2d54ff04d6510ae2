/*
 * Maps three keys to English labels for setting the current baseline; getContents hands the static
 * array to ListResourceBundle, which builds its lookup map from it.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.SetCurrBaselineAction.
 */
public class SetCurrBaselineAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "BaseSetCurrToolName", "Set Current Baseline" },
        { "SetCurrDesc", "Set the current baseline" },
        { "SetCurrMnu", "Set Current" },
    };
}
