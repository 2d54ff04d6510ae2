/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.util.HashMap;
import java.util.Map;
import lt.monarch.chart.AbstractChartObject;
import lt.monarch.chart.AxisScale;
import lt.monarch.chart.Projector;

/** The spokes of a radar chart, the rings of the value marks and the spoke titles. */
public class RadarAxisSet extends AbstractChartObject {
    protected final RadarMapper mapper;
    protected int gridDepth = 1;
    protected boolean axisLabels = true;
    protected final Map titles = new HashMap();

    public RadarAxisSet(RadarMapper mapper) {
        this.mapper = mapper;
    }

    public void setGridDepth(int d) {
        gridDepth = d;
    }

    public void showAxisLabels(boolean b) {
        axisLabels = b;
    }

    public void setTitle(int axis, String title) {
        titles.put(Integer.valueOf(axis), title);
    }

    public void draw(Graphics g) {
        Projector pr = chart().projector();
        int n = mapper.getAxisCount();
        if (n == 0)
            return;
        Color grid = style.getColor("grid");
        g.setColor(grid != null ? grid : Color.lightGray);
        AxisScale scale = mapper.getAxisMapper() == null ? null : mapper.getAxisMapper().getScale();
        int rings = scale == null ? 4 : scale.getMarkCount();
        for (int r = 0; r < rings; r++) {
            double v = scale == null ? (r + 1) / (double) rings : scale.mapMark(r);
            int[] xs = new int[n], ys = new int[n];
            for (int i = 0; i < n; i++) {
                Point p = pr.project(mapper.map(i, v));
                xs[i] = p.x;
                ys[i] = p.y;
            }
            g.drawPolygon(xs, ys, n);
            if (axisLabels && scale != null) {
                g.setColor(style.getForeground());
                g.drawString(scale.getLabelAt(r), xs[0] + 2, ys[0]);
                g.setColor(grid != null ? grid : Color.lightGray);
            }
        }
        Point c = pr.project(mapper.map(0, 0));
        FontMetrics fm = g.getFontMetrics(style.getFont("title"));
        for (int i = 0; i < n; i++) {
            Point p = pr.project(mapper.map(i, 1));
            g.setColor(grid != null ? grid : Color.lightGray);
            g.drawLine(c.x, c.y, p.x, p.y);
            Object t = titles.containsKey(Integer.valueOf(i)) ? titles.get(Integer.valueOf(i)) : mapper.getAxis(i);
            if (t != null) {
                String s = t.toString();
                g.setColor(style.getForeground());
                g.setFont(style.getFont("title"));
                int x = p.x < c.x - 2 ? p.x - fm.stringWidth(s) - 3 : p.x > c.x + 2 ? p.x + 3 : p.x - fm.stringWidth(s) / 2;
                int y = p.y < c.y ? p.y - 3 : p.y + fm.getAscent() + 2;
                g.drawString(s, x, y);
            }
        }
    }
}
