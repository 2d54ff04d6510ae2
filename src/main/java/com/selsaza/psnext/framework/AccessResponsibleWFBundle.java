/*
 * Exposes a one-entry ListResourceBundle: Perform maps to an AccessBundleObject with numbers 0, 0,
 * 0, no linked keys and the true flag.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class AccessResponsibleWFBundle extends ListResourceBundle
    {
    /**
     * Set before contents so the entry receives it rather than null.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.AccessResponsibleWFBundle");
    @Override
    public Object[][] getContents() {return contents;}
    public static final Object[][] contents =
        {
            { "Perform", new AccessBundleObject(resourceBundle, "Perform_action", "Perform_action_desc", 0, 0, 0,
                                             null,
                                             null, true)}

        };
    }
