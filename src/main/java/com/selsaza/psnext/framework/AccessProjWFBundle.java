/*
 * Publishes the project permission entries for this variant through ListResourceBundle, each key
 * mapped to an AccessBundleObject. Its keys, numbers and arrays match AccessProjectBundle entry
 * for entry, except that WriteACL passes the true flag without a trailing number. The arrays
 * mirror each other across entries: if an entry lists another in its first array, that other lists
 * it in its second. Read heads that graph, and WriteBaseline, WriteCost and WriteACL end it.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * MyWorkRead and InterlinkSource have both arrays null and stand apart from the rest. D1 to D4 and
 * I1 to I4 form two separate chains in which each entry lists every earlier one first, e.g. D3
 * lists D1 and D2 and is listed by D4. D2 to D4 pass 0 as trailing number and I2 to I4 pass 1,
 * while D1 and I1 pass none.
 */
public class AccessProjWFBundle extends ListResourceBundle
    {
    /**
     * Uses the same base name as AccessProjectBundle rather than one named after this class, so
     * both read from one bundle. It sits above contents because static fields initialize in
     * textual order and every entry below takes it.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.AccessProjectBundle");
    /**
     * Returns the shared array itself; ListResourceBundle builds its lookup from it on first use
     * and throws NullPointerException for a null key or value.
     */
    @Override
    public Object[][] getContents() {return contents;}
    /**
     * The second number splits the seventeen entries into groups 0 to 3, and the third counts from
     * 0 within a group, e.g. D3 is group 2, position 2. The first number is distinct, 0 to 16, but
     * out of row order, e.g. ReadWorking is 11 and WriteCost is 3.
     */
    public static final Object[][] contents =
        {
            { "Read", new AccessBundleObject(resourceBundle, "_Read_Published", "Read_Project", 0, 0, 0,
                                             null,
                                             new String[]{ "Write", "ReadWorking","ReadCost","WriteACL","WriteCost", "WriteBaseline" })},
            { "ReadWorking", new AccessBundleObject(resourceBundle, "Read_Wor_king", "Read_Working_Version_in_Reports", 11, 0, 1,
                                             new String[]{ "Read" },
                                             new String[]{ "Write","ReadCost","WriteACL","WriteCost", "WriteBaseline" })},
            { "ReadCost", new AccessBundleObject(resourceBundle, "Read_Cost", "Read_Project_Cost_data", 2, 0, 2,
                                              new String[]{ "Read", "ReadWorking" },
                                              new String[]{ "WriteCost" })},
            { "MyWorkRead" , new AccessBundleObject(resourceBundle, "_My_Work_Add_Task", "Allows_access_to_Project_from", 10, 0, 3,
                                             null,
                                             null)},

            { "InterlinkSource", new AccessBundleObject(resourceBundle, "Interlink_Source", "Allow_this_project_to_act", 12, 0, 4,
			    	                            null,
                                            			    null)},
            { "Write", new AccessBundleObject(resourceBundle, "_Write", "Write_Project", 1, 1, 0,
                                              new String[]{ "Read", "ReadWorking" },
                                              new String[]{ "WriteACL" ,"WriteBaseline" ,"WriteCost"}, 6)},
            { "WriteBaseline", new AccessBundleObject(resourceBundle, "Write_Baseline", "Write_Project_Base_Line_data", 4, 1, 1,
                                             new String[]{ "Read", "ReadWorking", "Write" },
                                             null , 6)},
            { "WriteCost", new AccessBundleObject(resourceBundle, "Write_C_ost", "Write_Project_Cost_data", 3, 1, 2,
                                             new String[]{ "Read", "ReadCost", "ReadWorking", "Write" },
                                             null , 6)},
            { "WriteACL", new AccessBundleObject(resourceBundle, "Write_Permissions", "Write_Project_Permissions", 5, 1, 3,
                                                 new String[]{ "Read",  "ReadWorking","Write" },
                                                 null, true)},

            { "D1", new AccessBundleObject(resourceBundle, "Doc1_name", "Doc1_desc", 13, 2, 0,
                                                 null,
                                                 new String[]{ "D2","D3","D4" })},
            { "D2", new AccessBundleObject(resourceBundle, "Doc2_name", "Doc2_desc", 14, 2, 1,
                                                 new String[]{ "D1" },
                                                 new String[]{ "D3","D4" },0)},
              { "D3", new AccessBundleObject(resourceBundle, "Doc3_name", "Doc3_desc", 15,2, 2,
                                                 new String[]{ "D1","D2" },
                                                 new String[]{ "D4" },0)},
              { "D4", new AccessBundleObject(resourceBundle, "Doc4_name", "Doc4_desc", 16, 2, 3,
                                                 new String[]{ "D1","D2","D3" },
                                                 null,0)},

              { "I1", new AccessBundleObject(resourceBundle, "Issue1_name", "Issue1_desc", 6, 3, 0,
                                                 null,
                                                 new String[]{ "I2","I3","I4" })},
            { "I2", new AccessBundleObject(resourceBundle, "Issue2_name", "Issue2_desc",7, 3, 1,
                                                 new String[]{ "I1" },
                                                 new String[]{ "I3","I4" },1)},
              { "I3", new AccessBundleObject(resourceBundle, "Issue3_name", "Issue3_desc", 8, 3,2,
                                                 new String[]{ "I1","I2" },
                                                 new String[]{ "I4" },1)},
              { "I4", new AccessBundleObject(resourceBundle, "Issue4_name", "Issue4_desc", 9,3, 3,
                                                 new String[]{ "I1","I2","I3" },
                                                 null,1)}
        };
    }
