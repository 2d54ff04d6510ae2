/*
 * A role permission panel for the roles setup, showing one category of roles at a time in a
 * one-column grid. Picking a category in the combo first writes the grid's roles back into the
 * setup item under the previous category type, then loads the rights bundle and the stored roles
 * of the new category. The inner grid model edits role names, rejecting blank and duplicate names,
 * and inserts or removes roles directly in the inherited access list. Most state, such as owner,
 * accessList, originalList and readOnly, is inherited from AccessPanel.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.setup.PermRolesSetupItem;
import com.selsaza.psnext.setup.PermRolesSetupItem.RoleItem;
import com.selsaza.psnext.setup.PermRolesSetupPlugin;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the Roles Access Panel that is used by the perm role setup to present to the user a detailed
 * permission panel to assign permisions to a role independently of the user.
 */

public class RolesAccessPanel extends AccessPanel
{
    /**
     * Label for the category combo, created in initUi.
     */
    private ExtJLabel categoryLabel;
    /**
     * Holds Cat entries; its action listener drives each save and load of category roles.
     */
    public PopupMenuComboBox categoryCombo;
    /**
     * Cat entries in display order, built by fillCategories.
     */
    private List categories;

   
    // we keep that in order to know what to save back to the original send role when we switch categories
    private Cat selectedCategory;

    /**
     * A category of roles: its type, its display label and the name of its access bundle.
     */
    public static class Cat {
        /**
         * Key passed to getItemsAt on the setup item to find this category's stored roles.
         */
        public int type;
        public String label;
        /**
         * Bundle name given to AccessControlManager to load the category's rights and access
         * setup.
         */
        public String bundleName;
     
        
        public Cat(int type, String label, String bundleName)
        {
            this.type = type;
            this.label = label;
            this.bundleName = bundleName;
        }
        
        @Override
        public String toString() {
            // The combo shows each category by this label.
            return this.label;
        }
    }
    
    /**
     * Builds the category list in combo order, with portfolio folders first; the fifteen entries
     * use each type from 0 to 14 once, in an order that differs from type order.
     */
    public void fillCategories() {
        
        categories = new ArrayList(13);
        categories.add( new Cat(12, PermRolesSetupPlugin.resources.getString("portfolioFolders"), "AccessPortfolioFolderBundle"));
        categories.add( new Cat(0, PermRolesSetupPlugin.resources.getString("Project"), "AccessProjectBundle"));
        categories.add( new Cat(3, PermRolesSetupPlugin.resources.getString("Organization"), "AccessOrgSetupBundle"));
        categories.add( new Cat(4, PermRolesSetupPlugin.resources.getString("Resources"), "AccessResourceBundle"));  
        categories.add( new Cat(2, PermRolesSetupPlugin.resources.getString("Cost"), "AccessCostBundle"));
        categories.add( new Cat(14, PermRolesSetupPlugin.resources.getString("Users"), "AccessUserBundle"));
        categories.add( new Cat(13, PermRolesSetupPlugin.resources.getString("Documents"), "AccessOrgDocBundle"));
        categories.add( new Cat(1, PermRolesSetupPlugin.resources.getString("Issues"), "AccessOrgIssueBundle"));
        categories.add( new Cat(5, PermRolesSetupPlugin.resources.getString("Reports"), "AccessReportBundle"));
        categories.add( new Cat(7, PermRolesSetupPlugin.resources.getString("StaticReports"), "AccessStaticReportBundle"));
        categories.add( new Cat(9, PermRolesSetupPlugin.resources.getString("View_Defs"), "AccessViewDefBundle"));
        categories.add( new Cat(8, PermRolesSetupPlugin.resources.getString("Form_Tabs"), "AccessFormTabBundle"));
        categories.add( new Cat(6, PermRolesSetupPlugin.resources.getString("Fields"), "AccessFieldBundle"));
        categories.add( new Cat(10, PermRolesSetupPlugin.resources.getString("Doc_Work_Flows"), "AccessCollabDocWFBundle"));
        categories.add( new Cat(11, PermRolesSetupPlugin.resources.getString("Issue_Work_Flows"), "AccessCollabIssueWFBundle"));
           
    }


    
    /*
     * The roles of the setup item are made part of the access list used by this panel.
     */
    public RolesAccessPanel(PermRolesSetupPlugin roleSetupPlugin, boolean readOnly, PermRolesSetupItem setupItem){
        // The panel starts from the default rights; the category combo later loads a specific
        // bundle.
        super(roleSetupPlugin, null, AccessControlManager.getDefaultRights(), readOnly, true, 0, false, false, null, 1 , null, true, false);

        // Starts the original list from the setup item's project items, before any category is
        // chosen.
        originalList = new AccessControlList();
        Iterator itItems = roleSetupPlugin.getSetupItem().getProjectItems().iterator();
        while (itItems.hasNext()) {
            originalList.add( itItems.next() );
        }
        
        // Roles here cannot be set as a default.
        this.canSetDefault = false;
        this.columnCount = 1;
        
        fillCategories();
        // Needs categoryCombo, which initUi creates, to exist already.
        populateCategoryCombo() ;
        
        //changes to a category are saved when another category gets selected (see the combo listener).
                
    }
    
    ////////////////////////////////////////////////////////////////
    //
    //  Method: initUi
    //
    ///////////////////////////////////////////////////////////////

    @Override
    public void initUi() throws Exception
    {
        // Lays out the panel from top to bottom: category row, roles label, roles grid, then the
        // General and Fields tabs.
        setLayout(boxLayout) ;
        add(outerPanel, null);
        emptyBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);

        outerPanel.setBorder(emptyBorder) ;
        borderLayout.setVgap(12) ;
        borderLayout.setHgap(12) ;

        outerPanel.setLayout(borderLayout) ;
        
        aclLabel.setBundleText(resourceBundle, "Roles_") ;
        aclLabel.setLabelFor(grid);
        aclLabel.setVerticalAlignment(SwingConstants.TOP) ;

        gridModel = new RolesDataModel() ;
        // The grid shows the roles of the current category through RolesDataModel, one name per
        // row.
        grid = new AccessGrid(gridModel) ;
        grid.setGridName("gridAccess") ;
        // The panel listens to both selection and data changes of the grid.
        grid.addGridSelectionListener(this) ;
        grid.addGridDataListener((GridDataListener) this) ;
        grid.setDefaultRowCount(15) ;
        grid.setColumnCount(columnCount) ;
        grid.setDefaultCellClass(Object.class) ;
        grid.setDefaultRenderer(Object.class, new AccessRenderer()) ;
        grid.setFixedColumnCount(columnCount) ;
        grid.setRowHeaderVisible(false) ;
        grid.setColumnHeaderVisible(false) ;
        grid.configureColumns(1, false, true) ;
        grid.updateLayout() ;
        grid.getSelectionHandler().setBehavior(-1,  0) ;
        grid.setDisplayMode(2) ;
        grid.setEditMode(0);
        grid.setBorder(BorderFactory.createLineBorder(Color.BLACK)) ;

        // category selection combo
        categoryCombo = new PopupMenuComboBox();
        categoryCombo.setName("cbCategory");
        categoryCombo.setHelpId(null);
        // Saving must come before loading: saveCategoryRoles writes into the category in
        // selectedCategory, which onCategoryChanged then replaces. In the other order the old
        // category's roles would be stored under the new category.
        categoryCombo.addActionListener(new ActionListener()
                {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                                // before we process the change of category, we need to merge the contents
                            // in the original list.
                            saveCategoryRoles() ;
                            onCategoryChanged(e) ;
                        }
                });

        categoryLabel = new ExtJLabel() ;
        categoryLabel.setBundleText(AccessPanel.resourceBundle, "Category_") ;
        categoryLabel.setLabelFor(categoryCombo) ;

        JPanel tmpPanel = new JPanel() ;
        tmpPanel.setLayout(new ExtGridBagLayout()) ;
        // Both calls set the same kind of layout.
        tmpPanel.setLayout(new ExtGridBagLayout()) ;
        // Places the label and the combo side by side in one row with 6-pixel margins.
        tmpPanel.add(categoryLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        tmpPanel.add(categoryCombo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));


        gridHolder.setLayout(gridBagLayout);
        gridHolder.add(tmpPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        gridHolder.add(aclLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0))  ;
        // Only the grid takes extra space, with weights of 1.0 in both directions.
        gridHolder.add(grid, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0)) ;


        tabbedPane.setName("tbpAccessPanel");

        tabbedPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0)) ;
        tabbedPane.addBundleTab(AccessPanel.resourceBundle, "General", generalPanel) ;
        tabbedPane.addBundleTab(AccessPanel.resourceBundle, "Fields", fieldPanel) ;
        // Switching between the General and Fields tabs is forwarded to onTabChanged with the new
        // index.
        tabbedPane.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent ce)
            {
                int index = tabbedPane.getSelectedIndex() ;
                onTabChanged(index) ;
            }
        });
        contentPanel.setLayout(gridBagLayout) ;
        // Grid area and tabs each take half of any extra height (weight 0.5).
        contentPanel.add(gridHolder, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.5, 
                                                    GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 12), 0, 0));
        contentPanel.add(tabbedPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.5, 
                                                    GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 0, 2, 0), 0, 0));

        outerPanel.add(contentPanel, BorderLayout.CENTER) ;

        // Sets the buttons to match the initial state.
        updateButtons();
    }
    
    
    /**
     * Puts the categories into the combo and selects the first one.
     */
    public void populateCategoryCombo() {
        DefaultComboBoxModel categoryComboModel = new DefaultComboBoxModel(new Vector(categories)) ;
        categoryCombo.setModel(categoryComboModel);
        // If the combo fires its action listener here, as a JComboBox does, saveCategoryRoles does
        // nothing because selectedCategory is still null, and the first category is loaded.
        categoryCombo.setSelectedIndex(0) ;
    }
    

    
    /**
     * Refreshes the list for this one.
     * @param e the event coming from the combo
     */
    public void onCategoryChanged(ActionEvent e)
    {
        // Collects the stored roles of the new category into a fresh list, so the setup item's own
        // list is not used as the panel's list.
        AccessControlList storedRoles = new AccessControlList();
        selectedCategory = (Cat) categoryCombo.getSelectedItem();
        Iterator itItems = ((PermRolesSetupPlugin)owner).getSetupItem().getItemsAt(selectedCategory.type).iterator();
        while (itItems.hasNext()) {
            storedRoles.add( itItems.next() );
        }
        
        // The access setup and the rights come from the bundle named in the category.
        loadFromManager(AccessControlManager.forName(selectedCategory.bundleName), false);
        // The readOnly flag set for this panel applies to every category.
        setAccessList( AccessControlManager.getRightsFromBundle(selectedCategory.bundleName),readOnly );
        // setAccessList makes the bundle's list the original one: the stored roles take its place
        originalList = storedRoles;
        // When the category has no stored roles, accessList keeps what setAccessList left in it.
        if (originalList != null && !originalList.isEmpty()) {
            accessList.copyFrom(originalList);
        }
        // Redraws the grid and the rights tabs for the new category.
        refreshAll();
        
    }
    
    /*
     * should be called when we leave the category or the dialog box
     * this is a shallow copy of the accessList (RoleItem list) into the setup item
     * (the data model)
     */
    public void saveCategoryRoles(){
        // Before any category has been selected there is nothing to save.
        if (selectedCategory != null) {
            List items = ((PermRolesSetupPlugin)owner).getSetupItem().getItemsAt(selectedCategory.type);
            // The stored list is replaced, not merged, so roles removed from the grid are gone
            // from the setup item too. The cast fails if the access list holds anything other than
            // RoleItem objects.
            items.clear();
            Iterator it = accessList.iterator();
            while (it.hasNext()) {
                items.add( (RoleItem) it.next() );
            }
        }
    }
    public boolean isReadOnly(){
        return readOnly;
    }
    
    
    ////////////////////////////////////////////////////////////
    //
    // Method: onSelectionChanged
    //
    ///////////////////////////////////////////////////////////
    @Override
    public void onSelectionChanged(GridSelectionEvent e)
    {
        // The base panel handles the selection first, then the owning setup plugin gets the grid
        // and event.
        super.onSelectionChanged(e) ;
        // let the owning plugin deal with this...
        ((PermRolesSetupPlugin)owner).onGridSelectionChanged(grid,e);
        this.repaint() ; 
    }    


    
    ///////////////////////////////////////////////////////////
    //  
    //   ROLES DATA MODEL
    //
    ///////////////////////////////////////////////////////////
    
    public class RolesDataModel extends AccessDataGridModel
    {

        ///////////////////////////////////
        //
        // Constructor: RolesDataModel
        //
        ///////////////////////////////////
        public RolesDataModel()
        {
            super();
        }

        ///////////////////////////////////
        //
        // Method: isCellEditable
        //
        ///////////////////////////////////
        @Override
        public boolean isCellEditable(int row, int column)
        {
            // In read-only mode no cell can be edited; otherwise every cell can.
            if ( isReadOnly()) return false;
            return true;
        }

        ///////////////////////////////////
        //
        // Method: setCellValue
        //
        ///////////////////////////////////
        @Override
        public boolean setCellValue(Object value, int row, int column)
        {

            // Values that are not strings are accepted without changing any role.
            if (value instanceof String)
            {
                RoleItem role = getRole(row);
                // Trimming means a name of only spaces counts as blank, and leading or trailing
                // spaces are not stored.
                String str = ((String) value).trim();

                // verify that at str is not empty
                if (str.length() == 0)
                {
                    MessageDialog.showMessage(PermRolesSetupPlugin.resources, "blank_role", "errorDialogTitle", JOptionPane.ERROR_MESSAGE) ;
                    return false;
                }

                // verify there is no other role with the same name
                Iterator it = accessList.iterator();
               
                // count is raised before each item is read, so it equals that item's row; the
                // edited row is skipped, so keeping a role's own name is not a duplicate.
                int count = -1;
                while(it.hasNext())
                {
                    ++count;
                    RoleItem information = (RoleItem)it.next();
                    // Entries without a name are never counted as duplicates.
                    if ((information.getName() != null) && count != row)
                    {
                        if (Util.namesEqual(information.getName(), str))
                        {
                              MessageDialog.showMessage(PermRolesSetupPlugin.resources, "duplicateName", "errorDialogTitle", JOptionPane.ERROR_MESSAGE) ;
                              return false ;
                        }
                    }
                }                

                // The name is stored only after both checks pass; on failure an error dialog is
                // shown and false is returned.
                role.setName(str) ;
            }

            return true;
        }

        ///////////////////////////////////
        //
        // Method: removeRole
        //
        ///////////////////////////////////
        public void removeRole(int row)
        {
            // Grid rows map directly to access list positions.
            accessList.remove(row);
        }

        ///////////////////////////////////
        //
        // Method: insertRole
        //
        ///////////////////////////////////
        public void insertRole(int row, RoleItem role)
        {
            accessList.insertItem(row, role);
        }

        /**
         * Adds the given role item to the access list
         * @param role the role item to add
         */
        public void addRole(RoleItem role)
        {
            accessList.addItem(role);
        }

        ///////////////////////////////////
        //
        // Method: getRole
        //
        ///////////////////////////////////
        public RoleItem getRole(int row)
        {
            return (RoleItem) accessList.get(row);
        }

        /**
         * Finds the first free role name: if the bundle text is "Role" and both "Role" and "Role1"
         * exist, the loop tries "Role1" and then returns "Role2".
         */
        public String defaultRoleName() {
            String baseRoleName = resourceBundle.getString("Role");
            RoleItem role = findRole(baseRoleName);
            
            // if it returned null, it means we are fine its free
            if (role == null) return baseRoleName;
        
            
            String newRoleName = baseRoleName;
            int i = 1;
            
            // The loop ends at the first number whose name is free.
            while (true) {
                newRoleName = baseRoleName + i;
                i++;
                role = findRole(newRoleName);
                if (role == null) //it is free fully
                    return newRoleName;
            }
        }
        
        /**
         * The match ignores case, so "role" finds "Role"; the first matching item is returned, or
         * null if none matches.
         */
        public RoleItem findRole (String name) {
            
            Iterator it = accessList.iterator();
            while (it.hasNext()) {
                RoleItem item = (RoleItem) it.next();
                if( item.getName().equalsIgnoreCase(name) ) {
                    return item;
                }
            }
            
              
            return null;  
        }
    }

}
