/*
 * English strings for showing resource utilization; three keys, including the numbered
 * Resource_Utilization1, all give Resource Utilization, so callers see the same words whichever
 * they use.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.ResourceDistrAction.
 */
public class ResourceDistrAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Resource_Utilization", "Resource Utilization" },
        { "Resource_Utilization1", "Resource Utilization" },
        { "Show_the_resource_utilization", "Show the resource utilization" },
        { "ResUtilBtnLbl", "Resource Utilization" },
    };
}
