/*
 * Holds a time value as a long count of milliseconds, where Long.MIN_VALUE marks the null value,
 * and converts it to and from text. Both parse2 and format2 get their calendar from
 * createCalendar, so text is read and written in the same time zone. That zone is the JVM default
 * when useSystemCalendar is set, and otherwise the sandbox's zone. The static formats list
 * supplies the timeFormat choices, and getDefaultFormat returns a fresh timeFormat with key 3.
 * Externalization writes a version int, then the parent's data, then the time, and reads them back
 * in that order.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.LinkedNodeList;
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

public class FieldTimeData extends FieldData {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("fieldengine.FieldTimeData");

    public static final long serialVersionUID = -5541514832985765012L;

    /**
     * Shared fallback formatter used by formatValue when the format is not a timeFormat; its
     * calendar is replaced before each format call.
     */
    private static final DateFormat dateFormat = ExtSimpleDateFormat.getTimeFormat(3);

    static {
        // Lenient parsing lets out-of-range fields roll over instead of failing.
        dateFormat.setLenient(true);
    }

    /**
     * Sample instant that timeFormat.toString renders, so each choice displays as an example time.
     */
    public static final GregorianCalendar referenceCalendar = new GregorianCalendar(2002, 12, 31, 13, 12, 2);

    /**
     * Returned by getChoices for every instance: keyed formats 3 down to 0 first, then two pattern
     * formats that include a time zone.
     */
    public static final LinkedNodeList formats = new LinkedNodeList();

    static {
        formats.add(new timeFormat(3));
        formats.add(new timeFormat(2));
        formats.add(new timeFormat(1));
        formats.add(new timeFormat(0));
        formats.add(new timeFormat("HH.mm.ss.SS z"));
        formats.add(new timeFormat("hh.mm.ss a z"));
    }

    /**
     * Milliseconds value; resetState, blank input and a failed fallback parse all set it to
     * Long.MIN_VALUE.
     */
    private long time;
    /**
     * State of the latest fallback parse; it is cleared whenever time changes by any other path.
     */
    private transient ParseData parseData;
    /**
     * When true, createCalendar ignores the sandbox zone; being transient, it is false again after
     * deserialization.
     */
    private transient boolean useSystemCalendar = false;

    public FieldTimeData() {
        this((FieldSandbox) null, false);
    }

    public FieldTimeData(FieldSandbox sandbox) {
        this(sandbox, false);
    }

    public FieldTimeData(FieldSandbox sandbox, long initTime) {
        this(sandbox, initTime, false);
    }

    public FieldTimeData(FieldSandbox sandbox, boolean pUseSystemCalendar) {
        super(sandbox);
        resetState();
        this.useSystemCalendar = pUseSystemCalendar;
    }

    public FieldTimeData(FieldSandbox sandbox, long initTime, boolean pUseSystemCalendar) {
        this(sandbox, pUseSystemCalendar);
        // The delegated constructor resets time to null, so initTime must be assigned after it.
        this.time = initTime;
    }

    /**
     * The copy takes the source's useSystemCalendar flag, even though it is transient.
     */
    public FieldTimeData(FieldTimeData t) {
        super(t);
        time = t.time;
        useSystemCalendar = t.useSystemCalendar;
        parseData = null;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // format version
        out.writeInt(1);

        // The parent's data is written before the time; readExternal relies on this order.
        super.writeExternal(out);
        writeTime(out);
    }

    public void writeTime(ObjectOutput out) throws IOException {
        out.writeLong(time);
    }

    // data written before version 1: any time below 1 becomes the null value
    public void normalizeTime() {
        if (time < 1) {
            time = Long.MIN_VALUE;
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The version is read before the parent's data, matching writeExternal.
        int version = in.readInt();
        super.readExternal(in);
        readExtra(in);
        if (version < 1) {
            normalizeTime();
        }
    }

    @Override
    public void readExtra(ObjectInput in) throws IOException, ClassNotFoundException {
        // Called from readExternal after the parent's data; stale parse state is dropped with the
        // new time.
        time = in.readLong();
        parseData = null;
    }

    @Override
    public int getTypeCode() {
        // Type code 10 marks time values; acceptsOperand, compareValues, assign and append all
        // test for it.
        return 10;
    }

    @Override
    public String getText() {
        return resourceBundle.getString("time");
    }

    public long getTime() {
        return time;
    }

    @Override
    public long getLongValue() {
        return time;
    }

    // a time at local midnight of the epoch day is moved forward by one day
    public long getAdjustedTime() {
        // Only the exact instant of local midnight on the epoch day matches, because the raw
        // offset ignores daylight saving. In UTC+1 the offset is 3600000, so a stored time of
        // -3600000 becomes 82800000. Only the returned value is changed, not the field itself.
        if (time == -super.sandbox.getTimeZone().getRawOffset()) {
            return time + 86400000;
        }
        return time;
    }

    /**
     * Zone lookup falls back from this sandbox to the default sandbox, and to PlainDate's
     * no-argument constructor when neither yields a zone.
     */
    private Calendar createCalendar() {
        if (this.useSystemCalendar) {
            return GregorianCalendar.getInstance();
        }
        TimeZone tz = null;
        if (super.sandbox != null) {
            tz = super.sandbox.getTimeZone();
        } else if (Util.getDefaultSandbox() != null) {
            tz = Util.getDefaultSandbox().getTimeZone();
        }
        return tz != null ? new PlainDate(tz) : new PlainDate();
    }

    @Override
    public int parse2(String str, FieldFormat format) {
        parseData = null;
        // Blank input clears the value and counts as fully consumed, e.g. "  " returns 2.
        if (str.trim().length() == 0) {
            time = Long.MIN_VALUE;
            return str.length();
        } else {
            int curindex = 0;
            DateFormat dateFormat = null;

            if (format instanceof timeFormat) {
                timeFormat tf = (timeFormat) format;
                dateFormat = tf.getDateFormat();
            }

            if (dateFormat != null) {
                dateFormat.setCalendar(createCalendar());
                ParsePosition parsePosition = new ParsePosition(0);
                Date date = dateFormat.parse(str, parsePosition);
                // The index stays 0 when nothing parses, and then date is not read and time keeps
                // its old value.
                if (parsePosition.getIndex() > 0) {
                    time = date.getTime();
                }
                curindex = parsePosition.getIndex();

            } else {
                ExtSimpleDateFormat newParser = new ExtSimpleDateFormat();
                newParser.setCalendar(createCalendar());
                parseData = new ParseData();
                parseData.setSelectedIndex(2);
                Date date = newParser.parseDate(str, parseData);
                curindex = parseData.getIndex();
                // Success needs a date, a positive index and parse status 2; otherwise time
                // becomes null and 0 is returned even if the parser advanced.
                if (date == null || parseData.getIndex() <= 0 || parseData.getParseStatus() != 2) {
                    time = Long.MIN_VALUE;
                    curindex = 0;
                } else {
                    time = date.getTime();
                }
            }

            return curindex;
        }
    }

    @Override
    public boolean parsesFully(String str, FieldFormat format) {
        // Any nonzero count from parse2 is enough, so text left unread after the time does not
        // make this false; the parsed value also replaces time.
        if (parse2(str, format) != 0 || str.trim().length() <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A timeFormat handles the null value itself; for other formats the null value gives an empty
     * string and any other time goes through the shared formatter.
     */
    public static String formatValue(Calendar pCal, long pTime, Object format) {
        if (format instanceof timeFormat) {
            return ((timeFormat) format).formatWithCalendar(pTime, pCal);
        }

        if (pTime == Long.MIN_VALUE) {
            return "";
        }
        // The shared static formatter is changed here, so its calendar must be set right before
        // each format.
        dateFormat.setCalendar(pCal);
        return dateFormat.format(new Date(pTime));
    }

    public static String formatValueInSandbox(FieldSandbox sandbox, long time, Object format) {
        // The sandbox must not be null, since its zone is read directly.
        Calendar c = new PlainDate(sandbox.getTimeZone());
        return FieldTimeData.formatValue(c, time, format);
    }

    public String formatTime(FieldFormat fieldFormat, Calendar pCal) {
        // A null format falls back to getDefaultFormat, a keyed timeFormat.
        if (fieldFormat == null) {
            fieldFormat = getDefaultFormat();
        }
        return formatValue(pCal, time, fieldFormat);
    }

    @Override
    public String format2(FieldFormat fieldFormat) {
        // A new calendar per call means formatting follows the sandbox's current zone.
        return formatTime(fieldFormat, createCalendar());
    }

    @Override
    public boolean isEditable() {
        return isNullValue(time);
    }

    public static boolean isNullValue(long pTime) {
        return pTime == Long.MIN_VALUE;
    }

    @Override
    public void resetState() {
        time = Long.MIN_VALUE;
        parseData = null;
    }

    @Override
    public boolean isAggregatable() {
        // True under the same condition as isEditable, the null value.
        return isEditable();
    }

    @Override
    public FieldFormat getDefaultFormat() {
        return new timeFormat(3);
    }

    @Override
    public Object clone() {
        return new FieldTimeData(this);
    }

    @Override
    public boolean acceptsOperand(FieldData fd) {
        switch (fd.getTypeCode()) {
            case 10:
                return true;
            default:
                return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds the upper and lower 32 bits together, the same scheme as Long.hashCode.
        return (int) (time ^ (time >>> 32));
    }

    @Override
    public int compareValues(FieldSandbox sandbox, FieldData fd) {
        long l;
        switch (fd.getTypeCode()) {
            case 10:
                // The times are compared directly, since subtracting two longs can overflow when
                // one side is Long.MIN_VALUE (the null value).
                l = Long.compare(time, ((FieldTimeData) fd).time);
                break;

            default:
                // For a non-editable value of another type the raw type-code difference is
                // returned as is, not reduced to -1, 0 or 1.
                if (!fd.isEditable()) {
                    return getTypeCode() - fd.getTypeCode();
                }
                // For an editable value of another type only this time's sign decides.
                l = time;
                break;
        }
        // Reduces l to its sign; a null time against an editable value of another type gives -1,
        // since Long.MIN_VALUE is negative.
        return l > 0 ? 1 : l < 0 ? -1 : 0;
    }

    @Override
    public FieldData assign(FieldSandbox sandbox, FieldData value) throws FieldOperateException {
        if (getTypeCode() == value.getTypeCode()) {
            // Keeps the earlier of the two times; as Long.MIN_VALUE is the smallest long, a null
            // on either side makes the result null.
            time = Math.min(time, ((FieldTimeData) value).time);
            parseData = null;
            return this;
        }
        throw new FieldOperateException();
    }

    @Override
    public FieldData append(FieldSandbox sandbox, FieldData value) throws FieldOperateException {
        if (getTypeCode() == value.getTypeCode()) {
            // Keeps the later time; a null on one side yields the other side's time, because
            // Long.MIN_VALUE never wins max.
            time = Math.max(time, ((FieldTimeData) value).time);
            parseData = null;
            return this;
        }
        throw new FieldOperateException();
    }

    /**
     * Format variant whose derive returns itself and whose accepts takes any value; it writes
     * version 0, the parent's data and then its flag.
     */
    public static class Format extends FieldFormat {
        public static final long serialVersionUID = -4105958666744150720L;

        private boolean flag;

        @Override
        public FieldFormat derive(int length, int scale) {
            return this;
        }

        @Override
        public boolean accepts(FieldData fd) {
            return true;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(0);
            super.writeExternal(out);
            out.writeBoolean(flag);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // The version int is read and discarded, matching the 0 written.
            in.readInt();
            super.readExternal(in);
            flag = in.readBoolean();
        }
    }

    @Override
    public LinkedNodeList getChoices() {
        return formats;
    }

    /**
     * Wraps a DateFormat; formatting runs through formatWithCalendar with the caller's calendar,
     * and the null value always formats as an empty string.
     */
    public static class timeFormat extends FieldFormat {
        public static final long serialVersionUID = 7327996174834448061L;

        public DateFormat dateFormat = null;

        public timeFormat() {
            super(15);
        }

        public timeFormat(int dateFormatKey) {
            this();
            dateFormat = ExtSimpleDateFormat.getTimeFormat(dateFormatKey);
        }

        public timeFormat(String pattern) {
            this();
            dateFormat = new SimpleDateFormat();
            ((SimpleDateFormat) dateFormat).applyPattern(pattern);
        }

        public timeFormat(DateFormat dt) {
            // Calls the parent's no-argument constructor instead of this(), and keeps the given
            // formatter itself.
            dateFormat = dt;
        }

        @Override
        public FieldFormat derive(int length, int scale) {
            // The derived format shares the same DateFormat instance, so setCalendar through one
            // affects the other.
            return new timeFormat(dateFormat);
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(0);
            super.writeExternal(out);
            // The DateFormat is written as a whole object after the parent's data; readExternal
            // restores it in that order.
            out.writeObject(dateFormat);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            in.readInt();
            super.readExternal(in);
            dateFormat = (DateFormat) in.readObject();
        }

        // always null, so parse2 falls back to ExtSimpleDateFormat
        public DateFormat getDateFormat() {
            return null;
        }

        @Override
        public String toString() {
            // Uses a calendar in the reference calendar's zone, so the sample renders the same on
            // every call.
            dateFormat.setCalendar(new PlainDate(FieldTimeData.referenceCalendar.getTimeZone()));
            return dateFormat.format(FieldTimeData.referenceCalendar.getTime());
        }

        @Override
        public boolean accepts(FieldData value) {
            return value instanceof FieldTimeData;
        }

        public String formatWithCalendar(long pTime, Calendar pCal) {
            if (pTime == Long.MIN_VALUE) {
                return "";
            }
            dateFormat.setCalendar(pCal);
            return dateFormat.format(new Date(pTime));
        }

        @Override
        public String formatLong(long l) {
            // Formats in the default sandbox's zone, which must exist.
            return formatWithCalendar(l, new PlainDate(Util.getDefaultSandbox().getTimeZone()));
        }

        @Override
        public String formatDouble(double value) {
            // The cast drops any fraction of a millisecond, e.g. 1500.9 becomes 1500.
            return formatLong((long) value);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof timeFormat) {
                // Two timeFormats are equal when their wrapped formatters are equal.
                return dateFormat.equals(((timeFormat) obj).dateFormat);
            } else {
                return false;
            }
        }

    }
}
