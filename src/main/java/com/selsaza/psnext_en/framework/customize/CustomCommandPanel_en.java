/*
 * English texts for a panel that manages custom commands, including status messages about jar
 * files that could not be reached or checked.
 */
package com.selsaza.psnext_en.framework.customize;

import java.util.ListResourceBundle;

/**
 * English strings of framework.customize.CustomCommandPanel.
 */
public class CustomCommandPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * jarDisabledSetupMsg and jarEnabledSetupMsg take a count in {0}, and "(s)" covers both
     * singular and plural in one string. Formatting with 3 gives: 3 custom command(s) were
     * enabled.
     */
    static final Object[][] contents = {
        { "Can_t_delete_ref_item", "Can t delete ref item" },
        { "CantVerifyJarAccessibility", "The jar file could not be checked: {0}" },
        { "Copy", "Copy" },
        { "CustomCommandName", "New Custom Command" },
        { "CustomObjectName", "Custom Commands" },
        { "CustomPanelName", "Custom Commands" },
        { "disabledDuringFire", "Disabled During Fire" },
        { "jarDisabledSetupMsg", "{0} custom command(s) were disabled because their jar files could not be reached." },
        { "jarEnabledSetupMsg", "{0} custom command(s) were enabled." },
        { "jarsDisabledLoginMsg", "Some custom commands are disabled because their jar files could not be reached." },
        { "jarsDisabledMsg", "External commands are disabled." },
        { "jarsRestrictedMsg", "Custom commands are restricted." },
        { "verifyJarFiles", "Verify Jar Files" },
    };
}
