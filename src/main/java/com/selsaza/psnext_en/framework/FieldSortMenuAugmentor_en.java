/*
 * Provides English labels for sorting and grouping commands, most of them taking a field name
 * through {0}.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.FieldSortMenuAugmentor.
 */
public class FieldSortMenuAugmentor_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * With {0} set to Priority, Also_sort_by_0_ gives Also sort by Priority, while Re_sort and
     * Change_sort_direction take no argument.
     */
    static final Object[][] contents = {
        { "Also_group_by_0_", "Also group by {0}" },
        { "Also_sort_by_0_", "Also sort by {0}" },
        { "Change_sort_direction", "Change sort direction" },
        { "Group_by_0_", "Group by {0}" },
        { "Re_sort", "Re-sort" },
        { "Sort_by_0_", "Sort by {0}" },
        { "Stop_grouping_by_0_", "Stop grouping by {0}" },
        { "Stop_sorting_by_0_", "Stop sorting by {0}" },
    };
}
