package com.selsaza.psnext.util;

import java.awt.Container;
import java.awt.event.ActionListener;

/**
 * A listener an ExtAction hands its events to when the focus is within the listener's container.
 */
public interface ExtActionListener extends ActionListener
{
    /** Sets the enabled state (and text) of the action for this listener. */
    public void applyEnabled(ExtAction action);

    /**
     * The container inside which this listener serves the action; null serves it wherever the focus
     * is.
     */
    public default Container getContainer()
    {
        return null;
    }

    public default void a(ExtAction action)
    {
        applyEnabled(action);
    }
}
