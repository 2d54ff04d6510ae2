package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.setup.SecurityObject;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJPasswordField;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PasswordDlg extends ExtJDialog {
	public static ResourceBundle bundle = ExtResourceBundle
			.forBaseName("sysadmin.PasswordDlg");

	public JPanel contentPanel = new JPanel();

	public ExtJLabel oldPasswordLabel = new ExtJLabel();

	public ExtJLabel passwordLabel = new ExtJLabel();

	public ExtJLabel verifyPasswordLabel = new ExtJLabel();

	public ExtJPasswordField oldPasswordField = new ExtJPasswordField();

	public ExtJPasswordField passwordField = new ExtJPasswordField();

	public ExtJPasswordField verifyPasswordField = new ExtJPasswordField();

	public ExtJCheckBox changeOnLoginCheckBox = new ExtJCheckBox();

	public JPanel formPanel = new JPanel();

	public ExtGridBagLayout formLayout = new ExtGridBagLayout();

	public BorderLayout borderLayout = new BorderLayout();

	public Border emptyBorder;

	public JPanel buttonPanel = new JPanel();

	public GridLayout buttonLayout = new GridLayout();

	public FlowLayout buttonFlowLayout = new FlowLayout();

	public JPanel buttonGridPanel = new JPanel();

	public ExtJButton okButton = new ExtJButton();

	public ExtJButton cancelButton = new ExtJButton();

	public ExtJButton helpButton = new ExtJButton();

	public Border bevelBorder;

	public DocumentListener documentListener;

	public String oldPassword = "";

	public String password = "";

	public String verifyPassword = "";

	public String userName = "";

	public BundleString bundleString = null;

	public Object[] messageArgs = null;

	public boolean showOldPassword = false;

	public boolean reserved = false;

	public boolean showChangeOnLogin = false;

	public boolean validateOnly = false;

	public boolean checkSecurity = true;

	public boolean showHelpButton = true;

	public User user = null;

	public int result = 0;

	public ExtGridBagLayout unusedLayout = new ExtGridBagLayout();

	private ExtJTextArea messageArea = new ExtJTextArea(); 

	/**
	 * Constructor with options
	 * 
	 * @param frame
	 * @param user
	 * @param bundle
	 * @param lockoutMessageKey
	 * @param args
	 * @param isServercase
	 * @param onLogin
	 * @param isRemote
	 * @param isReserved
	 * @param isadmin
	 */
	public PasswordDlg(Frame frame, User user, ResourceBundle bundle,
			String lockoutMessageKey, Object[] args, boolean isServercase,
			boolean onLogin, boolean isRemote, boolean isReserved,
			boolean isadmin) {
		super(frame, true);

		try {
			this.user = user;

			// Look up the user name for the title
			userName = "";
			if (user != null)
				userName = user.getPersonName().getFullName();

			// Capture arguments
			this.bundleString = new BundleString(bundle, lockoutMessageKey);
			this.messageArgs = args;
			this.showOldPassword = isServercase;
			this.showChangeOnLogin = onLogin;
			this.validateOnly = isRemote;
			this.checkSecurity = isReserved;
			this.showHelpButton = isadmin;

			initComponents();
			pack();
		} catch (Exception exception) {
			// Just in case
			ErrorProcessing
					.reportQuietlyWithContext(exception, PasswordDlg.bundle
							.getString("Init_error"));
		}

		//
		// Set a reasonable size
		//
		setSize(400, 300);

		// Focus
		if (isServercase) {
			oldPasswordField.requestFocus();
		} else {
			passwordField.requestFocus();
		}
	}
	
	/**
	 * Constructor with a bit fewer options
	 * 
	 * @param frame
	 * @param user
	 * @param bundle
	 * @param lockoutMessageKey
	 * @param isServercase
	 * @param onLogin
	 * @param isRemote
	 */
	public PasswordDlg(Frame frame, User user, ResourceBundle bundle, String lockoutMessageKey, boolean isServercase, boolean onLogin, boolean isRemote){
		this(frame, user, bundle, lockoutMessageKey, null, isServercase, onLogin, isRemote, true, true);
	}

	/**
	 * Constructor with more options
	 * 
	 * @param frame
	 * @param user
	 * @param bundle
	 * @param lockoutMessageKey
	 * @param args
	 * @param isServercase
	 * @param onLogin
	 * @param isRemote
	 */
	public PasswordDlg(Frame frame, User user, ResourceBundle bundle, String lockoutMessageKey, Object[] args, boolean isServercase, boolean onLogin, boolean isRemote) {
		this(frame, user, bundle, lockoutMessageKey, args, isServercase, onLogin, isRemote, true, true);
	}
	
	/**
	 * Constructor of PasswordDlg with lockout message key
	 * 
	 * @param bundle
	 * @param lockoutMessageKey
	 */
	public PasswordDlg(User user, ResourceBundle bundle, String lockoutMessageKey) {
		this(Client.getBaseFrame(), user, bundle, lockoutMessageKey, false, true, false);
	}

	/**
	 * Constructor of PasswordDlg
	 */
	public PasswordDlg(User user) {
		this(user, null, null);
	}

	/**
	 * Constructor of PasswordDlg
	 */
	public PasswordDlg() {
		this(null);
	}

	/**
	 * Get dialog status
	 * 
	 * @return int The variable exists because important to know user closed
	 *         dialog by clicking OK, Cancel or left X
	 */
	public int getFieldData() {
		return result;
	}

	/**
	 * Get password
	 * 
	 * @return String
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * getEncryptedPassword
	 * 
	 * @return String
	 */
	public String getEncryptedPassword() {
		return Util.encryptPassword(password, user);
	}

	/**
	 * Was the "Change Password On Next Login" check box checked?
	 * 
	 * @return true if the check box is checked, false otherwise
	 */
	public boolean isChangeOnLoginSelected() {
		return (showChangeOnLogin && changeOnLoginCheckBox.isSelected());
	}

	/**
	 * Initialize all components on PasswordDlg
	 */
	public void initComponents() throws Exception {
		// Set components
		this.setName("dlgPassword");
		oldPasswordField.setName("tfOldPassword");
		passwordField.setName("tfPassword");
		verifyPasswordField.setName("tfPasswordVerify");
		changeOnLoginCheckBox.setName("chkChangeOnLogin");

		// Set title
		if (userName != null && userName.length() > 0) {
			setFormattedTitle(bundle, "PasswordDlg_Title_0",
					new Object[] { userName });
		} else {
			setBundleTitle(bundle, "PasswordDlg_Title_No_User");
		}

		// Set borders
		emptyBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);
		bevelBorder = BorderFactory.createBevelBorder(BevelBorder.LOWERED,
				Color.white, Color.white, new Color(178, 178, 178), new Color(
						124, 124, 124));

		// Set layouts
		contentPanel.setLayout(borderLayout);
		contentPanel.setBorder(emptyBorder);
		formPanel.setLayout(formLayout);

		// Create listeners
		documentListener = new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				onDocumentChanged(e);
			}

			public void insertUpdate(DocumentEvent e) {
				onDocumentChanged(e);
			}

			public void removeUpdate(DocumentEvent e) {
				onDocumentChanged(e);
			}
		};

		// Initialize oldPasswordLabel
		oldPasswordLabel.setBundleText(bundle, "Old_Password");
		oldPasswordLabel.setLabelFor(oldPasswordField);
		oldPasswordField.setText("");

		// Initialize passwordLabel
		passwordLabel.setBundleText(bundle, "Password");
		passwordLabel.setLabelFor(passwordField);
		passwordField.setText("");
		passwordField.setColumns(30);

		// Initialize verifyPasswordLabel
		verifyPasswordLabel.setBundleText(bundle, "Verify_password");
		verifyPasswordLabel.setLabelFor(verifyPasswordField);
		verifyPasswordField.setText("");

		Color color = getBackground();
		messageArea.setBackground(new Color(color.getRed(), color.getGreen(), color.getRed(), 0));
		messageArea.setOpaque(true);
		messageArea.setFont(new java.awt.Font("Dialog", 0, 12));
		messageArea.setBorder(null);
		messageArea.setEditable(false);
		messageArea.setBundleString(bundleString);
		messageArea.setColumns(30);
		messageArea.setLineWrap(true);
		messageArea.setWrapStyleWord(true);

		changeOnLoginCheckBox.setTextFromBundle(bundle,
				"Force_password_change_on_login");

		// Initialize form panel
		int row = 0;
		if (bundleString != null) {
			formPanel
			.add(messageArea, new GridBagConstraints(
					0,
					row++,
					1,
					1,
					1,
					0,
					GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL,
					new Insets(6, 0, 6, 0), 0, 0));
		}
		if (showOldPassword) {
			formPanel.add(oldPasswordLabel, new GridBagConstraints(0, row++, 1,
					1, 0, 0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
			formPanel.add(oldPasswordField, new GridBagConstraints(0, row++, 1,
					1, 1, 0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		formPanel
				.add(passwordLabel, new GridBagConstraints(0, row++, 1, 1, 0, 0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
						new Insets(6, 0, 0, 0), 0, 0));
		formPanel
				.add(passwordField, new GridBagConstraints(0, row++, 1, 1, 1, 0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		formPanel.add(verifyPasswordLabel, new GridBagConstraints(0, row++, 1,
				1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
		formPanel.add(verifyPasswordField, new GridBagConstraints(0, row++, 1,
				1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 12, 0), 0, 0));
		if (showChangeOnLogin) {
			formPanel.add(changeOnLoginCheckBox,
				new GridBagConstraints(0, row++, 1, 1, 0, 0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 12, 0), 0, 0));
		}

		// Initialize content pane
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.add(formPanel, BorderLayout.NORTH);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		// Initialize help button
		helpButton.setBundleText(bundle, "Help");
		helpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onHelp(e);
			}
		});

		// Initialize OK button
		buttonPanel.setLayout(buttonFlowLayout);
		buttonLayout.setHgap(5);
		okButton.setBundleText(bundle, "OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onOk(e);
			}
		});

		// Initialize cancel button
		buttonFlowLayout.setAlignment(FlowLayout.RIGHT);
		buttonFlowLayout.setHgap(0);
		buttonFlowLayout.setVgap(0);
		cancelButton.setBundleText(bundle, "Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel(e);
			}
		});

		// Initialize button panel
		buttonGridPanel.setLayout(buttonLayout);
		buttonPanel.add(buttonGridPanel, null);
		buttonGridPanel.add(okButton, null);
		buttonGridPanel.add(cancelButton, null);
		if (Util.isClient() && showHelpButton) {
			buttonGridPanel.add(helpButton, null);
		}

		// Set OK button as default selection button
		this.getRootPane().setDefaultButton(okButton);

		// Add listeners
		if (showOldPassword)
			oldPasswordField.getDocument().addDocumentListener(documentListener);
		passwordField.getDocument().addDocumentListener(documentListener);
		verifyPasswordField.getDocument().addDocumentListener(documentListener);
		okButton.setEnabled(false);
	}

	/**
	 * Validate when document changed
	 * 
	 * @param e
	 *            the current event
	 */
	public void onDocumentChanged(DocumentEvent e) {
		isInputValid();
		updateOkEnabled();
	}

	public void updateOkEnabled() {
		oldPassword = String.valueOf(oldPasswordField.getPassword());
		password = String.valueOf(passwordField.getPassword());
		verifyPassword = String.valueOf(verifyPasswordField.getPassword());

		// THESE ARE THE RULES:
		// .1.Password and Verify password may not be empty.
		// .2.At least 1 character in old password,
		// unless the user doesn't have one already.

		if (password!= null && password.length() > 0 &&
			verifyPassword != null && verifyPassword.length() > 0) {
			
			if (showOldPassword) {
				if (oldPassword != null && oldPassword.length() > 0) {
					//OK -- old pword not empty
					okButton.setEnabled(true);
				} else {
					//Check if user already has a password
					if (user.getPassword() == null || user.getPassword().length() == 0)
						//User doesn't have a password,
						//so it is ok for that blank to be entered in the
						//old password field.
						okButton.setEnabled(true);
					else
						//User has a password, so the old password is required
						okButton.setEnabled(false);
				}
			} else {
				//Show old pword not on, OK.
				okButton.setEnabled(true);
			}
		} else {
			// Always disabled while password or verify fields are empty.
			okButton.setEnabled(false);
		}
	}

	/**
	 * Input check; always passes
	 */
	private boolean isInputValid() {
		boolean inputValid = true;

		return inputValid;
	}

	public void onHelp(ActionEvent e) {
		if (getHelpPage() == null ||getHelpPage().isEmpty()) {
			this.setHelpPage("dlgPasswordFor");
		}
		this.showHelp();
	}

	public void onOk(ActionEvent e) {
		try {
			password = String.valueOf(passwordField.getPassword());
			verifyPassword = String.valueOf(verifyPasswordField.getPassword());

			// Validate: password1 must not be blank.
			if (password == null || password.equals("")) {
				MessageDialog.showMessage(bundle,
						"password1_must_not_be_blank", 0);
				passwordField.requestFocus();
				return;
			}

			// Validate: password2 must not be blank.
			if (verifyPassword == null || verifyPassword.equals("")) {
				MessageDialog.showMessage(bundle,
						"password2_must_not_be_blank", 0);
				verifyPasswordField.requestFocus();
				return;
			}

			// Validate: passwords must be entered the same twice.
			if (password.compareTo(verifyPassword) != 0) {
				MessageDialog.showMessage(bundle, "password_mismatch",
						0);
				passwordField.requestFocus();
				return;
			}

			// 
			// Validate the old password if we are supposed to.
			//
			if (showOldPassword) {
				// If the user doesn't have a password, any old password can
				// be given.
				String upd = this.user.getPassword();
				oldPassword = String.valueOf(oldPasswordField.getPassword());
				
				//Make sure an old pword entered
				if ((upd != null) && (upd.length() > 0)
						&& (oldPassword == null || oldPassword.equals(""))) {
					MessageDialog.showMessage(bundle,
							"oldpassword_must_not_be_blank",
							0);
					oldPasswordField.requestFocus();
					return;
				}
				
				//Verify old pword against user's
				String userpass = Util.encryptPassword(oldPassword, user);
				if ((upd != null) && (upd.length() > 0)
						&& upd.compareTo(userpass) != 0
						&& upd.compareTo(Util.digest(oldPassword, "MD5", -1L)) != 0) { //also accept an MD5 digest of the old password
					MessageDialog.showMessage(bundle, "old_password_mismatch",
							0);
					oldPasswordField.requestFocus();
					return;
				}
			}

			// Check the new password.

			if (checkSecurity) {
				int ret = 0;
				SecurityObject so = null;

				if (Util.getSandbox() != null) {
					so = Util.getSandbox().getSecurityObject();
				} else {
					so = SecurityObject.loadFromRemote(Client.getSessionData(),
							Client.getDBReqHeader(), false);
				}

				ret = so.validateUserPassword(user, password, validateOnly);

				if (ret != 0) {
					MessageDialog.showMessageWithHelp(so.getPasswordError(ret),
							0, "dlgPasswordError"
									+ Integer.toString(ret));
					// Don't dismiss the dialog box.
					passwordField.requestFocus();
					return;
				}
			}

			// Set result
			this.result = 1;

			// Close dialog
			dispose();
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, bundle.getString("OK_error"));
		}
	}

	public void onCancel(ActionEvent e) {
		this.result = 0;
		dispose();
	}

	/**
	 * Overridden so we can exit when window is closed
	 */
	@Override
	public void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			this.result = 0;
			dispose();
		}
	}
}//~PasswordDlg
