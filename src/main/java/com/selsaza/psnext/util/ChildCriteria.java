package com.selsaza.psnext.util;

/**
 * Accepts the outline nodes whose parent is the given node.
 */
public class ChildCriteria implements Criteria {
	public OutlineNode parent;
	public ChildCriteria(OutlineNode parent) {
		this.parent=parent;
	}
	/**
	 * Uses reference equality with the parent node. Objects that are not OutlineNodes are never
	 * accepted.
	 */
	public boolean accepts(Object obj) {
		if (obj instanceof OutlineNode) {
			return (((OutlineNode)obj).getParent2()==parent);
		} else {
			return false;
		}
	}
	/**
	 * The clone shares the same parent reference.
	 */
	public Object clone() {
		return new ChildCriteria(parent);
	}
}
