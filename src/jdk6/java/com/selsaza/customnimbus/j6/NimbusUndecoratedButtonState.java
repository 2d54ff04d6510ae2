package com.selsaza.customnimbus.j6;

import com.sun.java.swing.plaf.nimbus.State;

import javax.swing.JButton;
import javax.swing.JComponent;

public final class NimbusUndecoratedButtonState extends State<JButton>
{
    public NimbusUndecoratedButtonState()
	{
        super("Undecorated");
    }

    public boolean isInState(JButton c)
	{
		// The flag is read from the parent combo box, not from the button, so a button that has no
		// JComponent parent is never undecorated.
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
