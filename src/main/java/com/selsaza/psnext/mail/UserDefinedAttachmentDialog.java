/*
 * Swing dialog for creating or editing a UserDefinedAttachment, working on a copy so the
 * attachment passed in is not changed here. Each constructor copies the attachment, stamps the
 * mode as its field type, then populate builds the layout and loads the filename, MIME type and
 * content into the controls. OK checks the three inputs, writes them into the copy, parses the
 * content into header keys and sets result to 1, while Cancel sets 0. Callers read result through
 * getFieldData and the copy through getAttachment once the dialog is disposed.
 */
package com.selsaza.psnext.mail;

import com.selsaza.psnext.framework.InsertHeaderFieldsDlg;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

public class UserDefinedAttachmentDialog extends ExtJDialog
{
	/**
	 * Shared by every instance for the title, labels, button texts and notice keys.
	 */
	public static ResourceBundle resourceBundle =
			ExtResourceBundle.forBaseName("mail.UserDefinedAttachmentDialog");

	//data output: 0 = cancelled, 1 = accepted
	public int result = 0;

	public JPanel mainPanel = new JPanel();
	public BorderLayout mainLayout = new BorderLayout();
	public JScrollPane contentScroll = new JScrollPane();
	public JPanel centerPanel = new JPanel();
	public JPanel fieldsPanel = new JPanel();
	public JPanel contentPanel = new JPanel();
	public JPanel southPanel = new JPanel();
	public JPanel buttonPanel = new JPanel();
	public
	JTextArea contentArea = new JTextArea();

	public ExtJButton cancelButton = new ExtJButton();
	public GridLayout gridLayout = new GridLayout();
	public GridLayout buttonLayout = new GridLayout();
	public ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();
	public FlowLayout flowLayout = new FlowLayout();
	public ExtJButton okButton = new ExtJButton();
	public ExtJButton helpButton = new ExtJButton();
	public ExtJLabel contentLabel = new ExtJLabel();
	public ExtJLabel filenameLabel = new ExtJLabel();
	public ExtJTextField filenameField = new ExtJTextField();
	public ExtJLabel mimeTypeLabel = new ExtJLabel();
	public ExtJComboBox mimeTypeCombo = new ExtJComboBox();
	public ExtJButton insertFieldButton = new ExtJButton();
	public JToolBar  toolBar = new JToolBar();

	/**
	 * Kept as the caller passed it; the dialog's edits go only to editedAttachment.
	 */
	public UserDefinedAttachment attachment;
	/**
	 * Working copy returned by getAttachment; onOk fills it only after all checks pass.
	 */
	public UserDefinedAttachment editedAttachment;

    public EmailSetupObject setup = null;
    
    /**
     * Passes a null attachment, so the copy starts with empty content and MIME type.
     */
    public UserDefinedAttachmentDialog(Dialog dlgOwner, int mode) {
		this(dlgOwner, mode, null);
	}

	public UserDefinedAttachmentDialog(Dialog dlgOwner, int mode, 
        UserDefinedAttachment attachment)
    {
		super(dlgOwner);
		// Field initializers have already run by this point, so the 0 given to insertMode at its
		// declaration is replaced before any handler reads it.
		insertMode = mode;
		this.attachment = (UserDefinedAttachment)attachment;
		editedAttachment = new UserDefinedAttachment(this.attachment);
		// Stamping the mode as field type makes parseContent pick the parse list for this mode.
		editedAttachment.setFieldType(insertMode);
		setBundleTitle(UserDefinedAttachmentDialog.resourceBundle, "Dialog_title");
		setHelpPage("dlgUserDefinedFileAttachment");
		populate();
	}

    /**
     * Same steps as the Dialog-owned constructor, for a Frame owner.
     */
    public UserDefinedAttachmentDialog(Frame dlgOwner, int mode, 
        UserDefinedAttachment attachment)
    {
		super(dlgOwner);
		insertMode = mode;
		this.attachment = (UserDefinedAttachment)attachment;
		editedAttachment = new UserDefinedAttachment(this.attachment);
		editedAttachment.setFieldType(insertMode);
		setBundleTitle(UserDefinedAttachmentDialog.resourceBundle, "Dialog_title");
		setHelpPage("dlgUserDefinedFileAttachment");
		populate();
	}

	/**
	 * The layout is built before values are loaded because buildLayout clears the filename field
	 * and the content area. Any error is reported rather than thrown, so construction still
	 * completes.
	 */
	private void populate()
	{
		try	{
			buildLayout();

			filenameField.setText(editedAttachment.getFilePath());
			mimeTypeCombo.setSelectedItem(editedAttachment.getMimeType());
			setContent(editedAttachment.getContent());
			contentArea.setCaretPosition(0);

			pack();
			// The fixed 400 by 400 size replaces the size that pack computed.
			setSize(400, 400);
		} catch (Throwable t) {
			ErrorProcessing.report(t);
		}
	}

	/**
	 * Returns 1 only after onOk succeeds, and 0 otherwise.
	 */
	public int getFieldData(){
		return result;
	}

	public void setContent(String content){
		contentArea.setText(content);
		// Moving the caret to 0 scrolls the view back to the top of the text.
		contentArea.setCaretPosition(0);
	}

	public String getContent() {
		return contentArea.getText();
	}

    public UserDefinedAttachment getAttachment() {
    	return editedAttachment;
    }
    
	private void buildLayout() throws Exception
	{
		filenameField.setName("tfFilename");
		mimeTypeCombo.setName("cbMimeType");

		mainPanel.setLayout(mainLayout);
		buttonLayout.setColumns(2);
		buttonLayout.setHgap(5);

		filenameField.setColumns(25);
		filenameLabel.setBundleText(UserDefinedAttachmentDialog.resourceBundle, "Filename");
		filenameLabel.setLabelFor(filenameField);
		filenameField.setText("");
		// A text field fires this on Enter, not on each keystroke.
		filenameField.addActionListener(new java.awt.event.ActionListener()	{
			public void actionPerformed(ActionEvent e)
			{
				onFilenameChanged(e);
			}
		});

		mimeTypeLabel.setBundleText(UserDefinedAttachmentDialog.resourceBundle, "Mime_type");
		mimeTypeLabel.setLabelFor(mimeTypeCombo);
		// Editable, so a type missing from the table can be typed in.
		mimeTypeCombo.setEditable(true);
		mimeTypeCombo.addActionListener(new java.awt.event.ActionListener()	{
			public void actionPerformed(ActionEvent e)
			{
				onMimeTypeSelected(e);
			}
		});
		String previousType = "";
		// The blank first entry matches the empty MIME type of a new attachment when populate
		// selects it.
		mimeTypeCombo.addItem("");
		// A table row is skipped only when its type equals the previous row's, ignoring case, so
		// only adjacent repeats are dropped; for example, rows typed a, A, b, a add a, b, a.
		for (int nType = 0; nType < Attachment.fileTypeTable.length; nType++) {
			if (!previousType.equalsIgnoreCase(Attachment.fileTypeTable[nType][1])) {
				mimeTypeCombo.addItem(Attachment.fileTypeTable[nType][1]);
			}
			previousType = Attachment.fileTypeTable[nType][1];
		}

		setContent("");

		fieldsPanel.setLayout(gridBagLayout);
		fieldsPanel.add(filenameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
					  ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
		fieldsPanel.add(filenameField, new GridBagConstraints(1, 0, 1, 1, 0.7, 0.0
					  ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 6, 0), 0, 0));
		fieldsPanel.add(mimeTypeLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
					  ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 0, 0, 0), 0, 0));
		fieldsPanel.add(mimeTypeCombo, new GridBagConstraints(1, 1, 1, 1, 0.7, 0.0
					  ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));
		JToolBar toolbar = new JToolBar();
		toolbar.setAlignmentY((float)0.1);
		toolbar.setBorder(null);
		toolbar.setRollover(true);
		toolbar.setFloatable(false);
		//add the button to the toolbar
		toolbar.add(insertFieldButton,null);

		//Now add the action to the insert field button
		ExtAction insertfieldAction = new ExtAction(
										UserDefinedAttachmentDialog.resourceBundle, "",
										"Insert_field_tip",
										ImageUtil.loadMenuIcon("newinput.png")) {
			public void actionPerformed(ActionEvent e)
			{
				onInsertField(e);
			}
		};
		insertfieldAction.setPrimaryText("tbactionInsertField");
		insertFieldButton.installAction(insertfieldAction);
		insertFieldButton.setActionCommand("insertfieldaction");

		contentLabel.setLabelFor(contentArea);
		contentLabel.setBundleText(UserDefinedAttachmentDialog.resourceBundle, "Content_label");
		contentArea.setBorder(null);
		contentArea.setText("");
		contentArea.setLineWrap(false);

		contentScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		contentScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		contentScroll.setViewportBorder(BorderFactory.createLoweredBevelBorder());
		contentScroll.add(contentArea, null);
		contentScroll.setViewportView(contentArea);

		contentPanel.setLayout(gridBagLayout);
		contentPanel.add(contentLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
								,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		contentPanel.add(toolbar, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
								,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		contentPanel.add(contentScroll,	new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0
								,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(4, 0, 0, 0), 0, 0));

		centerPanel.setLayout(gridBagLayout);
		centerPanel.add(fieldsPanel,   new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0
							,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 6, 12), 0, 0));
		centerPanel.add(contentPanel,  new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0
							 ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 12, 6, 12), 0, 0));

		buttonPanel.setLayout(buttonLayout);
		southPanel.setLayout(flowLayout);
		flowLayout.setAlignment(FlowLayout.RIGHT);
		flowLayout.setHgap(12);
		flowLayout.setVgap(12);
		cancelButton.setBundleText(UserDefinedAttachmentDialog.resourceBundle, "Cancel");
		cancelButton.addActionListener(new ActionListener()	{
			public void actionPerformed(ActionEvent e)
			{
				onCancel(e);
			}
		});

		okButton.setBundleText(UserDefinedAttachmentDialog.resourceBundle, "OK");
		okButton.addActionListener(new ActionListener()	{
			public void actionPerformed(ActionEvent e)
			{
				onOk(e);
			}
		});

		helpButton.setBundleText(UserDefinedAttachmentDialog.resourceBundle, "Help");
		helpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				onHelp(e);
			}
		});

		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(helpButton, null);
		southPanel.add(buttonPanel, null);

		mainPanel.add(centerPanel, BorderLayout.CENTER);
		mainPanel.add(southPanel,  BorderLayout.SOUTH);

		// Enter triggers onOk wherever the focused component does not take Enter itself.
		getRootPane().setDefaultButton(okButton);

		getContentPane().add(mainPanel);
	}

	//  ------------------------------------------------------------------------
	//  Fires when a new mimetype is selected
	//
	public void onMimeTypeSelected(ActionEvent e)
	{
		String mimetype = ((String)((JComboBox)e.getSource()).getSelectedItem());
	}

	//  ------------------------------------------------------------------------
	//  Fires when the attachment filename changes
	//
	public void onFilenameChanged(ActionEvent e)
	{
		// Fills the MIME type from the filename's mapping; an empty result leaves the current
		// selection.
		String mimetype = Attachment.getMimeType(((ExtJTextField)e.getSource()).getText());
		if (mimetype.length() > 0) {
			mimeTypeCombo.setSelectedItem(mimetype);
		}
	}

	 //  ------------------------------------------------------------------------
	//  Insert field pressed
	//  Replaces the selection, or inserts at the caret, with the chosen field
	//
	public void onInsertField(ActionEvent e)
	{
		InsertHeaderFieldsDlg dlg = new InsertHeaderFieldsDlg(
										Util.getSandbox(), insertMode, true);
		dlg.show();
		// Acts only when the field dialog reports acceptance and returned a text.
		if (dlg.getFieldData() && dlg.getSelectedText() != null) {
			int cursorPosition = contentArea.getCaretPosition();
			int startPosition = contentArea.getSelectionStart();
			int endPosition = contentArea.getSelectionEnd();

			// Ordering start and end guarantees the selection test below compares a low and a high
			// offset.
			if (endPosition < startPosition) {
				int temp = startPosition;
				startPosition = endPosition;
				endPosition = temp;
			}

			// A selection is replaced by the field text; otherwise the text goes in at the caret,
			// so a caret at 5 puts it at offset 5.
			if (startPosition != endPosition) {
				contentArea.replaceSelection(dlg.getSelectedText());
			} else {
				contentArea.insert(dlg.getSelectedText(), cursorPosition);
			}
		}
		// Focus and a visible caret return to the content area so typing resumes there.
		contentArea.requestFocusInWindow();
		contentArea.getCaret().setVisible(true);
	}
	//  ------------------------------------------------------------------------
	//  Cancel Pressed
	//
	public void onCancel(ActionEvent e)
	{
		// The working copy is left as the constructor built it.
		result = 0;
		dispose();
	}

	//  ------------------------------------------------------------------------
	//  OK pressed
	//  Validates the input and stores it in the edited attachment
	//
	public void onOk(ActionEvent e)
	{
		String filename= filenameField.getText();
		// The filename must be non-empty and contain a dot; "report" is refused, while
		// "report.txt" passes.
		if (filename.length() == 0 || filename.indexOf('.')== -1) {
			MessageDialog.showNotice(UserDefinedAttachmentDialog.resourceBundle,
									 "Invalid_filename");
			filenameField.requestFocus();
			return;
		}
		// On an editable combo this is the typed or chosen text, which must contain a slash, such
		// as "text/plain".
		String mimetype= (String)mimeTypeCombo.getSelectedItem();
		if (mimetype.length() == 0 || mimetype.indexOf('/')== -1) {
			MessageDialog.showNotice(UserDefinedAttachmentDialog.resourceBundle,
									 "Invalid_MIME_type");
			mimeTypeCombo.requestFocus();
			return;
		}
		if (getContent() == null || getContent().length() == 0) {
			MessageDialog.showNotice(UserDefinedAttachmentDialog.resourceBundle,
									 "Blank_content");
			contentArea.setCaretPosition(0);
			contentArea.requestFocus();
			return;
		}
		// When the filename maps to a type that differs from the chosen one ignoring case, a
		// confirm answer of 2 selects the mapped type and keeps the dialog open. Any other answer
		// keeps the chosen type.
		String detectedtype = Attachment.getMimeType(filename);
		if (detectedtype.length() > 0 && !detectedtype.equalsIgnoreCase(mimetype)) {
			if (MessageDialog.showAlertConfirm(
					this, UserDefinedAttachmentDialog.resourceBundle,
					"Improper_MIME_type") == 2)
			{
				filenameField.requestFocus();
				mimeTypeCombo.setSelectedItem(detectedtype);
				return;
			}
		}
		// Values reach the copy only here, after every check, and parseContent replaces its
		// content and rebuilds its header keys.
		editedAttachment.setFilePath(filenameField.getText());
		editedAttachment.setMimeType(mimetype);
		editedAttachment.parseContent(
            Util.getSandbox(), this.getContent());

		result = 1;
		dispose();
	}

	//  ------------------------------------------------------------------------
	//  Help Pressed
	//
	public void onHelp(ActionEvent e)
	{
		showHelp();
	}

	//private class member variables
	private int insertMode = 0;
	
}
