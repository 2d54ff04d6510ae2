package com.selsaza.psnext.util;

/**
 * Holds actions by id (see framework.ExtActionIDs) and lets components attach their listeners to
 * them.
 */
public interface ExtActionDelegator
{
    public void addListener(Integer id, ExtActionListener listener);

    public void removeListener(Integer id, ExtActionListener listener);
}
