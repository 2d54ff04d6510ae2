/*
 * Gives English texts for the license list: Yes and No buttons, the titles and prompts for delete
 * and removal confirmations, and a message for when a license cannot be deleted.
 */
package com.selsaza.psnext_en.domainconfig;

import java.util.ListResourceBundle;

/** English texts of domainconfig.LicenseObjectList. */
public class LicenseObjectList_en extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] {
            { "Cannot_delete_license", "Cannot delete license" },
            { "Confirm_delete", "Confirm delete" },
            { "Confirm_license_removal", "Confirm license removal" },
            { "No", "No" },
            { "Prompt_for_delete", "Prompt for delete" },
            { "Prompt_for_license_removal", "Prompt for license removal" },
            { "Yes", "Yes" },
        };
    }
}
