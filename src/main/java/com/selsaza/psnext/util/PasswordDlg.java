/*
 * Dialog that asks for a password twice, with an optional message row above the fields and OK,
 * Cancel and, in client mode only, Help buttons. A document listener on both fields keeps OK
 * disabled until both are non-empty. onOk compares the two values and either shows a mismatch
 * message and stays open, or sets result to 1 and disposes the dialog. Cancel and the window close
 * button set result to 0. Callers read getFieldData, getPassword and isAllowCopy after the dialog
 * closes.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PasswordDlg extends ExtJDialog {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("util.PasswordDlg");
    public JPanel contentPanel = new JPanel();
    public ExtJLabel passwordLabel = new ExtJLabel();
    public ExtJLabel verifyLabel = new ExtJLabel();
    public ExtJPasswordField passwordField = new ExtJPasswordField();
    public ExtJPasswordField verifyField = new ExtJPasswordField();
    public JPanel fieldsPanel = new JPanel();
    public ExtGridBagLayout fieldsLayout = new ExtGridBagLayout();
    public BorderLayout borderLayout = new BorderLayout();
    public Border emptyBorder;
    public JPanel buttonPanel = new JPanel();
    public GridLayout buttonLayout = new GridLayout();
    public FlowLayout buttonFlowLayout = new FlowLayout();
    public JPanel buttonGridPanel = new JPanel();
    public ExtJButton okButton = new ExtJButton();
    public ExtJButton cancelButton = new ExtJButton();
    public ExtJButton helpButton = new ExtJButton();
    public ExtJCheckBox allowCopyCheckBox = new ExtJCheckBox();
    public Border bevelBorder;

    public DocumentListener documentListener;
    
    /**
     * Refreshed on every edit as well as on OK, so after a cancel it still holds whatever text was
     * typed last.
     */
    public String password = "";
    public String verifyPassword = "";
    /**
     * Assigned in the constructor before initComponents runs, which checks it to decide whether to
     * add the message row.
     */
    public BundleString bundleString = null;
    public Object[] messageArgs = null;

    /**
     * Result code from field dialog (1 = OK, 0 = cancel)
     */
    public int result = 0;
    public ExtGridBagLayout contentLayout = new ExtGridBagLayout();
    private ExtJLabel messageLabel = new ExtJLabel();


    /**
     * Constructor
     *
     * @param owner owner frame
     * @param messageBundle resource bundle
     * @param message bundle key for message
     * @param messageArgs array of message arguments
     */
    public PasswordDlg(Frame owner, ResourceBundle messageBundle, String message, Object[] messageArgs) {
        super(owner, true);
        try {
            // Must come before initComponents, which hands this BundleString to the message label
            // and lays out the message row.
            bundleString = new BundleString(messageBundle, message);
            this.messageArgs = messageArgs;
            setHelpPage("dlgPasswordFor");
            initComponents();
            // With arguments, the label text is replaced by the formatted message; for example the
            // pattern "Password for {0}" with the argument "db1" shows "Password for db1". Without
            // arguments, the label keeps the text from the BundleString.
            if (messageArgs != null) {
                messageLabel.setText(MessageFormat.format(messageBundle.getString(message), messageArgs));
            }
            pack();
            validate();
        } catch (Exception e) {
            ErrorProcessing.reportQuietlyWithContext(e, resourceBundle.getString("Init_error"));
        }
        // Runs after pack and overrides the packed size with a fixed 400 by 300.
        setSize(400, 300);
    }


    public PasswordDlg(Frame owner, ResourceBundle messageBundle, String message) {
        this(owner, messageBundle, message, null);
    }


    public PasswordDlg(ResourceBundle messageBundle, String message) {
        // Uses the client main frame as the owner.
        this(Client.getMainFrame(), messageBundle, message);
    }

    /**
     * Returns result code from this field dialog.
     */
    public int getFieldData() {
        // Stays 0 unless OK succeeded; cancel, the close box and a dialog that was never shown all
        // give 0.
        return result;
    }


    public String getPassword() {
        return password;
    }

    /** Component initialization */
    public void initComponents() throws Exception {
        setName("dlgPassword");
        passwordField.setName("tfPassword");
        verifyField.setName("tfPasswordVerify");
        allowCopyCheckBox.setName("chkAllowCopy");
        
        setTitleFromBundle(resourceBundle, "PasswordDlg_Title_No_User");
        emptyBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);
        bevelBorder = BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.white, new Color(178, 178, 178), new Color(124, 124, 124));
        contentPanel.setLayout(borderLayout);
        contentPanel.setBorder(emptyBorder);
        fieldsPanel.setLayout(fieldsLayout);

        // All three kinds of document change lead to updateOkButton.
        documentListener = 
            new DocumentListener() {
              public void changedUpdate(DocumentEvent event) {
                  onDocumentChanged(event);
              }
    
              public void insertUpdate(DocumentEvent event) {
                onDocumentChanged(event);
            }
    
              public void removeUpdate(DocumentEvent event) {
                onDocumentChanged(event);
              }              
            };

        passwordLabel.setBundleText(resourceBundle, "Password");
        passwordLabel.setLabelFor(passwordField);

        passwordField.setText("");
        passwordField.setColumns(30);

        verifyLabel.setBundleText(resourceBundle, "Verify_password");
        verifyLabel.setLabelFor(verifyField);

        verifyField.setText("");

        messageLabel.setBundleString(bundleString);
        
        allowCopyCheckBox.setTextFromBundle(resourceBundle, "Allow_copy");
        
        // nextRow stacks the components in a single column. With a message, the rows are message
        // 0, password label 1, password field 2, verify label 3 and verify field 4; without one,
        // each row moves up by one.
        int nextRow = 0;
        if (bundleString != null) {
            fieldsPanel.add(messageLabel,
                            new GridBagConstraints(0, nextRow++, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                   new Insets(6, 0, 6, 0), 0, 0));          
        }
        fieldsPanel.add(passwordLabel,
                        new GridBagConstraints(0, nextRow++, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                               new Insets(6, 0, 0, 0), 0, 0));
        fieldsPanel.add(passwordField,
                        new GridBagConstraints(0, nextRow++, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
        fieldsPanel.add(verifyLabel,
                new GridBagConstraints(0, nextRow++, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                       new Insets(6, 0, 0, 0), 0, 0));
        fieldsPanel.add(verifyField,
                new GridBagConstraints(0, nextRow++, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 12, 0), 0, 0));

        getContentPane().add(contentPanel, BorderLayout.CENTER);
        contentPanel.add(fieldsPanel, BorderLayout.NORTH);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        helpButton.setBundleText(resourceBundle, "Help");
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onHelp(ae);
            }
        });
        buttonPanel.setLayout(buttonFlowLayout);
        // Gaps of 5 between the grid cells. The grid sits inside a right-aligned flow panel with
        // zero gaps, so the buttons sit flush right.
        buttonLayout.setHgap(5);
        okButton.setBundleText(resourceBundle, "OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onOk(ae);
            }
        });
        buttonFlowLayout.setAlignment(FlowLayout.RIGHT);
        buttonFlowLayout.setHgap(0);
        buttonFlowLayout.setVgap(0);
        cancelButton.setBundleText(resourceBundle, "Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onCancel(ae);
            }
        });
        buttonGridPanel.setLayout(buttonLayout);
        buttonPanel.add(buttonGridPanel, null);
        buttonGridPanel.add(okButton, null);
        buttonGridPanel.add(cancelButton, null);
        // only supply a help button in client mode
        if (Util.isClientMode()) {
            buttonGridPanel.add(helpButton, null);    
        }

        // Enter presses OK, but only once it is enabled, because a disabled default button does
        // not fire.
        getRootPane().setDefaultButton(okButton);

        passwordField.getDocument().addDocumentListener(documentListener);
        verifyField.getDocument().addDocumentListener(documentListener);
        // Starts disabled because both fields are empty and the listeners only react to later
        // edits.
        okButton.setEnabled(false);
        validate();
    }

    public void onDocumentChanged(DocumentEvent ev) {
        updateOkButton();
    }

    public void updateOkButton() {
        password = String.valueOf(passwordField.getPassword()); 
        verifyPassword =  String.valueOf(verifyField.getPassword()); 
        // OK is enabled only when both fields hold at least one character; "abc" with an empty
        // verify field keeps it disabled. Matching is checked only in onOk.
        if ((password == null) || (password.length() <= 0) || (verifyPassword == null) || (verifyPassword.length() <= 0)) {
            okButton.setEnabled(false);
        } else {
            okButton.setEnabled(true);
        }
    }    
    
    public void onHelp(ActionEvent ae) {
        showHelp();
    }

    public void onOk(ActionEvent ae) {
        try {
            password = String.valueOf(passwordField.getPassword()); 
            verifyPassword =  String.valueOf(verifyField.getPassword());
            // Any difference, for example "abc" against "abd", shows the mismatch message and
            // returns focus to the first field. The dialog stays open and result is unchanged.
            if(password.compareTo(verifyPassword) != 0) {
                MessageDialog.showMessage(resourceBundle, "password_mismatch", 0);
                passwordField.requestFocus();
                return;
            } 
            // Set before dispose so the caller sees 1 once the dialog has closed.
            result = 1;
             dispose();
        } catch (Throwable e) {
            ErrorProcessing.reportWithContext(e, resourceBundle.getString("OK_error"));
        }
    }

    public void onCancel(ActionEvent ae) {
        result = 0;
        dispose();
    }

    public void processWindowEvent(WindowEvent e) {
        // The superclass runs first so normal window handling happens; closing from the title bar
        // is then treated like Cancel.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            result = 0;
            dispose();
        }
    }
    public boolean isAllowCopy() {
        // Returns the checkbox state at the time of the call, so callers typically read it after
        // the dialog has closed.
        return allowCopyCheckBox.isSelected();
    }
}
