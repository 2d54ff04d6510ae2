package com.selsaza.psnext.util;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;

import java.util.ArrayList;

/**
 * The filters active on a view (of a tab): which objects pass them, and what they are.
 */
public interface ActiveFilterManager
{
    public boolean hasFilters(long tabId);

    /** The name of the one filter, or a text for several, or "" for none. */
    public String getTitle(long tabId);

    /** Whether the object passes every filter. */
    public boolean accepts(long tabId, FieldSandbox fieldSandbox, FieldDataProvider fieldDataProvider, Slot slot);

    public boolean acceptsInIteration(FieldSandbox fieldSandbox, FieldDataProvider fieldDataProvider, ExtIterator it, long tabId);

    /** Whether a filter depends on the field. */
    public boolean usesField(Field field, long tabId);

    public ArrayList getFilterList(long tabId);

    // ---- the same questions under the other names and argument orders they are asked by ----

    public default boolean accepts(FieldSandbox fieldSandbox, FieldDataProvider fieldDataProvider, Slot slot, long tabId)
    {
        return accepts(tabId, fieldSandbox, fieldDataProvider, slot);
    }

    public default boolean matches(FieldSandbox fieldSandbox, FieldDataProvider fieldDataProvider, Slot slot, long tabId)
    {
        return accepts(tabId, fieldSandbox, fieldDataProvider, slot);
    }

    public default boolean passesFilter(FieldSandbox fieldSandbox, FieldDataProvider fieldDataProvider, Slot slot, long tabId)
    {
        return accepts(tabId, fieldSandbox, fieldDataProvider, slot);
    }

    public default boolean isAccepted(long tabId, FieldSandbox fieldSandbox, FieldDataProvider fieldDataProvider, Slot slot)
    {
        return accepts(tabId, fieldSandbox, fieldDataProvider, slot);
    }

    public default boolean isFilterActive(long tabId)
    {
        return hasFilters(tabId);
    }

    public default boolean hasActiveFilter(long tabId)
    {
        return hasFilters(tabId);
    }

    public default String getFilterDescription(long tabId)
    {
        return getTitle(tabId);
    }
}
