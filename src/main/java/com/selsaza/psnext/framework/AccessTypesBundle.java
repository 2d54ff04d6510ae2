/*
 * Exposes a one-entry ListResourceBundle: TypeEnabled maps to an AccessBundleObject with numbers
 * 0, 0, 0, no linked keys and the true flag.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class AccessTypesBundle extends ListResourceBundle
    {
    /**
     * Declared before contents so the entry below receives it rather than null.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.AccessTypesBundle");
    @Override
    public Object[][] getContents() {return contents;}
    public static final Object[][] contents =
        {
            { "TypeEnabled", new AccessBundleObject(resourceBundle, "Enable_Type", "Type_is_shown", 0, 0, 0,
                                             null,
                                             null, true)}
        };
    }
