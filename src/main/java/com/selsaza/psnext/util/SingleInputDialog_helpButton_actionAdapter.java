/*
 * Forwards each Help button click to the dialog's onHelp, passing the event through unchanged.
 */
package com.selsaza.psnext.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class SingleInputDialog_helpButton_actionAdapter implements ActionListener
{
   public SingleInputDialog adaptee;

   public SingleInputDialog_helpButton_actionAdapter (SingleInputDialog adaptee)
   {
      this.adaptee = adaptee;
   }

   @Override
   public void actionPerformed (ActionEvent e)
   {
      adaptee.onHelp (e);
   }
}
