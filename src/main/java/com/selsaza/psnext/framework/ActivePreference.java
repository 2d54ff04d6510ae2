package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;

/**
 * The preference of one kind that is in use where no view holds its own (e.g. the forum issue
 * or document sort preference): the active item of the user's preference list of that kind.
 */
public class ActivePreference
{
    private final UserOptions options;
    private final int mapIndex;

    public ActivePreference( UserOptions options, int mapIndex )
    {
        this.options = options;
        this.mapIndex = mapIndex;
    }

    /** The active item of the list, or null while the options hold no such list. */
    public PreferenceItem getValue()
    {
        ViewPreferences prefs = options.getViewPreferences();
        PreferenceList list = prefs == null ? null : prefs.getPreferenceList( mapIndex, 0L );
        return list instanceof ActiveItemPreferenceList ? ((ActiveItemPreferenceList) list).getActiveItem() : null;
    }
}
