/*
 * Dialog for picking one labor resource from a tree built from the current sandbox. getFieldData
 * copies the organization hierarchy and hangs each resource, filtered by criteria if given, under
 * its organization and under an All Resources node attached to the copied root. The constructor
 * stores the preset resource, switches the tree to single selection, searches for the resource by
 * name and keeps OK disabled until a resource node is selected. handleResult then reads the chosen
 * resource back.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SelectResFromOrgsDialog  extends GetMembersDialog {
	
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.SelectResFromOrgsDialog");
	
	public DefaultMutableTreeNode rootNode;
	private LaborResource selectedResource = null;
	
    public SelectResFromOrgsDialog(Frame parent, ResourceBundle localizer, String title, boolean showSelectAllCheck, LaborResource resource, Criteria criteria)
    {
        super(parent, localizer, title, showSelectAllCheck, false, criteria);
        try {
        	selectedResource = resource;
    			hintLabel.setText("");
    			selectInitialResource();
    			pack();
        }
        catch (Exception e) {
        	// Setup failures are reported and swallowed, so the dialog is still created and its
        	// message still set below.
        	ErrorProcessing.reportWithContext(e, "Initialization error in SelectResFromOrgsDialog");
        }
        
    	setLocalizedMessage(resourceBundle, "Resources");
    }

    public LaborResource getSelectedResource() { return selectedResource;}
    
    public void selectInitialResource() throws Exception {
		getMembersTree().getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		if (selectedResource != null)
			new FindTextDialog.JTreeFinder(getMembersTree()).find(selectedResource.getName(), 0, false);
		// Disabled after the search, so OK stays off until onTreeSelectionChanged runs again.
		getOkButton().setEnabled(false);
    }

    public MutableTreeNode getFieldData() {
    	
    	HierarchicalCategory orgRoot = (HierarchicalCategory) Util.getCurrentSandbox().getOrganizationHierarchy().copyTree((BasicHierarchicalCategory)null, false);
        rootNode = new DefaultMutableTreeNode(resourceBundle.getString("All_Resources"));
    	
    	ExtIterator resources = Util.getCurrentSandbox().getResourceList().laborResources();
    	if (criteria != null) {
    		resources = new CriteriaExtIterator(resources, criteria);
    	}
    	
    	resources.reset();
    	while (resources.hasNext()) {
    		LaborResource resource = (LaborResource)resources.next();
    		// Finds the resource's organization in the copy by internal id; a resource with no
    		// match gets only its All Resources entry.
    		HierarchicalCategory org = (HierarchicalCategory)orgRoot.getChildOrLoad(resource.getOrganization().getInternalId(), true);
    		if (org != null) {
    			System.out.println("Found org "+resource.getOrganization().getOrgName()+" for res "+resource.getName());
    			org.addLinkedChild(new DefaultMutableTreeNode(resource));
    		}
    		else {
    			System.out.println("Can't find org "+resource.getOrganization().getOrgName()+" for res "+resource.getName());
    		}
    		// Every resource passing the criteria gets a node here as well, separate from the node
    		// made for its organization above.
    		rootNode.add(new DefaultMutableTreeNode(resource));
		}
    	orgRoot.addLinkedChild(rootNode);
		return orgRoot;
    }
    
    public void onTreeSelectionChanged(TreeSelectionEvent e) {
		boolean selected = false;
		TreePath selection = getMembersTree().getSelectionPath();
		if (selection != null) {
			Object o = selection.getLastPathComponent();
			// OK is enabled only when the selected node wraps a LaborResource; an empty selection
			// or the All Resources label node leaves it off.
			if (o instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode)o).getUserObject() instanceof LaborResource)
				selected = true;
		}
		getOkButton().setEnabled(selected);
    }

    public void handleResult(int result) {
		TreePath selection = getMembersTree().getSelectionPath();
		// Takes the last node of the current selection and keeps its resource if it wraps one;
		// otherwise the preset resource stays.
		if (((DefaultMutableTreeNode)selection.getLastPathComponent()).getUserObject() instanceof LaborResource)
			selectedResource = (LaborResource)((DefaultMutableTreeNode)selection.getLastPathComponent()).getUserObject();
    }

    public boolean isSelectableObject(Object obj) {
	    // Only the resource equal to selectedResource counts as selectable; any other object,
	    // resource or not, returns false.
	    if (obj instanceof LaborResource)
		    return obj.equals(selectedResource);
	    else return false;
    }

}
