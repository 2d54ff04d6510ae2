/*
 * Supplies English labels for menus, toolbar and view preference controls, and text for showing
 * the options dialog.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.DockableComponent.
 */
public class DockableComponent_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The _Options_ key drops its surrounding underscores in the value, which is just Options.
     */
    static final Object[][] contents = {
        { "CustCommandMnu", "Custom Commands" },
        { "Menubar", "Menubar" },
        { "Toolbar", "Toolbar" },
        { "View_Preference", "View Preference" },
        { "_Options_", "Options" },
        { "cbViewPreference", "Cb View Preference" },
        { "Show_options_dialog", "Show options dialog" },
        { "", "" },
    };
}
