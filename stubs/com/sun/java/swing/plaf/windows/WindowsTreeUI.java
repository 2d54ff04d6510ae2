/*
 * Stand-in for com.sun.java.swing.plaf.windows.WindowsTreeUI (a class of the JDK's Windows look
 * and feel, not reachable outside the JDK): the tree UI of the basic look and feel, with the
 * default tree cell renderer as its cell renderer.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultTreeCellRenderer;

public class WindowsTreeUI extends BasicTreeUI
{
    public WindowsTreeUI()
    {
        super();
    }

    public class WindowsTreeCellRenderer extends DefaultTreeCellRenderer
    {
        public static final long serialVersionUID = 1L;

        public WindowsTreeCellRenderer()
        {
            super();
        }
    }
}
