/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart;

import java.awt.Component;

/** The component a chart is shown in. */
public interface ChartContainer {
    Component getComponent();

    HotSpotMap getHotSpotMap();

    void addMouseListener(java.awt.event.MouseListener l);

    void removeMouseListener(java.awt.event.MouseListener l);

    void addMouseMotionListener(java.awt.event.MouseMotionListener l);

    void removeMouseMotionListener(java.awt.event.MouseMotionListener l);
}
