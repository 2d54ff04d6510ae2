package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LimitedJTextArea;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class FileDescriptionEditDialog extends ExtJDialog {

	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("collaboration.FileDescriptionEditDialog");

	public LimitedJTextArea descriptionArea;

	public boolean saved;
	public ForumFile file;

	public void save(ActionEvent e) {
		try {
			file.setSummary(descriptionArea.getText());
			CollaborationDatabaseOperationResult result = CollaborationUtilities.updateFile(file, resourceBundle.getString("Updating_file_"));
			if (result.success) {
				MessageDialog.showNotice(resourceBundle, "PSNext_was_interrupted_during");
			} else if (result.changed) {
				MessageDialog.showNotice(resourceBundle, "One_or_more_errors_occurred");
			}
		} catch (Throwable t) {
			ErrorProcessing.report(t);
		}
		saved = true;
		dispose();
	}

	public void cancel(ActionEvent e) {
		dispose();
	}

	public void showHelp(ActionEvent e) {
		openHelp("dlgCollaborationEditFileDescription");
	}
}
