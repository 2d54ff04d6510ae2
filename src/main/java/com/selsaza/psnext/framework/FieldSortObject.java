/*
 * Holds one sort entry: a field, a direction and a grouped flag. writeExternal always writes
 * format version 3, while readExternal also accepts versions 1 and 2, which stored a provider id
 * and short name; from those it builds a placeholder DummyField that resolve later swaps for a
 * real field from the Sandbox. getComparator caches a comparator built from the field and
 * direction, and setField, setDirection, copyFrom and resolve reset that cache.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldComparator;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An entry in a FieldSortObjectList.  
 * @see {@link FieldSortObjectList}
 */
public class FieldSortObject implements Externalizable, Cloneable {

	public static final long serialVersionUID = -8800067653535122349L;
	/**
	 * 0 means ascending; getComparator treats every other value as descending.
	 */
	public int direction = 0;
	public boolean grouped = false;
	public Field field;
	/**
	 * Not serialized, so after readExternal it is null and getComparator rebuilds it on first use.
	 */
	private transient FieldComparator comparator;


	public FieldSortObject() {
	}

	public FieldSortObject(Field f) {
		this.field = f;
	}

	public FieldSortObject(Field f, int dir, boolean grouped) {
		this.field = f;
		this.direction = dir;
		this.grouped = grouped;
	}

	public void copyFrom(FieldSortObject other) {
		this.field = other.field;
		this.direction = other.direction;
		this.grouped = other.grouped;
		this.comparator = null;
	}

	public FieldSortObject(FieldSortObject other) {
		copyFrom(other);
	}

	public Object clone() {
		return new FieldSortObject(this);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(3); // version
		out.writeObject(field != null ? field.getSerializableReference()
				: null);
		out.writeInt(direction);
		out.writeBoolean(grouped);
	}


	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int version = in.readInt();
		// Older streams hold a provider id and short name in place of a field object.
		if (version <= 2) {
			int providerId = in.readInt();
			String shortName2 = (String) in.readObject();
			// placeholder field, resolved later by id or by name
			field = new DummyField.WithName(-37092548, providerId,
					shortName2);
		} else {
			field = (Field) in.readObject();
		}
		direction = in.readInt();

		// Version 1 streams have no grouped flag, so the field keeps its default false.
		if (version > 1) {
			grouped = in.readBoolean();
		}
	}

	/**
	 * (Re)resolve the field path in the selected field
	 */
	public boolean resolve(com.selsaza.psnext.framework.Sandbox context,
			int mode) {
		comparator = null;
		Field selectedField = null;
		if (field != null) {
			// This is the provider id that readExternal gives its placeholder fields.
			if (field.getProviderId() == -37092548) {
				if (context.getResolveMode() == ResolveMode.BY_ID) {
					selectedField = context.getFieldById(mode, field
							.getFieldId());
				} else if (context.getResolveMode() == ResolveMode.BY_NAME) {
					selectedField = context.getFieldByName(mode, field
							.getName());
				}
			} else {
				selectedField = (Field) field.resolveSelf(context);
			}
			if (selectedField != null) {
				field = selectedField;
			} else {
				// Unless the mode is DROP, the unresolved field is kept and true keeps the entry
				// in its list. Under DROP the field is nulled and false is returned.
				if (context.getUnresolvableMode() != UnresolvableMode.DROP) {
					return true;
				}
				field = null;
			}
		}
		return field != null;
	}

	public String getFieldName() {
		return field.getName();
	}

	public int getFieldId() {
		return field.getFieldId();
	}

	public int getDirection() {
		return direction;
	}

	public boolean getGrouped() {
		return grouped;
	}

	public void setGrouped(boolean g) {
		grouped = g;
	}

	public void setField(Field f) {
		field = f;
		comparator = null;
	}

	public void setDirection(int dir) {
		direction = dir;
		comparator = null;
	}

	public Field getField() {
		return field;
	}

	public FieldComparator getComparator() {
		if (comparator == null) {
			// For example, direction 1 gives ascending false.
			boolean ascending = (direction == 0);
			comparator = new FieldComparator(Util.getSandbox(),
					field, null, ascending);
		}
		return comparator;
	}
}
