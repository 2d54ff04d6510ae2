/*
 * Stand-in for com.sun.java.swing.plaf.windows.WindowsTreeUI (a class of the JDK's Windows look
 * and feel, not reachable outside the JDK): the tree UI of the basic look and feel, with its cell
 * renderer, which paints the whole row selected as the Windows one does.
 */
package com.sun.java.swing.plaf.windows;

import java.awt.Component;

import javax.swing.JTree;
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

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasFocus)
        {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if (!tree.isEnabled())
                setEnabled(false);
            return this;
        }
    }
}
