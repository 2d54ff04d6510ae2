/*
 * Holds a cost expressed per one unit of a unit group. The group and unit are transient references
 * that are written by internal id and read back as placeholder objects until validate4 resolves
 * them against a sandbox. Parsing divides the entered cost by the unit's base value, so the stored
 * cost is per base unit, and the nested costPerUnitFormat multiplies it back when formatting.
 * Arithmetic dispatches on the operand's type code and keeps this value's group and unit; some
 * operands instead yield plain cost data. The second nested format renders any value as one fixed
 * number.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.GenericUnitGroup;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScaleUnitGroup;
import com.selsaza.psnext.framework.Unit;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Implements the mutable unit provider so it can be passed to indexOfUnit while parsing.
 */
public class FieldCostPerUnitData extends FieldData implements UnitGroup.MutableUnitProvider {
   public static ResourceBundle bundle = ExtResourceBundle.forBaseName("fieldengine.FieldCostPerUnitData");
   /**
    * Cost per base unit of the group. For example, an entry of 40 with a unit whose base value is
    * 8 is stored as 5, and formatting multiplies it back to 40.
    */
   private double cost;
   /**
    * Transient because writeValue stores only the internal ids of the group and the unit.
    */
   private transient UnitGroup unitGroup;
   private transient Unit unit;
   public static final long serialVersionUID = -7299821316269942861L;

   public FieldCostPerUnitData() {
      // Builds the value without a sandbox; getSandbox3 then falls back to the current sandbox.
      this((FieldSandbox)null);
   }

   public FieldCostPerUnitData(FieldSandbox sandbox) {
      super(sandbox);
      // The group is still null at this point, so resetState picks GenericUnitGroup.eachUnit. The
      // group set on the next line does not change that unit.
      this.resetState();
      this.setUnitGroup(new GenericUnitGroup());
   }

   public FieldCostPerUnitData(FieldSandbox sandbox, double cost) {
      this(sandbox);
      this.setCostValue(cost);
   }

   public FieldCostPerUnitData(FieldSandbox sandbox, double cost, UnitGroup unitGroup, Unit unit) {
      super(sandbox);
      // Sets cost, group and unit directly, without the reset done by the single-sandbox
      // constructor.
      this.assign(cost, unitGroup, unit);
   }

   public FieldCostPerUnitData(FieldSandbox sandbox, UnitGroup unitGroup) {
      // Starts at a cost of zero in the group's base unit. The group must not be null, because its
      // base unit is read here.
      this(sandbox, 0.0D, unitGroup, unitGroup.getBaseUnit());
   }

   public FieldCostPerUnitData(FieldCostPerUnitData data) {
      super(data);
      // Shares the source's group and unit references rather than duplicating them.
      this.copyFrom(data);
   }

   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      // Stream layout is a leading int, the superclass fields, the cost, then the group id and the
      // unit id. readExternal must consume them in exactly this order.
      out.writeInt(0);
      super.writeExternal(out);
      this.writeCost(out);
   }

   public void writeCost(ObjectOutput out) throws IOException {
      out.writeDouble(this.cost);
      this.writeValue(out);
   }

   @Override
   public void writeValue(ObjectOutput out) throws IOException {
      // Needs a non-null group and unit, since only their internal ids are written.
      out.writeLong(this.unitGroup.getInternalId());
      out.writeLong(this.unit.getInternalId());
   }

   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // The leading int is read only to keep the stream aligned; its value is ignored.
      in.readInt();
      super.readExternal(in);
      this.readExtra(in);
   }

   @Override
   public void readExtra(ObjectInput in) throws IOException, ClassNotFoundException {
      // Mirrors writeCost: the cost double comes first, then the two ids.
      this.cost = in.readDouble();
      this.readValue(in);
   }

   @Override
   public void readValue(ObjectInput in) throws IOException, ClassNotFoundException {
      // Placeholders until the real group and unit are resolved against a sandbox
      this.unitGroup = new UnitGroup.DummyUnitGroup(in.readLong());
      this.unit = new Unit.DummyUnit(in.readLong());
   }

   @Override
   public boolean validate4(FieldSandbox sandbox) {
      boolean ok = super.validate4(sandbox);
      UnitGroup unitGroup = null;
      if (sandbox.getResolveMode() == ResolveMode.BY_NAME) {
         ExtIterator it = this.sandbox.getUnitGroupIterator();
         // Rewinds so the name search starts at the first group. current() reads without
         // advancing, so next() runs only after a non-matching element.
         it.rewind();

         while(it.hasNext()) {
            Object object = it.current();
            if (object instanceof UnitGroup && ((UnitGroup)object).getName().equals(this.unitGroup.getName())) {
               unitGroup = (UnitGroup)object;
               break;
            }

            it.next();
         }
      } else {
         unitGroup = this.sandbox.getUnitGroup(this.unitGroup.getInternalId());
      }

      // When no group is found and the mode is not DROP, the placeholders stay in place unchanged.
      if (unitGroup == null && sandbox.getUnresolvableMode() != UnresolvableMode.DROP) {
         return ok;
      } else {
         if (unitGroup == null) {
            // In DROP mode an unresolved group is replaced by a fresh generic group, and the unit
            // is then looked up there.
            this.unitGroup = new GenericUnitGroup();
         } else {
            this.unitGroup = unitGroup;
         }

         this.unit = this.unitGroup.getUnitById(this.unit.getInternalId());
         if (this.unit == null) {
            this.unit = this.unitGroup.getBaseUnit();
         }

         return ok;
      }
   }

   /**
    * Same field as getUnit; both accessor pairs read and write the one unit reference.
    */
   public Unit getUnit2() {
      return this.unit;
   }

   @Override
   public double getDoubleValue() {
      return this.cost;
   }

   public void setUnit2(Unit unit) {
      this.unit = unit;
   }

   @Override
   public Unit getUnit() {
      return this.unit;
   }

   @Override
   public void setUnit(Unit unit) {
      this.unit = unit;
   }

   @Override
   public UnitGroup getUnitGroup() {
      return this.unitGroup;
   }

   @Override
   public void setUnitGroup(UnitGroup group) {
      this.unitGroup = group;
   }

   public double getCost() {
      return this.cost;
   }

   public void setCost(double cost) {
      this.cost = cost;
   }

   @Override
   public int getTypeCode() {
      // Arithmetic and comparison methods use this code to recognise another cost-per-unit
      // operand.
      return 15;
   }

   @Override
   public String getText() {
      return bundle.getString("cost_per_unit");
   }

   public void setCostValue(double aCost) {
      this.cost = aCost;
   }

   /**
    * Overwrites all three fields with no consistency check that the unit belongs to the group.
    */
   public void assign(double cost, UnitGroup unitGroup, Unit unit) {
      this.cost = cost;
      this.setUnitGroup(unitGroup);
      this.setUnit2(unit);
   }

   public void copyFrom(FieldCostPerUnitData in) {
      this.setCost(in.getCost());
      this.setUnitGroup(in.getUnitGroup());
      this.setUnit2(in.getUnit2());
   }

   @Override
   public void copyFrom(FieldData in) {
      if (in instanceof FieldCostPerUnitData) {
         this.setUnitGroup(((FieldCostPerUnitData)in).getUnitGroup());
         this.setUnit(((FieldCostPerUnitData)in).getUnit());
      }

   }

   @Override
   public double getNumericValue(FieldFormat format) {
      return format.scaleValue(this.getCost());
   }

   /**
    * Returns the count of characters consumed, or 0 when nothing parsed, and updates the cost only
    * on success. An XML effort format consumes the whole text without touching the cost. A
    * unit-omitting format parses the whole text as a cost. Otherwise a cost is parsed, optionally
    * followed by "/" and a unit name.
    */
   public int parseValue(String text, FieldFormat format, boolean fromBuilder) {
      int tot = 0;
      int count = 0;
      FieldCostData costData = new FieldCostData(this.sandbox);
      if (format instanceof FieldCostPerUnitData.XMLEffortScaleFormat) {
         tot = text.length();
      } else if (format instanceof FieldCostPerUnitData.costPerUnitFormat && FieldCostPerUnitData.costPerUnitFormat.isOmitUnit((costPerUnitFormat)format)) {
         costData.parse2(text, format);
         // The unit is not part of the text here, so the current unit's base value converts the
         // cost to per-base-unit form.
         this.cost = costData.getDoubleValue() / this.getUnit2().getBaseValue();
         tot = text.length();
      } else {
         count = costData.parseInput(text, format, fromBuilder);
         if (count > 0) {
            String nextText = text.substring(count);
            tot += count;
            // With no slash the current unit stays. For example, "40" under a unit of base value 8
            // stores 5.
            int index = this.matchKeyword(nextText, "/");
            if (index > 0) {
               nextText = nextText.substring(index);
               tot += index;
               count = this.getUnitGroup().indexOfUnit(nextText, this);
               // A slash followed by an unknown unit fails the whole parse with 0 and leaves the
               // cost unchanged.
               if (count <= 0) {
                  return 0;
               }

               tot += count;
            }
         }

         // tot is positive only if the cost part consumed characters. getUnit2 is read after the
         // unit lookup, so the divisor is whatever unit is current at that point.
         if (tot > 0) {
            this.cost = costData.getDoubleValue() / this.getUnit2().getBaseValue();
         }
      }

      return tot;
   }

   @Override
   public int parse2(String text, FieldFormat format) {
      // Differs from tryParse only in the fromBuilder flag handed to the cost parser.
      return this.parseValue(text, format, false);
   }

   @Override
   public int tryParse(String text, FieldFormat format) {
      return this.parseValue(text, format, true);
   }

   @Override
   public String format2(FieldFormat format) {
      if (format == null) {
         format = this.getDefaultFormat();
      }

      // Other format kinds receive the raw per-base-unit cost, with no unit scaling.
      if (format instanceof costPerUnitFormat) {
         return format.formatData(this);
      } else {
         return format.formatNumber(this.cost);
      }
   }

   @Override
   public void resetState() {
      this.cost = 0.0D;
      // Falls back to eachUnit when no group is set yet, as in the constructors.
      this.setUnit2(this.getUnitGroup() == null ? GenericUnitGroup.eachUnit : this.getUnitGroup().getBaseUnit());
   }

   @Override
   public boolean isEditable() {
      // True only when the cost is exactly zero. compareValues relies on the other operand's
      // answer.
      return this.cost == 0.0D;
   }

   @Override
   public FieldFormat getDefaultFormat() {
      // Group and unit are null, so formatData formats with this data's own unit.
      return new costPerUnitFormat(this.getSandbox3().getDefaultCostFormat(), null, null);
   }

   @Override
   public FieldFormat getEffectiveFormat() {
      FieldCostData costData = new FieldCostData(this.getSandbox3());
      // The cost data's effective format must be a costFormat, otherwise the cast throws
      // ClassCastException.
      return new costPerUnitFormat((FieldCostData.costFormat)costData.getEffectiveFormat(), null, null);
   }

   @Override
   public Object clone() {
      return new FieldCostPerUnitData(this);
   }

   @Override
   public FieldData negate(FieldSandbox newSandbox) throws FieldOperateException {
      // The result's cost is the absolute value of this cost, so both -3 and 3 give 3.
      return new FieldCostPerUnitData(newSandbox, Math.abs(this.cost), this.getUnitGroup(), this.getUnit2());
   }

   @Override
   public FieldData add4(FieldSandbox newSandbox, FieldData toAdd) throws FieldOperateException {
      // A null operand yields an unchanged copy.
      if (toAdd == null) {
         return (FieldData)this.clone();
      } else {
         switch (toAdd.getTypeCode()) {
            case 15:
               // Both costs are already per base unit, so they add directly. The result keeps this
               // value's group and unit and ignores the operand's.
               return new FieldCostPerUnitData(newSandbox, this.cost + ((FieldCostPerUnitData)toAdd).getCost(), this.getUnitGroup(), this.getUnit2());
            default:
               throw new FieldOperateException();
         }
      }
   }

   @Override
   public FieldData subtract(FieldSandbox newSandbox, FieldData toSubtract) throws FieldOperateException {
      if (toSubtract == null) {
         return (FieldData)this.clone();
      } else {
         switch (toSubtract.getTypeCode()) {
            case 15:
               return new FieldCostPerUnitData(newSandbox, this.cost - ((FieldCostPerUnitData)toSubtract).getCost(), this.getUnitGroup(), this.getUnit2());
            default:
               throw new FieldOperateException();
         }
      }
   }

   @Override
   public FieldData multiply(FieldSandbox newSandbox, FieldData toMultiplyBy) throws FieldOperateException {
      // Integer (0), double (1) and cost (8) operands scale the per-unit cost. Duration (5) and
      // effort (7) give total cost data only when the group is time-scaled; otherwise they break
      // to the exception. Unit amounts (16) always give total cost data. For example, 5 per base
      // unit times an amount of 8 gives 40.
      switch (toMultiplyBy.getTypeCode()) {
         case 0:
            return new FieldCostPerUnitData(newSandbox, this.cost * ((FieldIntegerData)toMultiplyBy).getIntValue(), this.getUnitGroup(), this.getUnit2());
         case 1:
            return new FieldCostPerUnitData(newSandbox, this.cost * ((FieldDoubleData)toMultiplyBy).getDoubleValue(), this.getUnitGroup(), this.getUnit2());
         case 5:
            if (this.getUnitGroup() instanceof TimeScaleUnitGroup) {
               return new FieldCostData(newSandbox, this.cost * ((FieldDurationData)toMultiplyBy).getDuration());
            }
            break;
         case 7:
            if (this.getUnitGroup() instanceof TimeScaleUnitGroup) {
               return new FieldCostData(newSandbox, this.cost * ((FieldEffortData)toMultiplyBy).getHours());
            }
            break;
         case 8:
            return new FieldCostPerUnitData(newSandbox, this.cost * ((FieldCostData)toMultiplyBy).getValue(), this.getUnitGroup(), this.getUnit2());
         case 16:
            return new FieldCostData(newSandbox, this.cost * ((FieldUnitData)toMultiplyBy).getAmount());
      }

      throw new FieldOperateException();
   }

   @Override
   public FieldData divide(FieldSandbox newSandbox, FieldData toDivideBy) throws FieldOperateException {
      // A zero divisor yields 0 instead of an infinite or NaN result. Dividing by another cost per
      // unit gives a plain ratio, for example 10 / 4 = 2.5.
      switch (toDivideBy.getTypeCode()) {
         case 0:
            return new FieldCostPerUnitData(newSandbox, ((FieldIntegerData)toDivideBy).getIntValue() == 0 ? 0.0D : this.cost / ((FieldIntegerData)toDivideBy).getIntValue(), this.getUnitGroup(), this.getUnit2());
         case 1:
            return new FieldCostPerUnitData(newSandbox, ((FieldDoubleData)toDivideBy).getDoubleValue() == 0.0D ? 0.0D : this.cost / ((FieldDoubleData)toDivideBy).getDoubleValue(), this.getUnitGroup(), this.getUnit2());
         case 8:
            return new FieldCostPerUnitData(newSandbox, ((FieldCostData)toDivideBy).getValue() == 0.0D ? 0.0D : this.cost / ((FieldCostData)toDivideBy).getValue(), this.getUnitGroup(), this.getUnit2());
         case 15:
            return new FieldDoubleData(newSandbox, ((FieldCostPerUnitData)toDivideBy).getCost() == 0.0D ? 0.0D : this.cost / ((FieldCostPerUnitData)toDivideBy).getCost());
         default:
            throw new FieldOperateException();
      }
   }

   @Override
   public boolean acceptsOperand(FieldData data) {
      // Only another cost per unit is accepted, even though multiply and divide handle more types.
      switch (data.getTypeCode()) {
         case 15:
            return true;
         default:
            return false;
      }
   }

   @Override
   public int hashCode() {
      // Hashes only the cost, the same way Double.hashCode does; group and unit do not take part.
      long bits = Double.doubleToLongBits(this.cost);
      return (int)(bits ^ bits >>> 32);
   }

   @Override
   public int compareValues(FieldSandbox newSandbox, FieldData data) {
      double result;
      switch (data.getTypeCode()) {
         case 15:
            result = this.cost - ((FieldCostPerUnitData)data).getCost();
            break;
         default:
            if (!data.isEditable()) {
               return this.getTypeCode() - data.getTypeCode();
            }

            result = this.cost;
      }

      return result > 0.0D ? 1 : (result < 0.0D ? -1 : 0);
   }

   @Override
   public FieldData assign(FieldSandbox newSandbox, FieldData assignBy) throws FieldOperateException {
      // Keeps the smaller of the two costs and mutates this value. For example, 5 assigned by 3
      // becomes 3, while 3 assigned by 5 stays 3.
      if (this.getTypeCode() != assignBy.getTypeCode()) {
         throw new FieldOperateException();
      } else {
         if (this.cost > ((FieldCostPerUnitData)assignBy).getCost()) {
            this.cost = ((FieldCostPerUnitData)assignBy).getCost();
         }

         return this;
      }
   }

   @Override
   public FieldData append(FieldSandbox newSandbox, FieldData appendBy) throws FieldOperateException {
      // Keeps the larger cost: 3 appended by 5 becomes 5.
      if (this.getTypeCode() != appendBy.getTypeCode()) {
         throw new FieldOperateException();
      } else {
         if (this.cost < ((FieldCostPerUnitData)appendBy).getCost()) {
            this.cost = ((FieldCostPerUnitData)appendBy).getCost();
         }

         return this;
      }
   }

   @Override
   public FieldData increment(FieldSandbox newSandbox, FieldData incrementBy) throws FieldOperateException {
      // Adds the operand's cost in place; group and unit are untouched.
      if (this.getTypeCode() != incrementBy.getTypeCode()) {
         throw new FieldOperateException();
      } else {
         this.cost += ((FieldCostPerUnitData)incrementBy).getCost();
         return this;
      }
   }

   public Sandbox getSandbox3() {
      // Uses the current sandbox when none is held or the held one is not a Sandbox.
      return this.sandbox == null || !(this.sandbox instanceof Sandbox) ? Util.getCurrentSandbox() : (Sandbox)this.sandbox;
   }

   @Override
   public LinkedNodeList getChoices() {
      return this.getSandbox3().listFormats(false);
   }

   @Override
   public int getScaleKind(FieldFormat format) {
      // Depends only on whether the group is time-scaled; the format argument is ignored.
      return this.getUnitGroup() instanceof TimeScaleUnitGroup ? 2 : 0;
   }

   /**
    * Formats a cost per unit by scaling it with the unit's base value and appending "/" plus the
    * unit label, unless omitUnit is set. The public group and unit fields may hold placeholders
    * after readExternal until resolve or bind replaces them.
    */
   public static class costPerUnitFormat extends FieldFormat implements FieldCostData.CostFormatProvider, UnitGroup.MutableUnitProvider {
      public static final long serialVersionUID = 1801763034212410671L;
      public UnitGroup unitGroup;
      public Unit unit;
      public FieldCostData.costFormat costFormat;
      /**
       * When set, output has no unit suffix and parseValue reads the whole text as a cost.
       */
      private boolean omitUnit;
      private Massager massager;

      /**
       * No unit is set, so getUnit reports eachUnit.
       */
      public costPerUnitFormat() {
         this(new FieldCostData.costFormat(), false);
      }

      public costPerUnitFormat(FieldCostData.costFormat costFormat, boolean omitUnit) {
         this.omitUnit = omitUnit;
         this.costFormat = costFormat;
      }

      public costPerUnitFormat(FieldCostData.costFormat costFormat, UnitGroup group, Unit unit) {
         this.setUnitGroup(group);
         this.setUnit(unit);
         this.omitUnit = false;
         this.costFormat = costFormat;
      }

      public costPerUnitFormat(costPerUnitFormat in) {
         // Copies the unit, omitUnit and the cost format reference. The unit group and massager
         // are not copied.
         this.setUnit(in.unit);
         this.omitUnit = in.omitUnit;
         this.costFormat = in.costFormat;
      }

      @Override
      public Massager getMassager() {
         return this.massager;
      }

      @Override
      public void buildMassager() {
         // Built at most once and only when a group is set. It scales a value by the unit's base
         // value.
         if (this.unitGroup != null && this.massager == null) {
            this.massager = new FieldUnitData.UnitsMassager(this) {
               @Override
               public double massage(double value) {
                  return value * unit.getBaseValue();
               }
            };
         }

      }

      @Override
      public FieldCostData.costFormat getCostFormat() {
         return this.costFormat;
      }

      @Override
      public void writeExternal(ObjectOutput out) throws IOException {
         // The version is 2 when both ids can be written, otherwise 1 followed by a null object.
         boolean hasUnits = this.unitGroup != null && this.unit != null;
         // Version 2 stores unit ids, version 1 a null unit object
         out.writeInt(hasUnits ? 2 : 1);
         super.writeExternal(out);
         out.writeObject(this.costFormat);
         if (hasUnits) {
            out.writeLong(this.unitGroup.getInternalId());
            out.writeLong(this.unit.getInternalId());
         } else {
            out.writeObject(null);
         }

      }

      @Override
      public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
         // Version 0 streams have no superclass fields. The cost format is read inline and its
         // style copied. Version 1 reads the unit as an object, and version 2 rebuilds placeholder
         // group and unit from their ids.
         int version = in.readInt();
         if (version == 0) {
            this.costFormat = new FieldCostData.costFormat();
            this.costFormat.readExternal(in);
            this.style = this.costFormat.getStyle();
         } else {
            super.readExternal(in);
            this.costFormat = (FieldCostData.costFormat)in.readObject();
         }

         if (version < 2) {
            this.unit = (Unit)in.readObject();
         } else {
            this.unitGroup = new UnitGroup.DummyUnitGroup(in.readLong());
            this.unit = new Unit.DummyUnit(in.readLong());
         }

      }

      @Override
      public FieldFormat resolve(FieldSandbox sandbox) {
         costPerUnitFormat result = null;
         costPerUnitFormat candidate = null;
         LinkedNodeList formats = ((Sandbox)sandbox).formatsForCode(this.getStyle());
         Iterator it = formats.iterator();

         // Same currency wins; otherwise the last percent format with the same pattern
         while(it.hasNext()) {
            costPerUnitFormat cost = (costPerUnitFormat)it.next();
            if (cost.costFormat.currencyCode.equals(this.costFormat.currencyCode)) {
               result = cost;
               break;
            }

            if (this.costFormat.isPercent() && cost.costFormat.isPercent() && this.costFormat.pattern != null && cost.costFormat.pattern != null && this.costFormat.pattern.equals(cost.costFormat.pattern)) {
               candidate = cost;
            }
         }

         if (result != null) {
            result = (costPerUnitFormat)result.clone();
            result.copyFrom(this);
         } else if (candidate != null) {
            result = (costPerUnitFormat)candidate.clone();
            result.copyFrom(this);
         }

         if (this.unitGroup != null && result != null) {
            result.unitGroup = sandbox.getUnitGroup(this.unitGroup.getInternalId());
            if (result.unitGroup != null) {
               // This format's unit must be non-null whenever its group is set, because its id is
               // read here.
               result.unit = result.unitGroup.getUnitById(this.unit.getInternalId());
            } else {
               result.unit = null;
            }
         }

         return result;
      }

      @Override
      public FieldFormat derive(int mask, int flags) {
         // Mask and flags are ignored, and omitUnit resets to false.
         return new costPerUnitFormat(this.costFormat, this.unitGroup, this.unit);
      }

      @Override
      public boolean bind(FieldSandbox sandbox) {
         // After the superclass binds, a set unit is swapped for the sandbox's unit with the same
         // id. Binding fails if no such unit exists; a format without a unit binds whenever the
         // superclass does.
         if (super.bind(sandbox)) {
            if (this.unit != null) {
               Unit actual = FieldSandboxUtilities.findUnit(sandbox, this.unit.getInternalId());
               if (actual == null) {
                  return false;
               }

               this.unit = actual;
            }

            return true;
         } else {
            return false;
         }
      }

      @Override
      public boolean equals(Object other) {
         // Units compare by identity after getUnit maps null to eachUnit, so two unitless formats
         // match on unit.
         return other instanceof costPerUnitFormat ? ((costPerUnitFormat)other).getUnit() == this.getUnit() && this.costFormat.equals(((costPerUnitFormat)other).costFormat) : false;
      }

      @Override
      public String toString() {
         // Without omitUnit, produces the cost format's text, a slash and the unit label.
         return this.omitUnit ? this.costFormat.toString() : this.costFormat.toString() + "/" + this.getUnit().getLabel();
      }

      @Override
      public double scaleValue(double minute) {
         // The argument is a per-base-unit cost. For example, 5 with a base value of 8 hands 40 to
         // the cost format.
         return this.costFormat.scaleValue(minute * this.getUnit().getBaseValue());
      }

      @Override
      public String formatNumberWithUnit(double minute) {
         return this.omitUnit ? this.costFormat.formatNumberWithUnit(minute) : this.costFormat.formatNumberWithUnit(minute) + "/" + this.getUnit().getLabel();
      }

      @Override
      public String formatNumber(double minute) {
         return this.formatWithUnit(minute, this.getUnit());
      }

      public String formatWithUnit(double minute, Unit unit) {
         if (this.omitUnit) {
            // Bypasses the cost format, showing up to five decimals. For example, 5 under base
            // value 8 gives "40".
            String pattern = "#0.#####";
            DecimalFormat actual = new DecimalFormat(pattern);
            return actual.format(minute * unit.getBaseValue());
         } else {
            return this.costFormat.formatNumber(minute * unit.getBaseValue()) + "/" + unit.getLabel();
         }
      }

      @Override
      public String formatData(FieldData data) {
         // Returns an empty string when the data accepts this format. Otherwise a unitless format
         // uses the data's own unit.
         if (data.acceptsFormat(this)) {
            return "";
         } else {
            return this.unit == null && data instanceof FieldCostPerUnitData ? this.formatWithUnit(data.getDoubleValue(), ((FieldCostPerUnitData)data).getUnit2()) : this.formatNumber(data.getDoubleValue());
         }
      }

      @Override
      public boolean acceptsData(FieldData data) {
         return data instanceof FieldCostPerUnitData;
      }

      @Override
      public Unit getUnit() {
         // A null unit is reported as eachUnit, so callers never see null here.
         return this.unit == null ? GenericUnitGroup.eachUnit : this.unit;
      }

      @Override
      public void setUnit(Unit newunit) {
         this.unit = newunit;
      }

      @Override
      public void setIds(int unitgroupid, int costformatid) {
      }

      @Override
      public void setUnitGroup(UnitGroup group) {
         this.unitGroup = group;
      }

      @Override
      public UnitGroup getUnitGroup() {
         return this.unitGroup;
      }

      /**
       * Static accessor for the private flag, used by parseValue.
       */
      public static boolean isOmitUnit(costPerUnitFormat format) {
         return format.omitUnit;
      }
   }

   /**
    * Renders every value as the same constant it passes to its superclass, whatever the data.
    * parseValue treats it as consuming the entire text.
    */
   public static class XMLEffortScaleFormat extends FieldFormat {
      public XMLEffortScaleFormat() {
         super(8);
      }

      @Override
      public String formatData(FieldData data) {
         return String.valueOf(8);
      }

      @Override
      public String formatNumber(double numericValue) {
         return String.valueOf(8);
      }
   }
}
