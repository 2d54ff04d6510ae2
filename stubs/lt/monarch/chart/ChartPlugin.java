/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

/** Something that works on a shown chart: zooming, rotating, drilling down. */
public interface ChartPlugin {
    void attach(Chart chart);

    void reset();
}
