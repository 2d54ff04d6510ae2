package com.selsaza.psnext.workflow;

import com.selsaza.psnext.fieldengine.Field;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *<p>
 *WFFieldValue
 *</p>
 */
public class WFFieldValue implements Externalizable, Cloneable {

	public static final long serialVersionUID = 1L;

	public WFFieldValue() {
		this(null, null);
	}

	public WFFieldValue(Field field1, Field field2) {
		this.field = field1;
		this.otherField = field2;
	}

	/**
	 * @see java.io.Externalizable#writeExternal(ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Leading version int, read back and ignored by readExternal.
		out.writeInt(0); //save version number for later update
		out.writeObject(field);
		out.writeObject(otherField);
	}

	/**
	 * @see java.io.Externalizable#readExternal(ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		in.readInt(); //skip version number
		field = (Field) in.readObject();
		otherField = (Field) in.readObject();
	}

	/**
	 * Equal when both fields are the same instances.
	 */
	public boolean equals(Object obj) {

		if (obj instanceof WFFieldValue) {
			WFFieldValue kvd = (WFFieldValue) obj;
			return (field == kvd.field && otherField == kvd.otherField);
		}

		return false;
	}

	
	/**
	 * The field.
	 */
	private Field field;

	/**
	 * The other field.
	 */
	private Field otherField;
}
