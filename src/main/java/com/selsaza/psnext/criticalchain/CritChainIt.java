package com.selsaza.psnext.criticalchain;

/**
 * A node and a position in its connection list, starting at the first connection.
 */
public class CritChainIt {
	public CCTaskNode node;
	public int index;
	
	/**
	 * Constructor.
	 * 
	 * @param node the node
	 */
	public CritChainIt(CCTaskNode node) {
		this.node = node;
		this.index = 0;
	}	

}
