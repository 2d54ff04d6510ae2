/*
 * Defines the print-to-printer action, whose labels and icon key come from PagePrinter.resources
 * while its plain name comes from this class's own bundle.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PagePrinter;

import java.util.ResourceBundle;

public class PrintAction extends ExtAction {
    /**
     * Loaded when the class initializes and read only by getPlainName, not by the constructor.
     */
    static public ResourceBundle bundle = ExtResourceBundle.forBaseName("actions.PrintAction");

    public PrintAction() {
        super(PagePrinter.resources, "Printer_CtrlP", "Print_to_Printer", ImageUtil
                .loadMenuIcon("print.png"), null);
        setPrimaryText("tbactionPrint");
    }

    @Override
    public String getPlainName() {
        return bundle.getString("PrintPrinterToolName");
    }
}
