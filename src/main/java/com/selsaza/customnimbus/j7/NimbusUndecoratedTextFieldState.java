package com.selsaza.customnimbus.j7;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.plaf.nimbus.State;

public final class NimbusUndecoratedTextFieldState extends State<JTextField> {

    public NimbusUndecoratedTextFieldState() {
        super("Undecorated");
    }

    /**
     * The text field is undecorated only when its JComponent parent carries a Boolean true
     * "Selsaza.Undecorated". Without a parent, or with any other value, it is not.
     */
    @Override
    protected boolean isInState(JTextField c) {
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
