/*
 * Gives English texts for a scriptlet editing dialog: its title, its buttons, a Scriptlet label
 * and a Change langcode text.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.ScriptletCommand.
 */
public class ScriptletCommand_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Change_langcode", "Change langcode" },
        { "Edit_Java_Scriptlet", "Edit Java Scriptlet" },
        { "Help", "Help" },
        { "OK", "OK" },
        { "Scriptlet", "Scriptlet" },
    };
}
