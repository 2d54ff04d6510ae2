package com.selsaza.psnext.util;

/**
 * An object loaded in part (a skeleton) that can load the rest of itself when it is reached.
 */
public interface Fleshable
{
    /** Loads what is missing of the object. */
    public void flesh();
}
