package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.SimpleTypeContainer;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

/**
 * Implements an effort field value.
 *
 */
public class FieldEffortData extends FieldData {
    /**
     * The resource resource bundle for this class
     */
    public static ResourceBundle bundle = ExtResourceBundle.getBundle("fieldengine.FieldEffortData");

    /**
     * Generated ID for serialization version compatibility
     */
    public static final long serialVersionUID = -3061062665500156310L;

    /**
     * Stored in ticks of the time scale rather than literal hours: parse2 multiplies the typed
     * number by the scale's tick length, and the formats divide by it again when displaying.
     */
    private double hours;
    /**
     * Transient, so Java serialization leaves it alone; writeValue and readValue carry it by
     * ordinal instead.
     */
    private transient TimeScale timeScale = TimeScale.day;

    /**
     * Creates a new effort value initialized to zero.
     */
    public FieldEffortData() {
        this((FieldSandbox) null);
    }

    /**
     * Creates a new effort value initialized to zero.
     *
     * @param exp the expression in which the effort value is used.
     */
    public FieldEffortData(FieldSandbox exp) {
        super(exp);
        resetState();
    }

    /**
     * Creates a new effort value with the specified value.
     *
     * @param exp   the expression in which the effort value is used.
     * @param value the numeric value of the effort quantity
     * @param scale the scale for the numeric value
     */
    public FieldEffortData(FieldSandbox exp, double value, TimeScale scale) {
        super(exp);
        hours = value;
        timeScale = scale;
    }

    /**
     * Copy constructor.
     *
     * @param data the effort field value to be copied.
     */
    public FieldEffortData(FieldEffortData data) {
        super(data);
        hours = data.hours;
        timeScale = data.timeScale;
    }

    /**
     * Writes the internal state to an <code>ObjectOutput</code>.
     *
     * @param output the <code>ObjectOutput</code> to save to.
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // Leading version int for this class's layout; readExternal reads it and discards it.
        output.writeInt(0);
        super.writeExternal(output);
        writeEffort(output);
    }

    /**
     * Writes the value held in this class, hours first and then the scale, in the same order
     * readExtra reads them back.
     */
    public void writeEffort(ObjectOutput output) throws IOException {
        output.writeDouble(hours);
        writeValue(output);
    }

    /**
     * Writes the internal state to an <code>ObjectOutput</code>.
     *
     * @param output the <code>ObjectOutput</code> to save to.
     */
    @Override
    public void writeValue(ObjectOutput output) throws IOException {
        output.writeInt(timeScale.getOrdinal());
    }

    /**
     * Reads the internal state from an <code>ObjectInput</code>.
     *
     * @param input the <code>ObjectInput</code> to read from.
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Consumes the version int written by writeExternal; the value is not checked.
        input.readInt();
        super.readExternal(input);
        readExtra(input);
    }

    /**
     * Reads the internal state from an <code>ObjectInput</code>.
     *
     * @param input the <code>ObjectInput</code> to read from.
     */
    @Override
    public void readExtra(ObjectInput input) throws IOException, ClassNotFoundException {
        hours = input.readDouble();
        readValue(input);
    }

    /**
     * Restores the scale from its ordinal, the inverse of writeValue.
     */
    @Override
    public void readValue(ObjectInput input) throws IOException, ClassNotFoundException {
        timeScale = TimeScale.forOrdinal(input.readInt());
    }

    /**
     * Returns the type code for the field.
     *
     * @return the type code for an effort field.
     */
    @Override
    public int getTypeCode() {
        // Type code 7 is what the arithmetic and comparison switches in this class test for to
        // recognise another effort value.
        return 7;
    }

    /**
     * Returns the unique internationalized text label identifying this type of field.
     *
     * @return the localized label stored under the key <code>"effort"</code>.
     */
    @Override
    public String getText() {
        return bundle.getString("effort");
    }

    /**
     * Sets the field value to a new number of hours.
     *
     * @param hours the new number of hours.
     */
    public void setHours(double hours) {
        this.hours = hours;
    }

    /**
     * Returns the number of hours in the effort quantity
     *
     * @return the value of this effort data field in hours.
     */
    public double getHours() {
        return hours;
    }

    /**
     * Sets the field value to a new number of time ticks
     *
     * @param hours the new number of time ticks
     */
    @Override
    public void setDoubleValue(double hours) {
        this.hours = hours;
    }

    /**
     * Returns the number of ticks in the effort quantity
     *
     * @return the value of this effort data field in ticks
     */
    @Override
    public double getDoubleValue() {
        return hours;
    }

    /**
     * Returns the display scale only; the stored amount stays in ticks.
     */
    @Override
    public TimeScale getTimeScale() {
        return timeScale;
    }

    /**
     * Returns the value of the field converted by the specified format.
     *
     * @param format the format to use in determining the value.
     * @return the value of the data according to the specified format.
     */
    @Override
    public double getNumericValue(FieldFormat format) {
        return format.toValue(getHours());
    }

    /**
     * Sets the time scale of the value.
     *
     * @param scale the new time scale.
     */
    @Override
    public void scaleFrom(TimeScale scale) {
        timeScale = scale;
    }

    /** The effort (in hours) under the names callers use. */
    public double getEffort() {
        return hours;
    }

    public double getValue() {
        return hours;
    }

    /** The scale the effort is shown in. */
    public TimeScale getUnit() {
        return timeScale;
    }

    public TimeScale getEffortScale() {
        return timeScale;
    }

    public void setTimeScale(TimeScale scale) {
        scaleFrom(scale);
    }

    /**
     * Returns the same scale as getTimeScale; copyFrom reads the other object's scale through this
     * method.
     */
    public TimeScale getTimeScale3() {
        return timeScale;
    }

    /**
     * Copies the time scale from another effort data object.
     *
     * @param other the object to be copied from.
     */
    @Override
    public void copyFrom(FieldData other) {
        // Only another effort value passes its scale on; the amount in hours is never copied here.
        if (other instanceof FieldEffortData) {
            scaleFrom(((FieldEffortData) other).getTimeScale3());
        }

    }

    /**
     * Parses the beginning of a textual representation of an effort field, interpreting it as hours and setting the field
     * value to the specified fractional number of hours.
     *
     * @param value  textual expression of the new value
     * @param format the format to use in parsing the value.
     * @return the number of characters consumed from the beginning of the string by the parse.
     */
    @Override
    public int parse2(String value, FieldFormat format) {

        /*
         * Special parsing for xml style of duration values
         */
        if (format instanceof XMLEffortFormat) {
            // parseDuration gives milliseconds or null, and a null means the text was not fully in
            // the duration form.
            Long duration = ((XMLEffortFormat) format).parseDuration(value);
            if (duration != null) {
                hours = (duration).longValue();
                // A successful duration parse takes up the whole string.
                return value.length();
            }
            // Nothing is consumed, and hours keeps its old value.
            return 0;
        }

        // parseNumber leaves the parsed Double here, and leaves null when no number is found.
        SimpleTypeContainer retvalIndicator = new SimpleTypeContainer();
        int total = 0;

        /* parse the numeric part of the field: */
        int offset = FieldDoubleData.parseNumber(value, retvalIndicator, format);

        // With no leading number, total stays 0 and hours is not changed.
        if (offset > 0 && retvalIndicator.value != null) {
            String nextChars = value.substring(offset);
            total += offset;

            /* if it's a clock effort then check the minutes, too */
            if (format instanceof effortFormat && ((effortFormat) format).isClock()) {
                double newHours = (Double) retvalIndicator.value;
                double minutes = 0;

                // Only a ':' directly after the hour part starts a minutes part; otherwise minutes
                // stays 0.
                int colonPos = FieldData.matchKeyword(nextChars, ":");
                if (colonPos > 0) {
                    String moreChars = nextChars.substring(colonPos);
                    int numPos = FieldDoubleData.parseNumber(moreChars, retvalIndicator, format);
                    if (numPos > 0 && retvalIndicator.value != null) {
                        nextChars = moreChars.substring(numPos);
                        total += colonPos + numPos;
                        minutes = (Double) retvalIndicator.value;
                    }
                }
                // Both parts are turned into ticks: "1:30" gives 1 hour tick length plus 30 minute
                // tick lengths.
                hours = (newHours * TimeScale.hour.getTickLength()) + (minutes * TimeScale.minute.getTickLength());
            } else {

                /* if the user requested a timescale in the format then use that for a default */
                TimeScale dfltScale = timeScale;
                // A format scale code of -1 means the format gives no scale, so the value's own
                // scale is the default.
                if (format != null && format instanceof effortFormat && ((effortFormat) format).getScaleCode() != -1) {
                    dfltScale = ((effortFormat) format).getFormatScale();
                }

                /* now parse for a timescale specifier in the field. If none, use the default timescale already in the value */
                TimeScale.ParseInfo info = TimeScale.parse(nextChars, false);
                // A unit written after the number wins over the default and also becomes this
                // value's scale from now on.
                if (info.getScore() > 0) {
                    nextChars = nextChars.substring(info.getScore());
                    dfltScale = info.getScale();
                    total += info.getScore();
                    timeScale = dfltScale;
                }
                // For example, "2" with a day default gives 2 times the day tick length.
                hours = ((Double) retvalIndicator.value).doubleValue() * dfltScale.getTickLength();
            }
        }
        return total;
    }

    /**
     * Returns a textual representation of the effort field according to a specified format.
     *
     * @param format the effort format to use when generating the string.
     * @return textual representation of the effort field.
     */
    @Override
    public String format2(FieldFormat format) {
        // A null format falls back to a newly created default format.
        return (format != null) ? format.formatData(this) : getDefaultFormat().formatData(this);
    }

    /**
     * Resets the field to contain no data.
     */
    @Override
    public void resetState() {
        hours = 0.0;
    }

    /**
     * Tells whether the effort value is zero.
     *
     * @return true if the field holds no effort.
     */
    @Override
    public boolean isEditable() {
        // Returns true only when the amount is exactly zero; compareValues uses this to decide how
        // to order values of other types.
        return hours == 0.0;
    }

    /**
     * Returns a new instance of the automatically-provided default output format for this type of field.
     *
     * @return a format object of class <code>effortFormat</code>.
     * @see com.selsaza.psnext.fieldengine.FieldFormat
     * @see effortFormat
     */
    @Override
    public FieldFormat getDefaultFormat() {
        // noOverride is passed as the scale, so the format uses the value's own scale when the
        // ordinal is positive and falls back to day otherwise.
        return new effortFormat(TimeScale.noOverride, 2, true);
    }

    /**
     * Same as the default format except without digit grouping.
     */
    @Override
    public FieldFormat getEffectiveFormat() {
        return new effortFormat(TimeScale.noOverride, 2, false);
    }

    /**
     * Makes a copy of this data object.
     *
     * @return a copy of type <code>FieldData</code>.
     */
    @Override
    public Object clone() {
        return new FieldEffortData(this);
    }

    /**
     * Returns an object containing the absolute value of this effort.
     *
     * @param exp the expression in which to evaluate the result.
     * @return the absolute value.
     */
    @Override
    public FieldData negate(FieldSandbox exp) throws FieldOperateException {
        // Returns the absolute value rather than the negation, and keeps this value's scale.
        return new FieldEffortData(exp, Math.abs(hours), timeScale);
    }

    /**
     * Returns an object containing the result of adding two entities of compatible types. A null argument yields a copy of
     * this object.
     *
     * @param exp   the expression in which to evaluate the result
     * @param right the object to be added to this one
     * @return the sum of the numbers represented by the two objects.
     */
    @Override
    public FieldData multiply(FieldSandbox exp, FieldData right) throws FieldOperateException {
        // A null right operand gives an unchanged copy.
        if (right == null) {
            return (FieldData) clone();
        }
        switch (right.getTypeCode()) {
        // Effort plus effort adds the amounts and keeps the left operand's scale.
        case 7:
            return new FieldEffortData(exp, hours + ((FieldEffortData) right).hours, timeScale);

        case 4:
            // Effort plus date gives a date: the amount is cut to a long and added to the date's
            // long value, and the date's calendar flag is kept.
            return new FieldDateData(exp, ((long) hours) + ((FieldDateData) right).getLongValue(), ((FieldDateData) right).usesLocalCalendar());

        case 5:
            // Duration is added in its raw units, with no scale conversion.
            return new FieldEffortData(exp, hours + ((FieldDurationData) right).getDuration(), timeScale);
        default:
            throw new FieldOperateException();
        }
    }

    /**
     * Returns an object containing the result of subtracting another entity of compatible type from this one. A null argument
     * yields the negated value of this object.
     *
     * @param exp   the expression in which to evaluate the result
     * @param right the object to be subtracted from this one
     * @return the difference of the numbers represented by the two objects.
     */
    @Override
    public FieldData divide(FieldSandbox exp, FieldData right) throws FieldOperateException {
        // A null right operand gives the negation.
        if (right == null) {
            return new FieldEffortData(exp, -hours, timeScale);
        }
        switch (right.getTypeCode()) {
        case 7:
            return new FieldEffortData(exp, hours - ((FieldEffortData) right).hours, timeScale);

        case 5:
            return new FieldEffortData(exp, hours - ((FieldDurationData) right).getDuration(), timeScale);
        default:
            throw new FieldOperateException();
        }
    }

    /**
     * Returns an object containing the result of multiplying this effort by another entity of compatible type.
     *
     * @param exp   the expression in which to evaluate the result
     * @param right the object to multiply this one by
     * @return the product of the numbers represented by the two objects.
     */
    @Override
    public FieldData modulo(FieldSandbox exp, FieldData right) throws FieldOperateException {
        // Unlike multiply and divide, a null right operand is not handled here, and right is
        // dereferenced directly.
        switch (right.getTypeCode()) {
        case 8:
            return new FieldEffortData(exp, hours * ((FieldCostData) right).getValue(), timeScale);

        case 9:
            // Effort times code 9 gives a cost value, not an effort.
            return new FieldCostData(exp, hours * ((FieldCostRateData) right).getRate());

        case 0:
            return new FieldEffortData(exp, hours * ((FieldIntegerData) right).getIntValue(), timeScale);

        case 1:
            return new FieldEffortData(exp, hours * ((FieldDoubleData) right).getDoubleValue(), timeScale);

        case 17:
            FieldUnitRateData r = (FieldUnitRateData) right;
            // Effort times a unit rate gives a unit value that takes its group and unit from the
            // rate.
            return new FieldUnitData(exp, hours * r.getRate(), r.getUnitGroup(), r.getUnit());

        default:
            throw new FieldOperateException();
        }
    }

    /**
     * Returns an object containing the result of dividing this effort by another entity of compatible type. Division by
     * zero yields zero.
     *
     * @param exp   the expression in which to evaluate the result
     * @param right the object to divide this one by
     * @return the quotient of the numbers represented by the two objects.
     */
    @Override
    public FieldData power(FieldSandbox exp, FieldData right) throws FieldOperateException {
        // Every zero divisor gives a zero result instead of infinity or NaN.
        switch (right.getTypeCode()) {
        case 8:
            return new FieldEffortData(exp, 0d == ((FieldCostData) right).getValue() ? 0d : hours / ((FieldCostData) right).getValue(),
                                       timeScale);

        case 5:
            long duration = ((FieldDurationData) right).getDuration();
            // Effort over duration gives a rate that carries both scales.
            return new FieldRateData(exp, 0 == duration ? 0 : hours / duration, timeScale, ((FieldDurationData) right).getTimeScale2());

        case 7:
            // Effort over effort gives a plain ratio with no scale.
            return new FieldDoubleData(exp, 0d == ((FieldEffortData) right).getHours() ? 0d : hours / ((FieldEffortData) right).getHours());

        case 0:
            return new FieldEffortData(exp, 0d == ((FieldIntegerData) right).getIntValue() ? 0d : hours / ((FieldIntegerData) right).getIntValue(), timeScale);

        case 1:
            return new FieldEffortData(exp,
                                       0 == ((FieldDoubleData) right).getDoubleValue() ? 0d : hours / ((FieldDoubleData) right).getDoubleValue(),
                                       timeScale);

        case 6:
            double rate = ((FieldRateData) right).getRate();
            // Effort over rate gives a duration, with the quotient cut to a long.
            return new FieldDurationData(exp, 0 == rate ? 0 : (long) (hours / rate), timeScale);

        default:
            throw new FieldOperateException();
        }
    }

    /**
     * Tells whether the type of another value is one that can be converted without loss of information.
     *
     * @param other  the object to be compared against.
     * @param strict true if we are differentiating number types as in an equation, otherwise false
     * @return true if the other value is of a type this one is guaranteed to be able to convert without loss of information.
     */
    @Override
    public boolean isTypeCompatible(FieldData other, boolean strict) {
        // Besides what the superclass accepts, only code 5 (duration) and code 7 (effort) count as
        // compatible.
        if (super.isTypeCompatible(other, strict)) {
            return true;
        }
        switch (other.getTypeCode()) {
        case 5:
        case 7:
            return true;

        default:
            return false;
        }
    }

    /**
     * Returns an object whose type is guaranteed to accept all the contents of this object without loss of information.
     *
     * @param exp    the expression in which to perform the coercion.
     * @param other  the object to be coerced to.
     * @param strict true if we are differentiating number types as in an equation, otherwise false
     */
    @Override
    public FieldData coerceTo(FieldSandbox exp, FieldData other, boolean strict) {
        FieldData coerced = super.coerceTo(exp, other, strict);
        if (coerced != null) {
            return coerced;
        }
        switch (other.getTypeCode()) {
        case 5:
            // Going to a duration cuts the amount to a long, so any fraction of a tick is lost.
            return new FieldDurationData(exp, (long) hours, timeScale);
        case 7:
            return new FieldEffortData(this);

        default:
            return null;
        }
    }

    /**
     * Tells whether this object is guaranteed to accept all the contents of another data object without loss of information.
     *
     * @param other the object to be coerced to.
     */
    @Override
    public boolean acceptsOperand(FieldData other) {
        switch (other.getTypeCode()) {
        case 5:
        case 7:
            return true;

        default:
            return false;
        }
    }

    /**
     * Returns the hash of this object
     *
     * @return the hash of this object.
     */
    @Override
    public int hashCode() {
        // Follows the Double.hashCode pattern. Only the amount is hashed, not the scale, which
        // matches isEqualTo ignoring the scale.
        long bits = Double.doubleToLongBits(hours);
        return (int) (bits ^ (bits >>> 32));
    }

    /**
     * Tells whether this object is equal to another. The other object must be an effort or duration field holding the same
     * numeric value.
     *
     * @param exp   (not used)
     * @param right the object to be compared to this one.
     * @return true if the two objects are equal.
     */
    @Override
    public boolean isEqualTo(FieldSandbox exp, FieldData right) {
        if (!acceptsOperand(right)) {
            return false;
        }
        // Compares with a tolerance of 8 ulps, so rounding noise from the arithmetic does not
        // break equality. The scale is not compared.
        return equalsWithinUlps(hours, right.getDoubleValue(), 8);
    }

    /**
     * Compares the magnitude of this object with another value. There are three possible results:
     *
     * <UL>
     * <LI>1 if the value of this object is numerically greater than the other value.
     * <LI>-1 if the value of this object is numerically less than the other value.
     * <LI>0 if the two values are numerically equal.
     * </UL>
     *
     * @param exp   (not used)
     * @param other the object to be compared to this one.
     * @return -1, 0, or 1 according to the three possible cases described above.
     */
    @Override
    public int compareValues(FieldSandbox exp, FieldData other) {
        double retval;
        switch (other.getTypeCode()) {
        case 5:
            retval = hours - ((FieldDurationData) other).getDuration();
            break;
        case 7:
            retval = hours - ((FieldEffortData) other).hours;
            break;
        default:
            // For other types, values that are not exactly zero are ordered by type code. A zero
            // value there is compared by this value's sign alone.
            if (!other.isEditable()) {
                return getTypeCode() - other.getTypeCode();
            }
            retval = hours;
            break;
        }
        // Returns only the sign of the difference, never its size.
        return retval > 0.0 ? 1 : retval < 0.0 ? -1 : 0;
    }

    /**
     * Keeps the smaller of this value and the other one. The type of the other object must match the type of the target.
     *
     * @param exp  the expression in which to perform the operation
     * @param right the object to be compared with this one
     * @throws FieldOperateException if the other object is not of the specified type
     * @return this object if the operation is successful.
     */
    @Override
    public FieldData assign(FieldSandbox exp, FieldData right) throws FieldOperateException {
        // Right must also be an effort; otherwise the cast below would fail.
        if (getTypeCode() != right.getTypeCode()) {
            throw new FieldOperateException();
        }
        // Keeps the minimum in place and changes only this object.
        if (hours > ((FieldEffortData) right).hours) {
            hours = ((FieldEffortData) right).hours;
        }
        return this;
    }

    /**
     * Keeps the larger of this value and the other one. The type of the other object must match the type of the target.
     *
     * @param exp  the expression in which to perform the operation
     * @param right the object to be compared with this one
     * @throws FieldOperateException if the other object is not of the specified type
     * @return this object if successful.
     */
    @Override
    public FieldData append(FieldSandbox exp, FieldData right) throws FieldOperateException {
        if (getTypeCode() != right.getTypeCode()) {
            throw new FieldOperateException();
        }
        // Keeps the maximum in place.
        if (hours < ((FieldEffortData) right).hours) {
            hours = ((FieldEffortData) right).hours;
        }
        return this;
    }

    /**
     * Augments the field's numerical value in place. Both the original quantity and the argument must be of the specified type.
     *
     * @param exp  the expression in which to perform the assignment
     * @param right the object to be incremented to this one
     * @throws FieldOperateException if the other object is not of the specified type
     * @return this object if the assignment is successful.
     */
    @Override
    public FieldData increment(FieldSandbox exp, FieldData right) throws FieldOperateException {
        if (getTypeCode() != right.getTypeCode()) {
            throw new FieldOperateException();
        }
        // Adds in place; the scale stays as it is.
        hours += ((FieldEffortData) right).hours;
        return this;
    }

    @Override
    public LinkedNodeList getChoices() {
        return formats;
    }

    @Override
    public int getScaleKind(FieldFormat format) {
        // Clock formats report scale kind 0 and all other formats report 1.
        if (format instanceof effortFormat && ((effortFormat) format).isClock()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getDecimalPlaces(FieldFormat format) {
        // Clock formats show no decimals; all others use 3.
        if (format instanceof effortFormat && ((effortFormat) format).isClock()) {
            return 0;
        } else {
            return 3;
        }
    }

    /**
     * Implements the output format for effort field values.
     *
     * @see com.selsaza.psnext.fieldengine.FieldFormat
     */

    public static class effortFormat extends FieldDoubleData.doubleFormat implements Externalizable {
        /**
         * Generated ID for serialization version compatibility
         */
        public static final long serialVersionUID = -4796871704502525963L;
        /**
         * the default scale for the effort field
         */
        public int scale;
        /**
         * the rounding precision for the effort field
         */
        public int precision;

        /**
         * When true, output is hh:mm and the scale and precision settings are ignored.
         */
        private boolean clockStyle;

        /**
         * Creates a default effort format instance (the null constructor).
         */
        public effortFormat() {
            this(TimeScale.hour, 2, true);
        }

        /**
         * Creates a clock-style effort format instance.
         *
         * @param clock must be true; the format is a time-of-day clock format.
         */
        public effortFormat(boolean clock) {
            this(TimeScale.hour, 0, true);
            // The argument exists only to choose this overload; false is rejected.
            Verify.assertTrue(clock);
            clockStyle = true;
        }

        /**
         * Creates an effort format instance with the specified parameters.
         *
         * @param scale     the default scale for the field.
         * @param dec       the number of decimal places.
         * @param group     true if "," separator characters are inserted into the number.
         * @param precision the rounding precision.
         */
        public effortFormat(int scale, int dec, boolean group, int precision) {
            super(dec, group);
            this.scale = scale;
            this.precision = precision;
            clockStyle = false;
        }

        /**
         * Creates an effort format instance with the specified parameters.
         *
         * @param dec   the number of decimal places.
         * @param scale the default scale for the field.
         * @param group true if "," separator characters are inserted into the number.
         */
        public effortFormat(int scale, int dec, boolean group) {
            this(scale, dec, group, 0);
        }

        /**
         * Creates an effort format instance with the specified parameters.
         *
         * @param dec   the number of decimal places.
         * @param scale the default scale for the field.
         * @param group true if "," separator characters are inserted into the number.
         */
        public effortFormat(TimeScale scale, int dec, boolean group, int precision) {
            this(scale.getOrdinal(), dec, group, precision);
        }

        /**
         * Creates an effort format instance with the specified parameters.
         *
         * @param dec   the number of decimal places.
         * @param scale the default scale for the field.
         * @param group true if "," separator characters are inserted into the number.
         */
        public effortFormat(TimeScale scale, int dec, boolean group) {
            this(scale.getOrdinal(), dec, group, 0);
        }

        /**
         * Writes the internal state to an <code>ObjectOutput</code>.
         *
         * @param output the <code>ObjectOutput</code> to save to.
         */
        @Override
        public void writeExternal(ObjectOutput output) throws IOException {
            // Version 2 added clockStyle; readExternal reads it only when the version is at least
            // 2.
            output.writeInt(2);
            super.writeExternal(output);
            output.writeInt(scale);
            output.writeInt(precision);
            output.writeBoolean(clockStyle);
        }

        /**
         * Reads the internal state from an <code>ObjectInput</code>.
         *
         * @param input the <code>ObjectInput</code> to read from.
         */
        @Override
        public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
            int version = input.readInt();
            super.readExternal(input);
            scale = input.readInt();
            precision = input.readInt();
            // compensate for older on-disk versions
            if (version == 0 && precision == 1) {
                precision = 0;
            }
            if (version >= 2) {
                clockStyle = input.readBoolean();
            }
        }

        /**
         * Returns a boolean indicating whether a specified object is the same as this one.
         *
         * @param other object to compare with.
         * @return the logical value of the comparison.
         */
        @Override
        public boolean equals(Object other) {
            if (other instanceof effortFormat) {
                // Precision is not part of equality.
                return super.equals(other) && ((effortFormat) other).scale == scale && ((effortFormat) other).clockStyle == clockStyle;

            } else {
                return false;
            }
        }

        /**
         * Returns a string representation of the format. This is done by calling the <code>formatWith</code> method with the
         * format's sample value.
         *
         * @return the string representation of the format.
         */
        @Override
        public String toString() {
            // A scale of -1 shows the sample with noOverride; any other scale is resolved through
            // getScale.
            TimeScale scale2 = scale == -1 ? TimeScale.noOverride : getFormatScale();
            return formatWith(getSampleValue() * scale2.getTickLength(), scale2, showUnit());
        }

        @Override
        public int getScaleCode() {
            return scale;
        }

        /**
         * Modifies the format.
         *
         * @return the resulting format object.
         */
        @Override
        public FieldFormat derive(int dec, int scale) {
            // A clock format stays a clock format, and dec and scale are then ignored.
            return clockStyle ? new effortFormat(true) : new effortFormat(scale, dec, isGrouped());
        }

        /**
         * Specifies the precision that will be used when generating an effort value string. Placed in this subclass, this method
         * calls the superclass method and hands it the corresponding parameter for a standard double value.
         *
         * @param dec   the new number of decimal places.
         * @param scale the new scale of the result.
         */
        @Override
        public void setPrecision(int dec, int scale) {
            // Clock formats keep their fixed layout.
            if (!clockStyle) {
                super.setPrecision(dec, scale);
                this.scale = scale;
            }
        }

        /**
         * Rounds a value according to the precision: 1 rounds to a whole number, larger values round to that fraction of a
         * unit, anything else leaves the value unchanged.
         *
         * @param result the double value to round.
         * @return the rounded value
         */
        public double roundValue(double result) {
            if (precision == 1) {
                return Math.round(result);
            } else if (precision > 1) {
                // For example, a precision of 4 rounds to quarters: 2.3 gives round(9.2)/4 = 2.25.
                return (double)Math.round(result * precision) / precision;
            } else {
                return result;
            }
        }

        /**
         * Tells whether the format is compatible with a given object. Effort format is compatible with duration values.
         *
         * @param data the object the format is being compared to.
         * @return true if the format is compatible with this data object.
         */
        @Override
        public boolean isCompatible(FieldData data) {
            return (data instanceof FieldEffortData) || (data instanceof FieldDurationData);
        }

        /**
         * Returns a string representation of the value according to the format. If the value of the field supports it, the
         * value is formatted according to its scale as well.
         *
         * @param data the object containing the value to be formatted.
         * @return the formatted string representation of the field.
         */
        @Override
        public String formatData(FieldData data) {
            // Gives an empty string when acceptsFormat returns true, and formats the value only
            // when it is false.
            if (data.acceptsFormat(this)) {
                return "";
            }
            TimeScale retvalScale;
            // An explicit scale formats with the format's own scale; otherwise the value's scale
            // is used, or day when the ordinal is not positive.
            if (scale != -1) {
                return formatValue(data.getDoubleValue());
            } else if (data.getTimeScale().getOrdinal() > 0) {
                retvalScale = data.getTimeScale();
            } else {
                retvalScale = TimeScale.day;
            }
            return formatWith(data.getDoubleValue(), retvalScale, true);

        }

        /**
         * Public access to the format's internal time scale
         *
         * @return returns the current time scale, default if none is assigned
         */
        public TimeScale getFormatScale() {
            // Codes below -1 are stored offset by -100: -99 becomes ordinal 1. These codes also
            // hide the unit label, as showUnit shows.
            return scale != -1 ? (scale < -1 ? TimeScale.forOrdinal(scale + 100) : TimeScale.forOrdinal(scale)) : TimeScale.day;
        }

        private boolean showUnit() {
            // The label is shown for -1 and every code of 0 or more; codes of -2 and below hide
            // it.
            return scale > -2;
        }

        /**
         * Formats a number according to this format.
         *
         * @param value the value to be formatted.
         * @return the string representation.
         */
        @Override
        public String formatDuration(long value) {
            return formatValue(value);
        }

        /**
         * Formats a double as a string using the format's scale.
         *
         * @param result the double value to be formatted.
         * @return the string representation.
         */
        @Override
        public String formatValue(double result) {
            return formatWith(result, getFormatScale(), showUnit());
        }

        /**
         * Formats a number already in units of the format's scale (a chart's axis or bar value, see
         * {@link #toValue}), with the scale's unit.
         */
        @Override
        public String formatNumber(double shown) {
            return formatWith(shown * getFormatScale().getTickLength(), getFormatScale(), showUnit());
        }

        /**
         * Converts a value into units of the format's scale and rounds it according to the precision.
         *
         * @param result the value to be converted
         * @return the rounded value
         */
        @Override
        public double toValue(double result) {
            // Turns ticks into units of the format's scale before rounding.
            return roundValue(result / getFormatScale().getTickLength());
        }

        private String formatClock(double result) {
            StringBuffer buff = new StringBuffer(6);
            if (result < 0) {
                buff.append("-");
                result = -result;
            }
            // The division is done on a long, so the hour part comes from the value rounded to the
            // nearest minute. For example, 1.999 hours becomes 120 minutes, which gives 2 hours.
            double hours = Math.floor(Math.round(60 * result) / 60);
            // Taken from the same value rounded to the nearest minute, so it stays between 0 and
            // 59.
            double minutes = Math.round(60 * result) - 60 * hours;
            // Pads with zeros to two digits, for example "05:07".
            if ((long) hours < 10) {
                buff.append("0");
            }
            buff.append(super.formatValue(hours));
            buff.append(":");
            if (Math.round(minutes) < 10) {
                buff.append("0");
            }
            buff.append(super.formatValue(minutes));
            return buff.toString();
        }

        @Override
        public String formatNone(double result) {
            if (clockStyle) {
                return formatClock(result);
            }
            String retval = super.formatValue(result);
            if (showUnit()) {
                retval += getFormatScale().getUnitLabel();
            }
            return retval;
        }

        /**
         * Rounds a value based on the precision and formats a double as a string in the given scale. This method is not
         * affected by possible changes to the effort format's scale.
         *
         * @param value    the double value to be formatted.
         * @param scale    the scale to apply to the result.
         * @param showUnit true if the scale's unit label is appended.
         * @return the string representation.
         */
        public String formatWith(double value, TimeScale scale, boolean showUnit) {
            if (clockStyle) {
                // A clock always shows hours, whatever scale is passed in.
                double hours = value / TimeScale.hour.getTickLength();
                return formatClock(hours);
            }
            double v2 = value / scale.getTickLength();
            String retval = super.format3(roundValue(v2));
            if (showUnit) {
                retval += scale.getUnitLabel();
            }
            return retval;
        }

        /** A value in ticks as formatValue shows it (the rate formats and a time rule's limit call it with their amount). */
        @Override
        public String format3(double value) {
            return formatValue(value);
        }

        public boolean isClock() {
            return clockStyle;
        }
    }

    /**
     * Implements XML style effort formatting.
     *
     */

    public static class XMLEffortFormat extends FieldFormat implements Externalizable {
        /**
         * Writes the internal state to an <code>ObjectOutput</code>.
         *
         * @param output the <code>ObjectOutput</code> to save to.
         */
        @Override
        public void writeExternal(ObjectOutput output) throws IOException {
            // Version int; there are no fields of its own after the superclass state.
            output.writeInt(0);
            super.writeExternal(output);
        }

        /**
         * Reads the internal state from an <code>ObjectInput</code>.
         *
         * @param input the <code>ObjectInput</code> to read from.
         */
        @Override
        public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
            input.readInt();
            super.readExternal(input);
        }

        /**
         * Returns a boolean indicating whether a specified object is the same as this one.
         *
         * @param o object to compare with.
         * @return the logical value of the comparison.
         */
        @Override
        public boolean equals(Object o) {
            // All XML formats are equal because the class has no state of its own.
            return o instanceof XMLEffortFormat;
        }

        /**
         * Returns a string representation of the format, formatting the format's sample value.
         *
         * @return the string representation of the format.
         */
        @Override
        public String toString() {
            return formatValue(getSampleValue());
        }

        /**
         * Modification of the format; always returns a new XML format.
         *
         * @return the resulting format object.
         */
        @Override
        public FieldFormat derive(int dec, int scale) {
            return new XMLEffortFormat();
        }

        @Override
        public void setPrecision(int dec, int scale) {
            super.setPrecision(dec, scale);
        }

        /**
         * Tells whether the format is compatible with a given object. Effort format is compatible with duration values.
         *
         * @param data the object the format is being compared to.
         * @return true if the format is compatible with this data object.
         */
        @Override
        public boolean isCompatible(FieldData data) {
            return (data instanceof FieldEffortData) || (data instanceof FieldDurationData);
        }

        @Override
        public String formatData(FieldData data) {
            FieldData another = data;
            if (another instanceof FieldEffortData) {
                // An effort's hours are treated as milliseconds, which is the unit parseDuration
                // produces.
                return formatValue(getHoursOf((FieldEffortData) another));
            } else if (another instanceof FieldDurationData) {
                return formatDuration(((FieldDurationData) another).getDuration());
            } else {
                return "";
            }
        }

        @Override
        public String formatDuration(long nAmt) {
            // Whole seconds only; any part below a second is dropped. The text is always in the
            // form "PT<h>H<m>M<s>S".
            long nSeconds = nAmt / TimeScale.second.getTickLength();
            long nHours = nSeconds / 3600;
            nSeconds = nSeconds - (nHours * 3600);
            long nMinutes = nSeconds / 60;
            nSeconds = nSeconds - (nMinutes * 60);
            StringBuffer aBuf = new StringBuffer("PT");
            aBuf.append(nHours);
            aBuf.append("H");
            aBuf.append(nMinutes);
            aBuf.append("M");
            aBuf.append(nSeconds);
            aBuf.append("S");
            return aBuf.toString();
        }

        /**
         * Accepts only "PT…H…M…S" with all three parts, for example "PT1H30M0S" gives 5400000. Any
         * failure gives null.
         */
        public Long parseDuration(String sAmt) {
            try {
                if (sAmt.startsWith("PT") == false || sAmt.endsWith("S") == false) {
                    return null;
                }
                sAmt = sAmt.substring(2, sAmt.length() - 1);
                int i = sAmt.indexOf("H");
                long nHours = Long.parseLong(sAmt.substring(0, i));
                sAmt = sAmt.substring(i + 1);
                i = sAmt.indexOf("M");
                long nMinutes = Long.parseLong(sAmt.substring(0, i));
                Double d = new Double(sAmt.substring(i + 1));
                double nSeconds = d.doubleValue();
                // Seconds may have a fraction; the total in milliseconds is cut to a long.
                long rc = (long) ((nSeconds + (nMinutes * 60.0) + (nHours * 60.0 * 60.0)) * 1000.0d);
                return new Long(rc);
            } catch (Throwable t) {
                return null;
            }
        }

        @Override
        public String formatValue(double d) {
            return formatDuration((long)d);
        }

        @Override
        public double toValue(double d) {
            // Always returns 0, whatever the input.
            return 0.0d;
        }

        @Override
        public String formatNone(double result) {
            return null;
        }

    }

    /**
     * The list of available formats for the effort field, for use in the GUI.
     */
    public final static LinkedNodeList formats = new LinkedNodeList();

    /**
     * Initializes the formats.
     */
    static {
        // Order here is the order the GUI lists them in: hours with grouping, hours without
        // grouping, then clock.
        formats.add(new effortFormat(TimeScale.hour, 2, true));
        formats.add(new effortFormat(TimeScale.hour, 2, false));
        effortFormat clock = new effortFormat(true);
        formats.add(clock);
    }

    public static double getHoursOf(FieldEffortData effort) {
        return effort.hours;
    }
}
