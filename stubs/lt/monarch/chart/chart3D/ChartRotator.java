/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart3D;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import lt.monarch.chart.Chart;
import lt.monarch.chart.ChartPlugin;

/** Dragging with the mouse turns a 3D chart (rotation and elevation of its projector). */
public class ChartRotator extends MouseAdapter implements ChartPlugin {
    protected Chart chart;
    private java.awt.Point last;
    /** Angles in degrees; the projector takes radians. */
    private double rotation = 30, elevation = 30;

    public void attach(Chart chart) {
        this.chart = chart;
        if (chart.container() != null) {
            chart.container().getComponent().addMouseListener(this);
            chart.container().getComponent().addMouseMotionListener(this);
        }
    }

    public void reset() {
        rotation = elevation = 30;
        apply();
    }

    private void apply() {
        if (chart != null && chart.projector() instanceof SimpleProjector3D) {
            ((SimpleProjector3D) chart.projector()).setRotationAngle(Math.toRadians(rotation));
            ((SimpleProjector3D) chart.projector()).setElevationAngle(Math.toRadians(elevation));
            if (chart.container() != null)
                chart.container().getComponent().repaint();
        }
    }

    public void mousePressed(MouseEvent e) {
        last = e.getPoint();
    }

    public void mouseDragged(MouseEvent e) {
        if (last == null)
            return;
        rotation = Math.max(0, Math.min(80, rotation + (e.getX() - last.x) * 0.5));
        elevation = Math.max(0, Math.min(80, elevation - (e.getY() - last.y) * 0.5));
        last = e.getPoint();
        apply();
    }
}
