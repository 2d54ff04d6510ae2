package com.selsaza.psnext.nodechart;

import com.selsaza.psnext.util.ExtIterator;

/**
 * The NodeDataModel is the link between the node chart classes and the model (data). It provides a translation layer between the node chart classes and the underlying objects.
 */

public interface NodeDataModel {
	/**
	 * Creates a node at a position; the new node is not returned.
	 */
	public void addNode(int posX, int posY);

	public boolean removeNode(Node node);

	public boolean addLink(Node fromNode, Node toNode);

	/**
	 * Creates a node and links to it in one step.
	 */
	public boolean addLinkToNew(Node fromNode, int posX, int posY);

	public boolean removeLink(Node fromNode, Node toNode);

	public ExtIterator getNodes();

	/**
	 * Returns the nodes fromNode links to, in insertion order.
	 */
	public ExtIterator getLinks(Node fromNode);
}
