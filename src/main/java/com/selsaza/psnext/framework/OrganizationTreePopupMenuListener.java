package com.selsaza.psnext.framework;

/**
 * An observer of organization category tree pop up menu. 
 * 
 */
public interface OrganizationTreePopupMenuListener extends CategoryTreePopupMenuListener {
    
    /**
     * This method is called on clicking an item on the organization tree of Organizer.
     * 
     * @param organization - the organization member
     * @param rowIndex - the index of the organization member in the entire organization tree
     */
    public void onOrganizationAction(Organization organization, int rowIndex);
}
