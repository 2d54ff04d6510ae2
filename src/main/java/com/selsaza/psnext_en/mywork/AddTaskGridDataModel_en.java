/*
 * Holds one English label for ResourceBundle lookup; any other key passes to the parent bundle or
 * raises MissingResourceException.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.AddTaskGridDataModel.
 */
public class AddTaskGridDataModel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Available_Projects", "Available Projects" },
    };
}
