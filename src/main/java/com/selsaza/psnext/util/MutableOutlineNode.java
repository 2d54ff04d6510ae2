package com.selsaza.psnext.util;

/**
 * An outline node that can be modified.
 */
public interface MutableOutlineNode extends OutlineNode {
    /**
     * Adds a child.
     * @param node
     */
    public void addChild(OutlineNode node);

    /**
     * Index of the child.
     * @param node
     * @return
     */
    public int getChildIndex(int node);

    /**
     * Expand from the tree.
     * @param flag
     */
    public void setExpanded(boolean flag);
}
