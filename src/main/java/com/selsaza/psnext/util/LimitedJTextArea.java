package com.selsaza.psnext.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import java.awt.Toolkit;

/**
 * A text area that takes at most a given number of characters (the length of its column).
 */
public class LimitedJTextArea extends ExtJTextArea
{
    public static final long serialVersionUID = 1L;

    private final int maxLength;

    public LimitedJTextArea(int maxLength)
    {
        super();
        this.maxLength = maxLength;
        setDocument(new LimitedDocument(maxLength));
    }

    public int getMaxLength()
    {
        return maxLength;
    }

    /** A document refusing insertions past the limit (the part that fits is kept). */
    static class LimitedDocument extends PlainDocument
    {
        public static final long serialVersionUID = 1L;

        private final int max;

        LimitedDocument(int max)
        {
            this.max = max;
        }

        @Override
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
        {
            if (str == null)
                return;
            int room = max - getLength();
            if (room <= 0) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            super.insertString(offs, str.length() > room ? str.substring(0, room) : str, a);
        }
    }
}
