/*
 * Stand-in for OmegaT (org.omegat, no registry serves it): the kinds of pseudo-translation of untranslated segments in written TMX files.
 */
package org.omegat.util;

public final class RuntimePreferences
{
    /** EQUAL: the source text stands as translation; MARKED: the source text marked as such. */
    public static enum PSEUDO_TRANSLATE_TYPE { EQUAL, MARKED }

    private RuntimePreferences()
    {
    }
}
