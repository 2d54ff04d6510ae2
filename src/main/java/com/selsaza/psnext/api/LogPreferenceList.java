/*
 * Read-only list of log preferences for one sandbox. syncUp rebuilds the list by wrapping every
 * framework log preference the sandbox reports. find looks them up by type and name. save, lock
 * and unlock always throw a wrapped UnsupportedOperationException, so entries are never added,
 * removed or locked through this list.
 */
package com.selsaza.psnext.api;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.Iterator;
import java.util.ResourceBundle;

public class LogPreferenceList extends SystemDataList
{
    public static ResourceBundle res = ExtResourceBundle.load("api.LogPreferenceList");

    public LogPreferenceList( Sandbox sandbox )
    {
        super(sandbox);
    }

    /**
     * The load mask and the lock mask return the same value.
     */
    public long getLoadMask()
    {
        return 16777216L;
    }

    public long getLockMask()
    {
        return 16777216L;
    }

    /**
     * find LogPreferences object by name and type.
     *
     */
    /**
     * API METHOD
     */
    public LogPreference find( String name, int type )
    {
        // Scans in list order and returns the first entry whose type matches and whose name equals
        // the given name, ignoring case. It returns null when nothing matches, and also for a null
        // name, because equalsIgnoreCase(null) is false.
        for (Iterator it = this.iterator(); it.hasNext();)
        {
            LogPreference logPreference = (LogPreference) it.next();
            if (logPreference.getType() == type)
            {
                if (logPreference.getName().equalsIgnoreCase(name))
                    return logPreference;
            }
        }
        return null;
    }

    public void syncUp()
    {
        // Clearing first lets syncUp run more than once without duplicating entries.
        clear();
        com.selsaza.psnext.framework.Sandbox sbox = this.getSandbox();
        Iterable prefs = sbox.getLogPreferences();
        for (Iterator it = prefs.iterator(); it.hasNext();)
        {
            com.selsaza.psnext.framework.LogPreference logPreference = (com.selsaza.psnext.framework.LogPreference) it.next();
            // Each wrapper keeps this list's sandbox, which LogPreference.capture later uses when
            // it applies the preference.
            add(new LogPreference(logPreference, this.getSandbox()));
        }
    }

    public void save( boolean lock ) throws PSException
    {
        // logPreferences may not be added or deleted.
        throw PSException.wrap(this, new java.lang.UnsupportedOperationException());
    }

    public void lock() throws PSException
    {
        // logPreferences may not be locked.
        throw PSException.wrap(this, new java.lang.UnsupportedOperationException());
    }

    public void unlock() throws PSException
    {
        // logPreferences may not be locked.
        throw PSException.wrap(this, new java.lang.UnsupportedOperationException());
    }

    public String getCategoryName()
    {
        return res.getString("Log_Preference_List");
    }

}
