/*
 * Supplies English menu texts for grouping, sorting and moving rows in a collaboration grid.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.CollaborationGrid.
 */
public class CollaborationGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Most entries take one slot; with Status as {0}, Also_sort_by_ reads Also sort by Status.
     * Move_To_ has no slot.
     */
    static final Object[][] contents = {
        { "Also_group_by_", "Also group by {0}" },
        { "Also_sort_by_", "Also sort by {0}" },
        { "Change_sort_direction", "Change sort direction" },
        { "Group_by_", "Group by {0}" },
        { "Move_To_", "Move To" },
        { "Sort_by_", "Sort by {0}" },
        { "Stop_grouping_by_", "Stop grouping by {0}" },
        { "Stop_sorting_by_", "Stop sorting by {0}" },
    };
}
