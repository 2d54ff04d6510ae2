package com.selsaza.psnext.customizedswing;

/**
 * The text storage of the program's styled documents: Swing's gap buffer.
 */
public class GapContent extends javax.swing.text.GapContent
{
    public static final long serialVersionUID = 1L;

    public GapContent()
    {
        super();
    }

    public GapContent(int initialLength)
    {
        super(initialLength);
    }
}
