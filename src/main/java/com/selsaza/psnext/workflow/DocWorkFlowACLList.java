package com.selsaza.psnext.workflow;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.EditableNamedItemList;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableNamedItem;

import java.util.ResourceBundle;

/***************************************************************************
 * Implements the list of AccessControlLists (Objects of Type DocWorkFlowACL)
 **************************************************************************/
public class DocWorkFlowACLList extends EditableNamedItemList {
	/***************************************************************************
	 * Serial version UID
	 **************************************************************************/
	public static final long serialVersionUID = 1;

	/** Bundle for internationalization */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("workflow.DocWorkFlowACLList");

	/***************************************************************************
	 * Create an empty acl list
	 **************************************************************************/
	public DocWorkFlowACLList() {
		super();
	}

	/***************************************************************************
	 * Make a copy of an acl list
	 * 
	 * @param list - list to clone
	 **************************************************************************/
	public DocWorkFlowACLList(DocWorkFlowACLList list) {
		super();
		// Reuses copyFrom so the copy has sorted, cloned entries and shares no ACL objects with
		// the source.
		copyFrom(list);
	}

	/***************************************************************************
	 * Copy data from some other list into this list
	 * 
	 * @param list - list to clone
	 **************************************************************************/
	public void copyFrom(DocWorkFlowACLList list) {
		// Existing entries are discarded first. Copying a list onto itself would therefore leave
		// it empty.
		clear();

		ExtIterator iter = list.extendedIterator();
		iter.reset();
		while (iter.hasNext()) {
			// Every entry must be a DocWorkFlowACL, or the cast throws ClassCastException. Entries
			// are inserted sorted, whatever order the source used.
			insertSorted((DocWorkFlowACL)((DocWorkFlowACL)iter.next()).clone());
		}
	}

	/***************************************************************************
	 * Clone the given list
	 * 
	 * @return a clone of the given list
	 **************************************************************************/
	@Override
	public Object clone() {
		return new DocWorkFlowACLList(this);
	}

	/***************************************************************************
	 * Create a new acl object. Will be given a unique name.
	 * 
	 * @param sandbox - sandbox
	 * @param notUsed - not used parameter
	 * @return the new acl object
	 **************************************************************************/
	@Override
	public MutableNamedItem createItem(Sandbox sandbox, Object notUsed) {
		// The name is made unique within this list, starting from the localised "ACL" text.
		DocWorkFlowACL acl = new DocWorkFlowACL(makeUniqueName(bundle.getString("ACL")));

		// Get initial default permissions
		AccessControlList defAcl = Client.getDefaultAcl(sandbox, "AccessCollabDocWFBundle");
		if (defAcl != null) {
			// The new ACL is cleared before the defaults are copied in, so only the default
			// permissions remain. Without a default ACL it keeps what its constructor gave it.
			acl.clear();
			acl.copyFrom(defAcl);
		}
		return acl;
	}

	/***************************************************************************
	 * Edit the acl
	 * 
	 * @param sandbox - sandbox
	 * @param item - the acl object to edit
	 * @param isLocked - not used
	 * @return true - edit confirmed, false otherwise
	 **************************************************************************/
	@Override
	public boolean storeItem(Sandbox sandbox, MutableNamedItem item, boolean isLocked) {
		DocWorkFlowACL acl = (DocWorkFlowACL)item;

		AccessControlManager manager = AccessControlManager.getInstance();
		manager.setHelpTopic("dlgPermissions");
		boolean hasperm = manager.editAcl(acl, bundle.getString("Work_Flow_Access"),// 
				false, false, 1, true, false, null, 22, this) == 1;
		return hasperm;
	}

	/***************************************************************************
	 * delete the given item after confirmation, clearing its references in
	 * the work flows and their nodes
	 * 
	 * @param sandbox - sandbox
	 * @param item - item to delete
	 * @return -1 if cancelled, otherwise the number of cleared references
	 **************************************************************************/
	@Override
	public int saveItem(Sandbox sandbox, MutableNamedItem item) {
		int ret = -1;
		int count = 0;

		int response = MessageDialog.showQuestion(new BundleString(bundle, "Confirm_Delete"),
				new BundleString(bundle, "Confirm_Delete_Title"), "dlgDocWorkFlowACLDelete"); //$NON-NLS-1$
		if (response == 0) {
			// From here on, 0 means confirmed with nothing cleared; -1 is kept only when the user
			// did not confirm.
			ret = 0; // no nodes reference this acl item
			ExtIterator iter = sandbox.getWorkFlows().extendedIterator();
			iter.reset();
			while (iter.hasNext()) {
				WorkFlowItem flowItem = (WorkFlowItem)iter.next();
                // check the form
                if (flowItem.getFormAcl() == item)
                {
                	flowItem.setFormAcl((FieldACL)null);
                	ret++;
                }
                
                // check the nodes
                ExtIterator iter2 = flowItem.getNodes().extendedIterator();
                iter2.reset();
                while (iter2.hasNext()) 
                {                	
                    WorkFlowNode node = (WorkFlowNode)iter2.next();
                    if (node.getAcl() == item) 
                    {
                    	node.setAcl((FieldACL)null);
                    	ret++;
                    }
                }
			}

		}
		// The item is not removed from this list here; only the references to it are cleared and
		// counted.
		return ret;
	}
}
