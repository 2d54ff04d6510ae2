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

    static final Object[][] contents = {
        { "Can_t_delete_ref_item", "Can t delete ref item" },
        { "CantVerifyJarAccessibility", "The jar file could not be checked: {0}" },
        { "Copy", "Copy" },
        { "CustomCommandName", "New Custom Command" },
        { "CustomObjectName", "Custom Commands" },
        { "CustomPanelName", "Custom Commands" },
        { "disabledDuringFire", "Disabled During Fire" },
        { "jarDisabledSetupMsg", "Jar Disabled Setup Msg" },
        { "jarEnabledSetupMsg", "Jar Enabled Setup Msg" },
        { "jarsDisabledLoginMsg", "Jars Disabled Login Msg" },
        { "jarsDisabledMsg", "Jars Disabled Msg" },
        { "jarsRestrictedMsg", "Jars Restricted Msg" },
        { "verifyJarFiles", "Verify Jar Files" },
    };
}
