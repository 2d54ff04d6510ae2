package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.AccessProjectBundle.
 */
public class AccessProjectBundle_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Doc1_name", "Doc1 name" },
        { "Doc2_name", "Doc2 name" },
        { "Doc3_name", "Doc3 name" },
        { "Doc4_name", "Doc4 name" },
        { "Interlink_Source", "Interlink Source" },
        { "Issue1_name", "Issue1 name" },
        { "Issue2_name", "Issue2 name" },
        { "Issue3_name", "Issue3 name" },
        { "Issue4_name", "Issue4 name" },
        { "Read_Cost", "Read Cost" },
        { "Read_Wor_king", "Read Wor king" },
        { "Write_Baseline", "Write Baseline" },
        { "Write_C_ost", "Write C ost" },
        { "Write_Permissions", "Write Permissions" },
        { "_My_Work_Add_Task", "My Work Add Task" },
        { "_Read_Published", "Read Published" },
        { "_Write", "Write" },
    };
}
