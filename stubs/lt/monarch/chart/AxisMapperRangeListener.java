/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

/** Told of the changes of an axis range. */
public interface AxisMapperRangeListener {
    void rangeAdjusting(AxisMapperRange range);

    void rangeShifted(AxisMapperRange range);

    void rangeChanged(AxisMapperRange range);
}
