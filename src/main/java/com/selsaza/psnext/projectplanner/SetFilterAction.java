/*
 * Abstract action that edits the list of filters kept under one filter id by an
 * ActiveFilterManager; subclasses supply the manager and the options holding the active filters.
 * The button shows an overlaid icon and the filter description while that id has an active filter,
 * and the plain icon and short description otherwise. On use it collects the candidate filters,
 * marks those already chosen, shows a FilterListDialog, and if applied writes the chosen filters
 * to the manager and the full filter list back to the options before broadcasting a change.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.FilterListDialog;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ActiveFilterManager;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.OverlappedIcon;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 *  Action to set the filter on a grid component 
 */
public abstract class SetFilterAction extends ExtAction {
    private Sandbox sandbox;
    private DefaultFieldListProvider fieldListProvider;
    private Icon overlayIcon = null;
    /**
     * Key into the manager for both the active-filter check and the chosen-filter list.
     */
    private long filterId;

    public SetFilterAction(Sandbox theSandbox,
        	       ResourceBundle theResourceBundle,
                   String theActionName,
                   String theActionTip,
        	       DefaultFieldListProvider fieldListProvider,
        	       ImageIcon smallIconLocation,
        	       long f_filterId) {
        super(theResourceBundle, theActionName, theActionTip, smallIconLocation);
        sandbox = theSandbox;
        this.fieldListProvider = fieldListProvider;
        filterId = f_filterId;
        // Starts disabled by default.
        setDefaultEnabled(false);
    }

    public abstract ActiveFilterDialog.Options getOptions();
    public abstract ActiveFilterManager getFilterManager();
    
    /**
     * With no manager, or no active filter for this id, the button falls back to the plain icon
     * and tooltip.
     */
    public void updateState() {
        ActiveFilterManager afm = getFilterManager();
        if (afm != null && afm.hasActiveFilter(filterId)) {
            // icon set to has filter icon
            getButton().setIcon(getOverlayIcon());
            getButton().setToolTipText(afm.getFilterDescription(filterId));
        } else {
            getButton().setIcon(getIcon());
            getButton().setToolTipText(getShortDescription());
        }
    }

    /**
     * Built from the action's icon plus the filter-on image on first use and then reused.
     */
    private Icon getOverlayIcon() {
        if (overlayIcon == null) 
            overlayIcon = new OverlappedIcon(
                getIcon(), ImageUtil.loadMenuIcon("setfilteron.png"));
        return overlayIcon;
    }
    
    /**
     * Enabling refreshes only the button's icon and tooltip here.
     */
    @Override
    public void applyEnabled(ExtAction action) {
        updateState();
    }
    
    public Sandbox getSandbox() {
        return sandbox;
    }
    
    public void notifyChanged() {
        // Notify change
        sandbox.getBroadcaster().broadcast(
                this,
                218);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Build a list of all filters
        ArrayList dstFilterList = new ArrayList();
        Iterator ite = getOptions().getActiveFilters().iterator();
        ArrayList selFilters = new ArrayList();
        ArrayList hiddenFilters = new ArrayList();
        // Already-chosen filters for this id; candidates found in it are preselected in the
        // dialog.
        ArrayList existingList = getFilterManager().getFilterList(filterId);
        
        // get the list of all filter fields in activefilter tower
        ExtIterator filterFieldsIte = 
            new CriteriaExtIterator(
                    fieldListProvider.getFieldsOfType(
                            4), null);
        // Provider filter fields already in the chosen list are preselected as they are, but are
        // not added to the dialog's list.
        filterFieldsIte.reset();
        while (filterFieldsIte.hasNext()) {
            FilterField ff = (FilterField)filterFieldsIte.next();
            if (existingList.contains(ff)) {
                selFilters.add(ff);
            }
        }
        
        // add all the active filters and the filter fields have been checked 
        //in the combo box
        while (ite.hasNext()) {
            FilterField ff = ((FilterField)ite.next());
            // The options' filters are cloned, so the dialog works on copies; the check against
            // the chosen list uses the original, while the copy is what gets recorded.
            FilterField ffCopy = (FilterField)ff.clone();
            if (existingList.contains(ff)) {
                selFilters.add(ffCopy);
            }
            // Hidden filters stay out of the dialog but are kept aside so that applying puts them
            // back into the options.
            if (!ffCopy.isHidden()) {
                dstFilterList.add(ffCopy);
            } else {
                hiddenFilters.add(ffCopy);
            }
        }
        
        // Non-editable list of visible filters with the preselected ones, labelled with the
        // provider's data-provider name, looked up by its provider id.
        FilterListDialog flDialog = 
            new FilterListDialog(
                    dstFilterList,
                    selFilters,
                    fieldListProvider,
                    false,
                    FieldListProvider.DATA_PROVIDER_NAMES[
                          fieldListProvider.getFieldDataProviderId()]);
        flDialog.setHelpId("dlgSetFilter");
        flDialog.show();
        if (flDialog.isApplied()) {
            // selFilters was filled before this clear, so the selection survives it; the options
            // then get the visible filters followed by the hidden ones.
            getFilterManager().getFilterList(filterId).clear();
            getFilterManager().getFilterList(filterId).addAll(selFilters);
            getOptions().getActiveFilters().clear();
            getOptions().getActiveFilters().addAll(dstFilterList);
            getOptions().getActiveFilters().addAll(hiddenFilters);
            notifyChanged();
        }
        // Refreshed after the OK check, so the button state is current whether applied or cancelled.
        updateState();
    }
}
