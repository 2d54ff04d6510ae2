/*
 * Maps lookup keys to English text; About_PSNext and About_PSNext1 return identical text but
 * remain separate keys that can change independently.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.AboutPSNextAction.
 */
public class AboutPSNextAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "About_PSNext", "About the program" },
        { "About_PSNext1", "About the program" },
        { "About_PSNext_Title", "About the program Title" },
    };
}
