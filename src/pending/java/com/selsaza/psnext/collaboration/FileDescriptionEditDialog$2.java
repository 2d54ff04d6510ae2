package com.selsaza.psnext.collaboration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class FileDescriptionEditDialog$2 implements ActionListener {
		public FileDescriptionEditDialog dialog;

		@Override
		public void actionPerformed(ActionEvent event) {
			dialog.save(event);
			return;
		}
}
