/*
 * Defines the printer page-setup action, with labels from PagePrinter.resources and a plain name
 * from the PageSetupPrinterToolName key of its own bundle, and sets a primary text key.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PagePrinter;

import java.util.ResourceBundle;

public class PrinterPageSetupAction extends ExtAction {

    static public ResourceBundle bundle = ExtResourceBundle.forBaseName("actions.PrinterPageSetupAction");

    public PrinterPageSetupAction() {
        super(PagePrinter.resources, "Printer_", "PrinterSetupToolTip", ImageUtil
                .loadMenuIcon("printerpagesetup.png"), null);
        // Set after super so the constructor's setup is in place before the primary text key is
        // applied.
        setPrimaryText("tbactionPageSetupPrinter");
    }

    @Override
    public String getPlainName() {
        return bundle.getString("PageSetupPrinterToolName");
    }
}
