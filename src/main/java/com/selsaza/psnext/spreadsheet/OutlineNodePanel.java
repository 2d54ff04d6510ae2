/*
 * Draws the leading part of an outline row, laid out left to right: a transparent spacer whose
 * width grows with the node's level, a summarize cell holding the expand or collapse icon, and an
 * icon cell holding the node's own icon. updateUI loads the shared plus and minus icons and the
 * look-and-feel tree icons, and sizes a common cell to fit them. setNode then picks one node's
 * icons, from the Outliner or from an OutlineNodeIconProvider when one is set, and fixes each
 * part's width. A press on the summarize cell fires an outline adjustment event carrying the node.
 * A press on the icon cell fires an icon click instead when icon click mode is on.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.EventListeners;
import com.selsaza.psnext.util.Outliner;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Component rendering a node in an indented outline.
 */

public class OutlineNodePanel extends JPanel
{

    /**
     * Static, so every panel shares the two images, which loadIcons reads once, the first time
     * minusIcon is still null.
     */
    private static Icon plusIcon  = null;
    private static Icon minusIcon = null;

    /** Indent of one outline level, the 8-pixel cell, so an indented row keeps room for its text. */
    private static final int LEVEL_WIDTH = 8;

    /**
     * Last node given to setNode; the click panels and getLevel read it back through this outer
     * panel.
     */
    private Object node;
    private Outliner outliner;

    /**
     * Smallest size of the summarize and icon cells. Only updateUI assigns it and setNode copies
     * it, so updateUI must have run before setNode.
     */
    private Dimension cellSize;

    /**
     * Reset by updateUI; a provider whose hasIcons is true overwrites these in setNode, and they
     * keep that value until the next updateUI.
     */
    private Icon expandedIcon;
    private Icon collapsedIcon;

    private Icon openIcon;
    private Icon closedIcon;
    private Icon leafIcon;
    /**
     * When set, it replaces the open, closed or leaf icon of a node with no parent, but only when
     * no icon provider is set.
     */
    private Icon emptyIcon = null;

    /**
     * The child order matters, because the BoxLayout places the spacer, then the summarize cell,
     * then the icon cell along the row.
     */
    private JPanel spacerPanel = new SpacerPanel();
    private ClickPanel summarizePanel = new SummarizePanel();
    private ClickPanel iconPanel = new IconPanel();

    private OutlineNodeIconProvider iconProvider = null;

    /**
     * One registry for both adjustment and icon click listeners, kept apart by listener class.
     */
    private EventListeners listeners = new EventListeners();
    private boolean iconClickMode = false;

    /**
     * Constructor.
     */

    public OutlineNodePanel(Outliner o)
    {
        // The outliner is used by setNode and getLevel whenever the node is not null, so it must
        // not be null by then.
        outliner = o;

        setOpaque(true);
        setDoubleBuffered(false);
        // X_AXIS puts the children in one row in the order they are added below.
        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        spacerPanel.setOpaque(false);
        add(spacerPanel);
        add(summarizePanel);
        add(iconPanel);
    }

    /**
     * Set the outliner.
     */

    public void setOutliner(Outliner outliner)
    {
        this.outliner = outliner;
    }

    /**
     * Set the node that we're rendering. This defines our indentation level and whether
     * or not we have an expando button, and it's state.
     */

    public void setNode(Object node)
    {

        // A null node skips every lookup, giving a 2-pixel spacer and no icons, so the icon cell
        // collapses to zero width.
        this.node = node;
        // Base indent of 2 pixels; each outline level adds LEVEL_WIDTH + 3, so level 2 gives
        // 2 + 2 * 11 = 24 whatever the size of the icons.
        int w = 2;
        Icon sumIcon = null;
        Icon iconPanelIcon = null;
        if (node != null)
        {
            if (iconProvider != null)
            {
                // When hasIcons is false the provider's icons are not read, and the summarize icon
                // falls back to whatever expandedIcon and collapsedIcon already hold.
                if (iconProvider.hasIcons())
                {
                    expandedIcon = iconProvider.getIcon4(node);
                    collapsedIcon = iconProvider.getCollapsedIcon(node);
                }

                if (outliner.isExpandable(node))
                {
                    // With children the summarize cell shows expandedIcon, without them
                    // collapsedIcon; a node that is not expandable gets no summarize icon at all.
                    if (outliner.hasChildrenOf(node))
                    {
                        sumIcon = expandedIcon;
                    }
                    else
                    {
                        sumIcon = collapsedIcon;
                    }
                }
                // With a provider, the icon cell always takes the provider's icon, even for
                // non-expandable nodes, and emptyIcon is never used.
                iconPanelIcon = iconProvider.getExpandedIcon(node);
            }
            else
            {
                if (outliner.isExpandable(node))
                {
                    if (outliner.hasChildrenOf(node))
                    {
                        sumIcon = expandedIcon;
                        iconPanelIcon = closedIcon;
                        // A node with no parent counts as the top of the outline, so it may get
                        // emptyIcon instead of the folder icon.
                        if (outliner.getParentOf(node) == null)
                        {
                            if (emptyIcon != null)
                            {
                                iconPanelIcon = emptyIcon;
                            }
                        }
                    }
                    else
                    {
                        sumIcon = collapsedIcon;
                        iconPanelIcon = openIcon;
                        if (outliner.getParentOf(node) == null)
                        {
                            if (emptyIcon != null)
                            {
                                iconPanelIcon = emptyIcon;
                            }
                        }
                    }
                }
                else
                {
                    // A leaf gets leafIcon, unless it has no parent and emptyIcon is set.
                    iconPanelIcon = leafIcon;
                    if (outliner.getParentOf(node) == null)
                    {
                        if (emptyIcon != null)
                        {
                            iconPanelIcon = emptyIcon;
                        }
                    }
                }
            }

            w += outliner.getLevelOf(node) * (LEVEL_WIDTH + 3);
        }

        // The spacer's height is 0, so only its width counts; the cells give the row its height.
        Dimension d = new Dimension(w, 0);
        spacerPanel.setMinimumSize(d);
        spacerPanel.setPreferredSize(d);

        // The summarize cell is at least cellSize and widens to a larger icon. With a 16 by 16
        // cellSize and a 9-pixel icon the width is 16, plus 3 for the border, which is 19.
        d = new Dimension(cellSize);
        if (sumIcon != null)
        {
            d.width = Math.max(sumIcon.getIconWidth(), d.width);
        }

        d.width += 3; // border
        summarizePanel.setIcon(sumIcon);
        summarizePanel.setMinimumSize(d);
        summarizePanel.setPreferredSize(d);

        d = new Dimension(cellSize);
        if (iconPanelIcon != null)
        {
            d.width = Math.max(iconPanelIcon.getIconWidth(), d.width);
        }
        else
        {
            // With no icon, -3 plus the 3 added below gives width 0, so the icon cell takes no
            // horizontal room.
            d.width = -3; // border
        }

        d.width += 3; // border
        iconPanel.setIcon(iconPanelIcon);
        iconPanel.setMinimumSize(d);
        iconPanel.setPreferredSize(d);
    }

    /**
     * Set the icon provider, if any.
     */

    public void setIconProvider(OutlineNodeIconProvider iconProvider)
    {
        this.iconProvider = iconProvider;
    }

    /**
     * Only the first call reads the files; later calls and other instances reuse the static icons.
     */
    private void loadIcons()
    {
        if (minusIcon == null)
        {
            minusIcon = ImageUtil.loadIcon("minussignwhite.gif");
            plusIcon = ImageUtil.loadIcon("plussignwhite.gif");
        }
    }

    public void setOpenIcon(Icon icon)
    {
        this.openIcon = icon;
    }

    public void setClosedIcon(Icon icon)
    {
        this.closedIcon = icon;
    }

    /** One icon for a parent node, expanded or collapsed. */
    public void setFolderIcon(Icon icon)
    {
        this.openIcon = icon;
        this.closedIcon = icon;
    }

    public void setLeafIcon(Icon icon)
    {
        this.leafIcon = icon;
    }

    public void setEmptyIcon(Icon icon)
    {
        this.emptyIcon = icon;
    }

    /**
     * Returns 0 for a null node, so the HTML renderer adds no indent.
     */
    public int getLevel()
    {
        return (node != null ? outliner.getLevelOf(node) : 0);
    }

    /**
     * Grows cellSize to the widest and tallest of the icons given; null icons are skipped.
     */
    private void accumulateIconSize(Icon icon)
    {
        if (icon != null)
        {
            cellSize.width = Math.max(cellSize.width, icon.getIconWidth());
            cellSize.height = Math.max(cellSize.height, icon.getIconHeight());
        }
    }

    /**
     * Static accessor used by the inner click panels to read the outer panel's node.
     */
    public static Object getNode(OutlineNodePanel panel)
    {
        return panel.node;
    }

    /**
     * Reset the look and feel information for this object.
     */

    @Override
    public void updateUI()
    {
        super.updateUI();

        // The icons must be loaded before the assignments below, or they would copy nulls on the
        // first call.
        loadIcons();

        // Plus and minus become the defaults for the summarize cell; a provider may replace them
        // later in setNode.
        collapsedIcon = minusIcon;
        expandedIcon = plusIcon;

        openIcon = UIManager.getIcon("Tree.openIcon");
        closedIcon = UIManager.getIcon("Tree.closedIcon");
        leafIcon = UIManager.getIcon("Tree.leafIcon");

        // Starts at 8 by 8, so if all five icons are null or smaller the cells stay 8 pixels.
        cellSize = new Dimension(8, 8);
        accumulateIconSize(this.expandedIcon);
        accumulateIconSize(this.collapsedIcon);
        accumulateIconSize(this.openIcon);
        accumulateIconSize(this.closedIcon);
        accumulateIconSize(this.leafIcon);

        repaint();
    }

    /**
     * base class for click panels
     */

    public static class ClickPanel extends JPanel
    {

        /**
         * Public and set straight by setIcon; paint reads it each time, so a change shows on the
         * next repaint.
         */
        public Icon icon;

        public ClickPanel()
        {
            super();
            setOpaque(false);

            // mousePressed, not mouseClicked, so the action fires on the press even if the mouse
            // moves before release.
            addMouseListener(new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent e)
                {
                    handleClick(e);
                }
            });
        }

        /**
         * set icon
         */
        public void setIcon(Icon i)
        {
            icon = i;

        }
        /**
         * get icon
         */

        public Icon getIcon()
        {

            return icon;
        }

        /**
         * paint the icon onto the panel
         */

        @Override
        public void paint(Graphics g)
        {

            super.paint(g);
            if (icon != null)
            {
                // Centres the icon: in a 19-pixel-wide cell a 9-pixel icon is drawn at x = (19 -
                // 9) / 2 = 5.
                icon.paintIcon(this, g, (getWidth() - icon.getIconWidth()) / 2, (getHeight() - icon.getIconHeight()) / 2);
            }
        }

        /**
         * handle click in subclass
         */

        public void handleClick(MouseEvent mouseEvent)
        {

        }
    }

    /**
     * click panel for the summarize area
     */

    public class SummarizePanel extends ClickPanel
    {
        @Override
        public void handleClick(MouseEvent mouseEvent)
        {

            // Sends the outer panel's current node and the raw mouse event to adjustment
            // listeners.
            fireOutlineAdjustment(getNode(OutlineNodePanel.this), mouseEvent);
        }
    }

    /**
     * click panel for the icon area
     */

    public class IconPanel extends ClickPanel
    {
        @Override
        public void handleClick(MouseEvent mouseEvent)
        {

            // fire as icon click (if enabled) or adjustment (if not)
            if (isIconClickMode(OutlineNodePanel.this))
            {
                // In icon click mode only icon click listeners hear this press; adjustment
                // listeners do not.
                fireIconClick(getNode(OutlineNodePanel.this));
            }
            else
            {
                fireOutlineAdjustment(getNode(OutlineNodePanel.this), mouseEvent);
            }
        }
    }

    /**
     * panel that gets rendered to indent the cell
     */

    class SpacerPanel extends JPanel
    {

        /**
         * Constructor
         */
        public SpacerPanel()
        {

            super();
        }

    }

    /**
     * enable/disable icon click mode
     */

    public void setIconClickMode(boolean iconClickMode)
    {

        this.iconClickMode = iconClickMode;
    }

    /**
     * add an outline adjustment listener
     */

    public void addOutlineAdjustmentListener(OutlineAdjustmentListener adjustmentListener)
    {
        listeners.add(OutlineAdjustmentListener.class, adjustmentListener);
    }

    /**
     * remove an outline adjustment listener
     */

    public void removeOutlineAdjustmentListener(OutlineAdjustmentListener adjustmentListener)
    {
        listeners.remove(OutlineAdjustmentListener.class, adjustmentListener);
    }

    /**
     * fire an outline adjustment notification, if necessary
     */

    public void fireOutlineAdjustment(final Object node, final AWTEvent e)
    {
        // The delegator's fire method is called with each listener of this class, one at a time.
        listeners.fireListeners(OutlineAdjustmentListener.class, new EventListeners.FireDelegator()
        {
            public OutlineAdjustmentEvent adjustment = null;

            @Override
            public void fire(EventListener listener) throws EventListeners.FireException
            {
                // The event is built on the first fire call and the same object goes to every
                // later listener in this firing.
                if (adjustment == null)
                {
                    adjustment = new OutlineAdjustmentEvent(node, e);
                }
                ((OutlineAdjustmentListener) listener).adjustmentChanged(adjustment);
            }
        });
    }

    /**
     * add an icon click listener
     */

    public void addIconClickListener(IconClickListener listener)
    {
        listeners.add(IconClickListener.class, listener);
    }

    /**
     * fire an icon clicked event
     */

    public void fireIconClick(final Object node)
    {
        // Same lazy pattern as fireOutlineAdjustment, with a plain EventObject whose source is the
        // node.
        listeners.fireListeners(IconClickListener.class, new EventListeners.FireDelegator()
        {
            public EventObject clickEvent = null;

            @Override
            public void fire(EventListener l) throws EventListeners.FireException
            {

                if (clickEvent == null)
                {
                    clickEvent = new EventObject(node);
                }
                ((IconClickListener) l).iconClicked(clickEvent);
            }
        });
    }

    /**
     * Static accessor so IconPanel can read the outer panel's mode flag.
     */
    public static boolean isIconClickMode(OutlineNodePanel panel)
    {
        return panel.iconClickMode;
    }
}
