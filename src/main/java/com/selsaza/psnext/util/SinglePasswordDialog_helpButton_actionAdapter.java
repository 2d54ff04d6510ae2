/*
 * Forwards each Help click on the password dialog to its onHelp method, passing the event through
 * unchanged.
 */
package com.selsaza.psnext.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Events
public class SinglePasswordDialog_helpButton_actionAdapter implements ActionListener
{
   public SinglePasswordDialog adaptee;

   public SinglePasswordDialog_helpButton_actionAdapter (SinglePasswordDialog adaptee)
   {
      this.adaptee = adaptee;
   }
   @Override
   public void actionPerformed (ActionEvent e)
   {
      adaptee.onHelp (e);
   }
}
