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

    /**
     * Makes the given node the parent of this one (the mutable twin of getParentNode()); nodes whose
     * parent is fixed by their container do not support it.
     */
    public default void setParentNode(OutlineNode newParent) {
        throw new UnsupportedOperationException("setParentNode");
    }
}
