/*
 * Renders a grid cell as an outline row: an OutlineNodePanel on the west side shows indent and
 * icons, and the component from a wrapped content renderer fills the centre. setNode must be
 * called for the row before rendering, since both the panel and the HTML indent come from the last
 * node set. renderHtml gives plain text with three leading spaces for each outline level.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.DefaultOutliner;
import com.selsaza.psnext.util.Outliner;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * Component rendering a node in an indented outline.
 */

public class OutlineNodeRenderer extends JPanel implements GridCellRenderer, GridHTMLRenderer
{

    private OutlineNodePanel nodePanel;

    /**
     * Must be non-null before prepareRenderer or renderHtml runs, since both call it directly.
     */
    private GridCellRenderer contentRenderer;

    /**
     * Constructor.
     */

    public OutlineNodeRenderer(GridCellRenderer contentRenderer)
    {
        // Without an outliner argument, a DefaultOutliner is used.
        this(contentRenderer, new DefaultOutliner());
    }

    /**
     * Constructor.
     */

    public OutlineNodeRenderer(GridCellRenderer contentRenderer, Outliner outliner)
    {
        this.setLayout(new BorderLayout());
        this.setOpaque(true);
        this.setDoubleBuffered(false);

        nodePanel = new OutlineNodePanel(outliner);

        setContentRenderer(contentRenderer);
    }

    /**
     * Change the content renderer - strip off any existing renderer and add this one. OK
     * to pass in null to just remove an existing renderer.
     */

    public void setContentRenderer(GridCellRenderer contentRenderer)
    {
        // A new renderer clears every child and puts back only the node panel; the content
        // component is added later, by prepareRenderer.
        if (contentRenderer != this.contentRenderer)
        {
            removeAll();
            add(nodePanel, BorderLayout.WEST);
            this.contentRenderer = contentRenderer;
        }
    }

    /**
     * Return the node panel component.
     */

    public OutlineNodePanel getNodePanel()
    {
        return nodePanel;
    }

    /**
     * Set the outliner.
     */

    public void setOutliner(Outliner outliner)
    {
        nodePanel.setOutliner(outliner);
    }

    /**
     * Set the node we're rendering.
     */

    public void setNode(Object node)
    {
        nodePanel.setNode(node);
    }

    @Override
    public Component prepareRenderer(GridCellRendererInfo info, Object value)
    {
        // The style goes to both this panel and the node panel, so the indent area matches the
        // cell's colours.
        GridCellComponent.applyStyle(info, this);
        GridCellComponent.applyStyle(info, nodePanel);

        if (!info.isFocused())
        {
            // An unfocused cell gets 1 pixel of empty space at left and right.
            this.setBorder(new EmptyBorder(0, 1, 0, 1));
        }

        // A transparent cell makes both panels non-opaque, so the grid's background shows through.
        nodePanel.setOpaque(!info.isTransparent());
        this.setOpaque(!info.isTransparent());
        nodePanel.setBorder(null);

        JComponent content = (JComponent) contentRenderer.prepareRenderer(info, value);
        content.setBorder(null);
        // The content renderer may hand back the same component each time; it is added only when
        // not already a child here.
        if (content.getParent() != this)
        {
            add(content, BorderLayout.CENTER);
        }

        return this;
    }

    /**
     * Return an html snip for this cell.
     */
    @Override
    public String renderHtml(GridCellRendererInfo info, Object value)
    {
        String content = null;
        // The content renderer is run only to reach its text; when its component is not a text
        // component, value.toString() is used.
        JComponent prepared = (JComponent) contentRenderer.prepareRenderer(info, value);
        StringBuffer buf;
        if (prepared instanceof JTextComponent)
        {
            JTextComponent jtc = (JTextComponent) prepared;
            buf = new StringBuffer(jtc.getText());
        }
        else
        {
            buf = new StringBuffer(value.toString());
        }
        int indent = nodePanel.getLevel();
        if (indent > 0)
        {
            // Prepends three spaces per level: level 2 gives six leading spaces.
            for (int i = 0; i < indent; i++)
            {
                buf.insert(0, "   ");
            }
        }
        content = buf.toString();
        return content;
    }
}
