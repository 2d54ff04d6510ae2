/*
 * Forwards each action event to onCancel of the dialog, which must be set first.
 */
package com.selsaza.psnext.setup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class HideTabsCancelListener implements ActionListener{
      public TemplateSetup.HideTabsDlg dialog;

	@Override
	public void actionPerformed(ActionEvent evt){dialog.onCancel(evt);}
	}
