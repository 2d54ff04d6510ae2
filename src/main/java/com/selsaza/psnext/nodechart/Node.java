package com.selsaza.psnext.nodechart;

/**
 * A simple node in the node network
 */

public interface Node {
	/**
	 * x is the level, y the slot, when arranged by NetworkAutoArrange.
	 */
	public void setPosition(int x, int y);

	public int getPosX();

	public int getPosY();
}
