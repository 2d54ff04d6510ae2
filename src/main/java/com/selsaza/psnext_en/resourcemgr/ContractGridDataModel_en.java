/*
 * English prompts and permission messages for editing resource requests in a contract grid.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.ContractGridDataModel.
 */
public class ContractGridDataModel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The program-name key maps to a generic phrase. The cancel keys end in underscores that their
     * values lack, since only keys must match callers.
     */
    static final Object[][] contents = {
        { "Cancel_", "Cancel" },
        { "Cancel_Edit_", "Cancel Edit" },
        { "PSNext", "The program" },
        { "Save_changes_to_Resource_Request", "Save changes to Resource Request" },
        { "You_do_not_have_permission", "You do not have permission" },
    };
}
