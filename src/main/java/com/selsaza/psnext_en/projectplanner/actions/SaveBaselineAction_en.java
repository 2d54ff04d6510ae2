/*
 * Supplies three English key/value label pairs through ListResourceBundle, which
 * ResourceBundle.getBundle picks for English locales by the _en suffix on the class name.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.SaveBaselineAction.
 */
public class SaveBaselineAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "BaseSaveToolName", "Save Baseline" },
        { "Save1", "Save Baseline" },
        { "Save_baseline", "Save baseline" },
    };
}
