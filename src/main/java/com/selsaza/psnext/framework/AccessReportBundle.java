/*
 * Exposes a one-entry ListResourceBundle whose Category key maps to an AccessBundleObject with
 * numbers 0, 0, 0 and no linked keys, since both arrays are null.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class AccessReportBundle extends ListResourceBundle
    {
    /**
     * Declared before contents so the entry below is built with it set, not null.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.AccessReportBundle");
    @Override
    public Object[][] getContents() {return contents;}
    public static final Object[][] contents =
        {
            { "Category", new AccessBundleObject(resourceBundle, "Enable_Category", "Category_is_shown_in_Report", 0, 0, 0,
                                             null,
                                             null)}
        };
    }
