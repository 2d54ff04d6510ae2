/*
 * A tool tip that pads its preferred size and paints a translucent rounded frame, clearing opacity
 * up its parent chain and, when it sits in a window of its own, making that window translucent.
 * Asking for the tip text marks the tip as requested and hands a ToolTipProvider carrying that
 * text to the session scheduler.
 */
package com.selsaza.psnext.util;

import com.sun.awt.AWTUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Tool tip
 */
public class ExtJToolTip extends JToolTip {
    /**
     * Set to true by every getToolTipText call and not reset anywhere in this class.
     */
    public boolean tipRequested = false;

    public ExtJToolTip() {
        super();
        setOpaque(false);
        System.out.println("light = " + isLightweight());

        // lightweight tips
        boolean light = ToolTipManager.sharedInstance().isLightWeightPopupEnabled();
        System.out.println(" light  x = " + light);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // Twenty pixels are added to each dimension to leave room for the inset frame and its wide
        // stroke; for example, a 100x18 tip becomes 120x38.
        size = new Dimension((int) size.getWidth() + 20, (int) size.getHeight() + 20);
        return size;
    }

    @Override
    public void paintComponent(Graphics g) {
        Component comp = getParent();
        Component p;
        Window window = null;
        window = SwingUtilities.getWindowAncestor(comp);
        // The tip has a window of its own only when it is not shown inside the invoker's window.
        boolean ownWindow = window != null && getComponent() != null && window != SwingUtilities.getWindowAncestor(getComponent());
        // The walk runs only when the tip has its own window; otherwise p starts as null and no
        // ancestor is touched. Each opaque JComponent ancestor is made non-opaque so the rounded
        // corners show what lies beneath.
        for (p = ownWindow ? comp : null; p != null; p = p.getParent()) {
            if (p instanceof JPanel) {
                ((JPanel) p).setOpaque(false);
                if (p instanceof javax.swing.JRootPane) {
                    break;
                }
            }

            if (p instanceof JComponent) {
                JComponent pc = (JComponent) p;
                if (pc.isOpaque()) {
                    pc.setOpaque(false);
                }
            }
        }

        // Window opacity is only changed after the platform reports per-pixel translucency
        // support; the window is made non-opaque and set to 90% opacity.
        if (ownWindow && AWTUtilities.isTranslucencySupported(AWTUtilities.Translucency.PERPIXEL_TRANSLUCENT)) {
            AWTUtilities.getWindowOpacity(window);
            AWTUtilities.setWindowOpaque(window, false);
            AWTUtilities.setWindowOpacity(window, (float) .9);
        } else if (ownWindow)
            System.out.println("AWTUtilities.setWindowOpaque not supported");

        final float radius = 15;
        final int deltax = 6;
        final int deltay = 6;

        // The frame is inset 6 pixels at the top and left and 9 at the bottom and right; a 120x38
        // tip gives a frame at (6,6) sized 111x29.
        RoundRectangle2D.Float frame = new RoundRectangle2D.Float(deltax, deltay, getWidth() - 1 - deltax - 2, getHeight() - 1 - deltay - 2, radius, radius);
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(new Color(200, 200, 200, 50));
        g2.fill(frame);
        g2.setColor(new Color(30, 30, 30, 50));
        g2.setStroke(new BasicStroke(5));

        g2.draw(frame);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);

        String text = "This is the tool tip text";
        if (text != null) {
            int xlen = 10;
            FontMetrics metrics = g2.getFontMetrics();
            int yheight = metrics.getAscent();

            Color color = new Color(0, 0, 0);
            g2.setColor(color);
            // The baseline at (height + ascent) / 2 centres the glyphs vertically; with height 38
            // and ascent 12 the text is drawn at y = 25.
            g2.drawString(text, xlen, (getHeight() + yheight) / 2);
        }

    }

    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        System.out.println("set tooltip text called");
    }

    @Override
    public String getToolTipText() {
        tipRequested = true;
        String tipText = getTipText();

        // The provider is built after tipRequested is set, so its active flag is always true here;
        // it is scheduled with a delay of 100.
        Util.getSession().getScheduler().schedule(new ToolTipProvider(tipText, tipRequested), 100);
        return tipText;
    }

    public static class ToolTipProvider {
        public String tipText;
        public boolean active = false;

        public ToolTipProvider(String tipText, boolean active) {
            this.tipText = tipText;
            this.active = active;
        }
    }
}
