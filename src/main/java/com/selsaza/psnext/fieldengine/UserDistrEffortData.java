/*
 * Holds user-entered effort in hours, distributed over time slots, plus the time scale of the last
 * effort written. getData returns the hours inside a slot as effort data in that scale. putData
 * stores the hours and then adopts the incoming scale. New instances start on the day scale.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.util.Slot;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class UserDistrEffortData extends DistrDoubleSlotList implements UserData {

  public static final long serialVersionUID = -4373512751923344120L;

  private TimeScale timeScale;

  public UserDistrEffortData() {
    setReadOnly(true);
    timeScale = TimeScale.day;
  }

  public UserDistrEffortData(UserDistrEffortData other) {
    super(other);
    setReadOnly(other.isReverse());
    timeScale = other.timeScale;
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    // A leading int 0 precedes the list data, and readExternal reads and discards it, so both
    // methods must keep this order.
    out.writeInt(0);
    super.writeExternal(out);
    out.writeInt(timeScale.getOrdinal());
  }  
  
  public void readExternal(ObjectInput in) throws IOException,
      ClassNotFoundException {
    in.readInt();
    super.readExternal(in);
    // The scale is stored as its ordinal, and forOrdinalOrNone maps the ordinal that was read back
    // to a scale.
    timeScale = TimeScale.forOrdinalOrNone(in.readInt());
  }

  public FieldData getData(FieldSandbox fs, Slot dateTimeSlot) {
    return new FieldEffortData(fs,
                               getAmountIn(dateTimeSlot),
                               timeScale);
  }

  public boolean putData(FieldSandbox fs, FieldData theData, Slot dateTimeSlot)
      throws FieldPutDataException {
    putData(((FieldEffortData) theData).getHours(), dateTimeSlot,
                  theData);
    timeScale = ((FieldEffortData) theData).getTimeScale3();
    return true;
  }

  public Object clone() {
    return new UserDistrEffortData(this);
  }

  public boolean isEmpty() {
    return count() == 0;
  }

  public boolean isCompatible(
    FieldSandbox fs, FieldDataProvider data, Field field
  ) {
    //
    // DistrEffort data can only be associated with 'lump' fields
    //
    return field.getRangeKind() == 1;
  }

  public void validate(FieldSandbox fs, ValidateRequirements defaults) {
  }

}
