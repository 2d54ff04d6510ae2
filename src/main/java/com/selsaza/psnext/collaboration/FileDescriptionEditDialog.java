/*
 * Shows a dialog that edits the summary text of one ForumFile and, on save, stores the text in
 * that object and sends it through CollaborationUtilities.updateFile. Each of the three buttons
 * gets a small static listener whose dialog field points back here and forwards the click to save,
 * cancel or showHelp. The saved flag is the only result a caller can read once the dialog is
 * disposed.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LimitedJTextArea;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class FileDescriptionEditDialog extends ExtJDialog {

	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("collaboration.FileDescriptionEditDialog");

	public LimitedJTextArea descriptionArea;

	/**
	 * Set to true only after save finishes without throwing; cancel and a failed save leave it
	 * false.
	 */
	public boolean saved;
	public ForumFile file;

	public ExtJButton saveButton = new ExtJButton();
	public ExtJButton cancelButton = new ExtJButton();
	public ExtJButton helpButton = new ExtJButton();

	/**
	 * Modal dialog editing the description (summary) of file; save writes it to the server.
	 */
	public FileDescriptionEditDialog(Frame parent, ForumFile file) {
		super(parent, resourceBundle, "Edit_Description", true);
		setName("dlgCollabFileDescription");
		this.file = file;
		descriptionArea = new LimitedJTextArea(255);
		descriptionArea.setName("taCollabFileDescription");
		descriptionArea.setLineWrap(true);
		descriptionArea.setWrapStyleWord(true);
		// Starts from the current summary, so saving without edits writes the same text back.
		descriptionArea.setText(file.getSummary());

		saveButton.setBundleText(resourceBundle, "Save");
		saveButton.setName("bSave");
		cancelButton.setBundleText(resourceBundle, "Cancel");
		cancelButton.setName("bCancel");
		helpButton.setBundleText(resourceBundle, "Help");
		helpButton.setName("bHelp");

		// Each listener's dialog field is filled before the listener is registered; a listener
		// with a null dialog would throw on its first click.
		CancelListener cancel = new CancelListener();
		cancel.dialog = this;
		cancelButton.addActionListener(cancel);
		SaveListener save = new SaveListener();
		save.dialog = this;
		saveButton.addActionListener(save);
		HelpListener help = new HelpListener();
		help.dialog = this;
		helpButton.addActionListener(help);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(saveButton);
		buttons.add(cancelButton);
		buttons.add(helpButton);
		JScrollPane scroll = new JScrollPane(descriptionArea);
		scroll.setBorder(BorderFactory.createEtchedBorder());
		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
		content.add(scroll, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(content);
		// Enter in the dialog activates the save button, through the root pane's default button.
		getRootPane().setDefaultButton(saveButton);
		setSize(400, 250);
	}

	public void save(ActionEvent e) {
		try {
			// The summary is set on the passed file before the update, so the caller's object
			// holds the new text even when updateFile throws.
			file.setSummary(descriptionArea.getText());
			CollaborationDatabaseOperationResult result = CollaborationUtilities.updateFile(file, resourceBundle.getString("Updating_file_"));
			// A notice is shown when the result reports success, otherwise when it reports a
			// change; with neither flag no message appears, and the dialog closes in all three
			// cases.
			if (result.success) {
				MessageDialog.showNotice(resourceBundle, "PSNext_was_interrupted_during");
			} else if (result.changed) {
				MessageDialog.showNotice(resourceBundle, "One_or_more_errors_occurred");
			}
		} catch (Throwable t) {
			ErrorProcessing.report(t);
			// Returning here skips the flag and dispose, so the dialog stays open with the edited
			// text for another try.
			return;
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

	/**
	 * Routes the cancel button to cancel.
	 */
	public static class CancelListener implements ActionListener {
		public FileDescriptionEditDialog dialog;

		@Override
		public void actionPerformed(ActionEvent event) {
			dialog.cancel(event);
			return;
		}
	}

	/**
	 * Routes the save button to save.
	 */
	public static class SaveListener implements ActionListener {
		public FileDescriptionEditDialog dialog;

		@Override
		public void actionPerformed(ActionEvent event) {
			dialog.save(event);
			return;
		}
	}

	/**
	 * Routes the help button to showHelp.
	 */
	public static class HelpListener implements ActionListener {
		public FileDescriptionEditDialog dialog;

		@Override
		public void actionPerformed(ActionEvent event) {
			dialog.showHelp(event);
			return;
		}
	}
}
