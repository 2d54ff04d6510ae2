package com.selsaza.psnext.util;

/**
 * A text field that takes at most a given number of characters (the length of its column).
 */
public class LimitedJTextField extends ExtJTextField
{
    public static final long serialVersionUID = 1L;

    private final int maxLength;

    public LimitedJTextField(int maxLength)
    {
        super();
        this.maxLength = maxLength;
        setDocument(new LimitedJTextArea.LimitedDocument(maxLength));
    }

    public int getMaxLength()
    {
        return maxLength;
    }
}
