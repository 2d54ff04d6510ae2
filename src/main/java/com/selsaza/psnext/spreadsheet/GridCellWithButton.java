package com.selsaza.psnext.spreadsheet;

/**
 * Marker interface for grid cells that have a button.
 */
public interface GridCellWithButton {

}
