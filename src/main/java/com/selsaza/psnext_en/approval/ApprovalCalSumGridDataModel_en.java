/*
 * English texts for approval.ApprovalCalSumGridDataModel, kept in one static array.
 */
package com.selsaza.psnext_en.approval;

import java.util.ListResourceBundle;

/**
 * English strings of approval.ApprovalCalSumGridDataModel.
 */
public class ApprovalCalSumGridDataModel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        // Returns the shared contents array. Keys ending in _Tip map to single words, Approval and
        // Rework, and NO_DATA and NO_SUCH_COL keep their capitals.
        return contents;
    }

    static final Object[][] contents = {
        { "Approval_Tip", "Approval" },
        { "Login_ID", "Login ID" },
        { "NO_DATA", "NO DATA" },
        { "NO_SUCH_COL", "NO SUCH COL" },
        { "Name", "Name" },
        { "Organization", "Organization" },
        { "Rework_Tip", "Rework" },
        { "Status", "Status" },
    };
}
