/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

/** Data of a chart series. */
public interface ChartDataModel {
    int getValueCount();

    void addListener(ChartDataModelListener l);

    void removeListener(ChartDataModelListener l);
}
