/*
 * Holds a rate of effort over time as one double, plus the effort scale and the rate scale it
 * uses, and a flag that is set once differing rates are combined. A number entered as N effort
 * units per rate unit is stored as N times the effort tick length divided by the rate tick length.
 * Text comes in through parse2, which reads a number with an optional "effort unit / rate unit"
 * suffix, or one of the XML formats, and normalizes it this way. Text goes out through format2,
 * which passes the value to a rateFormat or an XML format that converts it back. Arithmetic and
 * comparison methods branch on getTypeCode, where 6 is this type, and either return new instances
 * or change this one in place.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.SimpleTypeContainer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DecimalFormat;
import java.util.ResourceBundle;

public class FieldRateData extends FieldData
{
	/**
	 * Shared bundle; getText reads its "effort_rate" entry for the display name.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("fieldengine.FieldRateData");

	static public final long serialVersionUID = 4403938509795539761L;

	private double rate;
	private TimeScale effortScale;
	private TimeScale rateScale;
	// true once rates that differ were combined into this one (assign/append over several
	// entries or periods): the value stands for rates that are not the same throughout
	private boolean nonUniform;

	// --------------------------------------
	// formatting
	// --------------------------------------

	public static class rateFormat extends FieldEffortData.effortFormat
	{
		/**
		 * The effort unit goes to the parent format, which keeps it as the int ordinal field
		 * scale; timeUnit is the ordinal of the rate unit and precision is the number of decimal
		 * places.
		 */
		public rateFormat (TimeScale scale, int timeUnit, int precision, boolean clockStyle)
		{
			super(scale, precision, clockStyle);
			this.timeUnit = timeUnit;
		}

		public rateFormat (TimeScale scale, int timeUnit, boolean clockStyle)
		{
			// Defaults to two decimal places.
			this(scale, timeUnit, 2, clockStyle);
		}

		public rateFormat ()
		{
			// Hours per day, clock style.
			this(TimeScale.hour, TimeScale.day.getOrdinal(), true);
		}

		static public final long serialVersionUID = 7290298622543035961L;

		/**
		 * Stream order is version, parent state, then timeUnit; readExternal must read in exactly
		 * this order.
		 */
		public void writeExternal (ObjectOutput out) throws IOException
		{
			out.writeInt(0); // version
			super.writeExternal(out);
			out.writeInt(timeUnit);
		}

		public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException
		{
			// The version is read so that the reads after it line up with what writeExternal
			// wrote.
			int version = in.readInt();
			super.readExternal(in);
			timeUnit = in.readInt();
		}

		@Override
		public boolean equals (Object o)
		{
			// Equal only to another rateFormat with the same timeUnit whose parent fields also
			// compare equal.
			return (o instanceof rateFormat) ? (((rateFormat) o).timeUnit == this.timeUnit) && super.equals(o) : false;
		}

		/**
		 * Positive values are TimeScale ordinals, resolved through forOrdinal.
		 */
		public int timeUnit; // 0 stands for numbers, -1 stands for inheritable

		public int getRateCode ()
		{
			// Packs the effort unit and the time unit into one code; withPrecision and
			// setPrecision unpack it with decodeFrom and decodeTo.
			return TimeScale.Rate.encode(super.scale, timeUnit);
		}


		// FieldFormat implementation
		public boolean accepts (FieldData data)
		{
			return data instanceof FieldRateData;
		}

		@Override
		public String formatData (FieldData data)
		{
			if (data.acceptsFormat(this)) return "";

			FieldRateData rate = (FieldRateData) data;
			// With timeUnit -1 the rate unit comes from the data itself, otherwise from this
			// format.
			TimeScale rateUnit = (timeUnit == -1) ? rateScaleOf(rate) : TimeScale.forOrdinal(timeUnit);
			// A rate unit with ordinal 0 prints the stored number as it is, with no units.
			if (rateUnit.getOrdinal() == 0)
			{
				return getNumberFormat().format(rateOf(rate));
			}
			if (rateUnit.getOrdinal() == -1)
			{
				rateUnit = TimeScale.day;
			}
			// The effort unit also comes from the data when the parent scale is -1, and anything
			// below ordinal 1 falls back to hours.
			TimeScale effortUnit = (super.scale == -1) ? effortScaleOf(rate) : TimeScale.forOrdinal(super.scale);
			if (effortUnit.getOrdinal() < 1)
			{
				effortUnit = TimeScale.hour;
			}
			// Multiplying by the rate tick length turns the stored ratio back into effort ticks
			// per rate unit; the parent renders that amount in effortUnit before the '/' and the
			// unit name are added.
			return super.formatWith(rateOf(rate) * rateUnit.getTickLength(), effortUnit, true) + '/' + rateUnit.getUnitName();
		}

		/*
		 * return the time unit of this format.
		 * if timeUnit is not a specific unit, it is just like day.
		 */
		private TimeScale getTimeUnitScale()
		{
			return timeUnit > 0 ? TimeScale.forOrdinal(timeUnit) : TimeScale.day;
		}

		public String toString()
		{
			if( timeUnit == 0 )
			{
				// A plain number format shows its sample value without units.
				return getNumberFormat().format(getSampleValue());
			}
			return super.toString() + '/' + TimeScale.forOrdinal(timeUnit).getUnitName();
		}

		public String format3(double value)
		{
			if( timeUnit == 0 )
			{
				return getNumberFormat().format(value);
			}
			// Scaled by the rate tick length as in formatData; timeUnit -1 renders per day.
			TimeScale timeUnitScale = getTimeUnitScale();
			return super.format3(value * timeUnitScale.getTickLength()) + '/' + timeUnitScale.getUnitName();
		}

		/**
		 * Turns a stored rate into a display number. A plain number format leaves it unchanged;
		 * otherwise the parent's unscale result is multiplied by the rate tick length, and
		 * getNumericValue relies on this.
		 */
		public double unscale(double value)
		{
			if( timeUnit == 0 )
				return value;
			TimeScale timeUnitScale = getTimeUnitScale();
			return super.unscale(value) * timeUnitScale.getTickLength();	//unscale to the basic time unit.
		}

		public String formatPlain(double value)
		{
			if( timeUnit == 0 )
			{
				return getNumberFormat().format(value);
			}
			TimeScale timeUnitScale = getTimeUnitScale();
			// Like format3, but the number goes through the parent's formatNone and is not scaled
			// by the tick length here.
			return super.formatNone(value) + '/' + timeUnitScale.getUnitName();
		}

		public FieldFormat withPrecision (int precision, int code)
		{
			// Builds a new format and leaves this one unchanged: decodeFrom gives the effort unit,
			// decodeTo the rate unit, and clock style is copied.
			return new rateFormat(TimeScale.forOrdinal(TimeScale.Rate.decodeFrom(code)), TimeScale.Rate.decodeTo(code), precision, isClock());
		}
		public void setPrecision (int nDec, int code)
		{
			// Changes this format in place: the decimals and the effort unit go to the parent, the
			// rate unit to timeUnit.
			super.setPrecision(nDec, TimeScale.Rate.decodeFrom(code));
			timeUnit = TimeScale.Rate.decodeTo(code);
		}
	}

	/**
	 * getChoices returns this same list from every instance, so a change to the list affects all
	 * rate fields.
	 */
	static public final LinkedNodeList rateFormats = new LinkedNodeList();

	static
	{
		// Hours per day, once in clock style and once in plain style.
		rateFormats.add(new rateFormat(TimeScale.hour, TimeScale.day.getOrdinal(), true));
		rateFormats.add(new rateFormat(TimeScale.hour, TimeScale.day.getOrdinal(), false));
	}

	/**
	 * When enabled, parse2 stores the parsed number as the rate with no unit text and no scaling.
	 * When disabled, parse2 treats it like any other format; it accepts any data.
	 */
	static public class Format extends FieldFormat
	{
	    private boolean enabled;

		public Format ()
		{
			this(false);
		}

		public Format (boolean state)
		{
		    super(8);
		    enabled = state;
		}

        public FieldFormat withPrecision (int precision, int smode)
        {
            // Ignores both arguments and returns this same instance.
            return this;
        }

		public boolean accepts (FieldData data)
		{
			return true;
		}

	    public void writeExternal (ObjectOutput out) throws IOException
	    {
	        // Stream order is version, parent state, then the enabled flag, which readExternal
	        // reads back in the same order.
	        out.writeInt(0); // version
	        super.writeExternal(out);
	        out.writeBoolean(enabled);
	    }

	    public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException
	    {
	        int version = in.readInt();
	        super.readExternal(in);
	        enabled = in.readBoolean();
	    }

	    public void setEnabled (boolean state)
	    {
	        enabled = state;
	    }

	    public boolean isEnabled ()
	    {
	        return enabled;
	    }

	    static public final long serialVersionUID = 3650531550108849355L;
	}

	// for xml persistence
	static public class XMLEffortScaleFormat extends FieldFormat
	{
		public XMLEffortScaleFormat ()
		{
		    super(8);
		}

		public boolean accepts (FieldData data)
		{
			return data instanceof FieldRateData;
		}

		public String formatData (FieldData data)
		{
			// Writes the effort scale as a code: minute 1, hour 2, day 3, week 4, month 5, year 8.
			// Any other scale, null included, gives "2", and parse2 reads these same codes back.
			TimeScale rt = ((FieldRateData)data).getEffortScale();
			String res = "2";
			if( rt == TimeScale.minute ) res = "1";
			else if( rt == TimeScale.hour ) res = "2";
			else if( rt == TimeScale.day ) res = "3";
			else if( rt == TimeScale.week ) res = "4";
			else if( rt == TimeScale.month ) res = "5";
			else if( rt == TimeScale.year ) res = "8";
			return res ;
		}
	}

	//For Xml Persistence
	static public class XMLUnitlessFormat extends FieldFormat
	{
		public XMLUnitlessFormat ()
		{
			this(TimeScale.day, false);
		}

		public XMLUnitlessFormat (TimeScale rateScale)
		{
			this(rateScale, false);
		}

		public XMLUnitlessFormat (boolean raw)
		{
			this(TimeScale.day, raw);
		}

		public XMLUnitlessFormat (TimeScale rateScale, boolean raw)
		{
			this(rateScale, raw, 4);
		}

		/**
		 * raw true writes and reads the stored rate untouched; otherwise values are converted with
		 * rateScale, and digits caps the number of fraction digits written.
		 */
		public XMLUnitlessFormat (TimeScale rateScale, boolean raw, int digits)
		{
		    super(8);
		    scale = rateScale;
		    this.raw = raw;
		    fractionDigits = digits;
		}

		public TimeScale scale = null; //the rate scale used when parsing
		public boolean raw = false; //means the value will not be scaled if raw=true.
		public int fractionDigits = 4;

		public boolean accepts (FieldData data)
		{
			return data instanceof FieldRateData;
		}

		public String formatData (FieldData data)
		{
			// A new DecimalFormat on each call, with grouping off and no minimum fraction digits,
			// so 8.0 prints as "8" with no separators.
			DecimalFormat df = new DecimalFormat();
			df.setMinimumFractionDigits(0);
			df.setMaximumFractionDigits(fractionDigits);
			df.setGroupingUsed(false);

			FieldRateData rateData = (FieldRateData)data;
			if( raw ) // if only output the raw value, no scale
			{
				return df.format(rateData.getRate());
			}

			double value = rateData.getRate();
			// The non-raw output converts the stored rate into effort scale per this format's rate
			// scale, the inverse of what parse2 does when reading it back.
			return df.format(value * scale.getTickLength() / rateData.getEffortScale().getTickLength());
		}
	}

	// --------------------------------------
	// constructors
	// --------------------------------------

	public FieldRateData ()
	{
		this((FieldSandbox) null);
	}

	public FieldRateData (FieldSandbox sandbox)
	{
		super(sandbox);
		// Starts at rate 0, hours per day, uniform.
		resetState();
	}

	/**
	 * Expects the rate already in stored, normalized form; nonUniform keeps its default of false.
	 */
	public FieldRateData (FieldSandbox sandbox, double rate, TimeScale effortScale, TimeScale rateScale)
	{
		super(sandbox);
		this.rate = rate;
		this.effortScale = effortScale;
		this.rateScale = rateScale;
	}

	/**
	 * Copies every field, the nonUniform flag included; clone uses this constructor.
	 */
	public FieldRateData (FieldRateData source)
	{
		super(source);
		this.rate = source.rate;
		this.effortScale = source.effortScale;
		this.rateScale = source.rateScale;
		this.nonUniform = source.nonUniform;
	}

	// --------------------------------------
	// serialization
	// --------------------------------------

	public void writeExternal (ObjectOutput out) throws IOException
	{
		// Stream order is version, parent state, rate, effort scale ordinal, then rate scale
		// ordinal; readExternal, readExtra and readValue read it back in that order.
		out.writeInt(0); // version
		super.writeExternal(out);
		writeRateFields(out);
	}

	/**
	 * Writes the rate, then the two scale ordinals through writeValue; readExtra is its
	 * counterpart.
	 */
	public void writeRateFields (ObjectOutput out) throws IOException
	{
		out.writeDouble(rate);
		writeValue(out);
	}

	public void writeValue (ObjectOutput out) throws IOException
	{
		out.writeInt(effortScale.getOrdinal());
		out.writeInt(rateScale.getOrdinal());
	}

	public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException
	{
		int version = in.readInt();
		super.readExternal(in);
		readExtra(in);
	}

	public void readExtra (ObjectInput in) throws IOException, ClassNotFoundException
	{
		rate = in.readDouble();
		readValue(in);
	}

	public void readValue (ObjectInput in) throws IOException, ClassNotFoundException
	{
		// Both scales are restored from their ordinals through TimeScale.forOrdinal.
		effortScale = TimeScale.forOrdinal(in.readInt());
		rateScale = TimeScale.forOrdinal(in.readInt());
	}

	// --------------------------------------
	// misc. properties
	// --------------------------------------

	public int getTypeCode ()
	{
		// Code 6 marks rate data. The operation switches below use it to spot another rate, and
		// use 1, 0, 8 and 5 for the double, integer, cost and duration types they cast to.
		return 6;
	}

	public String getText ()
	{
		String key = "effort_rate";
		return resourceBundle.getString(key);
	}

	// --------------------------------------
	// value
	// --------------------------------------

	public void setRate (double rate)
	{
		// Sets the stored, normalized value; the scales stay as they are, so nothing is converted.
		this.rate = rate;
	}

	public void setValues (double rate, TimeScale effortScale, TimeScale rateScale)
	{
		this.rate = rate;
		this.effortScale = effortScale;
		this.rateScale = rateScale;
	}

	public double getRate ()
	{
		return rate;
	}

	public double getDoubleValue ()
	{
		return rate;
	}

	public void setDoubleValue (double d)
	{
		rate = d;
	}

	/**
	 * Delegates to the format's unscale, so a rateFormat turns the stored ratio into units per its
	 * time unit.
	 */
	public double getNumericValue (FieldFormat f)
	{
		return f.unscale(getRate());
	}

	/*
	 * set the effort & rate scale
	 */
	public void setScales (TimeScale effortScale, TimeScale rateScale)
	{
		this.effortScale = effortScale;
		this.rateScale = rateScale;
	}

	/*
	 * set the effort scale
	 */
	public void scaleFrom (TimeScale s)
	{
		// Only relabels the effort scale and leaves the stored rate unconverted, unlike the
		// XMLEffortScaleFormat branch of parse2.
		this.effortScale = s;
	}

	public TimeScale getEffortScale ()
	{
		return effortScale;
	}

	/** The time scale of the effort (as LaborAssignment's units take it). */
	public TimeScale getTimeScale ()
	{
		return effortScale;
	}

	/*
	 * set the rate scale
	 */
	public void scaleTo (TimeScale s)
	{
		// Only relabels the rate scale; the stored rate is left unchanged.
		this.rateScale = s;
	}

	public TimeScale getRateScale ()
	{
		return rateScale;
	}

	// the scales under the names callers use: the effort unit (hours, days ...) per period
	public TimeScale getUnit ()
	{
		return effortScale;
	}

	public TimeScale getUnitScale ()
	{
		return effortScale;
	}

	public void setUnitScale (TimeScale s)
	{
		scaleFrom(s);
	}

	public void setEffortScale (TimeScale s)
	{
		scaleFrom(s);
	}

	/**
	 * Duration scale and period scale are both other names for the rate scale.
	 */
	public TimeScale getDurationScale ()
	{
		return rateScale;
	}

	public TimeScale getPeriodScale ()
	{
		return rateScale;
	}

	public void setRateScale (TimeScale s)
	{
		scaleTo(s);
	}

	public void setRateTimeScale (TimeScale s)
	{
		scaleTo(s);
	}

	public void setTimeScale (TimeScale s)
	{
		scaleTo(s);
	}

	public double getValue ()
	{
		return rate;
	}

	// --------------------------------------
	// parsing
	// --------------------------------------

	public int parse2 (String source, FieldFormat format)
	{
		// XML unit-less text: the format's scale replaces the rate scale. Unless raw, the number
		// is converted as N times effort tick over rate tick, the inverse of
		// XMLUnitlessFormat.formatData. Bad number text throws NumberFormatException; otherwise
		// the whole string counts as read.
		if (format instanceof XMLUnitlessFormat)
		{
			XMLUnitlessFormat xmlFormat = (XMLUnitlessFormat) format;
			boolean raw = xmlFormat.raw;
			rateScale = xmlFormat.scale;
			if( raw )	//parse double data if it's raw
				rate = Double.parseDouble(source);
			else
				rate = Double.parseDouble(source)*(this.effortScale).getTickLength()/(rateScale).getTickLength();
			return source.length();
		}
		else if (format instanceof XMLEffortScaleFormat)
		{
			// Codes as written by XMLEffortScaleFormat.
			int efforts = Integer.parseInt(source);
			TimeScale et = null;
			if( efforts == 1 ) et = TimeScale.minute;
			else if( efforts == 2 ) et = TimeScale.hour;
			else if( efforts == 3 ) et = TimeScale.day;
			else if( efforts == 4 ) et = TimeScale.week;
			else if( efforts == 5 ) et = TimeScale.month;
			//note: year is coded as 8
			else if( efforts == 8 ) et = TimeScale.year;
			// Reinterprets a number already read in the old effort unit as being in the new one.
			// Whichever order the two XML values are parsed in, the stored rate ends as N times
			// the new effort tick over the rate tick.
			rate = rate / (this.effortScale).getTickLength() * (et).getTickLength();
			this.effortScale = et;
			return source.length();
		}

		// General text: a number, optionally followed by an effort unit, '/', and a rate unit;
		// returns how many characters were read, or 0 when the text did not match.
		int pos = 0;
		SimpleTypeContainer sample = new SimpleTypeContainer();
		// When parseNumber finds no number it leaves sample.value null; pos then stays 0 and
		// nothing is changed.
		int len = FieldDoubleData.parseNumber(source, sample, format);
		if (sample.value != null)
		{
			String rest = source.substring(len);
			pos += len;
			if (format instanceof Format && ((Format)format).isEnabled())
			{
				rate = ((Double) sample.value).doubleValue();
			}
			else
			{
				// The score is the number of characters the unit text matched.
				TimeScale.ParseInfo info = TimeScale.parse(rest, true);
				if (info.getScore() > 0)
				{
					pos += info.getScore();
					effortScale = info.getScale();
					rest = rest.substring(info.getScore());
					len = matchKeyword(rest, "/");
					if (len > 0)
					{
						pos += len;
						info = TimeScale.parse(rest.substring(len), false);
						if (info.getScore() > 0)
						{
							pos += info.getScore();
							rateScale = info.getScale();
							// Five followed by an hour unit, '/' and a day unit is stored as 5
							// times the hour tick divided by the day tick.
							rate = ((Double) sample.value).doubleValue() * (effortScale).getTickLength() / (rateScale).getTickLength();
						}
						else
						{
							// A rate unit that does not parse after '/' makes the whole parse
							// report 0.
							pos = 0;
						}
					}
					else
					{
						// An effort unit not followed by '/' also reports 0.
						pos = 0;
					}
				}
				else
				{
					// Bare number: uses this value's scales, replaced by a rateFormat's units
					// unless those are -1, and converts as above. The chosen scales are locals, so
					// the stored scales stay unchanged.
					TimeScale effortScale = this.effortScale;
					TimeScale rateScale = this.rateScale;
					if( format instanceof rateFormat )
					{
						rateFormat rf = (rateFormat)format;
						if( rf.timeUnit != -1 ) rateScale = TimeScale.forOrdinal(rf.timeUnit);
						if( rf.scale != -1 ) effortScale = TimeScale.forOrdinal(rf.scale);
					}
					rate = ((Double) sample.value).doubleValue() * (effortScale).getTickLength() / (rateScale).getTickLength();
				}
			}
		}
		return pos;
	}

	public String format2 (FieldFormat format)
	{
		// A null format falls back to the default format.
		return (format != null) ? format.formatData(this) : getDefaultFormat().formatData(this);
	}

	public FieldFormat getDefaultFormat ()
	{
		// timeUnit -1 makes formatData take the rate unit from the data, in clock style;
		// getEffectiveFormat is the same without clock style.
		return new rateFormat(TimeScale.noOverride, -1, true);
	}

	public FieldFormat getEffectiveFormat ()
	{
		return new rateFormat(TimeScale.noOverride, -1, false);
	}

	// --------------------------------------
	// state access
	// --------------------------------------

	public void resetState ()
	{
		rate = 0;
		effortScale = TimeScale.hour;
		rateScale = TimeScale.day;
		nonUniform = false;
	}

	public boolean isEditable ()
	{
		// Only a zero rate counts as editable, and compareValues treats an editable operand as
		// empty.
		return rate == 0;
	}

	// --------------------------------------
	// operation
	// --------------------------------------

	public Object clone ()
	{
		return new FieldRateData(this);
	}

	public FieldData negate (FieldSandbox sandbox) throws FieldOperateException
	{
		return new FieldRateData(sandbox, Math.abs(rate), effortScale, rateScale);
	}

	public FieldData multiply (FieldSandbox sandbox, FieldData m) throws FieldOperateException
	{
		// With no operand, returns a copy.
		if (m == null)
			return (FieldData) this.clone();

		switch (m.getTypeCode())
		{
			case 6:
				// Adds the other rate to this one and keeps this value's scales; any other type
				// throws.
				return new FieldRateData(sandbox, this.rate + ((FieldRateData) m).rate, effortScale, rateScale);

			default:
				throw new FieldOperateException();
		}
	}

	public FieldData divide (FieldSandbox sandbox, FieldData d) throws FieldOperateException
	{
		if (d == null)
			return new FieldRateData(sandbox, -this.rate, effortScale, rateScale);

		switch (d.getTypeCode())
		{
			case 6:
				return new FieldRateData(sandbox, this.rate - ((FieldRateData) d).rate, effortScale, rateScale);

			default:
				throw new FieldOperateException();
		}
	}


	public FieldData modulo (FieldSandbox sandbox, FieldData m) throws FieldOperateException
	{
		// Scales the rate by an integer, double or cost value. Times a duration it gives effort
		// data in the duration's time scale; other types throw, and m must not be null because
		// getTypeCode is called on it directly.
		switch (m.getTypeCode())
		{
			case 0:
				return new FieldRateData(sandbox, this.rate * ((FieldIntegerData) m).getIntValue(), effortScale, rateScale);

			case 1:
				return new FieldRateData(sandbox, this.rate * ((FieldDoubleData) m).getDoubleValue(), effortScale, rateScale);

			case 8:
				return new FieldRateData(sandbox, this.rate * ((FieldCostData) m).getValue(), effortScale, rateScale);

			case 5:
				return new FieldEffortData(sandbox, this.rate * ((FieldDurationData) m).getDuration(), ((FieldDurationData) m).getTimeScale2());

			default:
				throw new FieldOperateException();
		}
	}

	public FieldData power (FieldSandbox sandbox, FieldData m) throws FieldOperateException
	{
		// Divides the rate by the operand and gives 0.0 in place of a division by zero. Rate by
		// rate gives a plain double ratio: 6 over 3 gives 2.0.
		switch (m.getTypeCode())
		{
			case 0:
				return new FieldRateData(sandbox, ((FieldIntegerData) m).getIntValue() == 0 ? 0.0 : this.rate / ((FieldIntegerData) m).getIntValue(), effortScale, rateScale);
			case 1:
				return new FieldRateData(sandbox, ((FieldDoubleData) m).getDoubleValue() == 0 ? 0.0 : this.rate / ((FieldDoubleData) m).getDoubleValue(), effortScale, rateScale);
			case 8:
				return new FieldRateData(sandbox, ((FieldCostData) m).getValue() == 0 ? 0.0 : this.rate / ((FieldCostData) m).getValue(), effortScale, rateScale);
			case 6:
				return new FieldDoubleData(sandbox, ((FieldRateData) m).getRate() == 0 ? 0.0 : this.rate / ((FieldRateData) m).getRate());

			default:
				throw new FieldOperateException();
		}
	}

	public boolean acceptsOperand (FieldData d)
	{
		// Only double (1) and rate (6) data count as operands for isEqualTo.
		switch (d.getTypeCode())
		{
			case 1:
			case 6:
				return true;
			default:
				return false;
		}
	}

	// --------------------------------------
	// relational operations
	// --------------------------------------

	public int hashCode ()
	{
		// Same folding as Double.hashCode, so equal rates hash equal.
		long bits = Double.doubleToLongBits(rate);
		return (int) (bits ^ (bits >>> 32));
	}

	public boolean isEqualTo (FieldSandbox sandbox, FieldData d)
	{
		// Compares with the getDoubleValue of a rate or double, allowing up to 8 units in the last
		// place; any other type is never equal.
		return acceptsOperand(d) ? equalsWithinUlps(rate, d.getDoubleValue(), 8) : false;
	}

	public int compareValues (FieldSandbox sandbox, FieldData data)
	{
		double diff;

		switch (data.getTypeCode())
		{
			case 6:
				diff = rate - ((FieldRateData) data).rate;
				break;

			case 1:
				diff = rate - ((FieldDoubleData) data).getDoubleValue();
				break;

			default:
				// Other non-empty types order by type code difference, so against type 8 data this
				// returns 6 - 8 = -2; an empty operand makes this rate compare with zero.
				if (!data.isEditable()) return getTypeCode() - data.getTypeCode(); // order by type if not empty data
				diff = rate;
				break;
		}
		return diff > 0.0 ? 1 : diff < 0.0 ? -1 : 0;
	}

	// --------------------------------------
	// boolean operations
	// --------------------------------------

	public FieldData assign (FieldSandbox sandbox, FieldData value) throws FieldOperateException
	{
		// Keeps the smaller rate and returns this, modified. markCombined must run first because
		// it compares the two rates before either one changes.
		if (getTypeCode() == value.getTypeCode())
		{
			markCombined((FieldRateData) value);
			if (rate > ((FieldRateData) value).rate) rate = ((FieldRateData) value).rate;
			return this;
		}
		throw new FieldOperateException();
	}

	public FieldData append (FieldSandbox sandbox, FieldData value) throws FieldOperateException
	{
		if (getTypeCode() == value.getTypeCode())
		{
			// Keeps the larger rate, with the same ordering rule as assign.
			markCombined((FieldRateData) value);
			if (rate < ((FieldRateData) value).rate) rate = ((FieldRateData) value).rate;
			return this;
		}
		throw new FieldOperateException();
	}

	private void markCombined (FieldRateData other)
	{
		// Only resetState clears the flag. Combining 3 with 3 leaves it false, while 3 with 4 sets
		// it.
		if (other.nonUniform || other.rate != rate) nonUniform = true;
	}

	/** @return true when this value was combined from rates that differ across entries/periods */
	public boolean isNonUniform ()
	{
		return nonUniform;
	}

	public FieldData increment (FieldSandbox sandbox, FieldData value) throws FieldOperateException
	{
		if (getTypeCode() == value.getTypeCode())
		{
			// Adds in place and leaves the scales and nonUniform untouched.
			rate += ((FieldRateData) value).rate;
			return this;
		}
		throw new FieldOperateException();
	}

	// --------------------------------------
	// miscellaneous
	// --------------------------------------

	public LinkedNodeList getChoices ()
	{
		return rateFormats;
	}

	public int getScaleKind (FieldFormat fmt)
	{
		return 3;
	}

	public int getDecimalPlaces (FieldFormat fmt)
	{
		return 3;
	}

	/**
	 * Static accessors that let rateFormat.formatData read the private fields.
	 */
	static public TimeScale rateScaleOf (FieldRateData rate)
	{
		return rate.rateScale;
	}

	static public double rateOf (FieldRateData rate)
	{
		return rate.rate;
	}

	static public TimeScale effortScaleOf (FieldRateData rate)
	{
		return rate.effortScale;
	}

}
