/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

/** An x, y and z value per point (bubbles: z is the size). */
public interface ChartDataModel3D extends ChartDataModel {
    Object getXValueAt(int i);

    Object getYValueAt(int i);

    Object getZValueAt(int i);
}
