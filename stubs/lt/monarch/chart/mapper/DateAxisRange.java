/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.mapper;

import java.util.Date;
import lt.monarch.chart.AxisMapperRange;

/** A range of dates (milliseconds). */
public class DateAxisRange extends AxisMapperRange {
    public DateAxisRange(Date min, Date max) {
        super(min.getTime(), max.getTime());
    }

    public long getLongMinimum() {
        return (long) minimum;
    }

    public long getLongMaximum() {
        return (long) maximum;
    }

    public Date getMinimumDate() {
        return new Date((long) minimum);
    }

    public Date getMaximumDate() {
        return new Date((long) maximum);
    }

    /** The whole range as dates. */
    public DateRange getRange() {
        return new DateRange(getMinimumDate(), getMaximumDate());
    }

    /** A pair of dates. */
    public static class DateRange {
        private final Date min, max;

        public DateRange(Date min, Date max) {
            this.min = min;
            this.max = max;
        }

        public Date getMinimum() {
            return min;
        }

        public Date getMaximum() {
            return max;
        }
    }
}
