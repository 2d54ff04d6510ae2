/*
 * Publishes the project permission entries through ListResourceBundle and also offers
 * encodeDigits, a static helper that rewrites four capital letters as digit pairs. The helper
 * keeps no shared state and does not touch the table. The table's arrays mirror each other across
 * entries, with Read heading the graph. MyWorkRead and InterlinkSource have no linked keys, and D1
 * to D4 and I1 to I4 form two separate chains.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * Differs from AccessProjWFBundle's table only in WriteACL, which here passes the true flag
 * followed by 6.
 */
public class AccessProjectBundle extends ListResourceBundle
    {
    /**
     * Kept above contents because static fields initialize in textual order, so every entry below
     * receives this already-set bundle rather than null.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.AccessProjectBundle");

    /**
     * Replaces the letters T, S, I and N by the digit pairs 15, 26, 37 and 48;
     * all other characters are copied unchanged.
     */
    public static String encodeDigits(String digits)
	{
	    // Built fresh on each call, so calls share no buffer and may run concurrently.
	    StringBuffer output = new StringBuffer();
	    // A null argument throws NullPointerException at this length call; zero-length input skips
	    // the loop and yields a zero-length result.
	    for (int j = 0; j < digits.length(); j++)
		{
		    char c = digits.charAt(j);
		    // Tests are case-sensitive: lower-case t, s, i and n fall to the final branch and are
		    // copied unchanged.
		    if (c == 'T')
			{
			    // Each matched letter becomes two characters, so the result grows by one per
			    // match: "TAN" traces to "15", "A", "48", giving "15A48".
			    output.append("15");
			}
		    else if (c == 'S')
			{
			    output.append("26");
			}
		    else if (c == 'I')
			{
			    output.append("37");
			}
		    else if (c == 'N')
			{
			    output.append("48");
			}
		    else
			{
			    // Digits in the input pass through untouched, so a result cannot always be turned
			    // back: input "T" and input "15" both give "15".
			    output.append(c);
			}
		}
	    return output.toString();
	}

    /**
     * Returns the shared array itself; ListResourceBundle builds its lookup from it on first use
     * and rejects a null key or value with NullPointerException.
     */
    @Override
    public Object[][] getContents() {return contents;}
    /**
     * The second number groups the seventeen entries 0 to 3 and the third counts from 0 within
     * each group, e.g. WriteCost is group 1, position 2. The first number is distinct, 0 to 16,
     * but out of row order. D2 to D4 pass 0 and I2 to I4 pass 1 as a trailing number.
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
                                                 null, true, 6)},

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
