/*
 * Stand-in for OmegaT (org.omegat, no registry serves it): the version strings of the tool that writes TMX files.
 */
package org.omegat.util;

public final class OStrings
{
    public static final String VERSION = "1.0";
    public static final String UPDATE = "0";

    private OStrings()
    {
    }
}
