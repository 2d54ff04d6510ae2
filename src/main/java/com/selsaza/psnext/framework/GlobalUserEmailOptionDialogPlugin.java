/*
 * Builds the email page of the user options dialog: three address rows, each with a use checkbox
 * and a text field, and four batch notification rows, two of which also carry a work-days field.
 * The constructor snapshots the option object's addresses and encoded settings, replaces its
 * addresses with the client's current ones, then builds the panels from those options. isAvailable
 * validates the entries and writes them into the options, stopping at the first bad one. reset
 * copies every control back into the options and the client singleton, then sets the options'
 * dirty flag by comparing against the snapshot. Each batch row is linked to its
 * BatchEmailSelection, which keeps references to its checkbox and text field so the later methods
 * can read them back.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.help.HelpContainer;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * The panel is its own dialog page (asComponent returns this) and reports a fixed help key.
 */
public class GlobalUserEmailOptionDialogPlugin extends JPanel implements UserOptionsDialogPlugin, HelpContainer {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.GlobalUserEmailOptionDialogPlugin");
    private GlobalUserEmailOptions options;
    public EmailSetupObject emailSetup;
    public EmailSetupObject defaultEmailSetup = EmailSetupObject.getEmailSetupObjectDefault(Util.getSession());
    private ExtJCheckBox useEmail1Check = new ExtJCheckBox();
    private ExtJCheckBox useEmail2Check = new ExtJCheckBox();
    private ExtJCheckBox useEmail3Check = new ExtJCheckBox();
    private ExtJTextField email1Field = new ExtJTextField();
    private ExtJTextField email2Field = new ExtJTextField();
    private ExtJTextField email3Field = new ExtJTextField();
    private ExtGridBagLayout layout = new ExtGridBagLayout();
    private Border border;
    private ExtJTitledPanel batchPanel = new ExtJTitledPanel();
    private ExtJTitledPanel emailPanel = new ExtJTitledPanel();
    private ExtGridBagLayout emailPanelLayout = new ExtGridBagLayout();
    /**
     * Both arrays are indexed by batch selection position 0 to 3; a null entry in workDaysLabels
     * marks a row with no work-days field, which here is rows 1 and 3.
     */
    public static final BundleString[] dueOverdueLabels = { new BundleString(resourceBundle, "Scheduled_task_completion_control"), new BundleString(resourceBundle, "Scheduled_task_completion_overdue_control"), new BundleString(resourceBundle, "Status_update_due_within_control"), new BundleString(resourceBundle, "Status_update_is_overdue_control") };
    public static final BundleString[] workDaysLabels = { new BundleString(resourceBundle, "work_days"), null, new BundleString(resourceBundle, "work_days"), null };

    /**
     * Snapshot taken in the constructor before the client's addresses overwrite the options; reset
     * compares the final values against it to decide the dirty flag.
     */
    public String savedEmail1;
    public String savedEmail2;
    public String savedEmail3;
    public String savedSettings;

    public GlobalUserEmailOptionDialogPlugin(GlobalUserEmailOptions options) {
        this.options = options;

        savedEmail1 = this.options.getEmail1();
        savedEmail2 = this.options.getEmail2();
        savedEmail3 = this.options.getEmail3();
        // encode covers the three use flags and every batch selection, so a later change to any of
        // them makes the encoded string differ from this snapshot.
        savedSettings = this.options.encode();
        // From here on the option object holds the addresses the client currently has, so the
        // fields start from those rather than from the stored values.
        this.options.setEmail1(Client.getInstance().getEmailAddress1());
        this.options.setEmail2(Client.getInstance().getEmailAddress2());
        this.options.setEmail3(Client.getInstance().getEmailAddress3());

        // A layout failure is reported and not rethrown, so the panel can still be shown, possibly
        // partly built.
        try {
            buildLayout();
        } catch (Throwable t) {
            ErrorProcessing.report(t);
        }
    }

    public void buildLayout() throws Exception {
        setName("panelGlobalUserEmailOptionsPlugin");
        setLayout(layout);
        setBorder(border);
        // The result is not checked; loadSetup reports its own failures and layout goes on.
        loadSetup(false);

        //  Build Batch panel
        batchPanel.setLayout(new ExtGridBagLayout());
        batchPanel.setTitleFromBundle(resourceBundle, "Batch_email_messages");
        int rowCount = 0;
        // Needs at least four batch selections in the options: getBatchSelection returns null past
        // the end of the vector, and b is used without a check.
        for (int i = 0; i < 4; i++) {
            BatchEmailSelection b = options.getBatchSelection(i);

            //Panel for label and (optional) text field
            JPanel fieldPanel = new JPanel();
            fieldPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 6, 4));

            //Build and add the checkbox
            ExtJCheckBox check = new ExtJCheckBox();
            // Storing the checkbox on the selection is what lets isAvailable and reset read each
            // row's state back by index.
            b.notifyCheckBox = check;
            check.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onCheckAction(e);
                } //end actionPerformed
            });
            fieldPanel.add(check);
            //Set name and text, select checkbox
            BundleString s = dueOverdueLabels[i];
            // The index makes each component name unique, for example chkDueOverdue2 and
            // tfWorkDays2.
            check.setName("chkDueOverdue" + Integer.toString(i));
            check.setBundleString(s);
            check.setSelected(b.isEnabled());
            //Identifying action command
            check.setActionCommand(Integer.toString(i));

            //Add optional text field, for entry of work days before/after due date
            if (workDaysLabels[i] != null) {
                ExtJTextField textField = new ExtJTextField();
                textField.setName("tfWorkDays" + Integer.toString(i));
                textField.setColumns(3);
                b.emailTextField = textField;
                // The selection's mode is shown as the number of work days; the default selections
                // use 2 for these rows.
                textField.setText(Integer.toString(b.getMode()));
                fieldPanel.add(textField);

                //"work days" label
                ExtJLabel l = new ExtJLabel();
                l.setBundleString(workDaysLabels[i]);
                fieldPanel.add(l);
            } //end if there's a text field

            // Each selection takes its own grid row, 0 to 3, spanning two columns and stretching
            // horizontally.
            batchPanel.add(fieldPanel,
                new GridBagConstraints(0, rowCount, 2, 1, 1.0, 0.0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 6), 0, 0));
            // After the loop rowCount is 4, so the filler label below takes row 4; its gridwidth 0
            // (REMAINDER) and weighty 1.0 absorb the leftover height and keep the rows packed at
            // the top.
            rowCount++;
        } //end loop over batch selections

        //empty panel to maintain label actual sizes
        batchPanel.add(new JLabel(),
            new GridBagConstraints(0, rowCount, 0, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 6), 0, 0));

        //  Build Email panel
        int rowN = 0;
        emailPanel.setLayout(emailPanelLayout);
        emailPanel.setTitleFromBundle(resourceBundle, "My_email_addresses_selected");

        //  Email Address 1
        rowN = 0;
        useEmail1Check.setName("chkUseEmail1");
        useEmail2Check.setName("chkUseEmail2");
        useEmail3Check.setName("chkUseEmail3");

        String s = options.getEmail1();
        boolean selected = false;
        // The checkbox is ticked only when an address exists and its use flag is set; a null or
        // empty address shows unticked even if useEmail1 is true.
        if ((s != null) && (!(s.length() == 0))) {
            selected = options.isUseEmail1();
        }
        useEmail1Check.setSelected(
            selected);
        useEmail1Check.setTextFromBundle(resourceBundle,
            "My_email_address_1");
        email1Field.setText(s);
        // The address stays editable only when both the user and the role permission allow it;
        // either one denying disables the field.
        if (!Util.getSession().getUserPermissions().editEmail1.isAllowed() || !Util.getSession().getRolePermissions().editEmail1.isAllowed()) {
            email1Field.setEnabled(false);
        }
        emailPanel.add(useEmail1Check,
            new GridBagConstraints(0, rowN, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.VERTICAL,
                new Insets(6, 6, 6, 0), 0, 0));
        // gridwidth 0 (REMAINDER) makes the field fill the rest of the row, and weightx 1.0 lets
        // it take all extra width.
        emailPanel.add(email1Field,
            new GridBagConstraints(1, rowN, 0, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 6), 0, 0));

        //      Email Address 2
        rowN++;
        s = options.getEmail2();
        selected = false;
        if ((s != null) && (!(s.length() == 0))) {
            selected = options.isUseEmail2();
        } //end set selected
        useEmail2Check.setSelected(selected);
        useEmail2Check.setTextFromBundle(resourceBundle,
            "My_email_address_2");
        email2Field.setText(s);
        if (!Util.getSession().getUserPermissions().editEmail2.isAllowed() || !Util.getSession().getRolePermissions().editEmail2.isAllowed()) {
            email2Field.setEnabled(false);
        }
        emailPanel.add(useEmail2Check,
            new GridBagConstraints(0, rowN, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.VERTICAL,
                new Insets(0, 6, 6, 0), 0, 0));
        emailPanel.add(email2Field,
            new GridBagConstraints(1, rowN, 0, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 6, 6, 6), 0, 0));

        //      Email Address 3
        rowN++;
        //fall back to the client's third address when none is stored
        s = options.getEmail3();
        if ((s == null) || (s.length() == 0)) {
            s = Client.getInstance().getEmailAddress3();
        }
        selected = false;
        if ((s != null) && (!(s.length() == 0))) {
            selected = options.isUseEmail3();
        } //end set selected
        useEmail3Check.setSelected(selected);
        useEmail3Check.setTextFromBundle(resourceBundle,
            "My_email_address_3");
        email3Field.setText(s);
        if (!Util.getSession().getUserPermissions().editEmail3.isAllowed() || !Util.getSession().getRolePermissions().editEmail3.isAllowed()) {
            email3Field.setEnabled(false);
        }
        emailPanel.add(useEmail3Check,
            new GridBagConstraints(0, rowN, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.VERTICAL,
                new Insets(0, 6, 6, 0), 0, 0));
        emailPanel.add(email3Field,
            new GridBagConstraints(1, rowN, 0, 1, 1.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 6, 6, 6), 0, 0));
        // rowN is now 3, so the filler label below sits under the third address row.
        rowN++;
        //   empty panel to maintain label actual sizes
        emailPanel.add(new JLabel(),
            new GridBagConstraints(0, rowN, 0, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 6), 0, 0));

        //  Add Email and Batch panels to this panel
        add(emailPanel,
            new GridBagConstraints(0, 1, 1, 1, 1.0, 0.5,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH,
                new Insets(0, 6, 0, 6), 0, 0));
        // Both panels get weighty 0.5, so extra height is split evenly between the address and
        // batch sections.
        add(batchPanel,
            new GridBagConstraints(0, 2, 1, 1, 1.0, 0.5,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH,
                new Insets(0, 6, 0, 6), 0, 0));
    }

    /**
     * Called when a batch selection checkbox is checked or unchecked.
     * Currently takes no action; the work-day text fields stay enabled.
     */
    public void onCheckAction(ActionEvent e) {
        if (e.getSource() instanceof JCheckBox) {
        } //end if the ActionEvent source is a JCheckbox
    }

    /**
     * Loads the email setup into emailSetup. The argument is not used.
     */
    public boolean loadSetup(boolean reload) {
        boolean result = false;
        try {
            // The setup object is created on the first call and reused afterwards, so later calls
            // load into the same instance.
            if (emailSetup == null) {
                emailSetup = new EmailSetupObject();
            }
            result = EmailSetupObject.loadEmailSetup(emailSetup, false);
        } catch (Throwable t) {

            // Report error
            ErrorProcessing.reportWithContext(t, "Error in EmailPanel.loadEmailSetup():");
            // Any Throwable, errors included, is reported and turned into false; nothing reaches
            // the caller.
            result = false;
        } //end try/catch

        return result;
    } //end loadSetup

    @Override
    public void attachDialog(UserOptionsMasterDialog dialog) {
    }

    @Override
    public boolean isAvailable() {
        //valid email addresses
        String s = email1Field.getText();
        // A null or empty address passes; only a non-empty one is checked. Each address is stored
        // in options before the next is checked, so if the second fails the first is already
        // written.
        if ((s != null) && (s.length() > 0) && (Util.isValidEmail(s) == false)) {
            MessageDialog.showMessage(resourceBundle, "Invalid_email_address",
                JOptionPane.ERROR_MESSAGE);
            email1Field.requestFocus();
            return false;
        }
        options.setEmail1(s);
        s = email2Field.getText();
        if ((s != null) && (s.length() > 0) && (Util.isValidEmail(s) == false)) {
            MessageDialog.showMessage(resourceBundle, "Invalid_email_address",
                JOptionPane.ERROR_MESSAGE);
            email2Field.requestFocus();
            return false;
        }
        options.setEmail2(s);
        s = email3Field.getText();
        if ((s != null) && (s.length() > 0) && (Util.isValidEmail(s) == false)) {
            MessageDialog.showMessage(resourceBundle, "Invalid_email_address",
                JOptionPane.ERROR_MESSAGE);
            email3Field.requestFocus();
            return false;
        }
        options.setEmail3(s);

        //valid number of selected days for each 'batch' type
        for (int i = 0; i < 4; i++) {
            BatchEmailSelection b = options.getBatchSelection(i);
            //get whether this checkbox is checked
            b.setEnabled(b.notifyCheckBox.isSelected());
            //get the work days (if this value is entered for this criteria)
            if (b.emailTextField != null) {
                String workDays = b.emailTextField.getText();
                int num = -1;
                try {
                    // Text "3" stores mode 3 and "0" is accepted; "abc" leaves num at -1, and "-2"
                    // parses below zero, so both show the error and focus that field.
                    num = Integer.parseInt(workDays);
                } catch (NumberFormatException ne) {
                }
                if (num > -1) {
                    b.setMode(num);
                } else {
                    //invalid day entry
                    MessageDialog.showMessage(resourceBundle, "Invalid_day_input_n",
                        JOptionPane.ERROR_MESSAGE);
                    b.emailTextField.requestFocus();
                    return false;
                }
            } //end if there's a text field for this selection in UI
        } //end loop over selections
        // Reached only when all three addresses and every work-days field are valid.
        return true;
    }

    @Override
    public void reset() {
        // Unlike isAvailable, reset also copies the use checkboxes and does no validation; the
        // client singleton then gets the same addresses the options now hold.
        options.setUseEmail1(useEmail1Check.isSelected());
        options.setUseEmail2(useEmail2Check.isSelected());
        options.setUseEmail3(useEmail3Check.isSelected());
        options.setEmail1(email1Field.getText());
        options.setEmail2(email2Field.getText());
        options.setEmail3(email3Field.getText());
        Client.getInstance().setEmailAddress1(options.getEmail1());
        Client.getInstance().setEmailAddress2(options.getEmail2());
        Client.getInstance().setEmailAddress3(options.getEmail3());

        for (int i = 0; i < 4; i++) {
            BatchEmailSelection b = options.getBatchSelection(i);
            b.setEnabled(b.notifyCheckBox.isSelected());
            //get the work days (if this value is entered for this criteria)
            if (b.emailTextField != null) {
                String workDays = b.emailTextField.getText();
                int num = -1;
                try {
                    num = Integer.parseInt(workDays);
                    // setMode runs only after a successful parse; text that does not parse leaves
                    // the previous mode unchanged, with no message.
                    b.setMode(num);
                } catch (NumberFormatException ne) {
                }
            }
        }
        // The options are marked dirty if they were already dirty, or if any address or the
        // encoded settings differ from what the constructor captured; a null captured address
        // is compared safely.
        boolean modified =
            options.isDirty() ||
                !(Objects.equals(savedEmail1, options.getEmail1()) &&
                    Objects.equals(savedEmail2, options.getEmail2()) &&
                    Objects.equals(savedEmail3, options.getEmail3()) &&
                    savedSettings.equals(options.encode()));
        // If the user only unticks the second address, encode changes from a string starting 111
        // to one starting 101, so modified is true; once dirty is true, a later reset keeps it
        // true.
        options.setDirty(modified);

    }

    @Override
    public Component asComponent() {
        return this;
    }

    @Override
    public String getHelpKey(UserOptionsTreeNode node) {
        // The same help key is returned whatever node is passed.
        return "dlgOptions.cmpGlobal.Email";
    }

    @Override
    public void onOptionChanged(UserOptionItem newOption) {
    }
}
