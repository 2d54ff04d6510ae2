package com.selsaza.psnext.util;

/**
 * The preference (layout, columns ...) active on a view, chosen from its preference list.
 */
public interface ActivePreferenceManager
{
    public PreferenceItem getActiveItem();

    public void setActiveItem(PreferenceItem item);

    /** Adds the item to the list (made the active one if makeCurrent); returns the list's item. */
    public PreferenceItem addItem(PreferenceItem item, boolean makeCurrent);

    public void save();

    /** Reads the list again. */
    public void reload();

    /** The preference list the active item is chosen from. */
    public ActiveItemPreferenceList getList();

    /** Tells the list's listeners that the active item changed. */
    public default void fireItemChanged() { getList().notifyChanged(); }

    /** Tells the list's listeners that the active item was replaced by a user copy of it. */
    public default void fireItemCopied() { getList().notifyChanged(); }

    // ---- the same operations under the other names they are called by ----

    public default PreferenceItem getActivePreference() { return getActiveItem(); }

    public default PreferenceItem getCurrentItem() { return getActiveItem(); }

    public default PreferenceItem getActive() { return getActiveItem(); }




    /** Adds a copy of the item (a user's own copy of a shared item). */
    public default PreferenceItem copyItem(PreferenceItem item, boolean makeCurrent)
    {
        return addItem((PreferenceItem) item.clone(), makeCurrent);
    }
}
