/*
 * Supplies English progress and error text for reading a sandbox snapshot, as a list-based
 * resource bundle.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.SandboxSnapshotProcessor.
 */
public class SandboxSnapshotProcessor_en extends ListResourceBundle
{
    /**
     * Returns the shared static table, from which ListResourceBundle builds its key lookup.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Most rows are "Reading ... data" progress lines, one per kind of data read. The last two
     * report a missing snapshot path and a failure creating a directory.
     */
    static final Object[][] contents = {
        { "Reading_Cost_Item_data", "Reading Cost Item data" },
        { "Reading_Labor_Resource_data", "Reading Labor Resource data" },
        { "Reading_Person_data", "Reading Person data" },
        { "Reading_Personal_Calendar", "Reading Personal Calendar" },
        { "Reading_Resource_Request_data", "Reading Resource Request data" },
        { "Reading_System_data", "Reading System data" },
        { "Reading_Users_data", "Reading Users data" },
        { "Snapshot_path_does_not_exist", "Snapshot path does not exist" },
        { "prob_creating_dir", "prob creating dir" },
    };
}
