/*
 * English caption and description for dissolving a task, served by key through ListResourceBundle;
 * unknown keys throw MissingResourceException unless a parent bundle supplies them.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.DissolveAction.
 */
public class DissolveAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Dissolve", "Dissolve" },
        { "Dissolve_a_task", "Dissolve a task" },
    };
}
