package com.selsaza.psnext.util;

import java.text.Format;
import java.util.ResourceBundle;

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

    /** The bundle key naming the field (its component name, under which its help is found). */
    public String resourceName = "";

    /**
     * Names the field by its bundle key; the tooltip is cleared so the help lookup supplies it.
     */
    public void initResources(ResourceBundle bundle, String key)
    {
        resourceName = key;
        setToolTipText(null);
        setName(key);
    }
}
