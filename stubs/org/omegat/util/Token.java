/*
 * Stand-in for OmegaT (org.omegat, no registry serves it): a word of a text: where it starts and how long it is.
 */
package org.omegat.util;

public class Token
{
    private final String text;
    private final int offset;

    public Token(String text, int offset)
    {
        this.text = text;
        this.offset = offset;
    }

    public int getOffset()
    {
        return offset;
    }

    public int getLength()
    {
        return text.length();
    }

    public String getTextFromString(String s)
    {
        return s.substring(offset, offset + text.length());
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Token && ((Token) o).text.equalsIgnoreCase(text);
    }

    @Override
    public int hashCode()
    {
        return text.toLowerCase().hashCode();
    }

    @Override
    public String toString()
    {
        return text;
    }
}
