package com.selsaza.psnext.criticalchain;

import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.util.HashSet;
import java.util.Vector;

/**
 * A stack of task node iterators used while walking the connections between tasks.
 * The nodes currently on the stack are also kept in a set for fast lookup.
 */
public class CritChainStack extends Vector<CritChainIt> {
    private HashSet<CCTaskNode> nodeSet;

    public CritChainStack() {
        nodeSet = new HashSet<CCTaskNode>();
    }

    public boolean isOnStack(CCTaskNode node) {
        return nodeSet.contains(node);
    }

    /**
     * In debug builds, a node already on the stack fails the check, because that would mean the
     * walk has looped.
     */
    public CCTaskNode push(CCTaskNode node) {
        if (Util.isDebug()) {
            //  We shouldn't be in a loop!
            for (int i = 0; i < size(); ++i) {
                CritChainIt it = (CritChainIt) get(i);
                Verify.check(node != it.node);
            }
        }

        add(new CritChainIt(node));
        nodeSet.add(node);
        return node;
    }

    /**
     * Returns the new top node, or null once the stack is empty. The stack must not be empty when
     * pop is called.
     */
    public CCTaskNode pop() {
        CritChainIt it = topIterator();
        CCTaskNode node = it.node;
        remove(size() - 1);
        nodeSet.remove(node);

        return topNode();
    }

    public CritChainIt topIterator() {
        int top = size() - 1;

        if (top >= 0) {
            return (CritChainIt) get(top);
        }

        return null;
    }

    public CCTaskNode topNode() {
        CritChainIt it = topIterator();
        if (it != null) {
            return it.node;
        }

        return null;
    }

    public CCTaskConn currentConn() {
        CritChainIt it;

        it = topIterator();

        // Returns null when the stack is empty or the top iterator has run past the node's last
        // connection.
        if (it != null && it.index < it.node.size())
            return it.node.get(it.index);

        return null;
    }

    /**
     * Expects a non-empty stack. Advancing past the end returns null.
     */
    public CCTaskConn advance() {
        topIterator().index++;
        return currentConn();
    }
}
