/*
 * Dialog that collects the settings for backing up a domain's database: a zip file chosen through
 * a save dialog and three options that all start checked. OK stays disabled until the chooser
 * returns a file, and the file name field is read-only, so onBrowse is the only way to fill it.
 * onOk copies the field and check boxes into the options object, while onCancel sets its path to
 * null. The caller reads that object through getOptions, and DbBackupOptions carries the same four
 * values and can be serialized through Externalizable.
 */
package com.selsaza.psnext.domainconfig;

import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtFileFilter;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

public class DomainBackupDlg extends ExtJDialog {
    public static ResourceBundle messages = ExtResourceBundle.getBundle("domainconfig.DomainBackupDlg"); //NOI18N
    public DomainObject domain;
    public ExtJLabel fileNameLabel = new ExtJLabel();
    public ExtGridBagLayout contentLayout = new ExtGridBagLayout();
    public ExtJTextField fileNameField = new ExtJTextField();
    public ExtJButton browseButton = new ExtJButton();
    public ExtJLabel spacerLabel = new ExtJLabel();
    public ExtJCheckBox includeCollabBox = new ExtJCheckBox();
    public ExtJCheckBox includeViewsBox = new ExtJCheckBox();
    public ExtJLabel separatorLabel = new ExtJLabel();
    public ExtJCheckBox preventUpdatesBox = new ExtJCheckBox();
    public JPanel buttonPanel = new JPanel();
    public JPanel optionsPanel = new JPanel();
    public ExtJButton cancelButton = new ExtJButton();

    //Variables
    public DbBackupOptions options = new DbBackupOptions();
    public ExtJButton okButton = new ExtJButton();
    public GridLayout buttonLayout = new GridLayout();
    /**
     * Three rows, one per check box.
     */
    public GridLayout optionsLayout = new GridLayout(3, 1);

    //Construct the dialog
    public DomainBackupDlg(Frame frame, DomainObject domain) {
        super(frame);
        this.domain = domain;
        // The title is formatted with the domain's toString, so domain must be non-null.
        setFormattedTitle(messages, "Back_Up_Database", new Object[] {
                                domain.toString()
                });
        setName("dlgBackupDatabase"); // NOI18N
        try {
            // getFieldData builds and wires the whole UI; pack afterwards sizes the dialog to the
            // preferred size of that layout.
            getFieldData();
            pack();
        } catch (Exception e) {
            ErrorProcessing.handleException(e, "Initialization error in Domain Backup Dialog");
        }
    }

    //Builds the UI
    public void getFieldData() {
        // These names are fixed identifiers for the components, independent of the localized
        // texts.
        fileNameField.setName("tfFileName"); // NOI18N
        browseButton.setName("bBrowse"); // NOI18N
        includeCollabBox.setName("chkIncludeCollab"); // NOI18N
        includeViewsBox.setName("chkIncludeViews"); // NOI18N
        preventUpdatesBox.setName("chkPreventUpdates"); // NOI18N

        fileNameLabel.setBundleText(messages, "File_name_"); // NOI18N
        fileNameLabel.setLabelFor(fileNameField);

        getContentPane().setLayout(contentLayout);
        setSize(new Dimension(377, 144));
        cancelButton.setBundleText(messages, "Cancel"); // NOI18N
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel(e);
            }
        });
        okButton.setBundleText(messages, "OK"); // NOI18N
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOk(e);
            }
        });
        // Disabled until onBrowse gets an approved file, so OK cannot submit without a chosen
        // path.
        okButton.setEnabled(false);
        this.getRootPane().setDefaultButton(okButton);
        browseButton.setBundleText(messages, "_Browse_"); // NOI18N
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onBrowse(e);
            }
        });
        buttonLayout.setHgap(5);
        buttonPanel.setLayout(buttonLayout);
        optionsPanel.setLayout(optionsLayout);
        optionsLayout.setHgap(12);
        optionsLayout.setVgap(2);
        fileNameField.setText(""); // NOI18N
        fileNameField.setColumns(40);
        // Not editable, so the file chooser is the only source of the path.
        fileNameField.setEditable(false);
        includeCollabBox.setSelected(true);
        includeCollabBox.setTextFromBundle(messages, "Include_collaboration");
        includeViewsBox.setSelected(true);
        includeViewsBox.setTextFromBundle(messages, "Include_views");
        preventUpdatesBox.setSelected(true);
        preventUpdatesBox.setTextFromBundle(messages, "_Prevent_updates_during_backup");
        getContentPane().add(fileNameLabel,
                             new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE,
                                                    new Insets(12, 12, 6, 6), 0,
                                                    0));
        getContentPane().add(fileNameField,
                             new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.HORIZONTAL,
                                                    new Insets(12, 6, 6, 6), 0,
                                                    0));
        getContentPane().add(browseButton,
                             new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.EAST,
                                                    GridBagConstraints.NONE,
                                                    new Insets(12, 6, 6, 12), 0,
                                                    0));
        // Options sit in column 1 under the file field; the spacer label in the next row has the
        // only vertical weight, so it absorbs extra height while the check boxes and buttons keep
        // their spacing.
        getContentPane().add(optionsPanel,
                             new GridBagConstraints(1, 2, 1, 3, 0.0, 0.0,
                                                    GridBagConstraints.SOUTHWEST,
                                                    GridBagConstraints.BOTH,
                                                    new Insets(6, 6, 6, 6), 0,
                                                    0));
        getContentPane().add(spacerLabel,
                             new GridBagConstraints(1, 3, 1, 3, 0.0, 1.0,
                                                    GridBagConstraints.SOUTHWEST,
                                                    GridBagConstraints.BOTH,
                                                    new Insets(6, 6, 6, 6), 0,
                                                    0));
        optionsPanel.add(includeCollabBox, null);
        optionsPanel.add(includeViewsBox, null);
        optionsPanel.add(preventUpdatesBox, null);
        getContentPane().add(buttonPanel,
                             new GridBagConstraints(0, 10, 3, 1, 0.0, 0.0,
                                                    GridBagConstraints.SOUTHEAST,
                                                    GridBagConstraints.NONE,
                                                    new Insets(6, 6, 12, 12), 0,
                                                    0));
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
    }

    //Get options
    public DbBackupOptions getOptions() {
        // Returns the same object the dialog fills, so it is meant to be read after the dialog
        // closes: onOk has copied the field and boxes into it, and onCancel has cleared path.
        return options;
    }

    //Ok pressed
    public void onOk(ActionEvent e) {
        // The field holds the path last approved in onBrowse, since the user cannot type into it.
        options.path = fileNameField.getText();
        options.includeCollaboration = includeCollabBox.isSelected();
        options.includeViews = includeViewsBox.isSelected();
        options.preventUpdates = preventUpdatesBox.isSelected();
        dispose();
    }

    //Browse pressed
    public void onBrowse(ActionEvent e) {
        // The chooser offers only zip files, with no all-files filter, and opens on the previously
        // chosen path if there is one.
        ExtJFileChooser fileChooser = ExtJFileChooser.createConfirming("BACKUP");
        ExtFileFilter filter = new ExtFileFilter(new String[] {
                                "zip"
                        }, messages.getString("Zip_files")); // NOI18N
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setFileFilter(filter);
        fileChooser.setDialogTitle(messages.getString("Domain_Backup_File")); // NOI18N
        if (options.path != null) {
            fileChooser.setSelectedFile(new File(options.path));
        }
        int answer = fileChooser.showSaveDialog(this);
        if (answer == JFileChooser.APPROVE_OPTION) {
            // The path goes into options right away, before OK is pressed; onCancel later clears
            // it again.
            options.path = fileChooser.getSelectedFile().getPath();
            fileNameField.setText(options.path);
            okButton.setEnabled(true);
        }
    }

    //Cancel pressed
    public void onCancel(ActionEvent e) {
        // The check box values are left as they were; only the path marks the dialog as cancelled.
        options.path = null;
        dispose();
    }

    /**
     * Carries the backup settings; its defaults match the dialog's initial check box states.
     */
    public static class DbBackupOptions implements Externalizable {
        public String path = null;
        public boolean includeCollaboration = true;
        public boolean includeViews = true;
        public boolean preventUpdates = true;

        /**
         * Externalizable needs this public no-argument constructor to create the object before
         * readExternal fills it.
         */
        public DbBackupOptions() {
        }

        public DbBackupOptions(String path,
                               boolean includeCollaboration,
                               boolean includeViews,
                               boolean preventUpdates) {
            this.path = path;
            this.includeCollaboration = includeCollaboration;
            this.includeViews = includeViews;
            this.preventUpdates = preventUpdates;
        }

        /**
         * Writes path as an object and then the three flags in declaration order; readExternal
         * reads them back in exactly this order, so changing either side alone would misread the
         * stream.
         */
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeObject(path);
            out.writeBoolean(includeCollaboration);
            out.writeBoolean(includeViews);
            out.writeBoolean(preventUpdates);
        }

        public void readExternal(ObjectInput in)
                throws IOException, ClassNotFoundException {
            path = (String) in.readObject();
            includeCollaboration = in.readBoolean();
            includeViews = in.readBoolean();
            preventUpdates = in.readBoolean();
        }
    }
}
