package com.selsaza.psnext.util;

/**
 * Brings a view's active preference item in line with its preference list when a preference
 * message arrives (the list changed, or another item was made active).
 */
public final class ActivatePreferenceHelper
{
    private ActivatePreferenceHelper()
    {
    }

    /**
     * Makes the list's active item the view's one, if they differ.
     *
     * @param message the message that arrived
     * @param viewMessage the message by which this kind of view is told to activate its preference
     * @return whether the view's item changed
     */
    public static boolean activate(ActiveItemPreferenceListProvider listProvider,
            ActivePreferenceItemProvider itemProvider, int message, int viewMessage)
    {
        ActiveItemPreferenceList list = listProvider.getPreferenceList();
        if (list == null)
            return false;
        PreferenceItem active = list.getActiveItem();
        if (active == null || active == itemProvider.getActivePreferenceItem())
            return false;
        itemProvider.setActivePreferenceItem(active);
        return true;
    }

    public static boolean activatePreference(ActiveItemPreferenceListProvider listProvider,
            ActivePreferenceItemProvider itemProvider, int message, int viewMessage)
    {
        return activate(listProvider, itemProvider, message, viewMessage);
    }

    public static boolean handleMessage(ActiveItemPreferenceListProvider listProvider,
            ActivePreferenceItemProvider itemProvider, int message, int viewMessage)
    {
        return activate(listProvider, itemProvider, message, viewMessage);
    }
}
