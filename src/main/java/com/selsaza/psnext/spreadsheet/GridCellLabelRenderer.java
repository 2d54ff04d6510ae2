/*
 * Renders a grid cell as a label showing the value as text or icon, with an optional border,
 * alignment, top-placed text, an extra icon from the render info and an underline. prepareRenderer
 * copies everything from the info into the reused label. paint wraps painting so errors are
 * reported. The underline is drawn after the normal label painting, at the position the label
 * layout gives the text, and the underline flag also adds one pixel to the preferred height.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.ErrorProcessing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class GridCellLabelRenderer extends JLabel implements GridCellRenderer
{
    public GridCellLabelRenderer()
    {
        this(null);
    }

    /**
     * Builds a renderer without a border whose text, when the flag is true, is placed at the top.
     */
    public GridCellLabelRenderer(boolean isTopAlignText)
    {
        this();
        this.topAlignText = isTopAlignText;
    }

    public GridCellLabelRenderer(Border border)
    {
        this.border = border;
        setOpaque(true);
        setDoubleBuffered(false);
    }

    @Override
    public Component prepareRenderer(GridCellRendererInfo info, Object cellValue)
    {
        GridCellComponent.applyStyle(info, this);
        if (border != null)
        {
            setBorder(border);
        }
        info.resolveAlignment(cellValue, null);
        setHorizontalAlignment(info.getAlignment());         
        // Only the text position relative to the icon changes, not the vertical alignment of the
        // whole content.
        if (topAlignText)
        {
            setVerticalTextPosition(SwingConstants.TOP);           
        }
        underlined = info.isUnderline();
        setLabelValue(cellValue);
        // An icon from the info replaces any icon the value set. A text position of -1 hides the
        // text. A value that matches no case, such as the default 0, keeps the positions left from
        // the previous cell.
        if (info.getIcon() != null) 
        {
            setIcon(info.getIcon());
            switch(info.getTextPosition())
            {
                case -1:                  setText(""); break;
                case JLabel.TOP:          setVerticalTextPosition(SwingConstants.TOP); 
                                          setHorizontalTextPosition(SwingConstants.CENTER); break;
                case JLabel.BOTTOM:       setVerticalTextPosition(SwingConstants.BOTTOM); 
                                          setHorizontalTextPosition(SwingConstants.CENTER); break;
                case JLabel.LEADING:      setVerticalTextPosition(SwingConstants.CENTER); 
                                          setHorizontalTextPosition(SwingConstants.LEADING); break;
                case JLabel.TRAILING:     setVerticalTextPosition(SwingConstants.CENTER); 
                                          setHorizontalTextPosition(SwingConstants.TRAILING); break;
            }
        }
        return this;
    }

    /**
     * Errors during painting are reported to ErrorProcessing instead of being
     * propagated; nothing is painted while an error is being handled.
     */
    @Override
    public void paint(Graphics g)
    {
        if (!ErrorProcessing.isHandlingError())
        {
            try
            {
                paintSafely(g);
            }
            catch (Throwable t)
            {
                ErrorProcessing.handleFatal(t, "Error during GridCellLabelRenderer paint operation.");
            }
        }
    }
    
    /*
     * Ignores the IllegalArgumentException "justificationWidth <= 0" that the
     * text layout can throw; any other IllegalArgumentException is rethrown.
     */    
    private void paintSafely(Graphics g) 
    {
        try {
            super.paint(g);
            // The underline is drawn only for non-empty text, after the label itself, so it lies
            // on top.
            if (underlined && getText().length() > 0)
            {
                paintUnderline(g);
            }    
        } catch (IllegalArgumentException e) {
            if (e.getMessage().indexOf("justificationWidth <= 0") < 0) {
                throw e;
            }
        }        
    }

    public void paintUnderline(Graphics g)
    {
        Insets insets = getInsets();
        FontMetrics metrics = g.getFontMetrics();
        Rectangle textr = new Rectangle();
        // The view rectangle is the label area inside its insets, matching the box the label lays
        // its content out in.
        Rectangle viewR = new Rectangle(insets.left,
                insets.top,
                getWidth() - (insets.right+insets.left),
                getHeight() - (insets.bottom+insets.top));
        SwingUtilities.layoutCompoundLabel(this, metrics,
                getText(),
                getIcon(),
                getVerticalAlignment(),
                getHorizontalAlignment(),
                getVerticalTextPosition(),
                getHorizontalTextPosition(),
                viewR, new Rectangle(),
                textr, getIconTextGap());
        // The underline is one pixel high, one pixel below the baseline, spans the laid-out text
        // width and uses the graphics' current color.
        g.fillRect(textr.x, textr.y + metrics.getAscent() + 1, textr.width, 1);
    }


    @Override
    public Dimension getPreferredSize()
    {
        Dimension pref = super.getPreferredSize();
        // Example: a preferred height of 16 becomes 17 to make room for the underline row.
        if ((pref != null) && (underlined))
        {
            pref.height++;
        }
        return pref;
    }


    /**
     * Icon values clear the text, other non-null values show their string, and null clears both.
     */
    public void setLabelValue(Object cellValue)
    {
        if (cellValue instanceof Icon)
        {
            setIcon((Icon)cellValue);
            setText("");
        }
        else if (cellValue != null)
        {
            setIcon(null);
            setText(cellValue.toString());
        }
        else
        {
            setIcon(null);
            setText("");
        }
    }
    
    public Border border;
    /**
     * Copied from the info in prepareRenderer and read by paint and getPreferredSize.
     */
    public boolean underlined = false;
    public boolean topAlignText = false;
}
