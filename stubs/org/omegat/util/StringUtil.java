/*
 * Stand-in for OmegaT (org.omegat, no registry serves it): string helpers.
 */
package org.omegat.util;

public final class StringUtil
{
    private StringUtil()
    {
    }

    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }
}
