package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.util.Slot;

/**
 * Root of the classes that hold user-entered field data. Data is read and
 * written for a given time slot.
 */
public interface UserData {
  /**
   * Implementations store data either for a single value or distributed over time slots.
   */
  boolean isEmpty();

  FieldData getData(FieldSandbox fs, Slot dateTimeSlot);

  public Slot getSlot(FieldSandbox fs);

  public boolean hasDataInRange(long start, long finish);

  /**
   * Returns whether the value was stored; a null value may be refused.
   */
  boolean putData(FieldSandbox fs, FieldData data, Slot dateTimeSlot)
      throws FieldPutDataException;

  Object clone();

  boolean isCompatible(FieldSandbox fs, FieldDataProvider data, Field field);

  void validate(FieldSandbox fs, ValidateRequirements defaults);
}
