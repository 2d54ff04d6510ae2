/*
 * Combines two icons into one whose size is the larger width and the larger height of the pair,
 * with each icon centred in that box and the second drawn over the first. The constructor renders
 * this once into a buffered image set as the ImageIcon image, while paintIcon draws both icons
 * directly at the requested position.
 */
package com.selsaza.psnext.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Modified ImageIcon capable of painting two icon images overlapped.
 * Second image paints over the first one.
 */

public class OverlappedIcon extends ImageIcon implements javax.swing.Icon {

    private Icon first;
    private Icon second;

    /**
     * Constructs OverlappedIcon instance. Second icon overlays the first one.
     */
    public OverlappedIcon(Icon first, Icon second) {

        super();

        // Both fields must be set before the size calls below, since getIconWidth and
        // getIconHeight read them.
        this.first = first;
        this.second = second;

        int buffWidth  = getIconWidth();
        int buffHeight = getIconHeight();

        BufferedImage overlapImage = new BufferedImage( buffWidth,
                buffHeight,
                BufferedImage.TYPE_INT_ARGB_PRE );

        Graphics2D overlapCtx = overlapImage.createGraphics();
        // Centring offsets: with a 16x16 first icon and an 8x8 second, the buffer is 16x16, the
        // first is drawn at (0,0) and the second at (4,4).
        first.paintIcon(null, overlapCtx,
                ( buffWidth - first.getIconWidth() )  / 2,
                ( buffHeight - first.getIconHeight() ) / 2);

        second.paintIcon(null, overlapCtx,
                ( buffWidth - second.getIconWidth() )  / 2,
                ( buffHeight - second.getIconHeight() ) / 2);
        overlapCtx.dispose();

        setImage(overlapImage);
    }

    @Override
    public int getIconHeight() {
        return Math.max( this.first.getIconHeight(), this.second.getIconHeight() );
    }

    @Override
    public int getIconWidth() {
        return Math.max( this.first.getIconWidth(), this.second.getIconWidth() );
    }

    @Override
    public void paintIcon( Component c, Graphics g, int x, int y ) {

        int w = getIconWidth();
        int h = getIconHeight();

        this.first.paintIcon( c, g,
                x + ( w - this.first.getIconWidth() ) / 2,
                y + ( h - this.first.getIconHeight() ) / 2 );

        this.second.paintIcon( c, g,
                x + ( w - this.second.getIconWidth() ) / 2,
                y + ( h - this.second.getIconHeight() ) / 2 );
    }
}
