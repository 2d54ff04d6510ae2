/*
 * Grid data model base that records whether a paste is in progress, so subclasses can check
 * isPasting while setCellValue is being called during a paste. Callers bracket a paste with
 * beginPaste and endPaste; the cell, header and help lookups are left to subclasses.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.ScrollableMsgDlg;

public abstract class PasteTrackerGridDataModel implements GridDataModel
{


    /**
     * True only between beginPaste and endPaste. There is no nesting count, so any endPaste clears
     * it.
     */
    private boolean pasting = false;
    private boolean pasteCompleted = false;

    /**
     * is a paste in progress?
     */

    public boolean isPasting() {
        return pasting;
    }

    /**
     * Start a paste
     */

    public void beginPaste() {
        pasting = true;
    }

    /**
     * indicate that paste has ended
     */

    public void endPaste() {
        pasting = false;
        // Every endPaste also turns ScrollableMsgDlg's print-preview setting off, whether or not a
        // paste was running.
        ScrollableMsgDlg.setPrintPreview(false);
    }

    public abstract int getNumColumns();
    public abstract int getNumRows();
    public abstract Object getColumnHeaderValue(int col);
    public abstract Object getRowHeaderValue(int row);
    public abstract HelpInfo getColumnHeaderHelpInfo(int col);
    public abstract boolean isCellEditable(int row, int col);
    public abstract Object getCellValue(int row, int col);
    public abstract boolean setCellValue(Object value, int row, int col);
    public abstract boolean clear(int row, int col);

}
