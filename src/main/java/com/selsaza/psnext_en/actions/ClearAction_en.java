/*
 * Supplies English text for two keys, Clear and Clear_the_data, which are looked up by exact name
 * through ResourceBundle.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.ClearAction.
 */
public class ClearAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Clear", "Clear" },
        { "Clear_the_data", "Clear the data" },
    };
}
