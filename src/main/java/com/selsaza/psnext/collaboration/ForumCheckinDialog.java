/*
 * Lets the user choose a local file and notes, then uploads that file as the next revision of a
 * forum file. The OK handler passes the path, notes and keep-checked-out flag to the static
 * checkIn, which can also run without the dialog. checkIn validates the path and saves the bytes
 * as an attachment. It then saves a version record that shares the attachment's new id, deletes
 * the file's old fragments, and advances the forum file's sequence and revision before saving it.
 * Once the wait cursor is pushed on the parent, it is popped again on every path out of checkIn.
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
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

import unnamed.SandboxEvent;

/**
 * The Swing components are public fields that getFieldData builds once. file is the forum file
 * being checked in, and checkIn later changes this same object in place.
 */
public class ForumCheckinDialog extends ExtJDialog {
   public static ResourceBundle bundle = ExtResourceBundle.getBundle("collaboration.ForumCheckinDialog");
   public Border border;
   public JPanel contentPanel = new JPanel();
   public Border panelBorder;
   public ExtGridBagLayout contentLayout = new ExtGridBagLayout();
   public JPanel fieldPanel = new JPanel();
   public ExtJLabel fromLabel = new ExtJLabel(false);
   public ExtJTextField fromField = new ExtJTextField();
   public ExtJButton browseButton = new ExtJButton();
   public ExtJLabel notesLabel = new ExtJLabel(false);
   public ExtGridBagLayout fieldLayout = new ExtGridBagLayout();
   public LimitedJTextArea notesArea = new LimitedJTextArea(255);
   public ExtJCheckBox keepCheckedOutBox = new ExtJCheckBox();
   public JScrollPane notesScrollPane = new JScrollPane();
   public ForumFile file;
   public ExtJButton okButton = new ExtJButton();
   public JPanel buttonPanel = new JPanel();
   public ExtJButton cancelButton = new ExtJButton();
   public ExtJButton helpButton = new ExtJButton();
   public GridLayout buttonLayout = new GridLayout();

   public ForumCheckinDialog(Frame frame, ForumFile forumFileIn) {
      super(frame, bundle, "Check_In_0", new Object[]{forumFileIn.getTitleOrFileName()}, true);
      this.setName("dlgCollabCheckIn");

      try {
         this.file = forumFileIn;
         // getFieldData sets fromField to an empty string, so it has to run before the remembered
         // path is written on the next line or the prefill would be lost.
         this.getFieldData();
         // Prefill with the local path last used for this file
         this.fromField.setText(Client.getUserOptions().getCollaborationOptions().getLocationName(this.file.getFileId()));
      } catch (Exception e) {
         // Exceptions are reported here, not thrown, so the caller still gets a dialog object.
         ErrorProcessing.reportWithContext(e, "Initialization error in ForumCheckinDialog");
      }

   }

   private void getFieldData() throws Exception {
      this.border = BorderFactory.createEmptyBorder(12, 12, 12, 12);
      this.panelBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);
      this.contentPanel.setBorder(this.panelBorder);
      this.contentPanel.setLayout(this.contentLayout);
      this.fromLabel.setName("labelFrom");
      this.fromLabel.setBundleText(bundle, "From_");
      this.fromField.setName("tfFrom");
      this.fromLabel.setLabelFor(this.fromField);
      this.fromField.setText("");
      this.browseButton.setBundleText(bundle, "Browse_");
      this.browseButton.setName("bBrowse");
      this.browseButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent actionEvent) {
            ForumCheckinDialog.this.onBrowse(actionEvent);
         }
      });
      this.notesLabel.setName("labelNotes");
      this.notesLabel.setHorizontalAlignment(2);
      this.notesLabel.setBundleText(bundle, "Notes_");
      this.notesLabel.setLabelFor(this.notesArea);
      this.notesArea.setName("tfNotes");
      this.fieldPanel.setLayout(this.fieldLayout);
      this.notesArea.setWrapStyleWord(true);
      this.keepCheckedOutBox.setTextFromBundle(bundle, "Keep_checked_out");
      this.keepCheckedOutBox.setName("chkKeepCheckedOut");
      this.okButton.setMinimumSize(new Dimension(74, 26));
      this.helpButton.setName("bHelp");
      this.helpButton.setMinimumSize(new Dimension(74, 26));
      this.cancelButton.setMinimumSize(new Dimension(74, 26));
      // Pressing Enter fires the OK button, which runs onOk.
      this.getRootPane().setDefaultButton(this.okButton);
      this.okButton.setBundleText(bundle, "OK");
      this.okButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent actionEvent) {
            ForumCheckinDialog.this.onOk(actionEvent);
         }
      });
      this.buttonPanel.setLayout(this.buttonLayout);
      this.cancelButton.setBundleText(bundle, "Cancel");
      this.cancelButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent actionEvent) {
            ForumCheckinDialog.this.onCancel(actionEvent);
         }
      });
      this.helpButton.setBundleText(bundle, "Help");
      this.helpButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent actionEvent) {
            ForumCheckinDialog.this.onHelp(actionEvent);
         }
      });
      this.buttonLayout.setHgap(12);
      this.buttonLayout.setVgap(12);
      this.getContentPane().add(this.contentPanel, "Center");
      // These numbers are GridBagConstraints constants: anchor 10 is CENTER, 17 WEST, 18 NORTHWEST
      // and 13 EAST, while fill 0 is NONE, 1 BOTH and 2 HORIZONTAL. With weight 1.0 in both
      // directions, the field panel takes any extra space when the dialog is resized.
      this.contentPanel.add(this.fieldPanel, new GridBagConstraints(0, 0, 3, 1, 1.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
      this.fieldPanel.add(this.fromLabel, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 12, 0), 0, 0));
      this.fieldPanel.add(this.notesLabel, new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
      this.fieldPanel.add(this.fromField, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(0, 6, 12, 0), 0, 0));
      this.fieldPanel.add(this.browseButton, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 6, 12, 0), 0, 0));
      // The notes area spans columns 1 and 2, so it sits under both the path field and the Browse
      // button, and it takes the panel's spare vertical space.
      this.fieldPanel.add(this.notesScrollPane, new GridBagConstraints(1, 1, 2, 2, 1.0D, 1.0D, 10, 1, new Insets(0, 6, 6, 0), 0, 0));
      this.contentPanel.add(this.keepCheckedOutBox, new GridBagConstraints(0, 1, 3, 1, 1.0D, 0.0D, 18, 2, new Insets(6, 0, 6, 0), 0, 0));
      // The button panel is anchored EAST with no fill. The GridLayout gives OK, Cancel and Help
      // equal widths with 12-pixel gaps between them.
      this.contentPanel.add(this.buttonPanel, new GridBagConstraints(0, 2, 3, 2, 0.0D, 0.0D, 13, 0, new Insets(0, 0, 0, 0), 0, 0));
      this.buttonPanel.add(this.okButton, (Object)null);
      this.buttonPanel.add(this.cancelButton, (Object)null);
      this.buttonPanel.add(this.helpButton, (Object)null);
      this.notesScrollPane.getViewport().add(this.notesArea);
      // Policy 31 is JScrollPane's HORIZONTAL_SCROLLBAR_NEVER. With line wrapping turned on below,
      // long notes wrap at word boundaries instead of scrolling sideways.
      this.notesScrollPane.setHorizontalScrollBarPolicy(31);
      this.notesScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
      this.notesArea.setWrapStyleWord(true);
      this.notesArea.setLineWrap(true);
   }

   /**
    * Returns the File for sourcePath or throws ExtException with a bundle message. The checks run
    * in order: an empty string fails, then a missing path (which is appended to the message), then
    * a directory, which fails only when requireFileName is true, then an existing regular file of
    * zero bytes. A directory is never checked for size. So onBrowse, which passes false, can get a
    * folder back, while checkIn, which passes true, only ever gets a non-empty regular file.
    */
   public static File validateSourceFile(String sourcePath, boolean requireFileName) throws ExtException {
      if (sourcePath.length() <= 0) {
         throw new ExtException(bundle.getString("You_have_not"));
      } else {
         File sourceFile = new File(sourcePath);
         if (!sourceFile.exists()) {
            throw new ExtException(bundle.getString("PSNext_was_unable_to") + sourcePath);
         } else {
            if (sourceFile.isDirectory()) {
               if (requireFileName) {
                  throw new ExtException(bundle.getString("You_must_specify_a_filename_"));
               }
            } else if (sourceFile.length() == 0L) {
               throw new ExtException(bundle.getString("The_file_you_specified_contains"));
            }

            return sourceFile;
         }
      }
   }

   /**
    * Disables OK and Cancel so a second click cannot start another check-in during this one. The
    * dialog is then disposed whether checkIn finished, returned early or threw, and errors are
    * reported rather than rethrown.
    */
   public void onOk(ActionEvent actionEvent) {
      try {
         this.okButton.setEnabled(false);
         this.cancelButton.setEnabled(false);
         checkIn(this, this.keepCheckedOutBox.isSelected(), this.fromField.getText(), this.file, this.notesArea.getText());
      } catch (Throwable e) {
         ErrorProcessing.report(e);
      }

      this.dispose();
   }

   /**
    * parent is used only for the wait cursor. Validation problems are shown to the user and end
    * the method quietly. Any other failure is wrapped in ExtException after the cursor is
    * restored.
    */
   public static void checkIn(Component parent, boolean keepCheckedOut, String sourcePath, ForumFile file, String notes) throws ExtException {
      // This flag becomes true only after the wait cursor is pushed, so the final catch pops the
      // cursor only if one was pushed. The returns before the push leave the cursor alone.
      boolean cursorPushed = false;
      try {
         // An empty path gets its own message here, under a different title, before
         // validateSourceFile is ever called.
         if (sourcePath.length() <= 0) {
            Util.showMessage(bundle.getString("You_have_not"), bundle.getString("Unable_To_Find_File"), 0);
            return;
         }

         File sourceFile = null;

         // A validation error is shown and swallowed, which leaves sourceFile null so the check
         // below returns.
         try {
            sourceFile = validateSourceFile(sourcePath, true);
         } catch (ExtException e) {
            Util.showMessage(e.getMessage(), bundle.getString("Check_In"), 0);
         }

         if (sourceFile == null) {
            return;
         }

         CursorMgr.pushWaitCursor(parent);
         cursorPushed = true;
         ForumAttachment attachment = new ForumAttachment();
         // One id serves both records. It becomes the attachment key, the version's binary file id
         // and the file's new sequence, and the version's internal id is that id plus one. For
         // example, an id of 500 gives attachment key 500, internal id 501 and sequence 500.
         long sequenceLong = Client.getNextId(2);
         // The current revision is stamped on the attachment and on the new version. The file's
         // own revision goes up only at the end, so a file at revision 4 stores version 4 and is
         // left at 5.
         long revision = file.getRevision();
         Date date = new Date();
         attachment.setFile(sourceFile);
         attachment.setUploadDate(date);
         attachment.setFileSize(sourceFile.length());
         attachment.setOwnerId(Client.getCurrentUser().getPersonID());
         attachment.setAttachmentKey(sequenceLong);
         attachment.setRevision(revision);
         attachment.setContentType(notes);

         try {
            // A false result or a thrown error stops the check-in before any version record is
            // written. The cursor is popped by hand here because these returns skip the pop at the
            // end of the method.
            if (!CollaborationUtilities.saveAttachment(attachment, file.getFileId(), false)) {
               CursorMgr.popCursor(parent);
               return;
            }
         } catch (Throwable e) {
            ErrorProcessing.report(e);
            CursorMgr.popCursor(parent);
            return;
         }

         ForumFileVersion newForumFileVersion = new ForumFileVersion();
         newForumFileVersion.setBinaryFileId(sequenceLong);
         newForumFileVersion.setVersionDate(date);
         newForumFileVersion.setVersionFilename(attachment.getFileName());
         newForumFileVersion.setNotes(notes);
         newForumFileVersion.setPosterId(Client.getCurrentUser().getPersonID());
         newForumFileVersion.setFileSize(sourceFile.length());
         newForumFileVersion.setSegmentCount(ForumAttachment.countBlocks(newForumFileVersion.getFileSize()));
         newForumFileVersion.setVersion(revision);
         newForumFileVersion.setFileId(file.getFileId());
         newForumFileVersion.setInternalId(sequenceLong + 1L);
         newForumFileVersion.setPoster(Client.getCurrentUser().getPersonName().getFirst(), Client.getCurrentUser().getPersonName().getMiddle(), Client.getCurrentUser().getPersonName().getLast(), Client.getCurrentUser().getPersonName().getID());
         // Either flag on the save result leads to a message and an early return. The check-in
         // continues only when success and changed are both false.
         CollaborationDatabaseOperationResult result = CollaborationUtilities.saveObject(newForumFileVersion, bundle.getString("Saving_file_version_information"));
         if (result.success) {
            Util.showBundleMessage(bundle, "PSNext_was_interrupted_during1");
            CursorMgr.popCursor(parent);
            return;
         } else if (result.changed) {
            Util.showBundleMessage(bundle, "One_or_more_errors_occurred1");
            CursorMgr.popCursor(parent);
            return;
         }

         // Fragments are looked up by the file's sequence before that sequence is replaced below.
         // A null data list is treated as an error.
         CollaborationDatabaseOperationResult result2 = CollaborationUtilities.loadFileFragments(file.getSequence());
         if (result2.success) {
            Util.showBundleMessage(bundle, "PSNext_was_interrupted_while");
            CursorMgr.popCursor(parent);
            return;
         }

         if (result2.changed || result2.data == null) {
            Util.showBundleMessage(bundle, "One_or_more_errors_occurred");
            CursorMgr.popCursor(parent);
            return;
         }

         ArrayList fragments = (ArrayList)result2.data;
         CollaborationUtilities.deleteObjectList(fragments, bundle.getString("Deleting_file_search_data_"));
         file.versions.add(newForumFileVersion);
         file.setSequence(sequenceLong);
         // If the user does not keep the file checked out, the owner id is reset to 0. Otherwise
         // the existing owner stays.
         if (!keepCheckedOut) {
            file.setOwnerUserId(0L);
         }

         file.setFolderId(newForumFileVersion.getInternalId());
         file.setRevision(revision + 1L);
         file.setFileSize(newForumFileVersion.getFileSize());
         file.setFileId(newForumFileVersion.getFileId());
         file.setCreatedDate(date);
         file.setFileId(newForumFileVersion.getFileId());
         // Stores the source path under the file id. The constructor reads it back to prefill the
         // path the next time this file is checked in.
         Client.getUserOptions().getCollaborationOptions().setLocationName(file.getFileId(), sourcePath);
         // A failed file update only shows a message, and the event below is still posted.
         CollaborationDatabaseOperationResult fileSaveResult = CollaborationUtilities.updateFile(file, bundle.getString("Checking_in_file_"));
         if (fileSaveResult.success) {
            Util.showBundleMessage(bundle, "PSNext_was_interrupted_during2");
         } else if (fileSaveResult.changed) {
            Util.showBundleMessage(bundle, "One_or_more_errors_occurred2");
         }

         try {
            // A failure while posting the event is reported but not rethrown, so the method still
            // reaches the final cursor pop.
            Util.getSandbox().getEventBus().post(SandboxEvent.create(28, Util.getSandbox(), file));
         } catch (Throwable e) {
            ErrorProcessing.report(e);
         }
      } catch (Throwable e) {
         if (cursorPushed) {
            CursorMgr.popCursor(parent);
         }
         throw ExtException.wrap(e, "Error occured in ForumCheckoutDialog.doCheckout");
      }

      CursorMgr.popCursor(parent);
   }

   public void onCancel(ActionEvent actionEvent) {
      this.dispose();
   }

   public void onHelp(ActionEvent actionEvent) {
      this.openHelp("dlgCollaborationCheckIn");
   }

   /**
    * Preselects a file in the chooser. validateSourceFile runs with requireFileName false, so a
    * folder in the text field is accepted. Any validation failure, including an empty field,
    * leaves backup null, and the chooser then starts from the forum file's own name.
    */
   public void onBrowse(ActionEvent actionEvent) {
      ExtJFileChooser fc = ExtJFileChooser.create("COLAB");
      String fileName = this.fromField.getText();
      File backup = null;

      try {
         backup = validateSourceFile(fileName, false);
      } catch (ExtException ignored) {
         ;
      }

      if (backup == null) {
         fc.setSelectedFile(new File(this.file.getFileName()));
      } else if (backup.isDirectory()) {
         // The file's name is joined to the folder as a child, so the chooser lands inside it.
         fileName = new File(backup, this.file.getFileName()).getPath();
         // For example, a field holding /home/u/docs and a file named plan.txt open the chooser on
         // /home/u/docs/plan.txt.
         fc.setSelectedFile(new File(fileName));
      } else {
         fc.setSelectedFile(backup);
      }

      int returnVal = fc.showOpenDialog(this);
      // 0 is JFileChooser.APPROVE_OPTION. If the user cancels, the field keeps its text.
      if (returnVal == 0) {
         File file = fc.getSelectedFile();
         this.fromField.setText(file.toString());
      }

   }
}
