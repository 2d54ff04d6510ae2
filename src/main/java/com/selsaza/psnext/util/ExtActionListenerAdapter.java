package com.selsaza.psnext.util;

import java.awt.Container;
import java.awt.event.ActionEvent;

/**
 * An ExtActionListener that enables the action and does nothing when it is performed; subclasses
 * override what they need.
 */
public class ExtActionListenerAdapter implements ExtActionListener
{
    @Override
    public void actionPerformed(ActionEvent e)
    {
    }

    @Override
    public void applyEnabled(ExtAction action)
    {
        action.setEnabled(true);
    }

    @Override
    public Container getContainer()
    {
        return null;
    }
}
