package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.framework.PasteSpecialDialog;

import java.awt.datatransfer.DataFlavor;

/**
 * A popup menu grid that invokes callbacks to the model before and after a paste (it
 * assumes the model is a subclass of PasteTrackerGridDataModel).
 */

public class PasteTrackerPopupMenuGrid extends PopupMenuGrid {


    /**
     * create a new paste tracker popup menu grid.
     */

    public PasteTrackerPopupMenuGrid(PasteTrackerGridDataModel model, GridRowModel rm, GridColumnModel cm, boolean showNumbers,
            boolean showStars) {
        super(model, rm, cm, showNumbers, showStars);
    }

    /**
     * return the data model as a paste tracker model.
     */

    public PasteTrackerGridDataModel getPasteModel() {
        // The cast assumes the data model is still a PasteTrackerGridDataModel; setting any other
        // model makes every paste call throw.
        return (PasteTrackerGridDataModel) getDataModel();
    }

    /**
     * defer to model.
     */

    public boolean isPasting() {
        return getPasteModel().isPasting();
    }

    /**
     * wrap paste operation with model-sync calls.
     */

    @Override
    public boolean pasteFromFlavor(DataFlavor fieldData) {
        // endPaste is not in a finally block, so if the superclass paste throws, the model stays
        // in pasting mode.
        getPasteModel().beginPaste();
        boolean ret = super.pasteFromFlavor(fieldData);
        getPasteModel().endPaste();
        return ret;
    }

    /**
     * wrap paste operation with model-sync calls.
     */

    public boolean pasteFromClipboard() {
        PasteSpecialDialog dlg = PasteSpecialDialog.create(this);
        // A null flavour means the dialog was cancelled; in that case nothing is pasted and the
        // method returns false.
        DataFlavor flavor = dlg.getFieldData();
        if (flavor != null) {
            return pasteFromFlavor(flavor);
        }

        return false;
    }

    /**
     * wrap paste operation with model-sync calls.
     */

    @Override
    public boolean pasteSelection() {
        getPasteModel().beginPaste();
        boolean ret = super.pasteSelection();
        getPasteModel().endPaste();
        return ret;
    }
}
