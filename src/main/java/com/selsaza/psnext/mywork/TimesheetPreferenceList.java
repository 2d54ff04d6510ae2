/*
 * A preference list of TimesheetPreference items for one list type, whose sandbox is transient and
 * set through setSandbox. createDefaultItem builds a preference from the user's timesheet options
 * when the list is empty: list type 1 uses the user's options or new options built with 1, while
 * other types use the default options only if present. In every other case it falls back to the
 * parent's default item. The stream format is a leading int 0, then the parent state, then
 * listType.
 */
package com.selsaza.psnext.mywork;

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

public class TimesheetPreferenceList extends ActiveItemPreferenceList {

	/* Localized strings of this list */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("mywork.TimesheetPreferenceList");

    public static final long serialVersionUID = -3744441320973020791L;


	/**
	 * Required by externalizable.
	 */
	public TimesheetPreferenceList() {
		super();
	}


	public TimesheetPreferenceList(int listType, Sandbox sandbox) {
		// The list's display name comes from the bundle key "Timesheet".
		super(resourceBundle.getString("Timesheet"));
		this.sandbox = sandbox;
		this.listType = listType;
	}

	public TimesheetPreferenceList(TimesheetPreferenceList other, Criteria preference, boolean clone) {
		super(other,preference,clone);
		sandbox = other.sandbox;
		listType = other.listType;
	}

	/**
	 * @param preference
	 * @param clone
	 * @return
	 */
	@Override
	public PreferenceList copyFiltered(Criteria preference,boolean clone) {
		// The copy carries over this list's sandbox and list type.
		return new TimesheetPreferenceList(this,preference,clone);
	}


	@Override
	public void setName(String name) {
		super.setName(name);
	}

    @Override
    public String getItemListKey(UserOptionsMasterDialog dialog,UserOptionsTreeNode node) {
    	return "dlgOptions.cmpMyWork.modTimesheet.ItemList";
    }


	@Override
	public void writeExternal(ObjectOutput o) throws IOException {
		// readExternal reads this int and discards it.
		o.writeInt(0);

		super.writeExternal(o);

		o.writeInt(listType);
	}



	@Override
	public void readExternal(ObjectInput i) throws IOException, ClassNotFoundException {
		i.readInt();

		super.readExternal(i);

		// After the parent state is read, the name is replaced with the bundle string for
		// "Timesheet1".
		setName(resourceBundle.getString("Timesheet1"));
		// listType is last, matching its position in writeExternal.
		listType = i.readInt();

	}





	@Override
	public void setSandbox(Sandbox sandbox) {
		// The field is set before the parent call, so it is already in place while the parent
		// handles the new sandbox.
		this.sandbox = sandbox;

		super.setSandbox(sandbox);
	}

	@Override
	public PreferenceItem createItem() {
		// New items get a unique name based on the "Item" string and carry this list's type.
		return new TimesheetPreference(listType, makeUniqueName(resourceBundle.getString("Item")));
	}


	@Override
	public PreferenceItem createDefaultItem() {
		// Runs only with user info and an empty list; for example, a list that already holds one
		// item goes straight to the parent's default.
		if (sandbox.getUserInfo() != null && this.getItemCount() == 0){
            TimesheetUserOptions timesheetOptions = null;

            // A null return encodes the default localized preferences;
            // get it. If no localized default, use the hard-wired
            // defaults.
            if (listType == 1) {
                if (sandbox.getUserInfo().getTimesheetOptions() != null) {
                    timesheetOptions = sandbox.getUserInfo().getTimesheetOptions().get();
                } else {
                    // Only list type 1 has this fallback. For other types missing options leave
                    // timesheetOptions null, and the parent's default is used.
                    timesheetOptions = new TimesheetUserOptions(1);
                }
            } else {
                if (sandbox.getUserInfo().getDefaultTimesheetOptions() != null) {
                    timesheetOptions = sandbox.getUserInfo().getDefaultTimesheetOptions().get();
                }
            }

            if (timesheetOptions != null) {
                TimesheetPreference i = new TimesheetPreference(timesheetOptions);
                i.setName(resourceBundle.getString("Item"));
                addItem(i);
                // The new item becomes active only when no item is active yet.
                if (getActiveItem() == null) {
                    setActiveItem(i);
                }
                return i;
            }
        }

		return super.createDefaultItem();
	}





	@Override
	public boolean insertItem(PreferenceItem item) {
		// Opens the master options dialog at the node for the item and always reports true.
		UserOptionsMasterDialog d = new UserOptionsMasterDialog();

		d.selectNodeByItem(item);
		d.restoreWindowState();
		return true;
	}


	public void openPrimaryDialog() {
		// List type 1 posts message 129 and other types post 128; openSecondaryDialog posts the
		// same messages.
		if (listType == 1) {
			sandbox.getMessageBus().post(this, 129);
		} else {
			sandbox.getMessageBus().post(this, 128);
		}
	}


	public void openSecondaryDialog() {
		if (listType == 1) {
			sandbox.getMessageBus().post(this, 129);
		} else {
			sandbox.getMessageBus().post(this, 128);
		}
	}



	/**
	 * Transient, so after deserialization it stays null until setSandbox sets it.
	 */
	private transient Sandbox sandbox;

	/**
	 * Compared with 1 to choose the options source and the message posted; written after the
	 * parent state.
	 */
	public int listType;

    /** Lets the panels showing this list reload from its active item. */
    @Override
    public void refresh() {
        refreshView();
    }
}
