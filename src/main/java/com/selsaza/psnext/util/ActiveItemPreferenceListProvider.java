package com.selsaza.psnext.util;

/**
 * A view that has a list of preference items, one of them active.
 */
public interface ActiveItemPreferenceListProvider
{
    public ActiveItemPreferenceList getPreferenceList();

    /** Whether the user may add, rename or remove items of the list; a view with a fixed list says false. */
    public default boolean isActiveItemListEditable()
    {
        return true;
    }
}
