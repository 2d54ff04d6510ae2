package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSetList;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.MenuBarPreference;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Contains common code for objects that are configured to grant access.
 */

public class BaseAccessItem 
implements ItemReferencer {
	public static final long serialVersionUID = -1;


	/**
	 * Returns true if the specified bit is set in the passed value.
	 */
	public static boolean hasBit(long theValue, int theBit) {
		long testBit = 1;
		testBit <<= theBit;
		// Bit 63 makes testBit negative, so "> 0" reports a set sign bit as clear; only bits 0 to
		// 62 read back as set. Java masks the shift count to six bits, so a bit index of 64 tests
		// bit 0.
		if ((theValue & testBit) > 0) {
			return true;
		}
		return false;
	}

	public long flags;
	
	/**
	 * Returns the flags.
	 * @return The flags.
	 */
	public long getFlags() {
		return flags;
	}


	/**
	 * Sets the flags.
	 * @param theFlags The flags to set.
	 */
	public void setFlags(long theFlags) {
		flags = theFlags;
	}

	public List fieldSetAccesses = null;


	/**
	 * Returns array list which contains elements of FieldSetAccess.<BR>
	 * Each element of this list contains:
	 * <LI>a fieldSet id and</LI>
	 * <LI> some flags</LI>
	 * 
	 * @return Returns the fieldSetAccesses.
	 */
	public List getFieldSetAccesses() {
		return fieldSetAccesses;
	}


	/**
	 * @param theFieldSetAccesses The fieldSetAccesses to set.
	 */
	public void setFieldSetAccesses(List theFieldSetAccesses) {
		fieldSetAccesses = theFieldSetAccesses;
	}

	public List fieldAccesses = null;


	/**
	 * Returns array list which contains elements of FieldAccess.<BR>
	 * Each element of this list contains:
	 * <LI>a classId,</LI>
	 * <LI> fieldID and</LI>
	 * <LI> some flags</LI>
	 * 
	 * @return Returns the fieldAccesses.
	 */
	public List getFieldAccesses() {
		return fieldAccesses;
	}


	/**
	 * @param theFieldAccesses The fieldAccesses to set.
	 */
	public void setFieldAccesses(List theFieldAccesses) {
		fieldAccesses = theFieldAccesses;
	}

	/**
	 *  Contains a reference to the menu bar preference for this access item.
	 */
	public MenuBarPreference menuBarPreference = null;


	/**
	 * Merges the field and field set accesses of the given item into this one.
	 */
	public void merge(BaseAccessItem theAccess) {
		// Entries with the same class and field id are combined by OR-ing their editable and
		// visible flags; unmatched entries are appended as copies, so this item never shares
		// FieldAccess objects with the source. The source's flags and menu bar preference are left
		// untouched.
		if ((theAccess.getFieldAccesses() != null) && ! theAccess.getFieldAccesses().isEmpty()) {
			if (fieldAccesses == null) {
				fieldAccesses = new ArrayList(theAccess.getFieldAccesses().size());
			}
			FieldAccess temp = null;
			for (Iterator iter = theAccess.getFieldAccesses().iterator(); iter.hasNext();) {
				FieldAccess element = (FieldAccess)iter.next();
				temp = findMatchingFieldAccess(element, fieldAccesses);
				if (temp != null) {
					temp.merge(element);
				}
				else {
					fieldAccesses.add(new FieldAccess(element));
				}
			}
		}
		// Field set accesses are matched by internal id only, and their inherited and locked flags
		// are OR-ed, so merging can add rights but never remove them.
		if ((theAccess.getFieldSetAccesses() != null) && ! theAccess.getFieldSetAccesses().isEmpty()) {
			if (fieldSetAccesses == null) {
				fieldSetAccesses = new ArrayList(theAccess.getFieldSetAccesses().size());
			}
			FieldSetAccess temp = null;
			for (Iterator iter = theAccess.getFieldSetAccesses().iterator(); iter.hasNext();) {
				FieldSetAccess element = (FieldSetAccess)iter.next();
				temp = findMatchingFieldSetAccess(element, fieldSetAccesses);
				if (temp != null) {
					temp.merge(element);
				}
				else {
					fieldSetAccesses.add(new FieldSetAccess(element));
				}
			}
		}
	}

	/**
	 * Returns a copy of the string in which, for each marked object whose flag
	 * is set, the character at its position is replaced by its upper-cased accelerator.
	 */
	public String capitalizeMarked(String theOrigStr, Hashtable theMarkedArray) {
		// Each marked object's sequence must be a valid index into theOrigStr, or setCharAt
		// throws. Marked objects whose right is not set leave that character as it is.
		StringBuffer temp = new StringBuffer(theOrigStr.toString());
		for (Enumeration enumeration = theMarkedArray.elements(); enumeration.hasMoreElements();) {
			AccessBundleObject bo = (AccessBundleObject)enumeration.nextElement();
            if (isFlagSet(bo.rightIndex)) {
                temp.setCharAt(bo.sequence, Character.toUpperCase(bo.accelerator));
            }
        }
		return temp.toString();
	}


	/**
	 * Returns true if the specified bit is currently set in the flags value.
	 * @param theBit the bit index
	 * @return true if the flag is set.
	 */
	public boolean isFlagSet(int theBit) {
		long testBit = 1;
		testBit <<= theBit;
		// As in hasBit, a flag at bit 63 is reported as not set even though setBitSet and setFlag
		// can set it.
		if ((flags & testBit) > 0) {
			return true;
		}
		return false;
	}


	/**
	 * Returns a new value that has the specified bit set.
	 */
	public static long setBit(long theValue, int theBit) {
		long testBit = 1;
		testBit <<= theBit;
		return theValue | testBit;
	}


	/**
	 * Sets the specified bit in the flags.
	 */
	public void setBitSet(int theBit) {
		long testBit = 1;
		testBit <<= theBit;
		flags |= testBit;
	}


	/**
	 * Looks for the access of the Field in the list.
	 * @return the FieldAccess found or null if not found
	 */
	public static FieldAccess findFieldAccess(Field theField, List theArray) {
		FieldAccess fa;
		for (Iterator enumerator = theArray.iterator(); enumerator.hasNext();) {
			fa = (FieldAccess)enumerator.next();
			// Fields are matched on provider id and field id only; the editable and visible flags
			// are ignored.
			if (theField.getProviderId() == fa.classId && theField.getFieldId() == fa.fieldId)
				return fa;
		}
		return null;
	}


	/**
	 * Returns the access in the list with the same class and field id, or null.
	 */
	public static FieldAccess findMatchingFieldAccess(FieldAccess theFieldAccess, List theAccesses) {
		FieldAccess access;
		for (Iterator enumerator = theAccesses.iterator(); enumerator.hasNext();) {
			access = (FieldAccess)enumerator.next();
			if ((theFieldAccess.classId == access.classId) && (theFieldAccess.fieldId == access.fieldId)) {
				return access;
			}
		}
		return null;
	}


	/**
	 * Returns the access in the list with the same internal id, or null.
	 */
	public static FieldSetAccess findMatchingFieldSetAccess(FieldSetAccess theFieldSetAccess, List theAccesses) {
		FieldSetAccess access;
		for (Iterator enumerator = theAccesses.iterator(); enumerator.hasNext();) {
			access = (FieldSetAccess)enumerator.next();
			// Only the internal id is compared, so two accesses with different inherited or locked
			// flags still match.
			if (theFieldSetAccess.getInternalId4() == access.getInternalId4()) {
				return access;
			}
		}
		return null;
	}


	/**
	 * Clears the specified bit in the flags.
	 * @param theFlag_in
	 */
	public void clearFlag(int theFlag_in) {
		long mask = 1;
		mask <<= theFlag_in;
		// For theFlag_in = 3 the mask is ~0b1000, so only bit 3 is cleared and every other flag is
		// kept.
		mask = ~mask;
		flags &= mask;
	}


	/**
	 * Sets or clears the specified bit in the flags.
	 * @param theFlag_in the bit index
	 * @param theValue_in
	 */
	public void setFlag(int theFlag_in, boolean theValue_in) {
		long mask = 1;
		if (theValue_in) {
			flags |= (mask << theFlag_in);
		}
		else {
			flags &= ~(mask << theFlag_in);
		}
	}

	/**
	 * Grants edit and view rights on one field, identified by class id and field id. The Field
	 * reference is transient and has to be restored through resolve or setField after
	 * deserialization.
	 */
	public static class FieldAccess
	implements Externalizable, Cloneable, ItemReferencer {
		public static final long serialVersionUID = 1234567890;

		public int classId;
		public int fieldId;
		private boolean editable = false;
		private boolean visible = false;
		public transient Field	field;


		public FieldAccess() {
			// -1, -1 marks an access that names no field; readExternal fills in the real ids.
			this(-1, -1);
		}


		public FieldAccess(Field theField) {
			field = theField;
			classId = theField.getProviderId();
			fieldId = theField.getFieldId();
		}


		public FieldAccess(int theFieldClassId, int theFieldFieldId) {
			this(theFieldClassId, theFieldFieldId, false, false);
		}


		public FieldAccess(int theFieldClassId, int theFieldFieldId, boolean theEditable, boolean theVisible) {
			classId = theFieldClassId;
			fieldId = theFieldFieldId;
			editable = theEditable;
			visible = theVisible;
		}


		/**
		 * The transient field reference is copied along with the ids and flags, so a copy of a
		 * resolved access is resolved as well.
		 */
		public FieldAccess(FieldAccess theFieldAccess) {
			copyFrom(theFieldAccess);
		}


		public FieldAccess clone() {
			return new FieldAccess(this);
		}


		public void copyFrom(FieldAccess theFieldAccess) {
			field = theFieldAccess.field;
			classId = theFieldAccess.classId;
			fieldId = theFieldAccess.fieldId;
			editable = theFieldAccess.editable;
			visible = theFieldAccess.visible;
		}


		public void merge(FieldAccess theFieldAccess) {
			editable = editable || theFieldAccess.editable;
			visible = visible || theFieldAccess.visible;
		}


		// ----------------------------------------------------------------------
		/* External Implementations. */
		// ----------------------------------------------------------------------
		public void writeExternal(java.io.ObjectOutput out)
		throws java.io.IOException {
			// This leading int is a format version. readExternal reads it and ignores it, so a
			// change of layout must also change how it is read.
			out.writeInt(0);
			out.writeInt(classId);
			out.writeInt(fieldId);
			out.writeBoolean(editable);
			out.writeBoolean(visible);
		}


		public void readExternal(java.io.ObjectInput in)
		throws java.io.IOException, java.lang.ClassNotFoundException {
			in.readInt(); // version
			classId = in.readInt();
			fieldId = in.readInt();
			editable = in.readBoolean();
			visible = in.readBoolean();
		}


		/**
		 * Comparing with another FieldAccess also checks the flags, but comparing with a Field
		 * checks only the ids. The method is therefore not symmetric, and two accesses that are
		 * equal here may still hold different rights in the lists that findMatchingFieldAccess
		 * searches.
		 */
		public boolean equals(Object theCompared) {
			if (theCompared instanceof FieldAccess) {
				FieldAccess tester = (FieldAccess)theCompared;
				if (classId == tester.classId && fieldId == tester.fieldId && editable == tester.editable
						&& visible == tester.visible) {
					return true;
				}
			}
			else if (theCompared instanceof Field) {
				if ((classId == ((Field)theCompared).getProviderId()) && (fieldId == ((Field)theCompared).getFieldId()))
					return true;
			}
			return false;
		}


		public int hashCode() {
			// For class 2 and field 15 this gives 2015. Different pairs can collide when a field
			// id is 1000 or more, but equal objects always get equal hashes because only the ids
			// are used.
			return classId * 1000 + fieldId;
		}


		public String toString() {
			return String.valueOf(hashCode());
		}


		public boolean resolve(Sandbox theContext) {
			field = theContext.findField(classId, fieldId);
			if (field != null) {
				return true;
			}
			else if (theContext.getUnresolvableMode() == UnresolvableMode.DROP) {
				return false;
			}
			else {
				return true;
			}
		}


		public boolean referencesItem(Object theItem) {
			if (theItem instanceof Field) {
				return (this.classId == ((Field)theItem).getProviderId()) && (this.fieldId == ((Field)theItem).getFieldId());
			}
			else {
				return false;
			}
		}


		public String getName() {
			return field != null ? field.getName() : "";
		}


		public int getClassId() {
			return classId;
		}


		public int getFieldId() {
			return fieldId;
		}


		public boolean isEditable() {
			return editable;
		}


		public void setEditable(boolean theEditable) {
			this.editable = theEditable;
		}


		public boolean isVisible() {
			return visible;
		}


		public void setVisible(boolean theVisible) {
			this.visible = theVisible;
		}


		public void setField(Field field) {
			this.field = field;
			this.fieldId = field.getFieldId();
			this.classId = field.getProviderId();
		}


		public Field getField() {
			return field;
		}
	}

	/**
	 * Grants access to one field set, identified by its long internal id, and carries inherited
	 * and locked flags. The FieldSet reference is transient and must be restored through resolve
	 * or setFieldSet.
	 */
	public static class FieldSetAccess
	implements Externalizable, Cloneable, ItemReferencer {
		public static final long serialVersionUID = 1;

		public FieldSetAccess() {
			this(-1);
		}


		public FieldSetAccess(long theId5) {
			this(theId5, false, false);
		}


		public FieldSetAccess(FieldSetList.FieldSet theFieldSet) {
			this.fieldSet = theFieldSet;
			this.internalId = theFieldSet.getInternalId();
		}


		public FieldSetAccess(FieldSetAccess theFieldSetAccess) {
			copyFrom(theFieldSetAccess);
		}


		/**
		 * Returns a copy of this FieldSetAccess
		 */
        public FieldSetAccess clone() {
			return new FieldSetAccess(this);
		}


		public void copyFrom(FieldSetAccess theFieldSetAccess) {
			this.internalId = theFieldSetAccess.internalId;
			this.fieldSet = theFieldSetAccess.fieldSet;
			this.inherited = theFieldSetAccess.inherited;
			this.locked = theFieldSetAccess.locked;
		}


		public void merge(FieldSetAccess theFieldSetAccess) {
			inherited = inherited || theFieldSetAccess.inherited; 
			locked = locked || theFieldSetAccess.locked; 
		}


		public FieldSetAccess(long internalId5, boolean isInherited, boolean isLocked) {
			this.internalId = internalId5;
			this.inherited = isInherited;
			this.locked = isLocked;
		}


		/* (non-Javadoc)
		 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
		 */
		public void writeExternal(ObjectOutput out)
		throws IOException {
			// The leading version int is written as 0 and ignored by readExternal.
			out.writeInt(0);
			out.writeLong(internalId);
			out.writeBoolean(inherited);
			out.writeBoolean(locked);
		}


		/* (non-Javadoc)
		 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
		 */
		public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException {
			in.readInt(); // version
			internalId = in.readLong();
			inherited = in.readBoolean();
			locked = in.readBoolean();
		}


		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object theCompared) {
			// Unlike FieldAccess, this class does not override hashCode, so equal instances can
			// hash differently.
			if (theCompared instanceof FieldSetAccess) {
				FieldSetAccess tester = (FieldSetAccess)theCompared;
				if (this.internalId == tester.internalId && this.inherited == tester.inherited
						&& this.locked == tester.locked) {
					return true;
				}
			}
			return false;
		}


		public boolean resolve(Sandbox theContext) {
			// A field set that cannot be found is dropped only in DROP mode. In any other mode the
			// access is kept with a null fieldSet.
			fieldSet = theContext.getFieldSetList().findByInternalId(internalId);
			if (fieldSet != null) {
				return true;
			}
			else if (theContext.getUnresolvableMode() == UnresolvableMode.DROP) {
				return false;
			}
			else {
				return true;
			}
		}


		public boolean referencesItem(Object theItem) {
			if (theItem instanceof FieldSetList.FieldSet) {
				return this.internalId == ((FieldSetList.FieldSet)theItem).getInternalId();
			}
			else {
				return false;
			}
		}


		public String getName() {
			return fieldSet != null ? fieldSet.getName() : "";
		}


		public String toString() {
			return getName();
		}


		public long getInternalId4() {
			return internalId;
		}


		/**
		 * @return Returns the isInherited.
		 */
		public boolean isInherited() {
			return inherited;
		}


		/**
		 * @param isInherited The isInherited to set.
		 */
		public void setInherited(boolean isInherited) {
			this.inherited = isInherited;
		}


		/**
		 * @return Returns the isLocked.
		 */
		public boolean isLocked() {
			return locked;
		}


		/**
		 * @param isLocked The isLocked to set.
		 */
		public void setLocked(boolean isLocked) {
			this.locked = isLocked;
		}


		/**
		 * @param fieldSet The fieldSet to set.
		 */
		public void setFieldSet(FieldSetList.FieldSet fieldSet) {
			this.fieldSet = fieldSet;
			this.internalId = fieldSet.getInternalId();
		}


		/**
		 * @return Returns the fieldSet.
		 */
		public FieldSetList.FieldSet getFieldSet() {
			return fieldSet;
		}


		public long internalId;
		private boolean inherited = false;
		private boolean locked = false;
		transient private FieldSetList.FieldSet fieldSet;
	}


	/**
	 * Copies the flags, the accesses and the menu bar preference of the given item into this one.
	 */
	public void copyFrom(BaseAccessItem theAccess) {
		flags = theAccess.flags;
		if ((theAccess.getFieldSetAccesses() != null) && ! theAccess.getFieldSetAccesses().isEmpty()) {
			if (fieldSetAccesses == null) {
				fieldSetAccesses = new ArrayList(theAccess.getFieldSetAccesses().size());
			}
			for (Iterator enumerator = theAccess.getFieldSetAccesses().iterator(); enumerator.hasNext();) {
				fieldSetAccesses.add(new FieldSetAccess((FieldSetAccess)enumerator.next()));
			}
		}
		if ((theAccess.getFieldAccesses() != null) && ! theAccess.getFieldAccesses().isEmpty()) {
			if (fieldAccesses == null) {
				fieldAccesses = new ArrayList(theAccess.getFieldAccesses().size());
			}
			for (Iterator enumerator = theAccess.getFieldAccesses().iterator(); enumerator.hasNext();) {
				fieldAccesses.add(new FieldAccess((FieldAccess)enumerator.next()));
			}
		}
		menuBarPreference = theAccess.menuBarPreference;
	}


	/**
	 * @return List of fields.
	 */
	public List getFields() {
		if (fieldAccesses != null) {
			List temp = new ArrayList();
			for (Iterator iter = fieldAccesses.iterator(); iter.hasNext();) {
				FieldAccess element = (FieldAccess)iter.next();
				// Any unresolved access is given the default field here. This also overwrites its
				// class and field ids, so the access no longer refers to its original field.
				if (element.field == null) {
					element.setField(Util.getDefaultField());
				}
				temp.add(element.field);
			}
			return temp;
		}
		else {
			return null;
		}
	}


	/**
	 * Sets the list of Fields for this object.
	 * @param theFields_in The list of Fields to use for this object.
	 */
	public void setFields(List theFields_in) {
		if (theFields_in != null) {
			if (fieldAccesses == null) {
				fieldAccesses = new ArrayList();
			}
			// Existing accesses are kept for fields that are still in the list, so their flags
			// survive. Fields missing from the new list lose their access, and the result follows
			// the order of theFields_in. Passing null leaves everything unchanged.
			List temp = new ArrayList(fieldAccesses);
			fieldAccesses.clear();
			FieldAccess iterated = null;
			for (Iterator iter = theFields_in.iterator(); iter.hasNext();) {
				Field element = (Field)iter.next();
				iterated = findFieldAccess(element, temp);
				if (iterated != null) {
					fieldAccesses.add(iterated);
				}
				else {
					fieldAccesses.add(new FieldAccess(element));
				}
			}
		}
	}


	/**
	 * Resolves the accesses in the sandbox and removes those that cannot be kept.
	 */
	public boolean resolve5(Sandbox theContext) {
		// This method always returns true. Accesses that cannot be resolved are removed from the
		// lists in place.
		boolean returning = true;
		if (fieldSetAccesses != null) {
			for (Iterator iter = fieldSetAccesses.iterator(); iter.hasNext();) {
				if (!((FieldSetAccess)iter.next()).resolve(theContext)) {
					iter.remove();
				}
			}
		}
		if (fieldAccesses != null) {
			for (Iterator iter = fieldAccesses.iterator(); iter.hasNext();) {
				if (!((FieldAccess)iter.next()).resolve(theContext)) {
					iter.remove();
				}
			}
		}
		return returning;
	}


	/* (non-Javadoc)
	 * @see com.selsaza.psnext.util.ItemReferencer#referencesItem(java.lang.Object)
	 * Returns true if any field set access or field access references the item.
	 */
	public boolean referencesItem(Object theItem) {
		boolean returnVal = false;
		if (fieldSetAccesses != null) {
			for (Iterator iter = fieldSetAccesses.iterator(); iter.hasNext();) {
				FieldSetAccess fsa = (FieldSetAccess)iter.next();
				returnVal = fsa.referencesItem(theItem);
				if (returnVal) {
					return true;
				}
			}
		}
		if (fieldAccesses != null) {
			for (Iterator iter = fieldAccesses.iterator(); iter.hasNext();) {
				FieldAccess fsa = (FieldAccess)iter.next();
				returnVal = fsa.referencesItem(theItem);
				if (returnVal) {
					return true;
				}
			}
		}
		/* default */
		return returnVal;
	}


	/**
	 * This method will receive a string and will
	 * scan the string and return those Characters which reference flags which are set.
	 */
	public String selectFlagged(String theOrigin) {
		int checker;
		String result = "";
		for (checker = 0; checker < theOrigin.length(); checker++) {
			// Character i of theOrigin is kept when flag bit i is set. For example, "RWX" with
			// flags 0b101 gives "RX".
			if (isFlagSet(checker)) {
				result += theOrigin.substring(checker, checker + 1);
			}
		}
		return result;
	}


	/**
	 * Sets the flag of each character of the flag string at its index in the order string.
	 * A null or empty flag string clears all flags.
	 * @return true if all flags succesfully set
	 */
	public boolean applyFlagChars(String theAccessFlagOrder, String theFlagStr) {
		int index;
		boolean returnVal = true;
		// Without a flag string, every flag is cleared. Otherwise bits are only added and existing
		// flags stay set, so callers that want an exact set must clear first.
		if ((theFlagStr == null) || (theFlagStr.length() < 1)) {
			flags = 0;
			return true;
		}
		for (int i2 = 0; i2 < theFlagStr.length(); i2++) {
			index = theAccessFlagOrder.indexOf(theFlagStr.charAt(i2));
			// A character missing from the order string is skipped and makes the method return
			// false, but the remaining characters are still applied.
			if (index > -1) {
				setBitSet(index);
			}
			else {
				returnVal = false;
			}
		}
		return returnVal;
	}

}
