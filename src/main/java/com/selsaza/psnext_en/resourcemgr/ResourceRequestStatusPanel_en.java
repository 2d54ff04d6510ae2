/*
 * English labels and tooltips for a status panel that shows the active resource request, steps to
 * the next or previous one, and sets or clears the request filter.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.ResourceRequestStatusPanel.
 */
public class ResourceRequestStatusPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Button texts and tooltips sit under separate keys, and the next and previous tooltips hold
     * shorter abbreviated values. The label ends in a colon so other text can follow it.
     */
    static final Object[][] contents = {
        { "Active_Resource_Request", "Active Resource Request" },
        { "Next_Request", "Next Request" },
        { "Previous_Request", "Previous Request" },
        { "ResReqLabel", "Resource Request:" },
        { "Resource_Request_Filter_Off", "Resource Request Filter Off" },
        { "SetResReqFilt", "Set Request Filter" },
        { "NextReqTip", "Next Req" },
        { "PrevReqTip", "Prev Req" },
        { "SetResReqFiltTip", "Set a resource request filter" },
        { "Turn_resource_request_filter_off", "Turn resource request filter off" },
    };
}
