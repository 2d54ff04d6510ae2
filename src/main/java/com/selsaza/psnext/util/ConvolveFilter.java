package com.selsaza.psnext.util;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;

/**
 * Base of the image filters that convolve the pixels of an image with a kernel (see
 * GaussianFilter): the options of alpha handling and the BufferedImageOp plumbing.
 */
public abstract class ConvolveFilter implements BufferedImageOp
{
    /** Whether the alpha channel is convolved too (else the result is opaque). */
    public boolean alpha = true;

    /** Whether the pixels are premultiplied by their alpha while convolved. */
    public boolean premultiplyAlpha = true;

    @Override
    public abstract BufferedImage filter(BufferedImage src, BufferedImage dst);

    /** An empty image of the size of the source, in its colour model (or the given one). */
    @Override
    public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel dstCM)
    {
        if (dstCM == null)
            dstCM = src.getColorModel();
        return new BufferedImage(dstCM, dstCM.createCompatibleWritableRaster(src.getWidth(), src.getHeight()),
                dstCM.isAlphaPremultiplied(), null);
    }

    @Override
    public Rectangle2D getBounds2D(BufferedImage src)
    {
        return new Rectangle(0, 0, src.getWidth(), src.getHeight());
    }

    @Override
    public Point2D getPoint2D(Point2D srcPt, Point2D dstPt)
    {
        if (dstPt == null)
            dstPt = new Point2D.Double();
        dstPt.setLocation(srcPt.getX(), srcPt.getY());
        return dstPt;
    }

    @Override
    public RenderingHints getRenderingHints()
    {
        return null;
    }
}
