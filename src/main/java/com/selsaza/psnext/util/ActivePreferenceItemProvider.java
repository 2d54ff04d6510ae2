package com.selsaza.psnext.util;

/**
 * A view whose active preference item can be set (from a layout, say).
 */
public interface ActivePreferenceItemProvider extends ActivePreferenceItemGetter
{
    public void setActivePreferenceItem(PreferenceItem item);

    /** Applies the active item to the view again (after a change of it). */
    public default void applyPreferenceItem()
    {
        setActivePreferenceItem(getActivePreferenceItem());
    }
}
