package com.selsaza.psnext.client;

import com.selsaza.psnext.util.TabIdProvider;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTabbedPane;

/**
 * A component shown as a top-level workspace (tab) of the client.
 */
public interface TopLevelComponent {

    /**
     * @return the title of this component: the title of the client tab that holds it, or null while
     *         it is in no tab
     */
    default String getTitle() {
        if (this instanceof Component) {
            Component component = (Component) this;
            Container parent = component.getParent();
            if (parent instanceof JTabbedPane) {
                int index = ((JTabbedPane) parent).indexOfComponent(component);
                if (index >= 0)
                    return ((JTabbedPane) parent).getTitleAt(index);
            }
        }
        return null;
    }

    /**
     * @return the title the client frame shows while this component is selected, or null to show
     *         the tab's own title
     */
    default String getFrameTitle() {
        return null;
    }

    /**
     * @return the workspace flags of this component (its tab id, e.g. 128 for reports)
     */
    default long getFlags() {
        return this instanceof TabIdProvider ? ((TabIdProvider) this).getTabId() : 0L;
    }
}
