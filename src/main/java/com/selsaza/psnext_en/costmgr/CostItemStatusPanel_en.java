/*
 * Gives English labels and tooltips for a panel that shows the active cost item, steps to the next
 * or previous one, and sets or clears a cost item filter.
 */
package com.selsaza.psnext_en.costmgr;

import java.util.ListResourceBundle;

/**
 * English strings of costmgr.CostItemStatusPanel.
 */
public class CostItemStatusPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The "CostLabel" value already ends in a colon.
     */
    static final Object[][] contents = {
        { "Active_CostItem", "Active Cost Item" },
        { "CostItem_Filter_Off", "Cost Item Filter Off" },
        { "CostLabel", "Cost Item:" },
        { "Next_CostItem", "Next Cost Item" },
        { "Previous_CostItem", "Previous Cost Item" },
        { "SetCostItemFilt", "Set Cost Item Filter" },
        { "NextCostItemTip", "Next Cost Item" },
        { "PrevCostItemTip", "Prev Cost Item" },
        { "SetCostItemFiltTip", "Set a cost item filter" },
        { "Turn_costitem_filter_off", "Turn costitem filter off" },
    };
}
