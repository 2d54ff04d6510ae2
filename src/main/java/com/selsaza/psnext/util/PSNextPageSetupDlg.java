/*
 * Shows a page setup in a PageSetupEditPlugin and writes the outcome to PagePrinter's preference
 * list. Every constructor goes through setUp, which builds the plugin and button row, then a
 * chooser panel when a key is given or a name panel when it is not, and packs. In chooser mode two
 * radio buttons pick between a stored setup from the combo and a custom copy, and updateState
 * resyncs combo, buttons and plugin after each selection. OK and Apply run applyChanges, which
 * checks the name field or stores the choice under the key, sets result and calls the optional
 * ApplyHandler; only OK disposes.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.PageSetupEditPlugin;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.UserOptionsRenameDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.images.ImageUtil;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * This dialog displays information about a Page Setup and allows editing of settings.
 */
public class PSNextPageSetupDlg extends ExtJDialog
{

    /**
     * Callback to notify owner of changes.
     */
    public interface ApplyHandler
    {

        /**
         * Called by applyChanges with the plugin's preference after any storing and after result
         * is set; not called when name validation fails or when no handler was given.
         */
        void apply(PageSetupPreference preference);
    }

    /**
     * Supplies the dialog title format, button texts, radio labels and the default-setup warning
     * texts.
     */
    public static ResourceBundle resources = ExtResourceBundle.forBaseName("util.PSNextPageSetupDlg");

    /**
     * Set to 1 once the changes have been applied.
     */
    public int result = 0;

    /**
     * Recreated by buildButtons on each setUp; its preference is what applyChanges names, stores
     * and hands to the ApplyHandler.
     */
    public PageSetupEditPlugin editPlugin;
    /**
     * Read by buildButtons, so setUp assigns it first; when non-null an Apply button is added in
     * grid column 3.
     */
    public ApplyHandler applyHandler;
    /**
     * If true, dialog is in read-only mode.
     */
    public boolean readOnly = false;
    private JPanel buttonPanel = new JPanel();
    private ExtJButton helpButton = new ExtJButton();
    private ExtJButton closeButton = new ExtJButton();
    private ExtJButton okButton = new ExtJButton();
    /**
     * Stays null unless an ApplyHandler is given, hence the null checks wherever it is hidden.
     */
    private ExtJButton applyButton = null;
    /**
     * Filled by PagePrinter.populateComboBox; index 0 is handled as the key's default entry by
     * updateState, applyChanges and the set-default action.
     */
    private PopupMenuComboBox pageSetupCombo =
        new PopupMenuComboBox();

    /** Owner of the page setup, or null. */
    public PagePrinter.PageSetupOwner owner;

    /* fields for the page setup chooser, used when a key is given */
    public String key;
    /**
     * Created only by buildCustomPanel, so both radios are null in name mode; applyChanges uses a
     * null useCustomRadio to detect that mode.
     */
    public ExtJRadioButton usePageSetupRadio;
    public ExtJRadioButton useCustomRadio;
    public ExtJButton setDefaultButton, saveCustomButton;
    /**
     * Working copy for the custom option, made lazily by updateState; set to null after
     * saveCustomButton stores it, so the next custom selection starts a new copy.
     */
    public PageSetupPreference customPreference;

    /* name field, used when no key is given */
    public ExtJTextField nameField;


    /**
     * Construct a modal dialog with a button panel.
     *
     * @param owner  the parent frame
     * @param preference  the selected page setup
     * @param multiDialogOwner  the owner of the page setup; null for a simple dialog.
     * @param ownerKey  the owner key, as used for the multiDialogOwner
     * @param applyHandler  a handler for the apply button, or null
     * @param readOnly  true for read-only mode
     */
    public PSNextPageSetupDlg(Frame owner,
                              PageSetupPreference preference,
                              PagePrinter.PageSetupOwner multiDialogOwner,
                              String ownerKey,
                              ApplyHandler applyHandler,
                              boolean readOnly)
    {

        // The title argument joins the key and the owner's name, e.g. ownerKey "gantt" and an
        // owner named "Plan A" give "gantt/Plan A"; without an owner it is the bare key.
        super(owner, resources, "PSNext_Page_Setup_0",
                new Object[] {
                    (multiDialogOwner != null)
                        ? MessageFormat.format("{0}/{1}", ownerKey, multiDialogOwner.getName())
                        : ownerKey
                },
                true);
        // With an owner, the caller's preference is discarded for whatever is stored under the
        // owner key; a null result makes buildButtons fall back to getFieldData.
        if (multiDialogOwner != null)
            preference = PagePrinter.getPreferenceList()
                .getExistingItem(multiDialogOwner.getOwnerKey());
        // Both fields must be set before setUp: buildButtons reads readOnly and getFieldData reads
        // owner.
        this.readOnly = readOnly;
        this.owner = multiDialogOwner;
        setUp(ownerKey, applyHandler, preference);

        // Hiding happens after setUp because the buttons are only laid out there; Close and Help
        // stay available.
        if (readOnly)
        {
            okButton.setVisible(false);
            if (applyButton != null)
                applyButton.setVisible(false);
        }
    }

    /**
     * Construct a dialog with a button panel.
     *
     * @param provider  the provider whose key and page setup owner are used
     */
    public PSNextPageSetupDlg(PagePrinter.PrintPageIteratorProvider provider)
    {

        // The title is not passed here; it is set below once the owner lookup has produced it.
        super(Util.getOwnerFrame());

        PageSetupPreference preference = null;

        this.key = provider.getKey();
        String title = key;
        // Only providers that also expose a page setup owner get the owner-key preference and the
        // "key/name" title; others keep the bare key and a null preference.
        if (provider instanceof PagePrinter.PageSetupOwnerProvider)
        {
            owner = ((PagePrinter.PageSetupOwnerProvider) provider).getPageSetupOwner();
            if (owner != null)
            {
                preference = PagePrinter.getPreferenceList()
                    .getExistingItem(owner.getOwnerKey());
                title = MessageFormat.format("{0}/{1}", key, owner.getName());
            }
        }
        setBundleTitle(resources, "PSNext_Page_Setup_0", new Object[] {title});
        // The applyHandler field has not been assigned at this point, so setUp gets null and no
        // Apply button is built; readOnly stays false.
        this.setUp(key, applyHandler, preference);
    }

    /**
     * Construct a modal dialog with a button panel.
     *
     * @param key key for the panel preference
     */
    public PSNextPageSetupDlg(String key)
    {
        // Key mode without an owner: initialize looks up the stored preference for the key.
        super(Util.getOwnerFrame(), resources, "PSNext_Page_Setup_0",
                new Object[] { key }, true);
        initialize(key, null);
    }

    /**
     * Construct a modal dialog with a name field; in read-only mode the OK
     * and Apply buttons are hidden.
     *
     * @param preference  settings to edit
     * @param readOnly  true if the preference cannot be changed
     */
    public PSNextPageSetupDlg(PageSetupPreference preference, boolean readOnly)
    {
        // preference.getName() is evaluated for the title, so preference must not be null.
        super(Util.getOwnerFrame(), resources,
                "PSNext_Page_Setup_0",
                new Object[] { preference.getName() }, true);
        this.readOnly = readOnly;

        // A null key selects name mode, and a null handler leaves out the Apply button.
        setUp(null, null, preference);

        if (readOnly)
        {
            okButton.setVisible(false);
            if (applyButton != null)
                applyButton.setVisible(false);

            closeButton.setBundleText(resources, "Close");
        }
    }

    /**
     * Set up the dialog with the preference stored for the key.
     */
    private void initialize(String key, ApplyHandler applyHandler)
    {
        // getExistingItem may give null for an unknown key; buildButtons then substitutes
        // getFieldData.
        setUp(key, applyHandler, PagePrinter.getPreferenceList().getExistingItem(key));
    }

    private void setUp(String key, ApplyHandler applyHandler, final PageSetupPreference preference)
    {
        // Both fields are assigned before building because buildButtons checks applyHandler and
        // getFieldData uses key.
        this.applyHandler = applyHandler;
        this.key = key;
        try
        {
            buildButtons(preference);

            // A key means chooser mode, where updateState sets the plugin's preference; in name
            // mode it is set again here after the name panel is added.
            if (key != null)
                buildCustomPanel(preference);
            else
            {
                buildNamePanel(preference);
                editPlugin.setPreference(preference, !readOnly);
            }
            this.pack();
            // Widens the packed size by half and keeps the packed height, e.g. a packed width of
            // 401 becomes 601 after the int cast drops the .5.
            this.setSize((int) (this.getWidth() * 1.5), this.getHeight());
        }
        catch (Exception e)
        {
            // Exceptions during building are printed and not rethrown, so construction still
            // completes.
            e.printStackTrace();
        }
    }

    /**
     * Initialize button panel.
     */
    private void buildButtons(PageSetupPreference preference) throws Exception
    {
        // A missing preference is replaced by PagePrinter's resolved preference for the current
        // owner and key.
        if (preference == null)
            preference = getFieldData();

        // The plugin is editable unless readOnly; in chooser mode updateState later overrides
        // this.
        editPlugin = new PageSetupEditPlugin(preference, this);
        editPlugin.setPreference(preference, !readOnly);

        buttonPanel.setLayout(new ExtGridBagLayout());
        okButton.setBundleText(resources, "OK");
        closeButton.setBundleText(resources, "Close");
        helpButton.setBundleText(resources, "Help");

        // The empty label in column 0 has the only horizontal weight, so it takes the spare width
        // and pushes the buttons right, in the order OK, Close, Apply, Help.
        buttonPanel.add(new JLabel(),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        buttonPanel.add(okButton,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        buttonPanel.add(closeButton,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        if (applyHandler != null)
        {
            applyButton = new ExtJButton(resources, "Apply");
            applyButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    onApply(e);
                }
            });
            buttonPanel.add(applyButton,
                    new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        }
        buttonPanel.add(helpButton,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onOk(e);
            }
        });

        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onClose(e);
            }
        });

        helpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onHelp(e);
            }
        });

        // The plugin fills the centre and the buttons the south; the chooser or name panel is
        // added to the north afterwards.
        this.getContentPane().add(editPlugin, BorderLayout.CENTER);
        this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }


    /**
     * Gives the preference PagePrinter resolves for this dialog's owner and key; used whenever the
     * combo's default entry (index 0) or no entry is selected.
     */
    public PageSetupPreference getFieldData()
    {
        return PagePrinter.getPreference(owner, key);
    }

    /**
     * Adds a labelled name field above the plugin; applyChanges later checks its text and copies
     * it into the plugin's preference.
     */
    public void buildNamePanel(final PageSetupPreference preference)
    {
        ExtJLabel nameLabel = new ExtJLabel(resources, "Page_Setup_");
        JPanel namePanel = new ExtJPanel(new ExtGridBagLayout());
        nameField = new ExtJTextField();
        nameField.setColumns(25);
        nameLabel.setLabelFor(nameField);
        nameField.setText(preference.getName());
        namePanel.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
        namePanel.add(nameField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        String lockdownString = "";
        // A preference that is not visible gets a lock icon on the label and a read-only name
        // field.
        if (preference == null || !preference.isVisible())
        {
            nameLabel.setIcon(ImageUtil.loadIcon("objectlocked.png"));
            nameField.setEditable(false);
        }
        // This last column carries weight 1.0, keeping label and field packed to the left.
        namePanel.add(new JLabel(lockdownString), new GridBagConstraints(2, 0,
            1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        this.getContentPane().add(namePanel, BorderLayout.NORTH);
    }

    /**
     * Adds the chooser rows above the plugin: row 0 holds the setup radio, combo and
     * setDefaultButton, row 1 the custom radio and saveCustomButton. The combo is populated, the
     * initial radio chosen and updateState run once before the listeners are attached.
     */
    public void buildCustomPanel(final PageSetupPreference currentPreference)
    {
        saveCustomButton = new ExtJButton(resources, "Save_Custom_");
        setDefaultButton = new ExtJButton(resources, "Set_As_Default_");
        // The set-default button is offered only when the dialog has a page setup owner.
        setDefaultButton.setVisible(owner != null);
        ExtAction insertNew = new ExtAction(resources,
                "", "InsertBefore_Tip", ImageUtil.loadMenuIcon("insertbefore.png")); //$NON-NLS-1$
        insertNew.setPrimaryText("tbactionInsertNewPageSetup"); //$NON-NLS-1$
        setDefaultButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // The warning names the selected setup and the key, then adds text depending on
                // whether there is an owner and whether it has an override preference.
                PageSetupPreference type = (PageSetupPreference) getPageSetupCombo(PSNextPageSetupDlg.this).getSelectedItem();
                StringBuffer msgBuf = new StringBuffer();
                msgBuf.append(MessageFormat.format(
                        resources.getString("DefaultSetupWarningFormat"),
                        type, key));
                if (owner == null)
                    msgBuf.append(resources.getString("DefaultSetupWarningNoOwner") );
                else
                {
                    msgBuf.append(resources.getString("DefaultSetupWarningYesOwner") );
                    if (owner.getOverridePreference() != null)
                        msgBuf.append( resources.getString("DefaultSetupWarningOverrideSetup") );
                }
                // Only a Yes answer stores the selected setup in the preference list, and it goes
                // under the plain key even when an owner is present.
                if (MessageDialog.showQuestion(PSNextPageSetupDlg.this, msgBuf.toString()) == JOptionPane.YES_OPTION)
                {
                    PagePrinter.getPreferenceList().putItem((Object) key, type);

                    // When no override preference is involved, entry 0 is rebuilt with the new
                    // default's title from getFieldData and reselected so the chooser shows it.
                    if (owner == null || owner.getOverridePreference() == null)
                    {
                        getPageSetupCombo(PSNextPageSetupDlg.this).removeItemAt(0);
                        String newDefaultItemTitle = MessageFormat.format(
                                resources.getString("DefaultComboBoxItem"), getFieldData());
                        getPageSetupCombo(PSNextPageSetupDlg.this).insertItemAt(newDefaultItemTitle, 0);
                        getPageSetupCombo(PSNextPageSetupDlg.this).setSelectedIndex(0); //update, also for customPreference
                    }
                }
            }
        });

        ExtAction copy = new ExtAction(resources,
                "", "Rename_Tip", ImageUtil.loadMenuIcon("properties.png")); //$NON-NLS-1$
        copy.setPrimaryText("tbactionRenamePageSetup"); //$NON-NLS-1$
        saveCustomButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                // The button is only visible in custom mode, where updateState has already created
                // customPreference; renamer.confirmed decides whether anything changes.
                PageSetupPreference newPreference = customPreference;
                UserOptionsRenameDialog renamer = new UserOptionsRenameDialog(
                        newPreference.getLocalizableString(),
                        PagePrinter.getPreferenceList());
                renamer.setTitle(saveCustomButton.getText());
                renamer.originalName = ""; //$NON-NLS-1$
                renamer.pack();
                renamer.show();
                // On confirmation the custom copy becomes a named stored setup: the setup radio is
                // selected, the copy renamed, passed to the list's replaceItem, added to the combo
                // and selected.
                if (renamer.confirmed)
                {
                    usePageSetupRadio.setSelected(true); //always show a PageSetup, not the customSetup
                    customPreference.setLocalizableString(renamer.newName);
                    PagePrinter.getPreferenceList().replaceItem(customPreference, customPreference);

                    getPageSetupCombo(PSNextPageSetupDlg.this).addItem(customPreference);
                    getPageSetupCombo(PSNextPageSetupDlg.this).setSelectedItem(customPreference);

                    // Dropping the reference lets updateState create a fresh copy the next time
                    // the custom radio is chosen.
                    customPreference = null;
                    getPageSetupCombo(PSNextPageSetupDlg.this).repaint();
                }
            }
        });

        pageSetupCombo.setRenderer(PageSetupChooserPanel.createCellRenderer());
        pageSetupCombo.setHelpId("tbactionCurrentPageSetupList");

        JPanel chooserPanel = new JPanel(new ExtGridBagLayout());
        this.usePageSetupRadio = new ExtJRadioButton(resources, "Use_Page_Setup_");
        this.useCustomRadio = new ExtJRadioButton(resources, "Use_Custom");
        ButtonGroup group = new ButtonGroup();
        group.add(usePageSetupRadio);
        group.add(useCustomRadio);
        chooserPanel.add(usePageSetupRadio, new GridBagConstraints(0, 0, 1, 1,
                0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 10, 0, 0), 0, 0));
        chooserPanel.add(pageSetupCombo, new GridBagConstraints(1, 0, 1, 1,
                0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));
        chooserPanel.add(setDefaultButton, new GridBagConstraints(2, 0, 1, 1,
                1.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));
        chooserPanel.add(useCustomRadio, new GridBagConstraints(0, 1, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 10, 5, 0), 0, 0));
        chooserPanel.add(saveCustomButton, new GridBagConstraints(1, 1, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 5, 0, 0), 0, 0));
        chooserPanel.add(Box.createGlue(), new GridBagConstraints(2,
                1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(3, 5, 0, 0), 0, 0));

        // The combo contents depend on the current preference, owner and key.
        PagePrinter.populateComboBox(pageSetupCombo, currentPreference,
                owner, key);

        // A preference named customSetup, the name applyChanges gives saved custom copies, or one
        // for which getMediaSizeName returns null starts in custom mode; any other starts on the
        // setup radio.
        if (currentPreference != null && (
                    currentPreference.getName().equals("customSetup")
                    || PagePrinter.getMediaSizeName(currentPreference.getName()) == null))
        {
            //a custom setup is stored for this key; start with it selected
            customPreference = currentPreference;
            useCustomRadio.setSelected(true);
        }
        else
            //a page setup from the list is in use; start by showing it
            usePageSetupRadio.setSelected(true);

        // Runs once before the listeners exist, so the initial state is set without any events.
        updateState();

        // One listener serves the combo and both radios, so every selection change resyncs the
        // whole chooser.
        ActionListener updater = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                updateState();
            }
        };
        pageSetupCombo.addActionListener(updater);
        useCustomRadio.addActionListener(updater);
        usePageSetupRadio.addActionListener(updater);

        getContentPane().add(chooserPanel, BorderLayout.NORTH);
    }

    /**
     * Brings the chooser controls and the plugin in line with the current radio and combo
     * selection.
     */
    public void updateState()
    {
        int index = pageSetupCombo.getSelectedIndex();

        // selected preference from combo
        Object preference;
        // Index 0 or none means the default from getFieldData, a higher index the combo item
        // itself; with nothing selected and the setup radio active, entry 0 is selected, which can
        // fire the updater and re-enter this method.
        if (index <= 0)
        {
            // get preference from field data
            preference = getFieldData();

            // select the default entry when nothing is selected
            if (index < 0 && !useCustomRadio.isSelected())
                pageSetupCombo.setSelectedIndex(0);
        }
        else
        {
            preference = pageSetupCombo.getSelectedItem();
        }

        // The set-default action is enabled only for a stored setup, not for the default entry at
        // index 0.
        setDefaultButton.setEnabled(index > 0);

        // In custom mode the combo is locked and saveCustomButton shown; in setup mode the
        // reverse.
        pageSetupCombo.setEnabled(!useCustomRadio.isSelected());
        saveCustomButton.setVisible(useCustomRadio.isSelected());

        // useCustomRadio is null in name mode, so this branch runs in chooser mode only.
        if (key != null && useCustomRadio != null)
        {
            // display the selected preference
            if (useCustomRadio.isSelected())
            {
                // The custom copy is made from the displayed preference with an empty name and
                // internal id -1, and reused on later calls until saveCustomButton clears it.
                if (customPreference == null)
                {
                    customPreference = new PageSetupPreference((PageSetupPreference) preference);
                    customPreference.setName("");
                    customPreference.setInternalId(-1L);
                }

                preference = customPreference;
            }
            else if (! readOnly && customPreference != null)
                editPlugin.reset();

            // Leaving custom mode with a copy present resets the plugin unless readOnly; in
            // chooser mode the plugin is editable only for the custom copy, while in name mode it
            // follows readOnly.
            editPlugin.setPreference((PageSetupPreference) preference, useCustomRadio.isSelected());
        }
        else
            editPlugin.setPreference((PageSetupPreference) preference, ! readOnly);
    }

    /**
     * Disposes only when applyChanges succeeds, so a refused name keeps the dialog open.
     */
    public void onOk(ActionEvent e)
    {
        if (this.applyChanges())
            this.dispose();
    }

    /**
     * Were the changes applied?
     * @return true if the changes have been applied
     */
    public boolean isConfirmed()
    {
        // result is set to 1 only at the end of a successful applyChanges; closing without
        // applying leaves it unchanged.
        return result != 0;
    }

    /**
     * Apply changes to the selected object.  It does not close the dialog.
     *
     * @return true if was applied with no errors
     */
    public boolean applyChanges()
    {
        // Name mode: a blank name, or one for which findByName returns a match, is refused with a
        // message and nothing is changed.
        if (nameField != null)
        {
            String name = nameField.getText();
            if (name.length() == 0)
            {
                MessageDialog.showMessage(UserOptionsRenameDialog.messages,
                        "You_need_to_enter_a_non_blank",
                        "Invalid_Name", JOptionPane.OK_OPTION);
                return false;
            }
            if (PagePrinter.getPreferenceList().findByName(name, editPlugin.preference) != null)
            {
                MessageDialog.showMessage(UserOptionsRenameDialog.messages,
                        "That_name_is_already_being",
                        "Invalid_Name", JOptionPane.OK_OPTION);
                return false;
            }
            editPlugin.preference.setName(name);
        }

        // save the editing changes back to the preference list
        if (key != null)
        {
            // Chooser mode: the custom copy is saved under the fixed name customSetup, which
            // buildCustomPanel recognizes next time; the default entry at index 0 stores null; any
            // other entry stores the plugin's preference.
            PageSetupPreference savedPreference = editPlugin.preference;
            if (useCustomRadio.isSelected())
            {
                savedPreference = customPreference;
                savedPreference.setName("customSetup");
            }
            else if (pageSetupCombo.getSelectedIndex() == 0)
                savedPreference = null;
            // With an owner the entry goes under the owner's key instead, e.g. key "gantt" with
            // owner key "o1" writes to "o1".
            Object pageSetupKey = key;
            if (owner != null)
                pageSetupKey = owner.getOwnerKey();
            PagePrinter.getPreferenceList().putItem(pageSetupKey, savedPreference);
        }
        // The plugin is reset in name mode and after a custom save, but not when a stored setup
        // was chosen.
        if (useCustomRadio == null || useCustomRadio.isSelected())
            editPlugin.reset();

        result = 1;
        // The handler receives the plugin's preference even when a different object, or null, was
        // stored above.
        if (applyHandler != null)
            applyHandler.apply(editPlugin.preference);

        return true;
    }

    /**
     * Override this to apply data.
     * @param e ActionEvent
     */
    public void onApply(ActionEvent e)
    {
        // Leaves the dialog open; the return value is ignored, so a failed check only shows its
        // message.
        this.applyChanges();
    }

    /**
     * Override this to close dialog.
     * @param e ActionEvent
     */
    public void onClose(ActionEvent e)
    {
        // Disposes without applying, so result keeps whatever it was last set to.
        this.dispose();
    }

    @Override
    public String getHelpPage()
    {
        // The help key comes from the plugin, with no options tree node.
        return editPlugin.getHelpKey((UserOptionsTreeNode) null);
    }

    /**
     * Override this to handle the help button.
     * @param e ActionEvent
     */
    public void onHelp(ActionEvent e)
    {
        showHelp();
    }

    /**
     * Static accessor the anonymous listeners use to reach the private combo through the enclosing
     * dialog.
     */
    public static PopupMenuComboBox getPageSetupCombo(PSNextPageSetupDlg dlg) {
        return dlg.pageSetupCombo;
    }

}
