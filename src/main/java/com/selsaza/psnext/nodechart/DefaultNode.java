/*
 * Holds a node's grid position and the list of nodes it links to. Copies made by clone or the copy
 * constructor take a clone of the source's link list rather than sharing it.
 */
package com.selsaza.psnext.nodechart;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;

/**
 * A simple implementation of the Node interface
 */
public class DefaultNode implements Node, Cloneable {
	private int posX; /* node position */
	private int posY;
	private LinkedNodeList links; /* the nodes this node links to */

	public DefaultNode(int posX, int posY) {
		links = new LinkedNodeList();
		this.posX = posX;
		this.posY = posY;
	}

	public DefaultNode(DefaultNode src) {
		copyFrom(src);
	}

	@Override
	public int getPosX() {
		return posX;
	}

	@Override
	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	@Override
	public int getPosY() {
		return posY;
	}

	public LinkedNodeList getLinks() {
		return links;
	}

	/**
	 * The given list is stored as is, so later changes to it by the caller show up in this node.
	 */
	public void setLinks(LinkedNodeList theLinks) {
		links = theLinks;
	}

	public ExtIterator linkIterator() {
		return links.extIterator();
	}

	/**
	 * Always reports success.
	 */
	public boolean addLink(Node another) {
		links.add(another);
		return true;
	}

	public boolean removeLink(Node another) {
		return links.remove(another);
	}

	/*
	 * Duplicate a Node
	 */
	@Override
	public Object clone() {
		return new DefaultNode(this);
	}

	public void copyFrom(DefaultNode src) {
		posX = src.posX;
		posY = src.posY;
		// The cast is needed because LinkedNodeList.clone returns Object.
		links = (LinkedNodeList) src.links.clone();
	}
}
