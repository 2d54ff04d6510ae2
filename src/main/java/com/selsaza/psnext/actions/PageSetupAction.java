/*
 * Declares the general page-setup action. Its label and tooltip keys come from the shared
 * PagePrinter bundle, and getPlainName reads the plain tool name from this class's own bundle.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PagePrinter;

import java.util.ResourceBundle;

public class PageSetupAction extends ExtAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.PageSetupAction");

    public PageSetupAction() {
        super(PagePrinter.resources, "General_", "PageSetupToolTip", ImageUtil.loadMenuIcon("pagesetup.png"));
    }

    /**
     * Reads from this class's bundle, not from the PagePrinter bundle given to the constructor.
     */
    @Override
    public String getPlainName() {
        return bundle.getString("PageSetupGenToolName");
    }
}
