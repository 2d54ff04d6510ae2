/*
 * Defines the PDF-output action, taking its name and description keys from PagePrinter.resources
 * with the pdf.png icon, and its plain name from the PrintPDFToolName key of its own bundle; no
 * primary text is set.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PagePrinter;

import java.util.ResourceBundle;

public class PrintPDFAction extends ExtAction {
    static public ResourceBundle bundle = ExtResourceBundle.forBaseName("actions.PrintPDFAction");

    public PrintPDFAction() {
        super(PagePrinter.resources, "PDF_", "Print_to_PDF_File", ImageUtil
                .loadMenuIcon("pdf.png"), null);
    }

    @Override
    public String getPlainName() {
        return bundle.getString("PrintPDFToolName");
    }
}
