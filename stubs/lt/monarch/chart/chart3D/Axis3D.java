/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart3D;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import lt.monarch.chart.Axis;
import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.AxisScale;
import lt.monarch.chart.NormalizedPoint;
import lt.monarch.chart.Projector;

/** An axis of a 3D chart along one edge of the front plane. */
public class Axis3D extends Axis {
    /** true: along x at the bottom; false: along y at the left. */
    protected boolean horizontal;

    public Axis3D(AxisMapper mapper) {
        this(mapper, false);
    }

    public Axis3D(AxisMapper mapper, boolean horizontal) {
        super(mapper);
        this.horizontal = horizontal;
    }

    public java.awt.Font getFont() {
        return style.getFont("label");
    }

    public int getPreferedMargin(Graphics g) {
        return horizontal ? g.getFontMetrics(style.getFont("label")).getHeight() + 10 : 45;
    }

    protected NormalizedPoint at(double v) {
        return horizontal ? new NormalizedPoint(v, 0, 0) : new NormalizedPoint(0, v, 0);
    }

    public void draw(Graphics g) {
        drawAxis(g, true);
    }

    public void drawAxis(Graphics g, boolean labels) {
        Projector pr = chart().projector();
        g.setColor(style.getForeground());
        Point a = pr.project(at(0)), b = pr.project(at(1));
        g.drawLine(a.x, a.y, b.x, b.y);
        AxisScale scale = mapper == null ? null : mapper.getScale();
        if (scale == null)
            return;
        g.setFont(style.getFont("label"));
        FontMetrics fm = g.getFontMetrics();
        for (int i = 0; i < scale.getMarkCount(); i++) {
            double v = scale.mapMark(i);
            if (v < 0 || v > 1)
                continue;
            Point p = pr.project(at(v));
            String l = labels ? scale.getLabelAt(i) : null;
            if (horizontal) {
                g.drawLine(p.x, p.y, p.x, p.y + 4);
                if (l != null)
                    g.drawString(l, p.x - fm.stringWidth(l) / 2, p.y + 5 + fm.getAscent());
            } else {
                g.drawLine(p.x, p.y, p.x - 4, p.y);
                if (l != null)
                    g.drawString(l, p.x - 6 - fm.stringWidth(l), p.y + fm.getAscent() / 2);
            }
        }
    }
}
