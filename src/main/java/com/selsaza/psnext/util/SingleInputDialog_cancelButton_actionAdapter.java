/*
 * Forwards each Cancel button click to the dialog's onCancel, passing the event through unchanged.
 */
package com.selsaza.psnext.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class SingleInputDialog_cancelButton_actionAdapter implements ActionListener
{
   public SingleInputDialog adaptee;

   public SingleInputDialog_cancelButton_actionAdapter (SingleInputDialog adaptee)
   {
      this.adaptee = adaptee;
   }

   @Override
   public void actionPerformed (ActionEvent e)
   {
      adaptee.onCancel (e);
   }
}
