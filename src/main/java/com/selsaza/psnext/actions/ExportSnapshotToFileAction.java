/*
 * Declares the snapshot-to-file action. Its label and tip keys come from the shared PagePrinter
 * bundle, while the plain tool name returned by getPlainName comes from this class's own bundle.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PagePrinter;

import java.util.ResourceBundle;

public class ExportSnapshotToFileAction extends ExtAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.ExportSnapshotToFileAction");

    public ExportSnapshotToFileAction() {
        super(PagePrinter.resources, "To_File_", "Save_Snapshot_to_file",ImageUtil.loadMenuIcon("exportxml.png"));
    }

    /**
     * Reads the plain name from this class's bundle rather than from the bundle passed to the
     * constructor.
     */
    @Override
    public String getPlainName() {
        return bundle.getString("SnapshotFileToolName");
    }
}
