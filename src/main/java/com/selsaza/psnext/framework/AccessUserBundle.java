/*
 * Exposes a one-entry ListResourceBundle: Write maps to an AccessBundleObject with numbers 0, 0,
 * 0, no linked keys and trailing number 15.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class AccessUserBundle extends ListResourceBundle
    {
    /**
     * Declared first so contents is built with it set.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.AccessUserBundle");
    @Override
    public Object[][] getContents() {return contents;}
    public static final Object[][] contents =
        {
            { "Write", new AccessBundleObject(resourceBundle, "_Write", "Write_Users", 0, 0, 0,
                                             null,
                                             null, 15)}
        };
    }
