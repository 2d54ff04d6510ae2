/*
 * Keeps the list of My Work task preference items and supplies their defaults. The sandbox is
 * transient, so after deserialization it stays null until isValid stores one, and
 * createDefaultItem, reset and refresh all need it. When the list is empty, the first default item
 * is built from the user's stored task options; otherwise the superclass default is used.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

public class MyWorkTaskPreferenceList extends ActiveItemPreferenceList {

	private transient Sandbox sandbox;

	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("mywork.MyWorkTaskPreferenceList");
	public static final long serialVersionUID = -3744441320973020791L;

	public MyWorkTaskPreferenceList(Sandbox sandbox) {
		super(resourceBundle.getString("My_Work_Tasks"));
		this.sandbox = sandbox;
	}

	public MyWorkTaskPreferenceList() {
		super();
	}

	public MyWorkTaskPreferenceList(MyWorkTaskPreferenceList source, Criteria criteria, boolean emptyFolders) {
		super(source, criteria, emptyFolders);
		// The transient sandbox is carried over to the filtered copy here.
		sandbox = source.sandbox;
	}

	@Override
	public PreferenceList copyFiltered(Criteria criteria, boolean emptyFolders) {
		return new MyWorkTaskPreferenceList(this, criteria, emptyFolders);
	}

	@Override
	public void setName(String name) {
		super.setName(name);
	}

	@Override
	public String getEditorTitle(UserOptionsMasterDialog dialog, UserOptionsTreeNode userOptionNode) {
		return "dlgOptions.cmpMyWork.modTasks.ItemList"; //$NON-NLS-1$
	}

	/** Create a default preference item */
	@Override
	public PreferenceItem createDefaultItem() {
		// Only an empty list whose user options and My Work options are both present takes this
		// path; a list that already has one item falls through to super.createDefaultItem.
		if ((getItemCount() == 0) && (sandbox.getUserOptions() != null) && (sandbox.getUserOptions().getMyWorkOptions() != null)) {
			TaskUserOptions myTasks = sandbox.getUserOptions().getMyWorkOptions().getTaskOptions();
			if (myTasks != null) {
				MyWorkTaskPreference item = new MyWorkTaskPreference(myTasks);
				item.setName(resourceBundle.getString("Item")); //$NON-NLS-1$

				addItem(item);
				// The new item becomes active only when no item is active yet.
				if (getActiveItem() == null) {
					setActiveItem(item);
				}
				return item;
			}							
		}
		return super.createDefaultItem();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeInt(0);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// The version int is read and ignored, so every version is read the same way.
		in.readInt();
		super.readExternal(in);
		// After reading, the name is set from the bundle key My_Work_Tasks1, replacing any name
		// read from the stream.
		setName(resourceBundle.getString("My_Work_Tasks1")); //$NON-NLS-1$
	}

	@Override
	public boolean isValid(Sandbox sandbox) {
		// The sandbox is stored before validation, which is how a deserialized list gets one back.
		this.sandbox = sandbox;
		return super.isValid(sandbox);
	}

	@Override
	public PreferenceItem createItem() {
		// getUniqueName is called with no base name to name the new item.
		return new MyWorkTaskPreference(getUniqueName((String)null));
	}

	@Override
	public boolean insertItem(PreferenceItem pref) {
		UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
		dialog.selectNodeByItem(pref);
		dialog.showDialog();
		// The result is true whatever happens in the dialog.
		return true;
	}

    @Override
    public void reset() {
        // reset and refresh post the same message, 130, on the sandbox message bus, with this list
        // as sender.
        sandbox.getMessageBus().sendMessage(this, 130);
    }
	@Override
	public void refresh() {
		sandbox.getMessageBus().sendMessage(this, 130);
	}
}
