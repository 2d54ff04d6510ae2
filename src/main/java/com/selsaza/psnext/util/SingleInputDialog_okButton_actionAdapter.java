/*
 * Forwards each OK button click to the dialog's onOk, passing the event through unchanged.
 */
package com.selsaza.psnext.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class SingleInputDialog_okButton_actionAdapter implements ActionListener 
{
   public SingleInputDialog adaptee;

   public SingleInputDialog_okButton_actionAdapter (SingleInputDialog adaptee)
   {
      this.adaptee = adaptee;
   }

   @Override
   public void actionPerformed (ActionEvent e)
   {
      adaptee.onOk (e);
   }
}
