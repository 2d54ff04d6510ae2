/*
 * Publishes four view-definition permission entries through ListResourceBundle in a star shape.
 * ReadPsnextRecs, the only entry with a null first array, names the other three in its second
 * array. Each of those names only ReadPsnextRecs in its first array and nothing in its second, so
 * the three are independent of one another.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class AccessViewDefBundle extends ListResourceBundle
    {
    /**
     * Static fields initialize in textual order, so this must stay above contents for the entries
     * to receive it.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.AccessViewDefBundle");
    @Override
    public Object[][] getContents() {return contents;}
    /**
     * All entries share group 0 and take positions 0 to 3 in row order, but the first numbers
     * differ from that order: ReadPsnextRecs is 1 and ReadAllRecs is 0. No entry passes a trailing
     * flag or number.
     */
    public static final Object[][] contents =
        {
            { "ReadPsnextRecs", new AccessBundleObject(resourceBundle, "Read_Psnext_Recs", "Specify_which_users_have_permission1", 1, 0, 0,
                                                    null,
                                                    new String[]{"ReadAllRecs", "ReadAllFields", "ReadCostFields"}
                                                    )},
            { "ReadAllRecs", new AccessBundleObject(resourceBundle, "Read_All_Recs", "Specify_which_users_have_permission0", 0, 0, 1,
                                                    new String[]{"ReadPsnextRecs"},
                                                    null
                                                    )},
            { "ReadAllFields", new AccessBundleObject(resourceBundle, "Read_All_Fields", "Specify_which_users_have_permission2", 2, 0, 2,
                                                    new String[]{"ReadPsnextRecs"},
                                                    null
                                                    )},
            { "ReadCostFields", new AccessBundleObject(resourceBundle, "Read_Cost_Fields", "Specify_which_users_have_permission3", 3, 0, 3,
                                                    new String[]{"ReadPsnextRecs"},
                                                    null
                                                    )}
        };
    }
