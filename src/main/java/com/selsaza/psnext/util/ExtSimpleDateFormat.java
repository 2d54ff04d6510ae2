/*
 * Extends SimpleDateFormat in two ways. On output, a quarter digit replaces '^' and the week-based
 * year replaces '@' or '@@'. Patterns with 'E' or 'EE' are written by a second formatter with
 * shortened day names, and that formatter shares this one's Calendar. parseDate pulls dates out of
 * free text: it splits the text and candidate patterns into ParseFieldArrays, tries candidates
 * from most to fewest fields, pairs tokens with pattern letters in matchFields, and reparses the
 * matched values with a strict helper formatter in resolveDate. Candidates come from static
 * default-locale lists built by initPatterns or, once a pattern is applied, from
 * CustomPatternCache.
 */
package com.selsaza.psnext.util;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;

/**
 * An extension of <i>java.text.SimpleDateFormat</i>
 * 
 * <p>
 * {@link #parseDate(String, ParseData)} matches free text against the date, time and date-time patterns of the
 * default locale, or against variants of this formatter's own pattern once a pattern has been applied, and reports
 * the matched dates in a {@link ParseData}.
 * 
 * <p>
 * On output, '^' is replaced with the quarter and '@' with the year the week belongs to.
 */
public class ExtSimpleDateFormat extends SimpleDateFormat
{
    /** Serial id */
    public static final long serialVersionUID = 7975319651819756664L;
    // Use static DateFormat ref to set default start year
    public static final SimpleDateFormat defaultFormat = new SimpleDateFormat();

    // If the pattern contains 'E' or 'EE' but not 'EEE', output is written by this formatter with day-of-week names
    // shortened to one or two characters
    public SimpleDateFormat weekdayFormat = null;

    // Make an auxilliary SimpleDateFormat to use for strict parsing
    private SimpleDateFormat strictParser = new SimpleDateFormat();

    /**
     * Builds and keeps the sorted candidate field arrays for this formatter's own pattern.
     * parseDate asks it for them only while useCache is true, and it rebuilds only when
     * toPattern() returns a different string.
     */
    private CustomPatternCache patternCache = new CustomPatternCache();

    /**
     * Starts false, so a new formatter parses against the static default-locale candidates.
     * applyPattern (outside the short-weekday path) and applyLocalizedPattern switch it to true.
     */
    private boolean useCache = false;

    /**
     * True makes parseDate try only variants of toPattern(). False sends it back to the static
     * list, which is rebuilt first if the default Locale object has changed.
     */
    public void setUseCache(boolean useCache)
    {
        this.useCache = useCache;
    }

    /**
     * Construct with default date format.
     * 
     * Initialization code inserted sets 2 digit years to default years set in defaultFormat.
     * 
     */
    public ExtSimpleDateFormat()
    {
        super();
        // Only this formatter's own parse is lenient. parseWithPattern makes strictParser
        // non-lenient on every call, so the values parseDate resolves are checked strictly.
        setLenient(true);

        // super() has returned, so field initializers have run and strictParser exists. Both
        // formatters take the century start from defaultFormat here. With the static default of 1
        // Jan 1980, two-digit '80' reads as 1980 and '79' as 2079.
        strictParser.set2DigitYearStart(defaultFormat.get2DigitYearStart());
        this.set2DigitYearStart(defaultFormat.get2DigitYearStart());
    }

    /**
     * Construct with given pattern.
     * 
     * @param pattern a date format string
     */
    public ExtSimpleDateFormat(String pattern)
    {
        super(pattern);
        setLenient(true);

        // Same two-digit year setup as the no-argument constructor, for both this formatter and
        // strictParser.
        strictParser.set2DigitYearStart(defaultFormat.get2DigitYearStart());
        this.set2DigitYearStart(defaultFormat.get2DigitYearStart());
    }

    /**
     * Get start of default century for two digit year values.
     * 
     * @return default century start
     */
    public static Date getDefaultYearStart()
    {
        // Reads defaultFormat each time, so it shows any later set2DigitYearStart on
        // defaultFormat. Existing instances keep the value set in their constructor.
        return defaultFormat.get2DigitYearStart();
    }

    /**
     * Format output with '@' and '^' placeholders.
     * 
     * <p>
     * '@@' is replaced with the full year the week of the date belongs to, a single '@' with the last two digits of
     * that year.
     * 
     * <p>
     * The '^' character is replaced with quarter represented by digit 1..4.
     * 
     * 
     * @param date date to format
     * @param buf where to append formatted result
     * @param pos the field position
     * @return same buffer
     */
    public StringBuffer format(Date date, StringBuffer buf, FieldPosition pos)
    {
        // Formats first, then edits the text produced. Only the first '^' and the first '@' in the
        // result are replaced. The placeholders survive formatting because SimpleDateFormat passes
        // unquoted non-letter characters through as literal text.
        StringBuffer res;

        if (weekdayFormat == null)
        {
            // super.format sets this formatter's Calendar to date, and the quarter and week-year
            // steps below read it back through getCalendar().
            res = super.format(date, buf, pos);
        }
        else
        {
            // Short day-of-week names are written by weekdayFormat
            res = weekdayFormat.format(date, buf, pos);
        }

        // Replace '^' character wihth quarter value
        int i = res.indexOf("^");
        // MONTH is 0-based, so dividing by 3 gives the quarter index: August is 7, 7 / 3 = 2,
        // written as 3. getCalendar() holds the formatted date on both paths because weekdayFormat
        // was given this formatter's Calendar object.
        if (i >= 0)
        {
            res.replace(i, i + 1, Integer.toString((getCalendar().get(Calendar.MONTH) / 3) + 1));
        }

        // Replace '@' or '@@' with year
        i = res.indexOf("@");
        if (i >= 0)
        {
            // YEAR is the calendar year. It moves by one when the date's WEEK_OF_YEAR counts in
            // the next or previous year. Example: Saturday 2 Jan 2021 with Monday-first weeks and
            // a 4-day minimum gives 2020.
            int year = getCalendar().get(Calendar.YEAR);
            if (isInPreviousYear())
            {
                --year;
            }
            else if (isInNextYear())
            {
                ++year;
            }

            String yearStr = Integer.toString(year);
            // '@@' takes the full number. A lone '@' takes the text from its third character, so
            // 2021 becomes '21'. A third '@' after '@@' is left as text.
            if ((res.length() > i + 1) && (res.charAt(i + 1) == '@'))
            {
                res.replace(i, i + 2, yearStr);
            }
            else
            {
                res.replace(i, i + 1, yearStr.substring(2));
            }
        }

        return res;
    }

    /**
     * Tells whether the Calendar's current date lies in a January first week too short to count
     * (fewer days than getMinimalDaysInFirstWeek()), so its week belongs to the previous year.
     * Results follow the Calendar's firstDayOfWeek and minimal-days settings.
     */
    public boolean isInPreviousYear()
    {
        boolean inPrevious = false;
        // Only January dates can fall into the previous year's last week.
        if (getCalendar().get(Calendar.MONTH) == 0)
        {
            int dayOfYear = getCalendar().get(Calendar.DAY_OF_YEAR);
            // A day-of-year at or past the minimal day count cannot sit in a first week that is
            // too short, so later dates skip the calculation.
            if (dayOfYear < getCalendar().getMinimalDaysInFirstWeek())
            {
                // Handle case, where WEEK_OF_YEAR belongs to a previous year
                int daysBack = getCalendar().get(Calendar.DAY_OF_WEEK) - getCalendar().getFirstDayOfWeek()
                        - dayOfYear + 1;
                // daysBack is the weekday offset of 1 January from the first day of the week, i.e.
                // how many days of that week lie in December. The subtraction can go below zero,
                // so whole weeks are added to bring it into 0..6.
                while (daysBack < 0)
                {
                    daysBack += 7;
                }

                int daysInWeek = 7 - daysBack; // number of days in first week
                // True only when the first week is shorter than the minimum and the date lies
                // inside it. Example: 2 Jan 2021 is a Saturday (7), with Monday (2) first and a
                // minimum of 4. daysBack = 7 - 2 - 2 + 1 = 4 and daysInWeek = 3; 3 < 4 and 3 >= 2
                // give true.
                if ((daysInWeek < getCalendar().getMinimalDaysInFirstWeek()) && (daysInWeek >= dayOfYear))
                {
                    inPrevious = true;
                }
            }
        }
        return inPrevious;
    }

    /**
     * Late-December mirror of isInPreviousYear. True when the week holding the date has at least
     * getMinimalDaysInFirstWeek() days in January, so it counts as week 1 of the next year.
     */
    public boolean isInNextYear()
    {
        boolean inNext = false;
        if (getCalendar().get(Calendar.MONTH) == 11)
        {
            int dayOfMonth = getCalendar().get(Calendar.DATE);
            // Only the last 7 - minimal days of December can qualify: with a minimum of 4 that is
            // the 29th to the 31st, with 1 the 26th to the 31st.
            if (dayOfMonth > 31 - (7 - getCalendar().getMinimalDaysInFirstWeek()))
            {
                // Handle case where WEEK_OF_YEAR belongs to the following year
                int daysForward = getCalendar().get(Calendar.DAY_OF_WEEK) - getCalendar().getFirstDayOfWeek()
                        + (32 - dayOfMonth);
                // daysForward is the weekday offset of 1 January, where 32 - dayOfMonth is the
                // distance to it. Whole weeks are removed so values above 7 come back into range.
                while (daysForward > 7)
                {
                    daysForward -= 7;
                }

                int daysInWeek = 7 - daysForward; // number of days in last week
                // True when the January part of the week meets the minimum and the date is among
                // that week's December days. Example: Monday 30 Dec 2024, Monday first, minimum 4.
                // daysForward = 0 + 2 = 2 and daysInWeek = 5 >= 4; 32 - 30 = 2 <= 2 gives true.
                if ((daysInWeek >= getCalendar().getMinimalDaysInFirstWeek()) && (32 - dayOfMonth <= (7 - daysInWeek)))
                {
                    inNext = true;
                }
            }
        }
        return inNext;
    }

    /**
     * Keeps three formatters in step. This one and weekdayFormat get the same Calendar object, so
     * format() can read the date weekdayFormat just wrote. strictParser gets a clone, so its
     * applyPattern and parse calls never change the calendar this formatter formats with.
     */
    public void setCalendar(Calendar newCalendar)
    {
        super.setCalendar(newCalendar);

        if (weekdayFormat != null)
        {
            weekdayFormat.setCalendar(newCalendar);
        }

        // always set calendar in the strictParser, in the unlikely event calendar changes in combination with applyPattern()
        strictParser.setCalendar((Calendar) newCalendar.clone());
    }

    /**
     * Initializes itself using the specified pattern.
     * 
     * <p>
     * If the pattern contains 'E' or 'EE' but not 'EEE', weekdayFormat is created with day-of-week names shortened to
     * one or two characters and the pattern of this formatter is left unchanged.
     * 
     * @param patternStr the pattern describing the date and time format. See the description for {@code toPattern} in
     * the javadoc documentation of {@link SimpleDateFormat}.
     */
    public void applyPattern(String patternStr)
    {
        boolean isShortWeekday = false;
        // indexOf ignores quoting. Any 'EEE' or longer run keeps the standard day names; otherwise
        // 'EE' gives two-character names and a lone 'E' one-character names.
        if (patternStr.indexOf("EEE") < 0)
        {
            if (patternStr.indexOf("EE") != -1)
            {
                isShortWeekday = true;
                // weekdayFormat is built from the whole pattern and the default locale's symbols.
                // It is given this formatter's Calendar so the '^' and '@' steps in format read
                // the date it formats.
                weekdayFormat = new SimpleDateFormat(patternStr, shortWeekdaySymbols(2));
                weekdayFormat.setCalendar(getCalendar());
            }
            else if (patternStr.indexOf("E") != -1)
            {
                isShortWeekday = true;
                weekdayFormat = new SimpleDateFormat(patternStr, shortWeekdaySymbols(1));
                weekdayFormat.setCalendar(getCalendar());
            }
        }
        // On the short-weekday path super.applyPattern is not called. toPattern(), this
        // formatter's own parse and useCache stay as they were, and only output goes through
        // weekdayFormat.
        if (!isShortWeekday)
        {
            weekdayFormat = null;
            super.applyPattern(patternStr);
            // From now on parseDate matches variants of the new pattern instead of the locale-wide
            // list.
            setUseCache(true);
        }
    }

    /**
     * Apply the specified localized pattern to this DateFormat.
     * 
     * @param pattern the localized pattern to apply, this is a String with a pattern where the symbols have been
     * substituted with their localized versions.
     */
    public void applyLocalizedPattern(String pattern)
    {
        // Clears weekdayFormat every time, so a localized pattern always formats with this
        // formatter's full symbols, even when it contains 'E'.
        weekdayFormat = null;
        super.applyLocalizedPattern(pattern);
        setUseCache(true);
    }

    /**
     * Creates DateFormatSymbols with abbreviated day-of-week names.
     * 
     * @param charNum the character number of the abbreviated names
     * @return DateFormatSymbols with abbreviated day-of-week names.
     */
    private DateFormatSymbols shortWeekdaySymbols(int charNum)
    {
        // Starts from the default locale's symbols and cuts each short name longer than charNum,
        // e.g. 'Tue' becomes 'Tu' for 2. Names no longer than charNum are kept as they are.
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] weekdays = dfs.getShortWeekdays();
        for (int i = 0; i < weekdays.length; i++)
        {
            if (weekdays[i].length() > charNum)
            {
                weekdays[i] = weekdays[i].substring(0, charNum);
            }
        }
        dfs.setShortWeekdays(weekdays);
        return dfs;
    }

    /** Date format styles, in the order used to index the pattern lists. */
    private static final int[] STYLES;
    /**
     * Must come before the initPatterns block below: static initializers run in text order, and
     * initPatterns reads STYLES.
     */
    static
    {
        // Two-digit years read by defaultFormat, and by every instance that copies this start,
        // fall in the 100 years from 1980: '80' is 1980 and '79' is 2079.
        defaultFormat.set2DigitYearStart(new GregorianCalendar(1980, Calendar.JANUARY, 1).getTime());

        // A style's position here is its index into datePatterns and timePatterns, and its row or
        // column in dateTimePatterns (dateIndex * 4 + timeIndex). styleIndex maps a DateFormat
        // constant back to that position.
        STYLES = new int[]
        { DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL };
    }

    /**
     * Tokens of the text being parsed, built once per parseDate call and copied for each
     * candidate. matchCandidates reads this field and the three below instead of taking
     * parameters.
     */
    private ParseFieldArray parsedFields = null;

    /**
     * The caller's ParseData. matchCandidates writes into it only when a candidate resolves to a
     * date.
     */
    private ParseData parseData = null;

    /**
     * Either the static parseFieldArrays or the cache's list, held by reference. A later
     * initPatterns builds new Vectors, so a list already chosen does not change under a running
     * parse.
     */
    private Vector candidates = null;

    /**
     * Number of characters cut from the front of the text before tokenizing. It is added back to
     * the end index so the reported index refers to the caller's text.
     */
    private int offset = -1;

    /*
     * The last formatter locale for the patterns.
     */
    private static Locale cachedLocale = null;

    /*
     * The date pattern strings of the default locale for each style defined above.
     */
    private static Vector datePatterns = new Vector();

    /*
     * The time pattern strings of the default locale for each style defined above.
     */
    private static Vector timePatterns = new Vector();

    /*
     * The dateTime pattern strings of the default locale for each combination of style defined above.
     */
    private static Vector dateTimePatterns = new Vector();

    /*
     * The list of all candidate patterns. The date patterns are added first, followed by time, then the date-time
     * patterns and lastly further combinations of date and time (see private method initPatterns).
     */
    private static Vector allPatterns = new Vector();

    /**
     * Tokenized allPatterns, sorted from most fields to fewest. This is the default candidate list
     * for parseDate.
     */
    private static Vector parseFieldArrays = new Vector();

    /**
     * False when the default locale's date-time pattern puts the hour before the year. It decides
     * which order of date and time is tried first in combined patterns.
     */
    private static boolean dateFirst = true;

    public static boolean isDateFirst()
    {
        return dateFirst;
    }

    // Initialize the allPatterns Vector
    static
    {
        // Placed after every static list declaration. Initializers run in text order, so an
        // earlier call would have its results overwritten by those declarations' own initializers.
        initPatterns();
    }

    /*
     * Rebuilds all pattern lists for the default locale: the date, time and date-time patterns of each style (with
     * 12-hour clocks turned into 24-hour clocks where there is no am/pm marker), and the parsed candidates, sorted by
     * field count and pattern length.
     */
    private static synchronized void initPatterns()
    {
        // Other code compares Locale.getDefault() to this with !=, a reference test. The lists are
        // therefore rebuilt whenever the default Locale object is replaced.
        cachedLocale = Locale.getDefault();

        // New Vectors rather than cleared ones, so a candidate list an instance already holds
        // stays intact while it is replaced here.
        datePatterns = new Vector();
        timePatterns = new Vector();
        ExtSimpleDateFormat.dateTimePatterns = new Vector();
        allPatterns = new Vector();
        parseFieldArrays = new Vector();

        dateFirst = true;

        // Initialize all date and time pattern strings

        for (int i = 0; i < STYLES.length; i++)
        {
            final int ii = STYLES[i];

            SimpleDateFormat dtf = (SimpleDateFormat) DateFormat.getDateInstance(ii);
            // Patterns stored in datePatterns, timePatterns and dateTimePatterns go through
            // toTwentyFourHourPattern and serve getDateFormat and its siblings. The parse
            // candidates built further down use the unconverted patterns.
            String pattern = toTwentyFourHourPattern((SimpleDateFormat) dtf);

            datePatterns.add(pattern);

            dtf = (SimpleDateFormat) DateFormat.getTimeInstance(ii);
            pattern = toTwentyFourHourPattern((SimpleDateFormat) dtf);

            timePatterns.add(pattern);
        }

        // Note: Assume there are only 4 styles (see STYLES declaration)

        // Initialize all date-time pattern strings

        for (int i = 0; i < STYLES.length; i++)
        {
            final int ii = STYLES[i];

            for (int j = 0; j < STYLES.length; j++)
            {
                final int jj = STYLES[j];
                // Date style in the outer loop and time style in the inner one, so date style i
                // with time style j sits at i * 4 + j, as getDateTimeFormat expects.
                SimpleDateFormat dtf = (SimpleDateFormat) DateFormat.getDateTimeInstance(ii, jj);
                String pattern = toTwentyFourHourPattern((SimpleDateFormat) dtf);

                dateTimePatterns.add(pattern);
            }
        }

        // With no arguments getDateTimeInstance uses the DEFAULT style (MEDIUM). Its field order
        // decides dateFirst.
        StringBuffer dpat = new StringBuffer(((SimpleDateFormat) DateFormat.getDateTimeInstance()).toPattern());

        ParseFieldArray fdt = new ParseFieldArray();
        fdt.tokenizePattern(dpat);
        fdt.normalizeFields();

        dateFirst = true;
        // normalizeFields turns any year run into 'yy' and any h or H run into 'H', so these
        // lookups work for every width. Example: 'HH:mm dd.MM.yyyy' has the hour first and sets
        // dateFirst to false.
        int ix = fdt.indexOfLetterField("yy");
        int ixi = fdt.indexOfLetterField("H");
        if ((ix >= 0) && (ixi >= 0) && (ixi < ix))
        {
            dateFirst = false;
        }

        // The first patterns in the list of all patterns are for DATE ONLY
        // formatters, followed by the TIME ONLY formatters

        int sizeOfDatePatterns = 0;
        // These counts mark where each group starts in allPatterns: dates at 0, times at
        // sizeOfDatePatterns, then the date-time and combined patterns.
        int sizeOfTimePatterns = 0;

        for (int i = 0; i < STYLES.length; i++)
        {
            // Trimmed only. Unlike datePatterns, these keep 'h' and 'a' as the locale writes them.
            StringBuffer pattern = new StringBuffer(((SimpleDateFormat) DateFormat.getDateInstance(STYLES[i]))
                    .toPattern().trim());

            allPatterns.add(pattern);

            ++sizeOfDatePatterns;
        }

        // Adds one date-only form when the default locale's string starts with 'en', matching text
        // like '5 May 24'. This raises sizeOfDatePatterns from 4 to 5.
        if (Locale.getDefault().toString().indexOf("en") == 0)
        {
            StringBuffer shortEnglishDate = new StringBuffer("d MMM yy");
            allPatterns.add(shortEnglishDate);
            ++sizeOfDatePatterns;
        }

        for (int i = 0; i < STYLES.length; i++)
        {
            StringBuffer pattern = new StringBuffer(((SimpleDateFormat) DateFormat.getTimeInstance(STYLES[i]))
                    .toPattern().trim());
            allPatterns.add(pattern);

            ++sizeOfTimePatterns;
        }

        for (int i = 0; i < STYLES.length; i++)
        {
            for (int j = 0; j < STYLES.length; j++)
            {
                StringBuffer pattern = new StringBuffer(((SimpleDateFormat) DateFormat.getDateTimeInstance(STYLES[i], STYLES[j]))
                        .toPattern().trim());
                allPatterns.add(pattern);
            }
        }

        // allPatterns now contains the date patterns in locations 0
        // .. n-1, followed by the time patterns in locations n .. m-1,
        // followed by the date-time patterns in locations m .. *end*

        // Combine the date patterns beyond the style patterns with every
        // time pattern, in the order of the locale.

        for (int i = 4; i < sizeOfDatePatterns; i++)
        {
            // Runs only when the English form exists, since i starts past the four style patterns.
            // That form is joined with each of the four time patterns in the locale's order,
            // adding 4 patterns.
            for (int j = sizeOfDatePatterns; j < (sizeOfDatePatterns + sizeOfTimePatterns); j++)
            {
                if ((i >= 4) || (j >= sizeOfDatePatterns + 4))
                {
                    StringBuffer newPattern = new StringBuffer();

                    if (dateFirst)
                    {

                        newPattern.append(allPatterns.elementAt(i));
                        newPattern.append(" ");
                        newPattern.append(allPatterns.elementAt(j));
                    }
                    else
                    {
                        newPattern.append(allPatterns.elementAt(j));
                        newPattern.append(" ");
                        newPattern.append(allPatterns.elementAt(i));
                    }

                    allPatterns.add(newPattern);
                }
            }
        }

        // Combine every date pattern with every time pattern in the
        // reverse of the locale's order
        for (int i = 0; i < sizeOfDatePatterns; i++)
        {
            // Joins every date pattern with every time pattern in the order opposite to the
            // locale's. That adds 16 patterns, or 20 with the English form, for 40 or 49 in all.
            for (int j = sizeOfDatePatterns; j < (sizeOfDatePatterns + sizeOfTimePatterns); j++)
            {
                StringBuffer newPattern = new StringBuffer();

                if (!dateFirst)
                {

                    newPattern.append(allPatterns.elementAt(i));
                    newPattern.append(" ");
                    newPattern.append(allPatterns.elementAt(j));
                }
                else
                {
                    newPattern.append(allPatterns.elementAt(j));
                    newPattern.append(" ");
                    newPattern.append(allPatterns.elementAt(i));
                }

                allPatterns.add(newPattern);
            }

        }

        // Each pattern becomes a ParseFieldArray of pattern letters, quoted literals and
        // delimiters. normalizeFields then reduces letter runs to canonical forms.
        for (int i = 0; i < allPatterns.size(); i++)
        {
            StringBuffer buf = (StringBuffer) allPatterns.elementAt(i);
            ParseFieldArray parseFieldArray = new ParseFieldArray();
            parseFieldArray.tokenizePattern(buf);
            parseFieldArray.normalizeFields();

            parseFieldArrays.add(parseFieldArray);
        }

        // Select longer date first, if dates are equal, select longer string

        for (int i = 0; i < parseFieldArrays.size() - 1; i++)
        {
            for (int j = i + 1; j < parseFieldArrays.size(); j++)
            {
                ParseFieldArray i0 = (ParseFieldArray) parseFieldArrays.elementAt(i);
                ParseFieldArray i1 = (ParseFieldArray) parseFieldArrays.elementAt(j);

                // Exchange sort, descending: more fields first, and for equal counts the longer
                // pattern text first. matchCandidates takes the first candidate that resolves, so
                // fuller patterns such as date plus time are tried before their date-only parts.
                if ((i1.size() > i0.size()) || ((i1.size() == i0.size()) && (i1.source.length() > i0.source.length())))
                {
                    parseFieldArrays.setElementAt(i0, j);
                    parseFieldArrays.setElementAt(i1, i);
                }

            }
        }

        return;
    }

    /**
     * Enhanced date parsing.
     * 
     * Parses a date out of any type of date/time string
     * 
     * @param text the string to parse
     * @param parseData the position to begin parsing at and the object that receives the parse result.
     * @return date
     */
    public Date parseDate(String text, ParseData parseData)
    {
        // Stores the caller's ParseData for matchCandidates and marks its status unknown. When
        // nothing matches, the caller gets only this status and its index is left unchanged.
        this.parseData = parseData;
        this.parseData.setParseStatus(0); // unknown
        offset = this.parseData.getIndex();
        if (offset < 0) // should not happen.
        {
            offset = 0;
        }
        // Parsing works on the text after the start index. Every position found later is relative
        // to this cut copy until matchCandidates adds offset back.
        StringBuffer inBuf = new StringBuffer(text);
        inBuf.delete(0, offset);

        // useCache selects variants of this formatter's own pattern. Otherwise the shared
        // default-locale list is used, rebuilt first if the default Locale object changed.
        if (useCache)
        {
            candidates = patternCache.getCandidates(this.toPattern());
        }
        else
        {
            if (cachedLocale != Locale.getDefault())
            {
                initPatterns();

            }

            candidates = parseFieldArrays;
        }
        // Wraps the quoted literal words of every candidate in '^' markers inside inBuf, so
        // tokenizeText keeps each as one literal token. Without this, a literal like ' de ' would
        // become a plain word token that matchFields cannot pair with a literal. A word wrapped
        // for one candidate stays a literal for every candidate tried.
        for (int i = 0; i < candidates.size(); i++)
        {
            ParseFieldArray candidate = (ParseFieldArray) candidates.elementAt(i);
            int startPos = 0;
            for (int j = 0; j < candidate.size(); j++)
            {
                ParseField cf = (ParseField) candidate.getField(j);

                if (cf.getType() == 2) // process all Literals
                {
                    String patternLiteral = cf.getText();
                    // Skips empty literals and a bare single letter such as 'T', which stays a
                    // word token; matchFields lets a one-letter word stand in for a literal.
                    // Spaces that tokenizePattern kept around a literal count toward its length.
                    if ((patternLiteral.length() > 0) && ((patternLiteral.length() > 1) || !Character.isLetter(patternLiteral.charAt(0))))
                    {
                        String s = new String(inBuf);
                        // Searches from startPos, so one candidate's literals are found in its own
                        // order. A literal not present in the text is skipped.
                        int pl = s.indexOf(patternLiteral, startPos);
                        if (pl >= 0) // skip em if not found
                        {
                            // prev and next both become true when this occurrence is already
                            // enclosed by markers, with only spaces between, from an earlier
                            // candidate. It is not wrapped twice.
                            boolean prev = false;
                            for (int k = pl - 1; k >= 0; k--)
                            {
                                if (s.charAt(k) == '^')
                                {
                                    prev = true;
                                    break;
                                }
                                else if (!Character.isSpaceChar(s.charAt(k)))
                                {
                                    break;
                                }
                            }

                            boolean next = false;
                            for (int k = pl + patternLiteral.length(); k < s.length(); k++)
                            {
                                if (s.charAt(k) == '^')
                                {
                                    next = true;
                                    break;
                                }
                                else if (!Character.isSpaceChar(s.charAt(k)))
                                {
                                    break;
                                }
                            }

                            if (!(prev && next))
                            {
                                // Example: the pattern literal ' de ' in '5 de mayo' gives '5^ de
                                // ^mayo'. tokenizeText then yields 5, the literal and mayo, with
                                // indexes 0, 1 and 5 in the unmarked text.
                                inBuf.replace(pl, pl + patternLiteral.length(), "^" + patternLiteral + "^");
                            }
                            // The next search for this candidate starts just after where this
                            // literal was found, so it cannot match text before it.
                            startPos = pl + 1;
                        }
                    }
                }
            }
        }

        // Literal tokens carry the spaces kept inside their markers until trimFields removes them.
        // Trimmed, they can equal the trimmed candidate literals in matchFields.
        parsedFields = new ParseFieldArray();
        parsedFields.tokenizeText(inBuf);
        parsedFields.trimFields();

        Date date = null;
        date = matchCandidates();
        if (date == null) // Retry with a word joined to a following '.' (ie the "p." of 9:20 p.m.)
        {
            boolean isPartialHours = false;
            // Joins only the first word followed directly by a '.' delimiter. '9:20 p.m.'
            // tokenizes as 9, :, 20, p, ., m, . and becomes 9, :, 20, p., m, . before the second
            // attempt.
            for (int i = 0; i < parsedFields.size() - 1; i++)
            {
                ParseField parsedField = parsedFields.getField(i);
                if (parsedField.getType() == 4)
                {
                    parsedField = parsedFields.getField(i + 1);
                    if (parsedField.getType() == 3)
                    {
                        if (parsedField.getText().equals("."))
                        {
                            parsedField = parsedFields.getField(i);
                            parsedField.setText(parsedField.getText() + ".");
                            parsedFields.removeField(i + 1);
                            isPartialHours = true;
                            break;
                        }
                    }
                }
            }
            // The second attempt runs only when the tokens changed; otherwise the first result,
            // null, is returned.
            if (isPartialHours)
            {
                date = matchCandidates();
            }
        }

        return date;

    }

    /**
     * Match each parsedField to supplied pattern
     * 
     * @return matched Date or null if no match.
     */
    private Date matchCandidates()
    {
        // Tries candidates in list order and stops at the first that both matches and resolves.
        // Each try works on fresh copies, so a failed candidate leaves no patterns, inserted
        // fields or ParseData changes behind.
        ParseFieldArray inPfa = null;
        ParseData pd = null;
        Date date = null;
        for (int i = 0; i < candidates.size(); i++)
        {
            ParseFieldArray fa = (ParseFieldArray) candidates.elementAt(i);
            // matchFields writes patterns into the text tokens and may remove or retype them, so
            // every candidate starts from an untouched copy of parsedFields.
            ParseFieldArray inPfaCopy = parsedFields.copyArray();
            if (inPfaCopy.matchFields(this, fa))
            {
                ParseData pd1 = new ParseData();
                // Resolving writes status and dates into pd1; the caller's ParseData is touched
                // only after a candidate wins.
                pd1.copyFrom(this.parseData);
                Date date1 = inPfaCopy.resolveDate(this, pd1);
                if (date1 != null)
                {
                    date = date1;
                    inPfa = inPfaCopy;
                    pd = pd1;
                    break;
                }
            }
        }
        if ((date == null) || (inPfa == null))
        {
            date = null;
        }
        else
        {
            // findEndIndex gives the unmarked position where the matched tokens end, relative to
            // the cut text. Adding offset makes it a position in the caller's text: a start index
            // of 5 and an end at 10 give 15.
            int endIndex = inPfa.findEndIndex();
            pd.setIndex(endIndex + offset);
            // The returned date is read from pd after its index is set, not taken from date1.
            date = pd.getSelectedDate(); // so index is ok
            parseData.copyFrom(pd);

        }
        return date;
    }

    /**
     * Converts a SimpleDateFormat from its default pattern into a one that uses a 24-hour clock if it includes that
     * feature.
     * 
     * @param inFormatter the SimpleDateFormat to convert
     * @return the converted pattern, or the original pattern if it contains an unquoted 'a'.
     */
    public static String toTwentyFourHourPattern(SimpleDateFormat inFormatter)
    {
        // Scans the pattern outside quotes, noting each 'h', and gives up at the first unquoted
        // 'a'. With no am/pm marker every noted 'h' becomes 'H', so 'h:mm' turns into 'H:mm',
        // while 'h:mm a' is returned unchanged.
        String originalPattern = inFormatter.toPattern();
        StringBuffer patternBuffer = new StringBuffer(originalPattern);

        ScalarArrayList hoursIndex = new ScalarArrayList();
        boolean alreadyFound = false;
        boolean inQuote = false;

        for (int i = 0; i < patternBuffer.length() && !alreadyFound; i++)
        {
            char letter = patternBuffer.charAt(i);
            if (!inQuote)
            {
                if (letter == 'h')
                {
                    hoursIndex.addLong(i);
                }
                else if (letter == 'a')
                {
                    // An am/pm marker means the 12-hour hour is meant, so scanning stops and
                    // nothing is changed.
                    alreadyFound = true;
                }
                else if (letter == '\'')
                {
                    // Quoted text is skipped. A doubled quote closes and reopens quoting at once,
                    // so it needs no special case.
                    inQuote = true;
                }
            }
            else
            {
                if ((inQuote == true) && (letter == '\''))
                {
                    inQuote = false;
                }
            }

        }

        // If there were no 'a', replace all the 'h' collected with 'H'
        if (!alreadyFound)
        {
            for (int j = 0; j < hoursIndex.size(); j++)
            {
                patternBuffer.setCharAt((int) (hoursIndex.getLong(j)), 'H');
            }
        }

        return new String(patternBuffer);
    }

    /**
     * Return whether the character is in the set [a-zA-Z].
     * 
     * @param c the character to check
     * @return whether the character is in the set [a-zA-Z].
     */
    public static boolean isAsciiLetter(char c)
    {
        // SimpleDateFormat treats only A-Z and a-z as pattern letters. tokenizePattern therefore
        // uses this instead of Character.isLetter, which also accepts letters of other scripts.
        return (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')));
    }

    /**
     * Tests if a particular String matches the passed-in pattern.
     * 
     * @param pattern the pattern to match
     * @param input the String you're trying to match.
     * @return true if it's a match, false otherwise.
     */
    private boolean matchesPattern(String pattern, String input)
    {
        // True when parseWithPattern yields a date. matchFields uses it to test one token against
        // one pattern letter, e.g. '14' against 'H' or 'AD' against 'G'.
        return (parseWithPattern(pattern, input) != null);
    }

    /**
     * Tries to extract a Date from the String passed in, using the pattern passed in.
     * 
     * @param pattern the pattern to use for formatting.
     * @param dateString the String to format to Date.
     * @return a Date if it matched or <tt>null</tt> otherwise.
     */
    private Date parseWithPattern(String pattern, String dateString)
    {
        // Parses with strictParser, forced non-lenient on every call. Here '13' fails against 'M',
        // although a lenient parse would roll it into the next year.
        Date date = null;

        strictParser.setLenient(false);

        try
        {
            // An invalid pattern throws from applyPattern, and text that does not parse from its
            // start throws from parse; both are caught and give null. parse(String) may leave
            // trailing text unread.
            strictParser.applyPattern(pattern);
            date = strictParser.parse(dateString);
        }
        catch (Exception e)
        {

            date = null;
        }

        return date;
    }

    /*
     * Convenience Functions
     */

    /*
     * Verifies and identifies the index of the style passed in.
     * 
     * 
     * @param style a SimpleDateFormat style from the STYLES list
     * 
     * @return the index of the style in STYLES, throws an internal error otherwise
     */
    private static int styleIndex(int style)
    {
        // Linear search of STYLES. A constant that is not one of the four styles reaches
        // Verify.check(false, ...); if that call returns, index 0 (SHORT) is used.
        for (int i = 0; i < STYLES.length; i++)
        {
            if (STYLES[i] == style)
            {
                return i;
            }

        }

        Verify.check(false, "Can't find style for output format");

        return 0;
    }

    /**
     * Returns a DateFormat for a date that is equivalent to the one in the DateFormat.getDateFormat(int) method.
     * 
     * @param style a SimpleDateFormat style from the STYLES list
     * @return a DateFormat using the pattern style for the current defaultLocale
     */
    public static DateFormat getDateFormat(int style)
    {
        // if locale is changed, reinitialize all the formats
        if (cachedLocale != Locale.getDefault())
        {
            // Rebuilds the static lists when the default Locale object has changed, so the pattern
            // comes from the current default locale.
            initPatterns();
        }

        String pattern = (String) datePatterns.get(styleIndex(style));

        // A new SimpleDateFormat on each call, from the stored pattern. In that pattern any 'h'
        // has become 'H' when the locale pattern had no am/pm marker.
        DateFormat fmtr = new SimpleDateFormat(pattern);

        return fmtr;
    }

    /**
     * Returns a DateFormat for a time that is equivalent to the one in the DateFormat.getTimeFormat(int) method.
     * 
     * @param style a SimpleDateFormat style from the STYLE list
     * @return a DateFormat using the pattern style for the current defaultLocale
     */
    public static DateFormat getTimeFormat(int style)
    {
        if (cachedLocale != Locale.getDefault())
        {
            initPatterns();
        }

        String pattern = (String) timePatterns.get(styleIndex(style));

        DateFormat fmtr = new SimpleDateFormat(pattern);

        return fmtr;
    }

    /**
     * Returns a DateFormat for a date-time that is equivalent to the one in the DateFormat.getDateTimeFormat(int, int)
     * method.
     * 
     * @param dateStyle a SimpleDateFormat style from the STYLE list to use for the date
     * @param timeStyle a SimpleDateFormat style from the STYLE list to use for the time
     * @return a DateFormat using the pattern style for the current defaultLocale
     */
    public static DateFormat getDateTimeFormat(int dateStyle, int timeStyle)
    {
        if (cachedLocale != Locale.getDefault())
        {
            initPatterns();
        }

        int dateIndex = styleIndex(dateStyle);
        int timeIndex = styleIndex(timeStyle);

        // Row-major index into the 16 date-time patterns: MEDIUM date (1) with SHORT time (0)
        // gives 1 * 4 + 0 = 4.
        final int offset = dateIndex * 4 + timeIndex;
        final String pattern = (String) ExtSimpleDateFormat.dateTimePatterns.get(offset);

        DateFormat fmtr = new SimpleDateFormat(pattern);

        return fmtr;
    }

    /**
     * Returns default (SHORT) DateFormat for both the date and time values if no others specified
     * 
     * @return the default date-time SimpleDateFormat for the default Locale in the dateTimePatterns array
     */
    public static DateFormat getDefaultDateTimeFormat()
    {
        // SHORT is index 0 in STYLES, so this reads dateTimePatterns entry 0.
        return ExtSimpleDateFormat.getDateTimeFormat(DateFormat.SHORT, DateFormat.SHORT);
    }

    /**
     * Determines whether the <i>String</i> <b>dateStr</b> can be parsed strictly with the pattern <b>patternStr</b> by
     * <b>formatter</b>.
     * 
     * @param formatter the <tt>ExtSimpleDateFormat</tt> instance to test with
     * @param patternStr the pattern to apply
     * @param dateStr the <tt>String</tt> to parse
     * @return whether <b>dateStr</b> matches <b>patternStr</b>.
     */
    public static boolean matchesWith(ExtSimpleDateFormat formatter, String patternStr, String dateStr)
    {
        // Static entry point used by the nested ParseFieldArray, which holds no formatter of its
        // own and is handed one.
        return formatter.matchesPattern(patternStr, dateStr);
    }

    /**
     * Attempts to parses <b>dateStr</b> with <b>patternStr</b> using the String <b>patternStr</b> as a pattern in
     * <b>formatter</b>.
     * 
     * @param formatter the <tt>ExtSimpleDateFormat</tt> instance to test against.
     * @param patternStr the <tt>String</tt> pattern to match
     * @param dateStr the <tt>String</tt> to format
     * @return the parsed <tt>Date</tt>, or <tt>null</tt> if <b>dateStr</b> does not match <b>patternStr</b>
     */
    public static Date parseWith(ExtSimpleDateFormat formatter, String patternStr, String dateStr)
    {
        // Returns null instead of throwing when dateStr does not match or patternStr is invalid.
        return formatter.parseWithPattern(patternStr, dateStr);
    }

    /**
     * @return the STYLES
     */
    public static int[] getStyles()
    {
        // Returns the array every style lookup uses, not a copy. Writing into it changes how
        // styles map to stored patterns.
        return STYLES;
    }

    /**
     * 
     * Caches the candidate field arrays built from a custom pattern; they are rebuilt when the pattern changes.
     * 
     */
    static class CustomPatternCache
    {

        /**
         * The pattern the cached lists were built from; null until the first call.
         */
        private String pattern = null;

        /**
         * Sorted candidate field arrays handed out to parseDate.
         */
        private Vector parsedVariants = null;

        /**
         * Variant pattern texts before tokenizing, rebuilt together with parsedVariants.
         */
        private Vector patternVariants = null;

        public CustomPatternCache()
        {
        }

        /*
         * Parse the pattern and builds the patternVeriants vector , rebuild if needed.
         */
        public Vector getCandidates(String pattern)
        {
            // Rebuilds only for a different pattern string. An unchanged pattern returns the same
            // Vector as before.
            if ((this.pattern == null) || !this.pattern.equals(pattern))
            {
                parsedVariants = new Vector();
                this.pattern = pattern;
                // Bit 2 marks a year field and bit 1 an hour field. A pattern with only one of
                // them gets variants completed with the locale's time or date patterns; a pattern
                // with both or neither is used alone.
                int hasLetterPatterns = 0;
                StringBuffer patternBuffer = new StringBuffer(this.pattern);
                ParseFieldArray fieldArray = new ParseFieldArray();
                fieldArray.tokenizePattern(patternBuffer);
                fieldArray.normalizeFields();
                int ix = fieldArray.indexOfLetterField("yy");
                if (ix >= 0)
                {
                    hasLetterPatterns = hasLetterPatterns | 2;
                }
                ix = fieldArray.indexOfLetterField("H");
                if (ix >= 0)
                {
                    hasLetterPatterns = hasLetterPatterns | 1;
                }

                patternVariants = new Vector();
                // The applied pattern itself is always the first variant before sorting.
                patternVariants.add(new StringBuffer(this.pattern));

                // Hour but no year: the pattern is treated as a time and joined with each of the
                // four date styles. They are joined first in the locale order given by
                // isDateFirst, then in the opposite order, for 9 variants. 'HH:mm' in a date-first
                // locale first gets date patterns placed in front of it.
                if (hasLetterPatterns == 1)
                {

                    for (int i = 0; i < getStyles().length; i++)
                    {
                        final int ii = getStyles()[i];

                        SimpleDateFormat dtf = (SimpleDateFormat) DateFormat.getDateInstance(ii);
                        String pttrn = dtf.toPattern().trim();

                        StringBuffer patternVriant = new StringBuffer(this.pattern);
                        if (isDateFirst())
                        {
                            patternVriant.insert(0, pttrn + " ");
                        }
                        else
                        {
                            patternVriant.append(" " + pttrn);
                        }
                        patternVariants.add(patternVriant);
                    }
                    for (int i = 0; i < getStyles().length; i++)
                    {
                        final int ii = getStyles()[i];

                        SimpleDateFormat dtf = (SimpleDateFormat) DateFormat.getDateInstance(ii);
                        String pttrn = dtf.toPattern().trim();

                        StringBuffer patternVriant = new StringBuffer(this.pattern);
                        if (!isDateFirst())
                        {
                            patternVriant.insert(0, pttrn + " ");
                        }
                        else
                        {
                            patternVriant.append(" " + pttrn);
                        }
                        patternVariants.add(patternVriant);
                    }

                }

                // Year but no hour: the pattern is treated as a date and joined with each of the
                // four time styles. Locale order comes first, then the opposite order, for 9
                // variants.
                if (hasLetterPatterns == 2)
                {

                    for (int i = 0; i < getStyles().length; i++)
                    {
                        final int ii = getStyles()[i];

                        SimpleDateFormat dtf = (SimpleDateFormat) DateFormat.getTimeInstance(ii);
                        String pttrn = dtf.toPattern().trim();

                        StringBuffer patternVriant = new StringBuffer(this.pattern);
                        if (!isDateFirst())
                        {
                            patternVriant.insert(0, pttrn + " ");
                        }
                        else
                        {
                            patternVriant.append(" " + pttrn);
                        }
                        patternVariants.add(patternVriant);
                    }
                    for (int i = 0; i < getStyles().length; i++)
                    {
                        final int ii = getStyles()[i];

                        SimpleDateFormat dtf = (SimpleDateFormat) DateFormat.getTimeInstance(ii);
                        String pttrn = dtf.toPattern().trim();

                        StringBuffer patternVriant = new StringBuffer(this.pattern);
                        if (isDateFirst())
                        {
                            patternVriant.insert(0, pttrn + " ");
                        }
                        else
                        {
                            patternVriant.append(" " + pttrn);
                        }
                        patternVariants.add(patternVriant);
                    }

                }

                // Tokenized and normalized the same way as the static candidates.
                for (int i = 0; i < patternVariants.size(); i++)
                {
                    StringBuffer patternVriant = (StringBuffer) patternVariants.elementAt(i);
                    ParseFieldArray parseFieldArray = new ParseFieldArray();
                    parseFieldArray.tokenizePattern(patternVriant);
                    parseFieldArray.normalizeFields();

                    parsedVariants.add(parseFieldArray);
                }

                // Select longer date first, if dates are equal, select longer string

                for (int i = 0; i < parsedVariants.size() - 1; i++)
                {
                    for (int j = i + 1; j < parsedVariants.size(); j++)
                    {
                        ParseFieldArray i0 = (ParseFieldArray) parsedVariants.elementAt(i);
                        ParseFieldArray i1 = (ParseFieldArray) parsedVariants.elementAt(j);

                        // Same descending order as the static list, so the fullest variant that
                        // resolves wins in matchCandidates.
                        if ((i1.size() > i0.size()) || ((i1.size() == i0.size()) && (i1.source.length() > i0.source.length())))
                        {
                            parsedVariants.setElementAt(i0, j);
                            parsedVariants.setElementAt(i1, i);
                        }

                    }
                }
            }
            return parsedVariants;

        }
    }

    /**
     * One token, from either a pattern (letters, quoted literal, delimiter) or parsed text (word,
     * digits, literal, delimiter). matchFields gives text tokens a pattern, and savedPattern keeps
     * the pattern from the best matching attempt.
     */
    static class ParseField
    {

        // 1 pattern letters, 2 quoted literal, 3 delimiter, 4 word of letters, 5 run of digits
        public int type = 0;

        /**
         * The token's characters. For pattern letters, normalizeFields replaces a run with its
         * canonical form, such as 'MMM' or 'yy'.
         */
        public StringBuffer text = null;

        /**
         * Set by normalizeFields: 4 for letter-valued fields (z, a, E, MMM), 5 for numeric ones.
         * It is copied with the field.
         */
        public int position = 0;

        /**
         * For text tokens, the start position in the unmarked text, counted from the parse start.
         * Tokens from tokenizePattern keep -1.
         */
        public int index = -1;

        /**
         * The pattern letters (or, for literals, the literal text) this text token was matched to.
         * Null means unmatched, which ends the matched prefix for findEndIndex, buildPatternString
         * and resolveDate.
         */
        public String pattern = null;

        /**
         * Snapshot of pattern, taken by applyPatterns at the best attempt and written back by
         * restorePatterns.
         */
        public String savedPattern = null;

        /**
         * Constructor for ParseField.
         * 
         * @param type the field type
         * @param initialChar the first character of the text
         */
        public ParseField(int type, char initialChar)
        {
            this.type = type;
            text = new StringBuffer();
            text.append(initialChar);
        }

        public ParseField(int type)
        {
            this.type = type;
            text = new StringBuffer("");
        }

        public void appendChar(char c)
        {
            text.append(c);
        }

        /**
         * Returns the type.
         * 
         * @return int
         */
        public int getType()
        {
            return type;
        }

        /**
         * Decided by the first character of the matched pattern, not of the text; a null pattern
         * gives false.
         */
        public boolean hasDatePattern()
        {
            return ((pattern != null) && (startsWithChar('y') || startsWithChar('M') || startsWithChar('d')
                    || startsWithChar('E') || startsWithChar('w')));
        }

        /**
         * Same test against the time letters; a null pattern gives false.
         */
        public boolean hasTimePattern()
        {
            return ((pattern != null) && (startsWithChar('H') || startsWithChar('h') || startsWithChar('m')
                    || startsWithChar('s') || startsWithChar('a') || startsWithChar('z')));
        }

        /**
         * Makes a deep copy of this field.
         * 
         * @return ParseField
         */
        public ParseField copyField()
        {
            // Copies text into a new buffer, so changes made on the copy, such as turning 'a' into
            // 'am', do not reach the original token.
            ParseField copy = new ParseField(this.type);
            if (this.text != null)
            {
                copy.text = new StringBuffer(this.text.toString());
            }
            copy.position = this.position;
            if (this.pattern != null)
            {
                copy.pattern = new String(this.pattern);
            }
            if (this.savedPattern != null)
            {
                copy.savedPattern = new String(this.savedPattern);
            }
            copy.index = this.index;
            return (copy);
        }

        /**
         * Quoted literals and delimiters. In text these include marker-wrapped words and
         * one-letter words retyped by matchFields or alignFields.
         */
        public boolean isLiteral()
        {
            return (this.type == 2) || (this.type == 3);
        }

        /**
         * Word and digit tokens of parsed text, the only tokens a pattern letter can be matched
         * to.
         */
        public boolean isFieldType()
        {
            return (this.type == 4) || (this.type == 5);
        }

        /**
         * Sets the type.
         * 
         * @param type The type to set
         */
        public void setType(int type)
        {
            this.type = type;
        }

        /**
         * Sets the position.
         * 
         * @param position The position to set
         */
        public void setPosition(int position)
        {
            this.position = position;
        }

        /**
         * Returns the first character.
         * 
         * @return char
         */
        public char firstChar()
        {
            // Returns the character 0 for empty text, which matches no case in normalizeFields.
            char c = 0;
            if (text.length() > 0)
            {
                c = text.charAt(0);
            }
            return c;
        }

        public boolean startsWithChar(char c)
        {
            // Tests the matched pattern, not the text; false when no pattern is set.
            boolean val = false;
            if (pattern != null && pattern.length() > 0)
            {
                val = (pattern.charAt(0) == c);
            }
            return val;
        }

        /**
         * Returns the text.
         * 
         * @return String
         */
        public String getText()
        {
            return new String(this.text);
        }

        /**
         * Sets the text.
         * 
         * @param text String
         */
        public void setText(String text)
        {
            // Replaces the buffer instead of editing it, so a copy made earlier keeps its own
            // text.
            this.text = new StringBuffer(text);
        }

        public String getPattern()
        {
            return (this.pattern);
        }

        public void setPattern(String pattern)
        {
            this.pattern = pattern;
        }

        public void savePattern()
        {
            this.savedPattern = this.pattern;
        }

        public void restorePattern()
        {
            this.pattern = this.savedPattern;
        }

        /**
         * Returns the index.
         * 
         * @return int
         */
        public int getIndex()
        {
            return index;
        }

        /**
         * Sets the index.
         * 
         * @param index The index to set
         */
        public void setIndex(int index)
        {
            this.index = index;
        }
    }

    /**
     * Ordered tokens of either a pattern or parsed text, with the operations matchFields,
     * alignFields and resolveDate use on them. The same class serves both sides, told apart by
     * token types.
     */
    static class ParseFieldArray
    {
        /**
         * The text the tokens came from; the candidate sort compares its length.
         */
        public String source = null;

        public Vector fields = new Vector();

        /**
         * Set by tokenizeText to the text length without '^' markers. It is reported as the end
         * index when every token matched.
         */
        public int endPosition = -1;

        public ParseFieldArray()
        {
        }

        public int size()
        {
            return fields.size();
        }

        /**
         * Out-of-range indexes return null instead of throwing. matchFields relies on this to
         * detect that one side is used up.
         */
        public ParseField getField(int index)
        {
            ParseField parseField = null;

            if ((index >= 0) && (index < fields.size()))
            {
                parseField = (ParseField) fields.elementAt(index);
            }

            return parseField;
        }

        public void removeField(int index)
        {
            if ((index >= 0) && (index < fields.size()))
            {
                fields.remove(index);
            }
        }

        /**
         * Appends at or past the end; negative indexes are ignored.
         */
        public void insertField(int index, ParseField field)
        {
            if (index >= this.size())
            {
                fields.add(field);
            }
            else
            {
                if (index >= 0)
                {
                    fields.insertElementAt(field, index);
                }
            }
        }

        /**
         * Returns the index of the token at that position, endPosition one past the last token, or
         * -1 for a negative position.
         */
        public int getIndexAt(int index)
        {
            int fieldIndex = -1;
            if (index >= 0)
            {
                if (index < size())
                {
                    fieldIndex = getField(index).getIndex();
                }
                else
                {
                    fieldIndex = endPosition;
                }
            }
            return fieldIndex;
        }

        /**
         * Walks the tokens until the first one without a pattern and returns its start index, or
         * endPosition when all matched. With 12 / 05 / 2024 matched and a following 'extra'
         * unmatched, it returns where 'extra' starts. An empty list returns endPosition.
         */
        public int findEndIndex()
        {
            int index = 0;
            for (int i = 0; i <= size(); i++)
            {
                index = getIndexAt(i);
                ParseField field = getField(i);
                if ((field == null) || (field.getPattern() == null))
                {
                    break;
                }
            }
            return index;
        }

        /**
         * Deep copy: every ParseField is duplicated, so patterns and text set on the copy stay
         * there.
         */
        public ParseFieldArray copyArray()
        {
            ParseFieldArray copy = new ParseFieldArray();
            if (this.source != null)
            {
                copy.source = new String(this.source);
            }
            copy.endPosition = this.endPosition;
            for (int i = 0; i < this.fields.size(); i++)
            {
                ParseField srcField = (ParseField) this.fields.elementAt(i);
                ParseField newField = srcField.copyField();
                copy.fields.add(newField);
            }
            return copy;
        }

        /**
         * Splits a SimpleDateFormat pattern using three states: 0 between tokens, 1 inside a run
         * of one repeated ASCII letter, 2 inside quotes. Spaces outside quotes make no token.
         * 'dd.MM.yyyy' gives dd, ., MM, ., yyyy, and yyyy 'at' HH gives yyyy, the literal ' at '
         * with its spaces, and HH.
         */
        public boolean tokenizePattern(StringBuffer patternStr)
        {
            boolean valid = true; // assume valid until can't be anymore
            this.source = new String(patternStr);

            ParseField fd = null;
            int state = 0;
            char pChar = 0;
            // Runs one step past the end so the last open token is flushed.
            for (int i = 0; i <= patternStr.length(); i++)
            {
                boolean flush = false;
                if (i < patternStr.length())
                {
                    char c = patternStr.charAt(i);
                    if (state == 0)
                    {
                        if (isAsciiLetter(c))
                        {
                            fd = new ParseField(1, c);
                            state = 1;
                        }
                        else
                        {
                            if (c == '\'')
                            {
                                // Two quotes outside a literal stand for one quote character and
                                // become a delimiter token.
                                if (((i + 1) < patternStr.length()) && patternStr.charAt(i + 1) == '\'')
                                {
                                    fd = new ParseField(3);
                                    fd.appendChar(c);
                                    flush = true;
                                    i++;
                                }
                                else
                                {
                                    fd = new ParseField(2);
                                    state = 2;
                                    // A space just before the opening quote is kept at the front
                                    // of the literal, and a space right after the closing quote is
                                    // added at its end below. Literals are then searched in text
                                    // together with their spacing.
                                    if (Character.isSpaceChar(pChar))
                                    {
                                        fd.appendChar(pChar);
                                    }
                                }
                            }
                            else
                            {
                                if (!Character.isSpaceChar(c))
                                {
                                    // A non-ASCII letter or a digit outside quotes stops
                                    // tokenizing and returns false; tokens added so far stay in
                                    // the list.
                                    if (Character.isLetterOrDigit(c)) // No other letter or digit allowed
                                    {
                                        valid = false;
                                        return valid;
                                    }
                                    fd = new ParseField(3, c);
                                    flush = true;
                                }
                            }
                        }
                    }
                    else
                    {
                        if (state == 1)
                        {
                            if ((fd != null) && (fd.firstChar() == c))
                            {
                                fd.appendChar(c);
                            }
                            else
                            {
                                // A different character ends the run. i is stepped back so state 0
                                // handles that character.
                                flush = true;
                                i--;
                                state = 0;
                            }
                        }
                        else
                        {
                            if (state == 2)
                            {
                                if (c == '\'')
                                {
                                    // Inside quotes, a doubled quote adds one quote and skips the
                                    // second.
                                    if (((i + 1) < patternStr.length()) && (patternStr.charAt(i + 1) == '\''))
                                    {
                                        fd.appendChar(c);
                                        i++;
                                    }
                                    else
                                    {
                                        if (((i + 1) < patternStr.length()) && Character.isSpaceChar(patternStr.charAt(i + 1)))
                                        {
                                            fd.appendChar(patternStr.charAt(i + 1));
                                        }
                                        flush = true;
                                        state = 0;
                                    }
                                }
                                else
                                {
                                    if (fd != null)
                                    {
                                        fd.appendChar(c);
                                    }
                                }
                            }
                        }
                    }
                    pChar = c;
                }
                else
                {
                    flush = true;
                }
                if (flush && (fd != null))
                {
                    fields.add(fd);
                    fd = null;
                }
            }
            return valid;
        }

        /**
         * Splits input text into word, digit, literal and single-character delimiter tokens,
         * skipping spaces. Character.isLetter accepts any script, so month names stay whole.
         * '12/05/2024 10:30' gives 12, /, 05, /, 2024, 10, :, 30.
         */
        public void tokenizeText(StringBuffer patternStr)
        {
            this.source = new String(patternStr);
            ParseField fd = null;
            int state = 0;
            // offset drops by one for each '^' marker consumed, so token indexes count positions
            // in the text as it was before markers were added.
            int offset = 0;
            for (int i = 0; i <= patternStr.length(); i++)
            {
                boolean flush = false;
                if (i < patternStr.length())
                {
                    char c = patternStr.charAt(i);
                    if (state == 0)
                    {
                        if (Character.isLetter(c))
                        {
                            fd = new ParseField(4);
                            fd.appendChar(c);
                            fd.setIndex(i + offset);
                            state = 1;
                        }
                        else if (Character.isDigit(c))
                        {
                            fd = new ParseField(5);
                            fd.appendChar(c);
                            fd.setIndex(i + offset);
                            state = 2;
                        }
                        else if (!Character.isSpaceChar(c))
                        {
                            // An opening marker starts a literal whose index is the marker's own
                            // position, then discounts the marker.
                            if (c == '^')
                            {
                                fd = new ParseField(2);
                                fd.setIndex(i + offset);
                                state = 3;
                                offset--;
                            }
                            else
                            {
                                fd = new ParseField(3, c);
                                fd.setIndex(i + offset);
                                flush = true;
                            }
                        }
                    }
                    else
                    {
                        if (state == 1)
                        {
                            if (Character.isLetter(c))
                            {
                                fd.appendChar(c);
                            }
                            else
                            {
                                // Steps back so state 0 sees the character that ended the word.
                                flush = true;
                                i--;
                                state = 0;
                            }
                        }
                        else
                        {
                            if (state == 2)
                            {
                                if (Character.isDigit(c))
                                {
                                    fd.appendChar(c);
                                }
                                else
                                {
                                    flush = true;
                                    i--;
                                    state = 0;
                                }
                            }
                            else
                            {
                                if (state == 3)
                                {
                                    if (c == '^')
                                    {
                                        flush = true;
                                        state = 0;
                                        offset--;
                                    }
                                    else
                                    {
                                        // Inside markers, a doubled quote is kept as one quote.
                                        if ((c == '\'') && (i + 1 < patternStr.length()) && (patternStr.charAt(i + 1) == '\''))
                                        {
                                            fd.appendChar(c);
                                            i++;
                                        }
                                        else
                                        {
                                            fd.appendChar(c);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    flush = true;
                    // endPosition is the unmarked text length, used when every token matched.
                    this.endPosition = i + offset;
                }
                if (flush && (fd != null))
                {
                    fields.add(fd);
                    fd = null;
                }
            }
        }

        /**
         * Determines field names and positions
         * 
         */
        public void normalizeFields()
        {
            // Reduces each pattern-letter run to the form matchFields compares. Runs of y become
            // 'yy'; h and H become 'H'; M becomes 'M' for 1-2 letters and 'MMM' for names; z, a,
            // E, d, m, s and w become one letter. Other letters keep their run. 'dd.MM.yyyy hh:mm
            // a' becomes d . M . yy H : m a.
            for (int i = 0; i < fields.size(); i++)
            {
                ParseField fd = (ParseField) fields.elementAt(i);

                if ((fd.getType() == 1))
                {
                    switch (fd.firstChar())
                    {
                        case 'G':
                            {
                                // Era fields are dropped from patterns. i is stepped back so the
                                // token that moved into this slot is checked too.
                                fields.remove(i);
                                i--;
                            }
                            break;

                        case 'z':
                            {
                                fd.setText("z");
                                fd.setPosition(4);
                            }
                            break;

                        case 'a':
                            {
                                fd.setText("a");
                                fd.setPosition(4);
                            }
                            break;

                        case 'E':
                            {
                                fd.setText("E");
                                fd.setPosition(4);
                            }
                            break;

                        case 'M':
                            if (fd.getText().length() > 2)
                            {
                                fd.setText("MMM");
                                fd.setPosition(4);
                            }
                            else
                            {
                                fd.setText("M");
                                fd.setPosition(5);
                            }
                            break;

                        case 'y':
                            {
                                fd.setText("yy");
                                fd.setPosition(5);
                            }
                            break;

                        case 'h':
                        case 'H':
                            {
                                // h and H share one canonical hour. matchFields switches it to 'h'
                                // when an am/pm marker is matched.
                                fd.setText("H");
                                fd.setPosition(5);

                            }
                            break;

                        case 'd':
                            {
                                fd.setText("d");
                                fd.setPosition(5);
                            }
                            break;

                        case 'm':
                            {
                                fd.setText("m");
                                fd.setPosition(5);
                            }
                            break;

                        case 's':
                            {
                                fd.setText("s");
                                fd.setPosition(5);
                            }
                            break;

                        case 'w':
                            {
                                fd.setText("w");
                                fd.setPosition(5);
                            }
                            break;

                        default:
                            {
                            }
                            break;
                    }
                }
            }
        }

        /**
         * Exact match on the normalized text, so callers ask for 'yy' or 'H' rather than the raw
         * run.
         */
        public int indexOfLetterField(String pattern)
        {
            int index = -1;
            for (int i = 0; i < fields.size(); i++)
            {

                ParseField fd = (ParseField) fields.elementAt(i);
                if ((fd.getType() == 1) && (fd.getText()).equals(pattern))
                {
                    index = i;
                    break;
                }
            }
            return index;
        }

        public int findHourIndex()
        {
            // Checks 'h' before 'H'; after normalizeFields only 'H' exists.
            int index = indexOfLetterField("h");
            if (index < 0)
            {
                index = indexOfLetterField("H");
            }
            return index;
        }

        /**
         * Joins the patterns of the leading matched tokens, skipping literals and delimiters, each
         * followed by a space. type 0 takes all; 1 takes only date patterns (y, M, d, E, w); 2
         * takes only time patterns (H, h, m, s, a, z). Matched 12 / 05 / 2024 10 : 30 gives 'M d
         * yy H m ' for type 0.
         */
        public String buildPatternString(int type)
        {
            StringBuffer patternStr = new StringBuffer("");
            for (int i = 0; i < fields.size(); i++)
            {
                ParseField fd = (ParseField) fields.elementAt(i);
                if (fd.getPattern() == null)
                {
                    break;
                }
                boolean include = true;
                if ((type != 0) && ((type != 1) || !fd.hasDatePattern()) && ((type != 2) || !fd.hasTimePattern()))
                {
                    include = false;
                }
                if (!fd.isLiteral() && include)
                {
                    patternStr.append(fd.getPattern());
                    patternStr.append(" ");
                }
            }
            return (new String(patternStr));
        }

        /**
         * Same selection as buildPatternString, but taking the token text: type 0 of that example
         * gives '12 05 2024 10 30 '. The pair parses strictly because the delimiters, already
         * compared during matching, are left out.
         */
        public String buildTextString(int type)
        {
            StringBuffer patternStr = new StringBuffer();
            for (int i = 0; i < fields.size(); i++)
            {
                ParseField fd = (ParseField) fields.elementAt(i);
                if (fd.getPattern() == null)
                {
                    break;
                }
                boolean include = true;
                if ((type != 0) && ((type != 1) || !fd.hasDatePattern()) && ((type != 2) || !fd.hasTimePattern()))
                {
                    include = false;
                }
                if (!fd.isLiteral() && include)
                {
                    patternStr.append(fd.getText());
                    patternStr.append(" ");
                }
            }
            return (new String(patternStr));
        }

        public int countLeadingFields()
        {
            // Number of tokens from the start that carry a pattern; matchFields uses it to rank
            // attempts.
            int ltrCnt = 0;
            for (int i = 0; i < fields.size(); i++)
            {
                ParseField fd = (ParseField) fields.elementAt(i);
                if (fd.getPattern() == null)
                {
                    break;
                }
                ltrCnt++;
            }
            return ltrCnt;
        }

        public void clearPatternsFrom(int startAt)
        {
            // Patterns before startAt are kept, so a repeated attempt keeps what matched before
            // the hour.
            for (int i = startAt; i < fields.size(); i++)
            {
                ParseField fd = (ParseField) fields.elementAt(i);
                fd.setPattern(null);
            }
            return;
        }

        public void trimFields()
        {
            // Removes the spaces that quoted and marker literals carry, so literals compare equal
            // on both sides.
            for (int i = 0; i < fields.size(); i++)
            {
                ParseField fd = (ParseField) fields.elementAt(i);
                fd.setText(fd.getText().trim());
            }
            return;
        }

        /**
         * Insure that minute and second fields exist for H pattern (ie 3:30 PM matches 3:30:00 PM)
         * 
         * @param inParseFields the pattern fields to align
         * @param inAt index of the hour field in this array
         * @return number of aligned hour, delimiter, minute and second positions, or -1 if the pattern has no hour
         */
        public int alignFields(ParseFieldArray inParseFields, int inAt)
        {
            // Called on the text tokens with a candidate copy and the text index of the matched
            // hour. It walks the text tokens after the hour through the run of delimiter, minute,
            // delimiter, second, delimiter (pos 1 to 5) and reshapes the candidate's run to fit.
            // maxFields is that run's length in the candidate, or -1 when the candidate has no
            // hour.
            int maxFields = inParseFields.countTimeFields();
            if (maxFields < 0)
            {
                return -1;
            } // no hour field in the pattern
            boolean matching = true;
            // k follows pos in the candidate, starting just after its first hour field.
            int pos = 1;
            int hourIndex = inParseFields.findHourIndex();
            int k = hourIndex + pos;
            String delim = null;
            for (int i = inAt + 1; matching && (i < this.size()) && (pos < 6); i++)
            {
                ParseField fd0 = (ParseField) inParseFields.getField(k);
                ParseField fd1 = (ParseField) this.getField(i);
                ParseField intFld = null;

                switch (pos)
                {
                    case 1:
                    case 3:
                    case 5:
                        {
                            // While the candidate still has a delimiter here, the text token must
                            // equal it. A one-letter word that equals it is also accepted and
                            // retyped as a literal.
                            if (pos < maxFields)
                            {
                                delim = null;
                                if (fd1.isLiteral()
                                        || ((fd1.getType() == 4) && (fd1.getText().length() == 1)))
                                { // allow alpha delim
                                    delim = fd1.getText();
                                }
                                if ((fd0 != null) && (delim != null) && fd0.isLiteral() && delim.equals(fd0.getText()))
                                {
                                    pos++; // did it
                                    if (fd1.getType() == 4)
                                    {
                                        fd1.setType(2);
                                    }
                                }
                                else
                                {
                                    matching = false;
                                }
                            }
                            else
                            {
                                // Past the candidate's run, a further delimiter is accepted only
                                // from the third position on and only if it repeats the delimiter
                                // already seen. It is then copied into the candidate.
                                boolean delimMatched = false;
                                if ((pos >= 3) && (delim != null) && (fd1.getType() == 3) && fd1.getText().equals(delim))
                                {
                                    delimMatched = true;
                                }

                                if (delimMatched)
                                {
                                    intFld = fd1.copyField();
                                    pos += 1;
                                }
                                else
                                {
                                    matching = false;
                                }
                            }
                        }
                        break;
                    case 2:
                        {
                            // Digits where the candidate has its minute (or its second, at pos 4)
                            // keep that field. Past the candidate's run, a new 'm' or 's' field is
                            // created for insertion.
                            if (fd1.getType() == 5)
                            {
                                if (pos < maxFields)
                                {
                                    if ((fd0 != null) && (fd0.getType() == 1)
                                            && fd0.getText().equals("m"))
                                    {
                                        pos++; // did it
                                    }
                                    else
                                    {
                                        matching = false;
                                    }
                                }
                                else
                                {
                                    intFld = new ParseField(1);
                                    intFld.setText("m");
                                    intFld.setPosition(5);
                                    pos += 1;
                                }
                            }
                            else
                            {
                                matching = false;
                            }
                        }
                        break;
                    case 4:
                        {
                            if (fd1.getType() == 5)
                            {
                                if (pos < maxFields)
                                {
                                    if ((fd0 != null) && (fd0.getType() == 1)
                                            && fd0.getText().equals("s"))
                                    {
                                        pos++; // did it
                                    }
                                    else
                                    {
                                        matching = false;
                                    }
                                }
                                else
                                {
                                    intFld = new ParseField(1);
                                    intFld.setText("s");
                                    intFld.setPosition(5);
                                    pos += 1;
                                }
                            }
                            else
                            {
                                matching = false;
                            }
                        }
                        break;
                    default:
                        {
                        }
                }

                // Inserted fields go in at k, so the candidate grows by the text's extra time
                // parts. Example: text 3:30:15 against H : m gives pos 5, and the candidate
                // becomes H : m : s.
                if (intFld != null)
                {
                    inParseFields.insertField(k, intFld);
                }
                k++;
            }

            // Trims the candidate time fields the text lacks, from the end of the run backwards.
            // Example: text 3:30 PM against H : m : s a stops at pos 3, and 's' and its ':' are
            // removed, leaving H : m a.
            while (maxFields > pos)
            {
                inParseFields.removeField(hourIndex + maxFields - 1);
                maxFields--;
            }

            // The aligned run length, which matchFields uses as its generation count.
            return pos;

        }

        /**
         * Returns the number of h,m,s matches
         * 
         * @return int
         */
        public int countTimeFields()
        {
            // Counts the run starting at the first hour field: the hour, then alternating
            // one-character literal, 'm', literal, 's', literal, capped at 6. It stops at the
            // first token that breaks the sequence. H : m : s gives 5, H : m a gives 3, a bare H
            // gives 1, and no hour gives -1.
            int cnt = -1;
            int hIndex = findHourIndex();
            if (hIndex >= 0)
            {
                boolean matching = true;
                cnt = 1;
                int k = hIndex + 1;
                for (int i = k; matching && (i < this.size()) && (cnt < 6); i++)
                {
                    ParseField fd1 = (ParseField) this.getField(i);
                    switch (cnt)
                    {
                        case 1:
                        case 3:
                        case 5:
                            {
                                if (fd1.isLiteral() && fd1.getText().length() == 1)
                                {
                                    cnt++;
                                }
                                else
                                {
                                    matching = false;
                                }
                            }
                            break;
                        case 2:
                            {
                                if ((fd1.getType() == 1) && fd1.getText().equals("m"))
                                {
                                    cnt++;
                                }
                                else
                                {
                                    matching = false;
                                }
                            }
                            break;
                        case 4:
                            {
                                if ((fd1.getType() == 1) && fd1.getText().equals("s"))
                                {
                                    cnt++;
                                }
                                else
                                {
                                    matching = false;
                                }
                            }
                            break;
                        default:
                            {
                            }
                    }
                }

            }
            return cnt;
        }

        /**
         * Runs on the text tokens against one candidate, setting the pattern of each text token it
         * can pair. It returns whether the best attempt used up the candidate. Text may continue
         * past the candidate; findEndIndex later reports where matching stopped. After a matched
         * hour, a stop re-runs the match from just after the hour with the candidate's time run
         * reshaped.
         */
        public boolean matchFields(ExtSimpleDateFormat formatter, ParseFieldArray inPfa)
        {
            // The candidate is copied because alignFields and the retry steps insert and remove
            // its fields; the shared candidate lists stay untouched.
            ParseFieldArray inPfaCopy = inPfa.copyArray();

            // Trimming the copy lets quoted literals such as ' at ' compare equal with the trimmed
            // text literals.
            inPfaCopy.trimFields();

            boolean validMatch = false;
            int largestCountMatchedFields = 0;
            // -1 before any reshaping. alignFields sets it at the first stop after an hour, and
            // each further stop counts it down by one; 0 ends the search.
            int generation = -1;
            int lastHour = -1;
            int lastHourIndex = -1;
            // Set when am/pm is matched before any hour, so a later 'H' is tried as the 12-hour
            // 'h'.
            boolean closeMeridiemLetters = false;
            int i = 0;
            int j = 0;
            while (generation != 0)
            {
                // set when the end of the candidate pattern was reached
                boolean endReached = false;

                // The first pass clears every pattern. Later passes clear only from just after the
                // hour, keeping what matched before it.
                clearPatternsFrom(i);

                boolean matching = true;
                // The bounds are <= size so getField returns null at the end, which selects the
                // used-up cases below.
                while (matching && (i <= this.size()) && (j <= inPfaCopy.size()))
                {
                    ParseField fd0 = (ParseField) this.getField(i);
                    ParseField fd1 = (ParseField) inPfaCopy.getField(j);
                    boolean advanceThisLetterField = true;
                    boolean advanceInLetterField = true;
                    endReached = false;

                    if ((fd0 != null) && (fd1 != null))
                    {
                        // An era word in the text, such as 'AD', is removed, and neither side
                        // moves on.
                        if ((fd0.getType() == 4) && matchesWith(formatter, "G", fd0.getText()))
                        {
                            this.removeField(i);
                            advanceThisLetterField = false;
                            advanceInLetterField = false;
                        }
                        else if (fd1.getType() == 1)
                        {
                            // A token that still carries a pattern must agree with this pattern
                            // field.
                            if (fd0.getPattern() != null) // evaluate pattern
                            {
                                if (!fd0.getPattern().equals(fd1.getText()))
                                {
                                    fd0.setPattern(null);
                                    matching = false;
                                }
                            }
                            else if (fd0.isFieldType())
                            {
                                String inLetterFieldText = fd1.getText();
                                if (closeMeridiemLetters && inLetterFieldText.equals("H"))
                                {
                                    inLetterFieldText = "h";
                                }

                                // A strict parse of the single token decides, e.g. '14' fits 'H'.
                                // A matched hour is remembered on both sides, for realignment and
                                // for a later am/pm.
                                if (matchesWith(formatter, inLetterFieldText, fd0.getText()))
                                {
                                    fd0.setPattern(inLetterFieldText);
                                    if (fd0.getPattern().equals("H") || fd0.getPattern().equals("h"))
                                    {
                                        lastHour = i;
                                        lastHourIndex = j;
                                    }
                                }
                                else if (fd1.getText().equals("a"))
                                {
                                    String s1 = fd0.getText().toLowerCase();
                                    if (s1.equals("a") || s1.equals("p"))
                                    {
                                        fd0.setPattern("a");
                                        fd0.setText(s1 + "m");
                                    }
                                    else
                                    {
                                        advanceThisLetterField = false;

                                    }

                                }
                                else
                                {
                                    matching = false;
                                }
                                if (matching)
                                {
                                    // After am/pm, an earlier hour must also fit 'h', the 1-12
                                    // hour, and is switched to 'h'. Otherwise this attempt stops
                                    // and the am/pm field loses its pattern.
                                    if ((fd0.getPattern() != null) && fd0.getPattern().equals("a"))
                                    {
                                        if (lastHour < 0)
                                        {
                                            closeMeridiemLetters = true;
                                        }
                                        else
                                        {
                                            ParseField fd = (ParseField) this.getField(lastHour);

                                            if (matchesWith(formatter, "h", fd.getText()))
                                            {
                                                fd.setPattern("h");
                                            }
                                            else
                                            {
                                                matching = false;
                                                fd0.setPattern(null);
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                matching = false;
                            }
                        }
                        else if (fd0.isLiteral())
                        {
                            // A literal against a literal or delimiter needs identical trimmed
                            // text. The literal becomes its own pattern so it counts as matched.
                            if (fd0.getText().equals(fd1.getText()))
                            {
                                fd0.setPattern(fd0.getText());
                            }
                            else
                            {
                                matching = false;
                            }
                        }
                        else if ((fd0.getType() == 4) && (fd0.getText().length() == 1) && fd1.isLiteral()
                                && fd0.getText().equals(fd1.getText()))
                        {
                            // Allow a-z to user define null patterns, suchs as m/a
                            fd0.setType(2);
                            fd0.setPattern(fd0.getText());
                        }
                        else
                        {
                            matching = false;
                        }
                    }
                    else if (fd0 != null) // candidate exhausted
                    {
                        // Candidate used up with text left over: the attempt counts as a complete
                        // match of the candidate. With a matched hour, the time run may still be
                        // reshaped for a longer match.
                        matching = false;
                        endReached = true;
                    }
                    else if (fd1 != null) // selected exhausted
                    {
                        // Text used up with candidate left: only trailing am/pm fields may be
                        // skipped.
                        if ((fd1.getType() == 1) && fd1.getText().equals("a"))
                        {
                            advanceThisLetterField = false;
                        }
                        else
                        {
                            matching = false;
                        }
                    }
                    else // both are exhausted (Success if we made it here)
                    {
                        // Both sides used up together: a full match, and no further attempts.
                        generation = 0;
                        endReached = true;
                    }

                    if (!matching)
                    {
                        // Without a matched hour nothing can be reshaped and the search ends. With
                        // one, the first stop aligns the candidate's time run to the text, and
                        // each later stop removes one more field of that run, counting from its
                        // end. The next attempt restarts right after the hour on both sides.
                        if (lastHour >= 0)
                        {
                            if (generation < 0)
                            {
                                generation = alignFields((ParseFieldArray) inPfaCopy, lastHour);
                            }
                            else if (generation >= 1)
                            {
                                inPfaCopy.removeField(lastHourIndex + generation - 1);
                                generation--;
                            }

                            i = lastHour + 1;
                            j = lastHourIndex + 1;
                        }
                        else
                        {
                            generation = 0;
                        }
                    }
                    else
                    {
                        if (advanceThisLetterField)
                        {
                            i++;
                        }
                        if (advanceInLetterField)
                        {
                            j++;
                        }
                    }
                }

                // Pick the best match.

                int leadingFields = this.countLeadingFields();
                if (leadingFields > largestCountMatchedFields)
                {
                    largestCountMatchedFields = leadingFields;
                    validMatch = endReached;

                    this.applyPatterns();
                }

            }

            // Puts back the patterns of the best attempt, undoing any later, worse attempt.
            this.restorePatterns();

            return validMatch;
        }

        /**
         * Interprets the matched tokens. It needs a full date (month with year, or a week), a full
         * time (hour with minute or am/pm), or both. It gives null when either half is only
         * partial, e.g. month and day without a year, or a full date next to a lone hour.
         */
        public Date resolveDate(ExtSimpleDateFormat formatter, ParseData parseData)
        {
            Date date = null;

            int indexHour = -1;
            int indexMin = -1;
            int indexAmPm = -1;
            int indexMonth = -1;
            int indexYear = -1;
            int indexWeek = -1;

            for (int i = 0; i < this.fields.size(); i++)
            {
                ParseField fd1 = (ParseField) this.fields.elementAt(i);
                // Only the leading matched tokens count.
                if (fd1.getPattern() == null)
                {
                    break;
                }

                if (fd1.getPattern().equals("H") || fd1.getPattern().equals("h"))
                {
                    indexHour = i;
                }
                else if (fd1.getPattern().equals("m"))
                {
                    indexMin = i;
                }
                else if (fd1.getPattern().equals("a"))
                {
                    indexAmPm = i;
                }
                else if (fd1.getPattern().equals("M") || fd1.getPattern().equals("MMM"))
                {
                    indexMonth = i;
                }
                else if (fd1.getPattern().equals("yy"))
                {
                    indexYear = i;
                }
                else if (fd1.getPattern().equals("w"))
                {
                    indexWeek = i;
                }
            }

            boolean hasTime = ((indexHour >= 0) && ((indexAmPm >= 0) || (indexMin >= 0)));
            boolean hasDate = (((indexMonth >= 0) && (indexYear >= 0)) || (indexWeek >= 0));
            boolean parseFull = (hasDate && ((indexHour < 0) && (indexMin < 0) && (indexAmPm < 0)))
                    || (hasTime && ((indexMonth < 0) && (indexYear < 0) && (indexWeek < 0))) || (hasDate && hasTime);

            // The ParseData passed in is reset first, so a failed resolve leaves it with status 0
            // and no dates.
            parseData.setParseStatus(0); // unknown
            parseData.setFirstDate((Date) null);
            parseData.setSecondDate(null);
            parseData.setThirdDate(null);
            if (parseFull)
            {
                final String fullPattern = buildPatternString(0); // all
                final String fullString = buildTextString(0); // all
                // Parses all matched non-literal values with their patterns through the strict
                // helper. Null here rejects the candidate, and matchCandidates moves on.
                date = parseWith(formatter, fullPattern, fullString);
                if (date != null)
                {
                    if (hasDate && hasTime)
                    {
                        // Status 3 when the hour token comes after the year token, otherwise 4. A
                        // week-only date has year index -1, so it always gives 3.
                        if (indexHour > indexYear)
                        {
                            parseData.setParseStatus(3); // date then time
                        }
                        else
                        {
                            parseData.setParseStatus(4); // time then date
                        }
                    }
                    else if (hasDate)
                    {
                        parseData.setParseStatus(1); // date only
                    }
                    else if (hasTime)
                    {
                        parseData.setParseStatus(2); // time only
                    }

                    // Besides the full result, the date-only and time-only parts are parsed
                    // separately into the second and third dates.
                    parseData.setFirstDate(date);

                    String pl = buildPatternString(1); // date only
                    String tl = buildTextString(1); // date only
                    parseData.setSecondDate(parseWith(formatter, pl, tl));

                    pl = buildPatternString(2); // time only
                    tl = buildTextString(2); // time only
                    parseData.setThirdDate(parseWith(formatter, pl, tl));
                }

            }

            return date;

        }

        /**
         * Snapshots each token's current pattern into savedPattern.
         */
        public void applyPatterns()
        {
            for (int i = 0; i < fields.size(); i++)
            {
                ParseField fd = (ParseField) fields.elementAt(i);
                fd.savePattern();
            }

            return;
        }

        /**
         * Sets each token's pattern back to its snapshot; tokens never snapshotted get null.
         */
        public void restorePatterns()
        {
            for (int i = 0; i < fields.size(); i++)
            {
                ParseField fd = (ParseField) fields.elementAt(i);
                fd.restorePattern();
            }

            return;
        }

    }

}
