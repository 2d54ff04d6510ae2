/*
 * Represents a decimal value in the field engine and supplies the formats that print and read it.
 * Text is scanned by parseNumber, which uses the separators of the chosen format or else those of
 * the default locale. parse2 then applies the scale of any suffix format such as percent,
 * thousands or millions. Arithmetic, comparison and coercion dispatch on the operand's getTypeCode
 * and build new field data, while assign, append and increment change this value in place. Static
 * blocks run in text order: first the locale separators and defaultFormat, then the shared formats
 * list, then percentFormat.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.SimpleTypeContainer;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Field data holding a double value.
 */
public class FieldDoubleData
    extends FieldData
{
  /**
   * Format for automatic precision: it shows up to 12 decimals with trailing zeros dropped, and
   * its display name comes from the resource bundle instead of a formatted sample.
   */
  public static class AutoDoubleFormat
      extends doubleFormat
  {
    /**
     * Constructor; shows up to 12 decimal places, with no fixed minimum.
     */
    public AutoDoubleFormat(boolean grouping)
    {
      // Passing 12 makes setPrecision leave the minimum fraction digits at 0, so 1.5 prints as
      // "1.5" while 1/3 prints as 0.333333333333.
      super(12, grouping);
    }

    /**
     * Constructor for externalization; readExternal restores the stored settings.
     */
    public AutoDoubleFormat()
    {
      this(false);
    }

    @Override
    public String toString()
    {
      // Shows the localized label stored under the key AutoPrecision rather than a formatted
      // sample number.
      return resourceBundle.getString("AutoPrecision");
    }
  }

  /**
   * This is the formatter for decimal values.
   */
  public static class doubleFormat
      extends FieldFormat
  {
    public static final long serialVersionUID = -1608727553925415946L;

    /**
     * Transient because the formatter itself is not written; readExternal rebuilds it through init
     * from the stored precision and grouping flag.
     */
    private transient NumberFormat numberFormat;

    /**
     * Creates a format with two decimal places and no grouping.
     */
    public doubleFormat()
    {
      this(2, false);
    }

    /**
     * Requires the formatter to be a DecimalFormat, since the cast fails otherwise; these symbols
     * are not written by writeExternal and are not carried over by withPrecision.
     */
    public void useUsSymbols()
    {
      ((DecimalFormat) numberFormat).setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
    }

    /**
     * Uses the given string as the locale language and the code Util.getCountryCode returns for it
     * as the country; the same DecimalFormat requirement and loss on externalization apply as for
     * useUsSymbols.
     */
    public void setLocale(String country)
    {
      ((DecimalFormat) numberFormat).setDecimalFormatSymbols(new DecimalFormatSymbols(new Locale(country, Util.getCountryCode(country))));
    }

    /**
     * Uses the number format of the default locale.
     */
    public doubleFormat(int precision, boolean grouped)
    {
      super(8 + precision);
      init(precision, grouped);
    }

    public NumberFormat getNumberFormat()
    {
      return numberFormat;
    }

    private void init(int precision, boolean grouped)
    {
      // Starts from the default locale's number format, so separators follow that locale unless
      // useUsSymbols or setLocale replaces them; a plain DecimalFormat is the fallback when none
      // is returned.
      numberFormat = NumberFormat.getNumberInstance();
      if (numberFormat == null)
      {
        numberFormat = new DecimalFormat();
      }
      // setPrecision ignores its second argument; it derives both the minimum and the maximum
      // fraction digits from the precision.
      setPrecision(precision, 0);
      numberFormat.setGroupingUsed(grouped);
    }

    @Override
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
      // The leading int 0 precedes the parent state, and readExternal reads and discards it. Both
      // methods must keep the same order: marker, parent fields, maximum fraction digits, grouping
      // flag.
      out.writeInt(0);
      super.writeExternal(out);
      out.writeInt(numberFormat.getMaximumFractionDigits());
      out.writeBoolean(numberFormat.isGroupingUsed());
    }

    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
      in.readInt();
      super.readExternal(in);
      int prec = in.readInt();
      boolean grp = in.readBoolean();
      // Rebuilding through init derives the minimum fraction digits again from the maximum and
      // returns the symbols to the default locale.
      init(prec, grp);
    }

    @Override
    public int getDecimals()
    {
      // Reports the maximum fraction digits, which is 12 for AutoDoubleFormat even when fewer
      // digits print.
      return numberFormat.getMaximumFractionDigits();
    }

    @Override
    public boolean isGrouped()
    {
      return numberFormat.isGroupingUsed();
    }

    @Override
    public FieldFormat withPrecision(int precision, int d)
    {
      // Keeps only the grouping flag; the second argument and any symbols set by useUsSymbols or
      // setLocale are not carried over.
      return new doubleFormat(precision, numberFormat.isGroupingUsed());
    }

    @Override
    public void setPrecision(int precision, int d)
    {
      // Below 12 the minimum equals the maximum, so trailing zeros are kept: precision 2 prints
      // 1.5 as "1.50". From 12 upward the minimum is 0, so 1.5 prints as "1.5".
      if (precision < 12)
      {
        numberFormat.setMinimumFractionDigits(precision);
      }
      else
      {
        numberFormat.setMinimumFractionDigits(0);
      }
      numberFormat.setMaximumFractionDigits(precision);
    }

    /**
     * Sets only the maximum number of decimal places.
     * 
     * @param decimalPlaces
     *          The new maximum number of decimal places.
     */
    public void setMaxDecimals(int decimalPlaces)
    {
      // Unlike setPrecision this leaves the minimum unchanged; if the minimum is above the new
      // maximum, NumberFormat lowers the minimum to match.
      numberFormat.setMaximumFractionDigits(decimalPlaces);
    }

    @Override
    public String toString()
    {
      // The format names itself by rendering getSampleValue, so formats differing in precision or
      // grouping display differently.
      return numberFormat.format(getSampleValue());
    }

    @Override
    public boolean accepts(FieldData data)
    {
      // Compares exact classes, so subclasses of FieldDoubleData or FieldIntegerData are not
      // accepted.
      return data.getClass().equals(FieldDoubleData.class) || data.getClass().equals(FieldIntegerData.class);
    }

    @Override
    public String formatData(FieldData data)
    {
      // When data.acceptsFormat(this) is true the result is an empty string; only otherwise is the
      // data's double value formatted.
      if (data.acceptsFormat(this))
      {
        return "";
      }
      return format3(data.getDoubleValue());
    }

    @Override
    public String format3(double value)
    {
      return numberFormat.format(value);
    }

    @Override
    public String formatLong(long value)
    {
      // Formats the long directly rather than through format3, so a subclass that changes format3
      // must also override this, as scaledDoubleFormat does.
      return numberFormat.format(value);
    }

    @Override
    public boolean equals(Object o)
    {
      // Requires the exact same runtime class, so a doubleFormat never equals an AutoDoubleFormat
      // or scaledDoubleFormat; after that, equality rests on the two formatters' equals.
      if ((o == null) || (o.getClass() != getClass()))
      {
        return false;
      }
      doubleFormat df = (doubleFormat) o;
      return numberFormat.equals(df.numberFormat);
    }
  }

  /**
   * Shared bundle for the localized type name and the AutoPrecision label.
   */
  public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("fieldengine.FieldDoubleData");

  public static final long serialVersionUID = 6390133561248914607L;

  /**
   * Default-locale grouping separator captured by initialize; parseNumber falls back to it, and to
   * decimalSeparator, when the format offers no DecimalFormat symbols.
   */
  public static char groupingSeparator;

  public static char decimalSeparator;

  public static void initialize()
  {
    // Re-reads the default locale's symbols, so a later call picks up a changed locale and
    // replaces defaultFormat with a fresh two-decimal, ungrouped format.
    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
    groupingSeparator = symbols.getGroupingSeparator();
    decimalSeparator = symbols.getDecimalSeparator();
    defaultFormat = new doubleFormat(2, false);
    FieldListData.initialize();
  }

  /**
   * Runs before the later static initializers of formats and percentFormat, which follow it in
   * text order.
   */
  static
  {
    initialize();
  }

  //----------------------------- instance attributes
  public double value;

  //----------------------------- constructor
  /** Constructor. */
  public FieldDoubleData()
  {
    // The cast is needed because a bare null would match both the FieldSandbox constructor and the
    // copy constructor.
    this((FieldSandbox) null);
  }

  public FieldDoubleData(FieldSandbox sandbox)
  {
    super(sandbox);
    // Starts at 0.0, which also makes isEditable report true.
    resetState();
  }

  public FieldDoubleData(FieldSandbox sandbox, double val)
  {
    super(sandbox);
    value = val;
  }

  public FieldDoubleData(FieldDoubleData n)
  {
    super(n);
    // Copies the value after super(n) has copied the inherited part.
    value = n.value;
  }

  @Override
  public String getDescription()
  {
    // Builds a spreadsheet number-format style from the format's grouping and decimals; any format
    // that is not a doubleFormat yields an empty string.
    final FieldFormat format = getFormat();
    if (format instanceof doubleFormat)
    {
      final StringBuffer buff = new StringBuffer();
      buff.append("mso-number-format:\"");
      int decimals = format.getDecimals();
      String digitChar;
      if (format.isGrouped())
      {
        // A grouped two-decimal format yields mso-number-format:"\#\,\#\#0\.00"; an ungrouped
        // zero-decimal one yields just "0" inside the quotes.
        buff.append("\\#\\,\\#\\#0");
      }
      else
      {
        buff.append("0");
      }
      if (decimals < 0)
      {
        decimals = 2;
      }
      else if (decimals != 0)
      {
        buff.append("\\.");
      }
      // At 12 decimals, the automatic precision, each digit is written as an optional # so
      // trailing zeros stay hidden; otherwise 0 keeps them shown.
      if (decimals == 12)
      {
        digitChar = "\\#";
      }
      else
      {
        digitChar = "0";
      }
      for (int k = 0; k < decimals; ++k)
      {
        buff.append(digitChar);
      }
      // Only a scaledDoubleFormat with suffix "%" adds a percent sign; the K and M suffixes are
      // not written into the style.
      if (format instanceof scaledDoubleFormat)
      {
        final scaledDoubleFormat sFormat = (scaledDoubleFormat) format;
        if (sFormat.suffix.equals("%"))
        {
          buff.append("%");
        }
      }
      buff.append("\";");
      return buff.toString();
    }
    return "";
  }

  @Override
  public String getTitle()
  {
    // Double.toString writes the raw value with a point separator regardless of locale, e.g.
    // 1234.5 gives x:num="1234.5".
    return " x:num=\"" + Double.toString(value) + "\"";
  }

  @Override
  public void writeExternal(ObjectOutput out)
      throws IOException
  {
    // Stream order is marker int, inherited fields, then the double; readExternal mirrors it.
    out.writeInt(0);
    super.writeExternal(out);
    out.writeDouble(value);
  }

  @Override
  public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException
  {
    in.readInt();
    super.readExternal(in);
    value = in.readDouble();
  }

  /* (non-Javadoc)
   * @see com.selsaza.psnext.fieldengine.FieldData#readExtra(java.io.ObjectInput)
   */
  @Override
  public void readExtra(ObjectInput in)
      throws IOException, ClassNotFoundException
  {
    // Reads only the double, with no marker or inherited state, unlike readExternal.
    value = in.readDouble();
  }

  //----------------------------- public methods
  /** Makes a clone: The resulting objects represent the same value. */
  @Override
  public Object clone()
  {
    return new FieldDoubleData(this);
  }

  @Override
  public int getTypeCode()
  {
    // Other methods switch on this code, and their case 1 branches cast the operand to
    // FieldDoubleData.
    return 1;
  }

  @Override
  public String getText()
  {
    return resourceBundle.getString("decimal");
  }

  @Override
  public double getDoubleValue()
  {
    return value;
  }

  @Override
  public double getNumericValue(FieldFormat format)
  {
    // Without a format the grouped two-decimal default is used, and the format's toNumericValue
    // decides the returned number.
    if (format == null)
    {
      format = getDefaultFormat();
    }
    return format.toNumericValue(getDoubleValue());
  }

  @Override
  public void setDoubleValue(double v)
  {
    value = v;
  }

  /** Sets the value (as setDoubleValue). */
  public void setValue(double v)
  {
    setDoubleValue(v);
  }

  @Override
  public int parse2(String text, FieldFormat format)
  {
    int result = 0;
    SimpleTypeContainer n = new SimpleTypeContainer();
    // parseNumber returns the index where scanning stopped, so that number serves both as the
    // count of characters used and as the start of the text left for the suffix search.
    int parsed = parseNumber(text, n, format);
    if (parsed > 0)
    {
      result += parsed;
      // The value changes only when a digit was found; otherwise the old value stays and 0 is
      // returned.
      value = ((Double) n.value).doubleValue();

      if (format instanceof scaledDoubleFormat)
      {
        // The text after the number, e.g. "K" for "3K".
        String f = text.substring(parsed);
        boolean found = false;
        // Searches the shared formats list in order and skips plain doubleFormat entries, so a
        // typed suffix can pick percent, K or M even when another scaled format was passed; the
        // first matching suffix wins.
        for (final Iterator it = formats.iterator(); it.hasNext();)
        {
          final FieldFormat entry = (FieldFormat) it.next();
          if (!(entry instanceof scaledDoubleFormat))
          {
            continue;
          }
          final scaledDoubleFormat dFormat = (scaledDoubleFormat) entry;
          parsed = matchKeyword(f, dFormat.suffix);
          if (parsed > 0)
          {
            found = true;
            result += parsed;
            // Inverted formats divide, so "50%" with scale 100 gives 0.5; others multiply, so "3K"
            // gives 3 * 1000 = 3000. The suffix length is added to the result.
            if (dFormat.inverted)
            {
              value /= dFormat.scale;
            }
            else
            {
              value *= dFormat.scale;
            }
            break;
          }
        }
        // When no listed suffix matched, the passed format's scaling applies anyway: "50" read
        // with the percent format still gives 0.5, and the count grows only if that format's own
        // suffix matched.
        if (!found)
        {
          final scaledDoubleFormat dFormat = (scaledDoubleFormat) format;
          parsed = matchKeyword(f, dFormat.suffix);
          if (parsed > 0)
          {
            result += parsed;
          }
          if (dFormat.inverted)
          {
            value /= dFormat.scale;
          }
          else
          {
            value *= dFormat.scale;
          }
        }
      }
    }
    return result;
  }

  /**
   * Scans a signed decimal number using the separators of the given format and stores it as a
   * Double in result.value. It returns the index where scanning stopped, or 0 when no digit was
   * seen.
   */
  public static int parseNumber(String text, SimpleTypeContainer result, FieldFormat format)
  {
    char t = groupingSeparator;
    char p = decimalSeparator;
    boolean group = true;

    // The separator source is chosen by format kind in this order; a costFormat whose formatter is
    // not a DecimalFormat, and any other format, keep the static default-locale separators with
    // grouping allowed.
    if (format instanceof FieldDurationData.XMLUnitlessEnFormat)
    {
      group = ((FieldDurationData.XMLUnitlessEnFormat) format).getDecimalFormat().isGroupingUsed();
      t = ((DecimalFormat) ((FieldDurationData.XMLUnitlessEnFormat) format).getDecimalFormat()).getDecimalFormatSymbols().getGroupingSeparator();
      p = ((DecimalFormat) ((FieldDurationData.XMLUnitlessEnFormat) format).getDecimalFormat()).getDecimalFormatSymbols().getDecimalSeparator();
    }
    else
    {
      if (format instanceof doubleFormat)
      {
        group = ((doubleFormat) format).isGrouped();
        t = ((DecimalFormat) ((doubleFormat) format).getNumberFormat()).getDecimalFormatSymbols().getGroupingSeparator();
        p = ((DecimalFormat) ((doubleFormat) format).getNumberFormat()).getDecimalFormatSymbols().getDecimalSeparator();
      }
      else
      {
        if (format instanceof FieldCostData.costFormat)
        {
          NumberFormat df1 = ((FieldCostData.costFormat) format).numberFormat;
          if (df1 instanceof DecimalFormat)
          {
            DecimalFormat df = (DecimalFormat) df1;
            group = df.isGroupingUsed();
            t = df.getDecimalFormatSymbols().getGroupingSeparator();
            p = df.getDecimalFormatSymbols().getDecimalSeparator();
          }
        }
      }
    }

    double value = 0.0;
    double d = 10.0;
    boolean negative = false;
    boolean hasDigit = false;
    boolean afterPoint = false;
    // Scanning starts at the index skipWhitespace returns, and the value returned later is an
    // index into text, not a length from that start.
    int i = skipWhitespace(text);
    for (; i < text.length(); ++i)
    {
      char c = text.charAt(i);
      // A minus sign is accepted once, and only before any digit or decimal separator; a later one
      // ends the number, so "5-3" reads as 5.
      if (c == '-')
      {
        if (negative || hasDigit || afterPoint)
        {
          break;
        }
        else
        {
          negative = true;
        }
      }
      else if ((c == t) && group)
      {
        // Grouping separators are skipped anywhere before the decimal separator, with no check of
        // their spacing, and end the number after it. With grouping off, the separator falls to
        // the final else and ends the number, unless it equals the decimal separator.
        if (afterPoint)
        {
          break;
        }
      }
      else if (c == p)
      {
        // A second decimal separator ends the number.
        if (afterPoint)
        {
          break;
        }
        else
        {
          afterPoint = true;
        }
      }
      else if ((c >= '0') && (c <= '9'))
      {
        hasDigit = true;
        if (afterPoint)
        {
          // Fraction digits add digit/10, digit/100 and so on: "1.25" gives 1 + 0.2 + 0.05.
          value += (c - '0') / d;
          d *= 10.0;
        }
        else
        {
          value = value * 10.0 + (c - '0');
        }
      }
      else
      {
        // otherwise finish parsing the number.
        break;
      }
    }
    // Tracing "-1,234.5x" with comma grouping, a point decimal and a start at 0: the sign is
    // noted, the comma is skipped, the digits build 1234.5, and "x" stops at index 8. The result
    // is -1234.5, and 8 is returned.
    if (hasDigit)
    {
      if (negative)
      {
        value = -value;
      }
      result.value = new Double(value);
      return i;
    }
    else
    {
      return 0;
    }
  }

  public static String formatValue(double v, FieldFormat format)
  {
    // A null format falls back to the shared ungrouped defaultFormat, unlike format2, which uses
    // the grouped getDefaultFormat.
    if (format != null)
    {
      return format.format3(v);
    }
    return defaultFormat.format3(v);
  }

  @Override
  public String format2(FieldFormat format)
  {
    if (format == null)
    {
      format = getDefaultFormat();
    }
    return formatValue(value, format);
  }

  @Override
  public void resetState()
  {
    value = 0.0;
  }

  @Override
  public boolean isEditable()
  {
    // True only for exactly zero, negative zero included; compareValues uses this for operands of
    // unrelated types.
    return value == 0.0;
  }

  @Override
  public FieldFormat getDefaultFormat()
  {
    // Returns a new grouped two-decimal format on each call, so a caller can change it without
    // affecting others.
    return new doubleFormat(2, true);
  }

  @Override
  public FieldFormat getEffectiveFormat()
  {
    // Returns the shared static instance, so changes to it affect every caller and formatValue.
    return defaultFormat;
  }

  //----------------------------- operations
  @Override
  public FieldData negate(FieldSandbox sandbox)
      throws FieldOperateException
  {
    // Returns a new value holding the absolute value, so -3.5 and 3.5 both give 3.5; this object
    // is not changed.
    return new FieldDoubleData(sandbox, Math.abs(value));
  }

  /**
   * Adds another field value to this value. Can add: FieldIntegerData, FieldDoubleData, FieldCostData.
   */
  @Override
  public FieldData multiply(FieldSandbox sandbox, FieldData operand)
      throws FieldOperateException
  {
    // With no operand the result is a copy; otherwise it is a new value holding the sum, e.g. 1.5
    // with an integer 2 gives 3.5. Other type codes throw FieldOperateException.
    if (operand == null)
    {
      return (FieldData) clone();
    }
    switch (operand.getTypeCode())
    {
      case 0:
        return new FieldDoubleData(sandbox, value + ((FieldIntegerData) operand).getIntegerValue());
      case 1:
        return new FieldDoubleData(sandbox, value + ((FieldDoubleData) operand).getDoubleValue());
      case 8:
        return new FieldDoubleData(sandbox, value + ((FieldCostData) operand).getValue());
    }
    throw new FieldOperateException();
  }

  /**
   * Subtracts another field value from this value; without an operand, returns the negated value. Can subtract: FieldIntegerData, FieldDoubleData,
   * FieldCostData.
   */
  @Override
  public FieldData divide(FieldSandbox sandbox, FieldData operand)
      throws FieldOperateException
  {
    // The result is always a new object, e.g. 5.0 minus an integer 2 gives 3.0.
    if (operand == null)
    {
      return new FieldDoubleData(sandbox, -value);
    }
    switch (operand.getTypeCode())
    {
      case 0:
        return new FieldDoubleData(sandbox, value - ((FieldIntegerData) operand).getIntegerValue());
      case 1:
        return new FieldDoubleData(sandbox, value - ((FieldDoubleData) operand).getDoubleValue());
      case 8:
        return new FieldDoubleData(sandbox, value - ((FieldCostData) operand).getValue());
    }
    throw new FieldOperateException();
  }

  /**
   * Multiplies this value by another field value. Can multiply by: FieldIntegerData, FieldDoubleData, FieldDurationData, FieldRateData, FieldEffortData,
   * FieldCostData, FieldCostRateData, FieldCostPerUnitData, FieldUnitData, FieldUnitRateData.
   */
  @Override
  public FieldData modulo(FieldSandbox sandbox, FieldData operand)
      throws FieldOperateException
  {
    // Builds a new product and leaves this object unchanged; a null operand is not checked before
    // getTypeCode. For costs, rates and units the result keeps the operand's type and its scales
    // or units, so 2.0 times a cost of 10 gives a cost of 20.
    switch (operand.getTypeCode())
    {
      case 0:
        return new FieldDoubleData(sandbox, value * ((FieldIntegerData) operand).getIntegerValue());
      case 1:
        return new FieldDoubleData(sandbox, value * ((FieldDoubleData) operand).getDoubleValue());
      case 5:
        // The product is cast to long, truncating toward zero: 1.5 times a duration of 3 gives 4.
        return new FieldDurationData(sandbox, (long) (value * ((FieldDurationData) operand).getDuration()),
            ((FieldDurationData) operand).getTimeScale());
      case 6:
        return new FieldRateData(sandbox, value * ((FieldRateData) operand).getRate(),
            ((FieldRateData) operand).getUnitScale(), ((FieldRateData) operand).getPeriodScale());
      case 7:
        return new FieldEffortData(sandbox, value * ((FieldEffortData) operand).getEffort(), ((FieldEffortData) operand).getTimeScale());
      case 8:
        return new FieldCostData(sandbox, value * ((FieldCostData) operand).getValue());
      case 9:
        return new FieldCostRateData(sandbox, value * ((FieldCostRateData) operand).getRate(),
            ((FieldCostRateData) operand).getTimeScale());
      case 15:
        final FieldCostPerUnitData cpData = (FieldCostPerUnitData) operand;
        return new FieldCostPerUnitData(sandbox, value * cpData.getCost(), cpData.getUnitGroup(), cpData.getUnit());

      case 16:
        final FieldUnitData uData = (FieldUnitData) operand;
        return new FieldUnitData(sandbox, value * uData.getAmount(), uData.getUnitGroup(), uData.getUnit());

      case 17:
        final FieldUnitRateData urData = (FieldUnitRateData) operand;
        return new FieldUnitRateData(sandbox, value * urData.getRate(), urData.getUnitGroup(), urData.getUnit(), urData.getTimeScale());

    }
    throw new FieldOperateException();
  }

  /**
   * Divides this value by another field value; dividing by zero gives zero. Can divide by: FieldIntegerData, FieldDoubleData, FieldCostData.
   */
  @Override
  public FieldData power(FieldSandbox sandbox, FieldData operand)
      throws FieldOperateException
  {
    // For example, 7.0 divided by an integer 2 gives 3.5 and 5.0 divided by 0 gives 0; a null
    // operand is not checked before getTypeCode.
    switch (operand.getTypeCode())
    {
      case 0:
        return new FieldDoubleData(sandbox, ((FieldIntegerData) operand).getIntegerValue() == 0 ? 0 : value / ((FieldIntegerData) operand).getIntegerValue());
      case 1:
        return new FieldDoubleData(sandbox,
            ((FieldDoubleData) operand).getDoubleValue() == 0 ? 0 : value / ((FieldDoubleData) operand).getDoubleValue());
      case 8:
        return new FieldDoubleData(sandbox, ((FieldCostData) operand).getValue() == 0 ? 0 : value / ((FieldCostData) operand).getValue());
    }
    throw new FieldOperateException();
  }

  //----------------------------- tests
  /** Says whether data of the given type can be converted to this type. */
  @Override
  public boolean isTypeCompatible(FieldData data, boolean defaultData)
  {
    if (super.isTypeCompatible(data, defaultData))
    {
      return true;
    }
    // Beyond what the parent allows, codes 1 and 8 are always compatible, while codes 6 and 0
    // count only when defaultData is true.
    switch (data.getTypeCode())
    {
      case 6:
        if (defaultData)
        {
          return true;
        }
        break;
      case 0:
        if (defaultData)
        {
          return true;
        }
        break;
      case 1:
      case 8:
        return true;
    }
    return false;
  }

  @Override
  public FieldData coerceTo(FieldSandbox sandbox, FieldData src, boolean byPointEdit)
  {
    FieldData exceptionalResult = super.coerceTo(sandbox, src, byPointEdit);
    if (exceptionalResult != null)
    {
      return exceptionalResult;
    }
    switch (src.getTypeCode())
    {
      // A source of the same type gets a copy of this value.
      case 1:
        return new FieldDoubleData(this);
      case 6:
        // Codes 6 and 0 convert only for a point edit; otherwise null is returned, case 0 by
        // falling through to default.
        if (byPointEdit)
        {
          return new FieldRateData(sandbox, value, TimeScale.DEFAULT_EFFORT_SCALE,
              TimeScale.DEFAULT_RATE_SCALE);
        }
        break;
      case 8:
        return new FieldCostData(sandbox, value);
      case 0:
        if (byPointEdit)
        {

          // The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2; values beyond
          // the int range saturate at its limits.
          return new FieldIntegerData(sandbox, (int) value);
        }
      default:
        return null;
    }
    return null;
  }

  /** Says whether the operand holds a type that this value can be compared with. */
  @Override
  public boolean acceptsOperand(FieldData operand)
  {
    // These are the codes compareValues handles by subtraction, and isEqualTo rejects any other.
    switch (operand.getTypeCode())
    {
      case 1:
      case 8:
      case 6:
      case 0:
        return true;

    }
    return false;
  }

  /**
   * Returns the hashcode of the double value.
   */
  @Override
  public int hashCode()
  {
    // Mixes the upper and lower 32 bits the same way Double.hashCode does, so 0.0 and -0.0 hash
    // differently.
    final long l = Double.doubleToLongBits(value);
    return (int) (l ^ (l >>> 32));
  }

  /** Are variables equal? Be careful with double values. */
  @Override
  public boolean isEqualTo(FieldSandbox sandbox, FieldData data)
  {
    if (acceptsOperand(data))
    {
      // Compares through the operand's getDoubleValue using equalsWithinUlps with a tolerance of
      // 8, instead of exact ==.
      return equalsWithinUlps(value, data.getDoubleValue(), 8);
    }
    return false;
  }

  /** Compares this with operand. */
  @Override
  public int compareValues(FieldSandbox sandbox, FieldData operand)
  {
    // The difference is reduced to its sign: 2.5 against an integer 3 gives -0.5 and so -1, and a
    // NaN difference gives 0.
    double l1 = 0;
    switch (operand.getTypeCode())
    {
      case 0:
        l1 = value - ((FieldIntegerData) operand).getIntegerValue();
        break;
      case 1:
        l1 = value - ((FieldDoubleData) operand).getDoubleValue();
        break;
      case 8:
        l1 = value - ((FieldCostData) operand).getValue();
        break;
      case 6:
        l1 = value - ((FieldRateData) operand).getRate();
        break;
      default:
        // An editable operand of another type counts as zero, so the sign of this value decides;
        // otherwise the type codes order the two values.
        if (operand.isEditable())
        {
          l1 = value;
        }
        else
        {
          return getTypeCode() - operand.getTypeCode();
        }
    }
    return l1 > 0 ? 1 : (l1 < 0) ? -1 : 0;
  }

  //----------------------------- assignment and arithmetic
  /**
   * @see com.selsaza.psnext.fieldengine.FieldData#assign(com.selsaza.psnext.fieldengine.FieldSandbox, com.selsaza.psnext.fieldengine.FieldData)
   */
  @Override
  public FieldData assign(FieldSandbox sandbox, FieldData operand)
      throws FieldOperateException
  {
    // Keeps the smaller value in this object and returns this: 5 with 3 becomes 3, while 3 with 5
    // stays 3. Other type codes throw FieldOperateException.
    if (getTypeCode() == operand.getTypeCode())
    {
      if (value > ((FieldDoubleData) operand).getDoubleValue())
      {
        value = ((FieldDoubleData) operand).getDoubleValue();
      }
      return this;
    }
    throw new FieldOperateException();
  }

  /**
   * @see com.selsaza.psnext.fieldengine.FieldData#append(com.selsaza.psnext.fieldengine.FieldSandbox, com.selsaza.psnext.fieldengine.FieldData)
   */
  @Override
  public FieldData append(FieldSandbox sandbox, FieldData operand)
      throws FieldOperateException
  {
    // Keeps the larger value in this object and returns this: 3 with 5 becomes 5. Other type codes
    // throw FieldOperateException.
    if (getTypeCode() == operand.getTypeCode())
    {
      if (value < ((FieldDoubleData) operand).getDoubleValue())
      {
        value = ((FieldDoubleData) operand).getDoubleValue();
      }
      return this;
    }
    throw new FieldOperateException();
  }

  @Override
  public FieldData increment(FieldSandbox sandbox, FieldData operand)
      throws FieldOperateException
  {
    if (getTypeCode() == operand.getTypeCode())
    {
      // Adds in place and returns this, unlike multiply, which builds a new value.
      value += ((FieldDoubleData) operand).getDoubleValue();
      return this;
    }
    throw new FieldOperateException();
  }

  /**
   * Shared by every instance through getChoices; parse2 searches it in this order, so the order
   * decides which suffix matches first.
   */
  private static final LinkedNodeList formats = new LinkedNodeList<FieldFormat>();
  static
  {
    // Holds grouped and ungrouped two-decimal formats, then percent, then K (divided by 1000 on
    // output) and M (divided by a million).
    formats.add(new doubleFormat(2, true));
    formats.add(new doubleFormat(2, false));
    formats.add(createPercentFormat());
    formats.add(new scaledDoubleFormat("K", 1e3, false, 2, true));
    formats.add(new scaledDoubleFormat("M", 1e6, false, 2, true));
  }

  /**
   * Returns the formats available for this field.
   * 
   * @see com.selsaza.psnext.fieldengine.FieldData#getChoices()
   */
  @Override
  public LinkedNodeList getChoices()
  {
    return formats;
  }

  /**
   * This overrides the default approach.
   * 
   * @see com.selsaza.psnext.fieldengine.FieldData#getDecimalPlaces(com.selsaza.psnext.fieldengine.FieldFormat)
   */
  @Override
  public int getDecimalPlaces(FieldFormat format)
  {
    // Returns 4 for every format without reading the argument.
    return 4;
  }

  /**
   * Double format that scales the value and appends a suffix.
   */
  public static class scaledDoubleFormat
      extends doubleFormat
  {
    public static final long serialVersionUID = -5300096616937508460L;
    /**
     * With inverted true, output multiplies by scale and parsing divides by it, as for percent;
     * with false, output divides and parsing multiplies, as for K and M.
     */
    public double scale;
    public String suffix;
    public boolean inverted;

    /**
     * Constructor: a percent format; values are multiplied by 100 and shown with a "%" suffix.
     */
    public scaledDoubleFormat()
    {
      this("%", 100.0, true, 2, false);
    }

    /**
     * Precision and grouping go to doubleFormat, while scale, suffix and direction stay on this
     * object.
     */
    public scaledDoubleFormat(String pSuffix, double pScale, boolean pInverted, int pPrecision, boolean pGroup)
    {
      super(pPrecision, pGroup);
      scale = pScale;
      suffix = pSuffix;
      inverted = pInverted;
    }

    @Override
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
      // Order is marker, parent fields, scale, suffix, inverted; readExternal reads the same
      // order, and its parent call rebuilds the formatter before these fields are restored.
      out.writeInt(0);
      super.writeExternal(out);
      out.writeDouble(scale);
      out.writeObject(suffix);
      out.writeBoolean(inverted);
    }

    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
      in.readInt();
      super.readExternal(in);
      scale = in.readDouble();
      suffix = (String) in.readObject();
      inverted = in.readBoolean();
    }

    @Override
    public FieldFormat withPrecision(int precision, int d)
    {
      // Keeps scale, suffix, direction and grouping, changing only the precision.
      return new scaledDoubleFormat(suffix, scale, inverted, precision, isGrouped());
    }

    @Override
    public String toString()
    {
      // Undoes the scaling that format3 applies, so the sample number itself is shown with the
      // suffix; for percent the sample is divided by 100 and then multiplied back.
      return format3(getSampleValue() * (inverted ? 1.0 / scale : scale));
    }

    @Override
    public String format3(double value)
    {
      // For percent, 0.125 becomes 12.5 and prints as "12.50%"; for K, 3000 becomes 3 and prints
      // as "3.00K".
      return super.format3(value * (inverted ? scale : 1.0 / scale)) + suffix;
    }

    @Override
    public String formatLong(long value)
    {
      // Routes through format3 so longs are scaled and suffixed too, e.g. 2500 with K gives
      // "2.50K".
      return format3(value);
    }

    @Override
    public boolean equals(Object o)
    {
      // The inherited equals also requires the same runtime class, and then scale, suffix and
      // direction must all match.
      if (!(o instanceof scaledDoubleFormat))
      {
        return false;
      }
      scaledDoubleFormat df = (scaledDoubleFormat) o;
      return super.equals(df) && (scale == df.scale) && suffix.equals(df.suffix) && (inverted == df.inverted);
    }
  }

  /**
   * @return A % format with two decimal places and no grouping
   */
  public static FieldFormat createPercentFormat()
  {
    // Each call builds a new instance, so 0.5 prints as "50.00%" with the default locale's decimal
    // separator.
    return new scaledDoubleFormat("%", 100.0, true, 2, false);
  }

  /**
   * Percent format with no suffix text and US symbols, so 0.5 prints as "50.00" with a point
   * separator whatever the default locale.
   */
  public static final scaledDoubleFormat percentFormat;

  static
  {
    // useUsSymbols must follow construction, since the constructor starts from the default
    // locale's format.
    percentFormat = new scaledDoubleFormat("", 100.0, true, 2, false);
    percentFormat.useUsSymbols();
  }

  /**
   * Set by initialize from the first static block; this declaration has no initializer, so that
   * value is kept.
   */
  public static doubleFormat defaultFormat;
}
