/*
 * Exposes a one-entry ListResourceBundle that maps Category to an AccessBundleObject built from
 * Read and Allow_read, with no linked keys.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class AccessStaticReportBundle extends ListResourceBundle
    {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.AccessStaticReportBundle");
    @Override
    public Object[][] getContents() {return contents;}
    /**
     * Category matches AccessReportBundle's key, but each ListResourceBundle keeps its own lookup,
     * so the keys don't clash.
     */
    public static final Object[][] contents =
        {
            { "Category", new AccessBundleObject(resourceBundle, "Read", "Allow_read", 0, 0, 0,
                                             null,
                                             null)}
        };
    }
