package com.selsaza.psnext.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;

/**
 * A FlowLayout that wraps components onto further rows and reports a preferred size
 * matching the wrapped rows. Components can also be re-aligned vertically within their
 * row.
 */
public class WrappingFlowLayout extends FlowLayout
{
    /**
     * Class version to avoid compiler warnings
     */
    public static final long serialVersionUID = 2834542748126594307L;

    /**
     * Vertical adjustment of the components within their row: 0 for none, 1 or -1.
     */
    private int alignment;

    /**
     * Creates a FlowLayout with the default alignment and gaps.
     */
    public WrappingFlowLayout()
    {
        super();
        initAlignment();
    }

    /**
     * Creates a FlowLayout with the specified alignment and gaps.
     * 
     * @param align
     *            The alignment value
     * @param hgap
     *            The horizontal gap between components and between the components and the
     *            borders of the Container grid layout manager
     * @param vgap
     *            The vertical gap between components and between the components and the
     *            borders of the Container grid layout manager
     */
    public WrappingFlowLayout(int align, int hgap, int vgap)
    {
        super(align, hgap, vgap);
        initAlignment();
    }

    /**
     * Set the way the components should be adjusted vertically within their row. Any
     * value other than 1 or -1 turns the adjustment off.
     * 
     * @param align
     *            Vertical adjustment
     */
    public void setVerticalAlignment(int align)
    {
        alignment = (align == CENTER) ? CENTER : ((align == -1) ? -1 : LEFT);
    }

    /**
     * Get the way the components are adjusted vertically within their row.
     * 
     * @return The vertical adjustment
     */
    public int getVerticalAlignment()
    {
        return alignment;
    }

    /**
     * Determine the preferred size given the container. This depends on the width of the
     * parent (or of the container itself when it has no parent), minus the insets and
     * horizontal gaps; components are wrapped onto further rows when they do not fit.
     * 
     * @param target
     *            The container in which to account for insets and gaps
     * @return The preferred size of the container, which is then constrained by the
     *         width of the display area
     * @see #minimumLayoutSize
     */
    @Override
    public Dimension preferredLayoutSize(Container target)
    {
        synchronized (target.getTreeLock())
        {

            Dimension dim = new Dimension(0, 0);

            /*
             * Start off with the insets (margin area around window) and the hgap/vgap
             * (space between buttons).
             */
            Insets insets = target.getInsets();

            int maxPossibleWidth = 0;

            // A container with no parent measures its own width instead.
            if (target.getParent() == null)
            {
                maxPossibleWidth = target.getWidth();
            }
            else
            {
                maxPossibleWidth = target.getParent().getWidth();
            }

            int maxw = maxPossibleWidth - (insets.left + insets.right + getHgap() * 2);

            // When there is no layout yet, the width is zero or negative; treating it as unbounded
            // lays all components out on one row.
            if (maxw <= 0)
            {
                // No usable width known yet, so do not wrap
                maxw = Integer.MAX_VALUE;
            }

            int x = 0;
            int y = insets.top + getVgap();
            int rowHeight = 0;

            int nmembers = target.getComponentCount();

            for (int i = 0; i < nmembers; i++)
            {
                Component m = target.getComponent(i);

                if (m.isVisible())
                {
                    Dimension d = m.getPreferredSize();

                    // The first component of a row is always placed, even if it is wider than
                    // maxw, so an oversized component gets a row to itself.
                    if ((x == 0) || ((x + d.width) <= maxw))
                    { // current row
                        if (x > 0)
                        { // not first element in current row
                            x += getHgap();
                        }

                        x += d.width;
                        rowHeight = Math.max(rowHeight, d.height);
                    }
                    else
                    {
                        // new row
                        dim.width = Math.max(x, dim.width); // in case one line is
                        // longer then
                        // previous lines
                        x = d.width;
                        y += getVgap() + rowHeight;
                        rowHeight = d.height;
                    }
                }
            }

            dim.width = Math.max(x, dim.width);
            // The height covers the last row, since the rows before it were only added to y when a
            // wrap happened.
            dim.height = y + getVgap() + rowHeight;

            // The top inset and the vgaps were already counted above, so only the bottom inset is
            // added to the height.
            dim.width += insets.left + insets.right + getHgap() * 2;
            dim.height += insets.bottom;

            return dim;
        }
    }

    /**
     * Lay out the container. This method lets each component take its preferred size by
     * reshaping the components in the target container in order to satisfy the
     * constraints of the <code>FlowLayout</code> object, then applies the vertical
     * adjustment.
     * 
     * @param target
     *            The specified component being laid out
     * @see Container
     */
    @Override
    public void layoutContainer(Container target)
    {
        synchronized (target.getTreeLock())
        {
            super.layoutContainer(target);

            // Here LEFT (0) stands for no adjustment, so only 1 or -1 move the components.
            if (alignment != LEFT)
            {
                int nmembers = target.getComponentCount();
                Insets insets = target.getInsets();

                int vGap = getVgap();
                int nFirstBase = insets.top + vGap;
                int nNextBase = nFirstBase;
                int nLastY = nFirstBase;

                for (int i = 0; i < nmembers; i++)
                {
                    Component comp = target.getComponent(i);

                    Point compPos = comp.getLocation();
                    int nHeight = comp.getHeight();
                    int nCenterY = compPos.y + (nHeight / 2);

                    // A component whose center lies more than 1 pixel below the last row center
                    // starts a new row. This assumes components are stored row by row, top to
                    // bottom.
                    if (nCenterY > nLastY + 1)
                    {
                        // New line detected
                        nLastY = nCenterY;
                        nFirstBase = nNextBase;
                        // The row bottom is estimated from the center offset. For example, with
                        // nFirstBase 5, a center at 15 and vGap 5, the next base is 15 + (15 - 5 +
                        // 5) = 30.
                        nNextBase = nLastY + (nLastY - nFirstBase + vGap);
                    }

                    // Align to the top of the row for 1, otherwise to its bottom
                    compPos.y = (alignment == CENTER) ? (nFirstBase + vGap) : (nNextBase - nHeight);
                    comp.setLocation(compPos);
                }
            }
        }
    }

    /**
     * Start without vertical adjustment.
     */
    private void initAlignment()
    {
        setVerticalAlignment(FlowLayout.LEFT);
    }
}
