package com.selsaza.psnext.util;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * An object that has an icon to show.
 */
public interface IconProvider
{
    public Icon getIcon();

    /** A text with an icon (a tree or list entry); its text is what it shows. */
    public static class SimpleIconProvider implements IconProvider
    {
        protected String text;
        protected Icon icon;

        public SimpleIconProvider(String text, Icon icon)
        {
            this.text = text;
            this.icon = icon;
        }

        @Override
        public Icon getIcon()
        {
            return icon;
        }

        public String getText()
        {
            return text;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }

    /**
     * Shows tree nodes with the icon of their object when it is an IconProvider. The object shown
     * last is kept in value (the node's user object for a DefaultMutableTreeNode).
     */
    public static class IconProviderTreeCellRenderer extends DefaultTreeCellRenderer
    {
        public static final long serialVersionUID = 1L;

        /** The object of the node rendered last. */
        public Object value;

        public IconProviderTreeCellRenderer()
        {
            super();
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object node, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasFocus)
        {
            super.getTreeCellRendererComponent(tree, node, sel, expanded, leaf, row, hasFocus);
            value = node instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) node).getUserObject() : node;
            if (value instanceof IconProvider) {
                Icon icon = ((IconProvider) value).getIcon();
                if (icon != null)
                    setIcon(icon);
            }
            return this;
        }
    }
}
