/*
 * Stand-in for the Monarch Charts library (lt.monarch.*), which no package registry serves.
 * Written for this project from the calls its reports make; it draws the charts with Java 2D.
 */
package lt.monarch.chart.util;

import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

/** Sets the Java 2D state on graphics that may not be a Graphics2D (then it does nothing). */
public class Graphics2DFallback {
    public static final Graphics2DFallback strategy = new Graphics2DFallback();

    public boolean isGraphics2D(Graphics g) {
        return g instanceof Graphics2D;
    }

    public void setAntialiasing(Graphics g, boolean on) {
        if (g instanceof Graphics2D)
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, on ? RenderingHints.VALUE_ANTIALIAS_ON
                    : RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    public void setHints(Graphics g, RenderingHints hints) {
        if (g instanceof Graphics2D && hints != null)
            ((Graphics2D) g).addRenderingHints(hints);
    }

    /** Sets the stroke; anything that is not a stroke (null too) sets the plain one. */
    public void setStroke(Graphics g, Object s) {
        if (g instanceof Graphics2D)
            ((Graphics2D) g).setStroke(s instanceof Stroke ? (Stroke) s : new java.awt.BasicStroke(1f));
    }

    public void setComposite(Graphics g, Composite c) {
        if (g instanceof Graphics2D)
            ((Graphics2D) g).setComposite(c != null ? c : java.awt.AlphaComposite.SrcOver);
    }

    public void setPaint(Graphics g, java.awt.Paint p) {
        if (g instanceof Graphics2D)
            ((Graphics2D) g).setPaint(p);
        else if (p instanceof java.awt.Color)
            g.setColor((java.awt.Color) p);
    }
}
