/*
 * Edits one custom email definition in a modal dialog, either a batch email or a trigger-driven
 * one, always on a working CustomEmail copy so the caller's object is left alone. The constructor
 * builds that copy, then buildContents creates the inner CustomEmailPanel, whose init lays out the
 * controls once and fills the filter combos from the copy's current state. The panel reads the
 * enclosing dialog's email, batch and readOnly fields directly, so these must be assigned before
 * buildContents runs. Pressing OK runs validateInput, which writes type, name, filters, trigger
 * bits and the active flag into the copy and, on success, sets confirmed and disposes the dialog.
 * Callers then read getFieldData, getEmail and isDetailsChanged.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.AdHocFilterComboBox;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.CustomEmail;
import com.selsaza.psnext.framework.EmailItem;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FocusOwnerProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

import unnamed.TriggerRegistry;

/**
 * Dialog for E-mail Setup.
 */
public class CustomEmailDlg extends ExtJDialog {

    /**
     * Shared by the dialog and its inner panel for titles, labels and message keys.
     */
    public static ResourceBundle resources = ExtResourceBundle
            .forBaseName("setup.CustomEmailDlg");

    /**
     * Starts false and becomes true only when OK passes validateInput, or on the early return in
     * buildContents; getFieldData reports it.
     */
    public boolean confirmed;

    private ExtJToolBar toolBar = new ExtJToolBar();

    /**
     * Passed to the panel, which uses it for type descriptors, filter editing and checking new
     * filters.
     */
    private Sandbox sandbox;

    /**
     * Searched by EmailSetupObject for a duplicate name when the user presses OK.
     */
    private Vector existingEmails;

    /**
     * Handed unchanged to the duplicate-name checks together with the list above.
     */
    private int entityId;

    /**
     * Working copy that every control edits; it is returned by getEmail whether or not the dialog
     * was confirmed.
     */
    private CustomEmail email;

    private boolean readOnly;

    private boolean batch;

    /**
     * Set only by the panel after the email details sub-dialog is accepted; nothing here resets
     * it.
     */
    private boolean detailsChanged = false;

    /**
     * The dialog is modal to the main frame, and the fields are assigned before buildContents
     * because the panel reads email, batch and readOnly while it builds.
     */
    public CustomEmailDlg(Sandbox sb, Vector existingEmails, boolean batch,
            int entityId, CustomEmail oldEmail, boolean readOnly) {
        super(Client.getMainFrame(), true);
        setName("dlgCustomEmail");
        this.readOnly = readOnly;
        sandbox = sb;
        this.existingEmails = existingEmails;
        this.entityId = entityId;
        this.batch = batch;

        // Work on a copy of the old email if one exists, so that the original
        // stays untouched when the dialog is cancelled.

        if (oldEmail != null) {
            // The copy counts as fully initialized only if a name is present.
            boolean hasName = false;
            // An empty string counts the same as null, so only a name of at least one character
            // marks the copy as initialized.
            if (oldEmail.getName() != null && oldEmail.getName().length() > 0) {
                hasName = true;
            }
            email = new CustomEmail(oldEmail, hasName);
        }
        else if (batch)
        {
            // A fresh email is built with 1 as its first argument on both paths; only the batch
            // path also passes true.
            email = new CustomEmail(1, true);
        }
        else {
            email = new CustomEmail(1);
        }

        confirmed = false;

        // The bundle key is the prefix plus this base, so a batch dialog looks up "Batch_Title"
        // and a triggered one "Triggered_Title".
        String title = "Title";
        if (batch) {
            setBundleTitle(resources, "Batch_" + title);
        }
        else {
            setBundleTitle(resources, "Triggered_" + title);
        }

        // A build failure is reported quietly and the dialog is still sized and shown, possibly
        // with only part of its contents.
        try {
            buildContents();
            pack();
        }
        catch (Exception x) {
            ErrorProcessing.reportQuietlyWithContext(x,
                    "Initialization error in CustomDialog. ");
        }
        // Reasonable space for editing
        this.setSize(400, 500);
    }

    /**
     * Non-static inner panel holding every editing control; it works on the enclosing dialog's
     * email directly rather than on a copy of its own.
     */
    public class CustomEmailPanel extends JPanel {

        private ExtJLabel typeLabel = new ExtJLabel();

        private PopupMenuComboBox typeCombo = new PopupMenuComboBox();

        /**
         * Kept in a field so onTypeChanged can detach it while it restores the previous selection.
         */
        private ItemListener typeListener;

        private ExtJLabel nameLabel = new ExtJLabel();

        private PopupMenuTextField nameField = new PopupMenuTextField();

        private ExtJTitledPanel triggerPanel = new ExtJTitledPanel();

        private ExtGridBagLayout triggerLayout = new ExtGridBagLayout();

        private ExtJLabel filterLabel = new ExtJLabel();

        private AdHocFilterComboBox filterCombo = new AdHocFilterComboBox();

        private ExtJButton filterButton = new ExtJButton();

        private ExtJLabel loopFilterLabel = new ExtJLabel();

        private AdHocFilterComboBox loopFilterCombo = new AdHocFilterComboBox();

        private ExtJButton loopFilterButton = new ExtJButton();

        /**
         * One entry per trigger checkbox, filled once in buildControls and read by validateInput,
         * onTypeChanged and updateState.
         */
        private LinkedNodeList<CheckBoxListEntry> triggerEntries = new LinkedNodeList<>();

        private JLabel spacerLabel = new JLabel();

        private ExtJButton emailDetailsButton = new ExtJButton();

        private ExtJCheckBox enabledBox = new ExtJCheckBox();

        /**
         * Shadows the enclosing dialog's sandbox field; init assigns it from the constructor
         * argument.
         */
        public Sandbox sandbox;

        /**
         * True once the layout has been built; until then the controls are
         * neither built again nor updated.
         */
        private boolean built = false;

        /**
         * All setup happens in init.
         */
        public CustomEmailPanel(Sandbox sandbox) {
            init(sandbox);
        }

        /**
         * Controls are built first because the combos must exist before they are populated. JPanel
         * has no pack method, so pack here resolves to the enclosing dialog's.
         */
        public void init(Sandbox sandbox) {
            this.sandbox = sandbox;

            try {
                buildControls();
                pack();

                // The current filter field is preselected, with choices taken from the descriptor
                // of the email's effective type.
                filterCombo.populateCombo(sandbox, email.getFilterField(),
                        sandbox.getTypeDescriptor(email
                                .getEffectiveType()),
                        true);
                loopFilterLabel.setEnabled(!isReadOnly());
                // The loop filter combo is filled only for special types; for other types it stays
                // empty and updateState hides its row.
                if (email.isSpecialType()) {
                    loopFilterCombo.populateCombo(sandbox, email.getFirstFilter(),
                            sandbox.getTypeDescriptor(email.getSpecialIndex()),
                            true);
                }
                loopFilterCombo.setEnabled(!isReadOnly());
                nameField.setText(email.getName());
                enabledBox.setSelected(email.isActive());
            }
            catch (Exception x) {
                ErrorProcessing.reportWithContext(x, "Cannot initialize Custom Email Dialog");
                x.printStackTrace();
            }
        }

        /**
         * Checks all the info in the dialog for self-consistency.
         * Returning false if anything seems amiss.
         * If everything checks out, then valid fields are set,
         * and returns true.
         */
        public boolean validateInput() {
            // extract the new index by reverse lookup
            String selStr = (String) typeCombo.getSelectedItem();
            // Reverse lookup of the combo text in typeNames: if the text equals typeNames[6], the
            // type becomes 6. If no name matches, the type is left as it was.
            for (int i = 0; i < FieldListProvider.typeNames.length; ++i) {
                if (selStr.equals(FieldListProvider.typeNames[i])) {
                    email.setType(i);
                    break;
                }
            }

            // validate name.
            String name = nameField.getText().trim();
            // The name is trimmed first, so a name of only spaces such as "   " becomes "" and is
            // rejected.
            if (name.length() < 1) {
                MessageDialog.showMessage(resources, "Name_must_not_be_blank_n", 0);
                nameField.requestFocus();
                return false;
            }

            // Batch and triggered emails use different duplicate checks, but both search the
            // existing emails for this name and entity id.
            boolean exists = false;
            if (isBatch()) {
                exists = EmailSetupObject.batchEmailExists(getExistingEmails(),
                        name, getEntityId());
            }
            else {
                exists = EmailSetupObject.customEmailExists(
                        getExistingEmails(), name,
                        getEntityId());
            }

            if (exists) {
                MessageDialog.showMessage(resources, "Name_already_exists_n",
                        0);
                nameField.requestFocus();
                return false;
            }
            // Each check writes to the copy as it passes, so a false return later on can leave the
            // type and name already updated.
            email.setName(name);

            // Only a FilterField selection is stored as the filter; any other selection clears it.
            Object selection = filterCombo.getSelectedItem();
            if (selection instanceof FilterField) {
                FilterField filterField = (FilterField) selection;

                // A new filter has to be checked against the sandbox.
                if (filterField.getFieldId() < 0 &&
                        !filterField.isValidIn(sandbox)) {
                    // Returning here skips setField, so the copy keeps the filter it had before.
                    MessageDialog.showMessageDialog(this,
                            CustomEmailDlg.resources,
                            "Filter_is_not_valid");

                    return false;
                }

                email.setField((FilterField) selection);
            }
            else {
                email.setField((Field) null);
            }

            // The loop filter is read only for special types, matching the visibility rule in
            // updateState.
            if (email.isSpecialType()) {
                selection = loopFilterCombo.getSelectedItem();
                if (selection instanceof FilterField) {
                    FilterField filterField = (FilterField) selection;

                    // A new filter has to be checked against the sandbox.
                    if (filterField.getFieldId() < 0 &&
                            !filterField.isValidIn(sandbox)) {
                        MessageDialog.showMessageDialog(this,
                                CustomEmailDlg.resources,
                                "Loop_Filter_is_not_valid");

                        return false;
                    }

                    email.addFilter((FilterField) selection);
                }
                else {
                    email.addFilter((Field) null);
                }
            }

            if (!isBatch()) {
                // Each bit is set from checked AND visible. A box checked under an earlier type is
                // hidden now and so clears its trigger's bit, e.g. a trigger whose fieldIndex is 3
                // while the type is 5.
                for (CheckBoxListEntry entry : triggerEntries) {
                    email.getRecipientBits().set(entry.trigger.triggerId,
                            entry.checkBox.isSelected() && entry.checkBox.isVisible());
                }

                // At least one trigger has to be selected.

                if (!email.hasRecipients()) {
                    MessageDialog.showMessageDialog(this,
                            CustomEmailDlg.resources, "No_trigger_specified");
                    return false;
                }
            }

            // For all emails, we need to check that there is some body text.

            if (!email.hasBodyText()) {
                // Body text comes only from the email details sub-dialog, so for every email kind
                // it must have been filled in there first.
                MessageDialog.showMessageDialog(this,
                        CustomEmailDlg.resources, "No_email_details");
                return false;
            }

            // The active flag is written last and only when every check above has passed.
            email.setActive(enabledBox.isSelected());
            return true;
        }

        /**
         * Delegates to the enclosing dialog so both always agree on read-only status.
         */
        public boolean isReadOnly() {
            return CustomEmailDlg.this.isReadOnly();
        }

        /**
         * Component names are set on every call, but the layout itself is built only once, guarded
         * by built.
         */
        private void buildControls() throws Exception {
            typeCombo.setName("cbType");
            nameField.setName("tfName");
            filterCombo.setName("cbProjFilter");
            filterButton.setName("bProjFilterDotDotDot");
            emailDetailsButton.setName("bEmailDetails");
            enabledBox.setName("chkEnabled");

            if (!built) {
                GridBagConstraints c;
                setLayout(new ExtGridBagLayout());

                // Next free row in the panel's grid; the trigger checkboxes use their own row
                // counter inside triggerPanel.
                int rowY = 0;
                {
                    typeLabel.setEnabled(!isReadOnly());
                    typeLabel.setBundleText(resources, "Type_");
                    typeLabel.setLabelFor(typeCombo);

                    // Read-only mode shows only the current type name, in a disabled combo.
                    if (isReadOnly()) {
                        typeCombo
                                .addItem(FieldListProvider.typeNames[email.getType()]);
                        typeCombo.setSelectedIndex(0);
                        typeCombo.setEnabled(false);
                    }
                    else {
                        // The model is cast to DefaultComboBoxModel so entries can be appended
                        // directly.
                        DefaultComboBoxModel twk = (DefaultComboBoxModel) typeCombo
                                .getModel();
                        // Batch emails offer four fixed entries from typeNames, at indexes 26, 27,
                        // 1 and 6, in that order.
                        if (isBatch()) {
                            twk.addElement(FieldListProvider.typeNames[26]);
                            twk.addElement(FieldListProvider.typeNames[27]);
                            twk.addElement(FieldListProvider.typeNames[1]);
                            twk.addElement(FieldListProvider.typeNames[6]);
                        }
                        else {
                            // Triggered emails offer the trigger names returned by the registry.
                            ArrayList triggers = TriggerRegistry
                                    .getEmailTriggerNames();
                            for (int i = 0; i < triggers.size(); ++i) {
                                twk.addElement(triggers.get(i));
                            }
                        }
                        typeCombo.setEnabled(true);
                        // The selection is made before the listener is attached, so setting the
                        // initial value does not call onTypeChanged.
                        typeCombo.setSelectedItem(FieldListProvider.typeNames[email.getType()]);
                        typeListener = new ItemListener() {
                            @Override
                            public void itemStateChanged(ItemEvent e) {
                                onTypeChanged(e);
                            }
                        };
                        typeCombo.addItemListener(typeListener);
                    }
                    // Label in column 0, and the control spanning columns 1 to 3 for this row and
                    // the name row.
                    c = new GridBagConstraints(0, rowY, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0,
                            0);
                    add(typeLabel, c);
                    c = new GridBagConstraints(1, rowY, 3, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0,
                                    6), 0,
                            0);
                    add(typeCombo, c);

                    rowY++;

                    nameLabel.setEnabled(!isReadOnly());
                    nameLabel.setBundleText(resources, "Name_");
                    nameLabel.setLabelFor(nameField);
                    nameField.setColumns(15);
                    c = new GridBagConstraints(0, rowY, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0,
                            0);
                    add(nameLabel, c);
                    c = new GridBagConstraints(1, rowY, 3, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0,
                                    6), 0,
                            0);
                    add(nameField, c);
                    rowY++;
                }

                // The trigger panel exists only for triggered emails; in batch mode triggerEntries
                // stays empty.
                if (!isBatch()) {
                    triggerPanel.setTitleFromBundle(resources,
                            "Trigger(s)_");
                    triggerPanel.setLayout(triggerLayout);
                    triggerPanel.setEnabled(!isReadOnly());

                    c = new GridBagConstraints(0, rowY, 4, 1, 1.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL, new Insets(6, 6, 3,
                                    6), 0,
                            0);
                    add(triggerPanel, c);

                    rowY++;

                    int row = 0;
                    for (final Iterator iter = TriggerRegistry
                            .triggerIterator(); iter
                            .hasNext();) {
                        TriggerRegistry.TriggerInfo tr = (TriggerRegistry.TriggerInfo) iter
                                .next();
                        // Only triggers that have a key and are async get a checkbox.
                        if (!(tr.key != null && tr.isAsyncTrigger())) {
                            continue;
                        }
                        ExtJCheckBox cbox = new ExtJCheckBox();
                        cbox.setName("chkTriggerID" + Integer.toString(tr.triggerId));
                        cbox.setEnabled(!isReadOnly());
                        // A box is visible only when its trigger belongs to the current type;
                        // onTypeChanged reapplies this rule.
                        cbox.setVisible(tr.fieldIndex == email
                                .getType());
                        // The initial check state is the recipient bit at the trigger's id.
                        cbox.setSelected(email.getRecipientBits().get(tr.triggerId));
                        cbox.setText(tr.key);
                        cbox.setIconTextGap(6);
                        c = new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                new Insets(0, 6, 0, 6), 0, 0);
                        triggerPanel.add(cbox, c);
                        triggerEntries.add(new CheckBoxListEntry(cbox, tr));
                        row++;
                    }

                    // A blank filler with weight 1.0 takes the spare space, keeping the checkboxes
                    // at the top of the panel.
                    c = new GridBagConstraints(0, row, 2, 1, 1.0, 1.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.BOTH, new Insets(0, 6, 0, 6), 0,
                            0);
                    triggerPanel.add(new JLabel(" "), c);
                }

                // The "_0_Filter_" key is formatted with the effective type's label, so the text
                // names the kind of item being filtered.
                filterLabel.setFormattedText(resources, "_0_Filter_",
                        new String[]{email
                                .getEffectiveTypeLabel()});
                filterLabel.setLabelFor(filterCombo);
                filterButton.setMargin(new Insets(2, 2, 2, 2));
                filterButton.setText("&..."); //$NON-NLS-1$
                filterButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        onFilterButtonClicked(e);
                    }
                });
                // Filter row: label in column 0, combo in column 1 taking the horizontal weight,
                // button in column 2.
                c = new GridBagConstraints(0, rowY, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0);
                add(filterLabel, c);
                c = new GridBagConstraints(1, rowY, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0),
                        0, 0);
                add(filterCombo, c);
                c = new GridBagConstraints(2, rowY, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0);
                add(filterButton, c);
                rowY++;

                // The loop filter row is always built; updateState shows it only for special
                // types.
                loopFilterLabel.setFormattedText(resources, "_0_Filter_",
                        new String[]{email
                                .getSpecialLabel()});

                loopFilterLabel.setLabelFor(loopFilterCombo);
                loopFilterButton.setMargin(new Insets(2, 2, 2, 2));
                loopFilterButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
                loopFilterButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        onLoopFilterButtonClicked(e);
                    }
                });
                c = new GridBagConstraints(0, rowY, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0);
                add(loopFilterLabel, c);
                c = new GridBagConstraints(1, rowY, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0),
                        0, 0);
                add(loopFilterCombo, c);
                c = new GridBagConstraints(2, rowY, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0);
                add(loopFilterButton, c);
                rowY++;

                emailDetailsButton.setEnabled(!isReadOnly());
                emailDetailsButton.setBundleText(resources, "Email_Details_");
                emailDetailsButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        onEmailDetailsClicked(e);
                    }
                });
                c = new GridBagConstraints(0, rowY, 2, 1, 0.0, 0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0);
                add(emailDetailsButton, c);
                rowY++;


                enabledBox.setEnabled(!isReadOnly());
                enabledBox.setTextFromBundle(resources, "Enabled");
                c = new GridBagConstraints(0, rowY, 2, 1, 0.0, 0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0);
                add(enabledBox, c);
                enabledBox.setSelected(email.isActive());
                rowY++;

                // A last filler spanning four columns takes the remaining weight, so the rows stay
                // packed at the top.
                c = new GridBagConstraints(0, rowY, 4, 1, 1.0, 1.0,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH,
                        new Insets(0, 6, 0, 6), 0, 0);
                add(new JLabel(" "), c);

                // Set before updateState, because updateState does nothing until built is true.
                built = true;
                updateState();
            }
        }

        /**
         * Used only for triggered emails; the help button picks its own page in batch mode.
         */
        public String getHelpDialogName() {
            return "dlgTriggeredEmailMessage";
        }

        /**
         * Opens the combo's filter editor for the effective type's descriptor, passing read-only
         * status through.
         */
        public void onFilterButtonClicked(ActionEvent e) {
            filterCombo.showFilterEditor(sandbox,
                    sandbox.getTypeDescriptor(email
                            .getEffectiveType()),
                    true, isReadOnly());
        }

        /**
         * Same as the filter editor, but built from the special index's descriptor.
         */
        public void onLoopFilterButtonClicked(ActionEvent e) {
            loopFilterCombo.showFilterEditor(sandbox, sandbox.getTypeDescriptor(email
                    .getSpecialIndex()), true, isReadOnly());
        }


        public void onEmailDetailsClicked(ActionEvent e) {

            // A result of 1 from getFieldData is taken as acceptance; only then is the item
            // replaced and detailsChanged set.
            EmailItemDialog dlg = new EmailItemDialog(email.getType(), email.getEmailItem(), isReadOnly());
            dlg.show();
            if (dlg.getFieldData() == 1) {
                email.setEmailItem(dlg.getItem());
                setDetailsChanged(true);
            }
            // The icon is cleared and set again after every visit, so it shows whether an item is
            // present now.
            emailDetailsButton.setIcon(null);
            if (email.getEmailItem() != null) {
                emailDetailsButton.setIcon(ImageUtil.loadIcon("email.gif"));
            }

        }

        public void onTypeChanged(ItemEvent e) {


            // A selection change fires both a DESELECTED and a SELECTED event; only the SELECTED
            // one is handled.
            if (e.getStateChange() != ItemEvent.SELECTED) {
                return;
            }

            // extract the new index by reverse lookup
            String selStr = (String) typeCombo.getSelectedItem();
            // Same reverse lookup as in validateInput, but here the loop index itself is kept as
            // the new type.
            int type = 0;
            for (type = 0; type < FieldListProvider.typeNames.length; ++type) {
                if (selStr.equals(FieldListProvider.typeNames[type])) {
                    break;
                }
            }

            // If the new type is the same as the old type, then ignore.
            if (type == email.getType()) {
                return;
            }

            // Ask for confirmation only if data would be lost by the change.
            boolean badEmail = false;

            // A change counts as losing data when a filter, a first loop filter or an email item
            // with body keys is present.
            if (email
                    .getFilterField() != null
                ||
                    email.getFirstFilter() != null
                ||
                    (email.getEmailItem() != null &&
                            email.getEmailItem().hasBodyKeys())
                    ) {
                badEmail = true;
            }

            if (badEmail) {
                // A return code of 0 is taken as consent; any other code restores the old type.
                int rc = MessageDialog.showConfirmDialog(
                        resources,
                        "Confirm_type_change",
                        "Confirm_type_change_title",
                        "dlgConfirmTypeChange");
                if (rc != 0) {
                    // Back out of the change.
                    typeCombo.removeItemListener(typeListener);
                    // The listener is off while the old type is selected again, so this
                    // programmatic change does not come back into onTypeChanged.
                    typeCombo.setSelectedItem(FieldListProvider.typeNames[email
                            .getType()]);
                    typeCombo.addItemListener(typeListener);
                    return;
                }
            }

            // Clear the fields that depend on the old type.

            email.setField((Field) null);
            // The filter and details item belong to the old type, so both are cleared before the
            // new type is set.
            email.setEmailItem((EmailItem) null);

            email.setType(type);

            // Set up filter.
            filterLabel.setFormattedText(resources, "_0_Filter_",
                    new String[]{email
                            .getEffectiveTypeLabel()});
            // The combo is filled again with no preselection, from the descriptor of the new
            // effective type.
            filterCombo.populateCombo(sandbox, null,
                    sandbox.getTypeDescriptor(email
                            .getEffectiveType()),
                    true);

            if (email.isSpecialType()) {
                loopFilterLabel.setFormattedText(resources, "_0_Filter_", new String[]{email
                        .getSpecialLabel()});
                loopFilterCombo.populateCombo(sandbox, null, sandbox.getTypeDescriptor(email
                        .getSpecialIndex()), true);
            }

            {
                // Check states are kept, but boxes of other types are hidden, and validateInput
                // then counts them as unchecked.
                for (CheckBoxListEntry entry : triggerEntries) {
                    entry.checkBox.setVisible(entry.trigger.fieldIndex == email.getType());
                }
            }
            // Refreshes enablement, loop-filter row visibility and the details icon for the new
            // type.
            updateState();
        }

        /**
         * Empty hook; buildContents calls it once with only the toolbar.
         */
        public void updateMenus(FocusOwnerProvider fp, ExtJToolBar tb, ExtJMenu mEdit, ExtJMenu mFormat, ExtJMenu mOptions) {
        }

        /**
         * Before the layout is built this only repaints; after that it recomputes every control's
         * enabled and visible state from read-only status, batch mode and type.
         */
        public void updateState() {
            if (built) {
                boolean enable = !isReadOnly();
                boolean readonly = false;

                if (enable && readonly) {
                    enable = false;
                }

                // Every control below starts from this single flag, which is false in read-only
                // mode.
                setEnabled(enable);

                typeLabel.setEnabled(enable);
                typeCombo.setEnabled(enable);

                {
                    nameLabel.setEnabled(enable);
                    nameField.setEnabled(enable);


                    triggerPanel.setEnabled(enable);
                    enabledBox.setEnabled(enable);

                    for (CheckBoxListEntry entry : triggerEntries) {
                        entry.checkBox.setEnabled(enable);
                    }
                }

                // Batch emails use the filter only for types 1 and 6.
                if (!isBatch() || email.getType() == 1 || email.getType() == 6) {
                    filterLabel.setEnabled(enable);
                    filterCombo.setEnabled(enable);
                    filterButton.setEnabled(enable);
                }
                else {
                    filterLabel.setEnabled(false);
                    filterCombo.setEnabled(false);
                    filterButton.setEnabled(false);
                }

                loopFilterLabel.setEnabled(enable);
                loopFilterCombo.setEnabled(enable);
                loopFilterButton.setEnabled(enable);

                // The loop filter row is shown only for special types, so a hidden combo is never
                // read by validateInput.
                if (email.isSpecialType()) {
                    loopFilterLabel.setVisible(true);
                    loopFilterCombo.setVisible(true);
                    loopFilterButton.setVisible(true);
                }
                else {
                    loopFilterLabel.setVisible(false);
                    loopFilterCombo.setVisible(false);
                    loopFilterButton.setVisible(false);
                }

                // The icon is cleared first so a removed item leaves no stale icon behind.
                emailDetailsButton.setIcon(null);
                if (email.getEmailItem() != null) {
                    emailDetailsButton.setIcon(ImageUtil.loadIcon("email.gif"));
                }
                emailDetailsButton.setEnabled(enable);
            }

            // Repaints even when nothing has been built yet.
            repaint();
        }
    }

    /**
     * Pairs a trigger checkbox with the registry entry whose triggerId and fieldIndex it stands
     * for.
     */
    static class CheckBoxListEntry {
        public ExtJCheckBox checkBox;

        public TriggerRegistry.TriggerInfo trigger;

        public CheckBoxListEntry(ExtJCheckBox c, TriggerRegistry.TriggerInfo tr) {
            checkBox = c;
            trigger = tr;
        }
    }

    /**
     * Creates the panel, wires the buttons, then lays out the panel above a right-aligned button
     * row.
     */
    private void buildContents() throws Exception {
        final CustomEmailPanel emailPanel = new CustomEmailPanel(sandbox);

        {
            emailPanel.updateMenus(null, toolBar, null, null, null);
        }

        if (emailPanel.isReadOnly() && !isReadOnly()) {
            confirmed = true;
            return;
        }

        ExtJButton rejectButton = new ExtJButton();
        ExtJButton applyButton = new ExtJButton();
        ExtJButton helpButton = new ExtJButton();

        JPanel buttonPanel = new JPanel();

        // Read-only mode hides OK and makes the renamed Close button the default.
        if (isReadOnly()) {
            // Read-only: offer only a Close button.
            applyButton.setVisible(false);
            rejectButton.setBundleText(resources, "Close");
            getRootPane().setDefaultButton(rejectButton);
        }
        else {
            rejectButton.setBundleText(resources, "Cancel");
            applyButton.setBundleText(resources, "OK");
            getRootPane().setDefaultButton(applyButton);
        }
        helpButton.setBundleText(resources, "Help");

        // Closing this way leaves confirmed false, so callers see the dialog as cancelled.
        rejectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // The dialog stays open on failure; validateInput has already shown its message.
        applyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (emailPanel.validateInput()) {
                    confirmed = true;
                    dispose();

                }
            }
        });

        // The help page is picked when clicked: a fixed page for batch, otherwise the one the
        // panel names.
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isBatch()) {
                    setHelpPage("dlgBatchEmailMessage");
                }
                else {
                    setHelpPage(emailPanel.getHelpDialogName());
                }
                showHelp();
            }
        });

        // The GridLayout defaults to one row, so the three buttons share equal widths in the order
        // OK, Cancel or Close, Help.
        GridLayout gl = new GridLayout();
        gl.setHgap(6);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder());
        buttonPanel.setLayout(gl);
        buttonPanel.add(applyButton, null);
        buttonPanel.add(rejectButton, null);
        buttonPanel.add(helpButton, null);

        getContentPane().setLayout(new ExtGridBagLayout());
        // The panel takes all the weight and fills the dialog; the button row below keeps its
        // preferred size and sits at the east edge.
        getContentPane().add(emailPanel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets(12, 12, 12, 12),
                        0, 0));
        getContentPane().add(
                buttonPanel,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets(4, 0, 12, 12), 0,
                        0));
    }

    public boolean getFieldData() {
        return confirmed;
    }

    /**
     * Returns the working copy even after a cancel; callers should check getFieldData first.
     */
    public CustomEmail getEmail() {
        return email;
    }

    /**
     * True only after the email details sub-dialog has been accepted at least once.
     */
    public boolean isDetailsChanged() {
        return detailsChanged;
    }

    public boolean isBatch() {
        return batch;
    }

    public Vector getExistingEmails() {
        return existingEmails;
    }

    public int getEntityId() {
        return entityId;
    }

    protected boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Package-private setter called by the inner panel when details are accepted.
     */
    void setDetailsChanged(boolean b) {
        detailsChanged = b;
    }
}
