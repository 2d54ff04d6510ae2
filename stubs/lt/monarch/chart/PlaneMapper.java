/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

/** Places the two values of a series point on a plane of the chart's unit cube. */
public interface PlaneMapper {
    NormalizedPoint map(double x, double y);

    NormalizedPoint map(double x, double y, NormalizedPoint dst);
}
