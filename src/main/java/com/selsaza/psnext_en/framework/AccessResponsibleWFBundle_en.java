/*
 * Holds the short name &Perform action and a description key for the perform-action workflow
 * right.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.AccessResponsibleWFBundle.
 */
public class AccessResponsibleWFBundle_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Perform_action", "&Perform action" },
        { "Perform_action_desc", "Perform action desc" },
    };
}
