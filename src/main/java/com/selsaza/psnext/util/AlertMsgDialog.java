/*
 * Builds the form in the constructor: a label, an optional subject row, a word-wrapped message
 * area, the alert and email check boxes and a row of OK, Cancel and Help buttons. The OK and
 * Cancel buttons set the result and dispose of the dialog, and Help shows the help page that
 * setHelpKey or setDialogName named. Once the dialog is closed, callers read getResult or
 * isConfirmed together with the subject, the message and the two check boxes.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.setup.EmailSetupObject;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Asks for a message to send to users, as an alert in the program and (when email is set up) as
 * an email: a label, a subject, the message, and how to send it. The result is 1 for OK, 0
 * otherwise.
 */
public class AlertMsgDialog extends ExtJDialog implements ActionListener
{
    public static final long serialVersionUID = 1L;

    static public ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("util.AlertMsgDialog");

    /**
     * Starts at 0, and only the OK button sets it to 1, so any other way out reads as not
     * confirmed.
     */
    private int result = 0;
    private final ExtJLabel messageLabel = new ExtJLabel();
    private final ExtJLabel subjectLabel = new ExtJLabel();
    private final ExtJTextField subjectField = new ExtJTextField();
    private final ExtJTextArea messageArea = new ExtJTextArea();
    private final ExtJCheckBox alertCheckBox = new ExtJCheckBox();
    private final ExtJCheckBox emailCheckBox = new ExtJCheckBox();
    private final ExtJButton okButton = new ExtJButton();
    private final ExtJButton cancelButton = new ExtJButton();
    private final ExtJButton helpButton = new ExtJButton();

    public AlertMsgDialog(Frame owner, EmailSetupObject emailSetup, String label, String message)
    {
        this(owner, emailSetup, label, null, message);
    }

    /**
     * @param emailSetup the email set-up; sending by email is offered only when it is enabled
     * @param label the text above the message
     * @param subject the subject, or null for a dialog without one
     * @param message the message to start from
     */
    public AlertMsgDialog(Frame owner, EmailSetupObject emailSetup, String label, String subject, String message)
    {
        super(owner, true);
        // With a null set-up or email turned off, the email box is disabled and unticked, so
        // isEmailSelected is false from the start.
        boolean email = emailSetup != null && emailSetup.isEmailEnabled();

        messageLabel.setText(label);
        subjectLabel.setBundleText(resourceBundle, "Subject_");
        // A null subject still fills the field, with an empty string, but the field is only placed
        // in the form when the subject is not null, so getSubject then returns "".
        subjectField.setText(subject == null ? "" : subject);
        messageArea.setText(message == null ? "" : message);
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        alertCheckBox.setBundleText(resourceBundle, "Send_as_alert");
        alertCheckBox.setSelected(true);
        emailCheckBox.setBundleText(resourceBundle, "Send_as_email");
        emailCheckBox.setEnabled(email);
        emailCheckBox.setSelected(email);
        okButton.setBundleText(resourceBundle, "OK");
        cancelButton.setBundleText(resourceBundle, "Cancel");
        helpButton.setBundleText(resourceBundle, "Help");
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);

        // The form is a two-column grid: row 0 is the label across both columns, row 1 is the
        // subject label and field, rows 2 to 4 are the message and the check boxes across both
        // columns.
        JPanel form = new JPanel(new ExtGridBagLayout());
        Insets in = new Insets(4, 8, 4, 8);
        form.add(messageLabel, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, in, 0, 0));
        // Without a subject, row 1 stays empty and the message row follows the label directly.
        if (subject != null) {
            form.add(subjectLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, in, 0, 0));
            form.add(subjectField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, in, 0, 0));
        }
        // Only this cell has a vertical weight (1.0), so the message area takes any extra height
        // when the dialog is resized.
        form.add(new JScrollPane(messageArea), new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, in, 0, 0));
        form.add(alertCheckBox, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, in, 0, 0));
        form.add(emailCheckBox, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, in, 0, 0));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        buttons.add(helpButton);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        pack();
        // Called after pack so that the final size is known when the dialog is centred over its
        // owner.
        setLocationRelativeTo(owner);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The source is compared by identity with the three buttons; events from any other source
        // are ignored.
        if (e.getSource() == okButton) {
            result = 1;
            dispose();
        } else if (e.getSource() == cancelButton) {
            result = 0;
            dispose();
        } else if (e.getSource() == helpButton) {
            showHelp();
        }
    }

    public int getResult()
    {
        return result;
    }

    public boolean isConfirmed()
    {
        return result == 1;
    }

    public String getMessage()
    {
        return messageArea.getText();
    }

    public String getMessageText()
    {
        return getMessage();
    }

    public String getSubject()
    {
        return subjectField.getText();
    }

    public boolean isAlertSelected()
    {
        return alertCheckBox.isSelected();
    }

    public boolean isEmailSelected()
    {
        // The enabled check keeps a box ticked later by code from counting when email was not
        // available at construction.
        return emailCheckBox.isSelected() && emailCheckBox.isEnabled();
    }

    /**
     * Only the texts are locked; the check boxes and buttons stay usable.
     */
    public void setEditable(boolean editable)
    {
        messageArea.setEditable(editable);
        subjectField.setEditable(editable);
    }

    public ExtJButton getOkButton()
    {
        return okButton;
    }

    /** The help page of the dialog. */
    public void setHelpKey(String key)
    {
        setHelpPage(key);
    }

    /** Names the dialog (its help page is the same name). */
    public void setDialogName(String name)
    {
        // One string serves both as the component name and as the help page.
        setName(name);
        setHelpPage(name);
    }
}
