/*
 * Shows one workspace in a tabbed pane with three tabs, basics, permitted and command list, each
 * built over the same workspace field. loadWorkspace passes the given workspace, or a placeholder
 * when it is null, to every sub-panel and then sets how editable each one is. When the command
 * list fires an action or grid-data event, the setup is marked modified and the workspace is
 * recorded in its changed-workspaces map. The updating flag is true while a load runs, so setDirty
 * calls made during that time are ignored.
 */
package com.selsaza.psnext.framework.layout;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.WorkspaceSetup;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.util.ExtJPanel;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.CommandListPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Panel that displays workspace details and commands. Split into basics, permitted and commandlist panels.
 */
public class WorkspaceDefinitionPanel extends ExtJPanel {
  /**
   * The sub-panels built in the constructor receive this empty-named workspace, so they hold a
   * non-null workspace before loadWorkspace is first called.
   */
  public Workspace workspace       = new Workspace(""); //null ws to prevent npe's
  public ExtJTabbedPane            tabs            = new ExtJTabbedPane();
  public WorkspaceBasicsPanel      basicsPanel;
  public WorkspaceAllowedPanel     allowedPanel;
  public CommandListPanel          commandListPanel;

  public boolean                   dirty           = false;
  public boolean                   editable        = true;
  /**
   * True only inside loadWorkspace's try block, and setDirty checks it.
   */
  public boolean                   updating        = false;

  /**
   * Combines both listener types so that one anonymous object can receive the command list's
   * action events and its grid data events.
   */
  interface ChangeListener extends GridDataListener, ActionListener {

  }

  /**
   * Constructor
   */
  public WorkspaceDefinitionPanel(final Sandbox smd, final WorkspaceSetup sas) {
    super();
    setLayout(new BorderLayout());

    basicsPanel = new WorkspaceBasicsPanel(smd, sas, workspace);
    tabs.addTabFromBundle(basicsPanel, WorkspaceBasicsPanel.resourceBundle, "Basics");

    allowedPanel = new WorkspaceAllowedPanel(smd, sas, workspace);
    tabs.addTabFromBundle(allowedPanel, WorkspaceBasicsPanel.resourceBundle, "Permitted");

    commandListPanel = new CommandListPanel(this, smd, workspace, false, true);
    commandListPanel.addListener(new ChangeListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        sas.setModified(true);
        // Keyed by the workspace, so repeated changes overwrite the same entry rather than adding
        // new ones.
        sas.getChangedWorkspaces().put((Workspace)getWorkspace(), Boolean.FALSE);
      }

      @Override
      public void onDataChanged(final GridDataEvent gde) {
        sas.setModified(true);
        sas.getChangedWorkspaces().put((Workspace)getWorkspace(), Boolean.FALSE);
      }
    });
    tabs.addTabFromBundle(commandListPanel, WorkspaceBasicsPanel.resourceBundle, "CommandList");
    add(tabs, BorderLayout.CENTER);
  }

  /**
   * Return which workspace this is about
   *
   * @return workspace
   */
  public Object getWorkspace() {
    return workspace;
  }

  /**
   * Set a workspace. Save the current one if it's in a uneditable state.
   *
   * @param ws
   * @return whether it saved
   */
  public boolean loadWorkspace(final Workspace ws) {
    boolean result = false;

    // On a fresh panel the field still holds the empty-named placeholder, so this check passes
    // whenever the panel is not editable.
    if ((workspace != null) && !editable) {
      //save
      commandListPanel.save();
      result = basicsPanel.save();
    }

    updating = true;
    try {
      workspace = ws;

      // A null argument becomes a placeholder with id -1, so the sub-panels always get a
      // workspace; the field itself still becomes null.
      final Workspace tmpWs = (ws == null ? new Workspace(" ", -1L) : ws);

      basicsPanel.loadWorkspace(tmpWs);
      allowedPanel.loadWorkspace(tmpWs);
      commandListPanel.setProvider(tmpWs);

      // The two differ only when ws was null, so the placeholder is always shown as editable,
      // whatever the editable flag says.
      if (workspace != tmpWs) {
        // New workspace.
        basicsPanel.setFieldsEnabled(true);
        allowedPanel.setEditable(true);
        commandListPanel.setReadOnly(false);
      } else {
        basicsPanel.setFieldsEnabled(editable);
        allowedPanel.setEditable(editable);
        commandListPanel.setReadOnly(!editable);
      }
    } finally {
      // Runs even if a sub-panel throws, so setDirty is not left blocked.
      updating = false;
    }

    return result;
  }

  public void onInit() {
    // NOP

  }

  public void onRefresh(final boolean fullRefresh) {
    // NOP
  }

  /**
   * Set dirty
   */
  public void setDirty(final boolean v) {
    if (!updating) {
      dirty = v;
    }
  }

  /**
   * Return whether dirty, meaning unsaved
   */
  public boolean isDirty() {
    return dirty;
  }

  /**
   * Return current editability
   */
  public boolean isEditable() {
    return editable;
  }

  /**
   * Set editability of this panel. Flows to all included panels.
   */
  public void setEditable(final boolean e) {
    allowedPanel.setEditable(e);
    basicsPanel.setFieldsEnabled(e);
    commandListPanel.setReadOnly(!e);

    // The flag changes only after every sub-panel has been updated.
    editable = e;
  }

  /**
   * Updates from the underlying model
   */
  public void refreshPanels(final boolean fullRefresh) {
    allowedPanel.reload();
    if (fullRefresh) {
      basicsPanel.resetLayoutModel();
    }
  }

  /**
   * Reload the workspace
   */
  public void reloadWorkspace() {
    // The context is set before the reload, so the allowed model already has it when the
    // sub-panels are loaded again.
    allowedPanel.model.setContext(Util.getContext());
    final Workspace curr = workspace;
    // Loading null first makes every sub-panel take the placeholder, and the next call then
    // reloads curr. When the panel is not editable, only this first call saves, because the field
    // is null when the second call checks it.
    loadWorkspace(null);
    loadWorkspace(curr);
  }

  /**
   * Reset the current workspace
   */
  public void resetWorkspace() {
    allowedPanel.reload();
    reloadWorkspace();
  }

  public void onClose() {
    // NOP

  }

  public Component asComponent() {
    return this;
  }
}
