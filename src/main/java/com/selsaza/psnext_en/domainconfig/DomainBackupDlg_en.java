/*
 * Supplies English labels for the database backup dialog: file name and browse, options to include
 * collaboration and views, and preventing updates during the backup.
 */
package com.selsaza.psnext_en.domainconfig;

import java.util.ListResourceBundle;

/** English texts of domainconfig.DomainBackupDlg. */
public class DomainBackupDlg_en extends ListResourceBundle {
    /**
     * None of these texts has a MessageFormat slot, so they can be used as they stand.
     */
    protected Object[][] getContents() {
        return new Object[][] {
            { "Back_Up_Database", "Back Up Database" },
            { "Cancel", "Cancel" },
            { "Domain_Backup_File", "Domain Backup File" },
            { "File_name_", "File name: " },
            { "Include_collaboration", "Include collaboration" },
            { "Include_views", "Include views" },
            { "OK", "OK" },
            { "Zip_files", "Zip files" },
            { "_Browse_", "Browse: " },
            { "_Prevent_updates_during_backup", "Prevent updates during backup" },
        };
    }
}
