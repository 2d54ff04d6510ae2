/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart3D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Arc2D;
import lt.monarch.chart.ChartDataModel;
import lt.monarch.chart.PlaneMapper;
import lt.monarch.chart.chart2D.PieSeries;

/** A pie with a thickness: the slices drawn as a tilted disc over its side wall. */
public class PieSeries3D extends PieSeries {
    protected final PlaneMapper top, bottom;
    protected final java.util.Map explode = new java.util.HashMap();

    public PieSeries3D(ChartDataModel model, PlaneMapper top, PlaneMapper bottom) {
        super(model);
        this.top = top;
        this.bottom = bottom;
    }

    public void setPieRadius(double r) {
        radius = r;
    }

    public void setExplodeRadius(int slice, double r) {
        explode.put(Integer.valueOf(slice), Double.valueOf(r));
    }

    public void draw(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        Rectangle area = chart().projector().getProjectionArea();
        double total = 0;
        for (int i = 0; i < model.getValueCount(); i++)
            total += valueAt(i);
        if (total <= 0)
            return;
        double w = Math.min(area.width, area.height * 1.6) * radius, h = w * 0.5, thick = h * 0.2;
        double cx = area.getCenterX(), cy = area.getCenterY() - thick / 2;
        for (int layer = (int) thick; layer >= 0; layer--) {
            double angle = startAngle;
            for (int i = 0; i < model.getValueCount(); i++) {
                double ext = 360 * valueAt(i) / total;
                Double ex = (Double) explode.get(Integer.valueOf(i));
                double mid = Math.toRadians(angle - ext / 2), off = ex == null ? 0 : ex.doubleValue() * w * 0.1;
                double dx = Math.cos(mid) * off, dy = -Math.sin(mid) * off * 0.5;
                Arc2D arc = new Arc2D.Double(cx - w / 2 + dx, cy - h / 2 + dy + layer, w, h, angle, -ext, Arc2D.PIE);
                Color c = sliceColor(i);
                g2.setColor(layer == 0 ? c : c.darker());
                g2.fill(arc);
                if (layer == 0) {
                    g2.setColor(Color.white);
                    g2.draw(arc);
                    addHotSpot(arc, i);
                }
                angle -= ext;
            }
        }
    }
}
