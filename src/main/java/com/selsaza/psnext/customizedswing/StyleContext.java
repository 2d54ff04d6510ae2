package com.selsaza.psnext.customizedswing;

/**
 * The styles of the program's styled documents: Swing's style context.
 */
public class StyleContext extends javax.swing.text.StyleContext
{
    public static final long serialVersionUID = 1L;

    public StyleContext()
    {
        super();
    }
}
