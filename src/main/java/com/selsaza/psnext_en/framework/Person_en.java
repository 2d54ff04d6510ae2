/*
 * Holds two English phrases about the organization and the pending organization a person belongs
 * to.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.Person.
 */
public class Person_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Both values are fixed text with no placeholders.
     */
    static final Object[][] contents = {
        { "The_organization_to_which", "The organization to which" },
        { "The_pending_organization_to", "The pending organization to" },
    };
}
