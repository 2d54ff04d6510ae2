/*
 * Stand-in for com.borland.jbcl.layout.BoxLayout2, the JBuilder bean form of Swing's BoxLayout
 * (no registry serves the JBuilder layout library). Only what the project's dialogs call: a
 * no-argument layout that stacks the children of its container along one axis, by default
 * vertically.
 */
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.io.Serializable;

import javax.swing.BoxLayout;

/**
 * Hands every sizing and layout call to a Swing BoxLayout built on first use for the container
 * asked about, and built again when another container is passed or setAxis is called; the add and
 * remove callbacks do nothing.
 */
public class BoxLayout2 implements LayoutManager2, Serializable {
    private static final long serialVersionUID = 1L;

    private int axis = BoxLayout.Y_AXIS;
    private transient BoxLayout box;
    private transient Container target;

    public BoxLayout2() {
    }

    public BoxLayout2(int axis) {
        this.axis = axis;
    }

    public int getAxis() {
        return axis;
    }

    public void setAxis(int axis) {
        this.axis = axis;
        box = null;
    }

    private BoxLayout box(Container c) {
        if (box == null || target != c) {
            target = c;
            box = new BoxLayout(c, axis);
        }
        return box;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void addLayoutComponent(Component comp, Object constraints) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        return box(parent).preferredLayoutSize(parent);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return box(parent).minimumLayoutSize(parent);
    }

    public Dimension maximumLayoutSize(Container parent) {
        return box(parent).maximumLayoutSize(parent);
    }

    public void layoutContainer(Container parent) {
        box(parent).layoutContainer(parent);
    }

    public float getLayoutAlignmentX(Container parent) {
        return box(parent).getLayoutAlignmentX(parent);
    }

    public float getLayoutAlignmentY(Container parent) {
        return box(parent).getLayoutAlignmentY(parent);
    }

    public void invalidateLayout(Container parent) {
        box(parent).invalidateLayout(parent);
    }
}
