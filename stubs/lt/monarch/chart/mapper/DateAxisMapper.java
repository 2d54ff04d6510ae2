/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.mapper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import lt.monarch.chart.AxisScale;

/** Maps dates over a range; the marks fall on calendar steps (days, months ...). */
public class DateAxisMapper extends ScrollableMathAxisMapper {
    protected Calendar calendar = Calendar.getInstance();
    protected java.text.DateFormat dateFormat = new SimpleDateFormat("d MMM yy");
    protected int stepField = Calendar.DAY_OF_MONTH, stepCount = 0;

    public DateAxisMapper(Date start, Date end) {
        super(start.getTime(), end.getTime());
    }

    public void setCalendar(Calendar c) {
        calendar = c;
    }

    public void setDateFormat(java.text.DateFormat f, int level) {
        if (level == 0)
            dateFormat = f;
    }

    /** The visible part of the dates. */
    public AxisMapperRangeView getVisibleRange() {
        double span = range.getMaximum() - range.getMinimum();
        return new AxisMapperRangeView(new Date((long) (range.getMinimum() + viewRange.getMinimum() * span)), new Date((long) (range.getMinimum()
                + viewRange.getMaximum() * span)));
    }

    /** A date range (the visible part of the mapper). */
    public static class AxisMapperRangeView extends DateAxisRange {
        public AxisMapperRangeView(Date min, Date max) {
            super(min, max);
        }
    }

    /** Sets the whole range of dates. */
    public void setDateRange(Date from, Date to) {
        range.setRange(from.getTime(), to.getTime());
        scale = null;
    }

    /** Calendar field of the coarsest marks. */
    public void setStartingScaleUnits(int field) {
        startingUnits = field;
        scale = null;
    }

    /** Calendar field of the finest marks. */
    public void setFinestScaleUnits(int field) {
        finestUnits = field;
        scale = null;
    }

    protected int startingUnits = -1, finestUnits = -1;

    /** Marks every count units of the calendar field. */
    public void setStepScale(int field, int count) {
        stepField = field;
        stepCount = count;
        scale = null;
    }

    /** Shows the part of the range between the dates. */
    public void setVisibleRange(Date from, Date to) {
        double span = range.getMaximum() - range.getMinimum();
        if (span > 0)
            viewRange.setRange((from.getTime() - range.getMinimum()) / span, (to.getTime() - range.getMinimum()) / span);
    }

    public DateAxisRange.DateRange getRange() {
        return new DateAxisRange.DateRange(new Date((long) range.getMinimum()), new Date((long) range.getMaximum()));
    }

    protected AxisScale createScale() {
        return new DateScale();
    }

    /** Calendar marks between the range's dates. */
    class DateScale implements AxisScale {
        private long[] marks() {
            long min = (long) range.getMinimum(), max = (long) range.getMaximum();
            int field = stepField, count = stepCount;
            if (count <= 0 && startingUnits >= 0) {
                field = startingUnits;
                count = 1;
            }
            if (count <= 0) {
                long days = Math.max(1, (max - min) / 86400000L);
                if (days <= 14) {
                    field = Calendar.DAY_OF_MONTH;
                    count = 1;
                } else if (days <= 100) {
                    field = Calendar.WEEK_OF_YEAR;
                    count = 1;
                } else if (days <= 800) {
                    field = Calendar.MONTH;
                    count = 1;
                } else {
                    field = Calendar.YEAR;
                    count = 1;
                }
            }
            Calendar c = (Calendar) calendar.clone();
            c.setTimeInMillis(min);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            if (field == Calendar.MONTH || field == Calendar.YEAR)
                c.set(Calendar.DAY_OF_MONTH, 1);
            if (field == Calendar.YEAR)
                c.set(Calendar.MONTH, 0);
            java.util.ArrayList l = new java.util.ArrayList();
            while (c.getTimeInMillis() <= max && l.size() < 500) {
                if (c.getTimeInMillis() >= min)
                    l.add(Long.valueOf(c.getTimeInMillis()));
                c.add(field, count);
            }
            long[] r = new long[l.size()];
            for (int i = 0; i < r.length; i++)
                r[i] = ((Long) l.get(i)).longValue();
            return r;
        }

        public int getMarkCount() {
            return marks().length;
        }

        public double mapMark(int i) {
            return map(new Date(marks()[i]));
        }

        public String getLabelAt(int i) {
            return dateFormat.format(new Date(marks()[i]));
        }

        public AxisScale getSubScale() {
            return null;
        }
    }
}
