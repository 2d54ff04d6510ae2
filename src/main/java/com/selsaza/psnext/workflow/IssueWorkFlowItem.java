package com.selsaza.psnext.workflow;

import com.selsaza.psnext.framework.Sandbox;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.HashSet;

/******************************************************************************/
/**
 * Implements the item node for an issue
 * 
 ******************************************************************************/
public class IssueWorkFlowItem extends WorkFlowItem implements Externalizable, Cloneable {

	/***************************************************************************
	 * Serial version UID
	 **************************************************************************/
	public static final long serialVersionUID = 2956424654321899627L;

	/***************************************************************************
	 * Create an new, but un-initialized item node
	 **************************************************************************/
	public IssueWorkFlowItem() {
	}

	/***************************************************************************
	 * Copy constructor
	 * 
	 * @param item - item to copy data from
	 **************************************************************************/
	public IssueWorkFlowItem(IssueWorkFlowItem item) {
		// All state copying is done by WorkFlowItem; this class adds no fields.
		super(item);
	}

	/***************************************************************************
	 * Copy constructor
	 * 
	 * @param item - item to copy data from
	 * @param map - object mapper used for cloning WorkFlow Items
	 **************************************************************************/
	public IssueWorkFlowItem(IssueWorkFlowItem item, HashMap map) {
		// The map is handed to the base class so shared objects are cloned once and the clones
		// keep referring to each other.
		super(item, map);
	}

	/***************************************************************************
	 * @return type of item
	 **************************************************************************/
	@Override
	public int getKind() {
		// Kind code for issue workflow items. Document items use 22, so the two codes must stay
		// distinct.
		return 17;
	}

	/***************************************************************************
	 * Clone method
	 * 
	 * @return newly allocated clone of this item
	 **************************************************************************/
	@Override
	public Object clone() {
		// Builds a new IssueWorkFlowItem, so the clone keeps the subclass type.
		return new IssueWorkFlowItem(this);
	}

	/***************************************************************************
	 * Clone method using the given object mapper
	 * 
	 * @param map - object mapper used for cloning WorkFlow Items
	 * @return newly allocated clone of this item
	 **************************************************************************/
	@Override
	public Object cloneWithMap(HashMap map) {
		return new IssueWorkFlowItem(this, map);
	}

	/***************************************************************************
	 * Write state information.
	 * 
	 * @param out - descriptor to write to
	 * @throws IOException io error 
	 **************************************************************************/
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// Written after the base data; readExternal must read it in the same position.
		out.writeInt(0); // version
	}

	/***************************************************************************
	 * Load serialized values
	 * 
	 * @param in - stream to load from
	 * @throws IOException io error 
	 * @throws ClassNotFoundException class was not found
	 **************************************************************************/
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// The version int is read and ignored, but must be consumed so the stream stays aligned
		// for later objects.
		in.readInt(); // version
	}

	/***************************************************************************
	 * Check the references of this object.
	 * 
	 * @param sandbox - the sandbox 
	 * @param cleaned - passed on to the base class
	 * @param errorSrc - passed on to the base class
	 * @return true if data is valid, false otherwise
	 **************************************************************************/
	@Override
	public boolean checkReferences(Sandbox sandbox, int cleaned, HashSet errorSrc) {
		// No checks of its own; the result is exactly the base class result.
		boolean retVal = super.checkReferences(sandbox, cleaned, errorSrc);
		return retVal;
	}
}
