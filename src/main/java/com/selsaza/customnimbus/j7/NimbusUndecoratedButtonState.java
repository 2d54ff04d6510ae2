/*
 * Nimbus custom state that marks a button as Undecorated when its parent carries the flag.
 */
package com.selsaza.customnimbus.j7;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.nimbus.State;

public final class NimbusUndecoratedButtonState extends State<JButton> {

    public NimbusUndecoratedButtonState() {
        super("Undecorated");
    }

    @Override
    protected boolean isInState(JButton c) {
        // The flag is read from the parent, not the button; a non-JComponent parent, a missing
        // property or a non-Boolean value yields false.
        if(c.getParent() instanceof JComponent) {
            Object prop = ((JComponent) c.getParent()).getClientProperty(
                    "Selsaza.Undecorated");
            if(prop instanceof Boolean) {
                return ((Boolean) prop).booleanValue();
            }
        }
        return false;
    }
}
