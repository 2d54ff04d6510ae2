/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

/** Base of the axis mappers: a number or date value becomes 0..1 over the range. */
public abstract class AbstractAxisMapper implements AxisMapper {
    protected AxisScale scale;

    public abstract double map(Object value);

    public AxisScale getScale() {
        if (scale == null)
            scale = createScale();
        return scale;
    }

    protected AxisScale createScale() {
        return null;
    }

    /** The mapping changed: the scale is made again from the new range. */
    public void fireMappingChanged() {
        scale = null;
    }

    /** The value as a number: numbers as they are, dates as milliseconds. */
    public static double toDouble(Object value) {
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof java.util.Date)
            return ((java.util.Date) value).getTime();
        if (value instanceof java.util.Calendar)
            return ((java.util.Calendar) value).getTimeInMillis();
        return Double.NaN;
    }
}
