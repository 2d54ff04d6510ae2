package com.selsaza.psnext.workflow;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.NamedItemList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;

/**
 * list of WorkFlow objects
 */
public class WorkFlowList extends NamedItemList implements Externalizable {
	public static final long serialVersionUID = -529037472686746797L;

	public WorkFlowList() {
	}
	
	public WorkFlowList(final String name) {
		super();
		setName4(name);
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// This trailing int must stay paired with the readInt in readExternal, or every later
		// field in the stream shifts.
		out.writeInt(0);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// Reads and discards the int written by writeExternal; it must be consumed to keep the
		// stream aligned.
		in.readInt();
	}
	
	/**
	 * find a WorkFlow in this list with the given internal number
	 * @param nInternal the internal number to match
	 * @return the matching WorkFlow object, if any, or null
	 */
	@Override
	public WorkFlow findByInternalId(long nInternal) {
		ExtIterator iter = nodeIterator();
		iter.reset();
		while (iter.hasNext()) {
			WorkFlow workFlow = (WorkFlow)iter.next();
			// Returns the first match; a negative id (unassigned) never matches a real one.
			if (workFlow.getInternalId() == nInternal) {
				return workFlow;
			}
		}
		return null;
	}

	/**
	 * assign internal IDs to all elements in this list that don't already have them
	 */
	public void assignInternalIds() {
		ExtIterator iter = nodeIterator();
		iter.reset();
		while (iter.hasNext()) {
			WorkFlow workFlow = (WorkFlow)iter.next();
			// A negative id marks an element with no id yet; elements that already have one keep
			// it.
			if (workFlow.getInternalId() < 0) {
				workFlow.setInternalId(Client.newInternalId());
			}
		}
	}

	/**
	 * Drops every WorkFlow whose fields don't resolve against the sandbox and accredited set. It
	 * removes through the iterator while walking the list, and always returns true.
	 */
	public boolean prune(Sandbox sandbox, HashSet accreditedFieldsMap) {
		ExtIterator iter = nodeIterator();
		iter.reset();
		while (iter.hasNext()) {
			WorkFlow workFlow = (WorkFlow)iter.next();
			if (!workFlow.resolveFields(sandbox, accreditedFieldsMap)) {
				iter.remove();
			}
		}
		return true;
	}

}
