package com.selsaza.customnimbus.j6;

import com.sun.java.swing.plaf.nimbus.State;

import javax.swing.JComponent;

public final class NimbusUndecoratedComboBoxState extends State<JComponent>
{
    public NimbusUndecoratedComboBoxState()
	{
        super("Undecorated");
    }

    public boolean isInState(JComponent c)
	{
		// Only Boolean.TRUE counts as undecorated; a value that is missing or of another type
		// means decorated.
		final Object o = c.getClientProperty("Selsaza.Undecorated");
		if (o instanceof Boolean)
			return ((Boolean)o).booleanValue();
        return false;
    }
}
