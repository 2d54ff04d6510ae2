/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

/** A plain range of values. */
public class SimpleAxisMapperRange extends AxisMapperRange {
    public SimpleAxisMapperRange() {
    }

    public SimpleAxisMapperRange(double min, double max) {
        super(min, max);
    }
}
