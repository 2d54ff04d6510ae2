package com.selsaza.psnext.util;

/**
 * Holds actions by id (see framework.ExtActionIDs) and lets components attach their listeners to
 * them.
 */
public interface ExtActionDelegator
{
    public void addListener(Integer id, ExtActionListener listener);

    public void removeListener(Integer id, ExtActionListener listener);

    public default void a(Integer id, ExtActionListener listener)
    {
        addListener(id, listener);
    }

    public default void b(Integer id, ExtActionListener listener)
    {
        removeListener(id, listener);
    }
}
