package com.selsaza.psnext.api;

import com.selsaza.psnext.framework.MatrixLookup;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Admin list of table lookup definitions, with one TableLookupDefinition wrapping each
 * MatrixLookup held by the sandbox.
 */
public class SystemTableLookupList extends SystemDataList {
    /**
     * Resource bundle for translation
     */
    public static ResourceBundle res = ExtResourceBundle
            .forBaseName("api.SystemTableLookupList");

    /**
     * Set the services object at construction.
     *
     * @param sandbox
     *            the services object of the session
     */
    public SystemTableLookupList(Sandbox sandbox) {
        super(sandbox);
    }

    /**
     * Load and lock masks return the same value, so lock() locks exactly the categories it loads.
     */
    public long getLoadMask() {
        // mask needed to load table lookups
        return 4456448L;
    }

    /**
     * Returns the appropriate syncMask that needs to be locked for the
     * implementing class's category which is to be synced up.
     */
    public long getLockMask() {
        // mask needed to lock table lookups
        return 4456448L;
    }

    /**
     * Copies the table lookups of the services object into this list.
     */
    public void syncUp() {

        // Cleared first, so repeated calls from the constructor, lock and refresh replace the
        // contents rather than append to them.
        clear();

        // Loop though the list of services objects and add them to
        // the array list
        Iterator it = getSandbox().getTableLookups().iterator();
        while (it.hasNext()) {
            MatrixLookup tableLookupDef = (MatrixLookup) it.next();

            TableLookupDefinition def = new TableLookupDefinition(getSandbox(),
                    tableLookupDef);
            add(def);
        }
    }

    /**
     * Saves the current list of table lookups into the system.
     * <p>
     * The categories have to be locked by the current user before calling
     * this method.
     */
    public void save(boolean commit) throws PSException {

        // Login is checked before the locks. Both the table lookup category and the field data
        // (the two bits of the lock mask) must be locked by this user.
        AbstractSession.checkLoginStatus(this);

        // Check that the categories are locked by the current user.
        if (!getSandbox().getTableLookupCategory().isLockedByCurrentUser()
                || !getSandbox().getFieldsLock().isLockedByCurrentUser())
            throw new UnlockedSaveException(this);

        // The sandbox list is emptied and refilled from this list, so any lookup removed from this
        // list is removed from the sandbox too.
        try {
            // keep the current TableLookups so they can be put back if the list is rejected
            List previous = new ArrayList();
            Iterator old = getSandbox().getTableLookups().iterator();
            while (old.hasNext())
                previous.add(old.next());

            // remove all TableLookups from servers definition
            getSandbox().getTableLookups().clear();

            try {
            // walk through the list
            Iterator it = iterator();
            // Each entry is checked only against entries already re-added in this loop. Two
            // entries with the same name therefore fail the save with InvalidDataException on the
            // second one.
            while (it.hasNext()) {
                // get the next TableLookup
                TableLookupDefinition definition = (TableLookupDefinition) it
                        .next();
                MatrixLookup def = definition.getLookupTableDef();
                // check if it does not exist already
                if (getSandbox().getTableLookups().getByName(definition.getName()) != null)
                    throw new InvalidDataException(this, res
                            .getString("Save_unsuccessful_duplicate")
                            + definition.getName());

                // bind the table lookup to the services object
                try {
                    // The lookup is bound to this sandbox before it is added. A binding failure
                    // names the lookup in its message.
                    def.bindSandbox(getSandbox());
                } catch (Throwable e) {
                    throw new PSException(res
                            .getString("Save_unsuccessful")
                            + definition.getName(), e);
                }
                // add the new table lookup to the services object
                getSandbox().getTableLookups().add(def);
            }
            } catch (Throwable err) {
                // put the previous TableLookups back into the services object
                getSandbox().getTableLookups().clear();
                Iterator restore = previous.iterator();
                while (restore.hasNext())
                    getSandbox().getTableLookups().add((MatrixLookup) restore.next());
                throw err;
            }
            // save the table lookups
            getSandbox().saveTableLookups(commit);

            // save the field data with table lookups
            getSandbox().saveFields(commit);

            // save data structure
            getSandbox().saveCategories(commit);

            // Work tables are reattached only after the lookups, the date category and the
            // categories have all been saved without error.
            getSandbox().attachWorkTables();
        } catch (Throwable e) {
            throw PSException.wrap(this, e, res
                    .getString("Unable_to_save_TableLookup"));
        }
    }

    /**
     * Table lookups are released before categories, both with false. An error is wrapped with no
     * source object.
     */
    public void unlock() throws PSException {

        try {
            getSandbox().releaseTableLookups(false);
            getSandbox().releaseCategories(false);
        } catch (Throwable e) {
            throw PSException.wrap(null, e, res
                    .getString("Unable_to_unlock_TableLookup"));
        }
    }

    public String getCategoryName() {
        return res.getString("TableLookup_Definitions");
    }

    /**
     * Delegates unchanged to SystemDataList.lock.
     */
    public void lock() throws PSException {
        super.lock();
    }
}
