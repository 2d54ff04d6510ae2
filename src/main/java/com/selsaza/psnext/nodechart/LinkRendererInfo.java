/*
 * Carries one link's end nodes, grid and active flag to renderers.
 */
package com.selsaza.psnext.nodechart;

public class LinkRendererInfo {
	public Node from;
	public Node to;
	public NodeGrid grid;
	public boolean active;
}
