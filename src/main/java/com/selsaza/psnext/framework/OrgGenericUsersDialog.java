package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Frame;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Dialog used to display organization generic users.
 *
 * @see GetMembersDialog
 */
public class OrgGenericUsersDialog extends GetMembersDialog
{
	private AccessControlList accessItems = new AccessControlList();

	/**
	 * Creates a new instance of {@code OrgGenericUsersDialog}.
	 *
	 * @param parent Parent frame component
	 * @param title  Dialog title
	 * @param modal  Modality flag
	 */
	public OrgGenericUsersDialog( Frame parent, String title, boolean modal)
	{
	   super(parent, title, modal);
	}
	/**
	 * Returns an access control list of object users selected by the
	 * user.
	 * @return AccessControlList
	 */
	public AccessControlList getAccessItems() {
	   return accessItems;
	}

	/**
	 * Builds the tree node holding the generic users.
	 *
	 * @return The generic users node
	 */
	@Override
	public MutableTreeNode getFieldData()
	{
		DefaultMutableTreeNode root = new DefaultMutableTreeNode( bundle.getString("Org_Generic_Users_Node"));
		ExtIterator iter = new CriteriaExtIterator(Util.getClientContext().getFieldListProvider(7).getFields(),
                         new AddAccessDialog.UserProviderFilter(7, 512, true));
		iter.reset();

		while (iter.hasNext()) {
         root.add(new DefaultMutableTreeNode(iter.next()));
      }
		return (root);
	}

	/**
	 * Always returns false.
	 * @return false
	 */
	@Override
	public boolean isSelectableObject(Object obj)
	{
		return false;
	}

	/**
	 * Listener for tree selection events. Enables the OK button if the selected
	 * node holds a <code>Field</code> object instance.
	 *
	 * @param evt Tree selection event
	 */
	@Override
	public void onTreeSelectionChanged(TreeSelectionEvent evt)
	{
		boolean enableOk = false;
		TreePath[] selected_array = getMembersTree().getSelectionPaths();
		if ( selected_array != null && getMembersTree().isVisible(selected_array[0]) )
		{
			Object selected = ((DefaultMutableTreeNode) getMembersTree().getLastSelectedPathComponent()). getUserObject();
			if ( selected instanceof Field)
			{
				enableOk = true;
			}
		}
		getOkButton().setEnabled(enableOk);
	}

	/**
	 * Handles the process result performed in
	 * <code>GetMembersDialog.processResult()</code> method.  Each selected
	 * <code>Field</code> is added to the access item list unless already present.
	 *
	 * @param stackResult not used here
	 * @see GetMembersDialog#processResult()
	 */
	@Override
	public void handleResult(int stackResult)
	{
		TreePath[] selected_array = getMembersTree().getSelectionPaths();
		if (selected_array == null)
		{
			MessageDialog.showMessage2(bundle.getString("Must_select_a_member"), 0);
			return;
		}
		for (int i = 0; i < selected_array.length; i++)
		{
			if ( ((DefaultMutableTreeNode)selected_array[i].getLastPathComponent()).getUserObject() instanceof Field )
			{
				Field f = (Field)((DefaultMutableTreeNode)selected_array[i].getLastPathComponent()).getUserObject();
				AccessItem a = new AccessItem (f);
				if (!accessItems.contains(a))
		  	 		accessItems.insertSorted(a);
			}
		}
	}
}
