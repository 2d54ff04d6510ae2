/*
 * Shows a grid cell as a label holding either the value's icon or its text. The label is aligned
 * from the render info and is opaque unless the info marks the cell transparent.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.images.ImageUtil;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.border.Border;

public class GridCellIconRenderer extends JLabel implements GridCellRenderer
{
    public GridCellIconRenderer()
    {
        this(null);
    }

    public GridCellIconRenderer(Border border)
    {
        // With a null border, prepareRenderer leaves the label's current border in place.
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
        setIconOrText(cellValue);
        setOpaque(!info.isTransparent());
        return this;
    }

    public void setIconOrText(Object cellValue)
    {
        // An icon clears the text; any other value clears the icon, and null shows empty text.
        if (cellValue instanceof Icon)
        {
            setIcon((Icon)cellValue);
            setText("");
        }
        else
        {
            if (cellValue != null)
            {
                setText(cellValue.toString());
            }
            else
            {
                setText("");
            }
            setIcon(null);
        }
    }
    
    public ImageIcon defaultIcon = ImageUtil.loadIcon("rankgridicon.png");
    public Border border;
}
