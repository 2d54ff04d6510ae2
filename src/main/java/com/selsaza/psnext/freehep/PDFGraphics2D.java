package com.selsaza.psnext.freehep;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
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
