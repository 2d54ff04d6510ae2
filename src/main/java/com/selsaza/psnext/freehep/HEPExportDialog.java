/*
 * Offers a FreeHEP export dialog with a PDF type, an EMF type and four image types, and separately
 * copies a picture of a component to the system clipboard. File export reuses one static dialog
 * that is created on the first call. The clipboard path draws the component into an RGB image and
 * wraps it in ImageSelection, whose only flavor is the image flavor. Both paths report any failure
 * through ErrorProcessing instead of throwing it, so the caller simply goes on.
 */
package com.selsaza.psnext.freehep;

import com.selsaza.psnext.util.ErrorProcessing;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.awt.Color;

import org.freehep.graphicsbase.util.export.ExportDialog;

/**
 * Export dialog offering the file types of this package (PDF, EMF and images); it also copies a
 * snapshot of a panel to the clipboard.
 */
public class HEPExportDialog extends ExportDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Created lazily by exportSnapshotToFile; every later export reuses this same instance.
     */
    private static HEPExportDialog dialog;

    public HEPExportDialog() {
        super("PSNext", false);
        // The file types are registered in the order they are added here.
        addExportFileType(new PDFExportFileType());
        addExportFileType(new EMFExportFileType());
        addExportFileType(new ImageExportFileType("png"));
        addExportFileType(new ImageExportFileType("jpg"));
        addExportFileType(new ImageExportFileType("gif"));
        addExportFileType(new ImageExportFileType("bmp"));
    }

    /** Lets the user pick a file type and file, and writes a snapshot of the panel to it. */
    public static void exportSnapshotToFile(Component panel) {
        if (panel == null)
            return;
        try {
            if (dialog == null)
                dialog = new HEPExportDialog();
            // The panel is both the parent of the dialog and the component that is exported;
            // "snapshot" is the suggested file name.
            dialog.showExportDialog(panel, "Export", panel, "snapshot");
        } catch (Throwable t) {
            ErrorProcessing.reportWithContext(t, "Exporting a snapshot to a file.");
        }
    }

    /** Puts a picture of the panel on the system clipboard. */
    public static void exportSnapshotToClipboard(Component panel) {
        // A component with zero width or height is skipped, because a BufferedImage needs both
        // sizes above zero.
        if (panel == null || panel.getWidth() <= 0 || panel.getHeight() <= 0)
            return;
        try {
            BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            // TYPE_INT_RGB starts with every pixel black, so the background is filled first;
            // otherwise a panel that does not paint its whole area would show black.
            g.setColor(panel.getBackground() != null ? panel.getBackground() : Color.white);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            panel.printAll(g);
            g.dispose();
            // The null owner means no one is told when other contents later replace this image.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(image), null);
        } catch (Throwable t) {
            ErrorProcessing.reportWithContext(t, "Copying a snapshot to the clipboard.");
        }
    }

    /** An image on the clipboard. */
    static class ImageSelection implements Transferable {
        private final Image image;

        ImageSelection(Image image) {
            this.image = image;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { DataFlavor.imageFlavor };
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.imageFlavor.equals(flavor);
        }

        /**
         * Any flavor other than imageFlavor is refused, as the Transferable contract requires.
         */
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor))
                throw new UnsupportedFlavorException(flavor);
            return image;
        }
    }
}
