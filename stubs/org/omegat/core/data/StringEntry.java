/*
 * Stand-in for OmegaT (org.omegat, no registry serves it): a source segment and its translation.
 */
package org.omegat.core.data;

public class StringEntry
{
    private final String srcText;
    private String translation = "";

    public StringEntry(String srcText)
    {
        this.srcText = srcText == null ? "" : srcText;
    }

    public String getSrcText()
    {
        return srcText;
    }

    public String getTranslation()
    {
        return translation;
    }

    public void setTranslation(String translation)
    {
        this.translation = translation == null ? "" : translation;
    }

    @Override
    public String toString()
    {
        return srcText;
    }
}
