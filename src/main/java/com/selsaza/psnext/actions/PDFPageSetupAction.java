/*
 * Declares the PDF page-setup action. Its label and tooltip keys are read from the shared
 * PagePrinter bundle, while getPlainName returns a tool name from this class's own bundle.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PagePrinter;

import java.util.ResourceBundle;

public class PDFPageSetupAction extends ExtAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.PDFPageSetupAction");

    public PDFPageSetupAction() {
        super(PagePrinter.resources, "PDF_", "PDFSetupToolTip", ImageUtil.loadMenuIcon("pdfsetup.png"), null);
    }

    /**
     * The plain name comes from this class's bundle, not from PagePrinter.resources.
     */
    @Override
    public String getPlainName() {
        return bundle.getString("PageSetupPDFToolName");
    }
}
