/*
 * English text for two keys; ViewCntrlMnu gives View Control... with its three literal dots kept
 * in the returned value.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.ViewControlAction.
 */
public class ViewControlAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Control_views_and_forms", "Control views and forms" },
        { "ViewCntrlMnu", "View Control..." },
    };
}
