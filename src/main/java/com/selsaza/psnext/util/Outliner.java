/*
 * Declares the operations an outline needs on arbitrary node objects: finding a node's parent and
 * level, testing for children or expandability, setting expansion, and iterating children.
 */
package com.selsaza.psnext.util;

/**
 * Operations with outlines.
 */
public interface Outliner {

    /*
     * Core functions.
     */

    public Object getParentOf(Object node);

    public int getLevelOf(Object node);

    public boolean isExpandable(Object node);

    public boolean hasChildrenOf(Object node);

    public void setExpanded(Object node, boolean expanded);

    public ExtIterator childrenOf( Object node );

    public interface ObjectProvider { public Object getObject(); }
}
