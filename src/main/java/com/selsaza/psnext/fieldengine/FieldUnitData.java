/*
 * Holds a numeric amount in base units together with the unit group and unit it is shown in, and
 * supports parsing, formatting, comparing and combining such amounts inside the field engine.
 * Serialization writes only the internal ids of the group and unit. Reading restores them as Dummy
 * placeholders, and validate4 must run afterwards to swap in real objects from the sandbox.
 * UnitFormat does the normal display: it divides the stored amount by a unit's base value and
 * appends the unit label. XMLUnitFormat converts amounts to and from PTnHnMnS duration strings.
 * UnitsMassager collects the units of several values to choose one shared unit, rescales values to
 * it, and then writes that unit back to its provider.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.GenericUnitGroup;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.TimeScaleUnitGroup;
import com.selsaza.psnext.framework.Unit;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.framework.UnitProvider;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.UnresolvableMode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;

/**
 *
 * FieldUnitData extends FieldDoubleData.
 * An instance of FieldUnitData contains a value (amount) together with the
 * unit group and the unit it is expressed in.
 *
 *
 * @see FieldData
 * @see FieldIntegerData
 * @see FieldDoubleData
 * @see FieldDurationData
 * @see FieldCostData
 * @see FieldCostRateData
 * @see FieldEffortData
 *
 */
public class FieldUnitData extends FieldDoubleData implements UnitGroup.MutableUnitProvider {

    /**
     * Used by getText, which reads the key "unit" for the localized name of this data type.
     */
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("fieldengine.FieldUnitData");
    /**
     * After readExternal or readValue, this field and unit hold Dummy placeholders that carry only
     * internal ids until validate4 resolves them.
     */
    private UnitGroup unitGroup;
    private Unit unit;
    public static final long serialVersionUID = -7299821316269942861L;

    /**
     * Construct a zero-valued new field unit data corresponding to one unit of
     * the base unit of the GenericUnitGroup.
     */
    public FieldUnitData() {
        // The cast picks the sandbox constructor; a bare null would be ambiguous with the
        // FieldUnitData copy constructor.
        this((FieldSandbox) null);
    }

    /**
     * Construct a zero-valued new field unit data corresponding to one unit of
     * the base unit of the GenericUnitGroup and associated with a FieldSandbox.
     *
     * @param associatedSandbox The FieldSandbox that will be associated with
     * this FieldUnitData.
     */
    public FieldUnitData(FieldSandbox associatedSandbox) {
        super(associatedSandbox);
        // No group is set yet at this point, so resetState sets the amount to 0 and the unit to
        // GenericUnitGroup.eachUnit. The generic group is attached only afterwards.
        resetState();
        setUnitGroup(new GenericUnitGroup());
    }

    /**
     * Starts from the default generic group and unit, then stores the amount as given, with no
     * unit conversion.
     */
    public FieldUnitData(FieldSandbox associatedSandbox, double amount) {
        this(associatedSandbox);
        setAmountOnly(amount);
    }

    /**
     * Constructs a new field unit data
     *
     * @param associatedSandbox The sandbox in which it should be associated
     * @param amount The amount of that instance; expects to be in base units
     * @param group The group to which it belongs
     * @param unit The unit of measure; expects that unit to be in the group
     */
    public FieldUnitData(FieldSandbox associatedSandbox, double amount, UnitGroup group, Unit unit) {
        super(associatedSandbox);

        // Stores the group and unit exactly as passed and does not check that the unit belongs to
        // the group.
        setAll(amount, group, unit);
    }

    /**
     * Construct a zero-valued new field unit data corresponding to one unit of
     * the base unit of an UnitGroup and associated with a FieldSandbox.
     *
     * @param sandbox The FieldSandbox that will be associated with this
     * FieldUnitData.
     * @param group The UnitGroup to which this FieldUnitData should be
     * associated.
     */
    public FieldUnitData(FieldSandbox sandbox, UnitGroup group) {
        // Calls getBaseUnit on the group, so a null group throws NullPointerException.
        this(sandbox, 0.0, group, group.getBaseUnit());
    }

    /**
     * Construct a new FieldUnitData with same content as specified fielddata
     *
     * @param origin is the FieldUnitData object to copy
     */
    public FieldUnitData(FieldUnitData origin) {
        super(origin);

        // origin has the static type FieldUnitData, so the FieldUnitData overload is chosen. It
        // copies the amount, and it shares the group and unit references instead of duplicating
        // them.
        copyFrom(origin);
    }

    /**
     * A description for this type of data.
     *
     * @return the description as a String
     */
    @Override
    public String getDescription() {
        return null;
    }

    /**
     * The first combo entry is the default-format string, followed by one UnitFormat per unit in
     * this group. Each of those copies decimals and grouping from the reference format and uses
     * precision 1.
     */
    @Override
    public DefaultComboBoxModel buildFormatModel(final FieldFormat instanceFormat, final boolean currentValueInstance) {

        DefaultComboBoxModel model = new DefaultComboBoxModel();
        UnitGroup unitGroup = this.getUnitGroup();

        FieldData.DefaultString defaultEntry = new FieldData.DefaultString(getDefaultFormat().toString());
        // With no instance format, the reference is a fresh default UnitFormat, which has 2
        // decimals and no grouping.
        FieldFormat referenceFormat = instanceFormat != null ? instanceFormat : (FieldFormat) getDefaultFormat();

        model.addElement(defaultEntry);

        Iterator iter = unitGroup.unitIterator();

        while (iter.hasNext()) {
            Unit unit = (Unit) iter.next();
            UnitFormat uf = new UnitFormat(unitGroup, unit, referenceFormat.getDecimals(), referenceFormat.isGrouped(), 1);
            model.addElement(uf);
        }

        // The value's own instance selects the default entry. Any other caller gets the reference
        // format selected, which may not be one of the added entries.
        if (currentValueInstance) {
            model.setSelectedItem(defaultEntry);
        } else {
            model.setSelectedItem(referenceFormat);
        }

        return model;
    }

    /**
     * Gets the unit of this field unit data.
     *
     * @return the unit corresponding to this field unit data
     */
    @Override
    public Unit getUnit() {
        return unit;
    }

    @Override
    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    @Override
    public UnitGroup getUnitGroup() {
        return unitGroup;
    }

    @Override
    public void setUnitGroup(UnitGroup unitGroup) {
        this.unitGroup = unitGroup;
    }

    /**
     * The amount for this value
     *
     * @return the value as a double
     */
    public double getAmount() {
        // value is the inherited double field. The amount getters and setters and the double-value
        // getters and setters all read and write this same field.
        return value;
    }

    public void setAmount(double value) {
        this.value = value;
    }

    @Override
    public double getDoubleValue() {
        return value;
    }

    @Override
    public void setDoubleValue(double value) {
        this.value = value;
    }

    @Override
    public void copyFrom(FieldData origin) {
        // Only the group and unit are copied here, and the amount is left untouched. Origins of
        // any other type are ignored.
        if (origin instanceof FieldUnitData) {
            setUnitGroup(((FieldUnitData) origin).getUnitGroup());
            setUnit(((FieldUnitData) origin).getUnit());
        }
    }

    /**
     * Externalize this object
     *
     * @param oos is the stream
     * @exception IOException on failure
     */
    @Override
    public void writeExternal(ObjectOutput oos) throws IOException {
        // This record marker is read and discarded by readExternal, so the two methods must stay
        // in step.
        oos.writeInt(0);
        super.writeExternal(oos);
        // writeValue adds only the group id and then the unit id, which readExternal reads back in
        // that order after the superclass part.
        writeValue(oos);
    }

    /**
     * Externalize this object's value
     *
     * @param oos is the stream
     * @exception IOException on failure
     */
    @Override
    public void writeValue(ObjectOutput oos) throws IOException {
        // Both unitGroup and unit must be non-null here, or a NullPointerException is thrown.
        oos.writeLong(unitGroup.getInternalId());
        oos.writeLong(unit.getInternalId());
    }

    /**
     * Internalize this object
     *
     * @param ois is the stream
     * @exception IOException on failure
     * @exception ClassNotFoundException on failure
     */
    @Override
    public void readExternal(ObjectInput ois) throws IOException, ClassNotFoundException {
        ois.readInt();
        super.readExternal(ois);
        // Only the group and unit ids are read here. They become Dummy placeholders until
        // validate4 swaps in real objects from the sandbox. The leading int is a record
        // marker written as 0 by writeExternal.
        unitGroup = new UnitGroup.DummyUnitGroup(ois.readLong());
        unit = new Unit.DummyUnit(ois.readLong());
    }

    /**
     * Internalize any extra data in our value(s).
     *
     * @param ois
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @Override
    public void readExtra(ObjectInput ois) throws IOException, ClassNotFoundException {
        // The layout readExtra expects is a double amount followed by the group id and the unit
        // id.
        value = ois.readDouble();
        readValue(ois);
    }

    /**
     * Internalize this object's value
     *
     * @param ois is the stream
     * @exception IOException on failure
     * @exception ClassNotFoundException on failure
     */
    @Override
    public void readValue(ObjectInput ois) throws IOException, ClassNotFoundException {
        unitGroup = new UnitGroup.DummyUnitGroup(ois.readLong());
        unit = new Unit.DummyUnit(ois.readLong());
    }

    /**
     * Resolves the unit group and the unit against the sandbox, after the
     * superclass resolution.
     *
     * @param sandbox is the sandbox to resolve references with
     * @return the result of the superclass resolution
     */
    @Override
    public boolean validate4(FieldSandbox sandbox) {
        // Only the superclass result is returned; whether the unit group resolves has no effect on
        // it.
        boolean result = super.validate4(sandbox);

        UnitGroup unitGroup = null;
        // The mode comes from the sandbox argument, but both lookup paths query this object's own
        // sandbox field.
        if (sandbox.getResolveMode() == ResolveMode.BY_NAME) {
            ExtIterator iter = this.sandbox.getUnitGroupIterator();
            iter.reset();
            // The iterator advances only on a miss, and break stops at the first group whose name
            // equals the current group's name.
            while (iter.hasNext()) {
                Object object = iter.current();
                if (object instanceof UnitGroup
                        && ((UnitGroup) object).getName().equals(this.unitGroup.getName())) {
                    unitGroup = (UnitGroup) object;
                    break;
                } else {
                    iter.next();
                }
            }
        } else {
            // Outside name mode, the group is looked up by the placeholder's internal id.
            unitGroup = this.sandbox.getUnitGroup(this.unitGroup.getInternalId());
        }

        // If no group is found and the mode is not DROP, both fields keep their current objects,
        // which may still be placeholders. Under DROP, a missing group falls back to a new
        // GenericUnitGroup.
        if (unitGroup != null || sandbox.getUnresolvableMode() == UnresolvableMode.DROP) {
            if (unitGroup == null) {
                this.unitGroup = new GenericUnitGroup();
            } else {
                this.unitGroup = unitGroup;
            }

            // The unit is resolved by id within the chosen group, and an unknown id falls back to
            // that group's base unit. After a DROP fallback, the old id is looked up in the
            // generic group in the same way.
            unit = this.unitGroup.getUnitById(unit.getInternalId());
            if (unit == null) {
                unit = this.unitGroup.getBaseUnit();
            }
        }

        return result;
    }

    /**
     * The type code for this field
     *
     * @return the type code
     */
    @Override
    public int getTypeCode() {
        // The operator switches, acceptsOperand and compareValues all test for this code to
        // recognise another FieldUnitData.
        return 16;
    }

    /**
     * The localized name of this type of data
     *
     * @return the text
     */
    @Override
    public String getText() {
        return bundle.getString("unit");
    }

    public void setAmountOnly(double amount) {
        setAmount(amount);
    }

    public void setAll(double amount, UnitGroup ug, Unit unit) {
        setAmount(amount);
        setUnitGroup(ug);
        setUnit(unit);
    }

    /**
     * Copy the fields from the passed-in FieldUnitData. All like-type field
     * properties of the passed FieldUnitData will be copied to this object.
     *
     * @param origin is the data to copy
     */
    public void copyFrom(FieldUnitData origin) {
        setAmount(origin.getAmount());
        setUnitGroup(origin.getUnitGroup());
        setUnit(origin.getUnit());
    }

    @Override
    public double getNumericValue(FieldFormat format) {
        // Conversion is delegated to the format. For a UnitFormat with unit base 60 and precision
        // 1, an amount of 120 gives 2.0.
        return format.toStored(getAmount());
    }

    @Override
    public int parse2(String string, FieldFormat format) {

        // The number is parsed into a separate FieldDoubleData, so this object's amount changes
        // only when the whole parse succeeds.
        FieldDoubleData dummy = new FieldDoubleData(sandbox);
        FieldUnitData myUnitData = this;

        // The XML path consumes the whole string. A negative result from parseDuration means
        // failure, so 0 is returned and the value is left unchanged.
        if (format instanceof XMLUnitFormat) {
            double value = ((XMLUnitFormat) format).parseDuration(string, unit);
            if (value < 0.0) {
                return 0;
            }
            this.value = value;
            return string.length();
        }

        int nbRead = 0;

        nbRead += dummy.parse2(string, format);

        if (nbRead > 0) {
            String unitString = string.substring(nbRead);
            // The text after the number is matched against the group's unit labels, with this
            // object passed as the provider. A positive count adds the label's characters to the
            // total.
            int nbReadForUnit = myUnitData.getUnitGroup().indexOfUnit(unitString, myUnitData);
            if (nbReadForUnit > 0) {
                nbRead += nbReadForUnit;
            } else if (myUnitData.unit == null) {
                nbRead = 0;
            }
        }

        if (nbRead > 0) {
            // The parsed number is in the current unit and is stored in base units. For example,
            // "3" with a unit of base value 60 stores 180.
            myUnitData.setAmount(dummy.getDoubleValue() * myUnitData.getUnit().getBaseValue());
        }

        return nbRead;
    }

    @Override
    public String format2(FieldFormat overridingFormat) {

        // A null format falls back to a fresh default UnitFormat, which formats with this data's
        // own unit.
        FieldFormat actualFormat = (overridingFormat) != null ? overridingFormat : getDefaultFormat();

        return actualFormat.formatData(this);
    }

    @Override
    public void resetState() {
        setAmount(0.0);
        // With a group present, the unit resets to that group's base unit; without one, it resets
        // to the generic each unit.
        setUnit(getUnitGroup() == null ? GenericUnitGroup.eachUnit : getUnitGroup().getBaseUnit());
    }

    @Override
    public boolean isEditable() {
        return (getAmount() == 0.0);
    }

    @Override
    public FieldFormat getDefaultFormat() {
        // The default and effective formats are both new UnitFormats with 2 decimals, no grouping,
        // precision 1 and no fixed unit.
        return new UnitFormat();
    }

    @Override
    public FieldFormat getEffectiveFormat() {
        return new UnitFormat(2, false, 1);
    }

    @Override
    public Object clone() {
        // Cloning goes through the copy constructor, so the clone shares the group and unit
        // objects.
        return new FieldUnitData(this);
    }

    //  --------------------- Operators --------------------------
    @Override
    public FieldData negate(FieldSandbox associatedSandbox1) throws FieldOperateException {
        return new FieldUnitData(associatedSandbox1, Math.abs(getAmount()), getUnitGroup(), getUnit());
    }

    @Override
    public FieldData multiply(FieldSandbox associatedSandbox1, FieldData fieldData) throws FieldOperateException {
        // A null operand yields a copy of this value.
        if (fieldData == null) {
            return (FieldData) this.clone();
        }

        switch (fieldData.getTypeCode()) {
            case 16:
                return new FieldUnitData(associatedSandbox1, getAmount() + ((FieldUnitData) fieldData).getAmount(), getUnitGroup(), getUnit());
            default:
                throw new FieldOperateException();
        }
    }

    @Override
    public FieldData divide(FieldSandbox associatedSandbox1, FieldData fieldData) throws FieldOperateException {
        if (fieldData == null) {
            return (FieldData) this.clone();
        }

        switch (fieldData.getTypeCode()) {
            case 16:
                return new FieldUnitData(associatedSandbox1, getAmount() - ((FieldUnitData) fieldData).getAmount(), getUnitGroup(), getUnit());
            default:
                throw new FieldOperateException();
        }
    }

    @Override
    public FieldData modulo(FieldSandbox associatedSandbox1, FieldData fieldData) throws FieldOperateException {

        switch (fieldData.getTypeCode()) {
            case 0:
                return new FieldUnitData(associatedSandbox1, getAmount() * ((FieldIntegerData) fieldData).getIntValue(), getUnitGroup(), getUnit());
            case 1:
                return new FieldUnitData(associatedSandbox1, getAmount() * ((FieldDoubleData) fieldData).getDoubleValue(), getUnitGroup(), getUnit());
            case 9:
                // This branch is allowed only when the group is a TimeScaleUnitGroup; any other
                // group throws.
                if (getUnitGroup() instanceof TimeScaleUnitGroup) {
                    return new FieldCostData(associatedSandbox1, getAmount() * ((FieldCostRateData) fieldData).getRate());
                } else {
                    throw new FieldOperateException();
                }
            case 8:
                return new FieldUnitData(associatedSandbox1, getAmount() * ((FieldCostData) fieldData).getValue(), getUnitGroup(), getUnit());
            case 15:
                return new FieldCostData(associatedSandbox1, getAmount() * ((FieldCostPerUnitData) fieldData).getCost());
            default:
                throw new FieldOperateException();
        }
    }

    @Override
    public FieldData power(FieldSandbox associatedSandbox1, FieldData fieldData) throws FieldOperateException {

        switch (fieldData.getTypeCode()) {
            case 0:
                // Each branch maps a zero divisor to a result of 0 instead of dividing. For
                // example, an amount of 5 with an operand of 0 gives 0.
                return new FieldUnitData(associatedSandbox1, ((FieldIntegerData) fieldData).getIntValue() == 0 ? 0 : getAmount() / ((FieldIntegerData) fieldData).getIntValue(), getUnitGroup(), getUnit());
            case 1:
                return new FieldUnitData(associatedSandbox1, ((FieldDoubleData) fieldData).getDoubleValue() == 0 ? 0 : getAmount() / ((FieldDoubleData) fieldData).getDoubleValue(), getUnitGroup(), getUnit());
            case 5:
                return new FieldUnitRateData(associatedSandbox1, ((FieldDurationData) fieldData).getDuration() == 0 ? 0 : getAmount() / ((FieldDurationData) fieldData).getDuration(), getUnitGroup(), getUnit(), ((FieldDurationData) fieldData).getTimeScale2());
            case 7:
                return new FieldDoubleData(associatedSandbox1, ((FieldEffortData) fieldData).getHours() == 0 ? 0 : getAmount() / ((FieldEffortData) fieldData).getHours());
            case 8:
                return new FieldUnitData(associatedSandbox1, ((FieldCostData) fieldData).getValue() == 0 ? 0 : getAmount() / ((FieldCostData) fieldData).getValue(), getUnitGroup(), getUnit());
            case 16:
                return new FieldDoubleData(associatedSandbox1, ((FieldUnitData) fieldData).getAmount() == 0 ? 0 : getAmount() / ((FieldUnitData) fieldData).getAmount());
            default:
                throw new FieldOperateException();
        }
    }

    // --------------------------- Comparison ------------------------------
    @Override
    public boolean acceptsOperand(FieldData fieldData) {
        // Only another FieldUnitData, with type code 16, is accepted. isEqualTo returns false for
        // everything else.
        switch (fieldData.getTypeCode()) {
            case 16:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isEqualTo(FieldSandbox associatedSandbox1, FieldData fieldData) {
        if (acceptsOperand(fieldData)) {
            // Compares the raw stored amounts with an 8-ULP tolerance, so tiny rounding
            // differences count as equal. Units and groups are not compared.
            return equalsWithinUlps(value, fieldData.getDoubleValue(), 8);
        }
        return false;
    }

    @Override
    public int compareValues(FieldSandbox associatedSandbox1, FieldData fieldData) {
        double compared;

        switch (fieldData.getTypeCode()) {

            case 16:
                // Amounts are compared in base units, regardless of either side's unit group.
                compared = getAmount() - ((FieldUnitData) fieldData).getAmount();
                break;

            default:

                // A non-editable operand of another type is ordered by type code. Against code 8,
                // for example, the result is 16 − 8 = 8 and is returned without being clamped to
                // ±1.
                if (!fieldData.isEditable()) {
                    return getTypeCode() - fieldData.getTypeCode();
                }

                // An editable operand of another type is treated as zero, so only the sign of this
                // amount counts.
                compared = getAmount();
        }

        // The difference is clamped to −1, 0 or 1. For example, 7.5 − 2 gives 1.
        compared = compared > 0.0 ? 1 : compared < 0.0 ? -1 : 0;
        return (int) compared;
    }

    // --------------------------- Miscellaneous ------------------------------
    @Override
    public FieldData assign(FieldSandbox associatedSandbox1, FieldData fieldData) throws FieldOperateException {
        if (this.getTypeCode() == fieldData.getTypeCode()) {
            if (this.getAmount() > ((FieldUnitData) fieldData).getAmount()) {
                this.setAmount(((FieldUnitData) fieldData).getAmount());
            }
            return this;
        } else {
            throw new FieldOperateException();
        }
    }

    @Override
    public FieldData append(FieldSandbox associatedSandbox1, FieldData fieldData) throws FieldOperateException {
        if (this.getTypeCode() == fieldData.getTypeCode()) {
            if (this.getAmount() < ((FieldUnitData) fieldData).getAmount()) {
                this.setAmount(((FieldUnitData) fieldData).getAmount());
            }
            return this;
        } else {
            throw new FieldOperateException();
        }
    }

    @Override
    public FieldData increment(FieldSandbox sandbox, FieldData rightOperand) throws FieldOperateException {
        // Adding requires the same type code and the same unit-group internal id. The amount of
        // this object is changed in place and this object is returned.
        if (this.getTypeCode() == rightOperand.getTypeCode() && this.getUnitGroup().getInternalId() == ((FieldUnitData) rightOperand).getUnitGroup().getInternalId()) {
            this.setAmount(this.getAmount() + ((FieldUnitData) rightOperand).getAmount());
            return this;
        } else {
            throw new FieldOperateException();
        }
    }

    @Override
    public LinkedNodeList getChoices() {
        // There is no fixed list of choices; an empty list is returned each time.
        return new LinkedNodeList();
    }

    @Override
    public int getScaleKind(FieldFormat format) {
        // Returns 1 for time-scale groups and 0 for all other groups, ignoring the format.
        return this.getUnitGroup() instanceof TimeScaleUnitGroup ? 1 : 0;
    }

    @Override
    public int getDecimalPlaces(FieldFormat format) {
        return 3;
    }

    /**
     * Reads the private field directly. UnitFormat.formatData uses it to get the data's own unit.
     */
    public static Unit unitOf(FieldUnitData wut) {
        return wut.unit;
    }

    /**
     * Formats amounts as PTnHnMnS strings and parses them back. The scaled flag decides whether a
     * non-time unit's base value takes part in the conversion.
     */
    public static class XMLUnitFormat extends FieldFormat implements Externalizable {

        public boolean scaled = false;

        public XMLUnitFormat() {
            scaled = false;
        }

        /**
         * Externalize this object
         *
         * @param oos is the stream
         * @exception IOException on failure
         */
        @Override
        public void writeExternal(ObjectOutput oos) throws IOException {
            // This marker int is read and ignored by readExternal.
            oos.writeInt(0);
            super.writeExternal(oos);
        }

        /**
         * Internalize this object
         *
         * @param ois is the stream
         * @exception IOException on failure
         * @exception ClassNotFoundException on failure
         */
        @Override
        public void readExternal(ObjectInput ois) throws IOException, ClassNotFoundException {
            ois.readInt();
            super.readExternal(ois);
        }

        @Override
        public boolean equals(Object object) {
            // Any XMLUnitFormat equals any other, whatever its scaled setting.
            return object instanceof XMLUnitFormat;
        }

        @Override
        public String toString() {
            return format3(getSampleValue());
        }

        @Override
        public FieldFormat withPrecision(int decimals, int maxDecimals) {
            return new XMLUnitFormat();
        }

        @Override
        public boolean accepts(FieldData data) {
            return data instanceof FieldUnitData;
        }

        @Override
        public String formatData(FieldData data) {
            return (data instanceof FieldUnitData)
                    ? formatDuration(((FieldUnitData) data).getAmount(), ((FieldUnitData) data).getUnit())
                    : "";
        }

        // Formats the amount as an ISO 8601 duration (PTnHnMnS)
        public String formatDuration(double hours, Unit unit) {
            // For a non-TimeScale unit, the amount is taken as hours and multiplied by 3600, then
            // also by the base value when scaled. A TimeScale amount is divided by the second's
            // tick length. Example: 1.5 unscaled gives 5400 seconds, which prints as PT1H30M0S.
            double seconds = hours;

            if (!(unit instanceof TimeScale)) {
                seconds *= 3600.0;
                if (scaled) {
                    seconds *= unit.getBaseValue();
                }
            } else if (unit instanceof TimeScale) {
                seconds /= TimeScale.second.getTickLength();
            }

            // The cast truncates toward zero, so fractional seconds are dropped; 5400.9 prints the
            // same as 5400.
            long i = (long) seconds; // toss the float bits
            long h = i / 3600;
            i -= h * 3600;
            long m = i / 60;
            i -= m * 60;
            long s = i;

            StringBuffer sb = new StringBuffer("PT");
            sb.append(h);
            sb.append("H");
            sb.append(m);
            sb.append("M");
            sb.append(s);
            sb.append("S");
            return sb.toString();
        }

        /**
         * Requires a PT prefix, an S suffix and both H and M parts, while the seconds may be
         * fractional. PT1H30M0S gives 5400 seconds, which is 1.5 for an unscaled non-time unit.
         * Any missing part or bad number throws inside the try and comes back as −1.0.
         */
        public double parseDuration(String entry, Unit unit) {
            try {
                if (entry.startsWith("PT") && entry.endsWith("S")) {
                    String str = entry.substring(2, entry.length() - 1);
                    int idx = str.indexOf("H");
                    long h = Long.parseLong(str.substring(0, idx));
                    str = str.substring(idx + 1);
                    idx = str.indexOf("M");
                    long m = Long.parseLong(str.substring(0, idx));
                    str = str.substring(idx + 1);

                    double durationValue = 3600.0 * h;
                    durationValue += 60 * m;
                    durationValue += Double.parseDouble(str);

                    // This reverses formatDuration: TimeScale units multiply by the second's tick
                    // length, and other units divide by 3600 and, when scaled, by the base value.
                    if (unit instanceof TimeScale) {
                        durationValue *= TimeScale.second.getTickLength();
                    } else {
                        durationValue /= 3600.0;
                        if (scaled) {
                            durationValue /= unit.getBaseValue();
                        }
                    }

                    return durationValue;
                } else {
                    return -1.0;
                }
            } catch (Throwable t) {
                return -1.0;
            }
        }

        @Override
        public double toStored(double n) {
            return 0.0;
        }

        @Override
        public String formatSuffixed(double n) {
            return null;
        }
    }

    /**
     * A caller passes each incoming value to collect, checks isActive, rescales with massage, and
     * then calls finish. finish writes the chosen unit to the provider and clears this object's
     * state for the next pass.
     */
    public static class UnitsMassager implements FieldFormat.Massager {

        public Unit unit;
        public UnitGroup group;
        private UnitProvider provider;

        public UnitsMassager(UnitProvider provider) {
            super();
            this.provider = provider;
        }

        @Override
        public void collect(FieldDataProvider incoming, FieldData incomingFieldData) {
            // Once mixed units have forced a GenericUnitGroup, later calls to collect change
            // nothing.
            if (!(this.group instanceof GenericUnitGroup)) {
                if (incomingFieldData instanceof UnitProvider) {

                    Unit incomingUnit = null;

                    // The incoming provider's unit takes priority over the field data's own unit.
                    if (incoming instanceof UnitProvider) {
                        incomingUnit = ((UnitProvider) incoming).getUnit();
                    } else {
                        incomingUnit = ((UnitProvider) incomingFieldData).getUnit();
                    }

                    UnitGroup ug = null;

                    if (incoming instanceof UnitGroup.Provider) {
                        ug = ((UnitGroup.Provider) incoming).getUnitGroup();
                    }

                    // The first value with units sets the unit and group. A later value with a
                    // different or missing unit forces the generic each unit only when its group
                    // differs from the collected one or is unknown. A different unit from the same
                    // group keeps the first unit.
                    if (this.unit == null) {
                        this.unit = incomingUnit;
                        this.group = ug;
                    } else if (incomingUnit == null || !this.unit.equals(incomingUnit)) {
                        if (this.group != null && (ug == null || !this.group.equals(ug))) {
                            this.unit = GenericUnitGroup.eachUnit;
                            this.group = new GenericUnitGroup();
                        }
                    }
                } else {
                    // Data that carries no unit forces the generic group and each unit.
                    this.unit = GenericUnitGroup.eachUnit;
                    this.group = new GenericUnitGroup();
                }
            }
        }

        @Override
        public boolean isActive() {
            // Rescaling applies only when a unit was collected and it differs from the provider's
            // current unit.
            return this.unit != null && !this.unit.equals(this.provider.getUnit());
        }

        @Override
        public void finish() {
            this.provider.setUnit(this.unit);
            this.unit = null;
            this.group = null;
        }

        @Override
        public double massage(double origValue) {

            double business = 1.0;

            if (this.provider.getUnit() != null) {
                business = this.provider.getUnit().getBaseValue();
            }

            // Converts from the provider's unit to the collected unit. A value of 3 with a
            // provider base of 60 and a collected base of 1 gives 180. this.unit must be non-null,
            // which isActive guarantees.
            return origValue * business / this.unit.getBaseValue();
        }
    }

    /**
     * A double format that can carry a fixed unit and group. Values are divided by the unit's base
     * value, rounded to the precision, and suffixed with the unit label.
     */
    public static class UnitFormat extends FieldDoubleData.doubleFormat implements UnitGroup.MutableUnitProvider {

        /**
         * Precision is a rounding denominator: above 1, values round to the nearest 1/precision,
         * while 1 or less leaves them unrounded.
         */
        public int precision;
        public Unit unit;
        public UnitGroup unitGroup;
        private FieldFormat.Massager massager;
        public static final long serialVersionUID = -8943376598728761546L;

        public UnitFormat(UnitGroup unitGroup, Unit unit, int decimals, boolean grouping, int precision) {
            super(decimals, grouping);
            this.precision = precision;
            this.unitGroup = unitGroup;
            this.unit = unit;
        }

        public UnitFormat(int decimals, boolean grouping, int precision) {
            this(null, null, decimals, grouping, precision);
        }

        @Override
        public Massager getMassager() {
            return this.massager;
        }

        /**
         * Prepares a massager
         */
        @Override
        public void prepareMassager() {
            if (this.unitGroup != null && this.massager == null) {
            } else {
                this.massager = new FieldUnitData.UnitsMassager(this);
            }
        }

        @Override
        public Unit getUnit() {
            return unit;
        }

        @Override
        public void setUnit(Unit newUnit) {
            this.unit = newUnit;
        }

        public UnitFormat() {
            this(2, false, 1);
        }

        public UnitFormat withUnit(UnitGroup unitGroup, Unit unit) {
            return new UnitFormat(unitGroup, unit, this.getDecimals(), this.isGrouped(), this.precision);
        }

        /**
         * Externalize this object
         *
         * @param oos is the stream
         * @exception IOException on failure
         */
        @Override
        public void writeExternal(ObjectOutput oos) throws IOException {
            // The marker is 1 only when both group and unit are set, and readExternal reads the
            // two ids only in that case.
            boolean unitStuff = (this.unitGroup != null) && (this.unit != null);
            oos.writeInt(unitStuff ? 1 : 0);
            super.writeExternal(oos);
            oos.writeInt(precision);
            if (unitStuff) {
                oos.writeLong(this.unitGroup.getInternalId());
                oos.writeLong(this.unit.getInternalId());
            }
        }

        /**
         * Internalize this object
         *
         * @param ois is the stream
         * @exception IOException on failure
         * @exception ClassNotFoundException on failure
         */
        @Override
        public void readExternal(ObjectInput ois) throws IOException, ClassNotFoundException {
            int recordType = ois.readInt();
            super.readExternal(ois);
            precision = ois.readInt();
            // The ids become Dummy placeholders that resolve later replaces with sandbox objects.
            if (recordType > 0) {
                this.unitGroup = new UnitGroup.DummyUnitGroup(ois.readLong());
                this.unit = new Unit.DummyUnit(ois.readLong());
            }
        }

        @Override
        public boolean equals(Object object) {
            if (super.equals(object) && (object instanceof UnitFormat)) {
                UnitFormat other = (UnitFormat) object;
                // Units are compared by reference together with precision; the group is not
                // compared.
                return other.precision == this.precision
                        && other.unit == this.unit;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer(super.toString());
            if (this.unit != null) {
                buffer.append(this.unit.getLabel());
            } else {
                buffer.append(GenericUnitGroup.eachUnit.getLabel());
            }
            return buffer.toString();
        }

        @Override
        public FieldFormat withPrecision(int decimals, int maxDecimals) {

            return new UnitFormat(
                    this.unitGroup,
                    this.unit,
                    decimals,
                    this.isGrouped(),
                    this.precision);
        }

        private double roundToPrecision(double inside) {
            if (precision > 1) {
                // With precision 4, the value 2.3 becomes round(9.2) / 4 = 2.25.
                return (double) Math.round(inside * precision) / precision;
            } else {
                return inside;
            }
        }

        public String formatWithUnit(double value, Unit unit) {
            if (unit != null) {
                // The value is in base units and is divided by the unit's base value before
                // rounding. For example, 180 with base 60 prints 3 followed by the unit label.
                return super.format3(roundToPrecision(value / unit.getBaseValue()))
                        + unit.getLabel();
            } else {
                return super.format3(roundToPrecision(value));
            }
        }

        @Override
        public String formatLong(long n) {
            return format3(n);
        }

        @Override
        public String format3(double n) {
            // Without a fixed unit, the generic each unit's base value and label are used.
            return formatWithUnit(n, this.unit != null ? this.unit : GenericUnitGroup.eachUnit);
        }

        @Override
        public boolean accepts(FieldData as) {
            return as instanceof FieldUnitData;
        }

        @Override
        public String formatData(FieldData data) {
            if (data.acceptsFormat(this)) {
                return "";
            }
            FieldUnitData wutData = (FieldUnitData) data;
            // The format's fixed unit wins; without one, the data's own unit is used.
            return formatWithUnit(wutData.getAmount(), this.unit != null ? this.unit : FieldUnitData.unitOf(wutData));
        }

        @Override
        public double toStored(double value) {
            if (this.unit != null) {
                // Gives the same number formatWithUnit would print, without the label.
                return roundToPrecision(value / this.unit.getBaseValue());
            }
            return roundToPrecision(value);
        }

        @Override
        public String formatSuffixed(double n) {
            // Unlike format3, the number is neither divided by a base value nor rounded before the
            // label is appended.
            return super.format3(n)
                    + (this.unit != null
                            ? this.unit.getLabel()
                            : GenericUnitGroup.eachUnit.getLabel());
        }

        @Override
        public FieldFormat resolve(FieldSandbox sandbox) {
            if (this.unitGroup != null) {
                // The group is replaced by a sandbox lookup by id, and the unit is then looked up
                // by id inside it. A group that is not found clears the unit. When the group is
                // set, the unit must be non-null, or this throws a NullPointerException.
                this.unitGroup = sandbox.getUnitGroup(this.unitGroup.getInternalId());
                if (this.unitGroup != null) {
                    this.unit = unitGroup.getUnitById(this.unit.getInternalId());
                } else {
                    this.unit = null;
                }
            }
            return this;
        }

        @Override
        public void setUnitGroup(UnitGroup unitGroup) {
            this.unitGroup = unitGroup;
        }

        @Override
        public UnitGroup getUnitGroup() {
            return this.unitGroup;
        }
    }
}
