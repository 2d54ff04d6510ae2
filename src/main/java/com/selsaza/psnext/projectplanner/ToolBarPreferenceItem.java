package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ToolBarOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.MutableTabIdProvider;
import com.selsaza.psnext.util.ToolBarPreference;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

/**
 * The ToolBarPreferenceItem contains display preferences for the various toolbars in the user interface 
 */
public class ToolBarPreferenceItem extends DefaultPreferenceItem implements Externalizable, ViewPreferences.IndexProvider, ItemReferencer, MutableTabIdProvider {

	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.ToolBarPreferenceItem");	
	public static final long serialVersionUID = 1L;
	
	// fields	
	private ToolBarPreference mainBar;
	private ToolBarPreference secondaryBar;
	private ToolBarPreference navBar;
	private ToolBarPreference infoBar;

	/**
	 * ToolBarPreferenceItem. Creates an unnamed item.
	 */
	public ToolBarPreferenceItem() {
		// An unnamed item with tab id 0 and default bars.
		this("", 0L);
	}
	
	/**
	 * ToolBarPreferenceItem.
	 * @param tabId
	 * @param name
	 */
	public ToolBarPreferenceItem(String name, long tabId) {
		super(name);
        mainBar = new ToolBarPreference();
        secondaryBar = new ToolBarPreference();
        navBar = new ToolBarPreference();
        infoBar = new ToolBarPreference();

        // The tab id is transient: it is never written by writeExternal and keeps its field value
        // after a read.
        this.tabId = tabId;
	}
	
	/**
	 * Copy constructor
	 * @param item
	 */
	public ToolBarPreferenceItem(ToolBarPreferenceItem item) {
		super(item);
        // The bars are cloned so that edits to the copy do not reach the source item.
        mainBar = (ToolBarPreference) item.mainBar.clone();
        secondaryBar = (ToolBarPreference) item.secondaryBar.clone();
        navBar = (ToolBarPreference) item.navBar.clone();
        infoBar = (ToolBarPreference) item.infoBar.clone();
        tabId = item.tabId;
	}
	
    /* (non-Javadoc)
     * @see com.selsaza.psnext.util.DefaultPreferenceItem#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Format version 2 added the secondary bar. It is written last so that version 1 data
        // keeps the same layout for the other bars.
        out.writeInt(2);
        super.writeExternal(out);
        mainBar.writeExternal(out);
        // The order must match readExternal: main, nav, info, then secondary.
        navBar.writeExternal(out);
        infoBar.writeExternal(out);
        secondaryBar.writeExternal(out);
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.util.DefaultPreferenceItem#readExternal(java.io.ObjectInput)
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        super.readExternal(in);
        mainBar.readExternal(in);
        navBar.readExternal(in);
        infoBar.readExternal(in);
        // Older versions keep the defaults for the secondary bar
        if (version >= 2) {
            secondaryBar.readExternal(in);
        }
    }
    
	/**
	 * @return Returns the infoToolbar.
	 */
	public ToolBarPreference getInfoBar() {
		return infoBar;
	}
	/**
	 * @return Returns the navToolbar.
	 */
	public ToolBarPreference getNavBar() {
		return navBar;
	}
	/**
	 * @return Returns the mainToolbar.
	 */
	public ToolBarPreference getMainBar() {
		return mainBar;
	}
	
	
    public ToolBarPreference getSecondaryBar() {
        return secondaryBar;
    }
    
    /**
	 * {@inheritDoc}
	 */
    @Override
    public UserOptionsDialogPlugin getDialogPlugin() {
        // The title order must match the order in which the dialog plugin shows the bars.
        BundleString [] treeTitles = new BundleString []{new BundleString(resourceBundle, "Main"), //$NON-NLS-1$
        								  	new BundleString(resourceBundle, "Secondary"), //$NON-NLS-1$
        									new BundleString(resourceBundle, "NavBar"),
        									new BundleString(resourceBundle, "Info"),};
        return new ToolBarOptionsDialogPlugin(treeTitles, this);
    }
    
    /**	
     * Returns a deep copy of <code>this</code> preference item
     * @return Returns a deep copy of <code>this</code> preference item
     */
    @Override
    public Object clone() {
        return new ToolBarPreferenceItem(this);
    }

    /**
     * Always true
     */
    @Override
    public boolean isValid(Sandbox sandbox) {
        return true;
    }

    // ItemReferencer interface
    /**
     * Always false
     * @see com.selsaza.psnext.util.ItemReferencer#referencesItem(java.lang.Object)
     */
    @Override
    public boolean referencesItem(Object o) {
        return false;
    }

    /* (non-Javadoc) 
     * @see com.selsaza.psnext.framework.ViewPreferences.IndexProvider#getIndex()
     */
    @Override
    public int getIndex() {
        // Fixed index of this item among the view preferences.
        return 8;
    }

    /** The view this item belongs to: its index. */
    @Override
    public int getItemType() {
        return getIndex();
    }
    
    private transient long tabId;

    /* (non-Javadoc)
     * @see com.selsaza.psnext.util.MutableTabIdProvider#getTabId()
     */
    @Override
    public long getTabId() {
        return tabId;
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.util.MutableTabIdProvider#setTabId(long)
     */
    @Override
    public void setTabId(long tabId) {
        this.tabId = tabId;
    }
}
