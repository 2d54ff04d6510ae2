/*
 * Builds the zoom-in action from keys in the framework.ZoomInAction bundle and the zoomin.png menu
 * icon, marks it not enabled by default, and attaches the given FocusOwnerProvider. The
 * no-argument constructor passes null for that provider.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FocusOwnerProvider;

import java.util.ResourceBundle;

public class ZoomInAction extends ExtAction {
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.ZoomInAction");

    public ZoomInAction(FocusOwnerProvider fop) {
        super(bundle, "Zoom_In", "Zoom_the_Gantt_chart_in", ImageUtil.loadMenuIcon("zoomin.png"), null);
        this.setDefaultEnabled(false);
        this.setFocusOwnerProvider(fop);
    }

    public ZoomInAction() {
        this(null);
    }
}
