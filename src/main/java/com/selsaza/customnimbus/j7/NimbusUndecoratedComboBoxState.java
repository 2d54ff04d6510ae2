/*
 * Nimbus custom state that is true when the component itself has Selsaza.Undecorated set to
 * Boolean true.
 */
package com.selsaza.customnimbus.j7;

import javax.swing.JComponent;
import javax.swing.plaf.nimbus.State;

public final class NimbusUndecoratedComboBoxState extends State<JComponent> {

    public NimbusUndecoratedComboBoxState() {
        super("Undecorated");
    }

    @Override
    protected boolean isInState(JComponent c) {
        // An unset or non-Boolean value, including the String "true", counts as not undecorated.
        Object prop = c.getClientProperty("Selsaza.Undecorated");
        if(prop instanceof Boolean) {
            return ((Boolean) prop).booleanValue();
        }
        return false;
    }
}
