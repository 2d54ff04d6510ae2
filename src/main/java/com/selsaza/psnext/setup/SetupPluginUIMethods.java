package com.selsaza.psnext.setup;

import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.help.HelpEditInfo;

import java.awt.Component;

/**
 * Interface which defines a setup plugin in the context of the interaction
 * between the {@link SetupComponent} and the plugin.
 */
public interface SetupPluginUIMethods {


    /**
     * Installs the tool bar and menu bar of the host for this plugin.
     */
    public void buildMenus();

    /**
     * When the prompt Save changes is invoked or saved.
     */
    public boolean updateActions();

    /**
     * Called when we attempt to delete the plugin, so ensure we can save
     * changes before doing so.
     */
    public boolean canDeactivate();

    /**
     * Determines whether the state is up-to-date between the UI components of a
     * menu strip and the plugin itself.
     */
    public boolean isPending();

    /**
     * Populates the pending action between the controls and the plugin itself.
     */
    public void setPending(boolean pending);

    /**
     * These methods derive the context in which this plugin can do actions such
     * as menus, toolbars, status, titles and more.
     */
    public Component getPanel();

    /**
     * Gets the title of this plugin to be displayed in the title bar.
     */
    public String getTitleFor(PersistentObject obj);

    /**
     * Gets the default title for this setup plugin, not related to specific
     * edit elements.
     */
    public String getTitle();

    /**
     * Enter edit mode.
     */
    public void enterEditMode();

    /**
     * Exit edit mode.
     */
    public void exitEditMode();

    /**
     * Sets whether the plugin has unsaved edits.
     */
    public void onEdited(boolean dirty);

    /**
     * Check whether the plugin has pending changes.
     */
    public boolean hasChanges();

    /**
     * Check whether the plugin is read-only (i.e. non-editable).
     */
    public boolean isReadOnly();

    /**
     *  Sets the plugin into read-only mode.
     */
    public void setChanged(boolean changed);

    /**
     * Refreshes the entire plugin.
     */
    public void refresh();

    /**
     * Return a unique key for a plugin.
     */
    public String getKey();

    /**
     *  Return help info for this plugin
     */
    public HelpEditInfo getHelpInfo();


    /**
     * Called when the plugin needs to be created.
     */
    public void onCreate();
}
