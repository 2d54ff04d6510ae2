/*
 * Defines the two access rights for cost items: Read at right index 0, which lists Write in
 * grants, and Write at index 1, which is granted by Read.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * This class contains the access rights for cost items.
 *
 */
@SuppressWarnings("serial")
public class AccessCostBundle extends ListResourceBundle
{
    public static ResourceBundle resourceBundle=ExtResourceBundle.getResourceBundle("framework.AccessCostBundle");

    /**
     * Write carries object right 5, so isAllowedFor passes it only for users holding that right.
     * Read needs no object right, and neither right is allowed by default.
     */
    public static final Object[][] contents=new Object[][]{
        {"Read", new AccessBundleObject(resourceBundle, "_Read", "Read_Cost_Items", 0, 0, 0, null, new String[] {
            "Write"
        })},
        {"Write", new AccessBundleObject(resourceBundle, "_Write", "Write_Cost_Items", 1, 0, 1, new String[] {
            "Read"
        }, null, 5)}};

    public Object[][] getContents()
    {
        return(contents);
    }
}
