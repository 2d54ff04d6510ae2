/*
 * Shows a cell's icon in a centered label and serves as the editor component of the icon chooser.
 * Large images are scaled to fit the label while keeping their proportions. The object installs
 * itself as the label's icon, so the label asks it for size and painting. When an image was found,
 * it draws that image at the computed size; otherwise it delegates to the wrapped icon.
 * updateImageMetrics runs after each value change and reads the label's current size, and an
 * editing flag records that the chooser set a new value.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.images.CustomOrBuiltinIcon;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.EventObject;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class GridCellIconChooserRenderer extends AbstractGridCellEditor implements GridCellRenderer, Icon, ImageObserver
{
    public GridCellIconChooserRenderer()
    {
        label.setDoubleBuffered(false);
        label.setOpaque(true);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setHorizontalTextPosition(SwingConstants.TRAILING);
        label.setVerticalTextPosition(SwingConstants.CENTER);
        icon = null;
    }

    @Override
    public Component prepareRenderer(GridCellRendererInfo info, Object cellValue)
    {
        GridCellComponent.applyStyle(info, label);

        setValue3(cellValue);
        if (icon == null)
        {
            label.setIcon(null);
        }
        else
        {
            label.setIcon(this);
        }
        updateImageMetrics();
        return label;
    }

    /**
     * The editor shows the same component as the renderer.
     */
    @Override
    public Component prepareEditor(GridCellEditorInfo info, Object cellValue)
    {
        // Relies on the editor info being a GridCellRendererInfo; the cast fails otherwise.
        return prepareRenderer((GridCellRendererInfo)info, cellValue);
    }

    @Override
    public void focusEditor(EventObject anEvent, Component editor, GridCellEditorInfo info)
    {
    }

    @Override
    public void setValue3(Object cellValue)
    {
        // Any value that is not an Icon clears the icon.
        setIcon((cellValue instanceof Icon) ? (Icon)cellValue : null);
    }

    public void setIcon(Icon i)
    {
        icon = i;
    }

    @Override
    public Object getValue3()
    {
        return icon;
    }

    @Override
    public boolean hasEdit()
    {
        return editing;
    }

    @Override
    public void resetEdit()
    {
        editing = false;
    }

    public void startEditing()
    {
        editing = true;
    }

    // Images of 20 pixels or more are scaled to fit the label, keeping their ratio
    private void updateImageMetrics()
    {
        image = null;
        Icon sizeIcon = icon;
        if (sizeIcon instanceof ImageIcon)
        {
            image = ((ImageIcon)sizeIcon).getImage();
        }
        else
        {
            // Unwraps nested CustomOrBuiltinIcon layers until an ImageIcon is reached; any other
            // inner icon ends the loop with no image.
            while (sizeIcon instanceof CustomOrBuiltinIcon)
            {
                sizeIcon = ((CustomOrBuiltinIcon)sizeIcon).getIcon();
                if (sizeIcon instanceof ImageIcon)
                {
                    image = ((ImageIcon)sizeIcon).getImage();
                    break;
                }
            }
        }
        // An image whose size is not yet known reports -1 for both sides, so it falls back to the
        // icon's own painting, just like an image under 20 by 20.
        if (image == null || (image.getWidth(this) < 20 && image.getHeight(this) < 20))
        {
            image = null;
            return;
        }
        // Example: a 40x20 image (ratio 2) in a 30x30 label gives otherWidth 60 > 30, so the
        // height becomes 15 and the width stays 30. A 20x40 image gives otherWidth 15, so it is
        // drawn 15 wide and 30 high.
        iconWidth = label.getWidth();
        iconHeight = label.getHeight();
        double ratio = ((double)image.getWidth(this)) / image.getHeight(this);
        int otherWidth = (int)(((double)iconHeight) * ratio);
        if (otherWidth > iconWidth)
        {
            iconHeight = (int)(((double)iconWidth) / ratio);
        }
        else
        {
            iconWidth = otherWidth;
        }
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        if (image == null)
        {
            // icon is non-null here, because the label uses this object as its icon only when icon
            // is set.
            icon.paintIcon(c, g, x, y);
        }
        else
        {
            g.drawImage(image, x, y, iconWidth, iconHeight, this);
        }
    }

    @Override
    public int getIconWidth()
    {
        if (image == null && icon != null)
        {
            return icon.getIconWidth();
        }
        return iconWidth;
    }

    @Override
    public int getIconHeight()
    {
        if (image == null && icon != null)
        {
            return icon.getIconHeight();
        }
        return iconHeight;
    }

    @Override
    public boolean imageUpdate(Image img, int infoflags,
                               int x, int y, int width, int height)
    {
        // Returning false tells the image loader that no further updates are wanted.
        return false;
    }

    public Icon icon;
    public JLabel label = new JLabel();
    public boolean editing = false;
    public Image image;
    public int iconWidth;
    public int iconHeight;

}
