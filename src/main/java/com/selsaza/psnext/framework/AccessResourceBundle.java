/*
 * Lists four resource permission entries in two independent pairs: Read with Write in group 0 and
 * ReadContract with WriteContract in group 1. In each pair the second entry names the first in its
 * first array, and the first names the second in its second array. The pairs share no keys.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class AccessResourceBundle extends ListResourceBundle
    {
    /**
     * Must precede contents, since static fields initialize in textual order and each entry takes
     * it.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.AccessResourceBundle");
    @Override
    public Object[][] getContents() {return contents;}
    /**
     * Only the two write entries pass a trailing number, 2 for Write and 3 for WriteContract.
     */
    public static final Object[][] contents =
        {
            { "Read", new AccessBundleObject(resourceBundle, "_Read", "Read_Resources", 0, 0, 0,
                                             null,
                                             new String[]{ "Write" })},
            { "Write", new AccessBundleObject(resourceBundle, "_Write", "Write_Resources", 1, 0, 1,
                                              new String[]{ "Read" },
                                              null, 2)},
            { "ReadContract", new AccessBundleObject(resourceBundle, "R_ead_Contracts", "Read_Resource_Contracts", 2, 1, 0,
                                                     null,
                                                     new String[]{ "WriteContract" })},
            { "WriteContract", new AccessBundleObject(resourceBundle, "Write_Contracts", "Write_Resource_Contracts", 3, 1, 1,
                                                      new String[]{ "ReadContract" },
                                                      null, 3)}
        };
    }
