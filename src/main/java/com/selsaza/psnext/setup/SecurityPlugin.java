/*
 * Shows a SecurityPanel that edits the sandbox's security settings inside a setup component, and
 * switches it between a read-only state and an editable state. buildMenus installs the host's tool
 * bar and menu bar, then forces read-only mode; enterEditMode and exitEditMode turn the panel on
 * and off. Unsaved state combines the forced flag with the panel's dirty flag. onApply moves panel
 * values into the settings, ends the edit and commits through the sandbox, while onDiscard ends
 * the edit without committing. onFinish clears the lock and, if changes remain, invalidates the
 * client cache before repopulating the panel.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JMenuBar;
import javax.swing.JPanel;

public class SecurityPlugin implements SetupPlugin, ActionListener {
    // --- data members ---
    public static ResourceBundle resources = ExtResourceBundle.forBaseName("setup.SecurityPlugin");
    private static final HelpEditInfo helpInfo = new HelpEditInfo(resources, "PluginName");

    public static final String title = helpInfo.displayName;

    private JPanel panel = new JPanel();
    private SecurityPanel securityPanel;
    private SetupComponent component;

    // read-only flag of the plugin
    public boolean changed;

    /**
     * Makes hasChanges report true even when the panel itself is not dirty; only onEdited sets it.
     */
    public boolean forced = false;

    //--- indicates a pending update action.
    private boolean pending = false;

    //--- key of this plugin to be registered in SetupComponent.
    private String key = null;

    /**
     * The source of the security settings, which are read again on each reload, apply, discard and
     * finish.
     */
    public Sandbox sandbox;@Override
    public HelpEditInfo getHelpInfo() {
        return helpInfo;
    }


    // --- constructors ---
    public SecurityPlugin(Sandbox sandbox, SetupComponent component, String key) { // for plug-in definition
        // Delegates first so that the panel is built before the key is stored; the two-argument
        // constructor leaves the key null.
        this(sandbox, component);
        this.key = key;
    }

    public SecurityPlugin(Sandbox sandbox, SetupComponent component) {
        panel.setName("panelSecurityPlug");

        this.sandbox = sandbox;
        this.component = component;
        // The panel starts from the sandbox's current settings; reloadPanel fills it again later
        // from the same source.
        securityPanel = new SecurityPanel(this.sandbox.getSecuritySettings());
        this.panel.setLayout(new ExtGridBagLayout());

        // One cell with weight 1.0 on both axes and horizontal fill, anchored top-left with an
        // 18-pixel left inset, so the panel stretches in width but keeps its preferred height.
        panel.add(securityPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 18, 6, 6), 0, 0));
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return helpInfo.displayName;
    }

    @Override
    public boolean isReadOnly() {
        return this.changed;
    }

    @Override
    public void setChanged(boolean changed) {
        this.changed = changed;
        // Enabled is the inverse of changed, so setChanged(true) disables the security panel.
        setPanelEnabled(!this.changed);
    }

    /**
     * Check whether the client has access/read-permission for the viewing of
     * Security tab
     *
     * @return true if yes, else false
     */
    public boolean hasAccess() {
        return Client.getRights().hasLicenseRight(13);
    }

    @Override
    public void exitEditMode() {
        setPanelEnabled(false);
        SetupComponent.showReadOnlyMessage(toString());
        // After leaving edit mode, the host is told whether to offer editing again, based on the
        // license check in hasAccess.
        component.setAllowEdit(hasAccess());
    }

    @Override
    public void enterEditMode() {
        setPanelEnabled(true);
        SetupComponent.showEditModeMessage(toString());
    }

    @Override
    public boolean hasChanges() {
        // forced lets onEdited(true) report changes before the panel records any edit of its own.
        return forced || securityPanel.isDirty();
    }

    @Override
    public void onEdited(boolean dirty) {
        forced = dirty;
        // Setting both flags together means onEdited(false) clears hasChanges completely.
        securityPanel.setDirty(dirty);
    }

    public void reloadPanel() {
        securityPanel.populate(sandbox.getSecuritySettings());
        // Populating the panel can leave it in any state, so the enabled state is applied again
        // from the changed flag.
        setPanelEnabled(!changed);
    }


    @Override
    public boolean isPending() {
        return pending;
    }

    @Override
    public void setPending(boolean pending) {
        this.pending = pending;
    }


    @Override
    public void buildMenus() {
        ExtJToolBar toolBar = component.getToolBar();
        JMenuBar menuBar = component.getMenuBar();

        component.installControls(toolBar, menuBar);
        component.addExtraTools(toolBar);

        component.showBars(toolBar, menuBar);

        // Order matters: the plugin is marked read-only, dirty flags are cleared, then
        // exitEditMode disables the panel, shows the read-only message and updates the host's
        // allow-edit state.
        setChanged(true);
        onEdited(false);
        exitEditMode();
        panel.repaint();
    }

    @Override
    public boolean updateActions() {
        if (component.isEditMode()) {
            // If the save prompt returns false, pending stays set and false is returned, which
            // canDeactivate passes through unchanged.
            if (!component.promptSaveChanges()) {
                return false;
            }
        }
        pending = false;
        return true;
    }

    /**
     * Called when we attempt to delete the plugin, so ensure we can save
     * changes before doing so.
     */
    @Override
    public boolean canDeactivate() {
        return updateActions();
    }

    /**
     * These methods derive the context in which this plugin can do actions such
     * as menus, toolbars, status, titles and more.
     */
    @Override
    public Component getPanel() {
        return panel;
    }

    @Override
    public void onApply() throws Throwable {
        // If the panel rejects its values, SaveCancelException is thrown before endEdit or the
        // commit runs.
        confirmSave();
        sandbox.getSecuritySettings().endEdit(true);
        sandbox.commitSecuritySettings();
        onEdited(false);
    }

    @Override
    public void onFinish() throws Throwable {
        // The lock flag is cleared whether or not changes remain.
        sandbox.getSecuritySettings().setMyLock(false);
        if (hasChanges()) {
            // Only when changes remain are the internal version reset and the client cache
            // invalidated, and then the dirty flags are cleared.
            sandbox.getSecuritySettings().setInternalVersion(-1);
            Client.invalidateCache(70368744177664L);
            onEdited(false);
        }
        reloadPanel();
    }

    @Override
    public void onRemove() throws Throwable {
        // Refreshes client data for the same mask that onFinish invalidates, then repopulates the
        // panel.
        Client.refreshData(70368744177664L, 70368744177664L, 0L, false);
        reloadPanel();
    }

    @Override
    public void refresh() {
        reloadPanel();
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDiscard() throws Throwable {
        confirmSave();
        // endEdit(false), unlike onApply's endEdit(true), and nothing is committed to the sandbox.
        sandbox.getSecuritySettings().endEdit(false);
        onEdited(false);
    }

    @Override
    public String getTitleFor(PersistentObject object) {
        return getTitle();
    }

    @Override
    public String getTitle() {
        return resources.getString("PluginName");
    }

    private void setPanelEnabled(boolean enable) {
        if (changed) {
        }
        securityPanel.setPanelEnabled(enable);
    }

    private void confirmSave() throws Throwable {
        // A false result from the panel becomes SaveCancelException, which onApply and onDiscard
        // pass on to their caller.
        if (!securityPanel.apply()) {
            throw new SetupComponent.SaveCancelException();
        }
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
    }
}
