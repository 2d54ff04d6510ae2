/*
 * Holds a set of selected long ids as a user option item. addId refuses to grow the set past 30
 * entries, and every mutator calls setChanged. getSelectedIds hands out a copy. The stream format
 * is a leading int 0 followed by the set object.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

public class TimesheetPersistentOptionData extends UserOptionItem implements Externalizable {
	public static final long serialVersionUID = -8800067655555122249L;
	private HashSet<Long> selectedIds;

	public TimesheetPersistentOptionData() {
		super();
		selectedIds = new HashSet<Long>();
	}

	@Override
    public void writeExternal(ObjectOutput o) throws IOException {
		// readExternal reads this int back and ignores it, so the two methods must keep the same
		// order.
		o.writeInt(0);
		o.writeObject(selectedIds);
	}

	@Override
	public void readExternal(ObjectInput i) throws IOException, ClassNotFoundException {
		i.readInt();
		selectedIds = (HashSet<Long>)i.readObject();
	}

	/**
	 * @param selectedIds the selectedIds to set
	 */
	public void setSelectedIds(HashSet<Long> selectedIds) {
		// Keeps the caller's set itself, so later changes the caller makes to that set show here.
		this.selectedIds = selectedIds;
	}

	@Override
	public UserOptionsDialogPlugin getDialogPlugin() {
		return null;
	}


	/**
	 * @return a copy of the selectedIds
	 */
	@SuppressWarnings("unchecked")
    public Set<Long> getSelectedIds() {
		return (HashSet<Long>) selectedIds.clone();
	}

	public void removeIds(Set<?> ids) {
		selectedIds.removeAll(ids);
		// setChanged runs even when none of the ids were present.
		setChanged();
	}

	/**
	 * Adds an id unless 30 ids are already selected.
	 *
	 * @return whether the id was added
	 */
	public boolean addId(long id) {
		// With 29 ids a new id is added and true is returned; with 30 the set is left unchanged
		// and false is returned. An id already present still returns true when the size is under
		// 30.
		if(selectedIds.size() < 30){
			selectedIds.add(new Long(id));
			setChanged();
			return true;
		} else {
			return false;
		}
	}

	public boolean containsId(long id) {
		return selectedIds.contains(new Long(id));
	}

	public void removeId(long id) {
		// setChanged runs even if the id was absent.
		selectedIds.remove(new Long(id));
		setChanged();
	}

	public boolean isApplicable(FieldSandbox sandbox) {
		return true;
	}


}
