package com.selsaza.psnext.util;

/**
 * A tool bar item that stands for an action.
 */
public interface ExtActionProvider
{
    public ExtAction getExtAction();
}
