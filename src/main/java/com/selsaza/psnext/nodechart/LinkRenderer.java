package com.selsaza.psnext.nodechart;

import java.awt.Graphics;
import java.awt.Point;

/**
 * Draws links and finds which link a point falls on.
 */
public interface LinkRenderer {
	/**
	 * Render a link between two nodes.
	 */
	public void render(LinkRendererInfo lri, Graphics g);

	/**
	 * Hit test of a point against a link.
	 */
	public int hitTest(LinkRendererInfo lri, Point m_hitPoint);
}
