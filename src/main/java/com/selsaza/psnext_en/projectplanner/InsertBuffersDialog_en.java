/*
 * Gives the insert buffers dialog its title, option and button labels; ListResourceBundle builds
 * its key lookup from the pairs getContents returns.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.InsertBuffersDialog.
 */
public class InsertBuffersDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row is a key followed by its text; keys are case-sensitive, so Help here and _Help in
     * other tables are distinct keys.
     */
    static final Object[][] contents = {
        { "Calculation_Method", "Calculation Method" },
        { "Cancel", "Cancel" },
        { "Connect_To_Project_Buffer", "Connect To Project Buffer" },
        { "Dangling_Chains", "Dangling Chains" },
        { "Help", "Help" },
        { "Insert_Additional_Project_Buffers", "Insert Additional Project Buffers" },
        { "Insert_Buffers", "Insert Buffers" },
        { "OK", "OK" },
        { "Options", "Options" },
        { "Remove_existing_buffers", "Remove existing buffers" },
        { "Resolve_resource_contention", "Resolve resource contention" },
    };
}
