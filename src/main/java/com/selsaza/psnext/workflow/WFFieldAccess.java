package com.selsaza.psnext.workflow;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldACL;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *<p>
 *WFFieldAccess
 *</p>
 */
public class WFFieldAccess implements Externalizable, Cloneable {

	public static final long serialVersionUID = 1873116807010814444L;

	public WFFieldAccess() {
		this(null, null);
	}

	public WFFieldAccess(Field _field, FieldACL _fieldACL) {
		field = _field;
		acl = _fieldACL;
	}

	/**
	 * @see java.io.Externalizable#writeExternal(ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// A leading version int is written so the format can grow; readExternal reads and ignores
		// it.
		out.writeInt(0); //save version number for later update
		out.writeObject(field);
		out.writeObject(acl);
	}

	/**
	 * @see java.io.Externalizable#readExternal(ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		in.readInt(); //skip version number
		field = (Field) in.readObject();
		acl = (FieldACL) in.readObject();
	}

	/**
	 * Never equal to another object.
	 */
	public boolean equals(Object obj) {
		return this == obj;
	}

	/**
	 * The field.
	 */
	private Field field;

	/**
	 * The access control list of the field.
	 */
	private FieldACL acl;
}
