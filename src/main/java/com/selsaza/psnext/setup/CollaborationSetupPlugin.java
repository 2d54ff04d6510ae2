package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This class provides a mechanism to manage collaboration server specific
 * configurations such as Solr server location.
 */
public class CollaborationSetupPlugin extends JPanel implements SetupPlugin, PagePrinter.SnapshotPrint {

  /**
   * This bundle provides the help title, the plugin title, and all control texts.
   */
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("setup.CollaborationSetupPlugin");
  private static final HelpEditInfo helpInfo = new HelpEditInfo(bundle, "Documents");
  public static final String title = helpInfo.title;
  /**
   * Holds the Solr settings. The check box maps to the custom-icons flag and the server address
   * maps to the icon name.
   */
  private IssueTypeObject issueType = null;
  private SetupComponent setupComponent = null;
  private Sandbox sandbox;
  private boolean initialized = false;
  private boolean changed = false;
  private boolean validated = false;
  private boolean flag;
  /**
   * When true, refresh keeps the object fetched by onRemove instead of fetching it again. onApply
   * resets it.
   */
  private boolean preloaded = false;
  /**
   * True while the stored address is put into the field, so that only an address typed there
   * marks the page edited.
   */
  private boolean showingStored = false;
  private ExtJTitledPanel panel = new ExtJTitledPanel();
  private ExtJCheckBox useSolrCheck = new ExtJCheckBox();
  private ExtJLabel serverLabel = new ExtJLabel();
  private ExtJTextField serverAddressField = new ExtJTextField();
  private ExtJButton rebuildButton = new ExtJButton();
  private ExtJToolBar toolBar = new ExtJToolBar();
  private JMenuBar menuBar = new JMenuBar();
  /**
   * The key of this plugin, which can be <code>null</code>.
   */
  private String label = null;

  @Override
  public String getKey() {
    return label;
  }

  @Override
  public HelpEditInfo getHelpInfo() {
    return helpInfo;
  }

  /**
   * Get the localized name of this plugin.
   *
   * @return The localized name of this plugin
   */
  @Override
  public String toString() {
    return helpInfo.title;
  }

  @Override
  public void onCreate() {
    Util.clearItems(menuBar);
    Util.clearItems(toolBar);
  }

  public CollaborationSetupPlugin(final SetupComponent component, final String label) {
    this(component);
    this.label = label;
  }

  public CollaborationSetupPlugin(final SetupComponent component) {
    super();
    setName("panelCollabSetupPlug");
    setupComponent = component;
  }

  @Override
  public boolean hasChanges() {
    return changed;
  }

  @Override
  public void onEdited(final boolean dirty) {
    changed = dirty;
    // mark a clean object as dirty
    if (changed && issueType.getDBstate() == 1) {
      issueType.setDBstate(3);
    }
  }

  /**
   * Failures here are reported rather than thrown, so leaving the plugin is not blocked.
   */
  @Override
  public void onFinish() {
    try {
      // Remove our issue object lock.
      issueType.setMyLock(false);

      // Switch to work object.
      sandbox.unlock(137438953472L);
      // Re-fetches the sandbox's object after the lock is released.
      issueType = sandbox.getIssueTypeObject();
      // The fields show the stored values again, the edits left unsaved are dropped.
      onEdited(false);
      refresh();
    } catch (final Throwable t) {
      ErrorProcessing.reportWithContext(
              t,
              "Exception in CollaborationSetupPlugin.unlockIssueObjectWithoutSaving()");
    }
  }

  @Override
  public void onRemove() throws Throwable {
    final long solutionContext = 137438953472L;
    sandbox.lock(solutionContext, solutionContext,
            0, false);
    issueType = sandbox.getIssueTypeObject();
    // Set once the object is fetched, so a later refresh uses the object fetched here.
    preloaded = true;
  }

  /**
   * Commits changes to the IssueType object.
   *
   * @param doCommit
   */
  public void commitIssue(final boolean doCommit) {
    // Commits first and only then clears the changed flag. If save throws, the flag stays set.
    issueType.save(doCommit);

    // Called here merely to reset the changed flag and update state.
    onEdited(false);
  }

  /**
   * @return <code>true</code> if this object is in read-only mode, else
   * <code>false</code>
   */
  @Override
  public boolean isReadOnly() {
    return flag;
  }

  /**
   * @param readonly <code>true</code> if this object is to be in read-only
   * mode, else <code>false</code>
   */
  @Override
  public void setChanged(final boolean readonly) {
    // Despite the name, this sets the read-only flag that isReadOnly returns.
    flag = readonly;
  }

  /**
   * Checks whether the logged in user has the permission to edit this setup.
   *
   * @return <code>true</code> if the active user has the permission,
   * <code>false</code> otherwise.
   */
  public boolean hasSolrPermission() {
    // Edit permission for this setup is checked through the role on every exit from edit mode.
    return Client.getRights().hasLicenseRight(13);
  }

  @Override
  public void exitEditMode() {
    useSolrCheck.setEnabled(false);
    serverLabel.setEnabled(false);
    serverAddressField.setEnabled(false);
    rebuildButton.setEnabled(false);
    SetupComponent.showReadOnlyMessage(this.toString());
    setupComponent.setAllowEdit(hasSolrPermission());
  }

  @Override
  public void enterEditMode() {
    // The address field and rebuild button are enabled only while Solr use is checked, which
    // mirrors onUseSolrToggled.
    useSolrCheck.setEnabled(true);
    if (useSolrCheck.isSelected()) {
      serverLabel.setEnabled(true);
      serverAddressField.setEnabled(true);
      rebuildButton.setEnabled(true);
    }
    SetupComponent.showEditModeMessage(this.toString());
  }

  @Override
  public void addNotify() {
    super.addNotify();
  }

  @Override
  public void removeNotify() {
    super.removeNotify();
  }

  @Override
  public boolean isPending() {
    return validated;
  }

  @Override
  public void setPending(boolean toggle) {
    validated = toggle;
  }

  @Override
  public void buildMenus() {
    // buildUi must run first because it assigns the sandbox that is used on the next line.
    buildUi();
    issueType = sandbox.getIssueTypeObject();
    // Only sets the check box; an unchecked box is left as it is. A null icon name leaves the
    // field unchanged.
    if (issueType.getCustomIcons()) {
      useSolrCheck.setSelected(true);
    }

    showingStored = true;
    if (issueType.getIconName() != null) {
      serverAddressField.setText(issueType.getIconName());
    }
    showingStored = false;
    setupComponent.installControls(toolBar, menuBar);
    setupComponent.addExtraTools(toolBar);
    setupComponent.showBars(toolBar, menuBar);
    // Starts out clean and read-only. exitEditMode disables the controls and updates whether
    // editing is allowed.
    this.onEdited(false);
    this.setChanged(true);
    exitEditMode();
    this.repaint();
  }

  @Override
  public boolean updateActions() {
    // Refuses to proceed when the user declines the prompt while editing. Otherwise the pending
    // flag is cleared.
    if (setupComponent.isEditMode() && !setupComponent.promptSaveChanges()) {
      return false;
    }
    validated = false;
    return true;
  }

  @Override
  public boolean canDeactivate() {
    return updateActions();
  }

  @Override
  public Component getPanel() {
    return this;
  }

  //For PagePrinter.SnapshotPrint: the whole plugin is the snapshot
  @Override
  public Component getActivePanel() {
    return this;
  }

  private void buildUi() {
    // do nothing, already built
    if (initialized) {
      return;
    }
    // get the sandbox and set initialized to true so we don't do this again
    initialized = true;
    sandbox = Util.getSandbox();

    try {
      setLayout(new ExtGridBagLayout());
      useSolrCheck.setName("chkUseSolr");
      serverAddressField.setName("tfSolrServerAddress");
      rebuildButton.setName("bRebuild");

      useSolrCheck.setTextFromBundle(bundle, "Use_Solr_for_doc_searches");
      useSolrCheck.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          onUseSolrToggled();
        }
      });
      serverLabel.setBundleText(bundle, "Solr_server_address");
      serverLabel.setLabelFor(serverAddressField);
      // a typed address is a change to save, as a toggled check box is
      serverAddressField.getDocument().addDocumentListener(new DocumentListener() {

        @Override
        public void insertUpdate(DocumentEvent e) {
          onAddressEdited();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
          onAddressEdited();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
        }
      });
      rebuildButton.setBundleText(bundle, "Rebuild_contents");
      rebuildButton.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          onRebuild();
        }
      });

      // panel which holds the server address string
      panel.setLayout(new ExtGridBagLayout());
      panel.setTitleFromBundle(bundle, "Document_Options");

      panel.add(useSolrCheck, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
              6, 6, 0, 6), 0, 0));
      panel.add(serverLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
              4, 24, 6, 6), 0, 0));
      panel.add(serverAddressField, new GridBagConstraints(1, 1, 1, 1, 1.0,
              0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
              new Insets(4, 3, 6, 6), 0, 0));
      panel.add(rebuildButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
              new Insets(4, 3, 6, 6), 0, 0));

      // add comps to this panel
      add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
              GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(
              6, 6, 6, 6), 0, 0));
      add(new JLabel(), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
              GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(
              6, 6, 6, 6), 0, 0));

      // get the tool bar and menu bar
      toolBar = setupComponent.getToolBar();
      menuBar = setupComponent.getMenuBar();
    } catch (final Throwable error) {
      ErrorProcessing.report(error);
    }
  }

  /**
   * Notifies the setup component that there are changes, and toggles the
   * enabled-ness of the server address field and rebuild button.
   */
  public void onUseSolrToggled() {
    onEdited(true);
    serverLabel.setEnabled(useSolrCheck.isSelected());
    serverAddressField.setEnabled(useSolrCheck.isSelected());
    rebuildButton.setEnabled(useSolrCheck.isSelected());
  }

  /**
   * Notifies the setup component that there are changes when the address is edited (not when the
   * stored address is shown).
   */
  public void onAddressEdited() {
    if (!showingStored) {
      onEdited(true);
    }
  }

  /**
   * Displays dialog that may operate on solr server and documents.
   */
  public void onRebuild() {
    // pending changes must be saved before the dialog is shown
    if (hasChanges()) {
      // A confirm result of 0 commits the current values through onDiscard, which calls
      // saveChanges(false).
      if (MessageDialog.showConfirm(bundle, "You_must_save_your_changes", "Save_Changes") == 0) {
        try {
          onDiscard();
        } catch (Throwable exception) {
          ErrorProcessing.report(exception);
        }
      } else {
        return;
      }
    }

    // Check to see if the server address is invalid.
    try {
      // Only the URL syntax is checked here; the server is not contacted. An empty address fails
      // and stops the dialog from opening.
      new URL(serverAddressField.getText());
    } catch (final MalformedURLException exc) {
      MessageDialog.showMessage(bundle, "Incorrect_URL_format", JOptionPane.ERROR_MESSAGE);
      return;
    }

    final CollaborationSolrDialog dialog =
            new CollaborationSolrDialog(Client.getMainFrame());
    dialog.show();
  }

  /**
   * A command bound to this plugin, enabled while the plugin is not read-only.
   */
  class SaveCommand extends ExtActionListenerAdapter {

    public CollaborationSetupPlugin owner;

    @Override
    public void applyEnabled(final ExtAction action) {
      action.setEnabled(!owner.isReadOnly());
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
      // The wait cursor is always popped, even if pushing it throws.
      try {
        CursorMgr.pushWaitCursor();
      } catch (final Throwable error) {
        ErrorProcessing.report(error);
      } finally {
        CursorMgr.popCursor();
      }
    }

    @Override
    public Component getFocusComponent() {
      return owner;
    }

    @Override
    public Container getContainer() {
      return owner;
    }
  }

  @Override
  public void onApply() throws Throwable {
    saveChanges(true);
    preloaded = false;
  }

  @Override
  public String getTitleFor(PersistentObject obj) {
    return getTitle();
  }

  @Override
  public String getTitle() {
    return bundle.getString("Collaboration_Issues");
  }

  @Override
  public void onDiscard() throws Throwable {
    saveChanges(false);
  }

  /**
   * Copies the edited values to the issue type object and commits it.
   *
   * @param save
   * @throws Throwable
   */
  public void saveChanges(final boolean save) throws Throwable {
    // The Solr values are stored in the issue type's icon fields: the flag in custom icons and the
    // address in the icon name.
    issueType.setCustomIcons(useSolrCheck.isSelected());
    issueType.setIconName(serverAddressField.getText());
    commitIssue(save);
  }

  /**
   * Reloads the displayed values from the issue type object.
   */
  @Override
  public void refresh() {
    try {
      if (!preloaded) {
        issueType = sandbox.getIssueTypeObject();
      }

      useSolrCheck.setSelected(issueType.getCustomIcons());
      showingStored = true;
      if (issueType.getIconName() != null) {
        serverAddressField.setText(issueType.getIconName());
      } else {
        // A null icon name clears the field, so stale text from an earlier object does not remain.
        serverAddressField.setText("");
      }
    } catch (final Throwable error) {
      ErrorProcessing.reportWithContext(error,
              "Exception in CollaborationSetupPlugin.onRefresh()");
    } finally {
      showingStored = false;
    }
  }
}
