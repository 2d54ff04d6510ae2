/*
 * Provides English labels and tooltips for a cost status panel, served by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.CostStatusPanel.
 */
public class CostStatusPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Tooltip keys end in Tip and often pair with a label key of the same text, as SetCostFilt and
     * SetCostFiltTip do. Each key is looked up on its own, so removing either affects only lookups
     * of that key.
     */
    static final Object[][] contents = {
        { "Active_Cost", "Active Cost" },
        { "CostItemLbl", "Cost Item" },
        { "Cost_Filter_Off", "Cost Filter Off" },
        { "NextCotItemTip", "Next Cot Item" },
        { "Next_Cost_Item", "Next Cost Item" },
        { "PrevCostItemTip", "Previous Cost Item" },
        { "Previous_Cost_Item", "Previous Cost Item" },
        { "SetCostFilt", "Set Cost Filter" },
        { "SetCostFiltTip", "Set Cost Filter" },
        { "Turn_cost_filter_off", "Turn cost filter off" },
    };
}
