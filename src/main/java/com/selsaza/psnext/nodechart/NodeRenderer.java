/*
 * Lets a NodeGrid draw nodes: it supplies a component to stamp into a node's cell, the polygon
 * used for hit tests and selection outlines, and the adjustment of a drag connector to the node's
 * shape.
 */
package com.selsaza.psnext.nodechart;

import java.awt.Polygon;
import java.awt.Rectangle;

import javax.swing.JComponent;

public interface NodeRenderer
{
    public abstract JComponent getComponent4(Node node, NodeGrid nodegrid, boolean selected);

    public abstract Polygon getPolygon(Node node, Rectangle bounds);

    public abstract void drawConnector(Node node, Rectangle bounds, DLine connector);
}
