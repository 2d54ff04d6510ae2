package com.selsaza.psnext.client;

import com.selsaza.psnext.util.TabIdProvider;

/**
 * A component shown as a top-level workspace (tab) of the client.
 */
public interface TopLevelComponent {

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
