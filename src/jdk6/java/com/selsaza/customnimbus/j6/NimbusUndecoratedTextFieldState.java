package com.selsaza.customnimbus.j6;

import com.sun.java.swing.plaf.nimbus.State;

import javax.swing.JComponent;
import javax.swing.JTextField;

public final class NimbusUndecoratedTextFieldState extends State<JTextField>
{
    public NimbusUndecoratedTextFieldState(){
        super("Undecorated");
    }

    public boolean isInState(JTextField c)
	{
		// As with the arrow button, the flag comes from the parent, so a text field with no
		// JComponent parent, or with a parent lacking the property, counts as decorated.
		if (c.getParent() instanceof JComponent)
		{
			final JComponent jcomp = (JComponent)c.getParent();
			final Object o = jcomp.getClientProperty("Selsaza.Undecorated");
			if (o instanceof Boolean)
				return ((Boolean)o).booleanValue();
		}
        return false;
    }
}
