/*
 * English strings for showing cost item utilization; three keys map to the same text, Cost
 * Utilization, so callers get identical wording whichever of them they use.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.CostItemDistrAction.
 */
public class CostItemDistrAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cost_Util", "Cost Utilization" },
        { "Cost_Utilization", "Cost Utilization" },
        { "Show_the_cost_item_utilization", "Show the cost item utilization" },
        { "CostUtilBtnLbl", "Cost Utilization" },
    };
}
