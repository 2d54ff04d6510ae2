/*
 * Builds the zoom-out action from keys in the framework.ZoomOutAction bundle and the zoomout.png
 * menu icon, marks it not enabled by default, and attaches the given FocusOwnerProvider. The
 * no-argument constructor passes null for that provider.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FocusOwnerProvider;

import java.util.ResourceBundle;

public class ZoomOutAction extends ExtAction {
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.ZoomOutAction");

    public ZoomOutAction(FocusOwnerProvider fop) {
        super(bundle, "Zoom_Out", "Zoom_the_Gantt_chart_out", ImageUtil.loadMenuIcon("zoomout.png"), null);
        this.setDefaultEnabled(false);
        this.setFocusOwnerProvider(fop);
    }

    public ZoomOutAction() {
        this(null);
    }
}
