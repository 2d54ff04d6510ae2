package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * A pop up menu that displays when user right clicks any value in an organization category tree.
 * 
 */
public class OrganizationTreePopupMenu extends CategoryTreePopupMenu {
    
    public static final long serialVersionUID = 3737467452896537221L;
    
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.OrganizationTreePopupMenu");
    
    private ExtJMenuItem actionItem;
    private Organization organization;
    private int rowIndex;
    
    @Override
    public void show(Component invoker, int x, int y) {
        if(this instanceof ReOrganizationTreePopupMenu) {
        	super.show(invoker, x, y);
            return ;
        }
        if (getActionItem() == null) {
            // no action item has been set on this menu
        } else if (getOrganization() == null) {
            getActionItem().setEnabled(false);
        } else {
            getActionItem().setEnabled(true);
        }   
        super.show(invoker, x, y);
    }
    
    /**
     * Sets the organization with which this pop up menu is associated, that is, on the clicking of the tree node representing that organization, this pop up menu was created.
     * 
     * @param organization - the organization
     */
    public void setOrganization(Organization organization) {
        this.organization = organization;
    }
    
    /**
     * Returns the organization with which this pop up menu is associated.
     * 
     * @return the organization
     */
    public Organization getOrganization() {
        return organization;
    }
    
    /**
     * Sets the index of the organization in the entire organization tree to which this pop up menu corresponds
     * 
     * @param rowIndex - the organization index
     */
    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
    
    /**
     * Returns the index of the organization in the entire organization tree to which this pop up menu corresponds
     * 
     * @return the organization index
     */
    public int getRowIndex() {
        return rowIndex;
    }
    
    /**
     * Returns the item that is clicked to perform an operation on the selected organization.
     * 
     * @return the item used to perform an operation
     */
    public ExtJMenuItem getActionItem() {
        return actionItem;
    }

    public static class OrganizationActionListener implements ActionListener {
        public OrganizationTreePopupMenu menu;

        @Override
        public void actionPerformed(ActionEvent e) {
            ((OrganizationTreePopupMenuListener) menu
                    .getListener()).onOrganizationAction(menu.getOrganization(), menu.getRowIndex());
        }
    }
}
