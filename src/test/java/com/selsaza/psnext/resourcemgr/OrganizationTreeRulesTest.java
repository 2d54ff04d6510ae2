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
    public void fewerFrozenColumnsShowTheFirstScrollingColumn() {
        Grid grid = new Grid();
        grid.setFixedColumnCount(1);
        assertEquals(1, grid.getScrollColumn());
        grid.setFixedColumnCount(0);
        assertEquals(0, grid.getScrollColumn());
    }
}
