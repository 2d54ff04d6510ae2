/*
 * Named-item list of fiscal periods that writes a version int after the superclass's serialized
 * data.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.NamedItemList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A list of fiscal periods.
 */
public class FiscalPeriodList extends NamedItemList implements Externalizable {

	public static final long serialVersionUID = 4297054806197867844L;

	/** Writes the object. */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The version follows the superclass data here, so readExternal must read the superclass
		// data first and then the int.
		super.writeExternal(out);
		int version = 0;
		out.writeInt(version);
	}

	/** Reads the object. */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

		super.readExternal(in);
		in.readInt();
	}
	
}
