/*
 * Defines the print-preview action from PagePrinter.resources and its own bundle, using the
 * four-argument super constructor without the trailing null that the other print actions pass.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PagePrinter;

import java.util.ResourceBundle;

public class PrintPreviewAction extends ExtAction {

    static public ResourceBundle bundle = ExtResourceBundle.forBaseName("actions.PrintPreviewAction");

    public PrintPreviewAction() {
        super(PagePrinter.resources, "Print_Preview", "Print_Preview_desc", ImageUtil
                .loadMenuIcon("printpreview.png"));
    }

    @Override
    public String getPlainName() {
        // The plain name is looked up in this class's bundle, not in PagePrinter.resources.
        return bundle.getString("PrintPrevToolName");
    }
}
