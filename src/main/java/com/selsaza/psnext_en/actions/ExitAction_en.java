/*
 * English text for two keys that both return Exit the program, so either lookup gives the same
 * words.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.ExitAction.
 */
public class ExitAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Exit_PSNext", "Exit the program" },
        { "Exit_PSNext_Tip", "Exit the program" },
    };
}
