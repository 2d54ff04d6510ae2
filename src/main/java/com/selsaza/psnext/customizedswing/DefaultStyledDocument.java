package com.selsaza.psnext.customizedswing;

/**
 * The program's styled document (posts, notes): Swing's styled document over the program's gap
 * buffer and style context.
 */
public class DefaultStyledDocument extends javax.swing.text.DefaultStyledDocument
{
    public static final long serialVersionUID = 1L;

    public DefaultStyledDocument()
    {
        super(new GapContent(), new StyleContext());
    }

    public DefaultStyledDocument(GapContent content, StyleContext styles)
    {
        super(content, styles);
    }

    public DefaultStyledDocument(StyleContext styles)
    {
        super(styles);
    }
}
