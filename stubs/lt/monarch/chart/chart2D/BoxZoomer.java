/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.AxisMapperRange;
import lt.monarch.chart.Chart;
import lt.monarch.chart.ChartPlugin;
import lt.monarch.chart.ScrollableAxisMapper;

/** Dragging a box zooms the axes into it; a double click shows all again. */
public class BoxZoomer extends MouseAdapter implements ChartPlugin {
    protected final Axis2D xAxis, yAxis;
    protected Chart chart;
    private java.awt.Point from;

    public BoxZoomer(Axis2D xAxis, Axis2D yAxis) {
        this.xAxis = xAxis;
        this.yAxis = yAxis;
    }

    public void attach(Chart chart) {
        this.chart = chart;
        if (chart.container() != null) {
            chart.container().getComponent().addMouseListener(this);
            chart.container().getComponent().addMouseMotionListener(this);
        }
    }

    /** The chart the zoomer works on. */
    public Chart chart() {
        return chart;
    }

    private static AxisMapperRange view(Axis2D a) {
        AxisMapper m = a == null ? null : a.getMapper();
        return m instanceof ScrollableAxisMapper ? ((ScrollableAxisMapper) m).getViewRange() : null;
    }

    public void reset() {
        for (Axis2D a : new Axis2D[] { xAxis, yAxis }) {
            AxisMapperRange r = view(a);
            if (r != null)
                r.setRange(0, 1);
        }
    }

    public void mousePressed(MouseEvent e) {
        from = e.getPoint();
        if (e.getClickCount() == 2) {
            reset();
            from = null;
            repaint();
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (from == null || chart == null)
            return;
        Rectangle area = chart.projector().getProjectionArea();
        int x0 = Math.min(from.x, e.getX()), x1 = Math.max(from.x, e.getX());
        int y0 = Math.min(from.y, e.getY()), y1 = Math.max(from.y, e.getY());
        from = null;
        if (x1 - x0 < 5 || y1 - y0 < 5 || area.width <= 0 || area.height <= 0)
            return;
        zoom(view(xAxis), (x0 - area.x) / (double) area.width, (x1 - area.x) / (double) area.width);
        zoom(view(yAxis), (area.y + area.height - y1) / (double) area.height, (area.y + area.height - y0) / (double) area.height);
        repaint();
    }

    private static void zoom(AxisMapperRange r, double a, double b) {
        if (r == null)
            return;
        double len = r.getMaximum() - r.getMinimum();
        r.setRange(r.getMinimum() + Math.max(0, a) * len, r.getMinimum() + Math.min(1, b) * len);
    }

    private void repaint() {
        if (chart != null && chart.container() != null)
            chart.container().getComponent().repaint();
    }

    public void mouseMoved(MouseEvent e) {
    }
}
