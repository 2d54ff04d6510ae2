/*
 * English labels and messages of the resource import dialog, covering member selection and the
 * case with nothing new to import.
 */
package com.selsaza.psnext_en.sysadmin;

import java.util.ListResourceBundle;

/** English texts of sysadmin.ImportResourceDialog. */
public class ImportResourceDialog_en extends ListResourceBundle {
    protected Object[][] getContents() {
        // The Resources_ and Role_ texts end in ": ", so a value placed right after reads "Role:
        // Lead".
        return new Object[][] {
            { "All_Resources", "All Resources" },
            { "Must_select_a_member", "Must select a member" },
            { "No_new_resources_to_import", "No new resources to import" },
            { "Resources_", "Resources: " },
            { "Role_", "Role: " },
            { "Your_current_selections_will", "Your current selections will" },
        };
    }
}
