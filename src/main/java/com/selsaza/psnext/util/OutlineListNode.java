package com.selsaza.psnext.util;

/**
 * Each node keeps a link back to its own list node, which OutlineList sets on every insert so it
 * can find the node's position in constant time.
 */
public interface OutlineListNode extends MutableOutlineNode {

    public void setListNode(LinkedNodeList.Node n);

    public LinkedNodeList.Node getListNode();

    public void applyCriteria(Criteria criteria);

    /** Sets the outline level (which the node's getChildIndex takes). */
    public default void setOutlineLevel(int level) {
        getChildIndex(level);
    }

    /** Sets the outline parent (which the node's addChild takes). */
    public default void setOutlineParent(OutlineNode parent) {
        addChild(parent);
    }
}
