package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.ResourceStatusPanel.
 */
public class ResourceStatusPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Active_Resource", "Active Resource" },
        { "Next_Resource", "Next Resource" },
        { "Previous_Resource", "Previous Resource" },
        { "ResLabel", "Res Label" },
        { "Resource_Filter_Off", "Resource Filter Off" },
        { "SetResFilt", "Set Res Filt" },
        { "NextResTip", "Next Res Tip" },
        { "PrevResTip", "Prev Res Tip" },
        { "SetResFiltTip", "Set Res Filt Tip" },
        { "Turn_resource_filter_off", "Turn resource filter off" },
    };
}
