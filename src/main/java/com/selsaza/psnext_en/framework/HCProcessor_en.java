/*
 * Holds two progress messages that take a name for {0}; with Sales, the first reads Updating
 * organization Sales.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.HCProcessor.
 */
public class HCProcessor_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Updating_organization_0_", "Updating organization {0}" },
        { "Updating_reorganization_0_", "Updating reorganization {0}" },
    };
}
