/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

/** An x and a y value per point. */
public interface ChartDataModel2D extends ChartDataModel {
    Object getXValueAt(int i);

    Object getYValueAt(int i);
}
