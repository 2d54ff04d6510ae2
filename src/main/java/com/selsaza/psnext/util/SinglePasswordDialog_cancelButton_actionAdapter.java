/*
 * Forwards each Cancel click on the password dialog to its onCancel method, passing the event
 * through unchanged.
 */
package com.selsaza.psnext.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Events
public class SinglePasswordDialog_cancelButton_actionAdapter implements ActionListener
{
   public SinglePasswordDialog adaptee;

   public SinglePasswordDialog_cancelButton_actionAdapter (SinglePasswordDialog adaptee)
   {
      this.adaptee = adaptee;
   }
   @Override
   public void actionPerformed (ActionEvent e)
   {
      adaptee.onCancel (e);
   }
}
