package com.selsaza.psnext.spreadsheet;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Drag-and-drop handler for a Grid; the drop point and mode must be set before importData runs,
 * since both are passed straight to the grid.
 */
public class GridTransferHandler extends TransferHandler {
	private Grid grid;
	private Point dropPoint = null;
	/**
	 * Mode 2 means a move on import; any other value is passed to the grid as false.
	 */
	private int mode = 2;

	public GridTransferHandler(Grid grid) {
		this.grid = grid;
	}

	/* (non-Javadoc)
	 * @see javax.swing.TransferHandler#getSourceActions(javax.swing.JComponent)
	 */
	public int getSourceActions(JComponent c) {
		return COPY_OR_MOVE;
	}

	/* (non-Javadoc)
		 * @see javax.swing.TransferHandler#createTransferable(javax.swing.JComponent)
		 */
	public Transferable createTransferable(JComponent c) {
		GridTransferData transferData = new GridTransferData();
		// Returning null when the grid exports nothing tells Swing there is nothing to drag.
		return (grid.exportSelection(transferData) ? transferData : null);
	}

	/* (non-Javadoc)
			 * @see javax.swing.TransferHandler#canImport(javax.swing.JComponent,
			 *      java.awt.datatransfer.DataFlavor[])
			 */
	public boolean canImport(JComponent c, DataFlavor[] flavors) {
		// Only string data is accepted, whatever else the source offers.
		return (hasStringFlavor(c, flavors) != 0); //true if the string flavor is offered
	}

	/**
	 * @return 1 if one of the flavors is the string flavor, 0 otherwise.
	 */
	public int hasStringFlavor(JComponent c, DataFlavor[] flavors) {
		// A null flavors array throws here instead of returning 0.
		for (int i = 0; i < flavors.length; i++) {
			if (DataFlavor.stringFlavor.equals(flavors[i])) {
				return 1;
			}
		}
		return 0;
	}

	/* (non-Javadoc)
 	 * @see javax.swing.TransferHandler#exportDone(javax.swing.JComponent,
 	 *      java.awt.datatransfer.Transferable, int)
 	 */
	public void exportDone(JComponent c, Transferable t, int action) {
		// Clears the drag state whether the export succeeded or was cancelled, then repaints to
		// remove drag feedback.
		grid.setDragActive(false);
		grid.repaintGrid();
	}

	/* (non-Javadoc)
	     * @see javax.swing.TransferHandler#importData(javax.swing.JComponent,
	     *      java.awt.datatransfer.Transferable)
	     */
	public boolean importData(JComponent c, Transferable t) {
		// A null drop point is passed through unchanged when no drop location was set.
		return grid.importTransferable(t, dropPoint, (mode == 2), null);
	}

	/**
	 * @return Returns the grid.
	 */
	public Grid getGrid() {
		return grid;
	}

	/**
	 * @param dropPoint
	 *            The dropPoint to set.
	 */
	public void setDropPoint(Point dropPoint) {
		this.dropPoint = dropPoint;
	}

	/**
	 * @param mode
	 *            The mode to set.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

}
