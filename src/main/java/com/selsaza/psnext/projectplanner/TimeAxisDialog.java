/*
 * Dialog whose OK button closes it only after its TimeAxisEditPanel accepts the edits, and whose
 * Cancel button closes it without applying them.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class TimeAxisDialog extends ExtJDialog implements ActionListener
{
  static public ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("projectplanner.TimeAxisDialog");

  public TimeAxisEditPanel   editPanel;
  public ExtJButton          okButton;
  public ExtJButton          cancelButton;


  @Override
  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == okButton) {
      // When apply returns false the dialog stays open so the user can correct the input.
      if (editPanel.apply()) {
        dispose();
      }
    }
    else if (evt.getSource() == cancelButton) {
      dispose();
    }
  }
}
