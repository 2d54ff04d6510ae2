/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart3D;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import lt.monarch.chart.Chart;
import lt.monarch.chart.ChartPlugin;

/** The mouse wheel zooms a 3D chart in and out. */
public class ChartZoomer implements ChartPlugin, MouseWheelListener {
    protected Chart chart;
    private double scale = 1;

    public void attach(Chart chart) {
        this.chart = chart;
        if (chart.container() != null)
            chart.container().getComponent().addMouseWheelListener(this);
    }

    public void reset() {
        scale = 1;
        apply();
    }

    private void apply() {
        if (chart != null && chart.projector() instanceof SimpleProjector3D) {
            ((SimpleProjector3D) chart.projector()).setScaling(scale, 0, 0);
            if (chart.container() != null)
                chart.container().getComponent().repaint();
        }
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        scale = Math.max(0.3, Math.min(3, scale * (e.getWheelRotation() < 0 ? 1.1 : 1 / 1.1)));
        apply();
    }
}
