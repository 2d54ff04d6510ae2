/*
 * Keeps the editable, name-sorted list of field access control lists: copies clone every item, new
 * items start from the client's default field ACL, editing goes through the permissions dialog,
 * and saveItem detaches fields that reference an item. Serialization adds only a version number in
 * front of the base list's data.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.util.EditableNamedItemList;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.NamedItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

public class FieldACLList extends EditableNamedItemList {

    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("fieldengine.FieldACLList");


	public static final long serialVersionUID = 1L;


//===========
// variables
//===========


//==============
// constructors
//==============
    /**
     * Default constructor.
     */
    public FieldACLList() {
    }

	/**
	 * @param other the list to copy
	 */
	public FieldACLList(FieldACLList other) {
		this.copyFrom(other);
	}

	public void copyFrom(FieldACLList other) {
		// Clearing first makes a copy replace the current contents rather than merge into them.
		clear();
		ExtIterator<FieldACL> iter = other.extendedIterator();
		iter.reset();
		while (iter.hasNext()) {
			FieldACL acl = iter.next();
			// Each item is cloned so the two lists never share FieldACL instances, and
			// insertSorted keeps the copy in name order.
			FieldACL clone = (FieldACL) acl.clone();
			insertSorted((NamedItem) clone);
		}
	}

	@Override
	public Object clone() {
		return new FieldACLList(this);
	}

//===========
// serialization
//===========

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
        // write 4-byte version number
        out.writeInt(0);
        super.writeExternal(out);
	}

	@Override
	public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        // The version number is read and discarded, since version 0 is the only one written.
        in.readInt();

        super.readExternal(in);
	}


//========
// loading and saving
//========

	/**
	 * Load name items from database.
	 * @param db database from which name items are to be loaded.
	 * @param sdata SessionData used for finding the ids.
	 * @throws ExtException if loading fails.
	 */
	public void loadFrom(Database db, SessionData sdata)
			throws ExtException {
        // Loading consists only of assigning internal ids from the database through the session
        // data.
        setInternalIds(db, sdata);
	}

    /**
     * Finds the given ACL in list.
     * @param acl the ACL
     * @return returns matched ACL
     */
    public FieldACL find(FieldACL acl) {
    	ExtIterator<FieldACL> iter = extendedIterator();
    	iter.reset();
    	while (iter.hasNext()) {
    		FieldACL o = iter.next();
    		// FieldACL.equals first compares localized names, then the base list contents, so a
    		// match needs both the same name and the same entries.
    		if (o.equals(acl)) {
    			return o;
    		}
    	}
    	return null;

    }

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.util.EditableNamedItemList#createItem(com.selsaza.psnext.framework.Sandbox, java.lang.Object)
	 */
	public MutableNamedItem createItem(Sandbox sb, Object context) {
		// makeUniqueName gives the new item a name derived from the bundle's default that does not
		// clash with existing items.
		FieldACL acl = new FieldACL(makeUniqueName(resourceBundle.getString("DefaultACLName")));
		AccessControlList defaultACL =
			Client.getAccessControlList(sb, "AccessFieldBundle");
		if (defaultACL != null) {
			acl.clear();
			// The static type of defaultACL picks the copyFrom overload taking an
			// AccessControlList, not FieldACL.copyFrom, which would also replace the name.
			acl.copyFrom(defaultACL);
		}
		return acl;
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.util.EditableNamedItemList#storeItem(com.selsaza.psnext.framework.Sandbox, com.selsaza.psnext.util.MutableNamedItem, boolean)
	 */
	public boolean storeItem(Sandbox sb, MutableNamedItem item, boolean isNew) {
		FieldACL acl = (FieldACL)item;

		AccessControlManager aclMgr = AccessControlManager.getInstance();
		aclMgr.setDialogId("dlgPermissions");
		int result = aclMgr.editPermissions(
			acl, resourceBundle.getString("ACLDlgTitle"), isNew,
			false, 1, true, false, null, -1, this);
		// Only a dialog result of 1 counts as accepted; any other result makes storeItem return
		// false.
		return result == 1;
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.util.EditableNamedItemList#saveItem(com.selsaza.psnext.framework.Sandbox, com.selsaza.psnext.util.MutableNamedItem)
	 */
	public int saveItem(Sandbox sb, MutableNamedItem item) {
		LinkedNodeList<DefaultField> refs = new LinkedNodeList<DefaultField>();

		ExtIterator<FieldListProvider> iter = sb.fieldListProviderIterator();
		iter.reset();
		while (iter.hasNext()) {
			FieldListProvider provider = (FieldListProvider) iter.next();
			ExtIterator<DefaultField> iter2 = provider.fieldIterator();
			iter2.reset();
			while (iter2.hasNext()) {
				DefaultField field = (DefaultField) iter2.next();
				// The match is by identity, so only fields holding this exact instance are
				// collected.
				if (field.getFieldACL() == item) {
					refs.add(field);
				}
			}
		}

		if (!refs.isEmpty()) {
			// Any answer other than 0 returns -1 before any field is changed.
			if (MessageDialog.showConfirm(
					resourceBundle,
					"ConfirmDelete",
					new Object[] {item, new Integer(refs.size())})
					 != 0) {
				return -1;
			}
		}

		int count = 0;
		// Each referencing field loses its ACL, and the number of fields changed is returned; with
		// no references this returns 0 without asking.
		for (DefaultField field : refs) {
			field.setFieldACL((FieldACL) null);
			count++;
		}
		return count;
	}

}
