/*
 * Wraps one row of a data view, held as a ViewFieldDataProvider. A row comes either from an
 * existing provider, with a delayed save attached, or is created from a FieldAccessor. For a
 * created row, the constructor checks the view name and the accessor's provider type, builds the
 * provider from the accessor's context, shares the accessor's delayed save and persists at once.
 * remove marks the row with state 4 and persists it again. The category id and name both come from
 * the provider id, and the name is looked up in the sandbox.
 */
package com.selsaza.psnext.api;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DelayedSaveProvider;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.ViewFieldDataProvider;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.Util;

public class DataViewRow extends Wrapper {
    /**
     * Values for rowDBState; only UPDATE changes the row, setting its DB state to 3 before the
     * first persist.
     */
    public static final int CREATE = 0;
    public static final int UPDATE = 1;
    
    public DataViewRow(Sandbox sandbox) {
        super(sandbox);
    }

    /**
     * Wraps an existing view row.
     * @param avfdp the view field data provider
     * @param ds the delayed save to attach
     */
    public DataViewRow(ViewFieldDataProvider avfdp, DelayedSaveProvider.DelayedSave ds) {
        super(Util.getSandbox());
        this.vfdp = avfdp;
        // A null avfdp fails here with NullPointerException, before any state is kept beyond the
        // field.
        vfdp.setDelayedSave(ds);
    }
    
    /**
     * Create a new row in an existing Data View
     * @param viewName
     * @param fieldAccessor
     * @throws PSException
     */
    public DataViewRow(String viewName, FieldAccessor fieldAccessor) throws PSException {
        this(viewName, fieldAccessor, CREATE);
    }
    
    public DataViewRow(String viewName, FieldAccessor fieldAccessor, int rowDBState) throws PSException {
        super(Util.getSandbox());
        ViewFieldListProvider flp = Util.getSandbox().getViewByName(viewName);

        if (flp == null) throw new PSException("Invalid Data View Definition name.");
        if (fieldAccessor == null) throw new PSException("Invalid fieldAccessor object.");
        // The view type must equal the accessor's provider id; for example, a view of type 11
        // accepts only an accessor whose provider reports 11.
        if (flp.getViewType() != fieldAccessor.getFieldDataProvider().getFieldDataProviderId()) 
            throw new PSException("The fieldAccessor is not the correct type for this Data View.");

        // A provider is created only when the view has a current entry for the accessor's context;
        // otherwise the constructor throws.
        if (flp.hasCurrent(fieldAccessor.getFDPContextProvider())) {
            vfdp = (ViewFieldDataProvider) flp.createProvider(fieldAccessor.getFDPContextProvider());

            if (fieldAccessor.getFieldDataProvider() instanceof APIDelayedSaveProvider) {                
                // The row reuses the accessor's delayed save, which is why accessors whose
                // provider is not an APIDelayedSaveProvider are rejected below.
                vfdp.setDelayedSave(((APIDelayedSaveProvider) fieldAccessor.getFieldDataProvider()).getDelayedSave());
                if (rowDBState == UPDATE) {
                    vfdp.setDBstate(3);
                }
                
                try {
                    vfdp.persist(sandbox, (DefaultField) null);
                } catch (Throwable ex) {
                    PSException.wrap(this, ex);
                }
            } else {
                throw new PSException("Data Views do not support this FieldAccessor.");
            }
        } else {
            throw new PSException("Can't create new Data View for this FieldAccessor.");
        }
    }

    /**
     * Return true if the object changes the Critical Path calculation.
     * This type of object does not change the Critical Path by itself.
     */
    @Override
    public boolean changesCriticalPath() {
        return false;
    }

    @Override
    public int getCategory() {
        // The same provider id is what getViewFlp uses to find the view for getCategoryName.
        return vfdp.providerId;
    }

    @Override
    public String getCategoryName() {
        return getViewFlp().getViewName();
    }

    @Override
    public FieldDataProvider getFieldDataProvider() {
        return vfdp;
    }

    @Override
    public String toString() {
        return vfdp.toString();
    }

    @Override
    public String getID() {
        // Rows carry no identifier of their own, so the ID is always empty.
        return "";
    }
    
    @Override
    public Object getWrappedObject() {
        return vfdp;
    }
        
    /**
     * Make this row Removed from the database.
     * @throws PSException
     */
    public void remove() throws PSException {
        AbstractSession.checkLoginStatus(this);
        // The login check runs before the row is marked with state 4, and the mark must precede
        // persist so that persist sees the removal.
        vfdp.setDBstate(4);
        try { 
            vfdp.persist(sandbox, (DefaultField) null);
        } catch (Throwable ex) {
            PSException.wrap(this, ex);
        }
    }
    
    private ViewFieldListProvider getViewFlp() {
        return sandbox.getViewFieldListProvider(vfdp.providerId);
    }
    
    /**
     * Left null by the Sandbox-only constructor, although every other member reads it.
     */
    private ViewFieldDataProvider vfdp;    
}
