package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.Slot;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A class that holds a single <I>user-entered</I> field value.
 */
public class UserFieldData implements UserData, Externalizable {
  public static final long serialVersionUID = -465183807039970390L;

/**
 * The stored value; can be NULL.
 */
  public FieldData data = null;

/**
 * Creates a UserFieldData object initialized with NULL data.
 */
  public UserFieldData() {}

/**
 * Creates a UserFieldData object initialized with a copy of the supplied data.
 *
 * @param d default data for this UserFieldData object; can be NULL.
 */
  public UserFieldData(FieldData d) {
    if (d != null)
      data = (FieldData)d.clone();
  }

/**
 * Retrieves the stored value.
 *
 * @return the underlying data of this object; can be NULL.
 */
  public FieldData getData() {
    return data;
  }

  public int getKind() {
    return 0;
  }

  /**
   * Kinds 6, 7 and 8 all map to the same list data class. Unknown kinds get a plain UserFieldData.
   */
  public static UserFieldData create(int kind, FieldData d) {
    switch (kind) {
    case 1:
      return new UserFieldData.Lump(d);
    case 2:
      return new UserStringData(d);
    case 3:
      return new UserField.UserUserField.UserUserData(d);
    case 4:
      return new UserField.UserResField.UserResData(d);
    case 5:
      return new UserField.UserOrgField.UserOrgData(d);
    case 6:
      return new UserField.UserListData(d);
    case 7:
      return new UserField.UserListData(d);
    case 8:
      return new UserField.UserListData(d);
    default:
      return new UserFieldData(d);
    }
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    // Version int written for the format; readExternal reads and ignores it.
    out.writeInt(0);
    out.writeObject(data);
  }

  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    in.readInt();
    data = (FieldData) in.readObject();
  }

  /**
   * Returns a copy so callers can't alter the stored value.
   */
  public FieldData getData(FieldSandbox fs, Slot dateTimeSlot) {
    return (data != null) ? (FieldData) data.clone()
                          : null;
  }
  
  public Slot getSlot(FieldSandbox fs) {
    return null;
  }
  
  /**
   * A single value covers every range.
   */
  public boolean hasDataInRange(long start, long finish) {
    return true;
  }
  
  public boolean putData(FieldSandbox fs, FieldData theData, Slot dateTimeSlot)
    throws FieldPutDataException {
    if (theData == null)
      return false;
    // The old value is recorded before being replaced, so undo can restore it.
    saveUndoState();
    data = (FieldData)theData.clone();
    return true;
  }

  public String toString() {
    return (data != null) ? data.toString() : null;
  }

  public Object clone() {
    return new UserFieldData(data);
  }

  public boolean isEmpty() {
    // An editable value counts as empty too, not only null.
    return data == null || data.isEditable();
  }

  public boolean isCompatible(FieldSandbox fs, FieldDataProvider data, Field field) {
  	if (this.data == null)
      return true;
  	/*
  	 * Data of another type is accepted in one case only: its text is
  	 * parsed as the field's own data and must parse fully (or be empty).
  	 */
  	if (this.data.getTypeCode() != field.getDataType()) {
	  	// Only type code 2 data may move to a field of type 12. The result replaces the stored
	  	// value.
	  	if (this.data.getTypeCode() == 2
	  			&& field.getDataType() == 12) {
	  		FieldData newData = field.getDataCopy();
	  		String value = this.data.format2((FieldFormat)null);
	  		if (newData != null && value != null) {
	  			newData.resetState();
	  			if (value.isEmpty() || newData.parsesFully(value, null)) {
	  				this.data = newData;
	  				return true;
	  			}
	  		}
	  	}
  		return false;
  	}
  	// A UserField with a range kind other than 0 can't hold single-value data.
  	if (field instanceof UserField && field.getRangeKind() != 0)
  		return false;
  	if (this.data instanceof UnitGroup.MutableProvider && field instanceof UnitGroup.Provider) {
  		UnitGroup ug = null;
      if (((UnitGroup.Provider) field).getUnitGroup().getInternalId() == -99
          && data instanceof UnitGroup.Provider)
        ug = ((UnitGroup.Provider) data).getUnitGroup();
      else
        ug = ((UnitGroup.Provider) field).getUnitGroup();
      ((UnitGroup.MutableProvider) this.data).setUnitGroup(ug);
  	}
    return this.data.canResolve(fs);
  }
  
  public boolean equals(Object obj) {
    // An instance is equal to itself and never to null.
    if (obj == this)
      return true;
    if (obj == null)
      return false;
    if (data == null)
      return false;
    if (!(obj instanceof UserFieldData))
      return false;
    return data.equals(((UserFieldData) obj).data);
  }

  /**
   * A subclass of UserFieldData for data of kind 1. Its
   * {@link #isCompatible} only checks that the stored value resolves.
   */
  public static class Lump extends UserFieldData {
    public static final long serialVersionUID = -465183807039970391L;
    
    public Lump() {
    }
    
    public int getKind() {
      return 1;
    }

    public Lump(FieldData d) {
      super(d);
    }
    
    /**
     * Null data is treated as compatible, as in the base class.
     */
    public boolean isCompatible(FieldSandbox fs, FieldDataProvider data, Field field) {
      return this.data == null || this.data.canResolve(fs);
    }
  }

  public void saveUndoState() {
    if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
      ExtUndoManager.getActiveManager().addUndo(new UndoUserFieldData());
    }
  }

  class UndoUserFieldData extends ExtUndo {
    public FieldData saved;

    public UndoUserFieldData() {
      super("User field data");
      // Captures the reference, not a copy; putData always stores a fresh clone, so the saved
      // value isn't changed later.
      this.saved = UserFieldData.this.data;
    }

    /**
     * Undo and redo are the same swap, so they alternate correctly.
     */
    private void swap() {
      FieldData tmp = UserFieldData.this.data;
      UserFieldData.this.data = saved;
      saved = tmp;
    }

    public void undo() {
      super.undo();
      swap();
    }

    public void redo() {
      super.redo();
      swap();
    }

  }

  public void validate(FieldSandbox fs, ValidateRequirements defaults) {
  }
}
