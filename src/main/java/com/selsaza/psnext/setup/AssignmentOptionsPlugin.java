/*
 * Shows the sandbox's assignment options as a setup page: a checkbox that forces user options to
 * match, above an options panel that is enabled only while that box is ticked. load copies the
 * sandbox values into both controls and saveToSandbox copies them back, while refreshState sets
 * what is enabled from the read-only flag and the checkbox. Apply stores the controls, calls
 * saveRemote(true) and commits system options. Discard stores them and calls saveRemote(false).
 * Finish releases the lock and, when there were changes, resets the version and broadcasts before
 * reloading.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.projectplanner.AssignmentOptionsPanel;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JMenuBar;
import javax.swing.JPanel;

public class AssignmentOptionsPlugin extends JPanel implements SetupPlugin, ActionListener
{
  public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("setup.AssignmentOptionsPlugin");
  /**
   * Built from resourceBundle during class initialisation, so this field must stay declared after
   * it, or it would read a null bundle.
   */
  private static final HelpEditInfo helpInfo = new HelpEditInfo(resourceBundle, "AsgnOptsPluginName");
  public static final String title = helpInfo.title;
  private ExtJCheckBox forceMatchCheckBox = new ExtJCheckBox(resourceBundle, "ForceUserOptsToMatch");
  private AssignmentOptionsPanel optionsPanel;

  public Sandbox sandbox;
  private SetupComponent component;
  /**
   * Set by a checkbox toggle and by onEdited; the options panel keeps its own flag, and hasChanges
   * ORs the two.
   */
  public boolean modified = false;
  /**
   * Written only through setChanged; while true, refreshState disables the whole page, checkbox
   * included.
   */
  public boolean readOnly;
  private boolean pending = false;

  @Override
  public void onCreate()
  {
  }

  /**
   * Stays null when the two-argument constructor is used, so getKey then returns null.
   */
  private String pluginKey = null;

  public AssignmentOptionsPlugin(Sandbox sandbox, SetupComponent component, String key)
  {
    this(sandbox, component);
    this.pluginKey = key;
  }

  public AssignmentOptionsPlugin(Sandbox sandbox, SetupComponent component)
  {
    setName("panelAssignOptionsPlug");
    forceMatchCheckBox.setName("chkForceUserOptionsToMatch");
    this.sandbox = sandbox;
    this.component = component;
    optionsPanel = new AssignmentOptionsPanel(null);

    setLayout(new ExtGridBagLayout());

    int y = 0;
    // Row 0 gets weighty 0, so any extra vertical space goes to the options panel in row 1, which
    // fills both ways; its left inset of 18 indents it under the checkbox.
    add(forceMatchCheckBox, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, 
        GridBagConstraints.HORIZONTAL, new Insets(18, 6, 6, 6), 0, 0));
    add(optionsPanel, new GridBagConstraints(0, y++, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, 
        GridBagConstraints.BOTH, new Insets(6, 18, 6, 6), 0, 0));

    forceMatchCheckBox.addActionListener(this);

    // Runs last because it writes into both controls and calls refreshState, which needs the
    // checkbox value already set.
    load();
  }

  @Override
  public String getKey()
  {
    return pluginKey;
  }

  @Override
  public HelpEditInfo getHelpInfo()
  {
    return helpInfo;
  }

  @Override
  public String toString()
  {
    return helpInfo.title;
  }

  public boolean hasPermission()
  {
    return Client.getRights().hasLicenseRight(13);
  }

  @Override
  public boolean isReadOnly()
  {
    return readOnly;
  }

  @Override
  public void setChanged(boolean ro)
  {
    // The argument is stored as the read-only state; buildMenus passes true, so the page starts
    // disabled.
    readOnly = ro;
    refreshState();
  }

  @Override
  public void exitEditMode()
  {
    SetupComponent.showReadOnlyMessage(toString());
    // Editing is allowed again only when the user holds the license right checked by
    // hasPermission.
    component.setAllowEdit(hasPermission());
  }

  @Override
  public void enterEditMode()
  {
    SetupComponent.showEditModeMessage(toString());
  }

  @Override
  public boolean hasChanges()
  {
    return modified || optionsPanel.isModified();
  }

  @Override
  public void onEdited(boolean wasModified)
  {
    // Resetting both flags is what makes hasChanges return false after onEdited(false).
    modified = wasModified;
    optionsPanel.setModified(wasModified);
  }

  public void load()
  {
    // set state
    forceMatchCheckBox.setSelected(sandbox.getAssignmentOptions().isForceUserOptions());

    // load assignment options
    optionsPanel.setOptions(sandbox.getAssignmentOptions().getAssignmentOptions());

    // Enabled state depends on the checkbox value just loaded, so this must follow the setSelected
    // call.
    refreshState();
  }

  @Override
  public boolean isPending()
  {
    return pending;
  }

  @Override
  public void setPending(boolean pending)
  {
    this.pending = pending;
  }

  @Override
  public void buildMenus()
  {
    ExtJToolBar toolBar = component.getToolBar();
    JMenuBar menubar = component.getMenuBar();
    component.installControls(toolBar, menubar);
    component.addExtraTools(toolBar);
    component.showBars(toolBar, menubar);

    // Puts the page into read-only mode, clears both change flags, then leaves edit mode, in that
    // order.
    setChanged(true);
    onEdited(false);
    exitEditMode();
    repaint();
  }

  @Override
  public boolean updateActions()
  {
    // Refuses when the component is in edit mode and promptSaveChanges returns false, which also
    // makes canDeactivate refuse; otherwise pending is cleared.
    if (component.isEditMode() && !component.promptSaveChanges())
    {
      return false;
    }

    pending = false;
    return true;
  }

  @Override
  public boolean canDeactivate()
  {
    return updateActions();
  }

  @Override
  public Component getPanel()
  {
    return this;
  }

  @Override
  public void onApply() throws Throwable
  {
    saveToSandbox(); // make sure current forms are stored
    sandbox.getAssignmentOptions().saveRemote(true);
    sandbox.commitSystemOptions();
    onEdited(false);
  }

  @Override
  public void onFinish() throws Throwable
  {
    sandbox.getAssignmentOptions().setMyLock(false);
    if (hasChanges())
    {
      // Runs only when hasChanges reports edits; the lock is released first in every case, and
      // load rereads the sandbox either way.
      sandbox.getAssignmentOptions().setInternalVersion(-1);
      Client.broadcastChange(67108864L);
      onEdited(false);
    }

    load();
  }

  @Override
  public void onRemove() throws Throwable
  {
    // Settings are reloaded from the client before load copies them into the controls.
    Client.reloadSettings(67108864L, 67108864L, 0L, false);
    load();
  }

  @Override
  public void refresh()
  {
    load();
  }

  @Override
  public void onDiscard() throws Throwable
  {
    saveToSandbox();
    sandbox.getAssignmentOptions().saveRemote(false);
    onEdited(false);
  }

  @Override
  public String getTitleFor(PersistentObject item)
  {
    return getTitle();
  }

  @Override
  public String getTitle()
  {
    return resourceBundle.getString("AsgnOptsPluginName");
  }

  private void refreshState()
  {
    if (readOnly)
    {
      // Disables every child, the checkbox as well.
      Util.setEnabledDeep(false, this);
    }
    else
    {
      forceMatchCheckBox.setEnabled(true);
      // The options panel follows the checkbox, and updateState runs after this blanket enable so
      // what it sets is not overwritten.
      Util.setEnabledDeep(forceMatchCheckBox.isSelected(), optionsPanel);

      if (forceMatchCheckBox.isSelected())
      {
        optionsPanel.updateState();
      }
    }
  }

  private void saveToSandbox()
  {
    sandbox.getAssignmentOptions().setForceUserOptions(forceMatchCheckBox.isSelected());
    optionsPanel.storeOptions();
  }

  @Override
  public void actionPerformed(ActionEvent event)
  {
    Object source = event.getSource();
    if (source == forceMatchCheckBox)
    {
      // A toggle marks the page modified and re-enables or disables the options panel at once.
      modified = true;
      refreshState();
    }
  }
}
