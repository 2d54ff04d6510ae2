/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

/** Told when a model's data changes. */
public interface ChartDataModelListener {
    void dataChanged(ChartDataModel model);
}
