/*
 * Supplies, through the FocusOwnerProvider interface, whatever component was passed to its
 * constructor as the focus owner, rather than looking focus up at call time.
 */
package com.selsaza.psnext.util;

import java.awt.Component;

/**
 * Used to supply focus owners explicitly
 * 
 */
public class ExplicitFocusOwnerProvider
    implements FocusOwnerProvider
{
    private Component focusOwner;

    /**
     * Constructor
     */
    public ExplicitFocusOwnerProvider(Component theFocusOwner)
    {
        this.focusOwner = theFocusOwner;
    }

    /*
     * (non-Javadoc)
     * @see com.selsaza.psnext.util.FocusOwnerProvider#getFocusOwner()
     */
    @Override
    public Component getFocusOwner()
    {
        // Returns the constructor argument unchanged on every call, including null if null was
        // given.
        return this.focusOwner;
    }
}
