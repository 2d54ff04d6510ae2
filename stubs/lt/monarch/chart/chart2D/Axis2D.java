/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.chart2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import lt.monarch.chart.Axis;
import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.AxisScale;
import lt.monarch.chart.Projector;

/** An axis of a 2D chart along one side of the plot area. */
public class Axis2D extends Axis {
    /** 0 bottom, 1 top, 2 left, 3 right. */
    protected int side;
    protected LinearLabelLayouter labelLayouter;
    /** Visible pixel span of the axis, for label layout. */
    protected int start, stop;
    /** Labels hang from the top of the axis band (the axis above the plot). */
    protected boolean alignTop = false;
    /** The finest scale whose marks were drawn last. */
    protected AxisScale finestVisibleScale;
    /** Rotation of the labels (radians). */
    protected double labelRotation = 0;
    protected int maxRotatedLabelHeight = 0;
    /** Marks closer than this (pixels) are not drawn. */
    protected int minTickSpacing = 4;

    public boolean getDrawDots() {
        return drawDots;
    }

    public int getTickOrientation() {
        return tickOrientation;
    }

    public java.awt.Font getFont() {
        return style.getFont("label");
    }

    public java.awt.Font getKeyLabelFont() {
        return getFont().deriveFont(java.awt.Font.BOLD);
    }

    public LinearLabelLayouter getLabelLayout() {
        if (labelLayouter == null)
            labelLayouter = new SimpleLinearLabelLayouter();
        return labelLayouter;
    }

    /** Height of the axis title, 0 without one. */
    public int getTitleHeight(Graphics g) {
        return title == null || title.length() == 0 ? 0 : g.getFontMetrics(style.getFont("title")).getHeight();
    }

    /** The band beside the plot area the axis is drawn in. */
    public Rectangle getBounds() {
        Rectangle area = chart().projector().getProjectionArea();
        switch (side) {
        case 1:
            return new Rectangle(area.x, area.y - getHeight(), area.width, getHeight());
        case 2:
            return new Rectangle(area.x - getHeight(), area.y, getHeight(), area.height);
        case 3:
            return new Rectangle(area.x + area.width, area.y, getHeight(), area.height);
        default:
            return new Rectangle(area.x, area.y + area.height, area.width, getHeight());
        }
    }

    public Axis2D(AxisMapper mapper, int side) {
        super(mapper);
        this.side = side;
    }

    public boolean isHorizontal() {
        return side < 2;
    }

    public void setSide(int side) {
        this.side = side;
    }

    public void setLabelLayout(LinearLabelLayouter l) {
        labelLayouter = l;
    }

    /** Height (or width for vertical axes) the axis takes beside the plot area. */
    public int getHeight() {
        return labelSpace() + (title != null && title.length() > 0 ? 16 : 0);
    }

    /** Room of the marks and their labels, without the title. */
    protected int labelSpace() {
        return isHorizontal() ? 24 : 45;
    }

    protected Point at(double v) {
        Projector p = chart().projector();
        switch (side) {
        case 1:
            return p.project(new Point2D(v, 1));
        case 2:
            return p.project(new Point2D(0, v));
        case 3:
            return p.project(new Point2D(1, v));
        default:
            return p.project(new Point2D(v, 0));
        }
    }

    public void draw(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        Color fg = style.getForeground();
        g2.setColor(fg);
        g2.setStroke(new BasicStroke(1f));
        Point a = at(0), b = at(1);
        start = isHorizontal() ? a.x : b.y;
        stop = isHorizontal() ? b.x : a.y;
        g2.drawLine(a.x, a.y, b.x, b.y);
        drawLabels(g, labelLayouter);
        if (title != null && title.length() > 0) {
            g2.setFont(style.getFont("title"));
            FontMetrics fm = g2.getFontMetrics();
            Rectangle area = chart().projector().getProjectionArea();
            if (isHorizontal()) {
                int y = side == 0 ? area.y + area.height + labelSpace() + fm.getAscent() : area.y - labelSpace() - fm.getDescent();
                g2.drawString(title, area.x + (area.width - fm.stringWidth(title)) / 2, y);
            } else {
                AffineTransform old = g2.getTransform();
                int x = side == 2 ? area.x - labelSpace() - 4 : area.x + area.width + labelSpace() + fm.getAscent() + 4;
                g2.translate(x, area.y + (area.height + fm.stringWidth(title)) / 2);
                g2.rotate(-Math.PI / 2);
                g2.drawString(title, 0, 0);
                g2.setTransform(old);
            }
        }
    }

    /** Draws the marks of the scale and their labels. */
    public void drawLabels(Graphics g, LinearLabelLayouter layouter) {
        AxisScale scale = mapper == null ? null : mapper.getScale();
        if (scale == null)
            return;
        Graphics2D g2 = (Graphics2D) g;
        g2.setFont(style.getFont("label"));
        FontMetrics fm = g2.getFontMetrics();
        int lastEnd = Integer.MIN_VALUE;
        for (int i = 0; i < scale.getMarkCount(); i++) {
            double v = scale.mapMark(i);
            if (v < -1e-9 || v > 1 + 1e-9)
                continue;
            Point p = at(v);
            String label = scale.getLabelAt(i);
            int w = label == null ? 0 : fm.stringWidth(label);
            switch (side) {
            case 0:
            case 1:
                g2.drawLine(p.x, p.y, p.x, p.y + (side == 0 ? 4 : -4));
                if (label != null && p.x - w / 2 > lastEnd + 2) {
                    int y = side == 0 ? p.y + 5 + fm.getAscent() : p.y - 6;
                    if (labelsRotation != 0) {
                        AffineTransform old = g2.getTransform();
                        g2.translate(p.x, p.y + 6);
                        g2.rotate(-labelsRotation);
                        g2.drawString(label, -w, fm.getAscent() / 2);
                        g2.setTransform(old);
                    } else {
                        g2.drawString(label, p.x - w / 2, y);
                        lastEnd = p.x + w / 2;
                    }
                }
                break;
            default:
                g2.drawLine(p.x, p.y, p.x + (side == 2 ? -4 : 4), p.y);
                if (label != null)
                    g2.drawString(label, side == 2 ? p.x - 6 - w : p.x + 6, p.y + fm.getAscent() / 2 - 1);
            }
        }
    }
}
