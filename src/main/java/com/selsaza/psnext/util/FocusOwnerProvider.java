package com.selsaza.psnext.util;

import java.awt.Component;

/**
 * Tells an action which component counts as the focus owner when it looks for the listener to
 * serve it (see ExtAction.findListener).
 */
public interface FocusOwnerProvider
{
    public Component getFocusOwner();
}
