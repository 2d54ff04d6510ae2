/*
 * Stand-in for OmegaT (org.omegat, no registry serves it): a translation memory read from a file: its name and its segments.
 */
package org.omegat.core.data;

import java.util.List;

public class LegacyTM
{
    private final String name;
    private final List<StringEntry> strings;

    public LegacyTM(String name, List<StringEntry> strings)
    {
        this.name = name;
        this.strings = strings;
    }

    public String getName()
    {
        return name;
    }

    public List<StringEntry> getStrings()
    {
        return strings;
    }
}
