package com.selsaza.psnext.util;

import java.text.Format;

import javax.swing.JFormattedTextField;

/**
 * The formatted text field of the program.
 */
public class ExtJFormattedTextField extends JFormattedTextField
{
    public static final long serialVersionUID = 1L;

    public ExtJFormattedTextField()
    {
        super();
    }

    public ExtJFormattedTextField(Format format)
    {
        super(format);
    }

    public ExtJFormattedTextField(AbstractFormatter formatter)
    {
        super(formatter);
    }
}
