/*
 * Shows one log preference panel per log type in tabs and keeps them in step with the sandbox. Log
 * types 0 to 3 map to the resources, planner, cost item and user panels, while the tabs run
 * resources, cost items, planner, users. Calls such as onEdited, setChanged and onCreate go to all
 * four panels, while buildMenus, updateActions and edit mode reach only currentPanel, which
 * stateChanged moves to the selected tab. On apply or discard the four panels' lists are merged
 * back into the sandbox's full list and each panel's cache is recorded.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.LogPreference;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LogPreferencePlugin extends ExtJTabbedPane implements SetupPlugin, ChangeListener {
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("setup.LogPreferencePlugin");
	private static final HelpEditInfo helpInfo = new HelpEditInfo(bundle, "Logs");
	public LogPreferencePanel resourcesPanel;
	public LogPreferencePanel plannerPanel;
	public LogPreferencePanel costItemsPanel;
	public LogPreferencePanel usersPanel;
	public LogPreferencePanel currentPanel = null;
	public SetupComponent setupComponent;
	private boolean dirty = false;
	private Sandbox sandbox = null;
	/**
	 * Holds the sandbox internal version at which the panel lists were loaded. When the sandbox
	 * reports another value, refresh and buildMenus reload every panel instead of only rebuilding
	 * models.
	 */
	public int internalVersion = 1;

	public LogPreferencePlugin(Sandbox sandbox, SetupComponent setupComponent, String nodePath) {
		setName("tbpLogPrefPlug");
		this.sandbox = sandbox;
		this.setupComponent = setupComponent;

		// Only the planner panel gets an extra field provider, so it is the only one whose dialogs
		// are told there are two providers.
		resourcesPanel = new LogPreferencePanel(sandbox, setupComponent, nodePath,
				sandbox.getResourceFieldProvider(), null, 0);
		plannerPanel = new LogPreferencePanel(sandbox, setupComponent, nodePath,
				sandbox.getPlannerFieldProvider(), sandbox.getPlannerExtraFieldProvider(), 1);
		costItemsPanel = new LogPreferencePanel(sandbox, setupComponent, nodePath,
				sandbox.getCostItemFieldProvider(), null, 2);
		usersPanel = new LogPreferencePanel(sandbox, setupComponent, nodePath,
				sandbox.getUserFieldProvider(), null, 3);
		addBundleTab(bundle, "Resources", resourcesPanel);
		addBundleTab(bundle, "Cost_Items", costItemsPanel);
		addBundleTab(bundle, "Planner", plannerPanel);
		addBundleTab(bundle, "Users", usersPanel);

		// Resources is the first tab added, so it starts as the current panel before the change
		// listener is attached.
		currentPanel = resourcesPanel;
		internalVersion = sandbox.getVersionInfo().getInternalVersion();
		addChangeListener(this);
	}

	@Override
	public void onCreate() {
		resourcesPanel.onCreate();
		plannerPanel.onCreate();
		costItemsPanel.onCreate();
		usersPanel.onCreate();
	}

	@Override
	public HelpEditInfo getHelpInfo() {
		return helpInfo;
	}

	@Override
	public String toString() {
		return helpInfo.title;
	}

	@Override
	public void buildMenus() {
		// Marks all panels changed and clears edited state, then reloads lists if the sandbox
		// version moved. It then lets the current panel build its menus and leaves edit mode,
		// which also sets whether editing is allowed from license right 13.
		setChanged(true);
		onEdited(false);

		if (internalVersion != sandbox.getVersionInfo().getInternalVersion()) {
			loadFromSandbox();
		}
		if (currentPanel != null) {
			currentPanel.buildMenus();
		}
		exitEditMode();
		repaint();
		onEdited(false);
	}

	@Override
	public boolean updateActions() {
		// If edit mode is on and promptSaveChanges returns false, this returns false at once
		// without touching the pending flag. Otherwise the current panel's result decides, and
		// true clears the pending flag.
		if (setupComponent.isEditMode() && !setupComponent.promptSaveChanges()) {
			return false;
		}
		boolean down = true;
		if (currentPanel != null)
			down = currentPanel.updateActions();
		if (down)
			setPending(false);
		return down;
	}

	@Override
	public boolean canDeactivate() {
		return updateActions();
	}

	@Override
	public boolean isPending() {
		return dirty;
	}

	@Override
	public void setPending(boolean b) {
		dirty = b;
	}

	@Override
	public Component getPanel() {
		return this;
	}

	@Override
	public void onRemove() throws Throwable {
		// Takes the same lock mask that onFinish releases, then reloads every panel from the
		// sandbox so editing starts from its current lists.
		sandbox.lock(16777216L, 16777216L, 0, false);
		loadFromSandbox();
		repaint();
	}

	@Override
	public void onApply() throws Throwable {
		// The sandbox's full list is rebuilt from scratch out of the four panels, in type order 0
		// to 3, so anything not in a panel list is dropped. Changes are ended before each panel's
		// cache of edits and deletions is recorded.
		sandbox.getAllLogPreferences().clear();

		sandbox.getAllLogPreferences().addAll(resourcesPanel.nodeList);
		sandbox.getAllLogPreferences().addAll(plannerPanel.nodeList);
		sandbox.getAllLogPreferences().addAll(costItemsPanel.nodeList);
		sandbox.getAllLogPreferences().addAll(usersPanel.nodeList);

		sandbox.endLogPreferenceChanges(true);
		sandbox.recordChanges(LogPreference.class, resourcesPanel.cache);
		sandbox.recordChanges(LogPreference.class, plannerPanel.cache);
		sandbox.recordChanges(LogPreference.class, costItemsPanel.cache);
		sandbox.recordChanges(LogPreference.class, usersPanel.cache);
		sandbox.fireDataChanged();
	}

	@Override
	public String getTitleFor(PersistentObject obj) {
		return ((LogPreferencePanel) getSelectedComponent()).getTitleFor(obj);
	}

	@Override
	public String getTitle() {
		return bundle.getString("Log_Preference_Data");
	}

	public boolean hasLogFeature() {
		return Client.getRights().hasLicenseRight(13);
	}

	@Override
	public void enterEditMode() {
		if (currentPanel != null) {
			currentPanel.enterEditMode();
		}

		resourcesPanel.setChanged(false);
		plannerPanel.setChanged(false);
		costItemsPanel.setChanged(false);
		usersPanel.setChanged(false);
	}

	@Override
	public void exitEditMode() {
		if (currentPanel != null) {
			currentPanel.exitEditMode();
		}

		resourcesPanel.setChanged(true);
		plannerPanel.setChanged(true);
		costItemsPanel.setChanged(true);
		usersPanel.setChanged(true);

		setupComponent.setAllowEdit(hasLogFeature());
	}

	@Override
	public void onEdited(boolean edited) {
		resourcesPanel.onEdited(edited);
		plannerPanel.onEdited(edited);
		costItemsPanel.onEdited(edited);
		usersPanel.onEdited(edited);
	}

	@Override
	public boolean hasChanges() {
		// Uses non-short-circuit | so every panel's hasChanges is called even after one returns
		// true.
		return false | resourcesPanel.hasChanges() | plannerPanel.hasChanges()
				| costItemsPanel.hasChanges() | usersPanel.hasChanges();
	}

	@Override
	public void onFinish() throws Throwable {
		// With changes, the lock is released and the lists are reloaded from the sandbox. Without
		// them, the panels only rebuild their models from the lists they hold.
		sandbox.setLogPreferencesEditing(false);
		if (hasChanges()) {
			sandbox.unlock(16777216L);
			loadFromSandbox();
		} else {
			refreshPanels();
		}
	}

	@Override
	public void onDiscard() throws Throwable {
		// As in onApply, the full list is rebuilt from the panels. Here, though, the caches are
		// recorded before changes end with false, and no data change is fired.
		sandbox.getAllLogPreferences().clear();

		sandbox.getAllLogPreferences().addAll(resourcesPanel.nodeList);
		sandbox.getAllLogPreferences().addAll(plannerPanel.nodeList);
		sandbox.getAllLogPreferences().addAll(costItemsPanel.nodeList);
		sandbox.getAllLogPreferences().addAll(usersPanel.nodeList);

		sandbox.recordChanges(LogPreference.class, resourcesPanel.cache);
		sandbox.recordChanges(LogPreference.class, plannerPanel.cache);
		sandbox.recordChanges(LogPreference.class, costItemsPanel.cache);
		sandbox.recordChanges(LogPreference.class, usersPanel.cache);
		sandbox.endLogPreferenceChanges(false);
	}

	@Override
	public boolean isReadOnly() {
		// Read-only state, like the key below, is taken from the resources panel alone and stands
		// for all four.
		return resourcesPanel.isReadOnly();
	}

	@Override
	public void setChanged(boolean changed) {
		resourcesPanel.setChanged(changed);
		plannerPanel.setChanged(changed);
		costItemsPanel.setChanged(changed);
		usersPanel.setChanged(changed);
	}

	private void loadFromSandbox() {
		resourcesPanel.setLogType(sandbox.getLogPreferences(0));
		plannerPanel.setLogType(sandbox.getLogPreferences(1));
		costItemsPanel.setLogType(sandbox.getLogPreferences(2));
		usersPanel.setLogType(sandbox.getLogPreferences(3));
		// Records the version just loaded, so refresh and buildMenus skip reloading until the
		// sandbox's version changes again.
		internalVersion = sandbox.getVersionInfo().getInternalVersion();
	}

	private void refreshPanels() {
		resourcesPanel.reloadModel();
		plannerPanel.reloadModel();
		costItemsPanel.reloadModel();
		usersPanel.reloadModel();
	}

	@Override
	public void refresh() {
		if (internalVersion != sandbox.getVersionInfo().getInternalVersion()) {
			loadFromSandbox();
		} else {
			refreshPanels();
		}
	}

	@Override
	public String getKey() {
		return resourcesPanel.getKey();
	}

	@Override
	public void stateChanged(ChangeEvent ce) {
		// The result of updateActions is ignored here, so switching tabs is never vetoed; the call is
		// made only for its side effects on the panel being left.
		if (currentPanel != null) {
			currentPanel.updateActions();
		}
		// The cast holds because the four tabs added in the constructor are all LogPreferencePanel
		// instances.
		currentPanel = (LogPreferencePanel) getSelectedComponent();
		if (currentPanel != null) {
			currentPanel.buildMenus();
		}
	}
}
