/*
 * English labels and tooltips for a status panel that shows the active resource commitment and
 * sets or clears its filter.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.ResourceCommitmentStatusPanel.
 */
public class ResourceCommitmentStatusPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The label value ends with a colon so other text can follow it. The SetResCommFilt pair keeps
     * button text and tooltip apart through the Tip suffix.
     */
    static final Object[][] contents = {
        { "Active_Resource_Commitment", "Active Resource Commitment" },
        { "ResCommLabel", "Resource Commitment:" },
        { "Resource_Commitment_Filter_Off", "Resource Commitment Filter Off" },
        { "SetResCommFilt", "Set Commitment Filter" },
        { "SetResCommFiltTip", "Set a resource commitment filter" },
        { "Turn_resource_commitment_filter_off", "Turn resource commitment filter off" },
    };
}
