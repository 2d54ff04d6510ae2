package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PreferenceItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Preference item that also carries an optional page setup. It is serialized after the superclass
 * data, from format 5000 on.
 */
public abstract class DefaultWithPageSetupPreferenceItem extends DefaultPreferenceItem implements PagePrinter.PageSetupOwner, ItemReferencer {

    public static final long serialVersionUID = 1L;
    private PageSetupPreference pageSetup ;
    
    public DefaultWithPageSetupPreferenceItem() {}

    /**
     * Constructor 
     * @param aName Sets the name of the item.
     */
    public DefaultWithPageSetupPreferenceItem(String aName) {
        super(aName);
    }
    
    /**
     * Copy Constructor
     * @param source The source item.
     */
    public DefaultWithPageSetupPreferenceItem(DefaultWithPageSetupPreferenceItem source) {
        super(source);
        
        // Runs after super(source), so pageSetup gets its deep copy here even if the superclass
        // copy step already ran.
        copyFrom(source);
    }
    
    /**
     * Copies data from another item.
     * @param aItem the source item to copy.
     */
    public void copyFrom( DefaultPreferenceItem aItem ) {
        super.copyFrom(aItem);

        if( aItem instanceof DefaultWithPageSetupPreferenceItem ) {
            DefaultWithPageSetupPreferenceItem source = (DefaultWithPageSetupPreferenceItem)aItem;
            
            /* must do deeper copies for mutable objects */
            this.pageSetup = source.pageSetup != null ? (PageSetupPreference)source.pageSetup.clone() : null ;        
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        int version = 5000;
        out.writeInt(version);
        super.writeExternal(out);
        out.writeObject(pageSetup);
    }
    
    /**
     * Method called when reading the object. It reads the version; older 
     * versions are read by readVersioned, newer ones read the superclass 
     * data followed by the page setup.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        // Streams before 5000 have no page setup; the superclass reads them by format and
        // pageSetup keeps its current value.
        if (version < 5000) {
            super.readVersioned(version, in);
        }
        else {
            super.readExternal(in);
            pageSetup = (PageSetupPreference)in.readObject();
        }
    }

    public boolean referencesItem(Object item) {
        return (pageSetup != null && pageSetup.referencesItem(item)); 
    }

    public void setPageSetup(PageSetupPreference _pageSetup) {
        pageSetup = _pageSetup;
    }

    /**
     * The stored page setup is only a reference. If a preference of that name exists in the
     * session it replaces the field, and otherwise the stored object is returned.
     */
    public PageSetupPreference getPageSetupPreference() {
        if (pageSetup != null) { // go query client
            PreferenceItem prefItem = Client.getUserOptions().getPageSetupPreferenceList().findByName( pageSetup.getName() );
            if (prefItem instanceof PageSetupPreference) {
                pageSetup = (PageSetupPreference) prefItem;
            }
        }
        return pageSetup;
    }

    public Object getOwnerKey() {
        // "PI" prefix keeps these keys apart from other owner kinds that use the same numeric id.
        return "PI" + getInternalId();       
    }
}
