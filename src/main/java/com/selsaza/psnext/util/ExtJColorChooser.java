package com.selsaza.psnext.util;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JColorChooser;

/**
 * The colour chooser of the program.
 */
public class ExtJColorChooser extends JColorChooser
{
    public static final long serialVersionUID = 1L;

    public ExtJColorChooser()
    {
        super();
    }

    public ExtJColorChooser(Color initial)
    {
        super(initial);
    }

    /**
     * Asks for a colour in a dialog; the initial colour (white when null) is returned when the
     * dialog is cancelled.
     */
    public static Color chooseColor(Component parent, String title, Color initial)
    {
        Color start = initial != null ? initial : Color.white;
        Color chosen = JColorChooser.showDialog(parent, title, start);
        return chosen != null ? chosen : initial;
    }
}
