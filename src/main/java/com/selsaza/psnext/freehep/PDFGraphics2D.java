package com.selsaza.psnext.freehep;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.Shape;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The FreeHEP PDF graphics whose clipping can be switched off on one graphics (and the graphics
 * created from it), e.g. while chart markers that reach over the plot edge are drawn.
 */
public class PDFGraphics2D extends org.freehep.graphicsio.pdf.PDFGraphics2D {

    /** False while drawing must not be clipped. */
    public boolean clipEnabled = true;

    public PDFGraphics2D(OutputStream os, Dimension size) {
        super(os, size);
    }

    public PDFGraphics2D(OutputStream os, Component component) {
        super(os, component);
    }

    protected PDFGraphics2D(PDFGraphics2D graphics, boolean doRestoreOnDispose) {
        super(graphics, doRestoreOnDispose);
        clipEnabled = graphics.clipEnabled;
    }

    /** The last colour set: what the state of a new page is written with when the paint is a gradient. */
    private Color color = Color.black;

    /** A null colour leaves the current one, as on the screen's graphics (the views print with it). */
    @Override
    public void setColor(Color color) {
        if (color != null) {
            // while FreeHEP sets it, getColor() answers FreeHEP's own colour (none under a
            // gradient), so a colour set after a gradient paint replaces that paint
            this.color = null;
            super.setColor(color);
            this.color = color;
        }
    }

    @Override
    public Color getColor() {
        Color current = super.getColor();
        return current != null ? current : color;
    }

    @Override
    public void setPaint(Paint paint) {
        if (paint != null)
            super.setPaint(paint);
    }

    /** The screen's configuration: the look and feel's painters make their images from it. */
    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        return environment.isHeadlessInstance() ? null : environment.getDefaultScreenDevice().getDefaultConfiguration();
    }

    @Override
    public Graphics create() {
        try {
            writeGraphicsSave();
        } catch (IOException e) {
            handleException(e);
        }
        return new PDFGraphics2D(this, true);
    }

    @Override
    protected void writeClip(Shape s) throws IOException {
        if (clipEnabled) {
            super.writeClip(s);
        }
    }
}
