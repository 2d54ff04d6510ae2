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
        { "BaseSetCurrToolName", "Base Set Curr Tool Name" },
        { "SetCurrDesc", "Set Curr Description" },
        { "SetCurrMnu", "Set Curr" },
    };
}
