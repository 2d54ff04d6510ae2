/*
 * Shows the in-process and external custom command editors as two tabs of one setup plugin, and
 * passes the setup lifecycle and edit-mode changes on to both panels. Read-only, pending and title
 * queries consult only the in-process panel. The adapter of the selected tab is held in
 * currentAdapter, which builds menus and verifies actions, and stateChanged replaces it when the
 * user switches tabs. Apply and discard close the sandbox transaction with true or false, and
 * finish publishes a change when either panel reports edits.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.CustomCommandEventInfo;
import com.selsaza.psnext.framework.customize.CustomCommandPanel;
import com.selsaza.psnext.framework.customize.ExternalCommandInfo;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class UICommandPlugin extends ExtJTabbedPane implements SetupPlugin, ChangeListener
{
    static public ResourceBundle bundle   = ExtResourceBundle.forBaseName("setup.UICommandPlugin");

    private static final HelpEditInfo helpInfo = new HelpEditInfo(bundle, "CustomPanelName");
    /**
     * Display name taken from the help entry's text, the same string toString returns.
     */
    static public final String        panelName = helpInfo.text;

    private Sandbox   sandbox;
    private SetupComponent setupComponent;
    /**
     * Starts as the in-process panel, the first tab added and so the one selected at construction;
     * stateChanged casts every tab component to ItemListPanelUISetupAdapter.
     */
    private ItemListPanelUISetupAdapter currentAdapter = null;
    private CustomCommandPanel inProcessPanel;
    private CustomCommandPanel externalPanel;
    private String title = null;

    public UICommandPlugin(Sandbox sb, SetupComponent comp, String title)
    {
        setName("tbpUICommandPlug");

        sandbox = sb;
        setupComponent = comp;

        // command kind: 0 = in-process, 1 = external
        inProcessPanel = new CustomCommandPanel(sb, comp, null, 0, this);
        externalPanel  = new CustomCommandPanel(sb, comp, null, 1);

        addBundleTab(bundle, "In_process", inProcessPanel);
        addBundleTab(bundle, "External", externalPanel);

        currentAdapter = inProcessPanel;
        // Registered only after both tabs are added, so adding the tabs does not reach
        // stateChanged during construction.
        this.addChangeListener(this);

        this.title = title;
    }

    public void onRemove() throws Throwable
    {
        // Passes the same constant that onFinish publishes, then reloads both panels.
        Client.notifyChanges(2147483648L, 2147483648L, 0L, false);
        reloadCommands();
    }

    public void onDiscard() throws Throwable
    {
        // Save: the commands of both panels are written while edit mode keeps the lock.
        sandbox.endTransaction(false);

        // Each panel's own cache is restored for its command class, in-process for
        // CustomCommandEventInfo and external for ExternalCommandInfo; the cast relies on
        // CustomCommandPanel being an ItemListPanelUISetupAdapter.
        sandbox.restoreCache(CustomCommandEventInfo.class, ((ItemListPanelUISetupAdapter) inProcessPanel).cache);
        sandbox.restoreCache(ExternalCommandInfo.class,    ((ItemListPanelUISetupAdapter) externalPanel).cache);
    }

    public void onApply() throws Throwable
    {
        // Closes the transaction with true, where onDiscard passes false, before saving the
        // sandbox.
        sandbox.endTransaction(true);
        sandbox.saveChanges();
    }

    public void onFinish() throws Throwable
    {
        sandbox.setEditing(false);
        // Checked after editing is switched off; when either panel has changes, the custom command
        // list's internal version is set to -1 and the change is published before both panels
        // reload.
        if (hasChanges())
        {
            sandbox.getCustomCommands().setInternalVersion(-1);
            Client.publishChange(2147483648L);
        }

        reloadCommands();
    }

    public void reloadCommands()
    {
        // Both panels reload the sandbox's command list, each showing the commands of its mode.
        inProcessPanel.reloadModel();
        externalPanel.reloadModel();
    }

    public void onCreate()
    {
        inProcessPanel.onCreate();
        externalPanel.onCreate();
    }

    public boolean hasPermission()
    {
        return Client.getRights().hasLicenseRight(13);
    }

    public void exitEditMode()
    {
        if (currentAdapter != null)
        {
            currentAdapter.exitEditMode();
        }
        // Exiting edit mode marks both panels changed and enterEditMode clears the mark; editing
        // is then allowed only when the license right checked by hasPermission is held.
        inProcessPanel.setChanged(true);
        externalPanel.setChanged(true);
        setupComponent.setAllowEdit(hasPermission());
    }

    public void enterEditMode()
    {
        if (currentAdapter != null)
        {
            currentAdapter.enterEditMode();
        }

        inProcessPanel.setChanged(false);
        externalPanel.setChanged(false);
    }

    public boolean hasChanges()
    {
        boolean hasChanges = false;
        // Uses |= rather than || so both panels are asked even when the first already reports
        // changes.
        hasChanges |= inProcessPanel.hasChanges();
        hasChanges |= externalPanel.hasChanges();
        return hasChanges;
    }

    public String getTitle()
    {
        return inProcessPanel.getTitle();
    }

    public String getKey()
    {
        return title;
    }

    public HelpEditInfo getHelpInfo()
    {
        return helpInfo;
    }

    public String toString()
    {
        return helpInfo.text;
    }

    public String getTitleFor(PersistentObject obj)
    {
        return getTitle();
    }

    public boolean isReadOnly()
    {
        return inProcessPanel.isReadOnly();
    }

    public boolean isPending()
    {
        return inProcessPanel.isPending();
    }

    public java.awt.Component getPanel()
    {
        return this;
    }

    public void buildMenus()
    {
        // onEdited(false) runs before and after the rebuild, because exitEditMode in between sets
        // both panels changed again and re-evaluates edit permission.
        setChanged(true);
        onEdited(false);
        if (currentAdapter != null)
        {
            currentAdapter.buildMenus();
        }
        exitEditMode();
        repaint();
        onEdited(false);
    }

    public boolean updateActions()
    {
        // Declining the save prompt while in edit mode skips the action check and returns false,
        // so canDeactivate also refuses.
        if (setupComponent.isEditMode() && !setupComponent.promptSaveChanges())
        {
            return false;
        }
        boolean verified = true;
        if (currentAdapter != null)
        {
            verified = currentAdapter.updateActions();
        }
        // Only a successful verification clears the pending flag, and only on the in-process
        // panel.
        if (verified)
        {
            setPending(false);
        }
        return verified;
    }

    public boolean canDeactivate()
    {
        return updateActions();
    }

    public void refresh()
    {
        // Jar access is verified only when the in-process panel is not pending; both panels reload
        // either way.
        if (!isPending())
        {
            inProcessPanel.verifyJarAccess();
        }
        reloadCommands();
    }

    public void onEdited(boolean edited)
    {
        inProcessPanel.onEdited(edited);
        externalPanel.onEdited(edited);
    }

    public void setPending(boolean b)
    {
        inProcessPanel.setPending(b);
    }

    public void setChanged(boolean b)
    {
        inProcessPanel.setChanged(b);
        externalPanel.setChanged(b);
    }

    public void stateChanged(javax.swing.event.ChangeEvent evt)
    {
        if (currentAdapter != null)
        {
            // The tab being left runs its checks first; their result is ignored, so switching tabs
            // is never blocked.
            currentAdapter.updateActions();
        }
        // getSelectedComponent returns null when no tab is selected, which both guards handle.
        currentAdapter = (ItemListPanelUISetupAdapter) getSelectedComponent();
        if (currentAdapter != null)
        {
            currentAdapter.buildMenus();
        }
    }
}
