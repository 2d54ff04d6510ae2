package com.selsaza.psnext.util;

/**
 * Gives the preference item active on a view. The getter comes under two names; each delegates to
 * the other, so an implementation overrides one.
 */
public interface ActivePreferenceItemGetter
{
    public default PreferenceItem getActivePreferenceItem()
    {
        return getPreferenceItem();
    }

    public default PreferenceItem getPreferenceItem()
    {
        return getActivePreferenceItem();
    }
}
