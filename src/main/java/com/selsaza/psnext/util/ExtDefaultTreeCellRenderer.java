package com.selsaza.psnext.util;

import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The tree cell renderer the program's renderers build on.
 */
public class ExtDefaultTreeCellRenderer extends DefaultTreeCellRenderer
{
    public static final long serialVersionUID = 1L;

    public ExtDefaultTreeCellRenderer()
    {
        super();
    }
}
