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

    /** Number of getParent2() steps from this node up to the top level (0 for a top-level node). */
    public default int getDepth() {
        int depth = 0;
        for (OutlineNode node = getParent2(); node != null; node = node.getParent2()) {
            depth++;
        }
        return depth;
    }

    public boolean isExpanded();

    public boolean hasChildren();

    public ExtIterator getChildren();

    /** The number of children (those getChildren() gives). */
    public default int getChildCount() {
        ExtIterator children = hasChildren() ? getChildren() : null;
        if (children == null) {
            return 0;
        }
        int count = 0;
        for (children.rewind(); children.hasNext(); children.next()) {
            count++;
        }
        return count;
    }
}
