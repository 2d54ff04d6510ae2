/*
 * Feeds a fixed key-to-text table to ListResourceBundle, which calls getContents once on the first
 * lookup and answers later getString calls from the map it builds from that table.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ParentWithAssignmentsDialog.
 */
public class ParentWithAssignmentsDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys match exactly, case included, so Create_as_hamm and create_as_hamm would be different
     * keys.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Create_as_hamm", "Create as hamm" },
        { "Create_with_dura", "Create with dura" },
        { "Delete_asgns", "Delete asgns" },
        { "OK", "OK" },
        { "Parent_with_assignments", "Parent with assignments" },
        { "TaskHasBecomeParentMsg", "Task Has Become Parent" },
        { "_Help", "Help" },
    };
}
