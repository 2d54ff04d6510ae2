/*
 * Adds two things to the FreeHEP EMF export type: exports fall back to the library's default EMF
 * properties when none are given, and graphics are created with the EMFGraphics2D class from this
 * same package.
 */
package com.selsaza.psnext.freehep;

import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.freehep.graphics2d.VectorGraphics;

public class EMFExportFileType extends org.freehep.graphicsio.emf.EMFExportFileType {
    @Override
    public void exportToFile(final OutputStream os, final Component comp, final Component parent, final Properties props, final String prefix) throws IOException {
        Properties np = props;
        // Without this, a null props value would be passed straight to the superclass.
        if (np==null) {
            np = org.freehep.graphicsio.emf.EMFGraphics2D.getDefaultProperties();
        }
        super.exportToFile(os, comp, parent, np, prefix);
    }



    /**
     * EMFGraphics2D is not imported, so this is the class from this package, built for the
     * component's output.
     */
    public VectorGraphics getGraphics(final OutputStream os, final Component comp) throws IOException {
        return new EMFGraphics2D(os, comp);
    }

    public VectorGraphics getGraphics(final OutputStream os, final Dimension size) throws IOException {
        return new EMFGraphics2D(os, size);
    }
}
