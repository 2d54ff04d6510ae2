/*
 * Maps ten keys to English labels and tooltips for moving between resources and for turning the
 * resource filter on and off. ResourceBundle lookups reach the table through getContents.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.ResourceStatusPanel.
 */
public class ResourceStatusPanel_en extends ListResourceBundle
{
    /**
     * ListResourceBundle calls this once, at the first lookup, and copies the pairs into its own
     * map, so later lookups read that map rather than this array.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row is a key and its text; a null key or null text makes the bundle throw
     * NullPointerException when it loads.
     */
    static final Object[][] contents = {
        { "Active_Resource", "Active Resource" },
        { "Next_Resource", "Next Resource" },
        { "Previous_Resource", "Previous Resource" },
        { "ResLabel", "Resource:" },
        { "Resource_Filter_Off", "Resource Filter Off" },
        { "SetResFilt", "Set Resource Filter" },
        { "NextResTip", "Select the next resource" },
        { "PrevResTip", "Select the previous resource" },
        { "SetResFiltTip", "Set a filter on the resources" },
        { "Turn_resource_filter_off", "Turn resource filter off" },
    };
}
