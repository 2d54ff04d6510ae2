/*
 * Holds a whole number as field data, type code 0, and carries out the number rules of field
 * formulas for it. Values are stored as an int and shown through integerFormat, which rounds and
 * optionally groups digits. The operator methods keep the engine's own mapping: multiply adds,
 * divide subtracts, modulo multiplies, power divides, assign keeps the minimum and append the
 * maximum. Mixing with decimals (type 1) or costs (type 8) yields data of that wider kind. Storage
 * writes a leading int before the superclass fields, and readExternal must read them back in that
 * same order.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ResourceBundle;

/**
 * Field data holding a whole number (type code 0). Its arithmetic follows FieldDoubleData:
 * multiply adds, divide subtracts, modulo multiplies and power divides.
 */
public class FieldIntegerData extends FieldData {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("fieldengine.FieldIntegerData");

    public static final long serialVersionUID = -3146630195384071244L;

    /** Whole numbers, with or without digit grouping. */
    public static class integerFormat extends FieldFormat {
        public static final long serialVersionUID = -4930183775108845120L;

        public integerFormat() {
            this(true);
        }

        /**
         * Decimals are forced to 0 here; grouping is the only setting a caller picks.
         */
        public integerFormat(boolean grouped) {
            super(10);
            this.decimals = 0;
            this.grouped = grouped;
        }

        @Override
        public boolean accepts(FieldData data) {
            return data instanceof FieldIntegerData;
        }

        @Override
        public String formatValue(double value) {
            // Rounds rather than truncates, so 1234.5 shows as 1235, grouped or not per the flag
            // and the locale.
            NumberFormat nf = NumberFormat.getIntegerInstance();
            nf.setGroupingUsed(isGrouped());
            return nf.format(Math.round(toValue(value)));
        }

        @Override
        public double getSampleValue() {
            return 1234;
        }
    }

    /**
     * Shared by the static formatValue and getEffectiveFormat whenever no format is given; it
     * never groups digits.
     */
    private static final FieldFormat defaultFormat = new integerFormat(false);

    public int value;

    public FieldIntegerData() {
        this((FieldSandbox) null);
    }

    public FieldIntegerData(FieldSandbox sandbox) {
        super(sandbox);
        resetState();
    }

    public FieldIntegerData(FieldSandbox sandbox, int value) {
        super(sandbox);
        this.value = value;
    }

    public FieldIntegerData(FieldIntegerData other) {
        super(other);
        value = other.value;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // This leading 0 is read and dropped by readExternal, so both methods must keep the same
        // field order.
        out.writeInt(0);
        super.writeExternal(out);
        out.writeInt(value);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        super.readExternal(in);
        value = in.readInt();
    }

    /**
     * Reads only the value, without the leading int or the superclass fields that readExternal
     * consumes.
     */
    @Override
    public void readExtra(ObjectInput in) throws IOException, ClassNotFoundException {
        value = in.readInt();
    }

    @Override
    public Object clone() {
        return new FieldIntegerData(this);
    }

    @Override
    public int getTypeCode() {
        return 0;
    }

    @Override
    public String getText() {
        return resourceBundle.getString("integer");
    }

    public int getIntValue() {
        return value;
    }

    public int intValue() {
        return value;
    }

    public int getIntegerValue() {
        return value;
    }

    public int getValue() {
        return value;
    }

    public int getInt() {
        return value;
    }

    public void setIntValue(int value) {
        this.value = value;
    }

    @Override
    public double getDoubleValue() {
        return value;
    }

    @Override
    public long getLongValue() {
        return value;
    }

    @Override
    public void setDoubleValue(double d) {
        // Math.round rounds halves up, so 2.5 becomes 3 and -2.5 becomes -2.
        value = (int) Math.round(d);
    }

    /**
     * Reads a whole number at the start of the text (after blanks, grouping allowed). Returns the
     * characters used, 0 when there is no number (the value then stays).
     */
    @Override
    public int parse2(String text, FieldFormat format) {
        if (text == null)
            return 0;
        // The returned position counts from the start of the text, so the skipped blanks are
        // included in it.
        int start = skipWhitespace(text);
        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setParseIntegerOnly(true);
        ParsePosition pos = new ParsePosition(start);
        String s = text;
        // A leading plus sign is stepped over because the integer parser does not take it as a
        // sign by itself.
        if (start < s.length() && s.charAt(start) == '+')
            pos.setIndex(start + 1);
        Number n = nf.parse(s, pos);
        // When nothing parses, ParsePosition keeps its index, so n is null and value is left
        // unchanged.
        if (n == null || pos.getIndex() == start)
            return 0;
        // intValue on the parsed Number keeps only the low 32 bits of numbers outside the int
        // range.
        value = n.intValue();
        return pos.getIndex();
    }


    /** Whether the whole text is a number. */
    public boolean parsesText(String text, FieldFormat format) {
        return parsesFully(text, format);
    }

    public static String formatValue(int v, FieldFormat format) {
        return (format != null ? format : defaultFormat).formatValue(v);
    }

    @Override
    public String format2(FieldFormat format) {
        return formatValue(value, format);
    }

    @Override
    public double getNumericValue(FieldFormat format) {
        return (format != null ? format : defaultFormat).toNumericValue(value);
    }

    @Override
    public void resetState() {
        value = 0;
    }

    public void reset() {
        resetState();
    }

    @Override
    public boolean isEditable() {
        // A zero counts as an empty value, and formatData blanks it when its format hides empty
        // values.
        return value == 0;
    }

    @Override
    public FieldFormat getDefaultFormat() {
        // A new instance on each call, so changes made by a caller do not reach the shared
        // defaultFormat.
        return new integerFormat(false);
    }

    @Override
    public FieldFormat getEffectiveFormat() {
        return defaultFormat;
    }

    @Override
    public FieldData negate(FieldSandbox sandbox) throws FieldOperateException {
        return new FieldIntegerData(sandbox, Math.abs(value));
    }

    /** Adds a number: whole numbers stay whole, decimals and costs give their own kind. */
    @Override
    public FieldData multiply(FieldSandbox sandbox, FieldData operand) throws FieldOperateException {
        // With no operand the result is an unchanged copy, never this object itself.
        if (operand == null)
            return (FieldData) clone();
        switch (operand.getTypeCode()) {
        case 0:
            // Example: 3 with an integer 4 gives integer 7; with a decimal 1.5 it gives decimal
            // 4.5.
            return new FieldIntegerData(sandbox, value + ((FieldIntegerData) operand).value);
        case 1:
            return new FieldDoubleData(sandbox, value + operand.getDoubleValue());
        case 8:
            return new FieldCostData(sandbox, value + ((FieldCostData) operand).getValue());
        }
        throw new FieldOperateException();
    }

    /** Subtracts a number; without one, the negated value. */
    @Override
    public FieldData divide(FieldSandbox sandbox, FieldData operand) throws FieldOperateException {
        // With no operand this works as unary minus: 5 gives -5.
        if (operand == null)
            return new FieldIntegerData(sandbox, -value);
        switch (operand.getTypeCode()) {
        case 0:
            return new FieldIntegerData(sandbox, value - ((FieldIntegerData) operand).value);
        case 1:
            return new FieldDoubleData(sandbox, value - operand.getDoubleValue());
        case 8:
            return new FieldCostData(sandbox, value - ((FieldCostData) operand).getValue());
        }
        throw new FieldOperateException();
    }

    /** Multiplies: by another whole number or a decimal, or scales any numeric kind. */
    @Override
    public FieldData modulo(FieldSandbox sandbox, FieldData operand) throws FieldOperateException {
        // Example: 3 with integer 4 gives integer 12; with decimal 0.5 it gives decimal 1.5.
        switch (operand.getTypeCode()) {
        case 0:
            return new FieldIntegerData(sandbox, value * ((FieldIntegerData) operand).value);
        case 1:
            return new FieldDoubleData(sandbox, value * operand.getDoubleValue());
        default:
            // the other kinds scale by a plain number the way a decimal scales them
            return new FieldDoubleData(sandbox, value).modulo(sandbox, operand);
        }
    }

    /** Divides; dividing by zero gives zero. Whole numbers give a decimal. */
    @Override
    public FieldData power(FieldSandbox sandbox, FieldData operand) throws FieldOperateException {
        switch (operand.getTypeCode()) {
        case 0:
        case 1:
        case 8:
            double d = operand.getDoubleValue();
            // Always yields a decimal: 7 with integer 2 gives 3.5, and any zero divisor gives 0
            // instead of infinity.
            return new FieldDoubleData(sandbox, d == 0 ? 0 : value / d);
        }
        throw new FieldOperateException();
    }

    @Override
    public boolean isTypeCompatible(FieldData data, boolean defaultData) {
        if (super.isTypeCompatible(data, defaultData))
            return true;
        // Checked only when the superclass rejects: integers always match, while decimals and
        // costs match only for default data.
        switch (data.getTypeCode()) {
        case 0:
            return true;
        case 1:
        case 8:
            return defaultData;
        }
        return false;
    }

    @Override
    public FieldData coerceTo(FieldSandbox sandbox, FieldData src, boolean byPointEdit) {
        // The superclass handles the special sources first; only when it returns null is the
        // conversion chosen by source type.
        FieldData exceptional = super.coerceTo(sandbox, src, byPointEdit);
        if (exceptional != null)
            return exceptional;
        switch (src.getTypeCode()) {
        case 0:
            // Same kind of source gives a copy of this value; a decimal or cost source gives this
            // value in that kind.
            return new FieldIntegerData(this);
        case 1:
            return new FieldDoubleData(sandbox, value);
        case 8:
            return new FieldCostData(sandbox, value);
        }
        return null;
    }

    @Override
    public boolean acceptsOperand(FieldData operand) {
        switch (operand.getTypeCode()) {
        case 0:
        case 1:
        case 6:
        case 8:
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public boolean isEqualTo(FieldSandbox sandbox, FieldData data) {
        // Two integers compare exactly; other accepted numeric kinds are checked with
        // equalsWithinUlps and a tolerance of 8.
        if (data != null && data.getTypeCode() == 0)
            return value == ((FieldIntegerData) data).value;
        return acceptsOperand(data) && equalsWithinUlps(value, data.getDoubleValue(), 8);
    }

    @Override
    public int compareValues(FieldSandbox sandbox, FieldData operand) {
        double diff;
        switch (operand.getTypeCode()) {
        case 0:
        case 1:
        case 6:
        case 8:
            // The sign of the difference decides, so 5 against a decimal 4.9 gives 1.
            diff = value - operand.getDoubleValue();
            break;
        default:
            // An empty value of another kind ranks as 0, so 5 sorts after it; otherwise kinds are
            // ordered by type code.
            if (operand.isEditable())
                diff = value;
            else
                return getTypeCode() - operand.getTypeCode();
        }
        return diff > 0 ? 1 : diff < 0 ? -1 : 0;
    }

    /** Keeps the smaller of the two. */
    @Override
    public FieldData assign(FieldSandbox sandbox, FieldData operand) throws FieldOperateException {
        if (operand.getTypeCode() != 0)
            throw new FieldOperateException();
        // Changes this object and returns it instead of a new value, so any other holder sees the
        // smaller number.
        value = Math.min(value, ((FieldIntegerData) operand).value);
        return this;
    }

    /** Keeps the larger of the two. */
    @Override
    public FieldData append(FieldSandbox sandbox, FieldData operand) throws FieldOperateException {
        if (operand.getTypeCode() != 0)
            throw new FieldOperateException();
        value = Math.max(value, ((FieldIntegerData) operand).value);
        return this;
    }

    @Override
    public FieldData increment(FieldSandbox sandbox, FieldData operand) throws FieldOperateException {
        if (operand.getTypeCode() != 0)
            throw new FieldOperateException();
        // Adds in place and returns this, so the running total lives in this object; int overflow
        // wraps.
        value += ((FieldIntegerData) operand).value;
        return this;
    }
}
