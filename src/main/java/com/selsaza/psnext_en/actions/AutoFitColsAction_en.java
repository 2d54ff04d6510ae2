/*
 * Pairs each key with its English label; every row holds exactly one String key and its value, and
 * neither may be null.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.AutoFitColsAction.
 */
public class AutoFitColsAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "AutoFitColsDescription", "Auto Fit Cols Description" },
        { "AutoFitColsName", "Auto-Fit Columns" },
    };
}
