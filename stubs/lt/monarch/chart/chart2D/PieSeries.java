/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Arc2D;
import lt.monarch.chart.AbstractChartSeries;
import lt.monarch.chart.ChartDataModel;
import lt.monarch.chart.ChartDataModel1D;
import lt.monarch.chart.ChartDataModel2D;
import lt.monarch.chart.ChartDataModelAnnotations;
import lt.monarch.chart.ChartEntity;
import lt.monarch.chart.IndexedChartElementEntity;
import lt.monarch.chart.legend.Legend;
import lt.monarch.chart.legend.LegendBoxSymbol;

/** A pie: one slice per value, the slice's angle its share of the total. */
public class PieSeries extends AbstractChartSeries {
    protected static final Color[] SLICE_COLORS = { new Color(0x4F81BD), new Color(0xC0504D), new Color(0x9BBB59), new Color(0x8064A2),
            new Color(0x4BACC6), new Color(0xF79646), new Color(0x2C4D75), new Color(0x772C2A), new Color(0x5F7530), new Color(0x4D3B62) };
    protected double radius = 0.8;
    protected Double innerRadius;
    protected int labelPaintMode = 1;
    protected boolean exploding, rotation, zooming;
    protected double startAngle = 90;

    public PieSeries(ChartDataModel model) {
        super(model, null, null, null);
    }

    /** Angle in degrees (counter-clockwise from 3 o'clock) where the first slice starts. */
    public void setStartAngle(double degrees) {
        startAngle = degrees;
    }

    public void enableExploding(boolean b) {
        exploding = b;
    }

    public void enableRotation(boolean b) {
        rotation = b;
    }

    public void enableZooming(boolean b) {
        zooming = b;
    }

    public void setInitRadius(double r) {
        radius = r;
    }

    public double getRadius() {
        return radius;
    }

    public void setInnerRadius(Double r) {
        innerRadius = r;
    }

    public void setLabelPaintMode(int m) {
        labelPaintMode = m;
    }

    public void setLabelModifiers(int a, int b, int c) {
    }

    /** The entity of a slice; its explosion radius pushes the slice out of the pie. */
    public PieChartEntity getPieChartEntity(int i) {
        return new PieChartEntity(i);
    }

    protected final java.util.Map explosion = new java.util.HashMap();

    /** A slice of the pie. */
    public class PieChartEntity extends IndexedChartElementEntity {
        public PieChartEntity(int i) {
            super(PieSeries.this, i, label(i));
        }

        public void setExplosionRadius(double r) {
            explosion.put(Integer.valueOf(getIndex()), Double.valueOf(r));
        }
    }

    protected double valueAt(int i) {
        Object v = model instanceof ChartDataModel1D ? ((ChartDataModel1D) model).getValueAt(i) : ((ChartDataModel2D) model).getYValueAt(i);
        double d = value(v);
        return Double.isNaN(d) || d < 0 ? 0 : d;
    }

    protected String label(int i) {
        return model instanceof ChartDataModelAnnotations ? ((ChartDataModelAnnotations) model).getLabelAt(i) : null;
    }

    public Color sliceColor(int i) {
        Color c = style.getColor("slice" + i);
        return c != null ? c : SLICE_COLORS[i % SLICE_COLORS.length];
    }

    public Legend.Entry[] createLegendEntries() {
        Legend.Entry[] e = new Legend.Entry[model.getValueCount()];
        for (int i = 0; i < e.length; i++)
            e[i] = new Legend.Entry(label(i) == null ? "" : label(i), new LegendBoxSymbol(sliceColor(i)));
        return e;
    }

    public void draw(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        Rectangle area = chart().projector().getProjectionArea();
        double total = 0;
        for (int i = 0; i < model.getValueCount(); i++)
            total += valueAt(i);
        if (total <= 0)
            return;
        double d = Math.min(area.width, area.height) * radius;
        double cx = area.getCenterX(), cy = area.getCenterY();
        double angle = startAngle;
        FontMetrics fm = g2.getFontMetrics(style.getFont("label"));
        g2.setFont(style.getFont("label"));
        for (int i = 0; i < model.getValueCount(); i++) {
            double ext = 360 * valueAt(i) / total;
            Double ex = (Double) explosion.get(Integer.valueOf(i));
            double mid0 = Math.toRadians(angle - ext / 2), off = ex == null ? 0 : Math.max(0, ex.doubleValue()) * d * 0.25;
            Arc2D arc = new Arc2D.Double(cx - d / 2 + Math.cos(mid0) * off, cy - d / 2 - Math.sin(mid0) * off, d, d, angle, -ext, Arc2D.PIE);
            g2.setColor(sliceColor(i));
            g2.fill(arc);
            g2.setColor(Color.white);
            g2.draw(arc);
            addHotSpot(arc, i);
            String l = label(i);
            if (labelPaintMode != 0 && l != null && ext > 8) {
                double mid = Math.toRadians(angle - ext / 2);
                int lx = (int) (cx + Math.cos(mid) * d * 0.62), ly = (int) (cy - Math.sin(mid) * d * 0.62);
                g2.setColor(style.getForeground());
                g2.drawString(l, lx - (Math.cos(mid) < 0 ? fm.stringWidth(l) : 0), ly + fm.getAscent() / 2);
            }
            angle -= ext;
        }
        if (innerRadius != null && innerRadius.doubleValue() > 0) {
            double id = d * innerRadius.doubleValue();
            Color bg = chart().style.getColor("background");
            g2.setColor(bg != null ? bg : Color.white);
            g2.fill(new java.awt.geom.Ellipse2D.Double(cx - id / 2, cy - id / 2, id, id));
        }
    }
}
