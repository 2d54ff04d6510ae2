package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.MergeWorkSchedule;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A dialog for editing or inspecting a work schedule.
 */

public class WorkScheduleEditDialog extends ExtJDialog implements ActionListener {
    /**
     * Shared by every dialog instance; the button captions and titles below are looked up in it.
     */
    public static ResourceBundle resourceBundle =
            ExtResourceBundle.getBundle("framework.WorkScheduleEditDialog");

    /**
     * The editing panel.
     */
    public WorkScheduleEditPanel editPanel;

    public JPanel buttonPanel = new JPanel();
    public ExtJButton okButton = new ExtJButton(resourceBundle, "OK");
    public ExtJButton cancelButton = new ExtJButton(resourceBundle, "Cancel");
    public ExtJButton helpButton = new ExtJButton(resourceBundle, "Help");
    public BorderLayout borderLayout = new BorderLayout();
    public GridLayout buttonLayout = new GridLayout();
    public JPanel contentPanel = new JPanel();

    /**
     * Flag used to indicate whether dialog was confirmed or cancelled.
     */
    public boolean confirmed = false;
    private ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();

    /**
     * Creates the dialog for a plain work schedule; in read-only mode only Close and Help stay
     * visible.
     */
    public WorkScheduleEditDialog(Sandbox sandbox, WorkSchedule schedule,
                                  boolean readOnly) {
        // The title set here is later overwritten in read-only mode and always gets the
        // last-modified suffix appended.
        super(Client.getMainFrame(), resourceBundle, "Edit_Calendar", true, true);

        // Build the editing panel.
        this.editPanel = new WorkScheduleEditPanel(sandbox, schedule);

        // Must run before the read-only block, because buildLayout makes OK the default button and
        // that block switches the default to Close.
        buildLayout();

        if (readOnly) {
            setTitle(resourceBundle.getString("Inspect_Calendar"));
            okButton.setVisible(false);
            cancelButton.setBundleText(resourceBundle, "Close");

            // Make the editing panel read-only.
            editPanel.nameField.setEditable(false);
            editPanel.setEditable(false);

            // Replaces the OK default set in buildLayout, since OK is hidden in read-only mode.
            getRootPane().setDefaultButton(cancelButton);
        }

        // Add in listeners to the buttons.
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);

        // Runs last so the suffix is appended to the final title, whether edit or inspect.
        setLastModified(schedule);
    }


    /**
     * Creates the dialog for a merged work schedule.
     * @param sandbox        the sandbox the schedule belongs to.
     * @param schedule        the merged schedule to edit.
     * @param readOnly        flag indicating whether the dialog should be
     *                        operated in read-only mode (read-only inspection of the
     *                        WorkSchedule).
     */
    public WorkScheduleEditDialog(Sandbox sandbox,
                                  MergeWorkSchedule schedule,
                                  boolean readOnly) {
        // Immediately construct the dialog.
        super(Client.getMainFrame(), resourceBundle.getString("Edit_Calendar"), true);

        // Build the editing panel.
        this.editPanel = new WorkScheduleEditPanel(sandbox, schedule, true, true);

        // Build the dialog itself.
        buildLayout();

        // Same read-only handling as the other constructor; keep the two in step.
        if (readOnly) {
            setTitle(resourceBundle.getString("Inspect_Calendar"));
            okButton.setVisible(false);
            cancelButton.setBundleText(resourceBundle, "Close");

            // Make the editing panel read-only.
            editPanel.nameField.setEditable(false);
            editPanel.setEditable(false);

            getRootPane().setDefaultButton(cancelButton);
        }

        // Add in listeners to the buttons.
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);

        // The title shows the modification time of the merged schedule, not of the merge wrapper.
        setLastModified(schedule.getMergedSchedule());
    }


    /**
     * Appends a last-modified suffix to the current title, so calling it twice appends it twice.
     */
    public void setLastModified(WorkSchedule wks) {
        // set modified time
        java.text.DateFormat di = ExtSimpleDateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.FULL);
        String time_str = "";
        java.util.Date time = new java.util.Date(wks.getModifiedTime());
        // A time at or before the epoch counts as never modified, and the suffix is then formatted
        // with an empty string.
        if (time.after(new java.util.Date(0))) time_str = di.format(time);
        setTitle(getTitle() + java.text.MessageFormat.format(resourceBundle.getString("_Last_Modified_0_"), time_str));
    }

    public void buildLayout() {

        setName("dlgWorkScheduleEdit");
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        contentPanel.setBorder(new EmptyBorder(6, 6, 6, 6)); // just make some space

        buttonLayout.setHgap(12);    // 12 pixels between the buttons
        buttonPanel.setLayout(buttonLayout);

        // Add the buttons.
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);

        // Pack a GUI
        contentPanel.setLayout(gridBagLayout);
        contentPanel.add(
                editPanel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                        , GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
        contentPanel.add(
                buttonPanel,
                new GridBagConstraints(
                        0, 1, 1, 1, 1.0, 0.0
                        , GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(6, 6, 6, 0), 0, 0));

        // Set the OK button as the default.
        getRootPane().setDefaultButton(okButton);

        // Initial size comes from Util.getDialogSize with the arguments 75 and 27.
        setSize(Util.getDialogSize(75, 27));

    }

    /**
     * Implements ActionListener to handle button clicks.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        // OK closes the dialog only when saveChanges succeeds; otherwise the dialog stays open and
        // confirmed stays false.
        if (ae.getSource() == okButton) {
            // If confirmation succeeds, set the results and go away.
            if (editPanel.saveChanges()) {
                confirmed = true;
                dispose();
            }
        } else if (ae.getSource() == cancelButton) {
            dispose();
        } else if (ae.getSource() == helpButton) {
            openHelp("dlgEditCalendar");
        }
    }

    /**
     * Determines whether the dialog was confirmed.
     */
    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Determine whether the schedule has actually changed from that passed in.
     */
    public boolean isScheduleChanged() {
        // A cancelled or closed dialog never reports a change, whatever was edited in the panel.
        if (confirmed)
            return editPanel.isScheduleChanged();

        return false;
    }
}
