/*
 * Acts as the field data provider for My Work task fields. Its field list is the sandbox's My Work
 * task field list, and its text form is the "My_Work_Tasks" string from its own bundle. It has no
 * summary iterator, reports an internal id of -1 and is not undoable. Externalization writes and
 * reads nothing, so no state is carried across serialization.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

public class MyWorkTaskFieldProvider implements FieldDataProvider, Externalizable {

	public static ResourceBundle taskFieldBundle =
		ExtResourceBundle.forBaseName("mywork.MyWorkTaskFieldProvider");

	public static final long serialVersionUID = -9165498222566722207L;

	private UserDataBlock userDataBlock;

	@Override
	public boolean isUndoable() {
		return false;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The name comes from the bundle on every call, so it follows that bundle's locale.
		return taskFieldBundle.getString("My_Work_Tasks");
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
	}

	/**
	 * Reads nothing, so an instance restored this way has a null user data block.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
	}

	/**
	 * @see com.selsaza.psnext.fieldengine.FieldDataProvider#getFieldDataProviderId()
	 */
	@Override
	public int getFieldDataProviderId() {
		return 16;
	}

	/**
	 * @see com.selsaza.psnext.fieldengine.FieldDataProvider#getInternalId()
	 */
	@Override
	public long getInternalId() {
		return -1;
	}


	/**
	 * @see com.selsaza.psnext.fieldengine.FieldDataProvider#getFieldListProvider(FieldSandbox)
	 */
	@Override
	public FieldListProvider getFieldListProvider(FieldSandbox fieldSandbox) {
		// The cast means the field sandbox passed in must be a Sandbox.
		return ((Sandbox)fieldSandbox).getMyWorkTaskFields();
	}

	/**
	 * @see com.selsaza.psnext.fieldengine.FieldDataProvider#getSummaryIterator()
	 */
	@Override
	public ExtIterator getSummaryIterator() {
		return null;
	}

	/**
	 * @see com.selsaza.psnext.fieldengine.FieldDataProvider#getUserDataBlock()
	 */
	@Override
	public UserDataBlock getUserDataBlock() {
		// Returns the private field as it stands; it is null unless something assigns it.
		return this.userDataBlock;
	}
}
