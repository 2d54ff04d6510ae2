/*
 * Holds a user-entered quantity distributed over time slots, together with its unit group and
 * unit. putData records the incoming value's group and unit. For fields of range kind 1,
 * isCompatible resolves the group from the field, the data provider or the sandbox, then rematches
 * the unit by id within it. Serialization writes only ids, so an object that was read holds
 * DummyUnitGroup and DummyUnit objects until isCompatible replaces them.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.GenericUnitGroup;
import com.selsaza.psnext.framework.Unit;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.framework.UnitProvider;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.util.Slot;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class UserDistrUnitData extends DistrDoubleSlotList implements UserData, UnitProvider {

  public static final long serialVersionUID = -4373512751923344120L;

  private UnitGroup unitGroup;
  private Unit unit;

  public UserDistrUnitData() {
    setReadOnly(true);
    unitGroup = new GenericUnitGroup();
  }

  public UserDistrUnitData(UnitGroup ug) {
    setReadOnly(true);
    this.unitGroup = ug;
  }

  public UserDistrUnitData(UserDistrUnitData other) {
    super(other);
    setReadOnly(other.isReverse());
    unitGroup = other.unitGroup;
    unit = other.unit;
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(0);
    super.writeExternal(out);
    out.writeLong(unitGroup.getInternalId());
    // The unit's id is written unconditionally, so unit must be set before writing.
    out.writeLong(unit.getInternalId());
  }

  public void readExternal(ObjectInput in) throws IOException,
      ClassNotFoundException {
    in.readInt();
    super.readExternal(in);
    unitGroup = new UnitGroup.DummyUnitGroup(in.readLong());
    unit = new Unit.DummyUnit(in.readLong());
  }

  public FieldData getData(FieldSandbox fs, Slot dateTimeSlot) {
    return new FieldUnitData(fs,
                               getAmountIn(dateTimeSlot),
                               unitGroup,
                               unit);
  }

  public boolean putData(FieldSandbox fs, FieldData theData, Slot dateTimeSlot)
      throws FieldPutDataException {
    FieldUnitData fud = (FieldUnitData) theData;
    putData(fud.getDoubleValue(), dateTimeSlot, fud);
    unitGroup = fud.getUnitGroup();
    unit = fud.getUnit();
    return true;
  }

  public Object clone() {
    return new UserDistrUnitData(this);
  }

  public boolean isEmpty() {
    return count() == 0;
  }

  public boolean isCompatible(
    FieldSandbox fs, FieldDataProvider data, Field field
  ) {
    //
    // DistrUnit data can only be associated with 'lump' fields
    //
    if (field.getRangeKind() == 1) {
      if (field instanceof UnitGroup.Provider) {
        // A field group with internal id -99 defers to the data provider's group when the provider
        // supplies one.
        if (((UnitGroup.Provider) field).getUnitGroup().getInternalId()
              == -99L
            && data instanceof UnitGroup.Provider)
          unitGroup = ((UnitGroup.Provider) data).getUnitGroup();
        else
          unitGroup = ((UnitGroup.Provider) field).getUnitGroup();
      } else
        unitGroup = fs.getUnitGroup(unitGroup.getInternalId());
      if (unitGroup == null)
        unitGroup = new GenericUnitGroup();
      // Rematching by id makes the unit belong to the chosen group. A unit that is null or not
      // found becomes the group's base unit.
      unit = unit == null ? null : unitGroup.getUnitById(unit.getInternalId());
      if (unit == null)
        unit = unitGroup.getBaseUnit();

      return true;
    }
    return false;
  }

  public void validate(FieldSandbox fs, ValidateRequirements defaults) {
  }

  public void setUnit(Unit unit) {
    this.unit = unit;
  }

  public Unit getUnit() {
    return unit;
  }

}
