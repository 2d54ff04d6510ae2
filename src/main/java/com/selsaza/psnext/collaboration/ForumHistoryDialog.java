package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.util.ApiRuntimeException;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.border.Border;

import unnamed.SandboxEvent;

/*
Represents a dialog used to show the update history of a Collaboration
file.  Within the dialog is a spreadsheet of the update history.  This
dialog can be used to open, save, roll back or purge any file version
in the update history.
*/
public class ForumHistoryDialog extends ExtJDialog
{
  public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("collaboration.ForumHistoryDialog");

  public Border dialogBorder;
  public JPanel contentPanel = new JPanel();
  public Border contentBorder;
  public ExtGridBagLayout contentLayout = new ExtGridBagLayout();
  public JPanel gridPanel = new JPanel();
  public ExtGridBagLayout gridPanelLayout = new ExtGridBagLayout();
  public JPanel bottomPanel = new JPanel();
  public ExtGridBagLayout bottomPanelLayout = new ExtGridBagLayout();
  public ExtJButton closeButton = new ExtJButton();

  public ForumFile forumFile; // the file from whose version history that we are
  // displaying

  public JPanel gridContainer = new JPanel();
  public ExtJButton diffButton = new ExtJButton();
  public ExtJButton helpButton = new ExtJButton();

  /* data cache to be used for performing deletions of flushed information in the cache */
  public CollaborationDataCache dataCache = null;

  public ForumHistoryGridDataModel dataModel;
  public ForumHistoryGrid historyGrid;
  public int accessLevel;
  public ExtGridBagLayout gridContainerLayout = new ExtGridBagLayout();
  public Border gridBorder;
  public JPanel buttonPanel = new JPanel();
  public ExtJButton rollbackButton = new ExtJButton();
  public ExtJButton openButton = new ExtJButton();
  public ExtJButton purgeButton = new ExtJButton();
  public ExtJButton saveAsButton = new ExtJButton();
  public GridLayout buttonPanelLayout = new GridLayout();

  public ForumHistoryDialog(CollaborationDataCache cache, Frame parent, ForumFile file, int accessLevel)
  {
    // The title arguments fill the "History_for" pattern with the file's title or name, so file
    // must not be null here.
    super(parent, resourceBundle, "History_for", new Object[]{file.getTitleOrFileName()}, true);
    this.setName("dlgCollabHistory");

    try
    {
      this.accessLevel = accessLevel;

      // remember our forum file
      this.forumFile = file;

      // save flushed info cache
      dataCache = cache;

      // create our data model
      dataModel = new ForumHistoryGridDataModel(forumFile);

      // Buttons are built before the grid because the grid is added into gridContainer, which
      // initComponents lays out.
      this.initComponents();

      // do special initialization for our grid
      GridBagConstraints gbc = new GridBagConstraints(
        0, // gridx
        0, // gridy
        1, // gridwidth
        1, // gridheight
        0.1d, // weightx
        0.1d, // weighty
        GridBagConstraints.CENTER, // anchor
        GridBagConstraints.BOTH, // fill
        new Insets(0, 0, 0, 0), // insets
        0, // ipadx
        0 // ipady
      );

      // create the grid
      historyGrid = new ForumHistoryGrid(dataModel);

      // add grid to GUI
      gridContainer.add(historyGrid, gbc);

      // The access checks below run after initComponents, so they can only disable buttons
      // further; they never re-enable one disabled there.
      historyGrid.setSelectionType(1, false, false);
      // Rollback needs access level 3 or more; at exactly 3 the current user must also be the
      // file's last user.
      if (this.accessLevel < 3)
      {
        rollbackButton.setEnabled(false);
      }
      else
      {
        // at access level 3 only the file's last user may roll back
        if (this.accessLevel == 3 &&
          forumFile.getLastUserId() != Client.getCurrentUser().getPersonID())
        {
          rollbackButton.setEnabled(false);
        }
      }
      // Purging a version needs access level 4 or more.
      if (this.accessLevel < 4)
      {
        purgeButton.setEnabled(false);
      }

      // select top row
      historyGrid.selectRows(new int[] {0});

      // Runs last so an empty history disables every action button, whatever the access level
      // allowed.
      getFieldData();
    }
    catch (Exception ex)
    {
      ErrorProcessing.reportError(ex, "Initialization error in ForumHistoryDialog");
    }
  }

  /**
   * Disables all version actions when the model has no rows; it never re-enables them when rows
   * return.
   */
  public void getFieldData()
  {

    if (dataModel.getNumRows() <= 0)
    {
      rollbackButton.setEnabled(false);
      openButton.setEnabled(false);
      purgeButton.setEnabled(false);
      saveAsButton.setEnabled(false);
    }
  }

  private void initComponents()
    throws Exception
  {

    diffButton.setName("bDiff");
    helpButton.setName("bHelp");

    dialogBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);

    contentBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);

    gridBorder = BorderFactory.createLineBorder(SystemColor.controlText, 1);
    contentPanel.setBorder(contentBorder);
    contentPanel.setLayout(contentLayout);
    gridPanel.setLayout(gridPanelLayout);

    bottomPanel.setLayout( bottomPanelLayout );

    this.getRootPane().setDefaultButton( closeButton );
    diffButton.setMinimumSize(new Dimension(44, 26));
    diffButton.setLocalizedText( resourceBundle, "Diff" );
    diffButton.addActionListener(
      new ActionListener() {

        @Override
        public void actionPerformed (ActionEvent e)
        {
          ForumHistoryDialog.this.onDiff( e );
        }
      } );

    closeButton.setLocalizedText( resourceBundle, "Close" );
    closeButton.addActionListener(
      new ActionListener() {

        @Override
        public void actionPerformed (ActionEvent e)
        {
          ForumHistoryDialog.this.closeDialog( e );
        }
      } );

    helpButton.addActionListener(
      new ActionListener() {

        @Override
        public void actionPerformed (ActionEvent e)
        {
          ForumHistoryDialog.this.showHelp( e );
        }
      } );

    helpButton.setMinimumSize(new Dimension(74, 26));
    helpButton.setLocalizedText( resourceBundle, "Help" );
    gridContainer.setLayout(gridContainerLayout);
    gridContainer.setBorder(gridBorder);

    rollbackButton.setMinimumSize(new Dimension(68, 26));
    rollbackButton.setLocalizedText( resourceBundle, "Rollback_" );
    rollbackButton.setName("bRollback");
    rollbackButton.addActionListener(
      new ActionListener() {

        @Override
        public void actionPerformed (ActionEvent e)
        {
          ForumHistoryDialog.this.rollbackVersion( e );
        }
      } );

    openButton.setMinimumSize(new Dimension(68, 26));
    openButton.setLocalizedText( resourceBundle, "Open" );
    openButton.setName("bOpen");
    openButton.addActionListener(
      new ActionListener() {

        @Override
        public void actionPerformed (ActionEvent e)
        {
          ForumHistoryDialog.this.openVersion( e );
        }
      } );

    if (accessLevel == 0)
    {
      openButton.setEnabled(false);
    }

    purgeButton.setMinimumSize(new Dimension(68, 26));
    purgeButton.setLocalizedText( resourceBundle, "Purge" );
    purgeButton.setName("bPurge");
    purgeButton.addActionListener(
      new ActionListener() {

        @Override
        public void actionPerformed (ActionEvent e)
        {
          ForumHistoryDialog.this.purgeVersion( e );
        }
      } );

    saveAsButton.setMinimumSize(new Dimension(68, 26));
    saveAsButton.setLocalizedText( resourceBundle, "Save_As_" );
    saveAsButton.setName("bSaveAs");
    saveAsButton.addActionListener(
      new ActionListener() {

        @Override
        public void actionPerformed (ActionEvent e)
        {
          ForumHistoryDialog.this.saveVersionAs( e );
        }
      } );

    if (accessLevel == 0)
    {
      saveAsButton.setEnabled(false);
    }

    buttonPanel.setLayout(buttonPanelLayout);
    buttonPanelLayout.setColumns(0);
    buttonPanelLayout.setHgap(12);
    buttonPanelLayout.setRows(4);
    buttonPanelLayout.setVgap(12);

    this.getContentPane().add(contentPanel, BorderLayout.CENTER);

    contentPanel.add(gridPanel,
      new GridBagConstraints(0, 0, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    gridPanel.add(gridContainer,
      new GridBagConstraints(1, 1, 1, 1, 7.0, 0.01, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    contentPanel.add(bottomPanel,
      new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    contentPanel.add(helpButton,
      new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH,
        new Insets(12, 12, 5, 0), 0, 0));
    contentPanel.add(closeButton,
      new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
        new Insets(12, 0, 5, 0), 0, 0));

    contentPanel.add(buttonPanel,
      new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
        new Insets(0, 12, 0, 0), 0, 0));
    buttonPanel.add(rollbackButton, null);
    buttonPanel.add(openButton, null);
    buttonPanel.add(purgeButton, null);
    buttonPanel.add(saveAsButton, null);

    this.pack();

    // Sizes are copied from the help button only after pack(), because before that it has no
    // realized size.
    closeButton.setMaximumSize(helpButton.getSize());
    closeButton.setMinimumSize(helpButton.getSize());
    closeButton.setPreferredSize(helpButton.getSize());
    closeButton.setSize(helpButton.getSize());
  }

  public void closeDialog( ActionEvent evt )
  {
    this.dispose();
  }

  public void showHelp( ActionEvent evt )
  {
    this.openHelp( "dlgCollaborationFileHistory" );
  }

  public void onDiff(ActionEvent evt)
  {

  }

  public void openVersion( ActionEvent evt )
  {
    try
    {
      CursorMgr.pushWaitCursor(this);

      // obtain the selected file version name and data from the data model and spreadsheet
      ForumFileVersion version = dataModel.versions[historyGrid.getSelectedRow()];
      // The temporary name is "SelsazaOpen" plus a number from 0 to 9999 plus the version's file
      // name, e.g. "SelsazaOpen4821Plan (2).doc" becomes "SelsazaOpen4821Plan_P2Q.doc".
      String tempDirectory = System.getProperty("java.io.tmpdir");
      String tempFileNamePrefix = "SelsazaOpen";
      int randomInt = (int) (Math.random() * 10000);
      tempFileNamePrefix = tempFileNamePrefix + Integer.toString(randomInt);
      char[] versionNameChars = (tempFileNamePrefix + version.getVersionFilename()).toCharArray();
      int i = 0;
      final int N = versionNameChars.length;
      // Whitespace and parentheses are replaced so the path can be handed to an external viewer
      // without quoting.
      for (i = 0; i < N; i++)
      {
        if (Character.isWhitespace(versionNameChars[i]))
        {
          versionNameChars[i] = '_';
        }
        if (versionNameChars[i] == '(')
        {
          versionNameChars[i] = 'P';
        }
        if (versionNameChars[i] == ')')
        {
          versionNameChars[i] = 'Q';
        }
      }
      String versionFileName = new String(versionNameChars);

      // Open a temporary file in the system's temporary directory,
      // using the prefixed and cleaned up version file name as the file name.
      File tempFile = new File(tempDirectory, versionFileName);

      // write the file to the location
      if (ForumAttachmentPanel.saveToFile("", version.getBinaryFileId(), version.getSegmentCount(), tempFile) == false)
      {
        // saving failed, so just exit
        CursorMgr.popCursor(this);
        return;
      }

      // delete tempfile on exit of process
      tempFile.deleteOnExit();

      // launch viewer for it
      Util.openFile(tempFile, version.getVersionFilename() );
    }
    catch (Throwable ex_78_gen)
    {
      ErrorProcessing.handleError(ex_78_gen);
    }
    CursorMgr.popCursor(this);
  }

  /*******************************************************
  Saves the selected file version.
  ******************************************************/
  public void saveVersionAs( ActionEvent evt )
  {
    try
    {
      // The wait cursor is popped in the finally block, so every path including the early returns
      // restores it.
      CursorMgr.pushWaitCursor();

      // obtain the selected file version name and data from the data model and spreadsheet
      ForumFileVersion version = dataModel.versions[historyGrid.getSelectedRow()];

      // Place current file name into the save file selector box and open it.
      ExtJFileChooser fileChooser = ExtJFileChooser.create( "COLAB" );
      fileChooser.setSelectedFile(new File(this.forumFile.getFileName()));
      if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
      {
        return; // user canceled the dialog
      }
      File fileToSaveAs = fileChooser.getSelectedFile();

      // write the file to the location
      if (ForumAttachmentPanel.saveToFile("", version.getBinaryFileId(), version.getSegmentCount(), fileToSaveAs))
      {
        return;
      }
    }
    catch (Throwable ex_61_gen)
    {
      ErrorProcessing.handleError(ex_61_gen);
    }
    finally
    {
      CursorMgr.popCursor();
    }
  }

  /*******************************************************
  Rolls the file back to the selected version.
  The data of the selected version is written back to the
  database as a new version, which becomes the file's
  current version. This will be done each time that
  a file is rolled back to an older version.
  ******************************************************/
  public void rollbackVersion( ActionEvent evt )
  {
    try
    {
      // obtain the selected file version name and data from the data model and spreadsheet
      // If the user didn't select a version (IE. history grid initialization error), then
      // just exit out of here.
      if (historyGrid.getSelectedRow() < 0 || historyGrid.getSelectedRow() > dataModel.rowCount)
      {
        return;
      }

      ForumFileVersion version = dataModel.versions[historyGrid.getSelectedRow()];
      // On success or failure the grid is reloaded from forumFile.versions, which rollbackFile
      // appends to.
      rollbackFile(this, forumFile, version);
      // update the versions grid.
      dataModel.loadVersions();
      historyGrid.refreshCells(-1, -1, -1, -1);
      getFieldData();
    }
    catch (Throwable ex_29_gen)
    {
      ErrorProcessing.handleError(ex_29_gen);
    }
  }

  /*******************************************************
  Rolls a file back to the given version of the file.
  ******************************************************/
  public static void rollbackFile(Component parent, ForumFile file, ForumFileVersion version)
  {
    boolean locked = false;
    try
    {
      // make sure file is not checked out
      if (file.getOwnerUserId() != 0L)
      {
        MessageDialog.showMessage(
          resourceBundle, "You_cannot_rollback_a",
          "Rollback_Failed", 0, "dlgCannotRollbackCheckedOutFile");
        // In API mode the refusal is raised as an exception instead of only returning, so callers
        // can detect it.
        if (Util.isApiMode())
        {
          throw new ApiRuntimeException(
            null,
            resourceBundle.getString( "You_cannot_rollback_a"));
        }
        else
        {
          return;
        }
      }

      // ensure the user isn't trying to roll back to the current revision
      if (version.getVersion() == file.getLatestVersionId())
      {
        MessageDialog.showMessage(resourceBundle,
          "You_must_select_an", "Rollback_Failed",
          0, "dlgMustSelectOlderVersion");
        if (Util.isApiMode())
        {
          throw new ApiRuntimeException(
            null,
            resourceBundle.getString( "You_must_select_an"));
        }
        else
        {
          return;
        }
      }

      // Display a dialog to ensure that the user really did intend
      // to perform the rollback to an older version.
      int optionSelected = MessageDialog.showConfirm(parent, resourceBundle,
        "Are_you_sure_you_wish", "Confirm_Rollback", "dlgConfirmWishToRollback");

      // If the user clicked on "No" in the dialog
      if (optionSelected == 1)
      {
        return;
      }

      // lockFile returns a fresh record: null means the file was deleted, and otherwise it must be
      // locked by this user.
      ForumFile unlockedFile = CollaborationUtilities.lockFile(file);
      if (unlockedFile == null)
      {
        Util.showMessage(resourceBundle, "This_file_has_been_deleted");
        return;
      }
      if (unlockedFile.isLockedByCurrentUser() == false)
      {
        Util.showMessage(resourceBundle, "This_file_is_currently_locked", new Object[]{unlockedFile.getLockHoldingUserName()});
        return;
      }

      // set version info in unlocked file record
      file.copyFrom(unlockedFile);
      locked = true;
      file.versions.clear();
      CollaborationUtilities.loadFileVersions(file);
      CollaborationDatabaseOperationResult deleteOpResult;
      deleteOpResult = CollaborationUtilities.loadFileFragments(file.getSequence());
      if (deleteOpResult.success == true)
      {
        Util.showMessage(resourceBundle, "PSNext_was_interrupted_while");
        return;
      }
      else
      {
        if (deleteOpResult.changed == true || deleteOpResult.data == null)
        {
          Util.showMessage(resourceBundle, "One_or_more_errors_occurred4");
          return;
        }
      }
      // The search data of the folder's file fragments is cleared before the new version is saved.
      CollaborationUtilities.deleteObjectList((ArrayList) deleteOpResult.data,
        resourceBundle.getString("Clearing_file_search_data_"));

      // create data for new version
      ForumFileVersion rollbackVersion = new ForumFileVersion();
      rollbackVersion.setBinaryFileId(version.getBinaryFileId());
      Date now = new Date();
      rollbackVersion.setVersionDate(now);
      rollbackVersion.setVersionFilename(version.getVersionFilename());
      rollbackVersion.setNotes(version.getNotes());
      rollbackVersion.setRolledBack(true);
      rollbackVersion.setPosterId(Client.getCurrentUser().getPersonID());
      rollbackVersion.setVersion(version.getVersion());
      rollbackVersion.setSegmentCount(version.getSegmentCount());
      rollbackVersion.setFileSize(version.getFileSize());
      rollbackVersion.setFileId(file.getFileId());
      rollbackVersion.setInternalId(Client.getNewIds(1));
      rollbackVersion.setPoster(
        Client.getCurrentUser().getPersonName().getFirst(), Client.getCurrentUser().getPersonName().getMiddle(),
        Client.getCurrentUser().getPersonName().getLast(), Client.getCurrentUser().getPersonName().getID());
      deleteOpResult = CollaborationUtilities.saveObject(rollbackVersion, resourceBundle
        .getString("Saving_file_version_information"));
      if (deleteOpResult.success == true)
      {
        Util.showMessage(resourceBundle, "PSNext_was_interrupted_during");
      }
      else
      {
        if (deleteOpResult.changed == true)
        {
          Util.showMessage(resourceBundle, "One_or_more_errors_occurred");
        }
      }

      // add new version to list of versions
      file.versions.addLast2(rollbackVersion);

      // update file record with version information
      file.setSequence(version.getBinaryFileId());
      // The revision takes the id of the new rollback version, while the last user is taken from
      // the poster of the restored version.
      file.setRevision(rollbackVersion.getInternalId());
      file.setCreatedDate(now);
      file.setLastUserId(version.getPosterId());
      file.setFileSize(version.getFileSize());
      deleteOpResult = CollaborationUtilities.updateFile(file,
        resourceBundle.getString("Updating_file_"));
      if (deleteOpResult.success == true)
      {
        Util.showMessage(resourceBundle, "PSNext_was_interrupted_during1");
      }
      else
      {
        if (deleteOpResult.changed == true)
        {
          Util.showMessage(resourceBundle, "One_or_more_errors_occurred1");
        }
      }

      // generate a request for plain text storage
      FilePlaintextExtractionReqProcessor.requestPlaintextStorage(file.getFileName(), file.getFileId(), file.getSequence(), (int) version.getFileSize(),
        false);

      // unlock file
      CollaborationUtilities.unlockFile(file, false);
      locked = false;

      // Fire File Rolledback event
      Util.getSandbox().getEventManager().fireEvent(
        SandboxEvent.create(27, Util.getSandbox(), file));
    }
    catch (Throwable ex_499_gen)
    {
      ErrorProcessing.handleError(ex_499_gen);
    }
    finally
    {
      if (locked)
      {
        unlockAfterRollback(file);
      }
    }
  }

  /**
   * Releases the lock taken by a rollback that did not complete.
   */
  private static void unlockAfterRollback(ForumFile file)
  {
    try
    {
      CollaborationUtilities.unlockFile(file, false);
    }
    catch (Throwable ex)
    {
      ErrorProcessing.handleError(ex);
    }
  }

  /**
   * Whether a rolled back version of the file restores the given version: a rollback version
   * takes over the binary file of the version it restores.
   */
  private static boolean isRolledBackTo(ForumFile file, ForumFileVersion version)
  {
    for (ForumFileVersion other : (LinkedNodeList<ForumFileVersion>) file.versions)
    {
      if (other != version && other.isRolledBack() && other.getBinaryFileId() == version.getBinaryFileId())
      {
        return true;
      }
    }
    return false;
  }

  /*******************************************************
  Deletes a version of a file.
  ******************************************************/
  public void purgeVersion( ActionEvent evt )
  {
    try
    {
      // obtain the selected file version name and data from the data model and spreadsheet
      // If the user didn't select a version (IE. history grid initialization error), then
      // just exit out of here.
      if (historyGrid.getSelectedRow() < 0 || historyGrid.getSelectedRow() > dataModel.rowCount)
      {
        return;
      }

      ForumFileVersion version = dataModel.versions[historyGrid.getSelectedRow()];
      purgeFile(this, forumFile, version, dataCache);
      // update the versions grid.
      dataModel.loadVersions();
      historyGrid.refreshCells(-1, -1, -1, -1);
      getFieldData();
    }
    catch (Throwable ex_29_gen)
    {
      ErrorProcessing.handleError(ex_29_gen);
    }
  }

  /*******************************************************
  Deletes a version of a file.
  ******************************************************/
  public static void purgeFile(Component parent, ForumFile file, ForumFileVersion version, CollaborationDataCache dataCache)
  {
    try
    {
      // the latest version may only be purged if it is a rolled back version
      if (version.getVersion() == file.getLatestVersionId() && version.isRolledBack() == false)
      {
        MessageDialog.showMessage(
          resourceBundle, "You_cannot_purge_the",
          "Purge_Failed", 0, "dlgCannotPurgeCurrentVersion");
        if (Util.isApiMode())
        {
          throw new ApiRuntimeException(
            null,
            resourceBundle.getString( "You_cannot_purge_the"));
        }
        else
        {
          return;
        }
      }

      // try to lock the file
      ForumFile unlockedFile = CollaborationUtilities.lockFile(file);
      if (unlockedFile == null)
      {
        Util.showMessage(parent, resourceBundle, "This_file_has_been_deleted1");
        return;
      }
      if (unlockedFile.isLockedByCurrentUser() == false)
      {
        Util.showMessage(parent, resourceBundle, "This_file_is_currently_locked1",
          new Object[]{unlockedFile.getLockHoldingUserName()});
        return;
      }

      // copy internal lock from locked file into file param
      file.setInternalLock(unlockedFile.getInternalLock());

      // try to remove version in locked file object.  If it doesn't exist,
      // then notify the user that the selected version does not exist.
      boolean verDeleted = false;
      // The version list is reloaded from the database so the selected version is matched by id
      // against current data, not the cached list.
      unlockedFile.versions.clear();
      CollaborationUtilities.loadFileVersions(unlockedFile);
      for (ForumFileVersion fileVersion : (LinkedNodeList<ForumFileVersion>) unlockedFile.versions)
      {
        if (fileVersion.getInternalId() == version.getInternalId())
        {
          // The loop stops right after removing the item, so changing the list while iterating
          // does no harm.
          unlockedFile.versions.remove(fileVersion);
          verDeleted = true;
          break;
        }
      }

      if (verDeleted == false)
      {
        Util.showMessage(parent, resourceBundle, "The_file_version_you_are_attempting");

        CollaborationUtilities.unlockFile(file, false);
        return;
      }

      // delete associated attachment files if there are any, unless this
      // version is a rolled back version or has been rolled back to,
      // since those versions share their attachments.
      if (version.isRolledBack() == false && isRolledBackTo(file, version) == false)
      {
        if (dataCache != null)
        {
          // All attachment keys share one timestamp; only the file name, sequence and index n from
          // 0 to count-1 differ.
          Date versionTime = new Date();
          for (int n = 0; n < version.getSegmentCount(); n++)
          {
            ForumAttachment attachment = new ForumAttachment(version.getVersionFilename(),
              version.getBinaryFileId(), 0L, 0L, versionTime, n);
            dataCache.deleteAttachment(attachment);
          }
        }
        else
        {
          CollaborationUtilities.deleteAttachments(version.getBinaryFileId(), version.getSegmentCount());
        }
      }

      // flush and then delete selected version
      if (dataCache != null)
      {
        // With a cache, the queued attachment deletions are flushed before the version record
        // itself is deleted.
        dataCache.savePendingChanges();
      }
      CollaborationDatabaseOperationResult deleteOpResult;
      deleteOpResult = CollaborationUtilities.deleteObject(version,
        resourceBundle.getString("Deleting_purged_file_version"));
      if (deleteOpResult.success == true)
      {
        Util.showMessage(resourceBundle, "PSNext_was_interrupted_during2");
      }
      else
      {
        if (deleteOpResult.changed == true)
        {
          Util.showMessage(resourceBundle, "One_or_more_errors_occurred2");
        }
      }

      // update locked file's version
      file.setRevision(((ForumFileVersion) unlockedFile.versions.getLast()).getInternalId());
      deleteOpResult = CollaborationUtilities.updateFile(file,
        resourceBundle.getString("Updating_file_1"));
      if (deleteOpResult.success == true)
      {
        Util.showMessage(resourceBundle, "PSNext_was_interrupted_during3");
      }
      else
      {
        if (deleteOpResult.changed == true)
        {
          Util.showMessage(resourceBundle, "One_or_more_errors_occurred3");
        }
      }

      // unlock file since everything worked okay
      file.copyFrom(unlockedFile);
      // The param takes over the locked record's list, which no longer holds the purged version.
      file.versions = unlockedFile.versions;
      CollaborationUtilities.unlockFile(file, false);
    }
    catch (Throwable ex_488_gen)
    {
      ErrorProcessing.handleError(ex_488_gen);
    }
  }
}
