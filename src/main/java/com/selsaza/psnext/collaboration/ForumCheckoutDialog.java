/*
 * Lets the user check out a forum file, either saving a local copy to a chosen path with a reason
 * or skipping the copy. Both checkout buttons call doCheckout, which passes the dialog's values to
 * the static checkOut. checkOut validates the target, downloads the stored bytes there and
 * remembers the path. It then makes the current user the owner, stores the reason as the file's
 * description and saves the file. Finally it posts an event for the file and, for the
 * check-out-and-open button, opens the saved copy.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LimitedJTextArea;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

import unnamed.SandboxEvent;

/**
 * The Swing components are public fields wired up by getFieldData. file is the forum file that
 * checkOut changes in place.
 */
public class ForumCheckoutDialog extends ExtJDialog {
    public static ResourceBundle bundle = ExtResourceBundle.getBundle("collaboration.ForumCheckoutDialog");
    public JPanel contentPanel = new JPanel();
    public Border border;
    public ExtGridBagLayout contentLayout = new ExtGridBagLayout();
    public JPanel fieldPanel = new JPanel();
    public ExtJLabel toLabel = new ExtJLabel(false);
    public ExtJTextField toField = new ExtJTextField();
    public ExtJButton browseButton = new ExtJButton();
    public ExtJLabel reasonLabel = new ExtJLabel(false);
    public ExtGridBagLayout fieldLayout = new ExtGridBagLayout();
    public JScrollPane reasonScrollPane = new JScrollPane();
    public LimitedJTextArea reasonArea = new LimitedJTextArea(255);
    public ExtJCheckBox dontGetLocalCopyBox = new ExtJCheckBox();
    public JPanel buttonPanel = new JPanel();
    public ExtJButton checkoutButton = new ExtJButton();
    public ExtJButton checkoutOpenButton = new ExtJButton();
    public ExtJButton cancelButton = new ExtJButton();
    public ExtJButton helpButton = new ExtJButton();
    public ForumFile file;
    public GridLayout buttonLayout = new GridLayout();

    public ForumCheckoutDialog(Frame frame, ForumFile forumFileIn) {
        super(frame, bundle, "Check_Out_0", new Object[]{forumFileIn.getTitleOrFileName()}, true);
        this.setName("dlgCollabCheckOut");

        try {
            this.file = forumFileIn;
            // getFieldData puts placeholder text in toField, and the path chosen below replaces
            // it, so this call must come first.
            this.getFieldData();
            String localPath = Client.getUserOptions().getCollaborationOptions().getLocationName(this.file.getFileId());
            if (localPath == null || localPath != null && localPath.length() <= 0) {
                // No remembered location: fall back to the configured folder, the last used one, then the home directory
                String directory = Client.getInstance().getUserOptions().getCollaborationFolder();
                // A configured folder that no longer exists on disk is dropped so the next
                // fallback is tried. An empty configured folder reaches that same step.
                if (directory != null && !directory.isEmpty() && !new File(directory).exists()) {
                    directory = null;
                }

                if (directory == null || directory.isEmpty()) {
                    directory = Client.getLastDirectory("COLAB");
                }

                // Turns null into an empty string so the length checks below never see null.
                if (directory == null) {
                    directory = "";
                }

                if (directory.length() > 0) {
                    String previousDirectory = directory;
                }

                if (directory.length() <= 0) {
                    directory = System.getProperty("user.home");
                }

                // Adds a separator only when one is missing, so both /home/u and /home/u/ become
                // /home/u/.
                if (directory.length() > 0 && !directory.endsWith(File.separator)) {
                    directory = directory + File.separator;
                }

                // For example, with no remembered, configured or last folder and user.home set to
                // /home/u, the path becomes /home/u/ followed by the file name, such as
                // /home/u/report.doc.
                localPath = directory + this.file.getFileName();
            }

            this.toField.setText(localPath);
            // pack runs after the path is filled in, so the dialog is sized for the text field
            // holding that path.
            this.pack();
        } catch (Exception e) {
            ErrorProcessing.reportWithContext(e, "Initialization error in ForumCheckoutDialog");
        }

    }

    private void getFieldData() throws Exception {
        this.buttonLayout.setHgap(4);
        this.buttonPanel.setLayout(this.buttonLayout);
        this.border = BorderFactory.createEmptyBorder(12, 12, 12, 12);
        this.contentPanel.setBorder(this.border);
        this.contentPanel.setLayout(this.contentLayout);
        this.toLabel.setName("labelTo");
        this.toLabel.setBundleText(bundle, "To_");
        this.toField.bindResource(bundle, "tfTo");
        this.toLabel.setLabelFor(this.toField);
        // This placeholder is overwritten by the constructor once getFieldData returns.
        this.toField.setText("jTextField1");
        this.browseButton.setBundleText(bundle, "Browse_");
        this.browseButton.setName("bBrowse");
        this.browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                ForumCheckoutDialog.this.onBrowse(actionEvent);
            }
        });
        this.reasonLabel.setName("labelReason");
        this.reasonLabel.setHorizontalAlignment(2);
        this.reasonLabel.setBundleText(bundle, "Reason_");
        this.reasonArea.bindResource(bundle, "tfReason");
        this.reasonLabel.setLabelFor(this.reasonArea);
        this.fieldPanel.setLayout(this.fieldLayout);
        this.reasonScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
        this.dontGetLocalCopyBox.setTextFromBundle(bundle, "Don_t_get_local_copy");
        this.dontGetLocalCopyBox.setName("chkDontGetLocalCopy");
        // Toggling the checkbox enables or disables the path controls through
        // onDontGetLocalCopyChanged.
        ItemListener itemListener = new ItemListener() {
            public void itemStateChanged(ItemEvent itemEvent) {
                ForumCheckoutDialog.this.onDontGetLocalCopyChanged(itemEvent);
            }
        };
        this.dontGetLocalCopyBox.addItemListener(itemListener);
        this.checkoutOpenButton.setName("bCheckoutAndOpen");
        this.checkoutOpenButton.setBundleText(bundle, "Checkout_Open_Btn");
        this.checkoutOpenButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                ForumCheckoutDialog.this.onCheckoutAndOpen(actionEvent);
            }
        });
        this.checkoutButton.setName("bCheckout");
        this.checkoutButton.setBundleText(bundle, "Checkout_Btn");
        // Enter triggers the plain Checkout button, not Checkout and Open.
        this.getRootPane().setDefaultButton(this.checkoutButton);
        this.checkoutButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                ForumCheckoutDialog.this.onCheckout(actionEvent);
            }
        });
        this.cancelButton.setBundleText(bundle, "Cancel");
        this.cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                ForumCheckoutDialog.this.onCancel(actionEvent);
            }
        });
        this.helpButton.setBundleText(bundle, "Help");
        this.helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                ForumCheckoutDialog.this.onHelp(actionEvent);
            }
        });
        this.getContentPane().add(this.contentPanel, "Center");
        // These numbers are GridBagConstraints constants: anchor 17 is WEST, 10 CENTER, 18
        // NORTHWEST and 14 SOUTHEAST, while fill 0 is NONE, 1 BOTH and 2 HORIZONTAL.
        this.fieldPanel.add(this.toLabel, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 12, 0), 0, 0));
        this.fieldPanel.add(this.reasonLabel, new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.fieldPanel.add(this.toField, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(0, 6, 12, 0), 0, 0));
        this.fieldPanel.add(this.browseButton, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 6, 12, 0), 0, 0));
        this.fieldPanel.add(this.reasonScrollPane, new GridBagConstraints(1, 1, 2, 2, 1.0D, 1.0D, 10, 1, new Insets(0, 6, 6, 0), 0, 0));
        // The checkbox sits in row 3, under the reason area that spans rows 1 and 2, and stretches
        // across all three columns.
        this.fieldPanel.add(this.dontGetLocalCopyBox, new GridBagConstraints(0, 3, 3, 1, 1.0D, 0.0D, 18, 2, new Insets(0, 0, 0, 0), 0, 0));
        this.contentPanel.add(this.fieldPanel, new GridBagConstraints(0, 0, 3, 1, 1.0D, 1.0D, 10, 1, new Insets(0, 0, 12, 0), 0, 0));
        // An empty label with horizontal weight fills the left of the bottom row, which pushes the
        // button panel to the right edge.
        this.contentPanel.add(new JLabel(), new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, 14, 2, new Insets(0, 6, 0, 0), 0, 0));
        this.contentPanel.add(this.buttonPanel, new GridBagConstraints(1, 1, 1, 2, 0.0D, 0.0D, 14, 0, new Insets(0, 6, 0, 0), 0, 0));
        this.buttonPanel.add(this.checkoutOpenButton, (Object) null);
        this.buttonPanel.add(this.checkoutButton, (Object) null);
        this.buttonPanel.add(this.cancelButton, (Object) null);
        this.buttonPanel.add(this.helpButton, (Object) null);
        // 31 is JScrollPane's HORIZONTAL_SCROLLBAR_NEVER. Lines wrap at word boundaries instead,
        // and eight rows set the area's preferred height.
        this.reasonScrollPane.setHorizontalScrollBarPolicy(31);
        this.reasonScrollPane.getViewport().add(this.reasonArea);
        this.reasonArea.setWrapStyleWord(true);
        this.reasonArea.setLineWrap(true);
        this.reasonArea.setRows(8);
    }

    /**
     * Returns the File to write for targetPath, throws ExtException with a bundle message, or
     * returns null when an overwrite is declined. An empty string fails first. A path that does
     * not exist is probed by creating and then deleting the file, so a missing or unwritable
     * folder fails here. An existing directory fails only when requireFileName is true. An
     * existing regular file is returned as it is when requireFileName is false. When it is true,
     * the user is first asked to confirm overwriting it.
     */
    public static File validateTargetFile(String targetPath, boolean requireFileName) throws ExtException {
        if (targetPath.length() <= 0) {
            throw new ExtException(bundle.getString("You_have_not"));
        } else {
            File targetFile = new File(targetPath);
            if (!targetFile.exists()) {
                boolean checked = false;

                boolean created;
                try {
                    // Probe that the path is writable by creating and removing the file
                    created = targetFile.createNewFile();
                    if (created) {
                        targetFile.delete();
                    }
                } catch (IOException e) {
                    // An IOException, for example from a missing parent folder, and a
                    // SecurityException get separate messages.
                    throw new ExtException(bundle.getString("The_path_you_specified_is"));
                } catch (SecurityException e) {
                    throw new ExtException(bundle.getString("Access_to_the_path_you_specified"));
                }

                // createNewFile returns false when it did not create the file.
                if (!created) {
                    throw new ExtException(bundle.getString("The_path_you_specified_could"));
                }
            } else if (targetFile.isDirectory()) {
                if (requireFileName) {
                    throw new ExtException(bundle.getString("You_must_specify_a_filename_"));
                }
            } else if (requireFileName) {
                int answer = MessageDialog.showConfirm(bundle, "Are_you_sure_you_wish_to_overwrite_0", new Object[]{targetPath}, "Confirm_overwrite");
                // A confirmation answer of 1 makes the result null, and checkOut treats null as a
                // reason to stop without saving.
                if (answer == 1) {
                    targetFile = null;
                }
            }

            return targetFile;
        }
    }

    /**
     * State change 1 is ItemEvent.SELECTED and 2 is DESELECTED. Checking the box disables the path
     * field, the Browse button and Checkout and Open, and unchecking it enables them again. The
     * plain Checkout button stays enabled either way.
     */
    public void onDontGetLocalCopyChanged(ItemEvent itemEvent) {
        if (itemEvent.getItemSelectable() == this.dontGetLocalCopyBox) {
            if (itemEvent.getStateChange() == 1) {
                if (this.dontGetLocalCopyBox.isSelected()) {
                    this.setFieldsEnabled(false);
                }
            } else if (itemEvent.getStateChange() == 2) {
                this.setFieldsEnabled(true);
            }
        }

    }

    public void setFieldsEnabled(boolean enabled) {
        this.toField.setEnabled(enabled);
        this.browseButton.setEnabled(enabled);
        this.checkoutOpenButton.setEnabled(enabled);
    }

    public void onCheckout(ActionEvent actionEvent) {
        this.doCheckout(false);
    }

    public void onCheckoutAndOpen(ActionEvent actionEvent) {
        this.doCheckout(true);
    }

    /**
     * Disables the three action buttons so a second click cannot start another check-out; Help
     * stays enabled. The dialog is disposed whether checkOut finished, returned early or threw,
     * and errors are reported rather than rethrown.
     */
    public void doCheckout(boolean open) {
        try {
            this.checkoutOpenButton.setEnabled(false);
            this.checkoutButton.setEnabled(false);
            this.cancelButton.setEnabled(false);
            checkOut(this, this.dontGetLocalCopyBox.isSelected(), this.toField.getText(), this.file, this.reasonArea.getText(), open);
        } catch (Throwable e) {
            ErrorProcessing.report(e);
        }

        this.dispose();
    }

    /**
     * parent is used only for the wait cursor. When dontGetLocalCopy is true, targetPath is
     * neither validated nor written, and the method goes straight to updating ownership. Any error
     * thrown inside is wrapped in ExtException.
     */
    public static void checkOut(Component parent, boolean dontGetLocalCopy, String targetPath, ForumFile file, String reason, boolean open) throws ExtException {
        try {
            File targetFile = null;
            if (!dontGetLocalCopy) {
                try {
                    // A validation error is shown and swallowed. Both that and a declined
                    // overwrite leave targetFile null, so the method returns before the file's
                    // owner is changed.
                    targetFile = validateTargetFile(targetPath, true);
                } catch (ExtException e) {
                    Util.showMessage(e.getMessage(), bundle.getString("Check_Out"), 0);
                }

                if (targetFile == null) {
                    return;
                }

                CursorMgr.pushWaitCursor(parent);
                // If the download fails, the file record is left unchanged and the method returns
                // after restoring the cursor.
                if (!ForumAttachmentPanel.saveToFile(targetPath, file.getSequence(), file.getFileType(), targetFile)) {
                    CursorMgr.popCursor(parent);
                    return;
                }

                // The path is stored under the file id only after a successful save, so
                // ForumCheckinDialog later prefills this same path when the file is checked back
                // in.
                Client.getUserOptions().getCollaborationOptions().setLocationName(file.getFileId(), targetPath);
                CursorMgr.popCursor(parent);
            }

            Date date = new Date();
            // Ownership passes to the current user, the reason text becomes the file's
            // description, and the modified date is set to now.
            file.setOwnerUserId(Client.getCurrentUser().getPersonID());
            file.setModifiedDate(date);
            file.setDescription(reason);
            CursorMgr.pushWaitCursor(parent);
            CollaborationDatabaseOperationResult result = CollaborationUtilities.updateFile(file, bundle.getString("Checking_out_file_"));
            CursorMgr.popCursor(parent);
            // Either flag shows a message, but the method carries on and still posts the event.
            if (result.success) {
                Util.showBundleMessage(bundle, "PSNext_was_interrupted_during");
            } else if (result.changed) {
                Util.showBundleMessage(bundle, "One_or_more_errors_occurred");
            }

            Util.getSandbox().getEventBus().post(SandboxEvent.create(27, Util.getSandbox(), file));
            // With open true, the saved copy is opened from targetFile, which is the validated
            // path whenever a local copy was made.
            if (open) {
                Util.openFile(targetFile, targetPath);
            }
        } catch (Throwable e) {
            throw ExtException.wrap(e, "Error occured in ForumCheckoutDialog.doCheckout");
        }
    }

    public void onCancel(ActionEvent actionEvent) {
        this.dispose();
    }

    public void onHelp(ActionEvent actionEvent) {
        this.openHelp("dlgCollaborationCheckOut");
    }

    /**
     * validateTargetFile runs here with requireFileName false, so a folder is accepted and an
     * existing file is not confirmed for overwrite. A path that does not exist yet is created and
     * deleted once by the probe. Any failure leaves currentFile null, and the chooser then starts
     * from the forum file's name.
     */
    public void onBrowse(ActionEvent actionEvent) {
        ExtJFileChooser fc = ExtJFileChooser.create("COLAB");
        String fileName = this.toField.getText();
        File currentFile = null;

        try {
            currentFile = validateTargetFile(fileName, false);
        } catch (ExtException ignored) {
            ;
        }

        if (currentFile == null) {
            fc.setSelectedFile(new File(this.file.getFileName()));
        } else if (currentFile.isDirectory()) {
            // The file name is joined as a child of the folder.
            fileName = new File(currentFile, this.file.getFileName()).getPath();
            fc.setSelectedFile(new File(fileName));
        } else {
            fc.setSelectedFile(currentFile);
        }

        int returnVal = fc.showOpenDialog(this);
        // 0 is JFileChooser.APPROVE_OPTION. If the user cancels, the field is left unchanged.
        if (returnVal == 0) {
            File selectedFile = fc.getSelectedFile();
            this.toField.setText(selectedFile.toString());
        }

    }
}
