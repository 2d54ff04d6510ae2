package com.selsaza.psnext.util;

import java.awt.Component;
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

    /** The component that takes the focus for this listener; null: the focus owner. */
    public default Component getFocusComponent()
    {
        return null;
    }
}
