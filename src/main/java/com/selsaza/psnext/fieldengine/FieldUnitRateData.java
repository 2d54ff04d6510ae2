package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.GenericUnitGroup;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.Unit;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.UnresolvableMode;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DecimalFormat;
import java.util.ResourceBundle;

/**
 * This class describes a field value whose type is unit rate. */

public class FieldUnitRateData extends FieldData implements UnitGroup.MutableUnitProvider {
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("fieldengine.FieldUnitRateData");
	public static final long serialVersionUID = 4403938509795539761L;

	private double rate;
	private UnitGroup unitGroup;
	private Unit unit;
	private TimeScale timeScale;

	public static final LinkedNodeList formats;
	static {
		formats = new LinkedNodeList();
		// The two entries offered by getChoices differ only in comma grouping; both take the scale
		// from the field.
		formats.add(new rateFormat(-1, true));
		formats.add(new rateFormat(-1, false));
	}

	/**
	 * Constructs an empty unit rate field.
	 */
	public FieldUnitRateData() {
		this((FieldSandbox) null);
	}

	/**
	 * Constructs an empty unit rate field.
	 * @param sandbox a field sandbox 
	 */
	public FieldUnitRateData(FieldSandbox sandbox) {
		super(sandbox);
		// The group must be set before resetState, which reads its base unit.
		unitGroup = new GenericUnitGroup();
		resetState();
	}

	/**
	 * Constructs a unit rate field from the value.
	 * @param sandbox a field sandbox 
	 * @param rate  the rate associated with the field.
	 */
	public FieldUnitRateData(FieldSandbox sandbox, double rate) {
		this(sandbox);
		setRate(rate);
		setUnitGroup(new GenericUnitGroup());
		setUnit(getUnitGroup().getBaseUnit());
	}
	/**
	 * Constructs a unit rate field from the value, unit group, unit and time scale.
	 * @param sandbox a field sandbox 
	 * @param rate  the rate associated with the field.
	 * @param unitGroup  the unit group for the unit.
	 * @param unit  the unit in which the rate is measured.
	 * @param scale  the time scale of the rate.
	 */
	public FieldUnitRateData(FieldSandbox sandbox, double rate, UnitGroup unitGroup, Unit unit, TimeScale scale) {
		super(sandbox);
		this.rate = rate;
		this.unitGroup = unitGroup;
		this.unit = unit;
		this.timeScale=scale;
	}

	/**
	 * Constructs a unit field from a unit group.
	 * @param sandbox a field sandbox 
	 * @param group the unit group of the rate. 
	 */
	public FieldUnitRateData(FieldSandbox sandbox, UnitGroup group) {
		// A new field built from a group starts at rate 0, with the group's base unit, per day.
		this(sandbox, 0.0, group, group.getBaseUnit(),TimeScale.day);
	}
	/**
	 *Constructs a copy of the field
	 *@param other the FieldUnitRateData object to copy
	 */
	public FieldUnitRateData(FieldUnitRateData other) {
		super(other);
		rate = other.rate;
		// The group, unit and scale are shared with the original, not copied.
		unitGroup = other.unitGroup;
		unit = other.unit;
		timeScale=other.timeScale;
	}
	/**
	 * Write the complete data.
	 * @param out the stream to use 
	 * @exception IOException an IO error occurred during serialization 
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		int version = 0;
		out.writeInt(version);
		super.writeExternal(out);

		// Order on the stream: version, superclass data, rate, group id, unit id, scale ordinal;
		// readExternal reads in the same order.
		writeRateData(out);
	}

	/**
	 * Write the data.
	 * @param out the stream to use 
	 * @exception IOException an IO error occurred during serialization 
	 */
	public void writeRateData(ObjectOutput out) throws IOException {
		out.writeDouble(rate);
		writeValue(out);
	}

	/**
	 * Write the value fields.
	 * @param out the stream to use 
	 * @exception IOException an IO error occurred during serialization 
	 */
	@Override
	public void writeValue(ObjectOutput out) throws IOException {
		out.writeLong(unitGroup.getInternalId());
		out.writeLong(unit.getInternalId());
		out.writeInt(timeScale.getOrdinal());
	}

	/**
	 * Read the complete data.
	 * @param in the stream to use 
	 * @exception IOException an IO error occurred during deserialization
	 * @exception ClassNotFoundException the data class was not found 
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version number is read but not checked; the layout must match writeExternal.
		int version = in.readInt();
		super.readExternal(in);
		readExtra(in);
	}

	/**
	 * Read the data.
	 * @param in the stream to use 
	 * @exception IOException an IO error occurred during deserialization
	 * @exception ClassNotFoundException the data class was not found 
	 */
	@Override
	public void readExtra(ObjectInput in) throws IOException, ClassNotFoundException {
		rate = in.readDouble();
		readValue(in);
	}

	/**
	 * Read the value fields.
	 * @param in the stream to use
	 * @exception IOException an IO error occurred during deserialization
	 * @exception ClassNotFoundException the data class was not found
	 */
	@Override
	public void readValue(ObjectInput in) throws IOException, ClassNotFoundException {
		// Dummy placeholders hold only the stored ids; resolve must run to replace them with the
		// sandbox's group and unit.
		unitGroup = new UnitGroup.DummyUnitGroup(in.readLong());
		unit = new Unit.DummyUnit(in.readLong());
		// An unknown ordinal becomes the "none" scale instead of failing, so formatting then falls
		// back to day.
		timeScale = TimeScale.forOrdinalOrNone(in.readInt());
	}

	/**
	 * Sets the unit and unit group for this unit rate, matching
	 * the sandbox's unit groups and units.
	 * 
	 * @param sandbox the field sandbox
	 */
	@Override
	public boolean resolve(FieldSandbox sandbox) {
		// The unit group is resolved by name or by internal id, depending on the sandbox's resolve
		// mode.
		boolean result = super.resolve(sandbox);

		UnitGroup group = null;
		if (sandbox.getResolveMode() == ResolveMode.BY_NAME) {
			// The iterator exposes the current element through current() and must be advanced
			// explicitly with next().
			ExtIterator i = this.sandbox.getUnitGroupIterator();
			i.reset();
			while (i.hasNext()) {
				Object u = i.current();
				if ((u instanceof UnitGroup) && ((UnitGroup) u).getName().equals(unitGroup.getName())) {
					group = (UnitGroup) u;
					break;
				}
				i.next();
			}
		}
		else {
			group = this.sandbox.getUnitGroup(unitGroup.getInternalId());
		}
			
		// When no group matches and the mode is not DROP, the unresolved group and unit are left
		// in place.
		if (group == null && sandbox.getUnresolvableMode() != UnresolvableMode.DROP)
			return result;
		// In DROP mode an unmatched group is replaced by a generic group.
		if (group == null)
				unitGroup = new GenericUnitGroup();						
		else
			unitGroup = group;
		
		// The unit is looked up by id in the resolved group; if it is missing there, the group's
		// base unit is used.
		unit = unitGroup.getUnitById(unit.getInternalId());
		if (unit == null)
			unit = unitGroup.getBaseUnit();
		
		return result;
	}
	
	/**
	 * Returns the type code of this field.
	 * @return A constant that indicates the type code.
	 */
	@Override
	public int getTypeCode() {
		return 17;
	}

	/**
	 * @return the text for this field.
	 */
	@Override
	public String getText() {
		return resourceBundle.getString("unit_rate");
	}

	/**
	 * Returns the unit group associated with this rate.
	 * @return the unit group.
	 */
	@Override
	public UnitGroup getUnitGroup() {
		return unitGroup;
	}

	/**
	 * Sets the rate value without modifying the unit group or unit.
	 * @param d the rate.
	 */
	public void setRate(double d) {
		rate = d;
	}

	/**
	 * Assigns all the fields at once
	 * @param d the rate value
	 * @param unitGroup the unit group to assign
	 * @param unit the unit to assign
	 * @param timeScale the time scale to assign
	 */
	public void assign(double d, UnitGroup unitGroup, Unit unit, TimeScale timeScale) {
		rate = d;
		this.unitGroup = unitGroup;
		this.unit = unit;
		this.timeScale=timeScale;
	}

	/**
	 * Returns the rate value without modifying the unit group or unit.
	 * @return the rate.
	 */
	public double getRate() {
		return rate;
	}
	
	@Override
	public double getDoubleValue() {
		return rate;
	}
	
	@Override
	public void setDoubleValue(double value) {
		rate = value;
	}

	@Override
	public double getNumericValue(FieldFormat format) {
		return format.toDisplayValue(getRate());
	}

	
	/**
	 * Sets the unit group for this rate value.
	 * 
	 * @param un the unit group
	 */
	@Override
	public void setUnitGroup(UnitGroup un) {
		unitGroup = un;
	}

	/**
	 * Sets the unit for this rate value.
	 * 
	 * @param un the unit
	 */
	@Override
	public void setUnit(Unit un) {
		unit = un;
	}

	/**
	 * Returns the unit for this rate
	 * 
	 * @return The unit
	 */
	@Override
	public Unit getUnit() {
		return unit;
	}
	
    /**
     * Set the time scale for this rate data.
     * @param scale the time scale.
     */
    @Override
    public void setTimeScale(TimeScale scale) {
        timeScale = scale;
    }
	
    /**
     * @return the time scale.
     */
    public TimeScale getTimeScale() {
    	return timeScale;
    }
	/**
	 * Copies properties of "another" FieldData object
	 * into this one on a "best effort basis".
	 * Copies only the unit and unit group.
	 * @param another another FieldData value.
	 */
	@Override
	public void copyFrom(FieldData another) {
		if (another instanceof FieldUnitRateData) {
			setUnitGroup(((FieldUnitRateData) another).getUnitGroup());
			setUnit(((FieldUnitRateData) another).getUnit());
		}
	}

	/**
	 * Parses a string into this field using the given format.
	 *
	 * @param snumber the text to parse.
	 * @param format  the format to use.
	 * @return the number of characters consumed, or 0 if the time scale could not be parsed.
	 */
	@Override
	public int parse2(String snumber, FieldFormat format) {
		if (format instanceof XMLUnitlessFormat) {
			timeScale = ((XMLUnitlessFormat)format).timeScale;
			// A unit that is itself a TimeScale is stored as written; only other units take the
			// per-day conversion below.
			if (unit instanceof TimeScale){
				rate = Double.parseDouble(snumber);
			}
			else{
				//non time units are stored internally per day
				rate = Double.parseDouble(snumber)/TimeScale.day.getTickLength();
			}
			return snumber.length();
		}
		else if (format instanceof XMLEffortScaleFormat) {
			// The input is consumed without changing the field.
			return snumber.length();
		}
		else {

			FieldDoubleData number = new FieldDoubleData(sandbox);
			int ret;
			String s;
			int len = 0;
			len = number.parse2(snumber, format);
			// When no number is read, len stays 0 and the field keeps its value.
			if (len > 0) {
				s = snumber.substring(len);
				TimeScale tscale=null;
				// An enabled Format takes the plain number as the rate, with no unit or scale
				// suffix and no conversion.
				if ((format instanceof Format) && ((Format) format).getEnabled()) {
					rate = number.getDoubleValue();
				}
				else {

					// A unit name is looked for only right after the number; a "/scale" suffix is
					// looked for only when a unit matched.
					if ((ret = unitGroup.indexOfUnit(s, this)) > 0) {
						len += ret;
						s = s.substring(ret);
						if ((ret = matchKeyword(s, "/")) > 0) {
							s = s.substring(ret);
							len += ret;
							TimeScale.ParseInfo pi=null;
							
							pi=TimeScale.parse(s, false);
							int sc=pi.getScore();
							if (sc>0) {
								len += sc;
								tscale = timeScale = pi.getScale();
							}
							else{
								// A "/" with no recognisable time scale after it fails the whole
								// parse, even though a number was read.
								return 0;
							}
						}
					}
					// When no "/scale" suffix was parsed, the field's own scale applies, unless
					// the rateFormat names a scale index above zero.
					if (tscale==null) {
						tscale = timeScale;
						if (format instanceof rateFormat) {
							int si = ((rateFormat) format).scaleIndex;
							if (si > 0) {
								tscale = TimeScale.forOrdinalOrNone(si);
							}
						}
					}
					// The parsed number is brought to internal form by the unit's base value and
					// the time scale's base value; for example 10 with a unit base of 2 and a
					// scale base of 5 stores 10 * 2 / 5 = 4.
					rate = number.getDoubleValue() * (unit).getBaseValue()/tscale.getBaseValue();

				}
			}
			return len;
		}
	}

	/**
	 * Converts the field to a string, using the specified field format to determine details of formating.
	 * 
	 * @param format the format to use in formating, may be null.
	 * @return a string representing the field, formated as specified by the format..
	 */
	@Override
	public String format2(FieldFormat format) {
		if (format != null) {
			return format.format(this);
		}
		return getDefaultFormat().format(this);
	}

	@Override
	public FieldFormat getDefaultFormat() {
		FieldFormat f = new rateFormat();
			return f;
	}

	@Override
	public FieldFormat getEffectiveFormat() {
		return new rateFormat(2, false);
	}

	/**
	 * Sets the field to the default state.
	 */
	@Override
	public void resetState() {
		rate = 0.0;
		unit = unitGroup.getBaseUnit();
		timeScale = TimeScale.day;
	}

	/**
	 * Tells whether the rate is zero.
	 * 
	 * @return true if the rate is zero, otherwise false.
	 */
	@Override
	public boolean isEditable() {
		// True only for an exactly zero rate; compareValues relies on this to order this field
		// against other types.
		return rate == 0.0;
	}

	/**
	 * Clones this object and returns a copy of it.
	 * 
	 * @return A copy of the object.
	 */
	@Override
	public Object clone() {
		return new FieldUnitRateData(this);
	}

	/** 
	 * Returns the absolute value of this field as a new object,
	 * keeping the unit group, unit and time scale.
	 * 
	 * @param sandbox the sandbox
	 * @return        a new object.
	 */
	@Override
	public FieldData negate(FieldSandbox sandbox) throws FieldOperateException {
		// The result is the absolute value and not the negation; a negative rate becomes positive.
		return new FieldUnitRateData(sandbox, Math.abs(rate), unitGroup, unit, timeScale);
	}

	/** 
	 * Adds a second unit rate field to this field. The result is a new object.
	 * If the second field is null, a copy of this field is returned.
     * 
     * @param sandbox the sandbox
     * @param another a FieldData object to add.
	 * @return  a new object.
	 * @throws FieldOperateException if the operation is not defined for another.
	 */
	@Override
	public FieldData multiply(FieldSandbox sandbox, FieldData another) throws FieldOperateException {
		// Adds rates and keeps this field's group, unit and scale; the other field's unit and
		// scale are ignored. Only type 17 is accepted.
		if (another == null) return (FieldData) clone();
		switch (another.getTypeCode()) {
			case 17 :
				return new FieldUnitRateData(sandbox, rate + ((FieldUnitRateData) another).rate, unitGroup, unit,timeScale);
		}
		throw new FieldOperateException();
	}

	/** 
	 * Subtracts a second unit rate field from this field. The result is a new object.
	 * 
	 * @param sandbox the sandbox
	 * @param another a field to subtract.
	 * Optional. If it is null, the negated value is returned.
	 * @return        a new object.
	 * @throws FieldOperateException if the operation is not defined for another.
	 */
	@Override
	public FieldData divide(FieldSandbox sandbox, FieldData another) throws FieldOperateException {
		// A null operand gives the negated rate; otherwise it subtracts the other rate, with no
		// conversion of units or scales.
		if (another == null) return new FieldUnitRateData(sandbox, -rate, unitGroup, unit, timeScale);
		switch (another.getTypeCode()) {
			case 17 :
				return new FieldUnitRateData(sandbox, rate - ((FieldUnitRateData) another).rate, unitGroup, unit, timeScale);
		}
		throw new FieldOperateException();
	}

	/** 
	 * Multiplies this field by a second field. The result is a new object.
	 * Multiplying by a duration or an effort gives a unit field.
	 * 
	 * @param sandbox the sandbox
	 * @param another another FieldData object to multiply by.
	 * @return a new object.
	 * @throws FieldOperateException if the operation is not defined for the other argument.
	 */
	@Override
	public FieldData modulo(FieldSandbox sandbox, FieldData another) throws FieldOperateException {
		// Scales the rate. Multiplying by a duration (5) or an effort (7) gives a FieldUnitData
		// and drops the time scale. Unlike the other operations, a null operand is not handled
		// here.
		switch (another.getTypeCode()) {
			case 0 :
				return new FieldUnitRateData(sandbox, rate * ((FieldIntegerData) another).getValue(), unitGroup, unit, timeScale);

			case 1 :
				return new FieldUnitRateData(sandbox, rate * ((FieldDoubleData) another).getDoubleValue(), unitGroup, unit, timeScale);

				
			case 5 :
				return new FieldUnitData(sandbox, rate * ((FieldDurationData) another).getDuration(), unitGroup, unit);

			case 7 :
				return new FieldUnitData(sandbox, rate * ((FieldEffortData) another).getHours(), unitGroup, unit);

			case 8 :
				return new FieldUnitRateData(sandbox, rate * ((FieldCostData) another).getValue(), unitGroup, unit, timeScale);

		}

		throw new FieldOperateException();
	}

	/** 
	 * Divides this field by a second field. The result is a new object.
	 * Dividing by zero gives zero.
	 * 
	 * @param sandbox the sandbox
	 * @param another another FieldData object to divide by.
	 * @return a new object.
	 * @throws FieldOperateException if the operation is not defined for the other argument.
	 */
	@Override
	public FieldData power(FieldSandbox sandbox, FieldData another) throws FieldOperateException {
		// Any zero divisor gives 0 rather than infinity or NaN. Two rates give a plain double
		// ratio without unit conversion.
		switch (another.getTypeCode()) {
			case 0 :
				return new FieldUnitRateData(sandbox, ((FieldIntegerData) another).getValue() == 0 ? 0.0 : (this.rate/((FieldIntegerData) another).getValue()), unitGroup, unit, timeScale);

			case 1 :
				return new FieldUnitRateData(sandbox, ((FieldDoubleData) another).getDoubleValue() == 0.0 ? 0.0 : (this.rate/((FieldDoubleData) another).getDoubleValue()), unitGroup, unit, timeScale);

			case 8 :
				return new FieldUnitRateData(sandbox, ((FieldCostData) another).getValue() == 0.0 ? 0.0 : (this.rate/((FieldCostData) another).getValue()), unitGroup, unit, timeScale);

			case 17 :
				return new FieldDoubleData(sandbox, ((FieldUnitRateData) another).getRate() == 0.0 ? 0.0 : (this.rate/((FieldUnitRateData) another).getRate()));
		}
		throw new FieldOperateException();
	}

	/**
	 * Indicates whether or not the specified field can be used as a parameter.
	 * @param another another FieldData object.
	 * @return true if the FieldData object is acceptable; otherwise <code>false</code>.
	 */
	@Override
	public boolean acceptsOperand(FieldData another) {
		switch (another.getTypeCode()) {
			case 17 :
				return true;
			default :
				break;
		}

		return false;
	}

	/**
	 * Returns a hash code for this field. Distinct values of this field very seldom have the same hashCode.
	 * @return A hash code for this field.
	 */
	@Override
	public int hashCode() {
		final long bits = Double.doubleToLongBits(rate);
		return (int) (bits ^ (bits >>> 32));
	}

	/**
	 * Comparison for equality.
	 * Equality in this case is 'close enough', meaning that
	 * a comparison of their double values is precise to 8 ulps.
	 * 
	 * @param sandbox a field sandbox context for this call.
	 * @param another another field.
	 * @return      <code>true</code> if this object is equal to the specified object.
	 */
	@Override
	public boolean isEqualTo(FieldSandbox sandbox, FieldData another) {
		if (acceptsOperand(another))
			return equalsWithinUlps(rate, another.getDoubleValue(), 8);
		else
			return false;
	}

	/**
	 * Compares this field with another field.
	 * @param sandbox a field sandbox context for this call.
	 * @param another another field.
	 * @return      a positive number, a negative number or zero as this field is greater than, less than or equal to the other.
	 */
	@Override
	public int compareValues(FieldSandbox sandbox, FieldData another) {
		double cmp = 0.0d;
		switch (another.getTypeCode()) {
			case 17 :
				cmp = rate - ((FieldUnitRateData) another).rate;
				break;
			default :
				// For another type, a field whose isEditable is false is ordered by type code;
				// otherwise it counts as zero and only this rate's sign decides.
				if (!another.isEditable()) {
					return getTypeCode() - another.getTypeCode();
				}
				else {
					cmp = rate;
					break;
				}
		}
		// The difference becomes 1, -1 or 0; a NaN difference gives 0.
		return ((cmp > 0.0) ? 1 : ((cmp < 0.0) ? -1 : 0));
	}

	/**
	 * This method sets this field (the left operand) to the minimum of itself and another (the right operand).
	 * 
	 * @param sandbox a field sandbox context for this call.
	 * @param another another field.
	 * @return this field
	 * @throws FieldOperateException if the operation is not defined for the other argument.
	 */
	@Override
	public FieldData assign(FieldSandbox sandbox, FieldData another) throws FieldOperateException {
		// Keeps the smaller of the two rates. The other field's unit and scale are not compared.
		if (getTypeCode() == another.getTypeCode())
		{
			if (rate > ((FieldUnitRateData) another).rate)
				rate = ((FieldUnitRateData) another).rate;
			return this;
		}
		else
			throw new FieldOperateException();
	}

	/**
	 * This method sets this field (the left operand) to the maximum of itself and another (the right operand).
	 * 
	 * @param sandbox a field sandbox context for this call.
	 * @param another another field.
	 * @return  this field.
	 * @throws FieldOperateException if the operation is not defined for the other argument.
	 */
	@Override
	public FieldData append(FieldSandbox sandbox, FieldData another)
		throws FieldOperateException {
		if (getTypeCode() == another.getTypeCode())
		{
			// Keeps the larger of the two rates.
			if (rate < ((FieldUnitRateData) another).rate)
				rate = ((FieldUnitRateData) another).rate;
			return this;
		}
		else
			throw new FieldOperateException();
	}

	/**
	 * This method adds another field to this field.
	 * 
	 * @param sandbox a field sandbox context for this call.
	 * @param another another field.
	 * @return  this field.
	 * @throws FieldOperateException if the operation is not defined for the other argument.
	 */
	@Override
	public FieldData increment(FieldSandbox sandbox, FieldData another) throws FieldOperateException {
		if (getTypeCode() == another.getTypeCode()) {
			rate += ((FieldUnitRateData) another).rate;
			return this;
		}
		else {
			throw new FieldOperateException();
		}
	}

	/**
	 * For GUI, get list of choices for this field.
	 */
	@Override
	public LinkedNodeList getChoices() {
		return formats;
	}

	// --------------------  Formatting -------------------------------------
	@Override
	public int getScaleKind(FieldFormat ff) {
		return 2;
	}

	/**
	 * Return the number of decimal places to use in formating.
	 *
	 * @param ff the field format to use.
	 * @return the number of decimal places to use in formating.
	 */
	@Override
	public int getDecimalPlaces(FieldFormat ff) {
		return 3;
	}

	/**
	 * Static accessors used by rateFormat to reach private state of the field.
	 */
	public static TimeScale timeScaleOf(FieldUnitRateData fld) { return fld.timeScale; }
	public static double rateOf(FieldUnitRateData fld) { return fld.rate; }
	public static Unit unitOf(FieldUnitRateData fld) { return fld.unit; }

	// --------------------  Field Format Class -------------------------------------

	/**
	 * An inner class for formating unit rate fields.
	 */
	public static class rateFormat extends com.selsaza.psnext.fieldengine.FieldUnitData.UnitFormat {

		public static final long serialVersionUID = 7290298622543035961L;
		public int scaleIndex;

		//CONSTRUCTORS
		/**
		 * Constructor.
		 *
		 * @param group the UnitGroup
		 * @param unit the Unit
		 * @param rs the index of the TimeScale to use. If negative, then use the field's scale.
		 * @param numDecimals the number of decimal places to use.
		 * @param useCommas true if using commas.
		 */
		public rateFormat(UnitGroup group, Unit unit, int rs, int numDecimals, boolean useCommas) {
			super(group, unit, numDecimals, useCommas, 1);
			scaleIndex = rs;
		}
		/**
		 * Constructor for default format, using the field's scale.
		 *
		 * @param rs not used.
		 * @param numDecimals the number of decimal places to use.
		 * @param useCommas true if using commas.
		 */
		public rateFormat(int rs, int numDecimals, boolean useCommas) {
			// The rs argument is ignored and -1 is always passed, so the field's scale is used.
			this(null, null, -1, numDecimals, useCommas);
		}

		/**
		 * Constructor.
		 *
		 * @param numDecimals the number of decimal places to use.
		 * @param useCommas true if using commas.
		 */
		public rateFormat(int numDecimals, boolean useCommas) {
			this(-1, numDecimals, useCommas);
		}

		/**
		 * Constructor.
		 */
		public rateFormat() {
			this(2, true);
		}

		@Override
		public FieldUnitData.UnitFormat withUnit(UnitGroup newGroup, Unit newUnit) {
			return new rateFormat(newGroup, newUnit, scaleIndex, getDecimals(), isGrouped());
		}
		//METHODS
		/**
		 * Writes this object to an ObjectOutput stream
		 *@param out the output stream to write this object to.
		 *@exception IOException an IO error occurred during serialization
		 */
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			int version = 0;
			out.writeInt(version);

			super.writeExternal(out);

			out.writeInt(scaleIndex);
		}

		/**
		 * Reads in this object from an ObjectInput stream
		 *@param in the input stream to read this object from.
		 *@exception IOException an IO error occurred during deserialization
		 *@exception ClassNotFoundException the data class was not found
		 */
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			int version = in.readInt();

			super.readExternal(in);

			scaleIndex = in.readInt();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof rateFormat)
				return ((rateFormat) obj).scaleIndex == scaleIndex && super.equals(obj);
			else
				return false;
		}
		/**
		 *@return the time scale index. If zero or less, then use the field's time scale.
		 */
		@Override
		public int getScaleIndex() {
			return scaleIndex;
		}

		private TimeScale resolveScale() {
			TimeScale ts;
			// An index of 0 or below falls back to day here, not to the field's own scale as
			// format does.
			if (scaleIndex > 0)
				ts =  TimeScale.forOrdinal(scaleIndex);
			else
				ts = TimeScale.day;
			return ts;
		}
		/**
		 * Convert to a String representation.
		 *
		 *@return a String representation.
		 */
		@Override
		public String toString() {
			// forOrdinal is called even when scaleIndex is negative, as it is for formats built by
			// the short constructors.
			TimeScale rs = TimeScale.forOrdinal(scaleIndex);
			return super.toString() + "/" + rs.getAbbreviation();
		}
		
		@Override
		public String formatValue(double value)
		{
			TimeScale ts = resolveScale();
			return super.formatValue(value * ts.getBaseValue()) + "/" + ts.getAbbreviation();
		}
		
		/**
		 * return value according to the time scale of the format
		 */
		@Override
		public double toDisplayValue(double value)
		{
			TimeScale ts = resolveScale();
			// The display value is scaled by the tick length, not by the base value used in
			// formatValue and format.
			return super.toDisplayValue(value)*ts.getTickLength();
		}
		
		@Override
		public String formatDisplayValue(double value)
		{
			TimeScale ts = resolveScale();
			return super.formatDisplayValue(value)+ "/" + ts.getAbbreviation();
		}

		@Override
		public boolean accepts(FieldData another) {
			return another instanceof FieldUnitRateData;
		}

		/**
		 * Formats a field into a String representation using this field format.
		 *
		 *@param another another FieldData.
		 *@return a String representation of this field format applied to the supplied value.
		 */
		@Override
		public String format(FieldData another) {
			// When the field reports that it accepts this format, the result is an empty string
			// and no value is formatted.
			if (another.acceptsFormat(this))
			{
				return "";
			}

			FieldUnitRateData data = (FieldUnitRateData) another;
			/*
			 * use the format's scale if it is set, else the field's scale,
			 * else the day scale.
			 */
			TimeScale rds;
			// Scale choice: the format's index when it is 1 or more, else the field's scale, else
			// day when the field's scale has an ordinal below 1.
			if (scaleIndex<1) {
				rds = FieldUnitRateData.timeScaleOf(data);
				if (rds.getOrdinal()<1){
					rds= TimeScale.day;
				}
			}
			else {
				rds =  TimeScale.forOrdinalOrNone(scaleIndex);
			}
			// The rate is shown in the chosen scale: stored rate times that scale's base value,
			// followed by "/" and the scale's abbreviation.
			return super.formatWithUnit(FieldUnitRateData.rateOf(data) * rds.getBaseValue(), FieldUnitRateData.unitOf(data)) + "/" + rds.getAbbreviation();
		}
		
		/**
		 * Return a copy of this format, modified to use the specified number of decimal places and time scale index, without changing the unit.
		 * @param decimalPlaces  the number of decimal places to use.
		 * @param scaleKind      the time scale index to use.
		 */
		@Override
		public FieldFormat copyWith(int decimalPlaces, int scaleKind) {
			// The unit and group of this format are kept; only the decimals and scale index
			// change.
			return new rateFormat(unitGroup, unit, scaleKind, decimalPlaces, isGrouped());
		}

		/**
		 * Change the number of decimal places and the time scale index.
		 * @param decimalPlaces        the number of decimal places to use.
		 * @param allowedScaleKind     the time scale index to use.
		 */
		@Override
		public void setFormatting(int decimalPlaces, int allowedScaleKind) {
			super.setFormatting(decimalPlaces, allowedScaleKind);
			// The scale index is stored after the superclass call, so this value is the one that
			// applies.
			scaleIndex = allowedScaleKind;
		}
	}

	public static class Format extends FieldFormat {
		public static final long serialVersionUID = 1150148753824993645L;
		/**
		 * When set, parsing takes the plain number as the rate.
		 */
		private boolean enabled;

		public Format() {
			this(false);
		}
		/**
		 * Constructor.
		 * @param tf whether the format is enabled
		 */
		public Format(boolean tf) {
			// Both format classes pass 8 to the FieldFormat constructor.
			super(8);
			enabled = tf;
		}

		@Override
		public FieldFormat copyWith(int decimals, int unused) {
			return new Format(enabled);
		}
		/**
		 * Check if another object can be formatted by this format.
		 * @param another the field in question
		 * @return true if another is a unit rate field, else false.
		 */
		@Override
		public boolean accepts(FieldData another)
		{
			return another instanceof FieldUnitRateData;
		}

		/**
		 * Writes this object to an ObjectOutput stream.
		 *@param out the output stream to write this object to.
		 *@exception IOException an IO error occurred during serialization
		 */
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			int version = 0;
			out.writeInt(version);

			super.writeExternal(out);

			out.writeBoolean(enabled);
		}

		/**
		 * Reads in this object from an ObjectInput stream.
		 *@param in the input stream to read this object from.
		 *@exception IOException an IO error occurred during deserialization
		 *@exception ClassNotFoundException the data class was not found
		 */
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			int version = in.readInt();

			super.readExternal(in);

			enabled = in.readBoolean();
		}

		/**
		 * Get the value of enabled.
		 * @return Value of enabled.
		 */
		public boolean getEnabled() {
			return enabled;
		}
	
	}

	public static class XMLEffortScaleFormat extends FieldFormat {
		public XMLEffortScaleFormat() {
			super(8);
		}

		@Override
		public String format(FieldData f) {
			// A fixed "3" is written whatever the field holds.
			return "3";
		}
	}
	
	public static class XMLUnitlessFormat extends FieldFormat {
		public TimeScale timeScale=null;
		public boolean flag=false;
		
		public XMLUnitlessFormat() {
			// By default, XML values are read and written per day.
			this(TimeScale.day, false);
		}
		public XMLUnitlessFormat(TimeScale newTimeScale, boolean newFlag) {
			
			super(8);
			timeScale=newTimeScale;
			flag=newFlag;
		}

		@Override
		public boolean accepts(FieldData fd) {
			return fd instanceof FieldUnitRateData;
		}

		@Override
		public String format(FieldData fd) {
			Unit u = ((FieldUnitRateData) fd).getUnit();
			DecimalFormat f = new DecimalFormat();
			f.setMinimumFractionDigits(0);
			f.setMaximumFractionDigits(6);
			FieldUnitRateData fdur=((FieldUnitRateData)fd);
			f.setGroupingUsed(false);
			double value=fdur.getRate();
			//non time units are stored internally per day
			if (!(u instanceof TimeScale)){
				// Inverse of the XMLUnitlessFormat branch of parse2: the stored per-tick rate is
				// scaled back to a per-day figure, so a stored 1.0 with a day of 8 ticks is
				// written as 8.
				value=value*TimeScale.day.getTickLength();
			}
				
			return f.format(value);
		}
	}
}
