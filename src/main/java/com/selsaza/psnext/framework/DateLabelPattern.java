package com.selsaza.psnext.framework;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Calendar;

/**
 * A way of labelling the intervals of a time scale in the time axes and distribution grids: a date format
 * applied to the start of the interval, or (for the referential patterns) the interval's number counted from a
 * reference time.
 */
public class DateLabelPattern implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The date formats offered per scale ordinal (unit, second, minute, hour, day, week, month, quarter, year). */
    private static final String[][] FORMATS = {
        { "#" },
        { "HH:mm:ss", "ss" },
        { "HH:mm", "mm" },
        { "HH:mm", "h a", "HH" },
        { "d", "EEE d", "EEE", "MMM d", "M/d/yy", "EEEE d MMMM yyyy" },
        { "MMM d", "d", "M/d", "MMM d, yyyy", "'W'w", "'W'w yyyy" },
        { "MMM", "MMMM", "MMM yy", "MMMM yyyy", "M/yy" },
        { "'Q'q", "'Q'q yyyy" },
        { "yyyy", "yy" },
    };

    private final String pattern;
    private final int ordinal;

    public DateLabelPattern(int ordinal, String pattern) {
        this.ordinal = ordinal;
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    /** The label of the interval [start, finish) in the given zone. */
    public String format(TimeZone zone, long start, long finish) {
        if (pattern.indexOf('q') >= 0) {
            Calendar c = Calendar.getInstance(zone != null ? zone : TimeZone.getDefault());
            c.setTimeInMillis(start);
            String quarter = Integer.toString(c.get(Calendar.MONTH) / 3 + 1);
            return dateFormat(zone, pattern.replace("q", "'" + quarter + "'").replace("''", "")).format(new Date(start));
        }
        if ("#".equals(pattern))
            return Long.toString(start);
        return dateFormat(zone, pattern).format(new Date(start));
    }

    private static SimpleDateFormat dateFormat(TimeZone zone, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        if (zone != null)
            f.setTimeZone(zone);
        return f;
    }

    @Override
    public String toString() {
        return pattern;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateLabelPattern && ((DateLabelPattern) o).pattern.equals(pattern)
                && ((DateLabelPattern) o).ordinal == ordinal && o.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return pattern.hashCode() * 31 + ordinal;
    }

    private static int index(TimeScale scale) {
        int o = scale != null ? scale.getOrdinal() : 4;
        return o >= 0 && o < FORMATS.length ? o : 4;
    }

    /** The patterns offered for a scale; with fullLabels, the referential pattern too. */
    public static DateLabelPattern[] getPatterns(TimeScale scale, boolean fullLabels) {
        int o = index(scale);
        List<DateLabelPattern> list = new ArrayList<DateLabelPattern>();
        for (String p : FORMATS[o])
            list.add(new DateLabelPattern(o, p));
        if (fullLabels)
            list.add(new Referential(o));
        return list.toArray(new DateLabelPattern[list.size()]);
    }

    /** The first pattern offered for the scale. */
    public static DateLabelPattern getDefaultPattern(TimeScale scale) {
        int o = index(scale);
        return new DateLabelPattern(o, FORMATS[o][0]);
    }

    /** The pattern of the scale written as the given text, or (with useDefault) the default one. */
    public static DateLabelPattern findPattern(TimeScale scale, String text, boolean useDefault) {
        for (DateLabelPattern p : getPatterns(scale, true))
            if (p.pattern.equals(text))
                return p;
        return useDefault ? getDefaultPattern(scale) : null;
    }

    /**
     * Labels each interval with its number counted from a reference time (1 for the interval holding it).
     */
    public static class Referential extends DateLabelPattern {
        private static final long serialVersionUID = 1L;

        private long referenceTime;

        public Referential(int ordinal) {
            super(ordinal, "+n");
        }

        public void setReferenceTime(long referenceTime) {
            this.referenceTime = referenceTime;
        }

        @Override
        public String format(TimeZone zone, long start, long finish) {
            long length = Math.max(1, finish - start);
            return Long.toString((start - referenceTime) / length + 1);
        }
    }
}
