package com.selsaza.psnext.util;

/**
 * A node in an outline.
 */
public interface OutlineNode extends OutlineLevelProvider {

    /**
     * Null for a top-level node.
     */
    public OutlineNode getParent2();

    /** The outline parent (same as getParent2()). */
    public default OutlineNode getParentNode() { return getParent2(); }

    public boolean isExpanded();

    public boolean hasChildren();

    public ExtIterator getChildren();
}
