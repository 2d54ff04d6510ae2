/*
 * Supplies the single English label used for a sample reorganization.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.SampleReOrganization.
 */
public class SampleReOrganization_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The only key, Pending_Organization, resolves to plain text with no argument slot.
     */
    static final Object[][] contents = {
        { "Pending_Organization", "Pending Organization" },
    };
}
