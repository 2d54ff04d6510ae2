package com.selsaza.psnext.collaboration;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;

/**
 * Version of JScrollPane to allow minimum size to match the preferred size.
 */
public class FormContainerScrollPane extends JScrollPane
{
    public Component view;

    /**
     * Returns the preferred size as the minimum size.
     */
    @Override
    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    /**
     * Returns the view's preferred size, plus the height of a visible horizontal scroll bar.
     */
    @Override
    public Dimension getPreferredSize()
    {
        Dimension d = view.getPreferredSize();
        if (getHorizontalScrollBar() != null && getHorizontalScrollBar().isVisible())
            d.height += getHorizontalScrollBar().getHeight();
        return d;
    }
}
