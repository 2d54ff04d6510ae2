/*
 * Holds a user's report preferences (favorite reports, the home page, resource and project filter
 * settings, active item IDs and the initial view mode) and stores them in a versioned external
 * form. writeExternal and readExternal must keep the same field order; readExternal also migrates
 * version 1 and 2 layouts and checks that homePage is one of the favorites objects. The byte-array
 * constructor builds the favorites list from a blob and takes the favorite named "HomePage" as the
 * home page. prepareFilters is run against a Sandbox to drop filter entries that do not validate
 * to a FilterField.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.dbinterface.BlobInputStream;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Set;

public class ReportsUserOptions extends UserOptionItem implements Externalizable
{
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.ReportsUserOptions");


    public static final long serialVersionUID = -439035317279371491L;
	/**
	 * Ordered list of favorite reports; null after the no-argument constructor until readExternal
	 * or the byte-array constructor fills it.
	 */
	private LinkedNodeList favorites = null;
	/**
	 * Expected to be the same object as one element of favorites; readExternal restores that
	 * identity by name or clears it.
	 */
	public MasterReport.ExtReportFavorite homePage = null;
    /**
     * Read only from version 2 streams and never written back.
     */
    public int homePageIndex = -1;

    
    /**
     * Localized labels for panel placement choices, in the order they are presented.
     */
    public final static String[] panelNames = new String[] {
        resourceBundle.getString("_Default_"),
        resourceBundle.getString("Hidden"),
        resourceBundle.getString("Above_Tree"),
        resourceBundle.getString("Below_Tree"),
        resourceBundle.getString("Info_Bar")
    };

    public final static String[] resourceStatusNames = new String[] {
        resourceBundle.getString("ResActive"),
        resourceBundle.getString("ResInactive"),
        resourceBundle.getString("ResPlanned"),
        resourceBundle.getString("ResAll")
    };

    public final static String[] projectStatusNames = new String[] {
        resourceBundle.getString("PrjActive"),
        resourceBundle.getString("PrjInactive"),
        resourceBundle.getString("PrjAll")
    };

    // Preferences for filtering resources
    public int resourceTypeMask = 511;

    /**
     * Default is 0; version 1 and 2 streams that did not use the filter set it to 1.
     */
    public int resourceStatus = 0;

    /**
     * -1 is the default checked by isDefault; migration of old streams sets 0, 1 or 2.
     */
    public int resourcePanelPlacement = -1;
    public int resourceFlagA = 0;
    /**
     * Filter entries for resources; prepareFilters keeps only FilterField instances here.
     */
    public ArrayList resourceFilters = new ArrayList();
    public int resourceFlagB = 0;
    public ArrayList resourceFilterList = null;

    // Preferences for filtering projects
    public int projectStatus = -1;
    public int projectFlagA = 0;
    public ArrayList projectFilters = new ArrayList();
    public int projectFlagB = 0;
    public ArrayList projectFilterList = null;
    /**
     * Integer IDs; a null set or exactly {10} counts as default, and readExternal never leaves it
     * null.
     */
    public Set activeItemIds = null;
    // The view shown first (0 reports, 1 second tab, 2 static reports); -1 when unset
    public int viewMode = -1;

	/**
	 * Constructor
	 */
	public ReportsUserOptions()
	{
	}

	/**
	 * @see UserOptionItem#getDialogPlugin()
	 */
	@Override
	public UserOptionsDialogPlugin getDialogPlugin()
	{
		// The plugin receives this instance.
		return new ReportsUserOptionsDialogPlugin(this);
	}

    /**
     * Returns whether this UserOptionsItem has its default value
     *
     * @return   whether this UserOptionsItem has its default value
     */
    public boolean isDefault()
    {
        // Every field written by writeExternal's version 5 branch is compared with its
        // initializer, and a null or empty list counts as unchanged; one differing value makes the
        // options non-default, so they are written in full.
        return ((this.resourceTypeMask == 511)
            &&  (this.resourceStatus == 0)
            && (this.resourcePanelPlacement == -1)
            && (this.resourceFlagA == 0)
            && ((this.resourceFilters == null) || (this.resourceFilters.isEmpty()))
            && (this.resourceFlagB == 0)
            && ((this.resourceFilterList == null) || this.resourceFilterList.isEmpty())
            && (this.projectStatus == -1)
            && (this.projectFlagA == 0)
            && ((this.projectFilters == null) || (this.projectFilters.isEmpty()))
            && (this.projectFlagB == 0)
            && ((this.projectFilterList == null || this.projectFilterList.isEmpty())))
            && (this.viewMode == -1)
            && ((null == activeItemIds) || (activeItemIds.size() == 1) && activeItemIds.contains(new Integer(10)));
    }

    /**
     * Makes sure that the filter field definitions are valid.  Entries that do not resolve to a
     * FilterField are removed.
     * @param sandbox The Sandbox to validate against
     * @return always true
     */
    public boolean prepareFilters(Sandbox sandbox) {
        // One set is shared by all four lists so validation work done for one list carries over to
        // the next.
        HashSet verifiedFields = new HashSet();
        resolveFilters(sandbox, resourceFilters, verifiedFields);
        resolveFilters(sandbox, resourceFilterList, verifiedFields);
        resolveFilters(sandbox, projectFilters, verifiedFields);
        resolveFilters(sandbox, projectFilterList, verifiedFields);
        return true;
    }

    /**
     * Walks the list in place: each Field is replaced by what Field.validateField returns, and any
     * entry that is then not a FilterField, including non-Field objects, is removed. Null or empty
     * lists are left alone.
     */
    private boolean resolveFilters(Sandbox sandbox, ArrayList filters, HashSet verifiedFields) {
        if(filters != null && !filters.isEmpty()) {
            ListIterator li = filters.listIterator();
            while(li.hasNext()) {
                Object filter = li.next();
                if(filter instanceof Field) {
                    // Replace the field with its validated form
                    filter = Field.validateField(sandbox, (Field) filter, verifiedFields);
                }
                if(filter instanceof FilterField) {
                    li.set(filter);
                } else {
                    // Removing through the ListIterator keeps the iteration valid while the list
                    // shrinks.
                    li.remove();
                }
            }
        }
        return true;
    }

    /**
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput s) throws IOException, ClassNotFoundException
	{
		// Version 0 is written for default options, skips both branches below, and keeps the field
		// initializers except activeItemIds, which is set to {10} further down.
		int version = s.readInt();
		favorites = (LinkedNodeList) s.readObject();
		homePage = (MasterReport.ExtReportFavorite) s.readObject();

        if (version >= 3)
        {
            this.resourceTypeMask = s.readInt();
            this.resourceStatus = s.readInt();
            this.resourcePanelPlacement = s.readInt();
            this.resourceFlagA = s.readInt();
            // Versions before 4 stored at most one FilterField per list; a null one leaves the
            // empty list from the initializer.
            if(version < 4) {
                FilterField filterField = (FilterField) s.readObject();
                if (filterField != null)
                {
                    this.resourceFilters = new ArrayList();
                    this.resourceFilters.add(filterField);
                }
            } else {
                this.resourceFilters = (ArrayList) s.readObject();
                // Keeps the list non-null so later code can iterate it.
                if(this.resourceFilters == null) {
                    this.resourceFilters = new ArrayList();
                }
            }
            this.resourceFlagB = s.readInt();
            this.resourceFilterList = (ArrayList) s.readObject();

            this.projectStatus = s.readInt();
            this.projectFlagA = s.readInt();
            if(version < 4) {
                FilterField filterField = (FilterField) s.readObject();
                if (filterField != null)
                {
                    this.projectFilters = new ArrayList();
                    this.projectFilters.add(filterField);
                }
            } else {
                this.projectFilters = (ArrayList) s.readObject();
                if(this.projectFilters == null) {
                    this.projectFilters = new ArrayList();
                }
            }
            this.projectFlagB = s.readInt();
            this.projectFilterList = (ArrayList) s.readObject();            
            // activeItemIds exists only from version 4 and viewMode only from version 5; earlier
            // streams keep the initializer values.
            if(version > 3) {
                this.activeItemIds = (Set) s.readObject();
            }
            if(version > 4) {
                this.viewMode = s.readInt();
            }
        }
        else if (version > 0)
        {
			// Migrate old preferences
            boolean usedFilter = s.readBoolean();
            // Streams from before version 3 stored a single flag; when it was off, the status and
            // both resource flags become 1.
            if (!usedFilter)
            {
                this.resourceStatus = 1;
                this.resourceFlagA = 1;
                this.resourceFlagB = 1;
            }
			boolean isProjectFilterActive = s.readBoolean();
			if (isProjectFilterActive)
				this.projectFlagA = this.projectFlagB = 1;

            this.resourceTypeMask = s.readInt();
            // The old single value is split into a type mask and a panel placement; for example a
            // stored 4 becomes mask 1 with placement 2, and any value not listed becomes mask 511
            // with placement 2.
            switch (this.resourceTypeMask)
            {
                case 0:
                    this.resourceTypeMask = 511;
                    this.resourcePanelPlacement = 0;
                    break;
                case 1:
                    this.resourceTypeMask = 1;
                    this.resourcePanelPlacement = 0;
                    break;
                case 2:
                    this.resourceTypeMask = 2;
                    this.resourcePanelPlacement = 0;
                    break;
                case 4:
                    this.resourceTypeMask = 1;
                    this.resourcePanelPlacement = 2;
                    break;
                case 5:
                    this.resourceTypeMask = 2;
                    this.resourcePanelPlacement = 2;
                    break;
                case 6:
                    this.resourceTypeMask = 511;
                    this.resourcePanelPlacement = 1;
                    break;
                default:        // Unknown value
                    this.resourceTypeMask = 511;
                    this.resourcePanelPlacement = 2;
                    break;
            }

			this.projectStatus = s.readInt();
            if (version > 1)
                this.homePageIndex = s.readInt();
        }
        // Streams older than 4 get the default set {10}; newer ones get an empty set if none was
        // stored.
        if(version < 4) {
            this.activeItemIds = new HashSet();
            activeItemIds.add(new Integer(10));
        } else {
            if(activeItemIds == null) {
                activeItemIds = new HashSet();
            }
        }

		/*
		 *  protect against mismatched names and homePage
		 */
		if (homePage != null)
		{
			// Deserialization can yield a homePage that is a separate copy from the matching
			// favorites entry; the loop below either confirms identity, swaps in the entry with
			// the same name, or clears homePage.
			Iterator iter = ((LinkedNodeList) favorites).iterator();
			while (iter.hasNext())
			{
				MasterReport.ExtReportFavorite fav = (MasterReport.ExtReportFavorite) iter.next();
				if (fav == homePage)
				{
					return;
				}
				else if (Util.safeEquals(homePage.getName(), fav.getName()))
				{
					// Flagged through Verify, then the list's own object is used so later identity
					// checks succeed.
					Verify.assertTrue(false, "Homepage object is not the same as favorites list.  Resetting.");
					homePage = fav;
					return;
                }

			}

			Verify.assertTrue(false, "Homepage object is not in favorites list.  Clearing.");
			homePage = null;
		}
	}

	/**
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput s) throws IOException
	{
		// Non-default options are written as version 5 (4 plus the view mode); default options are written as version 0,
		// which readExternal restores to the default values.
		if (!isDefault())
		{
			// Field order below must match readExternal's version 3 and later branch exactly.
			s.writeInt(5);
			s.writeObject(favorites);
			s.writeObject(homePage);

            s.writeInt(this.resourceTypeMask);
            s.writeInt(this.resourceStatus);
            s.writeInt(this.resourcePanelPlacement);
            s.writeInt(this.resourceFlagA);
            s.writeObject(this.resourceFilters);
            s.writeInt(this.resourceFlagB);
            s.writeObject(this.resourceFilterList);

            s.writeInt(this.projectStatus);
            s.writeInt(this.projectFlagA);
            s.writeObject(this.projectFilters);
            s.writeInt(this.projectFlagB);
            s.writeObject(this.projectFilterList);
            s.writeObject(this.activeItemIds);
            s.writeInt(this.viewMode);
		}
		else
		{
			// Only favorites and homePage follow, matching what readExternal reads for version 0.
			s.writeInt(0);        // The version of the type being written
			s.writeObject(favorites);
			s.writeObject(homePage);
		}
	}

	/**
	 * Requires favorites to have been set by readExternal or the byte-array constructor.
	 */
	public Iterator favoritesIterator()
	{
		return favorites.iterator();
	}

	public void addFavorite(MasterReport.ExtReportFavorite favorite)
	{
		// Each mutator marks the options changed through UserOptionItem.setChanged.
		favorites.add(favorite);
		setChanged();
	}

	public void setFavorite(int idx, MasterReport.ExtReportFavorite favorite)
	{
		// Replaces the entry at idx rather than inserting.
		favorites.set(idx, favorite);
		setChanged();
	}

    public void clearFavorites()
    {
        favorites.clear();
        setChanged();
    }

	public void markChanged()
	{
		setChanged();
	}

	/**
	 * Clears the changed mark, for example after the options have been saved.
	 */
	public void markUnchanged()
	{
		clearChanged();
	}

	public MasterReport.ExtReportFavorite getHomePage()
	{
		return homePage;
	}

	/** The favorite shown when the reports open (the home page). */
	public MasterReport.ExtReportFavorite getDefaultReport()
	{
		return getHomePage();
	}

	/**
	 * Constructor that reads the favorites list from serialized contents.
	 */
	public ReportsUserOptions(byte[] contents)
	{
        // Falls back to an empty favorites list if none could be read.
		favorites = null;
		// Any failure while reading, including a blob that is not a LinkedNodeList, is caught and
		// reported, and favorites stays null.
		if (null != contents)
		{
			try
			{
				BlobInputStream bis = new BlobInputStream(contents);
				Object item = bis.readObject();
				// A failure while closing is ignored because the object has already been read.
				try { bis.close(); } catch (Throwable ignore) {}
				favorites = (LinkedNodeList) item;
			}
			catch (Throwable t)
			{
				Verify.reportError(t, "Failed to read favorites list.");
			}
		}
		// Guarantees a non-null favorites list whatever the blob contained.
		if (favorites == null)
		{
			favorites = new LinkedNodeList();
		}
		
		// Gives the same default set {10} that isDefault accepts.
		if (activeItemIds == null)
		{
			activeItemIds = new HashSet();
			activeItemIds.add(new Integer(10));
		}

		homePage = null;
		// The home page is the first favorite whose name equals "HomePage"; if none matches it
		// stays null.
		Iterator iter = ((LinkedNodeList) favorites).iterator();
		while (iter.hasNext())
		{
			MasterReport.ExtReportFavorite fav = (MasterReport.ExtReportFavorite) iter.next();
			if (Util.safeEquals("HomePage", fav.getName()))
			{
				homePage = fav;
				break;
			}
		}
	}

}
