/*
 * Holds one XML field description: a name and format, an optional alternate name and format, a
 * position, and active, sortable and multi-valued flags. The convenience constructors all pass
 * their defaults to the eight-argument one. The class writes itself to streams through
 * Externalizable with a leading version number, and its clone and copy constructor go through
 * copyFrom. Equality and hash code use the name alone.
 */
package com.selsaza.psnext.importexport;

import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/***
 * @exclude
 */
public class XMLFieldItem implements Externalizable, Cloner {

	private String name;
	private FieldFormat format;
	private String altName;
	private FieldFormat altFormat;
	private int position;
	private boolean active;
	private boolean sortable;
	private boolean multiValued;

	public static final long serialVersionUID = -15432177555577771L;
	
	public XMLFieldItem(String label) {
		// Defaults shared by the short constructors are no format, no alternate name or format,
		// position 0, active and sortable true, and multi-valued false.
		this(label, null, null, null, 0, true, true, false);
	}
	
	public XMLFieldItem(String label, String altLabel) {
		this(label, null, altLabel, null, 0, true, true, false);
	}
	
	public XMLFieldItem(String label, FieldFormat format) {
		this(label, format, null, null, 0, true, true, false);
	}
	
	public XMLFieldItem(String label, int position) {
		this(label, null, null, null, position, true, true, false);
	}
	
	public XMLFieldItem(String label, FieldFormat format, int position) {
		this(label, format, null, null, position, true, true, false);
	}
	
	public XMLFieldItem(String label, boolean active, boolean sortable) {
		this(label, null, null, null, 0, active, sortable, false);
	}
	
	public XMLFieldItem(String label, FieldFormat format, int position, boolean active, boolean sortable) {
		this(label, format, null, null, position, active, sortable, false);
	}

	/**
	 * Every other value constructor ends here, so a new field must be set in this constructor.
	 */
	public XMLFieldItem(String label, FieldFormat format, String altLabel, FieldFormat altFormat, int position, boolean active, boolean sortable, boolean multiValued) {
		this.name = label;
		this.format = format;
		this.altName = altLabel;
		this.altFormat = altFormat;
		this.position = position;
		this.active = active;
		this.sortable = sortable;
		this.multiValued = multiValued;
	}
	
	/**
	 * The copy gets the same FieldFormat references as the source, not new objects.
	 */
	public XMLFieldItem(XMLFieldItem other) {
		copyFrom(other);
	}
	
	/**
	 * Externalizable needs this public no-argument constructor; readExternal then overwrites every
	 * field.
	 */
	public XMLFieldItem() {
		this("");
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version number is read and discarded. The reads after it must keep the exact order
		// used by writeExternal.
		in.readInt();
		
		this.name = (String)in.readObject();
		this.format = (FieldFormat)in.readObject();
		this.altName = (String)in.readObject();
		this.altFormat = (FieldFormat)in.readObject();
		this.position = in.readInt();
		this.active = in.readBoolean();
		this.sortable = in.readBoolean();
		this.multiValued = in.readBoolean();
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Version 0 is written first so the stream layout can carry a version, though readExternal
		// does not check it yet.
		int version = 0;
		
		out.writeInt(version);
		
		out.writeObject(this.name);
		out.writeObject(this.format);
		out.writeObject(this.altName);
		out.writeObject(this.altFormat);
		out.writeInt(this.position);
		out.writeBoolean(this.active);
		out.writeBoolean(this.sortable);
		out.writeBoolean(this.multiValued);
	}
	
	@Override
	public String toString() {
		return name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public FieldFormat getFormat() {
		return format;
	}

	public void setFormat(FieldFormat format) {
		this.format = format;
	}

	public String getAltName() {
		return altName;
	}

	public FieldFormat getAltFormat() {
		return altFormat;
	}

	public void setAltFormat(FieldFormat format) {
		this.altFormat = format;
	}

	public int getPosition() {
		return position;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isSortable() {
		return sortable;
	}

	public boolean isMultiValued() {
		return multiValued;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality looks only at the name, so items differing in format or position compare equal;
		// hashCode is likewise based on the name alone.
		if (obj instanceof XMLFieldItem) {
			XMLFieldItem other = (XMLFieldItem)obj;
			return Util.areEqual(name, other.name);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// A null name hashes to 0. Like equals, the hash uses only the name.
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public Object clone() {
		// Builds the clone with the copy constructor instead of Object.clone, so no
		// CloneNotSupportedException can be thrown.
		return new XMLFieldItem(this);
	}

	/**
	 * Overwrites all eight fields. The format objects end up shared with the other item, so
	 * changing one in place affects both items.
	 */
	public void copyFrom(XMLFieldItem other) {
		name = other.name;
		format = other.format;
		altName = other.altName;
		altFormat = other.altFormat;
		position = other.position;
		active = other.active;
		sortable = other.sortable;
		multiValued = other.multiValued;
	}
}
