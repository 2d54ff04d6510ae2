/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

/** Labels and descriptions of the points of a model (tool tips, pie labels). */
public interface ChartDataModelAnnotations {
    String getLabelAt(int i);

    String getDescriptionAt(int i);
}
