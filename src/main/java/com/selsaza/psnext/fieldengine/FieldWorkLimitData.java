package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PlainDate;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

/**
 * Data point implementation for a field of type "work limit".
 * <p>
 * A work limit is represented by an amount, a unit of amount, a unit of measure
 * for periods and a period count (number of period units in each period).
 * A period count of -99 marks an amount expressed in percent, without period.
 * The contract this class must fulfill extends the one of
 * {@link FieldData}; please refer to it for details.
 */

public class FieldWorkLimitData extends FieldData
{
	/**
	 * Constructor.
	 * <p> This constructor is meant for client code needing a FieldData without
	 * a context sandbox. The number of periods is set to 1, the unit of measure
	 * for amounts is set to hour and the one for periods to day.
	 */

	public FieldWorkLimitData ()
	{
		this((FieldSandbox)null);
	}

	/**
	 * Constructor.
	 * <p> The amount is set to 0, the number of periods is set to 1, the unit of
	 * measure for amounts is set to hour and the one for periods to day.
	 */

	public FieldWorkLimitData (FieldSandbox s)
	{
		super (s);
		resetState ();
	}

	public FieldWorkLimitData (FieldSandbox s,
										double amount,
										TimeScale amountUnit,
										TimeScale periodUnit,
										int period)
	{
		super (s);
		this.amount = amount;
		this.amountUnit = amountUnit;
		this.periodUnit = periodUnit;
		periodCount = period;
	}

	/**
	 * Copy Constructor.
	 * <p> Copies data values from the source to this object.
	 */

	public FieldWorkLimitData (FieldWorkLimitData source)
	{
		super (source);
		amount = source.amount;
		amountUnit = source.amountUnit;
		periodUnit = source.periodUnit;
		periodCount = source.periodCount;
	}

	@Override
	public void writeExternal (ObjectOutput out) throws IOException
	{
		out.writeInt (0);			// version
		// The superclass state precedes the limit fields, and readExternal must read back in the
		// same order: amount, amount unit, period unit, period count.
		super.writeExternal (out);
		writeLimit (out);
	}

	public void writeLimit (ObjectOutput out) throws IOException
	{
		out.writeDouble (amount);
		writeValue (out);
	}

	@Override
	public void writeValue (ObjectOutput out) throws IOException
	{
		// Units are stored as ordinals because the TimeScale fields are transient; readValue maps
		// them back with forOrdinalOrNone.
		out.writeInt (amountUnit.getOrdinal ());
		out.writeInt (periodUnit.getOrdinal ());
		out.writeInt (periodCount);
	}

	@Override
	public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException
	{
		in.readInt ();				// version
		super.readExternal (in);
		readExtra (in);
	}

	@Override
	public void readExtra (ObjectInput in) throws IOException, ClassNotFoundException
	{
		amount = in.readDouble ();
		readValue (in);
	}

	@Override
	public void readValue (ObjectInput in) throws IOException, ClassNotFoundException
	{
		amountUnit = TimeScale.forOrdinalOrNone (in.readInt ());
		periodUnit = TimeScale.forOrdinalOrNone (in.readInt ());
		periodCount = in.readInt ();
	}

	/**
	 * Returns a new date derived from "date": for day and week periods it is
	 * set back by the period count (at least 1), for year periods it is
	 * floored to the year; otherwise it is an unchanged copy.
	 */

	public PlainDate normalizeDate (PlainDate date)
	{
		PlainDate d = new PlainDate (date);
		// Day and week periods are both set back in whole weeks by the period count, and by one
		// week when the count is 0 or negative (including the percent marker -99).
		if (periodUnit == TimeScale.day || periodUnit == TimeScale.week)
		{
			if (periodCount > 0)
				d.subtractWeeks (periodCount);
			else
				d.subtractWeeks (1);
		}
		else
		if (periodUnit == TimeScale.year)
			TimeScale.year.floor (d);
		return d;
	}

	/**
	 * Sets "date" to the beginning of the work limit period: for day and week
	 * periods it is moved using "startDay" and set back for periods longer
	 * than one unit, for year periods it is floored to the year.
	 */

	public void applyDateOffset (int startDay, PlainDate date)
	{
		if (periodUnit == TimeScale.day || periodUnit == TimeScale.week)
		{
			// Unlike normalizeDate, this works on the caller's date in place.
			date.moveToDayOfWeek (startDay);
			// A count of 3 moves the date back by 2 more units of field 3, so it lands at the
			// start of a three-unit period.
			if (periodCount > 1)
				date.add (3, -(periodCount - 1));
		}
		else
		if (periodUnit == TimeScale.year)
			TimeScale.year.floor (date);
	}

	/** The start of the limit period that ends at periodEnd. */
	public PlainDate getPeriodStart (PlainDate periodEnd)
	{
		return normalizeDate (periodEnd);
	}

	public void adjustDate (int startDay, PlainDate date)
	{
		applyDateOffset (startDay, date);
	}

	/** The unit the amount is given in. */
	public TimeScale getUnit ()
	{
		return amountUnit;
	}

	@Override
	public int getTypeCode ()
	{
		return 6;
	}

	@Override
	public String getText ()
	{
		return resourceBundle.getString ("limit");
	}

	public void setAmount (double amount)
	{
		this.amount = amount;
	}

	public double getAmount ()
	{
		return amount;
	}

	@Override
	public double getDoubleValue ()
	{
		return amount;
	}

	public int getPeriodCount ()
	{
		return periodCount;
	}

	@Override
	public void scaleFrom (TimeScale tss)
	{
		amountUnit = tss;
	}

	public TimeScale getAmountUnit ()
	{
		return amountUnit;
	}

	@Override
	public void scaleTo (TimeScale tss)
	{
		periodUnit = tss;
	}

	public TimeScale getPeriodUnit ()
	{
		return periodUnit;
	}

	/**
	 * Extends {@link FieldData#parse2}.
	 * To match, the parsed string must express a work amount with its unit,
	 * the separator "/", an optional period count and a period unit larger
	 * than the amount unit, e.g. "8h/d" or "20h/2w".
	 * Returns the number of characters consumed, or 0 when there is no match.
	 */

	@Override
	public int parse2 (String spec, FieldFormat format)
	{
		int pos = 0;
		int score = 0;

		// find out about the amount. A presumably standard Double will do the trick

		FieldDoubleData dd = new FieldDoubleData (sandbox);
		int eat = dd.parse2 (spec, format);
		if (eat > 0)
		{
			spec = spec.substring (eat);
			pos += eat;
			score++;
			// With the flag set, only the bare amount is kept and units are not read, so the score
			// stays at 1 and the method returns 0.
			if (format instanceof Format && ((Format)format).getFlag ())		// "just" amount
			{
				amount = dd.getDoubleValue ();
			}
			else
			{

				// is there a valid unit for it ?

				TimeScale.ParseInfo pi = TimeScale.parse (spec, true);
				// When no amount unit is found, the stored units are compared and score ends at 2,
				// so the whole parse fails.
				if (pi.getScore () > 0)
				{
					pos += pi.getScore ();
					spec = spec.substring (pi.getScore ());
					score++;
					amountUnit = pi.getScale ();

					// is there a separator ?

					eat = matchKeyword (spec, "/");
					if (eat > 0)
					{
						spec = spec.substring (eat);
						pos += eat;
						score++;

						// is there some number for a period ?

						FieldIntegerData id = new FieldIntegerData (sandbox);
						eat = id.parse2 (spec, format);
						if (eat > 0)
						{
							spec = spec.substring (eat);
							pos += eat;
							score++;
							periodCount = id.getIntValue ();
						}
						else
						{
							periodCount = 1;
						}

						// is there a valid unit for it ?

						pi = TimeScale.parse (spec, false);
						if (pi.getScore () > 0)
						{
							pos += pi.getScore ();
							score++;
							periodUnit = pi.getScale ();
						}
						else
						{
							return 0;
						}
					}
					else
					{
						return 0;
					}
				}

				// the amount unit must be smaller than the period unit

				if (amountUnit.getOrdinal () >= periodUnit.getOrdinal ())
					return 0;

				score++;
				amount = dd.getDoubleValue ();
			}
		}

		// here, if score < 5, it means that the string doesn't conform to any of the expected formats

		if (score < 5)
			return 0;

		return pos;
	}

	@Override
	public String toString ()
	{
		return format2 ((FieldFormat)null);
	}

	public String formatAmount ()
	{
		return FieldDoubleData.formatValue (amount, null);
	}

	@Override
	public String format2 (FieldFormat format)
	{
		String s;

		if (format instanceof FieldEffortData.effortFormat)
		{
			// The table is indexed by rate kind; any kind of 9 or more throws
			// ArrayIndexOutOfBoundsException.
			final int[] limitDigits = { 0, 2, 2, 4, 5, 5, 5, 5, 5 };
			FieldEffortData.effortFormat ef = (FieldEffortData.effortFormat)format;
			int defaultDigits = ef.getNumberFormat ().getMaximumFractionDigits ();
			int digits = defaultDigits;
			int dk = ef.scale;
			// The shared format's fraction digits are widened only for this call, and the finally
			// block restores them even if formatting throws.
			try
			{
				if (dk > 0)
					digits = limitDigits[dk];
				if (digits > defaultDigits)
					ef.getNumberFormat ().setMaximumFractionDigits (digits);
				// The amount is converted to ticks of its unit, e.g. 8 with hour ticks gives 8
				// hour lengths, before the rate format divides by its period.
				s = ef.format3 (amount * amountUnit.getTickLength ());
			}
			finally
			{
				if (digits > defaultDigits)
					ef.getNumberFormat ().setMaximumFractionDigits (defaultDigits);
			}
		}
		else
		{
			// The -99 percent marker skips the unit and period suffixes.
			if (periodCount == -99)
				return FieldDoubleData.formatValue (amount, null) + resourceBundle.getString ("%_char");
			s = FieldDoubleData.formatValue (amount, null) + amountUnit.getSuffix ();
		}

		// A count of 1, 0 or below (other than -99) prints only the unit, e.g. "8h/d"; a count of
		// 2 gives "20h/2w".
		if (periodCount > 1)
			s += "/" + FieldIntegerData.formatValue (periodCount, null) + periodUnit.getSuffix ();
		else
		if (periodCount != -99)
			s += "/" + periodUnit.getSuffix ();
		return s;
	}

	@Override
	public FieldFormat getDefaultFormat ()
	{
		return new rateFormat (TimeScale.hour, TimeScale.day, true/*short*/);
	}

	@Override
	public void resetState ()
	{
		amount = 0;
		amountUnit = TimeScale.hour;
		periodUnit = TimeScale.day;
		periodCount = 1;
	}

	@Override
	public boolean isEditable ()
	{
		// Only a zero amount counts as editable.
		return amount == 0;
	}

	@Override
	public Object clone ()
	{
		return new FieldWorkLimitData (this);
	}

	@Override
	public FieldData assign (FieldSandbox sb, FieldData op)
		throws FieldOperateException
	{
		// The cast below relies on this check, since type code 6 identifies this class.
		if (getTypeCode () != op.getTypeCode ())
			throw new FieldOperateException ();
		// Assigning keeps the smaller of the two amounts, appending the larger, and increment adds
		// them; units and period counts never change.
		if (this.amount > ((FieldWorkLimitData)op).amount)
			this.amount = ((FieldWorkLimitData)op).amount;
		return this;
	}

	@Override
	public FieldData append (FieldSandbox sb, FieldData op)
		throws FieldOperateException
	{
		if (getTypeCode () != op.getTypeCode ())
			throw new FieldOperateException ();
		if (this.amount < ((FieldWorkLimitData)op).amount)
			this.amount = ((FieldWorkLimitData)op).amount;
		return this;
	}

	@Override
	public FieldData increment (FieldSandbox sb, FieldData op)
		throws FieldOperateException
	{
		if (getTypeCode () != op.getTypeCode ())
			throw new FieldOperateException ();
		this.amount += ((FieldWorkLimitData)op).amount;
		return this;
	}

	public static class Format extends FieldFormat
	{
		public static final long serialVersionUID = 5112952820096689631L;

		public Format ()
		{
			// The value 8 passed here is handed to FieldFormat unchanged.
			super (8);
			flag = false;
		}

		@Override
		public FieldFormat createFormat (int sk, int dp)
		{
			FieldWorkLimitData.Format f = new FieldWorkLimitData.Format ();
			f.setFlag (flag);
			return f;
		}

		@Override
		public boolean accepts (FieldData v)
		{
			// not that important, the FieldData of the requesting
			// field will always match
			return true;
		}

		@Override
		public void writeExternal (ObjectOutput out) throws IOException
		{
			out.writeInt (0);			// version
			super.writeExternal (out);
			out.writeBoolean (flag);
		}

		@Override
		public void readExternal (ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException
		{
			in.readInt ();				// version
			super.readExternal (in);
			flag = in.readBoolean ();
		}

		public void setFlag (boolean b)
		{
			flag = b;
		}

		public boolean getFlag ()
		{
			return flag;
		}

	private boolean flag;

	}

	@Override
	public LinkedNodeList getChoices ()
	{
		return formats;
	}

	@Override
	public int getScaleKind (FieldFormat f)
	{
		return 3;
	}

	@Override
	public int getDecimalPlaces (FieldFormat f)
	{
		return 3;
	}

	/**
	 * Format for the limit data.
	 * <p> Outputs the limit as a rate over a particular period,
	 * i.e. X hours/day.
	 */

	public static class rateFormat
						extends FieldDurationData.durationFormat
	{
		public static final long serialVersionUID = -4747698528662854005L;

		/**
		 * Constructor.
		 * <p> Objects created with this default constructor
		 * output rates in hours per day.
		 */

		public rateFormat ()
		{
			this (TimeScale.hour,
				  TimeScale.day,
				  true/*prefer short*/);
		}

		public rateFormat (TimeScale from,
						   TimeScale per,
						   int prec,
						   boolean shorty)
		{
			super (from, prec, shorty);
			this.per = per;
		}

		public rateFormat (int rate,
						   TimeScale per,
						   int prec,
						   boolean shorty)
		{
			super (rate, prec, shorty, 1);
			this.per = per;
		}

		public rateFormat (TimeScale from,
						   TimeScale per,
						   boolean shorty)
		{
			this (from,
				  per,
				  2,
				  shorty);
		}

		@Override
		public boolean equals (Object other)
		{
			if (other instanceof rateFormat)
				return ((rateFormat)other).per == per &&
					   super.equals (other);
			return false;
		}

		@Override
		public int getScaleCode ()
		{
			// The amount scale and the period ordinal are packed into one rate kind, which
			// setPrecision decodes again.
			return TimeScale.Rate.encode (super.scale, per.getOrdinal ());
		}

		@Override
		public String toString ()
		{
			// The base value is turned into ticks of the amount scale and divided by the period
			// length; format3 multiplies it back by the period length.
			return format3 ((getSampleValue () * TimeScale.forOrdinalOrNone (super.scale).getTickLength ()) / per.getTickLength ());
		}

		@Override
		public String format3 (double value)
		{
			return super.format3 (value * per.getTickLength ()) + "/" +
				   per.getSuffix ();
		}

		@Override
		public FieldFormat createFormat (int dk, int reg)
		{
			return new rateFormat (super.scale,
								   per,
								   dk,
								   isGrouped ());
		}

		@Override
		public void setPrecision (int dk, int reg)
		{
			super.setPrecision (dk, reg);
			// The register value carries both units, so per is replaced along with the scale.
			super.scale = TimeScale.Rate.decodeFrom (reg);
			per = TimeScale.forOrdinalOrNone (TimeScale.Rate.decodeTo (reg));
		}

		public TimeScale per;
	}

	/**
	 * The list holds the short and long hours-per-day formats offered as choices, filled once when
	 * the class loads.
	 */
	public static final LinkedNodeList formats = new LinkedNodeList ();
	static
	{
		FieldFormat ff;
		ff = new rateFormat (TimeScale.hour,
							 TimeScale.day,
							 true);		// short
		formats.add (ff);
		ff = new rateFormat (TimeScale.hour,
							 TimeScale.day,
							 false);	// long
		formats.add (ff);
	}

	private double amount;					// amount per period

	/**
	 * Being transient, the unit fields are written by hand as ordinals in writeValue.
	 */
	private transient TimeScale amountUnit;	// time unit of the amount

	private transient TimeScale periodUnit;	// time unit of the period

	private int periodCount;				// number of period units in one period

	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName ("fieldengine.FieldWorkLimitData");

	public static final long serialVersionUID = 4403938509795539761L;
}
