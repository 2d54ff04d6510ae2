package com.selsaza.psnext.util;

import java.util.ArrayList;

/**
 * OutlinerIterator provides an iterator interface for a given Outliner, optionally filtering
 * the nodes it returns with a Criteria.
 */
public class OutlinerIterator extends ExtIteratorAdapter {

    private Outliner outliner;
    private ExtIterator source;
    private Criteria criteria;
    private boolean expandTree;

    private Object current;         // current object available from the private next(), right now.
    /**
     * Entry i holds the latest node seen at level i.
     */
    private ArrayList levelStack;   // the last node seen at each level; used to return the parents
    // of an accepted node before the node itself.
    private int stackIndex;         // next level of levelStack to return
    private int currentLevel;       // level of the most recently tracked node.

    /**
     * Iterates over nodes managed by the outliner 'mgr'.
     */
    public OutlinerIterator(Outliner mgr, ExtIterator src, Criteria c, boolean expand)
    {
        this.outliner = mgr;
        this.source = src;
        this.criteria = c;
        this.expandTree = expand;

        this.current = null;
        levelStack = new ArrayList();
    }

    public OutlinerIterator(OutlinerIterator source)
    {
        outliner = source.outliner;
        this.source = (ExtIterator) source.source.clone();
        criteria = (source.criteria != null) ? (Criteria) source.criteria.clone() : null;
        expandTree = source.expandTree;
        current = source.current;
        levelStack = (ArrayList) source.levelStack.clone();
        stackIndex = source.stackIndex;
        currentLevel = source.currentLevel;
    }

    /**
     * Returns the source iterator's current node, applying this iterator's criteria to it
     * if it is an OutlineListNode. Other objects are returned as-is.
     */
    public Object fetchNode(ExtIterator i)
    {
        // Reads the current node without moving the source.
        Object result = i.current();

        if (result instanceof OutlineListNode)
            ((OutlineListNode) result).applyCriteria(this.criteria);

        return result;
    }

    // Tracks the node status in the stack sense, to manage the forward iteration status.
    private void trackLevel(Object node)
    {
        if (! this.expandTree)
            return;

        this.currentLevel = this.outliner.getLevelOf(node);

        // Manage the stack.
        if (this.currentLevel < this.levelStack.size())
            this.levelStack.set(this.currentLevel, node);
        else if (this.currentLevel == this.levelStack.size())
            this.levelStack.add(node);
        else {
            // A level more than one deeper than the stack allows leaves the stack as it was.
            Verify.check(false, "Bad level: " + node.toString() + this.currentLevel);
            return;
        }

        // Once the iterator moves back up, ancestors above this level no longer need returning.
        if (this.stackIndex > this.currentLevel)
            this.stackIndex = this.currentLevel;
    }

    private void advance()
    {
        // If the current node has children, skip past the nodes below it.
        if (this.current != null && this.outliner.hasChildrenOf(this.current))
        {
            int level = this.outliner.getLevelOf(this.current);
            Object node = null;

            // Scan forward for first node whose level is <= current.
            while (this.source.hasNext()) {
                Object candidate = fetchNode(this.source);

                if (this.outliner.getLevelOf(candidate) <= level) {
                    node = candidate;
                    break;
                }

                this.source.next();
            }

            // No such node: the list ended inside the current node's subtree.
            if (node == null) {
                this.current = null;
                return;
            }

            // Now update the level stack.
            trackLevel(node);
        }

        // Now return next node, or next node up one of the parent levels.

        if (!this.expandTree || this.stackIndex >= this.currentLevel) {

            while (this.source.hasNext()) {
                Object node = fetchNode(this.source);

                // Always update the node level stack.
                trackLevel(node);

                // Now test the returned node to see if it is acceptable. If not, advance to next.

                if (this.criteria == null || this.criteria.accepts(node)) {

                    // If ancestors are still pending, the first one is returned now. The accepted
                    // node stays in the source and is returned on a later call, once stackIndex
                    // has caught up.
                    if (!this.expandTree || this.stackIndex >= this.currentLevel) {

                        this.current = node;

                        this.stackIndex = this.currentLevel + 1;      // So next return is at next level.
                        this.source.next();

                        return;
                    }

                    this.current = this.levelStack.get(this.stackIndex++);     // Returns parents one by one.
                    return;
                }
                else
                    this.source.next();
            }

            // No acceptable node left.
            this.current = null;
        }
        else {
            // Pending ancestors are returned before the source is read again.
            this.current = this.levelStack.get(this.stackIndex++);
        }
    }

    @Override
    public void reset()
    {
        this.source.reset();

        this.current = null;
        this.stackIndex = 0;
        this.currentLevel = 0;

        // Loads the first result. Until reset() is called, hasNext() is false.
        advance();
    }

    @Override
    public boolean hasNext()
    {
        return this.current != null;
    }

    @Override
    public Object current()
    {
        return this.current;
    }

    @Override
    public Object next()
    {
        Object result = this.current;
        // Read ahead: current always holds the node that the next call will return.
        advance();

        return result;
    }

    @Override
    public Object clone() { return new OutlinerIterator(this); }
}
