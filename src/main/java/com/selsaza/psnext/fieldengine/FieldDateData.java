/*
 * Holds one date as epoch milliseconds, where -1 means undefined, and converts it to and from text
 * through a family of nested date formats. Parsing picks a java.text.DateFormat from the field
 * format (a pattern, a style or the locale defaults) and parses with a calendar whose zone comes
 * from the local flag, the sandbox or the current sandbox. It also keeps the parse details that
 * getEndOfDay later relies on. Formatting goes through formatDate, where DateFieldFormat
 * subclasses use their own formatter and other inputs use a pattern or a shared short date format.
 * The static choice list and default formats are rebuilt whenever the current locale key changes.
 * Arithmetic, comparison and min/max merge methods combine dates with durations, effort and work
 * schedules, and readExternal must read exactly the sequence writeExternal writes.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ParseData;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Data class to contain information about a date.  It is stored internally as a
 * long, but can be formatted into a particular date string also when it is
 * stored as describing a date.
 */

public class FieldDateData extends FieldData
{
  /**
   * When true, createCalendar returns a default Calendar.getInstance() instead of a zone-specific
   * PlainDate. Every date built by the arithmetic methods copies this flag, and writeExternal
   * streams it by hand from version 2 on, although the field is transient.
   */
  private transient boolean localCalendar;

  /**
   * Supplies the locale date patterns, the type label returned by getText and the notice shown for
   * dates before 1970.
   */
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("fieldengine.FieldDateData");

  /**
   * Fixed sample instant that DateFieldFormat.toString renders, so equals treats two date formats
   * as equal when they print this instant identically.
   */
  public static final GregorianCalendar sampleCalendar =
    new GregorianCalendar(2002, 12, 31, 13, 12, 2);
  /**
   * Shared choice list: the static block fills the first four slots with style formats, and
   * initFormats appends the locale patterns after them.
   */
  private static final LinkedNodeList formats = new LinkedNodeList();
  /**
   * The accessors compare this by reference with ExtResourceBundle.getCurrentLocale() and rebuild
   * on any difference, so a starting value that does not match forces the first build.
   */
  private static String cachedBundleKey = "##";

  /**
   * Rebuilds the locale-dependent static state. It trims the list back to its four style formats,
   * appends one PatternDateFormat per bundle key datePattern1, datePattern2 and so on, and
   * recreates the lenient default and fallback formats. The key is recorded before the patterns
   * are read.
   */
  private static void initFormats() {
    // clear the list of any previously read formats
    //  (those past the original four default ones)
    while(formats.size() > 4) {
      formats.removeLast();
    }

    cachedBundleKey = ExtResourceBundle.getCurrentLocale();

    // read and add the formats from the current locale
    for(int index = 1; ;) {
      // Keys are read in order until one yields an empty string or a value that starts and ends
      // with '^', which acts as the end marker; the loop ends normally only on such a value.
      String pattern = bundle.getString("datePattern" + Integer.toString(index++));
      if(pattern.length() == 0 ||
         pattern.charAt(0) == '^' &&
         pattern.charAt(pattern.length() - 1) == '^') break;
      // Locale patterns are added without a time component, so they get the without-time style
      // index.
      formats.add(new PatternDateFormat(pattern, "", false));
    }

    // Lenient short date-and-time format that parseDate uses for a Format with no pattern; the
    // two-digit year start decides the century of a short year such as 03.
    defaultFormat = ExtSimpleDateFormat.getDateTimeFormat(DateFormat.SHORT, DateFormat.SHORT);
    defaultFormat.setLenient(true);
    if(defaultFormat instanceof SimpleDateFormat) {
	((SimpleDateFormat) defaultFormat).set2DigitYearStart(ExtSimpleDateFormat.getDefaultYearStart());
    }
    
    // Date-only short format. It serves as the second parse attempt when a standard DateFormat
    // consumes nothing, and as the formatter formatDate uses when no pattern is given.
    fallbackFormat = ExtSimpleDateFormat.getDateFormat(DateFormat.SHORT);
    fallbackFormat.setLenient(true);
    if(fallbackFormat instanceof SimpleDateFormat) {
	((SimpleDateFormat) fallbackFormat).set2DigitYearStart(ExtSimpleDateFormat.getDefaultYearStart());
    }
  }

  /**
   * Returns the shared list itself rather than a copy, after rebuilding it if the locale key
   * changed.
   */
  public static LinkedNodeList getFormats() {
    if(cachedBundleKey != ExtResourceBundle.getCurrentLocale())
      initFormats();
    return formats;
  }

  private static DateFormat defaultFormat;

  /**
   * Same locale check as getFormats; the returned DateFormat is shared, so parseDate's setCalendar
   * call on it affects every later user.
   */
  private static DateFormat getDefaultFormat3() {
    if(cachedBundleKey != ExtResourceBundle.getCurrentLocale())
      initFormats();
    return defaultFormat;
  }

  private static DateFormat fallbackFormat;

  /**
   * Date-only counterpart of getDefaultFormat3, refreshed under the same locale rule.
   */
  private static DateFormat getFallbackFormat() {
    if(cachedBundleKey != ExtResourceBundle.getCurrentLocale())
      initFormats();
    return fallbackFormat;
  }

  /**
   * Adds the SHORT, MEDIUM, LONG and FULL date styles, all without time, once per class load;
   * initFormats removes only entries past these four.
   */
  static 
  {
    formats.add
      (
       new StyleDateFormat
       (
	 DateFormat.SHORT,
	 DateFormat.SHORT,
	 false
       )
      );
    formats.add
      (
       new StyleDateFormat
       (
	 DateFormat.MEDIUM,
	 DateFormat.MEDIUM,
	 false
       )
      );
    formats.add
      (
       new StyleDateFormat
       (
	 DateFormat.LONG,
	 DateFormat.LONG,
	 false
       )
      );
    formats.add
      (
       new StyleDateFormat
       (
	 DateFormat.FULL,
	 DateFormat.FULL,
	 false
       )
      );
  }

  /** The date, which may be undefined. */
  private long dateMillis;
  /**
   * Details of the last parse, not streamed. Every setter resets it to null, so getEndOfDay widens
   * only a date that came straight from parseDate.
   */
  private transient ParseData parseData;

  public static final long serialVersionUID = -6191997902680638415L;

  /**
   * Pass -1 as millis for an undefined date; local selects the default calendar over the sandbox
   * time zone.
   */
  public FieldDateData
  (
    FieldSandbox sandbox,
    long millis,
    boolean local
  )
  {
    super(sandbox);
    dateMillis = millis;
    parseData = null;
    localCalendar = local;
  }

  public FieldDateData( FieldSandbox sandbox, long millis )
  {
    this(sandbox, millis, false);
  }

  public FieldDateData(FieldSandbox sandbox)
  {
    // The sandbox-only and no-argument constructors start at 0, the epoch, not at the undefined
    // value -1.
    this(sandbox, 0L);
  }

  public FieldDateData()
  {
    this(null, 0L, false);
  }

  /**
   * Copy constructor used by clone. Parse details are not carried over, so getEndOfDay on the copy
   * returns the plain value.
   */
  public FieldDateData(FieldDateData data)
  {
    super(data);
    dateMillis = data.dateMillis;
    parseData = null;
    localCalendar = data.localCalendar;
  }

  /**
     Writes the fields of the FieldDateData to the
     ObjectOutput out.
     @param out the object output stream.
  */
  @Override
  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    // Stream layout: version int 2, superclass fields, the date long, then the localCalendar flag;
    // readExternal reads them in this order.
    out.writeInt(2);
    super.writeExternal(out);
    writeValue3(out);
    out.writeBoolean(localCalendar);
  }

  /**
   * Writes only the date long; readExtra is its reading counterpart.
   */
  public void writeValue3(ObjectOutput out)
    throws IOException
  {
    out.writeLong(dateMillis);
  }

  @Override
  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // Version 1 data ends after the date long, so the flag keeps its field default of false.
    int version = in.readInt();
    super.readExternal(in);
    readExtra(in);

    if(version >= 2)
    {
      localCalendar = in.readBoolean();
    }

    // Only version 0 data is shifted, and -1 stays undefined; for example, a stored date in 1950
    // reads back as the same day in 2050.
    if (version == 0 && dateMillis < -1)
    {
      // version 0: move dates before the epoch forward by 100 years
      PlainDate date = new PlainDate();
      date.setTimeInMillis(dateMillis);

      date.add(Calendar.YEAR,100);

      dateMillis = date.getTimeInMillis();
    }
  }

  @Override
  public void readExtra(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // Also clears the parse details, because a streamed value did not come from a parse in this
    // object.
    dateMillis = in.readLong();
    parseData = null;
  }

  /** Getter for the ints assigned to each type of field data. */
  @Override
  public int getTypeCode() { return 4; }

  /**
   * Returns the localized type label, not the date; format2 and formatWithDefault produce date
   * text.
   */
  @Override
  public String getText() { return bundle.getString("date"); }

  /** Returns the date as milliseconds since the epoch, or -1 when undefined. */
  @Override
  public long getLongValue() { return dateMillis; }

  /** The date as milliseconds since the epoch (-1 when undefined), as Date.getTime(). */
  public long getTime() { return dateMillis; }

  public long getDateValue() { return dateMillis; }

  @Override
  public double getNumericValue(FieldFormat format)
  {
    // Ignores the format, so the numeric value is the raw millis.
    return getLongValue();
  }

  /** Returns the date as milliseconds since the epoch, or -1 when undefined. */
  @Override
  public double getDoubleValue() { return (double) dateMillis; }

  /**
   * The cast truncates toward zero, so 1500.9 is stored as 1500.
   */
  @Override
  public void setDoubleValue(double value) { dateMillis = (long) value; parseData = null; }

  /** For a fully parsed date, returns the end of that day (adjusted by the
   * schedule if one is given); otherwise returns the date itself. */
  public long getEndOfDay(WorkSchedule schedule) {
    ParseData myData = parseData;
    // Negative values (including undefined), dates not set by a parse, and parses whose status is
    // not 1 are returned unchanged.
    if(dateMillis < 0 || myData == null ||
       myData.getParseStatus() != 1)
      return dateMillis;
    // Adds one day less one second (86,400,000 - 1,000 ms); a date parsed as 0 yields 86,399,000,
    // one second before the next midnight.
    long candidate = dateMillis + 24L * 60 * 60000 - 1000L;
    if(schedule != null) {
      // The schedule's end of day is used only when it lies after the start date; otherwise the
      // candidate computed above is returned.
      long newCandidate = schedule.endOfDay(candidate);
      if(newCandidate > dateMillis)
        return newCandidate;
    }
    return candidate;
  }

  public void setDateMillis(long millis) {
    dateMillis = millis;
    parseData = null;
  }
  
  public boolean usesLocalCalendar()
  {
    return localCalendar;
  }

  /**
   * Chooses the calendar for both parsing and formatting. The local flag, or a format style that
   * isClientTime accepts, gives Calendar.getInstance(). Otherwise the result is a PlainDate in
   * this object's sandbox zone, then the current sandbox zone, then a PlainDate with its own
   * default.
   */
  private Calendar createCalendar(FieldFormat format) {
    if(localCalendar) return GregorianCalendar.getInstance();

    if(format != null && isClientTime(format.getStyle()))
      return GregorianCalendar.getInstance();

    TimeZone timeZone = null;
    if(super.sandbox != null)
      timeZone = super.sandbox.getTimeZone();
    else if(Util.getCurrentSandbox() != null)
      timeZone = Util.getCurrentSandbox().getTimeZone();
    if(timeZone != null)
      return new PlainDate(timeZone);
    return new PlainDate();
  }

  // sets the date into the calendar, takes years below 10 as 20xx,
  // and returns the millis of the resulting date
  private long getMillisFromDate(Calendar calendar, Date date) {
    calendar.setTime(date);
    int year = calendar.get(Calendar.YEAR);
    if (year < 10) {
      calendar.set(Calendar.YEAR, year + 2000);
    }
    return calendar.getTime().getTime();
  }

  /** Parse the given date.  Return the number of characters used, 0 if none. */
  @Override
  public int parse2(String text, FieldFormat format)
  {
    return parseDate(text, format, false);
  }

  /** Parse the given date.  Return the number of characters used, 0 if none. */
  public int parseDate(String text, FieldFormat format, boolean complete)
  {
    // Starting undefined means every failure path leaves -1. Whitespace-only text counts as fully
    // consumed and stays undefined.
    parseData = null;
    dateMillis = -1;
    if(text.trim().length() == 0) return text.length();
    DateFormat formatter = null;
    // Only PatternDateFormat supplies a parser here; StyleDateFormat and TimeScaleDateFieldFormat
    // inherit null from DateFieldFormat.getFormatter and so get a new ExtSimpleDateFormat below.
    if(format instanceof DateFieldFormat)
      formatter = ((DateFieldFormat) format).getFormatter();
    else if(format instanceof Format)
    {
      // match "NA"
      Format dateFormat = (Format) format;
      // With the pattern flag set, a positive match of the NA keyword is returned as the consumed
      // length, and the date stays -1.
      if(Format.hasPatternFlag(dateFormat))
      {
        int matchLen = matchKeyword(text, "NA");
        if(matchLen > 0) return matchLen;
      }

      if
      (
        Format.getPattern(dateFormat) != null &&
        Format.getPattern(dateFormat).length() > 0
      )
      {
        formatter = new ExtSimpleDateFormat(Format.getPattern(dateFormat));
      }
      else
        formatter = getDefaultFormat3();
    }
    // A null format, or a format of an unrecognized type, parses with a default
    // ExtSimpleDateFormat.
    if(formatter == null)
      formatter = new ExtSimpleDateFormat();
    Date date;
    int index = 0;
    // The calendar is installed before parsing so the text is read in the chosen time zone.
    Calendar calendar = createCalendar(format);
    formatter.setCalendar(calendar);
    if (formatter instanceof ExtSimpleDateFormat)
    {
      parseData = new ParseData();
      date = ((ExtSimpleDateFormat)formatter).parseDate(text, parseData);
      index = parseData.getIndex();

      // if nothing matched with a given format, try again with a default
      // ExtSimpleDateFormat
      if ((index == 0) && (format != null))
      {
        parseData = new ParseData();
        formatter = new ExtSimpleDateFormat();
        calendar = createCalendar(format);
        formatter.setCalendar(calendar);
        date = ((ExtSimpleDateFormat)formatter).parseDate(text, parseData);
        index = parseData.getIndex();
      }
    }
    else
    {
      // Standard DateFormat path. On failure the ParsePosition index stays 0, so the fallback
      // date-only format starts again from the beginning.
      ParsePosition position = new ParsePosition(0);
      date = formatter.parse(text, position);
      index = position.getIndex();
      if(index <= 0)
      {
        date = getFallbackFormat().parse(text, position);
        index = position.getIndex();
      }
    }
    // A parse that consumed no characters or returned a null date reports 0 and leaves the value
    // undefined.
    if(index <= 0 || date == null)
      index = 0;
    else
    {
      // The calendar of formatter, which is reassigned on the retry path, converts the Date and
      // applies the under-10 year rule.
      dateMillis = getMillisFromDate(formatter.getCalendar(), date);
      // Dates before the epoch are stored as 0. The value -1 itself is kept and so reads as
      // undefined, and only a complete parse shows the notice.
      if(dateMillis < -1)
      {
        if(complete)
        {
          MessageDialog.showNotice
		        (
	            bundle,
              "before1970Message"
            );
        }
        dateMillis = 0;
      }
    }
    return index;
  }

  /** Parse the given date.  Return false only if a non-blank string could
  *  not be parsed at all. */
  @Override
  public boolean parsesFully(String text, FieldFormat format)
  {
    // Passing true for complete makes a pre-1970 date raise the notice. The trim check covers the
    // empty string, for which parseDate returns length 0.
    return (parseDate(text, format, true) != 0 || text.trim().length() <= 0);
  }

  /**
   * Formats millis in the given calendar. A DateFieldFormat applies its own undefined and minimum
   * rules. For other inputs, negative millis give an empty string, a String or a non-empty Format
   * pattern builds a fresh ExtSimpleDateFormat, and anything else uses the shared fallback.
   */
  public static String formatDate(Calendar calendar, long date, Object format)
  {
    if(format instanceof DateFieldFormat)
      return ((DateFieldFormat) format).formatMillis(date, calendar);

    if(date < 0) return "";

    String dateFormat = null;
    if(format instanceof String)
      dateFormat = (String) format;
    else if(format instanceof Format)
      dateFormat = Format.getPattern((Format) format);
    if(dateFormat != null && dateFormat.length() > 0)
    {
      DateFormat formatter = new ExtSimpleDateFormat(dateFormat);
      formatter.setCalendar(calendar);
      return formatter.format(new Date(date));
    }
    // Reached for null, unrecognized objects, and a Format or String with a null or empty pattern.
    DateFormat formatter = getFallbackFormat();
    formatter.setCalendar(calendar);
    return formatter.format(new Date(date));
  }

  public static String formatDate(TimeZone timeZone, long date, Object format) {
    return formatDate(new PlainDate(timeZone), date, format);
  }

  /**
   * Both overloads wrap the zone in a PlainDate; this two-argument form passes a null format and
   * so takes the fallback path.
   */
  public static String formatDate(TimeZone timeZone, long date) {
    return formatDate(new PlainDate(timeZone), date, null);
  }

  /**
   * Short date style, with an optional short time, widened to a four-digit year.
   */
  private StyleDateFormat createStyleFormat(boolean includeTime) {
    StyleDateFormat undefinedFormat = new StyleDateFormat
			(DateFormat.SHORT, DateFormat.SHORT, includeTime);
    undefinedFormat.forceFourDigitYear();
    return undefinedFormat;
  }

  @Override
  public String formatWithDefault()
  {
    // The time check uses the same calendar as formatting with no format, so an instant at local
    // midnight prints as a date only. A nonzero hour, minute, second or millisecond adds the time.
    // An undefined value still prints as empty, because formatMillis rejects negative millis.
    Calendar calendar = createCalendar(null);
    calendar.setTimeInMillis(dateMillis);
    boolean includeTime =
      calendar.get(Calendar.HOUR_OF_DAY) != 0 ||
      calendar.get(Calendar.MINUTE) != 0 ||
      calendar.get(Calendar.SECOND) != 0 ||
      calendar.get(Calendar.MILLISECOND) != 0;
    StyleDateFormat undefinedFormat = createStyleFormat(includeTime);
    return format2(undefinedFormat);

  }

  /**
   * A null format becomes short date without time; the calendar passed in is used as is.
   */
  public String formatValue(FieldFormat format, Calendar cal) {
    if (format == null) {
      format = getDefaultFormat();
    }
    return formatDate(cal, dateMillis, format);
  }


  /** Return the date formatted with the given format. */
  @Override
  public String format2(FieldFormat format) {
    // The calendar depends on the format, because a client-time style switches to the default
    // calendar.
    return formatValue(format, createCalendar(format));
  }

  /** Resets this FieldData object's state to undefined. */
  @Override
  public void resetState()
  {
    dateMillis = -1;
    parseData = null;
  }

  /** Tests whether the date is editable.  Dates can be edited if undefined. */
  @Override
  public boolean isEditable()
  {
    // Only the undefined value -1 counts as editable; other negative values set through the
    // setters do not.
    return dateMillis == -1;
  }

  /** Tests whether the date is aggregatable.  Dates can aggregate if undefined.
   * @return true if date is not defined, false otherwise */
  @Override
  public boolean isAggregatable()
  {
    return isEditable();
  }

  @Override
  public FieldFormat getDefaultFormat()
  {
    return new StyleDateFormat(DateFormat.SHORT, DateFormat.SHORT, false);
  }

  @Override
  public FieldFormat getEffectiveFormat()
  {
    return createStyleFormat(true);
  }

  @Override
  public Object clone()
  {
    return new FieldDateData(this);
  }

  /** Add a duration (type 5) or work (type 7) to this date to get a new date. */
  @Override
  public FieldData multiply(FieldSandbox sandbox,
                            FieldData operand)
                            throws FieldOperateException
  {
    // Returns a new date and leaves this one unchanged. The result gets the sandbox argument
    // rather than this object's sandbox, and it inherits the local calendar flag.
    if(operand == null) throw new FieldOperateException();
    switch(operand.getTypeCode())
    {
      case 5:
        return new FieldDateData
        (
          sandbox,
          dateMillis +
            ((FieldDurationData) operand).getDuration(),
          usesLocalCalendar()
        );
      // The effort value is truncated to long and added directly, with no schedule; combine covers
      // the schedule-aware case.
      case 7:
        return new FieldDateData
        (
          sandbox,
          dateMillis +
            (long) ((FieldEffortData) operand).getHours(),
          usesLocalCalendar()
        );
    }
    throw new FieldOperateException();
  }

  /** Subtract a date (type 4) to get a duration, or a duration (type 5) or
   * work (type 7) to get a new date. */
  @Override
  public FieldData divide(FieldSandbox sandbox,
                          FieldData operand)
                          throws FieldOperateException
  {
    // Date minus date gives a day-scale duration; for example, 172,800,000 minus 86,400,000 yields
    // 86,400,000.
    switch(operand.getTypeCode())
    {
      case 4:
        return new FieldDurationData
        (
          sandbox,
          dateMillis - ((FieldDateData) operand).dateMillis,
          TimeScale.day
        );
      case 5:
        return new FieldDateData
        (
          sandbox,
          dateMillis -
            ((FieldDurationData) operand).getDuration(),
          usesLocalCalendar()
        );
      case 7:
        return new FieldDateData
        (
          sandbox,
          dateMillis -
            (long) ((FieldEffortData) operand).getHours(),
          usesLocalCalendar()
        );
    }
    throw new FieldOperateException();
  }

  /** Whether we can divide by the given type. */
  @Override
  public boolean acceptsOperand(FieldData operand)
  {
    // Reports only dates as operands, which is the date-minus-date case of divide.
    switch(operand.getTypeCode())
    {
      case 4:
        return true;
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    // Folds the high and low 32 bits together, the same mix Long.hashCode uses.
    return (int) (dateMillis ^ (dateMillis >>> 32));
  }

  @Override
  public int compareValues(FieldSandbox sandbox, FieldData other)
  {
    long ldiff;
    // Two dates compare by the sign of their millis difference.
    switch(other.getTypeCode())
    {
      case 4:
        ldiff = dateMillis - ((FieldDateData) other).dateMillis;
        break;
      default:
        // A non-date that is not editable is ordered by type code, so a date (4) against a
        // duration (5) returns -1. An editable non-date is treated as holding -1, so an undefined
        // date equals it and a defined date is greater.
        if(!other.isEditable())
          return getTypeCode() - other.getTypeCode();
        ldiff = dateMillis + 1;
    }
    return ldiff > 0 ? 1 : ldiff < 0 ? -1 : 0;
  }

  /**
   * Keeps the earlier of this date and the given defined date.
   */
  @Override
  public FieldData assign(FieldSandbox sandbox,
                          FieldData other)
                          throws FieldOperateException
  {
    // Mixed types are rejected; the cast below relies on equal type codes meaning that both
    // objects are dates.
    if(getTypeCode() != other.getTypeCode())
      throw new FieldOperateException();

    // A negative other value is ignored. An undefined date takes the other value; otherwise the
    // earlier value wins, so 5000 and 3000 keep 3000. This object is changed and returned.
    long millis = ((FieldDateData) other).dateMillis;
    if(millis >= 0) { 
      if(dateMillis >= 0) {
        dateMillis = Math.min(dateMillis, millis);
      } else {
        dateMillis = millis;
      }
      parseData = null;
    }
    return this;
  }

  /** Keeps the later of this date and the given defined date. */
  @Override
  public FieldData append(FieldSandbox sandbox,
                          FieldData other)
                          throws FieldOperateException
  {
    if(getTypeCode() != other.getTypeCode())
      throw new FieldOperateException();

    // Mirror of assign that keeps the later value: an undefined date merged with 1000 becomes
    // 1000, and 5000 with 3000 keeps 5000.
    long millis = ((FieldDateData) other).dateMillis;
    if(millis >= 0) { 
      if(dateMillis >= 0) {
        dateMillis = Math.max(dateMillis, millis);
      } else {
        dateMillis = millis;
      }
      parseData = null;
    }
    return this;
  }

  /** If second field data object is a work schedule, find a date that is the
   * given type (work or duration) away */
  @Override
  public FieldData combine(FieldSandbox sandbox,
                           FieldData operand,
                           FieldData schedule)
                           throws FieldOperateException
  {
    // The schedule must have type 13 and is cast to FieldWorkScheduleData. Any other schedule
    // type, or an operand that is not a duration or effort, throws.
    if(schedule.getTypeCode() == 13)
    {
      WorkSchedule wsObj = ((FieldWorkScheduleData) schedule).getSchedule();
      // Without a schedule object, the operand is added plainly through multiply.
      if(wsObj == null)
        return multiply(sandbox, operand);
      switch(operand.getTypeCode()){
        case 5:
          // nextWorkStart computes the result from this date and the amount, with false passed in
          // both cases; effort is truncated to long first.
          return new FieldDateData
          (
            sandbox,
            wsObj.nextWorkStart(dateMillis, ((FieldDurationData) operand).getDuration(), false),
            usesLocalCalendar()
          );
        case 7:
          return new FieldDateData
          (
            sandbox,
            wsObj.nextWorkStart
            (
              dateMillis,
              (long) ((FieldEffortData) operand).getHours(), false
            ),
            usesLocalCalendar()
          );
      }
    }
    throw new FieldOperateException();
  }

  @Override
  public FieldData combineCriteria
  (
    FieldSandbox sandbox,
    FieldData operand,
    FieldData schedule,
    Criteria criteria
  ) throws FieldOperateException
  {
    // Measures work time between two dates; the operand must be a date and the schedule must have
    // type 13.
    if(operand.getTypeCode() == 4 &&
        schedule.getTypeCode() == 13)
    {
      WorkSchedule wsObj = ((FieldWorkScheduleData) schedule).getSchedule();
      // When the schedule object is null and no criteria are given, operand.divide(this) returns
      // the plain elapsed time, target minus this. With criteria but no schedule object, the
      // method throws.
      if(wsObj != null)
      {
        long targetDate =
          ((FieldDateData) operand).getLongValue();
        long difference;
        // workMillisBetween gets the earlier date as its first argument and the sign is restored
        // afterwards, so a target before this date yields a negative duration.
        if(dateMillis < targetDate)
          difference =
            wsObj.workMillisBetween(criteria, dateMillis, targetDate);
        else
          difference =
            -wsObj.workMillisBetween(criteria, targetDate, dateMillis);
        return new FieldDurationData
        (
          sandbox,
          difference,
          TimeScale.day
        );
      }
      else if(criteria == null)
        return operand.divide(sandbox, this);
    }
    throw new FieldOperateException();
  }

  /** Returns the Excel number-format style for a style date format, or null. */
  @Override
  public String getHtmlStyle()
  {
    // Only a style-0 StyleDateFormat yields a spreadsheet number format. FULL and LONG share one
    // day-month-year pattern, and an unrecognized date style returns the bare prefix.
    if(getFormat() instanceof DateFieldFormat)
    {
      if(((DateFieldFormat) getFormat()).getStyle() == 0 && getFormat() instanceof StyleDateFormat)
      {
        int dateStyle = ((StyleDateFormat) getFormat()).getDateStyle();
        StringBuffer buffer = new StringBuffer("mso-number-format:");
        switch(dateStyle)
        {
          case DateFormat.FULL:
          case DateFormat.LONG:
            buffer.append(" \"d\\\\ mmmm\\\\ yyyy\";");
            break;
          case DateFormat.MEDIUM:
            buffer.append(" \"Medium Date\";");
            break;
          case DateFormat.SHORT:
            buffer.append(" \"Short Date\";");
            break;
          default:
            break;
        }
        return buffer.toString();
      }
      if(((DateFieldFormat) getFormat()).getPattern() != null) {}
    }
    return null;
  }

  /** Returns the date as an Excel numeric value attribute, or null when undefined. */
  @Override
  public String getHtmlAttributes()
  {
    // An undefined date gives no attribute.
    if(getLongValue() != -1)
    {
      // The reference point is the instant of a cleared PlainDate whose year is set to 1900.
      PlainDate date = new PlainDate();
      date.clear();
      date.setYear(1900);
      // 8.64E07 is the number of millis in a day, so a date exactly ten days after the reference
      // gives 10 + 2 = 12.0.
      double millis = getLongValue() - date.getTimeInMillis();
      // days since the start of 1900, shifted to Excel's day numbering
      return " x:num=\"" + Double.toString(millis / 8.64E07 + 2.0) + "\"";
    }
    return null;
  }

  @Override
  public LinkedNodeList getChoices()
  {
    // Exposes the live shared format list, refreshed for the current locale.
    return getFormats();
  }

  @Override
  public int getDecimalPlaces(FieldFormat format)
  {
    return -1;
  }

  /** Class for holding a Java format for dates given by a single pattern. */
  public static class Format extends FieldFormat
  {
    /**
     * When set, parseDate tries the NA keyword before the pattern.
     */
    private boolean patternFlag = false;
    /**
     * Pattern for ExtSimpleDateFormat. Null or empty makes parseDate use the shared default format
     * and formatDate use the fallback.
     */
    private String pattern;

    public static final long serialVersionUID = -2616707416138727868L;

    /** Constructs a new format object with the given pattern. */
    public Format(String pattern)
    {
      super(15);
      this.pattern = pattern;
    }

    @Override
    public FieldFormat deriveFormat(int s, int d)
    {
      // Style and decimal places do not affect a pattern format, so the same instance is returned.
      return this;
    }

    /** Whether this format can apply to the given data object. */
    @Override
    public boolean appliesTo(FieldData data)
    {
      return true;
    }

    @Override
    public void writeExternal(ObjectOutput out)
      throws IOException
    {
      // Layout is a version int followed by the superclass fields; readExternal skips the version
      // without checking it.
      out.writeInt(0);
      super.writeExternal(out);
    }

    @Override
    public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException
    {
      in.readInt();
      super.readExternal(in);
    }

    /** Sets the pattern flag of the date format. */
    public void setPatternFlag(boolean f)
    {
      patternFlag = f;
    }

    /** Sets the pattern to the given string. */
    public void setPattern(String p)
    {
      pattern = p;
    }

    /**
     * Static accessors through which parseDate and formatDate read the private fields.
     */
    public static boolean hasPatternFlag(Format d)
    {
      return d.patternFlag;
    }

    /** Returns the pattern of the date format. */
    public static String getPattern(Format d)
    {
      return d.pattern;
    }
  }

  /**
   * Formats dates as time-scale labels in a zone fixed at construction. parseDate still falls back
   * to a default ExtSimpleDateFormat for it, because getFormatter is not overridden.
   */
  public static class TimeScaleDateFieldFormat extends DateFieldFormat {
      public TimeScale timeScale;
      public FieldFormat format;
      public TimeZone zone;

      public TimeScaleDateFieldFormat(Sandbox sb, TimeScale timeScale, FieldFormat format) {
	  this.timeScale = timeScale;
	  this.format = format;
	  // The zone comes from the given sandbox, then the current sandbox, then the current
	  // container's plain zone.
	  if(sb == null) {
	      sb = Util.getCurrentSandbox();
	  }
	  if(sb != null) {
	      zone = sb.getTimeZone();
	  } else {
	      zone = StaticContainer.getCurrentContainer().getPlainTimeZone();
	  }
      }

      @Override
      public FieldFormat deriveFormat(int s, int d)
      {
	  return this;
      }

      @Override
      public String formatLong(long millis) {
	  return timeScale.formatLabel(zone, millis, millis, format);
      }

      @Override
      public String formatMillis(long millis, Calendar calendar) {
	  // The label's start and end are the same instant, and the calendar argument is ignored in
	  // favor of the stored zone.
	  return timeScale.formatLabel(zone, millis, millis, format);
      }

  }


  /** An abstract date format.  Subclasses will provide various ways of obtaining the
   * actual java.text.DateFormat object. */
  public static abstract class DateFieldFormat extends FieldFormat
  {
    public static final long serialVersionUID = 8745976169153535857L;
    /**
     * Formatter created by the subclasses, lazily in StyleDateFormat and at construction in
     * PatternDateFormat. The methods here read it through getDateFormat first so that lazy
     * creation happens.
     */
    public DateFormat dateFormat = null;
    
    /**
     * Style index that subclasses pass to FieldData.hasTimeComponent to decide whether time is
     * shown.
     */
    public int style = 0;

    /**
     * Lower bound that formatMillis applies to defined dates; changed only through setMinMillis
     * and the copy constructor.
     */
    private long minMillis = 0;

    public DateFieldFormat()
    {
      super(15);
    }

    public DateFieldFormat(DateFieldFormat d)
    {
      super(d);
      // The formatter is cloned because formatMillis and toString install calendars on it; sharing
      // one would let copies change each other's output.
      dateFormat = (d.dateFormat != null) ? (DateFormat) d.dateFormat.clone() : null;
      style = d.style;
      minMillis = d.minMillis;
    }

    public DateFormat getDateFormat() {
      return dateFormat;
    }

    public void setMinMillis(long minMillis) {
      this.minMillis = minMillis;
    }

    @Override
    public void writeExternal(ObjectOutput out)
      throws IOException
    {
      // Writes version 1: superclass fields, then the style. readExternal also accepts version 0,
      // which has one extra object before the style that is read and discarded.
      out.writeInt(1);

      super.writeExternal(out);

      out.writeInt(style);
    }

    @Override
    public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException
    {
      int version = in.readInt();

      super.readExternal(in);
      if(version == 0) in.readObject();

      style = in.readInt();
    }

    @Override
    public boolean equals(Object object)
    {
      // Compares the sample-date renderings, so formats built differently are equal when they
      // print the sample identically.
      if(object instanceof DateFieldFormat)
        return toString().equals(object.toString());
      return false;
    }

    public DateFormat getFormatter()
    {
      // Parser for parseDate; returning null makes parseDate use a default ExtSimpleDateFormat.
      return null;
    }

    /** Returns a string made by formatting the test date in this format. */
    @Override
    public String toString()
    {
      // getDateFormat is called for its lazy-creation effect before the field is used. The
      // calendar takes the sample's time zone so the rendering does not depend on a sandbox.
      getDateFormat().
          setCalendar(new PlainDate(sampleCalendar.getTimeZone()));
      return dateFormat.format(sampleCalendar.getTime());
    }

    /** Return the fixed style of this format. */
    @Override
    public int getStyle()
    {
      return style;
    }

    /** Whether this format can apply to the given data object. */
    @Override
    public boolean appliesTo(FieldData data)
    {
      return data instanceof FieldDateData;
    }

    /** Formats the given date according to this format. */
    public String formatMillis(long date, Calendar calendar)
    {
      // Negative millis print as empty before the clamp is applied. Values below minMillis are
      // raised to it, so with minMillis 1000 an input of 500 prints as 1000.
      if(date < 0) return "";

      if(date < minMillis) {
        date = minMillis;
      }

      getDateFormat().setCalendar(calendar);
      return dateFormat.format(new Date(date));
    }

    /** Format the given number by converting to a date using the format. */
    @Override
    public String formatLong(long value)
    {
      // Requires a current sandbox, whose time zone is read without a null check.
      return formatMillis(value, new PlainDate(Util.getCurrentSandbox().getTimeZone()));
    }

    /** Format the given double by converting to a date using the format. */
    @Override
    public String formatDouble(double value)
    {
      return formatLong((long) value);
    }

    public String getPattern()
    {
      // Forces lazy creation; only a SimpleDateFormat exposes a pattern, and other DateFormat
      // types give null.
      getDateFormat();
      if(dateFormat instanceof SimpleDateFormat)
        return ((SimpleDateFormat) dateFormat).toPattern();
      return null;
    }

    /**
     * Widens the first two-letter year to four letters, so M/d/yy becomes M/d/yyyy. Patterns that
     * already contain three or more y are left alone.
     */
    public void forceFourDigitYear() {
      getDateFormat();
      if(dateFormat instanceof SimpleDateFormat)
      {
        SimpleDateFormat sdf = (SimpleDateFormat) dateFormat;
        String pattern = sdf.toPattern();
        if(pattern.indexOf("yyy") < 0) {
          int yyIndex = pattern.indexOf("yy");
          if(yyIndex >= 0) {
            StringBuffer buf = new StringBuffer(pattern);
            buf.replace(yyIndex, yyIndex + 2, "yyyy");
            sdf.applyPattern(buf.toString());
          }
        }
      }
    }
  }

  /** A date format that is the same predefined Java format for all locales.
   * @see DateFormat#SHORT */
  public static class StyleDateFormat extends DateFieldFormat
  {
    /** One of the java.text.DateFormat style constants. */
    public int dateStyle;
    /** One of the java.text.DateFormat style constants. */
    public int timeStyle;

    public static final long serialVersionUID = 3691926808209236364L;

    /**
     * Defaults to short date and short time, with time included.
     */
    public StyleDateFormat()
    {
      this
      (
        DateFormat.SHORT,
        DateFormat.SHORT,
        true
      );
    }

    public StyleDateFormat(StyleDateFormat d)
    {
      super(d);
      dateStyle = d.dateStyle;
      timeStyle = d.timeStyle;
    }

    /**
     * Takes a raw style index; dateFormat stays null until getDateFormat or applyStyle builds it.
     */
    public StyleDateFormat
    (
      int dateStyle,
      int timeStyle,
      int style
    )
    {
      this.dateStyle = dateStyle;
      this.timeStyle = timeStyle;
      super.style = style;
    }

    public StyleDateFormat
    (
      int dateStyle,
      int timeStyle,
      boolean timeObtainable
    )
    {
      this.dateStyle = dateStyle;
      this.timeStyle = timeStyle;
      // Maps the boolean to the with-time or without-time style index; the formatter is still
      // built lazily.
      super.style = timeObtainable ? FieldData.getWithTimeIndex() : FieldData.getWithoutTimeIndex();
    }

    @Override
    public Object clone()
    {
      return new StyleDateFormat(this);
    }

    /**
     * Chooses date-time or date-only from the style, then applies the same leniency and two-digit
     * year start as initFormats.
     */
    public void initDateFormat() {
      if(FieldData.hasTimeComponent(style)) {
        dateFormat = ExtSimpleDateFormat.getDateTimeFormat(dateStyle, timeStyle);
      } else {
        dateFormat = ExtSimpleDateFormat.getDateFormat(dateStyle);
      }
      dateFormat.setLenient(true);
      if(dateFormat instanceof SimpleDateFormat) {
        ((SimpleDateFormat) dateFormat).set2DigitYearStart(ExtSimpleDateFormat.getDefaultYearStart());
      }
    }

    @Override
    public DateFormat getDateFormat() {
      // Lazy creation for instances whose dateFormat is still null, such as newly built ones or
      // ones read from a stream.
      if(dateFormat == null) {
        initDateFormat();
      }
      return super.getDateFormat();
    }


    @Override
    public void writeExternal(ObjectOutput out)
      throws IOException
    {
      // Layout: version 0, the DateFieldFormat fields, then the date style and the time style.
      out.writeInt(0);

      super.writeExternal(out);

      out.writeInt(dateStyle);
      out.writeInt(timeStyle);
    }

    @Override
    public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException
    {
      in.readInt();

      super.readExternal(in);

      dateStyle = in.readInt();
      timeStyle = in.readInt();
    }

    @Override
    public FieldFormat deriveFormat(int style, int decimalPlaces)
    {
      // Returns a new format with the requested style and leaves this one unchanged; decimal
      // places are ignored.
      return new StyleDateFormat(dateStyle, timeStyle, style);
    }

    @Override
    public void applyStyle(int style, int decimalPlaces)
    {
      // Unlike deriveFormat, this changes the instance and rebuilds its formatter immediately.
      super.style = style;
      initDateFormat();
    }

    public int getDateStyle() {
      return dateStyle;
    }
  }

  /** A format for a date or time using a DateFormat generated from a pattern. */
  public static class PatternDateFormat extends DateFieldFormat
  {
    /** The date pattern used in formatting, such as "yyyy MMM dd". */
    public String pattern;
    /** The time pattern appended to the date pattern when the style includes a time. */
    public String timePattern;

    public static final long serialVersionUID = 4451060558701995055L;

    /**
     * Sample pattern used when none is given, without time.
     */
    public PatternDateFormat()
    {
      this
      (
        "F E 'in' MMMM yyyy G",
        " H 'o''clock'",
        false
      );
    }

    public PatternDateFormat(PatternDateFormat d)
    {
      super(d);
      pattern = d.pattern;
      timePattern = d.timePattern;
      // Both formatters are cloned, because after a week-pattern substitution the display and
      // parse formatters are different objects.
      formatter = (d.formatter != null) ? (DateFormat) d.formatter.clone() : null;
    }

    public PatternDateFormat
    (
      String pattern,
      String timePattern,
      int style
    )
    {
      this.pattern = pattern;
      this.timePattern = timePattern;
      super.style = style;
      initFormatter();
    }

    /**
     * Includes time, through the boolean constructor with true, and makes formatting clamp to
     * minMillis.
     */
    public PatternDateFormat
    (
      String pattern,
      String timePattern,
      long minMillis
    )
    {
      this(pattern, timePattern, true);
      setMinMillis(minMillis);
    }

    public PatternDateFormat
    (
      String pattern,
      String timePattern,
      boolean timeObtainable
    )
    {
      this.pattern = pattern;
      this.timePattern = timePattern;
      super.style = timeObtainable ? FieldData.getWithTimeIndex() : FieldData.getWithoutTimeIndex();
      initFormatter();
    }



    @Override
    public Object clone()
    {
      return new PatternDateFormat(this);
    }

    @Override
    public void writeExternal(ObjectOutput out)
      throws IOException
    {
      out.writeInt(0);

      super.writeExternal(out);

      out.writeObject(pattern);
      out.writeObject(timePattern);
    }

    @Override
    public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException
    {
      in.readInt();

      super.readExternal(in);

      // Formatters are not streamed, so they are rebuilt from the patterns and the style just
      // read.
      pattern = (String) in.readObject();
      timePattern = (String) in.readObject();

      initFormatter();
    }

    /**
     * Parser that getFormatter returns. This initializer runs before the constructor bodies, so
     * the value initFormatter sets is not overwritten.
     */
    public DateFormat formatter = null;

    /**
     * Replaces dateFormat with a new ExtSimpleDateFormat. The time pattern is appended only for
     * styles with a time component, so 'yyyy MMM dd' with ' HH:mm' becomes 'yyyy MMM dd HH:mm'.
     */
    public void applyPattern2(String pat) {
      dateFormat = new ExtSimpleDateFormat();
      if(FieldData.hasTimeComponent(style)) {
        ((SimpleDateFormat) dateFormat).applyPattern(pat + timePattern);
      } else {
        ((SimpleDateFormat) dateFormat).applyPattern(pat);
      }
    }

    public void initFormatter() {
      applyPattern2(pattern);
      formatter = dateFormat;
      // With a week field, the parser keeps the real pattern, while dateFormat, used for display,
      // gets its year replaced by a quoted placeholder. 'ww yyyy' displays through "ww '@@'" and
      // 'ww yy' through "ww '@'". The four-letter year is checked first so it is not cut down to a
      // two-letter match.
      if(pattern.indexOf("w") != -1) {
        // with a week field, the display format shows a placeholder instead of the year
        String s = null;
        int yyyyIndex = pattern.indexOf("yyyy");
        if(yyyyIndex != -1) {
          StringBuffer buf = new StringBuffer();
          buf.append(pattern);
          buf.replace(yyyyIndex, yyyyIndex + 4, "'@@'");
          s = buf.toString();
        } else {
          int yyIndex = pattern.indexOf("yy");
          if(yyIndex != -1) {
            StringBuffer buf = new StringBuffer();
            buf.append(pattern);
            buf.replace(yyIndex, yyIndex + 2, "'@'");
            s = buf.toString();
          }
        }
        // Without a year field, the display and parse formatters stay the same object.
        if(s != null) {
          applyPattern2(s);
        }
      }
    }

    @Override
    public DateFormat getFormatter() {
      return formatter;
    }


    @Override
    public FieldFormat deriveFormat(int style, int decimalPlaces)
    {
      // Returns a new instance with the requested style, leaving this one unchanged; decimal
      // places are ignored.
      return new PatternDateFormat(pattern, timePattern, style);
    }

    @Override
    public void applyStyle(int style, int decimalPlaces)
    {
      super.style = style;
      // Rebuilds both formatters in place, because the style decides whether the time pattern is
      // appended.
      initFormatter();
    }

  }

}
