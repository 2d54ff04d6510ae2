/*
 * Stand-in for OmegaT (org.omegat, no registry serves it): the segmentation rules; these are fixed (sentence ends), so reloading them finds nothing to change.
 */
package org.omegat.core.segmentation;

public final class SRX
{
    private static int loads = 0;

    private SRX()
    {
    }

    /** Reads the rules again (they are built in); returns how often they were read. */
    public static int reload()
    {
        return ++loads;
    }
}
