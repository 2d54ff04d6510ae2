/*
 * Holds a plain number entered by the user and distributed over time slots. getData wraps the
 * amount that falls within a slot as FieldDoubleData. putData passes the incoming double to the
 * slot list, together with the slot and the original data. The data pairs only with fields of
 * range kind 1.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.util.Slot;

public class UserDistrDoubleData extends DistrDoubleSlotList implements UserData {
  public static final long serialVersionUID = 6666709007491688985L;

  public UserDistrDoubleData() {
    setReadOnly(true);
  }

  public UserDistrDoubleData(UserDistrDoubleData other) {
    super(other);
    setReadOnly(other.isReverse());
  }

  public Object clone() {
    return new UserDistrDoubleData(this);
  }

  public boolean isEmpty() {
    return count() == 0;
  }

  public FieldData getData(FieldSandbox fs, Slot dateTimeSlot) {
    return new FieldDoubleData(fs, super.getAmountIn(dateTimeSlot));
  }

  public boolean putData(FieldSandbox fs, FieldData theData, Slot dateTimeSlot)
    throws FieldPutDataException {
    super.putData(((FieldDoubleData) theData).getDoubleValue(), dateTimeSlot,
                  theData);
    return true;
  }

  public boolean isCompatible(FieldSandbox fs, FieldDataProvider data,
                              Field field) {
    //
    // DistrDouble data can only be associated with 'lump' fields
    //
    return field.getRangeKind() == 1;
  }

  public void validate(FieldSandbox fs, ValidateRequirements defaults) {
  }
}
