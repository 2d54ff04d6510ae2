package com.selsaza.psnext.util;

/**
 * A view that has a list of preference items, one of them active.
 */
public interface ActiveItemPreferenceListProvider
{
    public ActiveItemPreferenceList getPreferenceList();
}
