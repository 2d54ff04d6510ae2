/*
 * English values keyed by String; lookups are case-sensitive, so callers must spell
 * AutoFitRowsName exactly as written here.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.AutoFitRowsAction.
 */
public class AutoFitRowsAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "AutoFitRowsDescription", "Auto Fit Rows Description" },
        { "AutoFitRowsName", "Auto-Fit Rows" },
    };
}
