/*
 * Declares the snapshot-to-clipboard action. Its menu name and tip keys are read from the shared
 * PagePrinter bundle, while getPlainName reads a separate tool name from this class's own bundle.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PagePrinter;

import java.util.ResourceBundle;

public class ExportSnapshotToClipboardAction extends ExtAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.ExportSnapshotToClipboardAction");

    public ExportSnapshotToClipboardAction() {
        super(PagePrinter.resources, "To_Clipboard_", "Save_Snapshot_to_clipboard",ImageUtil.loadMenuIcon("exportxml.png"));
    }

    /**
     * The plain name comes from this class's bundle, not from the PagePrinter bundle given to the
     * constructor.
     */
    @Override
    public String getPlainName() {
        return bundle.getString("SnapshotClipToolName");
    }
}
