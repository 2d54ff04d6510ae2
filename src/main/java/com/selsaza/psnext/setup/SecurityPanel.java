/*
 * Shows a security-settings form, copies a SecurityObject's values into it, and checks and writes
 * the edited values back. populate fills the fields from the object and stores the object. apply
 * parses each field in turn, stops at the first error with a message dialog and focus on the bad
 * field, and writes each accepted value to the stored object as it goes. A shared document
 * listener and actionPerformed set a dirty flag that callers can read and reset. setPanelEnabled
 * turns the whole form on or off and remembers that state so populate can apply it again.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.help.ParentHelpProvider;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The panel is its own listener for the strong-password checkbox and both unlock radios, so
 * actionPerformed tells them apart by event source.
 */
public class SecurityPanel extends JPanel implements ActionListener, ParentHelpProvider {
	/**
	 * Every label, title and dialog message in this panel takes its text from this one bundle,
	 * including the MessageDialog calls in apply.
	 */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("setup.SecurityPanel");

	/**
	 * Set only by populate with a non-null argument; apply writes into it without a null check, so
	 * populate must have been given an object before apply runs.
	 */
	private SecurityObject securityObject;

	private ExtJLabel authTypeLabel = new ExtJLabel();

	private ExtJTitledPanel internalAuthPanel = new ExtJTitledPanel();

	private ExtJTitledPanel passwordValidationPanel = new ExtJTitledPanel();

	private ExtJLabel minPasswordLengthLabel = new ExtJLabel();

	private PopupMenuTextField minPasswordLengthField = new PopupMenuTextField();

	private ExtJCheckBox enforceStrongCheckBox = new ExtJCheckBox();

	private ExtJLabel enforceStrongNoteLabel = new ExtJLabel();

	private ExtJLabel enforceStrongNoteLabel2 = new ExtJLabel();

	private ExtJLabel numInvalidLoginsLabel = new ExtJLabel();

	private PopupMenuTextField numInvalidLoginsField = new PopupMenuTextField();

	private ExtJLabel invalidLoginTimeoutLabel = new ExtJLabel();

	private PopupMenuTextField invalidLoginTimeoutField = new PopupMenuTextField();

	private ExtJLabel lockoutDurLabel = new ExtJLabel();

	private PopupMenuTextField lockoutDurField = new PopupMenuTextField();

	/**
	 * Groups the two unlock radios so that only one can be selected; permanent lockout is stored
	 * as whether adminUnlockRadio is selected.
	 */
	private ButtonGroup unlockGroup = new ButtonGroup();
	private ExtJRadioButton adminUnlockRadio = new ExtJRadioButton();
	private ExtJRadioButton lockoutDurRadio = new ExtJRadioButton();

	private ExtJTitledPanel agingPanel = new ExtJTitledPanel();

	private ExtJLabel minPswdAgeLabel = new ExtJLabel();

	private PopupMenuTextField minPswdAgeField = new PopupMenuTextField();

	private ExtJLabel maxPswdAgeLabel = new ExtJLabel();

	private PopupMenuTextField maxPswdAgeField = new PopupMenuTextField();

	private ExtJLabel numPrevPswdsLabel = new ExtJLabel();

	private PopupMenuTextField numPrevPswdsField = new PopupMenuTextField();

	private ExtJLabel ageWarnPeriodLabel = new ExtJLabel();

	private PopupMenuTextField ageWarnPeriodField = new PopupMenuTextField();

	private ExtJTitledPanel resetPanel = new ExtJTitledPanel();

	private JScrollPane resetScrollPane = new JScrollPane();

	private ExtJTextArea resetMessageArea = new ExtJTextArea();

	private ExtJLabel resetTextLabel = new ExtJLabel();

	private ExtJLabel resetSubjectLabel = new ExtJLabel();

	private ExtJTextField resetSubjectField = new ExtJTextField();

	private ExtGridBagLayout mainLayout = new ExtGridBagLayout();

	private ExtGridBagLayout agingLayout = new ExtGridBagLayout();

	private ExtGridBagLayout resetLayout = new ExtGridBagLayout();

	/**
	 * Set by any text change in the listened fields and by any action event; only setDirty clears
	 * it.
	 */
	private boolean dirty;

	/**
	 * Starts false, so a panel populated with a real object is disabled until
	 * setPanelEnabled(true) is called.
	 */
	private boolean enabledState = false;

	/**
	 * One instance is attached to all ten text documents, so any field's change marks the panel
	 * dirty.
	 */
	private DocumentListener documentListener;

	public SecurityPanel(SecurityObject so) {
		// The components must be built and laid out before listeners are attached and before
		// populate writes into them.
		initComponents();
		enforceStrongCheckBox.addActionListener(this);
		adminUnlockRadio.addActionListener(this);
		lockoutDurRadio.addActionListener(this);
		// Each callback sets dirty only for a non-zero-length change. The setText calls in
		// populate also fire these events, so after populate the flag is normally true until the
		// caller clears it with setDirty(false).
		documentListener = new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				if (e.getLength() > 0)
					dirty = true;
			}

			public void insertUpdate(DocumentEvent e) {
				if (e.getLength() > 0)
					dirty = true;
			}

			public void removeUpdate(DocumentEvent e) {
				if (e.getLength() > 0)
					dirty = true;
			}
		};
		minPasswordLengthField.getDocument().addDocumentListener(documentListener);
		numInvalidLoginsField.getDocument().addDocumentListener(documentListener);
		invalidLoginTimeoutField.getDocument().addDocumentListener(documentListener);
		lockoutDurField.getDocument().addDocumentListener(documentListener);
		minPswdAgeField.getDocument().addDocumentListener(documentListener);
		maxPswdAgeField.getDocument().addDocumentListener(documentListener);
		numPrevPswdsField.getDocument().addDocumentListener(documentListener);
		ageWarnPeriodField.getDocument().addDocumentListener(documentListener);
		resetSubjectField.getDocument().addDocumentListener(documentListener);
		resetMessageArea.getDocument().addDocumentListener(documentListener);

		// Runs after the listeners are attached, so filling the fields is itself seen as a change.
		populate(so);
		// Set after population so the message area keeps at least 300 by 200 pixels inside its
		// scroll pane whatever text it holds.
		resetMessageArea.setMinimumSize(new Dimension(300, 200));
	}

	/**
	 * The authentication label is updated even for a null argument; with null nothing else changes
	 * and the previously stored object is kept.
	 */
	public void populate(SecurityObject so) {
		if (Client.isInternalAuthenticationEnabled()) {
			authTypeLabel.setBundleText(bundle, "Internal_authentication_is_enabled_");
		} else {
			authTypeLabel.setBundleText(bundle, "Internal_authentication_is_not_enabled_");
		}
		if (so != null) {
			securityObject = so;
			minPasswordLengthField.setText(String.valueOf(securityObject.getMinLength()));
			enforceStrongCheckBox.setSelected(securityObject.isPolicyEnabled());
			numInvalidLoginsField.setText(String.valueOf(securityObject.getMaxLoginAttempts()));
			invalidLoginTimeoutField.setText(String.valueOf(securityObject.getLoginWindow()));
			lockoutDurField.setText(String.valueOf(securityObject.getLockoutDuration()));

			// The two radios are set together from one flag, so exactly one is selected after
			// populating.
			adminUnlockRadio.setSelected(securityObject.isPermanentLockout());
			lockoutDurRadio.setSelected(!securityObject.isPermanentLockout());

			minPswdAgeField.setText(String.valueOf(securityObject.getMinAge()));
			maxPswdAgeField.setText(String.valueOf(securityObject.getMaxAge()));
			numPrevPswdsField.setText(String.valueOf(securityObject.getHistorySize()));
			ageWarnPeriodField.setText(String.valueOf(securityObject.getReminderDays()));

			// An empty or null subject or message leaves the field's current text in place instead
			// of clearing it, so populating with a second object can keep text from the first.
			String resetSubject = securityObject.getResetSubject();
			if (resetSubject != null && resetSubject.length() > 0) {
				resetSubjectField.setText(securityObject.getResetSubject());
			}
			String resetMessage = securityObject.getResetMessage();
			if (resetMessage != null && resetMessage.length() > 0) {
				setResetMessage(resetMessage);
			}
			// Applies the last enabled state again after the radios are set, so the lockout
			// duration field follows the newly loaded unlock mode.
			setPanelEnabled(enabledState);
		}
	}

	/**
	 * Returns true only when every field passes. Fields are checked and written in screen order,
	 * so when a later field fails, the values before it are already stored in securityObject and
	 * the method returns false.
	 */
	public boolean apply() {
		String text = minPasswordLengthField.getText();
		int length = 0;
		boolean invalidNumber = true;
		// Unlike the other number fields, an empty minimum length is an error: invalidNumber
		// starts true and only a parsed value above zero clears it. For example "0", "" and "abc"
		// all fail, and "6" passes.
		if (text != null && text.length() > 0) {
			try {
				length = Integer.parseInt(text);
				if (length > 0) {
					invalidNumber = false;
				}
			} catch (NumberFormatException ex) {
				invalidNumber = true;
			}
		}
		if (invalidNumber) {
			MessageDialog.showMessage(bundle, "Minimum_password_length_error_", JOptionPane.ERROR_MESSAGE);
			minPasswordLengthField.requestFocus();
			return false;
		}
		// With strong checking on, the length must also be at least 8, so "6" fails here even
		// though it passed the first check.
		if (enforceStrongCheckBox.isSelected()) {
			if (length < 8) {
				MessageDialog.showMessage(bundle, "Enforce_strong_check_error_", JOptionPane.ERROR_MESSAGE);
				minPasswordLengthField.requestFocus();
				return false;
			}
		}
		securityObject.setMinLength(length);
		securityObject.setPolicyEnabled(enforceStrongCheckBox.isSelected());

		text = numInvalidLoginsField.getText();
		int numInvalid = 0;
		// The remaining number fields follow one pattern: empty text keeps the value 0, and a
		// negative or unparsable number shows the shared integer error and stops.
		invalidNumber = false;
		if (text != null && text.length() > 0) {
			try {
				numInvalid = Integer.parseInt(text);
				if (numInvalid < 0) {
					invalidNumber = true;
				}
			} catch (NumberFormatException ex) {
				invalidNumber = true;
			}
			if (invalidNumber) {
				MessageDialog.showMessage(bundle, "Integer_error", JOptionPane.ERROR_MESSAGE);
				numInvalidLoginsField.requestFocus();
				return false;
			}
		}
		// An empty field therefore stores 0 attempts.
		securityObject.setMaxLoginAttempts(numInvalid);

		text = invalidLoginTimeoutField.getText();
		int loginTimeout = 0;
		invalidNumber = false;
		if (text != null && text.length() > 0) {
			try {
				loginTimeout = Integer.parseInt(text);
				if (loginTimeout < 0) {
					invalidNumber = true;
				}
			} catch (NumberFormatException ex) {
				invalidNumber = true;
			}
			if (invalidNumber) {
				MessageDialog.showMessage(bundle, "Integer_error", JOptionPane.ERROR_MESSAGE);
				invalidLoginTimeoutField.requestFocus();
				return false;
			}
		}
		securityObject.setLoginWindow(loginTimeout);

		text = lockoutDurField.getText();
		int lockoutDur = 0;
		invalidNumber = false;
		if (text != null && text.length() > 0) {
			try {
				lockoutDur = Integer.parseInt(text);
				if (lockoutDur < 0) {
					invalidNumber = true;
				}
			} catch (NumberFormatException ex) {
				invalidNumber = true;
			}
			if (invalidNumber) {
				MessageDialog.showMessage(bundle, "Integer_error", JOptionPane.ERROR_MESSAGE);
				lockoutDurField.requestFocus();
				return false;
			}
		}
		securityObject.setLockoutDuration(lockoutDur);
		// The unlock mode is stored even when permanent lockout is chosen and the duration field
		// is disabled; the duration value is still parsed and stored.
		securityObject.setPermanentLockout(adminUnlockRadio.isSelected());

		text = minPswdAgeField.getText();
		int minAge = 0;
		invalidNumber = false;
		if (text != null && text.length() > 0) {
			try {
				minAge = Integer.parseInt(text);
				if (minAge < 0) {
					invalidNumber = true;
				}
			} catch (NumberFormatException ex) {
				invalidNumber = true;
			}
			if (invalidNumber) {
				MessageDialog.showMessage(bundle, "Integer_error", JOptionPane.ERROR_MESSAGE);
				minPswdAgeField.requestFocus();
				return false;
			}
		}
		securityObject.setMinAge(minAge);

		text = maxPswdAgeField.getText();
		int maxAge = 0;
		invalidNumber = false;
		if (text != null && text.length() > 0) {
			try {
				maxAge = Integer.parseInt(text);
				if (maxAge < 0) {
					invalidNumber = true;
				}
			} catch (NumberFormatException ex) {
				invalidNumber = true;
			}
			if (invalidNumber) {
				MessageDialog.showMessage(bundle, "Integer_error", JOptionPane.ERROR_MESSAGE);
				maxPswdAgeField.requestFocus();
				return false;
			}
		}
		// A maximum age of 0 skips the comparison. Otherwise the minimum must be strictly smaller:
		// min 3 and max 10 passes, while min 5 and max 5 fails.
		if (maxAge != 0) {
			if (minAge >= maxAge) {
				MessageDialog.showMessage(bundle, "Min_Max_Age_error_", JOptionPane.ERROR_MESSAGE);
				maxPswdAgeField.requestFocus();
				return false;
			}
		}
		securityObject.setMaxAge(maxAge);

		text = numPrevPswdsField.getText();
		int numPrevious = 0;
		invalidNumber = false;
		if (text != null && text.length() > 0) {
			try {
				numPrevious = Integer.parseInt(text);
				if (numPrevious < 0) {
					invalidNumber = true;
				}
			} catch (NumberFormatException ex) {
				invalidNumber = true;
			}
			if (invalidNumber) {
				MessageDialog.showMessage(bundle, "Integer_error", JOptionPane.ERROR_MESSAGE);
				numPrevPswdsField.requestFocus();
				return false;
			}
		}
		securityObject.setHistorySize(numPrevious);

		text = ageWarnPeriodField.getText();
		int ageWarnPeriod = 0;
		invalidNumber = false;
		if (text != null && text.length() > 0) {
			try {
				ageWarnPeriod = Integer.parseInt(text);
				if (ageWarnPeriod < 0) {
					invalidNumber = true;
				}
			} catch (NumberFormatException ex) {
				invalidNumber = true;
			}
			if (invalidNumber) {
				MessageDialog.showMessage(bundle, "Integer_error", JOptionPane.ERROR_MESSAGE);
				ageWarnPeriodField.requestFocus();
				return false;
			}
		}
		// A non-zero warning period must be strictly below the maximum age: max 30 with warning 7
		// passes and warning 30 fails. Because maxAge is 0 when that field is empty, any non-zero
		// warning period then fails as well.
		if (ageWarnPeriod != 0) {
			if (ageWarnPeriod >= maxAge) {
				MessageDialog.showMessage(bundle, "Warning_period_Max_Age_error_", JOptionPane.ERROR_MESSAGE);
				ageWarnPeriodField.requestFocus();
				return false;
			}
		}

		securityObject.setReminderDays(ageWarnPeriod);

		// A non-empty reset message must contain the literal text {0}; an empty message is
		// accepted.
		String resetMessage = getResetMessage();
		if (resetMessage != null && resetMessage.length() > 0) {
			if (!resetMessage.contains("{0}")) {
				MessageDialog.showError(bundle, "Missing_password_tag");
				resetMessageArea.requestFocus();
				return false;
			}
		}
		// The subject is stored unchecked, and the message is read again from the text area so the
		// stored value matches what was validated.
		securityObject.setResetSubject(resetSubjectField.getText());
		securityObject.setResetMessage(getResetMessage());

		return true;
	}

	/**
	 * Lets the owner clear the flag after saving or after the initial populate.
	 */
	public void setDirty(boolean flag) {
		dirty = flag;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Moving the caret to 0 scrolls the area back to the start of the new text.
	 */
	public void setResetMessage(String message) {
		resetMessageArea.setText(message);
		resetMessageArea.setCaretPosition(0);
	}

	public String getResetMessage() {
		return resetMessageArea.getText();
	}

	/**
	 * Builds the three titled sub-panels and nests them. Each add call passes its own
	 * GridBagConstraints, and the row counter is reset to 0 for each container.
	 */
	private void initComponents() {
		setName("panelSystemSecurity");
		authTypeLabel.setName("labelAuthenticationType");
		enforceStrongCheckBox.setName("chkEnforceStrongPassword");
		minPasswordLengthField.setName("tfMinPswdLen");
		numInvalidLoginsField.setName("tfNumInvalidLogins");
		invalidLoginTimeoutField.setName("tfInvalidLoginTimeout");
		lockoutDurField.bindResource(bundle, "tfLockoutDur");
		adminUnlockRadio.setName("rbAdminUnlock");
		lockoutDurRadio.setName("rbLockoutDur");
		minPswdAgeField.setName("tfMinPswdAge");
		maxPswdAgeField.setName("tfMaxPswdAge");
		numPrevPswdsField.setName("tfNumPrevPswds");
		ageWarnPeriodField.setName("tfAgeWarnPeriod");
		resetSubjectField.setName("tfResetSubject");
		resetMessageArea.setName("taResetMessage");

		// The same mainLayout instance is used by internalAuthPanel, passwordValidationPanel and
		// this panel itself.
		internalAuthPanel.setLayout(mainLayout);
		internalAuthPanel.setTitleFromBundle(bundle, "Internal_Authentication");

		passwordValidationPanel.setLayout(mainLayout);
		passwordValidationPanel.setTitleFromBundle(bundle, "Password_Validation");
		minPasswordLengthLabel.setBundleText(bundle, "Min_password_length");
		minPasswordLengthLabel.setLabelFor(minPasswordLengthField);
		minPasswordLengthField.setResourceKey(null);
		minPasswordLengthField.setColumns(4);
		enforceStrongCheckBox.setTextFromBundle(bundle, "Enforce_strong_password_checking");
		enforceStrongCheckBox.setMargin(new Insets(0, 0, 0, 0));
		enforceStrongNoteLabel.setBundleText(bundle, "Enforce_strong_password_checking2");
		enforceStrongNoteLabel2.setBundleText(bundle, "Enforce_strong_password_checking3");

		numInvalidLoginsLabel.setBundleText(bundle, "Number_of_invalid_login_");
		numInvalidLoginsLabel.setLabelFor(numInvalidLoginsField);
		numInvalidLoginsField.setResourceKey(null);
		numInvalidLoginsField.setColumns(4);
		invalidLoginTimeoutLabel.setBundleText(bundle, "Invalid_Login_Timeout_");
		invalidLoginTimeoutLabel.setLabelFor(invalidLoginTimeoutField);
		invalidLoginTimeoutField.setResourceKey(null);
		invalidLoginTimeoutField.setColumns(4);

		lockoutDurLabel.setBundleText(bundle, "Lockout_Dur_");
		lockoutDurLabel.setLabelFor(lockoutDurField);
		lockoutDurField.setResourceKey(null);
		lockoutDurField.setColumns(4);

		adminUnlockRadio.bindBundle(bundle, "Enforce_Admin_Unlock_");
		lockoutDurRadio.bindBundle(bundle, "Allow_automatic_unlock_dur_");
		unlockGroup.add(adminUnlockRadio);
		unlockGroup.add(lockoutDurRadio);

		// Each label is added with row and its field with row++, so a label and its field share
		// one row: checkbox at 0, two notes at 1 and 2, then length, invalid logins and timeout at
		// 3 to 5, the admin radio at 6, and the duration radio with its field at 7.
		int row = 0;
		passwordValidationPanel.add(enforceStrongCheckBox, new GridBagConstraints(0, row++, 4, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 6, 0, 6), 0, 0));
		// The left inset of 24 instead of 6 indents both note labels under the checkbox.
		passwordValidationPanel.add(enforceStrongNoteLabel, new GridBagConstraints(0, row++, 4, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 24, 0, 6), 0, 0));
		passwordValidationPanel.add(enforceStrongNoteLabel2, new GridBagConstraints(0, row++, 4, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 24, 0, 6), 0, 0));

		passwordValidationPanel.add(minPasswordLengthLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		passwordValidationPanel.add(minPasswordLengthField, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));

		passwordValidationPanel.add(numInvalidLoginsLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		passwordValidationPanel.add(numInvalidLoginsField, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));

		passwordValidationPanel.add(invalidLoginTimeoutLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		passwordValidationPanel.add(invalidLoginTimeoutField, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));

		// The admin radio spans two columns because it has no field beside it.
		passwordValidationPanel.add(adminUnlockRadio, new GridBagConstraints(0, row++, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));

		passwordValidationPanel.add(lockoutDurRadio, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		passwordValidationPanel.add(lockoutDurField, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));

		agingPanel.setLayout(agingLayout);
		agingPanel.setTitleFromBundle(bundle, "Password_Aging");
		minPswdAgeLabel.setBundleText(bundle, "Min_Pswd_Age_");
		minPswdAgeLabel.setLabelFor(minPswdAgeField);
		minPswdAgeField.setResourceKey(null);
		minPswdAgeField.setColumns(4);
		maxPswdAgeLabel.setBundleText(bundle, "Max_Pswd_Age_");
		maxPswdAgeLabel.setLabelFor(maxPswdAgeField);
		maxPswdAgeField.setResourceKey(null);
		maxPswdAgeField.setColumns(4);
		numPrevPswdsLabel.setBundleText(bundle, "Num_Prev_Pswds_");
		numPrevPswdsLabel.setLabelFor(numPrevPswdsField);
		numPrevPswdsField.setResourceKey(null);
		numPrevPswdsField.setColumns(4);
		ageWarnPeriodLabel.setBundleText(bundle, "Age_Warn_Period_");
		ageWarnPeriodLabel.setLabelFor(ageWarnPeriodField);
		ageWarnPeriodField.setResourceKey(null);
		ageWarnPeriodField.setColumns(4);

		row = 0;
		agingPanel.add(minPswdAgeLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 0, 6), 0, 0));
		agingPanel.add(minPswdAgeField, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));

		agingPanel.add(maxPswdAgeLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		agingPanel.add(maxPswdAgeField, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));

		agingPanel.add(numPrevPswdsLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		agingPanel.add(numPrevPswdsField, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));

		agingPanel.add(ageWarnPeriodLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		agingPanel.add(ageWarnPeriodField, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));

		// An empty label with weight 1.0 on both axes in the row after the last field takes up the
		// spare space, keeping the aging fields at the top left.
		agingPanel.add(new ExtJLabel(), new GridBagConstraints(0, row, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));

		resetPanel.setLayout(resetLayout);
		resetPanel.setTitleFromBundle(bundle, "Admin_Reset_Password_Message");
		resetSubjectLabel.setBundleText(bundle, "Reset_subject_label");
		resetSubjectLabel.setLabelFor(resetSubjectField);
		resetTextLabel.setBundleText(bundle, "Reset_text_label");
		resetTextLabel.setLabelFor(resetMessageArea);

		// Both scrollbars are always shown and line wrapping is off, so long lines scroll sideways
		// instead of wrapping.
		resetScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		resetScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		resetScrollPane.setViewportBorder(BorderFactory.createLoweredBevelBorder());
		resetMessageArea.setBorder(null);
		resetMessageArea.setLineWrap(false);
		resetMessageArea.setWrapStyleWord(false);
		resetMessageArea.setRows(5);
		resetMessageArea.setSize(200, 100);
		resetScrollPane.add(resetMessageArea, null);
		// The text area becomes the viewport's view, which is what makes it scroll.
		resetScrollPane.setViewportView(resetMessageArea);

		row = 0;
		resetPanel.add(resetSubjectLabel, new GridBagConstraints(0, row++, 3, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 6, 0, 6), 0, 0));
		resetPanel.add(resetSubjectField, new GridBagConstraints(0, row++, 3, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 6), 0, 0));
		resetPanel.add(resetTextLabel, new GridBagConstraints(0, row++, 3, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, 6, 0, 6), 0, 0));
		// Only the scroll pane gets weight and BOTH fill, so it takes the extra space of the reset
		// panel.
		resetPanel.add(resetScrollPane, new GridBagConstraints(0, row++, 3, 3, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(4, 6, 6, 6), 0, 0));

		row = 0;
		// Validation and aging sit side by side with weight 0.5 each, and the reset panel spans
		// both columns in the row below, with the only vertical weight.
		internalAuthPanel.add(passwordValidationPanel, new GridBagConstraints(0, row, 1, 1, 0.5, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 6, 6, 0), 0, 0));
		internalAuthPanel.add(agingPanel, new GridBagConstraints(1, row++, 1, 1, 0.5, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 6, 6, 6), 0, 0));
		internalAuthPanel.add(resetPanel, new GridBagConstraints(0, row, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 6, 6, 6), 0, 0));

		// Puts the authentication label above the nested panel, both stretched across the width.
		setLayout(mainLayout);
		row = 0;
		add(authTypeLabel, new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 3, 6), 0, 0));
		add(internalAuthPanel, new GridBagConstraints(0, row++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 3, 6), 0, 0));

	}

	/**
	 * Sets each titled panel and the label directly, then walks the three panels' children with
	 * Util.setEnabledRecursively so every field and button follows the flag.
	 */
	public void setPanelEnabled(boolean flag) {
		enabledState = flag; // kept so that populate() can apply it again
		internalAuthPanel.setEnabled(flag);
		agingPanel.setEnabled(flag);
		resetPanel.setEnabled(flag);
		authTypeLabel.setEnabled(flag);
		Util.setEnabledRecursively(flag, internalAuthPanel);
		Util.setEnabledRecursively(flag, agingPanel);
		Util.setEnabledRecursively(flag, resetPanel);

		// This reads the admin-unlock radio button, so the lockout duration field stays disabled
		// while permanent lockout is selected, whatever the flag is. populate() sets the radios
		// before it calls this method.
		if (adminUnlockRadio.isSelected()) {
			lockoutDurField.setEnabled(false);
		} else {
			lockoutDurField.setEnabled(flag);
		}
	}

	/**
	 * Any action event from these components marks the panel dirty, even when the new state needs
	 * no other change.
	 */
	public void actionPerformed(ActionEvent ev) {
		if (ev.getSource() == enforceStrongCheckBox) {
			// Turning strong checking on replaces a minimum length that is empty, not a number, or
			// below 8 with "8" and moves focus there: "6" becomes "8", while "12" is kept. Turning
			// it off leaves the field unchanged.
			if (enforceStrongCheckBox.isSelected()) {
				String text = minPasswordLengthField.getText();
				int length = 0;
				boolean invalidNumber = true;
				if (text != null && text.length() > 0) {
					try {
						length = Integer.parseInt(text);
						if (length >= 8) {
							invalidNumber = false;
						}
					} catch (NumberFormatException ex) {
						invalidNumber = true;
					}
				}
				if (invalidNumber) {
					minPasswordLengthField.setText("8");
					minPasswordLengthField.requestFocus();
				}
			}
		}
		if (ev.getSource() == numInvalidLoginsField) {
			numInvalidLoginsField.getText();
		}
		// Each radio's branch enables the duration field only while automatic unlock is chosen,
		// the same rule setPanelEnabled applies.
		if (ev.getSource() == adminUnlockRadio) {
			if (adminUnlockRadio.isSelected()) {
				lockoutDurField.setEnabled(false);
			} else {
				lockoutDurField.setEnabled(true);
			}
		}
		if (ev.getSource() == lockoutDurRadio) {
			if (lockoutDurRadio.isSelected()) {
				lockoutDurField.setEnabled(true);
			} else {
				lockoutDurField.setEnabled(false);
			}
		}
		// Reached for every source, so toggling the checkbox or a radio counts as an edit.
		dirty = true;
	}
}
