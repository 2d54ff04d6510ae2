/*
 * Defines the HTML-output action, taking its name and description keys from PagePrinter.resources
 * with the html.png icon, and its plain name from the PrintHTMLToolName key of its own bundle; no
 * primary text is set.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PagePrinter;

import java.util.ResourceBundle;

public class PrintHTMLAction extends ExtAction {
    static public ResourceBundle bundle = ExtResourceBundle.forBaseName("actions.PrintHTMLAction");

    public PrintHTMLAction() {
        super(PagePrinter.resources, "HTML", "Output_to_an_HTML_file", ImageUtil
                .loadMenuIcon("html.png"), null);
    }

    @Override
    public String getPlainName() {
        return bundle.getString("PrintHTMLToolName");
    }
}
