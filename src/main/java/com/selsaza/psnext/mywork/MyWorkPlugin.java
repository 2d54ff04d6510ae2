package com.selsaza.psnext.mywork;

import com.selsaza.psnext.framework.ComponentPlugin;
import com.selsaza.psnext.util.LinkData;
import java.awt.Component;

/**
 * Component plugins of My Work (and of Approval): each names itself (getPluginName, used as the
 * prefix of its action and component names), has a tab title, and takes the links sent to it.
 */
public interface MyWorkPlugin extends ComponentPlugin {

    /** The plugin's name: its parent's id prefix plus the plugin key. */
    String getPluginName();

    /** The title of the plugin's tab. */
    String getTitle();

    /** Shows what the link points at. */
    void handleLink(LinkData link);

    /** The component that shows the plugin's data; by default the plugin panel itself. */
    default Component getPrimaryComponent() {
        return (Component) this;
    }

    default boolean isPluginEnabled() {
        return true;
    }

    @Override
    default boolean isEnabled3() {
        return isPluginEnabled();
    }

    @Override
    default void applyLink(LinkData link) {
        handleLink(link);
    }

    @Override
    default String getComponentId() {
        return getPluginName();
    }

    @Override
    default String getComponentName() {
        return getTitle();
    }
}
