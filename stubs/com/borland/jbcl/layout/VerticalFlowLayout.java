/*
 * Stand-in for com.borland.jbcl.layout.VerticalFlowLayout from the JBuilder layout library (no
 * registry serves it). Only what the project calls: a layout that places the visible children top
 * to bottom at their preferred heights, stretched to the container's width, with gaps, and the
 * column aligned to the top (0), middle (1) or bottom (2).
 */
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.Serializable;

/**
 * Stacks the visible children top to bottom at their preferred heights, each stretched across the
 * width inside the insets and hgap, with vgap between and around them; MIDDLE or BOTTOM moves the
 * column down by half or all of the spare height, never upward.
 */
public class VerticalFlowLayout implements LayoutManager, Serializable {
    private static final long serialVersionUID = 1L;

    public static final int TOP = 0;
    public static final int MIDDLE = 1;
    public static final int BOTTOM = 2;

    private int alignment = TOP;
    private int hgap = 5;
    private int vgap = 5;

    public VerticalFlowLayout() {
    }

    public VerticalFlowLayout(int alignment) {
        this.alignment = alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setVgap(int vgap) {
        this.vgap = vgap;
    }

    public int getVgap() {
        return vgap;
    }

    public void setHgap(int hgap) {
        this.hgap = hgap;
    }

    public int getHgap() {
        return hgap;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    private Dimension size(Container parent, boolean preferred) {
        Insets in = parent.getInsets();
        int w = 0;
        int h = 0;
        int n = 0;
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component c = parent.getComponent(i);
            if (!c.isVisible())
                continue;
            Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
            w = Math.max(w, d.width);
            h += d.height;
            n++;
        }
        if (n > 0)
            h += (n - 1) * vgap;
        return new Dimension(w + 2 * hgap + in.left + in.right, h + 2 * vgap + in.top + in.bottom);
    }

    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, false);
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int width = parent.getWidth() - in.left - in.right - 2 * hgap;
        int used = preferredLayoutSize(parent).height - in.top - in.bottom - 2 * vgap;
        int free = parent.getHeight() - in.top - in.bottom - 2 * vgap - used;
        int y = in.top + vgap;
        if (alignment == MIDDLE)
            y += Math.max(0, free / 2);
        else if (alignment == BOTTOM)
            y += Math.max(0, free);
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component c = parent.getComponent(i);
            if (!c.isVisible())
                continue;
            int h = c.getPreferredSize().height;
            c.setBounds(in.left + hgap, y, width, h);
            y += h + vgap;
        }
    }
}
