package com.selsaza.psnext.setup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class TemplateSetup$HideTabsDlg$3 implements ActionListener{
      public TemplateSetup.HideTabsDlg dialog;

	@Override
	public void actionPerformed(ActionEvent evt) {dialog.onOk(evt);}
	}
