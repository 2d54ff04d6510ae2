/*
 * Holds the workflows of one named list plus a mode value, and passes lookups, id assignment,
 * sandbox checks, reference tests and localization on to each WorkFlowItem through the inherited
 * node iterator. Serialization appends a version int and the mode after the superclass data.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.NamedItemList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;

public class WorkFlowItemList extends NamedItemList implements Externalizable, ItemReferencer {
    public static final long serialVersionUID = -529037472686123457L;

    public WorkFlowItemList() {
    }

    public WorkFlowItemList(String name) {
	setName4(name);
    }

    public WorkFlowItemList(String name, int mode) {
	setName4(name);
	setMode(mode);
    }

    /**
     * Version 1 marks that the mode follows; readExternal reads the mode only when the version is
     * positive, so a 0 would leave it unchanged.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
	super.writeExternal(out);
	out.writeInt(1);
	out.writeInt(mode);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	super.readExternal(in);
	if (in.readInt() > 0)
	    mode = in.readInt();
    }

    public int getMode() {
	return mode;
    }

    public void setMode(int mode) {
	this.mode = mode;
    }

    /**
     * Resets the iterator first so each call scans from the first item; returns the first id match
     * or null.
     */
    @Override
    public WorkFlowItem findByInternalId(long id) {
	ExtIterator itr = nodeIterator();
	itr.reset();
	while (itr.hasNext()) {
	    WorkFlowItem wf = (WorkFlowItem)(itr.next());
	    if (wf.getInternalId() == id)
		return wf;
	}
	return null;
    }

    /**
     * Gives every item with a negative id, such as the -1 set by new WorkFlowItem constructors, a
     * fresh id from Client.newInternalId.
     */
    public void assignMissingIds() {
	ExtIterator itr = nodeIterator();
	itr.reset();
	while (itr.hasNext()) {
	    WorkFlowItem wf = (WorkFlowItem)(itr.next());
	    if (wf.getInternalId() < 0)
		wf.setInternalId(Client.newInternalId());
	}
    }

    public boolean pruneItems(Sandbox sb, HashSet nsb) {
	return pruneItems(sb,mode,nsb);
    }

    /**
     * Removes items whose checkReferences returns false through the iterator so the scan can go
     * on; the two-argument form passes the list's own mode.
     */
    public boolean pruneItems(Sandbox sb, int mode, HashSet nsb) {
	ExtIterator itr = nodeIterator();
	itr.reset();
	while (itr.hasNext()) {
	    WorkFlowItem wf = (WorkFlowItem)(itr.next());
	    if (!wf.checkReferences(sb,mode,nsb)) {
		itr.remove();
	    }
	}
	return true;
    }

    public boolean referencesItem(Object nsObject) {
	ExtIterator itr = nodeIterator();
	itr.reset();
	while (itr.hasNext()) {
	    WorkFlowItem wf = (WorkFlowItem)(itr.next());
	    if (wf.referencesItem(nsObject))
		return true;
	}
	return false;
    }

    @Override
    public String getNameKey() {
        return null;
    }

    /**
     * Each workflow adds its own name under key + ".Name" and then its nodes' names, all built
     * from the same key prefix.
     */
    public void getLocalizableItems(Object nsObject, long nsObjectId, String key, List<LocalizableItem> localizableData) {
        ExtIterator itr = nodeIterator();
        itr.reset();
        while (itr.hasNext()) {
            WorkFlowItem wf = (WorkFlowItem) itr.next();
            localizableData.add(new LocalizableItem(wf, this, nsObjectId, key + ".Name", wf.getLocalizedName(), true));
            wf.getLocalizableItems(wf, nsObjectId, key, localizableData);
        }
    }

    /**
     * Mode passed by the two-argument pruneItems and written after the version int.
     */
    public int mode;
}
