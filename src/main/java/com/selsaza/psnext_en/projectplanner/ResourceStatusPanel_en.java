/*
 * Supplies English labels and tooltips for stepping between resources and toggling a resource
 * filter, served through the table getContents returns.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ResourceStatusPanel.
 */
public class ResourceStatusPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each Tip key holds the same text as its label key, so tooltip and label match; ResLabel's
     * value includes its trailing colon.
     */
    static final Object[][] contents = {
        { "Active_Resource", "Active Resource" },
        { "NextResTip", "Next Resource" },
        { "Next_Resource", "Next Resource" },
        { "PrevResTip", "Previous Resource" },
        { "Previous_Resource", "Previous Resource" },
        { "ResLabel", "Resource:" },
        { "Resource_Filter_Off", "Resource Filter Off" },
        { "SetResFilt", "Set Resource Filter" },
        { "SetResFiltTip", "Set Resource Filter" },
        { "Turn_resource_filter_off", "Turn resource filter off" },
    };
}
