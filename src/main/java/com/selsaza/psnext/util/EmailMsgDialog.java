/*
 * Modal dialog that lets the user edit an email subject and body, and choose whether to force a
 * password change. Selecting OK checks the input in order: the subject must be non-blank, the
 * content must be non-blank, and the content must contain the literal text {0}. The first failing
 * check shows a notice, moves focus to the offending field and keeps the dialog open. Only when
 * all three checks pass is result set to 1 and the dialog disposed. Cancel sets result to 0, so
 * after the dialog closes callers read getResult, getSubject, getContent and
 * isForcePasswordChange.
 */
package com.selsaza.psnext.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class EmailMsgDialog extends ExtJDialog
{
    static public ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("util.EmailMsgDialog");

    /**
     * 0 means cancelled or not yet accepted, and 1 means OK was accepted with valid input.
     */
    public int result = 0;
    public JPanel mainPanel = new JPanel();
    public BorderLayout mainLayout = new BorderLayout();
    public JScrollPane contentScroll = new JScrollPane();
    public JPanel buttonPanel = new JPanel();
    public ExtJTextArea contentArea = new ExtJTextArea();
    public ExtJButton cancelButton = new ExtJButton();
    public JPanel formPanel = new JPanel();
    public GridLayout gridLayout = new GridLayout();
    public JPanel southPanel = new JPanel();
    public GridLayout buttonGridLayout = new GridLayout();
    public ExtGridBagLayout formLayout = new ExtGridBagLayout();
    public FlowLayout southLayout = new FlowLayout();
    public ExtJButton okButton = new ExtJButton();
    public ExtJButton helpButton = new ExtJButton();
    public ExtJLabel contentLabel = new ExtJLabel();
    public ExtJLabel subjectLabel = new ExtJLabel();
    public ExtJTextField subjectField = new ExtJTextField();
    public ExtJCheckBox forcePasswordCheckBox = new ExtJCheckBox();

    public EmailMsgDialog(Frame frame, ResourceBundle rb, String title, String subject, String content)
    {
        super(frame, true, true);
        // The title key is looked up in the caller's bundle rb. A null or empty key falls back to
        // the "Title" key of this class's own bundle.
        if (title != null && title.length() > 0)
        {
            setBundleTitle(rb, title);
        } else
        {
            setBundleTitle(resourceBundle, "Title");
        }
        init(subject, content);
    }

    private void init(String subject, String content)
    {
        try
        {
            initComponents();
            setSubject(subject);
            setContent(content);
            contentArea.setCaretPosition(0);
            pack();
        } catch (Throwable e)
        {
            // A failure while building the form is reported rather than thrown, so the size and
            // default button below are still applied.
            ErrorProcessing.report(e);
        }
        // Force a larger size than the packed one
        setSize(800, 400);
        // Makes Enter in the dialog trigger onOk.
        getRootPane().setDefaultButton(getFieldData());
    }

    public ExtJButton getFieldData()
    {
        return okButton;
    }

    public int getResult()
    {
        return result;
    }

    public void setSubject(String subject) { subjectField.setText(subject); }
    public String getSubject() { return subjectField.getText(); } 
    
    public void setContent(String content) 
    {
        contentArea.setText(content);
        // Puts the caret at the start so long content shows from its first line instead of
        // scrolled to the end.
        contentArea.setCaretPosition(0);
    }
    public String getContent() { return contentArea.getText(); }
    
    public boolean isForcePasswordChange() { return forcePasswordCheckBox.isSelected(); }
    
    public void setContentEditable(boolean editable) { contentArea.setEditable(editable); }
    
    private void initComponents() throws Exception
    {
        subjectField.setName("tfSubject");
        contentArea.setName("taContent");
        mainPanel.setLayout(mainLayout);
        subjectLabel.setBundleText(resourceBundle, "Email_subject_label");
        subjectLabel.setLabelFor(subjectField);
        subjectLabel.setEnabled(true);
        subjectField.setEnabled(true);
        contentLabel.setLabelFor(contentArea);
        contentLabel.setBundleText(resourceBundle, "Email_content_label");

        // Combined with word-style line wrapping, long lines break at word boundaries inside the
        // visible width, so no horizontal scrolling is needed.
        contentScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        contentScroll.setViewportBorder(BorderFactory.createLoweredBevelBorder());
        buttonPanel.setLayout(buttonGridLayout);
        contentArea.setBorder(null);
        contentArea.setText("");
        contentArea.setLineWrap(true);
        contentArea.setWrapStyleWord(true);
        setContentEditable(true);
        contentScroll.add(contentArea, null);
        contentScroll.setViewportView(contentArea);
        forcePasswordCheckBox.setTextFromBundle(resourceBundle, "Force_password_change");
        // row is incremented after each add, placing the subject label, subject field, content
        // label, content scroll and checkbox in rows 0 to 4.
        int row = 0;
        formPanel.setLayout(formLayout);
        formPanel.add(subjectLabel, new GridBagConstraints(0, row++, 3, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, 12,
                        0, 12), 0, 0));
        formPanel.add(subjectField, new GridBagConstraints(0, row++, 3, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(4, 12,
                        6, 12), 0, 0));
        formPanel.add(contentLabel, new GridBagConstraints(0, row++, 3, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 12,
                        0, 12), 0, 0));
        // This is the only cell with non-zero weights, so any extra space, such as from the fixed
        // 800 by 400 size, goes to the text area.
        formPanel.add(contentScroll, new GridBagConstraints(0, row++, 3, 1, 1.0, 1.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(4, 12,
                        6, 12), 0, 0));
        // Unlike the other rows it spans one column and does not stretch, so the checkbox keeps
        // its natural width at the left.
        formPanel.add(forcePasswordCheckBox, new GridBagConstraints(0, row++, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 12,
                        6, 12), 0, 0));
        cancelButton.setBundleText(resourceBundle, "Cancel");
        cancelButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                onCancel(e);
            }
        });
        southPanel.setLayout(southLayout);
        // The no-argument GridLayout has one row, and when rows is non-zero the column count is
        // ignored. The three buttons therefore still sit in one row of equal-width cells.
        buttonGridLayout.setColumns(2);
        buttonGridLayout.setHgap(5);
        southLayout.setAlignment(FlowLayout.RIGHT);
        southLayout.setHgap(16);
        southLayout.setVgap(16);
        okButton.setBundleText(resourceBundle, "OK");
        okButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                onOk(e);
            }
        });
        helpButton.setBundleText(resourceBundle, "Help");
        helpButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                onHelp(e);
            }
        });

        // Names the page that showHelp opens from the Help button.
        setHelpPage("dlgAutoResetPasswords");

        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);
        southPanel.add(buttonPanel, null);

        mainPanel.add(formPanel, BorderLayout.CENTER);
        mainPanel.add(southPanel, BorderLayout.SOUTH);

        getRootPane().setDefaultButton(okButton);
        getContentPane().add(mainPanel);
    }

    public void onCancel(ActionEvent e)
    {
        result = 0;
        dispose();
    }

    public void onOk(ActionEvent e)
    {
        // On a blank subject, result is left unchanged and the dialog stays open with focus on the
        // subject field.
        if (getSubject() == null || getSubject().length() == 0)
        {
            MessageDialog.showNotice(resourceBundle, "Blank_subject");
            subjectField.requestFocus();
            return; 
        }

        String content = getContent();
        if (content == null || content.length() == 0)
        {
            MessageDialog.showNotice(resourceBundle, "Blank_content");
            contentArea.requestFocus();
            return; 
        }

        // The content must contain the password placeholder
        if (!content.contains("{0}"))
        {
            // This is a plain substring test: "Password: {0}" passes, while "Password: {1}" or
            // "Password: 0" fails.
            MessageDialog.showNotice(resourceBundle, "Missing_password_tag");
            contentArea.requestFocus();
            return; 
        }
        
        // Reached only after all three checks pass, so a result of 1 guarantees a non-blank
        // subject and content containing {0}.
        result = 1;
        dispose();
    }

    public void onHelp(ActionEvent e)
    {
        showHelp();
    }

}
