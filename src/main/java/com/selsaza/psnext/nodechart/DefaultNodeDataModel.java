/*
 * Keeps an in-memory list of DefaultNode objects and stores each link on its source node. For that
 * reason every link method casts its node to DefaultNode and fails with a ClassCastException on
 * any other Node type.
 */
package com.selsaza.psnext.nodechart;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;

/**
 * A non-persistent data model based on plain DefaultNode objects
 */

public class DefaultNodeDataModel implements NodeDataModel {
	private LinkedNodeList nodes;

	public DefaultNodeDataModel() {
		nodes = new LinkedNodeList();
	}

	/**
	 * Creates the node and adds it to the model list.
	 */
	private Node createNode(int posX, int posY) {
		DefaultNode theNode = new DefaultNode(posX, posY);
		nodes.add(theNode);
		return theNode;
	}

	@Override
	public void addNode(int posX, int posY) {
		createNode(posX, posY);
	}

	@Override
	public boolean removeNode(Node node) {
		// Only drops the node from the model list; links that other nodes hold to it are left as
		// they are.
		return nodes.remove(node);
	}

	@Override
	public boolean addLink(Node fromNode, Node toNode) {
		return ((DefaultNode) fromNode).addLink(toNode);
	}

	@Override
	public boolean addLinkToNew(Node fromNode, int posX, int posY) {
		Node toNode = createNode(posX, posY);
		if (toNode != null)
			return addLink(fromNode, toNode);
		else
			return false;
	}

	@Override
	public boolean removeLink(Node fromNode, Node toNode) {
		return ((DefaultNode) fromNode).removeLink(toNode);
	}

	@Override
	public ExtIterator getNodes() {
		return nodes.extIterator();
	}

	@Override
	public ExtIterator getLinks(Node fromNode) {
		return ((DefaultNode) fromNode).linkIterator();
	}
}
