/*
 * Adds nothing to GridCellComboBoxRenderer; only the type differs.
 */
package com.selsaza.psnext.spreadsheet;

public class SolutionGridCellComboBoxRenderer extends GridCellComboBoxRenderer  {
}
