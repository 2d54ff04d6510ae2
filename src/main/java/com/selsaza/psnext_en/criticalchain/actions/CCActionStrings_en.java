/*
 * Holds English names and tooltips for actions such as adding or removing resource links,
 * inserting, updating or dissolving buffers, resolving resource contention, switching between
 * planning and tracking mode, and synchronizing projects, as a ListResourceBundle table.
 */
package com.selsaza.psnext_en.criticalchain.actions;

import java.util.ListResourceBundle;

/**
 * English strings of criticalchain.actions.CCActionStrings.
 */
public class CCActionStrings_en extends ListResourceBundle
{
    /**
     * ListResourceBundle turns the returned rows into its lookup map the first time a key is
     * needed.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Most keys have a twin ending in "_Tip" with the same text. "_0_buffers_updated" is a
     * MessageFormat pattern, so 4 gives "4 buffers updated". Lookup is exact, so abbreviated keys
     * such as "Add_CC_ResLinks" must be used as written, not as the words of their value.
     */
    static final Object[][] contents = {
        { "Add_CC_ResLinks", "Add CC Resource Links" },
        { "Add_CC_ResLinks_Tip", "Add CC Resource Links" },
        { "Dissolve_Buffers", "Dissolve Buffers" },
        { "Dissolve_Buffers_Tip", "Dissolve Buffers" },
        { "Identify_CC", "Identify CC" },
        { "Identify_CC_Tip", "Identify CC" },
        { "Insert_CC_Buffers", "Insert CC Buffers" },
        { "Insert_CC_Buffers_Tip", "Insert CC Buffers" },
        { "Remove_Resource_Links", "Remove Resource Links" },
        { "Remove_Resource_Links_Tip", "Remove Resource Links" },
        { "Resolve_Res_Contention_Title", "Resolve Resource Contention Title" },
        { "Resolve_Resource_Contention", "Resolve Resource Contention" },
        { "Resolve_Resource_Contention_Tip", "Resolve Resource Contention" },
        { "Save_CC_Budget", "Save CC Budget" },
        { "Save_CC_Budget_Tip", "Save CC Budget" },
        { "Switch_to_Planning_Mode", "Switch to Planning Mode" },
        { "Switch_to_Planning_Mode_Tip", "Switch to Planning Mode" },
        { "Switch_to_Tracking_Mode", "Switch to Tracking Mode" },
        { "Switch_to_Tracking_Mode_Tip", "Switch to Tracking Mode" },
        { "Synchronize_Projects", "Synchronize Projects" },
        { "Synchronize_Projects_Tip", "Synchronize Projects" },
        { "Update_CC_Buffers", "Update CC Buffers" },
        { "Update_CC_Buffers_Tip", "Update CC Buffers" },
        { "_0_buffers_updated", "{0} buffers updated" },
    };
}
