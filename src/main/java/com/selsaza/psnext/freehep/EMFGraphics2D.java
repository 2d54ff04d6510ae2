package com.selsaza.psnext.freehep;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The FreeHEP EMF graphics a snapshot is exported with: a null colour (a view or component
 * without a foreground of its own) leaves the current one, as on the screen's graphics.
 */
public class EMFGraphics2D extends org.freehep.graphicsio.emf.EMFGraphics2D {

    public EMFGraphics2D(OutputStream os, Dimension size) {
        super(os, size);
    }

    public EMFGraphics2D(OutputStream os, Component component) {
        super(os, component);
    }

    protected EMFGraphics2D(EMFGraphics2D graphics, boolean doRestoreOnDispose) {
        super(graphics, doRestoreOnDispose);
    }

    /** The last colour set: what the header's text colour is written with while none was set. */
    private Color color = Color.black;

    @Override
    public void setColor(Color color) {
        if (color != null) {
            this.color = color;
            super.setColor(color);
        }
    }

    @Override
    public Color getColor() {
        Color current = super.getColor();
        return current != null ? current : color;
    }

    @Override
    public Graphics create() {
        try {
            writeGraphicsSave();
        } catch (IOException e) {
            handleException(e);
        }
        return new EMFGraphics2D(this, true);
    }
}
