/*
 * Shows a promote warning with three choices and records which button closed it. The constructor
 * stores an ID-change count, a change summary and an added-task count, buildLayout turns them into
 * one message text, and actionPerformed sets a result code and disposes the dialog. Callers read
 * the code through getFieldData once the dialog has closed.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Display a promote warning/confirmation dialog.
 */
public class PromoteDialog extends ExtJDialog implements ActionListener {
    static public ResourceBundle resourceBundle =
            ExtResourceBundle.loadBundle("projectplanner.PromoteDialog");

    private int changedIdCount;
    private String changeSummary;
    private int addedTaskCount;
    /**
     * Starts at 1, the Review code, so a dialog closed without pressing a button reports Review.
     */
    private int result = 1;

     private JPanel contentPanel = new JPanel();
     private ExtJTextArea messageArea = new ExtJTextArea();
     private ExtJButton reviewButton = new ExtJButton();
     private GridLayout buttonLayout = new GridLayout();
     private JPanel buttonPanel = new JPanel();
     private ExtJButton cancelButton = new ExtJButton();
     private ExtJButton continueButton = new ExtJButton();
     private ExtGridBagLayout contentLayout = new ExtGridBagLayout();
	

    /**
     * Creates the promote confirmation dialog.
     */
    public PromoteDialog(int changedIdCount, String changeSummary, int addedTaskCount) {
        super(Util.getParentFrame());

        this.changedIdCount = changedIdCount;
        this.changeSummary = changeSummary;
        this.addedTaskCount = addedTaskCount;

        buildLayout();

        pack();

        cancelButton.addActionListener(this);
        continueButton.addActionListener(this);
        reviewButton.addActionListener(this);
      }

    /**
     * Layout constructor
     */
    private void buildLayout() {
        continueButton.setName("bContinue");
        reviewButton.setName("bReview");

        getContentPane().setLayout(new BorderLayout());
        setBundleTitle(resourceBundle, "PromoteTitle");
        setName("dlgPromote");
        contentPanel.setLayout(contentLayout);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        getContentPane().add(contentPanel, BorderLayout.CENTER);

        // The message area is read-only, wraps at word boundaries and takes the panel background
        // and dialog font, so it reads as a label.
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        messageArea.setEditable(false);
        messageArea.setBackground(Util.getPanelBackground());
        messageArea.setFont(this.getFont());
        messageArea.setPreferredSize(Util.getCharSize(80,8));

		// Each part is added only when its count is positive, and the joined text fills the single
		// argument of the "PromoteMsg" pattern. Example: counts 0 and 3 give only the added-tasks
		// text formatted with 3; with both counts 0 the pattern receives an empty string.
		String text = "";
		if (changedIdCount > 0) {
			// The ID-change pattern gets the count as argument 0 and the summary as argument 1.
			text += MessageFormat.format(
				resourceBundle.getString("IDChangeMsg"), new Integer(changedIdCount), changeSummary);
		}
		if (addedTaskCount > 0) {
			text += MessageFormat.format(
				resourceBundle.getString("AddedTasksMsg"), new Integer(addedTaskCount));
		}
		messageArea.setText(MessageFormat.format(
			resourceBundle.getString("PromoteMsg"), text));

        continueButton.setBundleText(resourceBundle, "ContinueBtn");
        reviewButton.setBundleText(resourceBundle, "ReviewBtn");
        cancelButton.setBundleText(resourceBundle, "CancelBtn");

        // Three columns for the three buttons, 12 pixels apart, in the order Continue, Review,
        // Cancel.
        buttonLayout.setColumns(3);
        buttonLayout.setHgap(12);
        buttonPanel.setLayout(buttonLayout);
        buttonPanel.add(continueButton, null);
        buttonPanel.add(reviewButton, null);
        buttonPanel.add(cancelButton, null);

        // The message takes all extra space, while the button row stays at natural size in the
        // bottom-right corner.
        contentPanel.add(messageArea, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
        contentPanel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    }

    /**
     * Performs a dialog box command.
     *
     * @see  java.awt.event.ActionListener#actionPerformed
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        // Continue is 0, Review 1 and Cancel 2; each button also disposes the dialog.
        if (event.getSource() == continueButton) {
            result = 0;
            dispose();
        } else if (event.getSource() == reviewButton) {
            result = 1;
            dispose();
        } else if (event.getSource() == cancelButton) {
            result = 2;
            dispose();
        }
    }

    /**
     * Gets the user's response: 0 for Continue, 1 for Review, 2 for Cancel.
     */
    public int getFieldData() {
        return result;
    }
}
