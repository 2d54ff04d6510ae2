/*
 * Maps the project outline list builder's group and column labels to English.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.ProjectOutlineListBuilder.
 */
public class ProjectOutlineListBuilder_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * "N_A" yields "N A" with a space, not a slash; values are used exactly as stored.
     */
    static final Object[][] contents = {
        { "Locked_By", "Locked By" },
        { "My_Projects", "My Projects" },
        { "N_A", "N A" },
        { "Opened_Projects", "Opened Projects" },
        { "Portfolio_Filters", "Portfolio Filters" },
        { "Projects", "Projects" },
        { "Version", "Version" },
    };
}
