/*
 * Callback for code that applies its changes when an action event fires.
 */
package com.selsaza.psnext.reports;

import java.awt.event.ActionEvent;

public interface ApplyActionProvider
{
   public void apply(ActionEvent e);
}
