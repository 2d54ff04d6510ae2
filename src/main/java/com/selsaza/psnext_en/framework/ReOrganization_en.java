/*
 * Maps the reorganization keys to English text through a list-based resource bundle that reads the
 * table below.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.ReOrganization.
 */
public class ReOrganization_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "BadOrgName_0", "BadOrgName {0}" },
        { "No_previous_organizations", "No previous organizations" },
        { "Organization_0", "Organization {0}" },
        { "Organization_0_is_currently", "Organization {0} is currently" },
        { "Pending_Organization_0", "Pending Organization {0}" },
        { "Previous_Organizations", "Previous Organizations" },
        { "Remap_Organization_", "Remap Organization" },
        { "_null_", "(none)" },
    };
}
