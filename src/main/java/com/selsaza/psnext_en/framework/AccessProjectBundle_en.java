/*
 * Provides English names and descriptions for project rights. They cover reading and writing the
 * project, its cost, baseline and permissions, interlinking, adding tasks from the work view, and
 * four numbered document and issue rights.
 */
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
        // Returns the static array itself; ListResourceBundle reads it once per bundle instance to
        // build the map that getString searches.
        return contents;
    }

    /**
     * Doc1 to Doc4 and Issue1 to Issue4 each have a _name key and a _desc key whose text is only
     * the key with spaces. In the named rights the ampersand marks varying letters, as in Read
     * Wor&king and Write C&ost, and the mark stays in the returned string.
     */
    static final Object[][] contents = {
        { "Doc1_name", "Doc1 name" },
        { "Doc2_name", "Doc2 name" },
        { "Doc3_name", "Doc3 name" },
        { "Doc4_name", "Doc4 name" },
        { "Interlink_Source", "&Interlink Source" },
        { "Issue1_name", "Issue1 name" },
        { "Issue2_name", "Issue2 name" },
        { "Issue3_name", "Issue3 name" },
        { "Issue4_name", "Issue4 name" },
        { "Read_Cost", "Read &Cost" },
        { "Read_Wor_king", "Read Wor&king" },
        { "Write_Baseline", "Write &Baseline" },
        { "Write_C_ost", "Write C&ost" },
        { "Write_Permissions", "Write &Permissions" },
        { "_My_Work_Add_Task", "&My Work Add Task" },
        { "_Read_Published", "&Read Published" },
        { "_Write", "&Write" },
        { "Allow_this_project_to_act", "Allow this project to act" },
        { "Allows_access_to_Project_from", "Allows access to Project from" },
        { "Doc1_desc", "Doc1 desc" },
        { "Doc2_desc", "Doc2 desc" },
        { "Doc3_desc", "Doc3 desc" },
        { "Doc4_desc", "Doc4 desc" },
        { "Issue1_desc", "Issue1 desc" },
        { "Issue2_desc", "Issue2 desc" },
        { "Issue3_desc", "Issue3 desc" },
        { "Issue4_desc", "Issue4 desc" },
        { "Read_Project", "Read Project" },
        { "Read_Project_Cost_data", "Read Project Cost data" },
        { "Read_Working_Version_in_Reports", "Read Working Version in Reports" },
        { "Write_Project", "Write Project" },
        { "Write_Project_Base_Line_data", "Write Project Base Line data" },
        { "Write_Project_Cost_data", "Write Project Cost data" },
        { "Write_Project_Permissions", "Write Project Permissions" },
    };
}
