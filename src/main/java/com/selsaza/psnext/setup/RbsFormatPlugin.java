package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.RBSFormatPanel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.resourcemgr.RbsFormat;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JMenuBar;

/**
 * A set-up plugin that edits the RBS format.
 */
public class RbsFormatPlugin extends RBSFormatPanel implements SetupPlugin, PagePrinter.SnapshotPrint {
    public static ResourceBundle bundle = ExtResourceBundle.loadBundle("setup.RbsFormatPlugin");
    private static final HelpEditInfo helpInfo = new HelpEditInfo(bundle, "RBS_Format");

    public static final String title = helpInfo.title;
    public boolean dirty;
    public Sandbox sandbox;

    public SetupComponent setupComponent = null;
    /** The toolbar itself */
    public ExtJToolBar toolBar = new ExtJToolBar();
    /** The menu bar itself */
    public JMenuBar menuBar = new JMenuBar();
    private boolean pending = false;
    private String name = null;

    /**
     * @return the plugin key, or null if none was given.
     */
    @Override
    public String getKey() {
        return name;
    }

    /**
     * @return the help info for this plugin.
     */
    @Override
     public HelpEditInfo getHelpInfo() {
        return helpInfo;
     }

    @Override
    public String toString() {
        return helpInfo.title;
    }

    /**
     * Prepare the menu bar and the tool bar.
     */
    @Override
    public void onCreate() {
        Util.prepareBar(menuBar);
        Util.prepareBar(toolBar);
    }

    /**
     * Constructor
     * @param sandbox the sandbox associated with this plugin
     * @param theSetupComponent the top set-up component
     * @param key The plugin key.  For plugins that are not singletons, this is a string
     * that identifies which instance this plug applies to.
     */
    public RbsFormatPlugin(Sandbox sandbox, SetupComponent theSetupComponent, String key) {
        this(sandbox, theSetupComponent);
        name = key;
    }

    /**
     * Constructor
     * @param sandbox the sandbox associated with this plugin
     * @param theSetupComponent the set-up component
     */
    public RbsFormatPlugin(Sandbox sandbox, SetupComponent theSetupComponent) {
        super(false);
        setName("panelRBSFormatPlug");

        setupComponent = theSetupComponent;
        setSandbox(sandbox);
    }

    /**
     * @return the sandbox for this plugin
     */
    public Sandbox getSandbox() {
        return sandbox;
    }

    /**
     * Set the sandbox data for this plugin
     * @param sb the sandbox for the plugin
     */
    public void setSandbox(Sandbox sb) {
        sandbox = sb;
    }

    /**
     * @return true if there are changes that haven't been applied
     */
    @Override
    public boolean hasChanges() {
        return dirty;
    }

    /**
     * Notification that the panel has been altered.
     * @param changed true if the data has changed
     */
    @Override
    public void onEdited(boolean changed) {
        dirty = changed;

        // Only a format in state 1 is moved to state 3; formats in other states keep their state,
        // so a new or already-marked format is not downgraded.
        if (dirty && getFormat().getDBstate() == 1) {
            getFormat().setDBstate(3);
        }
    }

    /**
     * Retrieves the RBS format to be edited
     * @return the RbsFormat held by the sandbox
     */
    @Override
    public RbsFormat getFormat()
    {
        return getSandbox().getRbsFormat();
    }

    private void setFormat(RbsFormat po) {
        getSandbox().setRbsFormat(po);
    }

    /**
     * Reset the panel and save the format, clearing the lock.
     */
    @Override
    public void onFinish() throws Throwable {
        if (getFormat() == null) //new
        {
            // A sandbox with no format gets a fresh one here, so the reset and save below never
            // see null.
            setFormat(new RbsFormat());
        }

        // The panel is reset before the state is forced to 3, so what gets saved is the format
        // itself rather than unsaved panel edits; saveFormat is then called with save false so the
        // panel is not copied back.
        reset();
        getFormat().setDBstate(3);
        saveFormat(true, false);
    }

    /**
     * Reload the format from the database.
     */
    @Override
    public void onRemove() throws Throwable {
        if (getFormat() == null) //new! set defaults
        {
            // A missing format is replaced by a new one so loadRbsFormat has an object to fill.
            setFormat(new RbsFormat());
        }

        RbsFormat.loadRbsFormat(getFormat(), true);
        // After reloading, the format is marked with state 1 so that the next edit, through
        // onEdited, moves it to state 3.
        getFormat().setDBstate(1);
    }

    /**
     * Notification that the dialog is discarded.  The panel data is stored
     * without clearing the lock.
     */
    @Override
    public void onDiscard() throws Throwable {
        // Discarding still copies the panel into the format and saves it, but the lock is kept.
        saveFormat(false, true);
    }

    /**
     * Notification that the dialog should be applied.
     */
    @Override
    public void onApply() throws Throwable {
        saveFormat(true, true);
    }

    /**
     * Save the format back to the database.
     * @param clearLock If true, clear the lock information.
     * @param save If true, first copy the panel data into the format.
     */
     public void saveFormat(boolean clearLock, boolean save) {
        if (save) {
            save();
        }

        if (clearLock) {
            getFormat().setInternalLock(0);
        }

        // Every save through this plugin sets the internal version to -99 before POSaver runs,
        // whatever value it held before.
        getFormat().setInternalVersion(-99);
        new POSaver(getFormat()).save();
        // The dirty flag is cleared only after the save call returns; if the save throws, the
        // plugin still reports changes.
        onEdited(false);
        // Listeners on the sandbox are told with code 23 after each save.
        getSandbox().getChangeNotifier().notifyChange(this, 23);
    }

    /**
     * @return true if the user has permission for this plugin
     */
    public boolean hasPermission() {
        return Client.getRights().hasLicenseRight(13);
    }

    /**
     * Read-only outside edit mode: exitEditMode sets the changed flag, enterEditMode clears it.
     */
    @Override
    public boolean isReadOnly() {
        return isChanged();
    }

    /**
     * Leave the edit mode; the panel becomes read-only.
     */
    @Override
    public void exitEditMode() {
        // Leaving edit mode disables both affix fields; the Edit control is then re-enabled only
        // when the user holds permission 13.
        setChanged(true);
        super.prefixField.setEnabled(false);
        super.suffixField.setEnabled(false);
        repaint();
        SetupComponent.showReadOnlyMessage(toString());
        setupComponent.setAllowEdit(hasPermission());
    }


    /**
     * Enter the edit mode for the panel.
     */
    @Override
    public void enterEditMode() {
        setChanged(false);
        super.prefixField.setEnabled(true);
        super.suffixField.setEnabled(true);
        repaint();
        SetupComponent.showEditModeMessage(toString());
    }

    /**
     * Method for getting notified when the panel is added to its parent.
     */
    @Override
    public void addNotify() {
        super.addNotify();
    }

    /**
     * Method for getting notified when the panel is removed from its parent.
     */
    @Override
    public void removeNotify() {
        super.removeNotify();
    }

    /**
     * @return the pending state.
     */
    @Override
    public boolean isPending() {
        return pending;
    }

    /**
     * Set the pending state.
     * @param b The pending state.
     */
    @Override
    public void setPending(boolean b) {
        pending = b;
    }

    /**
     * Attach the plugin menus and toolbars to the dialog.
     */
    @Override
    public void buildMenus() {
        // The shared bars of the set-up component replace the plugin's own bars, so the bars
        // prepared in onCreate are not the ones shown.
        toolBar = setupComponent.getToolBar();
        menuBar = setupComponent.getMenuBar();
        setupComponent.installControls(toolBar, menuBar);
        setupComponent.addExtraTools(toolBar);
        setupComponent.showBars(toolBar, menuBar);

        // A freshly shown plugin starts clean and read-only.
        onEdited(false);
        setChanged(true);
        exitEditMode();
        repaint();
    }

    /**
     * @return true if the plugin can be deactivated.
     */
    @Override
     public boolean updateActions() {
        // In edit mode, deactivation is refused if the user cancels the save prompt; pending is
        // then left unchanged.
        if (setupComponent.isEditMode()) {
            if (!setupComponent.promptSaveChanges())
                return false;
        }
        pending = false;
        return true;
    }

    /**
     * @return true if the plugin can de-activate
     */
    @Override
    public boolean canDeactivate() {
        return this.updateActions();
    }

    /**
     * @return a component that can represents the plugin main panel.
     */
    @Override
    public Component getPanel() {
        return this;
    }

    //For PagePrinter.SnapshotPrint: the whole plugin is the snapshot
    @Override
    public Component getActivePanel() {
        return this;
    }

    /**
     * Reload the panel from the current format.
     */
    @Override
     public void refresh() {
        this.reset();
     }

    @Override
    public String getTitleFor(PersistentObject ignore) {
        return getTitle();
    }

    @Override
    public String getTitle() {
        return title;
    }
}
