/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

/** Maps the values of one axis to 0..1 and gives the axis's scale (its marks). */
public interface AxisMapper {
    double map(Object value);

    AxisScale getScale();
}
