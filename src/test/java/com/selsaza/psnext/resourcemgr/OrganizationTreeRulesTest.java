package com.selsaza.psnext.resourcemgr;

import static org.junit.Assert.*;

import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.SubTreeExtIterator;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

/**
 * What the Resources and Cost Items tabs' organization trees rest on: the tree grid walks its
 * category tree through an OutlinerIterator over a SubTreeExtIterator, which reads each node with
 * current() (answered by the getCurrent the sub-tree iterator defines); its grid freezes no column
 * and must then show its first one.
 */
public class OrganizationTreeRulesTest {

    @Test
    public void subTreeIteratorAnswersCurrentWithItsNode() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
        root.add(new DefaultMutableTreeNode("child"));
        ExtIterator it = new SubTreeExtIterator(root);
        it.reset();
        assertSame(root, it.current());
        assertSame(root, it.peekNext());
        assertSame(root, it.peek());
        it.next();
        assertEquals("child", it.current().toString());
    }

    @Test
    public void aCopiedSubTreeIteratorStaysInsideItsSubTree() {
        DefaultMutableTreeNode top = new DefaultMutableTreeNode("top");
        DefaultMutableTreeNode branch = new DefaultMutableTreeNode("branch");
        branch.add(new DefaultMutableTreeNode("leafA"));
        branch.add(new DefaultMutableTreeNode("leafB"));
        top.add(branch);
        top.add(new DefaultMutableTreeNode("other"));
        ExtIterator it = new SubTreeExtIterator(branch);
        it.reset();
        it.next();
        ExtIterator copy = (ExtIterator) it.clone();
        StringBuilder walked = new StringBuilder();
        while (copy.hasNext()) {
            walked.append(copy.next()).append(' ');
        }
        assertEquals("leafA leafB ", walked.toString());
    }

    @Test
    public void fewerFrozenColumnsShowTheFirstScrollingColumn() {
        Grid grid = new Grid();
        grid.setFixedColumnCount(1);
        assertEquals(1, grid.getScrollColumn());
        grid.setFixedColumnCount(0);
        assertEquals(0, grid.getScrollColumn());
    }
}
