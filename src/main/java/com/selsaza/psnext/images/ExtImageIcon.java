/*
 * Adds file-path and PNG helpers to the Swing ImageIcon, reading the description as a file path.
 * wrap turns any ImageIcon into this type. toPngBytes redraws the image into an RGB or ARGB
 * buffer, chosen by hasAlpha2, and encodes it with ImageIO.
 */
package com.selsaza.psnext.images;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ExtImageIcon extends ImageIcon
{

    public static final long serialVersionUID = -1777777777112377771L;

    public ExtImageIcon(URL url)
    {
        super( url );
    }

    public ExtImageIcon(String s)
    {
        super( s );
    }

    public ExtImageIcon(Image image)
    {
        super( image );
    }

    private ExtImageIcon(ImageIcon other)
    {
        super( other.getImage() );
        setDescription( other.getDescription() );
    }

    /**
     * Returns obj itself when it already is this type; otherwise obj must be an ImageIcon, whose
     * image and description the new wrapper takes over.
     */
    public static ExtImageIcon wrap(Object obj)
    {
        if (obj instanceof ExtImageIcon)
        {
            return (ExtImageIcon) obj;
        } else
        {
            return new ExtImageIcon( (ImageIcon) obj );
        }
    }

    public String getExtension()
    {
        String desc = getDescription();

        // A dot at index 0 does not count, so ".png" gives "" while "icons/a.png" gives "png"; a
        // null description also gives "".
        int lastDot = (desc != null) ? desc.lastIndexOf( '.' ) : -1;
        if (lastDot > 0)
        {
            return desc.substring( lastDot + 1 );
        } else
        {
            return "";
        }
    }

    public String getFileName()
    {
        // The description must be set, since new File(null) throws NullPointerException.
        return new File( getDescription() ).getName();
    }

    //-------------------------------------------------------------------

    public byte[] toPngBytes()
    {
        String ext = getExtension();
        int reqAlpha = 1;
        hasAlpha2( getImage() );
        if (hasAlpha2( getImage() ))
        {
            reqAlpha = 2;
        }
        // 1 and 2 are BufferedImage.TYPE_INT_RGB and TYPE_INT_ARGB; the image needs a known
        // positive size here.
        BufferedImage bufImage2 = new BufferedImage( getImage().getWidth( null ), getImage().getHeight( null ), reqAlpha );

        Graphics g = bufImage2.createGraphics();
        g.drawImage( getImage(), 0, 0, null );
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            // A write error is ignored, so the caller gets whatever bytes were produced, possibly
            // none.
            ImageIO.write( bufImage2, "png", bos );
        } catch (IOException ex)
        {
        }

        return bos.toByteArray();
    }

    public static boolean hasAlpha2( Image image )
    {
        if (image instanceof BufferedImage)
        {
            BufferedImage bimage = (BufferedImage) image;
            return bimage.getColorModel().hasAlpha();
        }

        // A one-pixel grab without forced RGB, only to learn the producer's color model; no model
        // counts as no alpha.
        PixelGrabber pg = new PixelGrabber( image, 0, 0, 1, 1, false );
        try
        {
            pg.grabPixels();
        } catch (InterruptedException e)
        {
        }

        ColorModel cm = pg.getColorModel();
        return (cm != null) ? cm.hasAlpha() : false;
    }
}
