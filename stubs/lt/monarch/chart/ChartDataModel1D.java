/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

/** One value per point (pie and radar series). */
public interface ChartDataModel1D extends ChartDataModel {
    Object getValueAt(int i);
}
