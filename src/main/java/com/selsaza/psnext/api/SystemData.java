package com.selsaza.psnext.api;

import com.selsaza.psnext.framework.Rights;

import java.util.BitSet;

/**
 * Class <code>SystemData</code> is the base class for all Admin
 * sections of the application. Admin sections are typically accessed as a 
 * list of objects.
 *
 * @see ProjectServerSession
 * @see SystemSession
 */
public interface SystemData extends PSObject
{
    /**
     * Subtype codes for the admin sections. systemSubRight has entries only for indexes 0 to 6, so
     * codes 7 to 10 cannot be used to index it.
     */
    public static final int FIELD_DEFINITIONS = 1;

    public static final int GLOBAL_CALENDARS = 2;

    public static final int TABLELOOKUP_DEFINITIONS = 3;

    public static final int ORGANIZATIONS = 4;

    public static final int JOB_CLASSIFICATIONS = 5;

    public static final int SKILLS = 6;

    public static final int LOG_PREFERENCES = 7;

    public static final int PENDING_ORGANIZATIONS = 8;

    public static final int INTERLINK = 9;
    
    public static final int PORTFOLIO_FOLDERS = 10;

    /**
     * The right bit sets required (in the appropriate index in the array)
     * to access each system data subtype.
     */
    public static final BitSet[] systemSubRight = new BitSet[] {
        /* subType 0 */new BitSet(),
        /* subType 1 */Rights.rightBit20Set,
        /* subType 2 */Rights.rightBit15AltSet,
        /* subType 3 */Rights.rightBit37Set,
        /* subType 4 */Rights.rightBit23Set,
        /* subType 5 */Rights.rightBit22Set,
        /* subType 6 */Rights.rightBit28Set 
        };

    /**
     * Locks the part of the admin system indicated by the system
     * configuration parameter.
     *
     * @throws PSException if the user has no access to this part of the
     *             administration system or the lock fails
     */
    public abstract void lock() throws PSException;

    /**
     * Saves the changes to the category.
     * <p>
     * If a category is not locked by the current user, an exception
     * {@link UnlockedSaveException} is thrown.
     *
     * @throws PSException if the save fails
     * @see #lock
     */
    public abstract void save(boolean commit) throws PSException;

    /**
     * Releases the lock and any changes to the current category.
     */
    public abstract void unlock() throws PSException;

    /**
     * Reloads the section's current state. Unlike lock, it does not require or take a lock.
     */
    public abstract void refresh() throws PSException;
}
