/*
 * Lets a RankLabelContainer be dragged out of a ranking grid and dropped on any component that
 * uses this handler. createTransferable asks the source grid for its selected container and wraps
 * it in a RankLabelContainerTransferable. That transferable offers the object under two flavors
 * built in the constructor: a JVM-local one and a class-based one. canImport and importData accept
 * a transfer when either flavor is present, and importData reads the local flavor first.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.spreadsheet.Grid;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * This class handles dragging of RankLabelContainer items
 * out of the ranking grid (see RankingControl).
 */
public class RankingTransferHandler extends TransferHandler {

    /**
     * Stays null if creating it in the constructor throws ClassNotFoundException; the flavor
     * checks then treat it as absent.
     */
    public DataFlavor localFlavor;
    public DataFlavor classFlavor;
    public String mimeType = DataFlavor.javaJVMLocalObjectMimeType +
                             ";class=com.selsaza.psnext.util.RankLabelContainer";

    public RankingTransferHandler() {
        try {
            localFlavor = new DataFlavor(mimeType);
        } catch (ClassNotFoundException e) {
            System.out.println("RankingTransferHandler: unable to create data flavor");
        }
        // Built outside the try, so the class-based flavor exists even when the local one failed.
        classFlavor = new DataFlavor(RankLabelContainer.class, "RankLabelContainer");
    }

    /**
     * Transfer data.
     *
     * @param c the target component
     * @param t Transferable
     * @return boolean
     */
    @Override
    public boolean importData(JComponent c, Transferable t) {
        boolean rc = true;
        RankLabelContainer data = null;

        // Uses the same flavor test as canImport, so only transfers carrying one of this handler's
        // two flavors get past here.
        if (!canImport(c, t.getTransferDataFlavors())) {
            return false;
        }

        try {
            // The local flavor is tried first; a failed read in either branch returns false
            // through the catch clauses rather than through rc.
            if (hasLocalFlavor(t.getTransferDataFlavors())) {
                data = (RankLabelContainer)t.getTransferData(localFlavor);
            } else if (hasClassFlavor(t.getTransferDataFlavors())) {
                data = (RankLabelContainer)t.getTransferData(classFlavor);
            } else {
                rc = false;
            }
        } catch (UnsupportedFlavorException e) {
            System.out.println("importData: unsupported data flavor");
            return false;
        } catch (IOException e) {
            System.out.println("importData: I/O exception");
            return false;
        }

        return rc;
    }

    /**
     * Nothing is done to the source when a drag ends, whether the action was a copy or a move.
     */
    @Override
    public void exportDone(JComponent c, Transferable t, int i) {
    }

    /**
     * Compares each offered flavor with DataFlavor.equals; an empty array gives false.
     */
    private boolean hasLocalFlavor(DataFlavor[] flavors) {
        if (localFlavor == null) {
            return false;
        }

        for (int i = 0; i < flavors.length; i++) {
            if (flavors[i].equals(localFlavor)) {
                return true;
            }
        }

        return false;
    }

    private boolean hasClassFlavor(DataFlavor[] flavors) {
        if (classFlavor == null) {
            return false;
        }

        for (int i = 0; i < flavors.length; i++) {
            if (flavors[i].equals(classFlavor)) {
                return true;
            }
        }

        return false;
    }

    /**
     * We can import the data if we have a matching flavor
     *
     * @param c the target component
     * @param flavors the offered flavors
     * @return boolean
     */
    @Override
    public boolean canImport(JComponent c, DataFlavor[] flavors) {
        if (hasLocalFlavor(flavors)) {
            return true;
        }
        if (hasClassFlavor(flavors)) {
            return true;
        }
        return false;
    }

    /**
     * The transfer is the selected RankLabelContainer of a ranking grid, if any.
     *
     * @param c the source component
     * @return Transferable
     */
    @Override
    public Transferable createTransferable(JComponent c) {
        RankLabelContainer rlc;
        // Only grid cell panes can start a drag, and the pane's grid must be a
        // RankingControl.RankingGrid or the cast throws ClassCastException; a null return means
        // there is nothing to export.
        if (c instanceof Grid.CellPane) {
            rlc = ((RankingControl.RankingGrid)((Grid.CellPane)c).getGrid()).getSelectedContainer();
            if (rlc == null) { // nothing to drag
                return null;
            }
            return new RankLabelContainerTransferable(rlc);
        }
        return null;
    }

    @Override
    public int getSourceActions(JComponent c) {
        return COPY_OR_MOVE;
    }

    /**
     * Being an inner class, it reads the enclosing handler's current localFlavor and classFlavor
     * fields.
     */
    public class RankLabelContainerTransferable implements Transferable {

        public RankLabelContainer container;

        public RankLabelContainerTransferable(RankLabelContainer c) {
            container = c;
        }

        @Override
        public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }

            // The same stored container reference is handed out for either supported flavor.
            return container;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            // Lists the local flavor first, which is the order a receiver sees when choosing.
            return new DataFlavor[]{localFlavor, classFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor testFlavor) {
            if (localFlavor.equals(testFlavor)) {
                return true;
            }
            if (classFlavor.equals(testFlavor)) {
                return true;
            }
            return false;
        }
    }
}
