/*
 * Shows settable types in a setup panel, with one grid tab for each settable-type field-list
 * provider in the sandbox, and wires new, edit, inspect, copy and delete actions into the setup
 * component's shared menu bar and toolbar. The setup component drives the lifecycle: buildMenus
 * builds the tabs on first use, onRemove reloads type data through applyLock, onApply or onDiscard
 * run commitTypes, and onFinish releases the locks and reloads. Cell edits (onDataChanged) and
 * commands record the types they touch in changedTypes, which commitTypes hands to the sandbox.
 * Each tab's TypeGrid shows a TypeGridDataModel of type owners, and the column layouts, sort field
 * and sort order live in SettableTypeGridPrefs.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.CollabType;
import com.selsaza.psnext.collaboration.DocumentType;
import com.selsaza.psnext.collaboration.IssueType;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.IndexerFieldGridDataModel;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.PersistentTypeLists;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.framework.SetupGridColumnModel;
import com.selsaza.psnext.framework.TypeDefDlg;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ProjectType;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldColumn;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditDialog;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridPopupMenu;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellHeaderRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The panel is the plugin itself and also listens to its own tab pane and to every tab grid's data
 * changes.
 */
public class TypePlugin extends javax.swing.JPanel implements SetupPlugin, ChangeListener, GridDataListener
{
    /**
     * Resource bundle shared by the plugin, its actions and the nested grid classes for labels,
     * tab tips and dialog messages.
     */
    public static ResourceBundle bundle = ExtResourceBundle
        .forBaseName("setup.TypePlugin");

    private static final HelpEditInfo helpInfo = new HelpEditInfo(bundle, //$NON-NLS-1$
        "Types"); //$NON-NLS-1$

    /**
     * Static copy of the help title, the same string toString returns.
     */
    public final static String helpName = helpInfo.title;

    private ExtAction newAction;

    private ExtActionListener newListener;

    private ExtAction editAction;

    private ExtActionListener editListener;

    private ExtAction inspectAction;

    private ExtActionListener inspectListener;

    private ExtAction copyAction;

    private ExtActionListener copyListener;

    private ExtAction deleteAction;

    private ExtActionListener deleteListener;

    private ExtJButton inspectButton = new ExtJButton();

    private ExtJButton editButton = new ExtJButton();

    private ExtActionList actions;

    /**
     * Changed only through setChanged. When true, the modifying commands are disabled, the inspect
     * button stands in for the edit button, and no grid cell is editable.
     */
    private boolean readOnly;

    private ExtJTabbedPane tabs = new ExtJTabbedPane();

    /**
     * Grid of the selected tab, which every command acts on. buildPanel sets it first and
     * stateChanged updates it, so it is null until buildMenus has run once.
     */
    private TypeGrid currentGrid;

    private Sandbox sandbox;

    private SetupComponent setup;

    /**
     * Edited flag reported by hasChanges. onFinish reloads data only while it is set.
     */
    private boolean changed = false;

    /**
     * This placeholder is replaced in buildPanel by the setup component's shared toolbar, and
     * menuBar below is replaced the same way.
     */
    private ExtJToolBar toolBar = new ExtJToolBar();

    private JMenuBar menuBar = new JMenuBar();

    /**
     * Set by buildMenus after the first buildPanel, so the tabs are built only once.
     */
    public boolean initialized = false;

    /**
     * Pending flag returned by isPending. setPending(false) and updateActions clear it.
     */
    private boolean locked = false;

    private String name = null;

    /**
     * Column layouts for all tabs. They come from the user options in buildPanel, or start as an
     * empty map. The grids read and change these column models directly.
     */
    private SettableTypeGridPrefs prefs = null;

    /**
     * Types touched since the last pending reset, mapped to FALSE when edited and TRUE when
     * deleted. A type edited and then deleted ends as TRUE because put replaces the value.
     * commitTypes passes the map to the sandbox, and setPending(false) clears it.
     */
    private HashMap<SerializableReferenceProvider, Boolean> changedTypes = new HashMap<SerializableReferenceProvider, Boolean>();

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaza.psnext.setup.SetupPlugin#getKey()
     */
    @Override
    public String getKey()
    {
        // Returns the key given as the constructor's third argument.
        return name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaza.psnext.setup.SetupPlugin#getHelpInfo()
     */
    @Override
    public HelpEditInfo getHelpInfo()
    {
        return helpInfo;
    }

    /**
     * Returns the title of this plugin. Used as help identifier.
     * 
     * @return the help name of this plugin.
     */
    @Override
    public String toString()
    {
        return helpInfo.title;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaza.psnext.setup.SetupPlugin#onCreate()
     */
    @Override
    public void onCreate()
    {
        // Empties the shared bars and stops the action list from listening, so buildMenus can fill
        // them again from scratch.
        Util.clear(menuBar);
        Util.clear(toolBar);
        actions.stopListening();
        actions.clearActions();
    }

    /**
     * Constructs the plugin.
     */
    public TypePlugin(Sandbox s, SetupComponent c, String na)
    {
        // setup must be assigned before createActions, because each action's constructor calls
        // getSetup().
        sandbox = s;
        setup = c;
        createActions();
        name = na;
    }

    private void buildPanel()
    {
        // The plugin starts read-only. The tab pane is still empty at this point, so the grid
        // refresh inside setChanged has nothing to do yet.
        setChanged(true);
        menuBar = setup.getMenuBar();
        toolBar = setup.getToolBar();
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        add(tabs, BorderLayout.CENTER);
        tabs.setName("tbpTypePlug"); //$NON-NLS-1$
        prefs = (SettableTypeGridPrefs) Client.getInstance()
            .getUserOptions().getTypeGridPrefs();
        // No stored preferences means an empty map; its column models are then created per
        // provider as the tabs are built.
        if (prefs == null)
        {
            prefs = new SettableTypeGridPrefs();
        }
        Iterator en = sandbox.getFieldListProviders();
        while (en.hasNext())
        {
            FieldListProvider fc = (FieldListProvider) en
                .next();
            // Only settable-type providers get a tab. The tip key is built from the provider id,
            // so an id of 17 gives the key "Type17Tab_Tip".
            if (fc instanceof SettableType.SettableTypeFieldListProvider)
            {
                String tipKey = "Type" + fc.getFieldDataProviderId() //$NON-NLS-1$
                    + "Tab_Tip"; //$NON-NLS-1$
                tabs.addKeyedTab(fc.toString(), bundle, tipKey, new TypePanel(
                    fc));
            }
        }
        // The listener is added only after all tabs exist, so stateChanged never ran while they
        // were added. The current grid is therefore set here from the selected tab.
        tabs.addChangeListener(this);
        setCurrentGrid(((TypePanel) tabs.getSelectedComponent())
 .getGrid());
    }

    /**
     * Reloads each tab's rows and, where auto-add is on, its columns. Tab components that are not
     * TypePanels are skipped.
     */
    private void refreshGrids()
    {
        for(int i=0;i<tabs.getTabCount();i++)
        {
            Component c = tabs.getComponentAt(i);
            if(c instanceof TypePanel)
            {
                TypeGrid grid = ((TypePanel)c).getGrid();

                grid.reloadData();

                grid.refreshColumns();
            }
        }
    }

    private TypeGrid getCurrentGrid()
    {
        return currentGrid;
    }

    private void setCurrentGrid(TypeGrid g)
    {
        currentGrid = g;
    }

    /**
     * Gets the actions.
     * 
     * @return Returns a ExtActionList
     */
    public ExtActionList getActions()
    {
        return actions;
    }

    /**
     * Sets the actions.
     * 
     * @param actions
     *            The actions to set
     */
    public void setActions(ExtActionList actions)
    {
        this.actions = actions;
    }

    /**
     * Called from the constructor, so the action list exists before any menu is built. The command
     * listeners are attached separately in addNotify.
     */
    public void createActions()
    {
        setActions(new ExtActionList());
        newAction = actions.addAction(new NewAction());
        editAction = actions.addAction(new EditAction());
        inspectAction = actions.addAction(new InspectAction());
        copyAction = actions.addAction(new CopyAction());
        deleteAction = actions.addAction(new DeleteAction());
    }

    @Override
    public void addNotify()
    {
        // New command listeners are created each time the panel joins a component hierarchy, and
        // removeNotify detaches them, so repeated add and remove cycles never stack listeners on
        // an action.
        super.addNotify();
        newListener = new NewCommand();
        newAction.addListener(newListener);
        editListener = new EditCommand();
        editAction.addListener(editListener);
        inspectListener = new InspectCommand();
        inspectAction.addListener(inspectListener);
        copyListener = new CopyCommand();
        copyAction.addListener(copyListener);
        deleteListener = new DeleteCommand();
        deleteAction.addListener(deleteListener);
    }

    @Override
    public void removeNotify()
    {
        super.removeNotify();
        newAction.removeListener(newListener);
        editAction.removeListener(editListener);
        inspectAction.removeListener(inspectListener);
        copyAction.removeListener(copyListener);
        deleteAction.removeListener(deleteListener);
    }

    /** Handle when the tabs are changed. */
    @Override
    public void stateChanged(ChangeEvent ce)
    {
        // Switching tabs makes the new tab's grid current for the commands. It also brings that
        // grid's columns up to date with types that may have changed while another tab was
        // showing.
        if (ce.getSource() instanceof JTabbedPane)
        {
            JTabbedPane tabPane = (JTabbedPane) ce.getSource();
            Component selected = tabPane.getSelectedComponent();
            if (selected instanceof TypePanel)
            {
                TypeGrid grid = ((TypePanel) selected).getGrid();
                setCurrentGrid(grid);
                grid.refreshColumns();
                grid.repaintCells(-1, -1, -1, -1);
            }
        }
    }

    @Override
    public boolean isPending()
    {
        return locked;
    }

    @Override
    public void setPending(boolean b)
    {
        // Releasing the pending state also drops the recorded type changes.
        locked = b;
        if (locked == false)
        {
            changedTypes.clear();
        }
    }

    /**
     * Builds all the menus and toolbars.
     */
    @Override
    public void buildMenus()
    {
        // Only the first call builds the tabs and swaps in the setup component's menu bar and
        // toolbar. Later calls just refill the bars.
        if (initialized == false)
        {
            buildPanel();
            initialized = true;
        }

        // The shared bars are installed first and then filled. The first menu gets New at its top,
        // and the edit menu gets edit or inspect, then copy and delete.
        setup.installControls(toolBar, menuBar, true);

        /*
         * Add actions to toolBar and menus
         */
        toolBar.addAction(newAction);
        toolBar.addSeparator();

        inspectButton.installAction(inspectAction);
        editButton.installAction(editAction);
        // Only one of the two buttons is on the toolbar at a time. setEditMode swaps them later at
        // the same index.
        toolBar.add(isReadOnly() ? inspectButton : editButton);

        toolBar.addAction(copyAction);
        toolBar.addAction(deleteAction);

        // additional toolbar items
        setup.addExtraTools(toolBar);

        // add action menu items to the top of menu
        ((ExtJMenu) menuBar.getComponent(0)).insertActionItem(
            newAction, 0);
        ExtJMenu editMenu = setup.editMenu;
        editMenu.setEnabled(true);
        editMenu.addActionItem((isReadOnly() ? inspectAction
            : editAction));
        editMenu.addActionItem(copyAction);
        editMenu.addActionItem(deleteAction);

        setup.showBars(toolBar, menuBar);
        // Each activation starts unedited and in read mode. exitEditMode goes through setEditMode,
        // which replaces the edit menu's first item, so that menu must already be filled at this
        // point.
        onEdited(false);
        exitEditMode();
        repaint();
        /* ensure action changes are listened to */
        getActions().startListening();
    }

    /**
     * Returns false, keeping the plugin active, when setup is in edit mode and promptSaveChanges
     * returns false. Otherwise it stops action listening and clears the pending flag, but unlike
     * setPending(false) it leaves changedTypes as it is.
     */
    @Override
    public boolean updateActions()
    {
        // Prompt to save changes if any.
        if (setup.isEditMode() && !setup.promptSaveChanges())
        {
            return false;
        }
        getActions().stopListening();
        locked = false;
        return true;
    }

    /**
     * Check with plugin to see if it needs to prompt to save changes or is
     * allowed to change to another GUI component.
     * 
     * @return boolean true if it is okay to transition.
     */
    @Override
    public boolean canDeactivate()
    {
        return updateActions();
    }

    /**
     * Returns the panel of this plugin.
     * 
     * @return this panel
     */
    @Override
    public Component getPanel()
    {
        return this;
    }

    public void applyLock(boolean b)
        throws Throwable
    {
        // The flag mask goes to sandbox.loadObjects unchanged. With b true the clear mask equals
        // the load mask; with b false nothing is cleared. Afterwards every tab grid is reloaded.
        long loadFlags = 140737489666048L;
        
        long clearMask = 0;
        if (b)
        {
            clearMask = loadFlags;
        }    
        sandbox.loadObjects(loadFlags,clearMask,0,true);
        refreshGrids();
    }

    @Override
    public void onRemove()
        throws Throwable
    {

        // A LockException is passed straight on. Any other failure first runs onFinish to release
        // locks and leave editing, drops any error from that call, and then rethrows the original
        // error.
        try
        {
            applyLock(true);
        }
        catch (LockException le)
        {
            throw le;
        }
        catch (Throwable t)
        {
            try
            {
                onFinish();
            }
            catch (Throwable t1)
            {
                // suppressed.
            }
            throw t;
        }
        // Reached only after applyLock has succeeded.
        getCurrentGrid().repaintCells(-1, -1, -1, -1);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaza.psnext.setup.SetupPlugin#getTitleFor(PersistentObject)
     */
    @Override
    public String getTitleFor(PersistentObject obj)
    {
        return getTitle();
    }

    @Override
    public String getTitle()
    {
        return bundle.getString("Type"); //$NON-NLS-1$
    }

    /**
     * Returns true if the user has the permission to edit.
     * 
     * @return true if user has edit permission, false otherwise.
     */
    public boolean hasPermission()
    {
        // Edit permission depends on a single license right, and exitEditMode hands the result to
        // setup.setAllowEdit.
        return Client.getRights().hasLicenseRight(13);
    }

    @Override
    public void exitEditMode()
    {
        toolBar.invalidate();
        SetupComponent.showReadOnlyMessage(toString());
        setEditMode(false);
        setup.setAllowEdit(hasPermission());
    }

    @Override
    public void enterEditMode()
    {
        toolBar.invalidate();
        SetupComponent.showEditModeMessage(toString());
        setEditMode(true);
    }

    /**
     * Replaces the edit menu's first item with the edit or inspect action, and swaps the matching
     * toolbar button in place at the same index. If the button being replaced is absent, Verify
     * checks that the wanted one is already there.
     */
    public void setEditMode(boolean edit)
    {
        ExtJMenu editMenu = setup.editMenu;
        if (edit)
        {
            editMenu.remove(0);
            editMenu.addActionItemAt(editAction, 0);
            int i = toolBar.getComponentIndex(inspectButton);
            if (i >= 0)
            {
                toolBar.remove(i);
                toolBar.add(editButton, i);
            }
            else
            {
                Verify.check(toolBar.getComponentIndex(editButton) >= 0,
                    "Neither edit nor inspect button is present");
            }
        }
        else
        {
            editMenu.remove(0);
            editMenu.addActionItemAt(inspectAction, 0);
            int i = toolBar.getComponentIndex(editButton);
            if (i >= 0)
            {
                toolBar.remove(i);
                toolBar.add(inspectButton, i);
            }
            else
            {
                Verify.check(toolBar.getComponentIndex(inspectButton) >= 0,
                    "Neither edit nor inspect button is present");
            }
        }
    }

    /**
     * Sets whether this document has been edited or not.
     * 
     * @param b
     *            edited status
     */
    @Override
    public void onEdited(boolean b)
    {
        changed = b;
    }

    /**
     * Called when data in the current grid has changed.
     * 
     * @param e
     *            the event
     */
    @Override
    public void onDataChanged(GridDataEvent e)
    {
        // The event's row and column are resolved against the current grid's model, and the owner
        // is taken from column 0 of that row.
        TypeGridDataModel gridModel = getCurrentGrid()
            .getDataModel();
        SettableType.SettableTypeOwner owner = (SettableType.SettableTypeOwner) gridModel
            .getProviderAt(e.row, 0, false);
        
        final SettableType type = owner.getType(sandbox);
        
        if (type != null)
        {
            Field f = getCurrentGrid().getDataModel().getField(e.row, e.column, owner);
            // Fields whose provider id is -1 are not written back. For any other field, its value
            // is fetched through the row's owner and stored on the type.
            if (f != null && f.getDataProviderId() != -1)
            {
                type.setFieldData(f,f.fetchData((FieldSandbox)sandbox,(FieldDataProvider)owner,(Slot)null));
            }

            // Force marking it as modified.
            type.markModified();
            // The type is marked modified, flagged edited and recorded as FALSE even when no field
            // value was copied. Only the event's row is repainted afterwards.
            onEdited(true);
            changedTypes.put(type, Boolean.FALSE);
        }
        // Refresh the fields in case they have changed.
        getCurrentGrid().repaintCells(e.row, -1, e.row, -1);
        return;
    }

    /**
     * Determines if any changes have been made to this grid.
     * 
     * @return true if this grid has been changed, false otherwise
     */
    @Override
    public boolean hasChanges()
    {
        return changed;
    }

    /**
     * Finishes the editing.
     */
    @Override
    public void onFinish()
        throws Throwable
    {

        // Releases the sandbox lock, then the type lists' lock, then the records under the mask
        // onApply also unlocks. Only after that do editing and field editing end.
        sandbox.getLock().setMyLock(false);
        // the types record locked by onRemove is released too
        sandbox.getPersistentTypeLists().setMyLock(false);
        // and the fields and work flows records locked with them
        sandbox.unlock(0x40000L | 0x100000L);
        
        sandbox.setEditing(false);
        sandbox.setFieldsEditing(false);

        // Data is reloaded from the sandbox only when something was edited. setChanged(true) then
        // puts the plugin back in read-only mode and reloads the grids.
        if (hasChanges())
        {
            applyLock(false);
        }
        getCurrentGrid().repaintCells(-1, -1, -1, -1);
        setChanged(true);
    }

    /**
     * onApply passes true and onDiscard passes false, and both run the same steps in this order:
     * special issue fields are synchronized, the lock is finished, types and then fields are
     * committed, the lock is updated from the sandbox, and the recorded changedTypes are applied
     * for SettableType.
     */
    public void commitTypes(boolean write)
        throws Throwable
    {
        IssueType.syncSpecialIssueFields(sandbox);
        
        sandbox.getLock().finish(write);
        
        sandbox.commitTypes(write);
        sandbox.commitFields(write);
        
        sandbox.getLock().update(sandbox);
        sandbox.applyChanges(SettableType.class, changedTypes);
    }

    /**
     * Performs the cancel actions.
     */
    @Override
    public void onDiscard()
        throws Throwable
    {
        commitTypes(false);
    }

    /**
     * Performs the onApply actions.
     */
    @Override
    public void onApply()
        throws Throwable
    {
        commitTypes(true);
        // After committing, the apply path unlocks the same record mask that onFinish unlocks.
        sandbox.unlock(0x40000L | 0x100000L);
    }

    /**
     * Determine if this plugin is read only or not.
     * 
     * @return the read only status of the plugin.
     */
    @Override
    public boolean isReadOnly()
    {
        return readOnly;
    }

    /**
     * Sets whether the plugin is read only and refreshes the grids.
     * 
     * @param read
     *            passing true will make the plugin read only.
     */
    @Override
    public void setChanged(boolean read)
    {
        readOnly = read;
        refreshGrids();
    }

    /**
     * Notify that the datamodel has changed its contents and the grid should be
     * refreshed.
     */
    @Override
    public void refresh()
    {
        refreshGrids();
        getCurrentGrid().repaintCells(-1, -1, -1, -1);
    }

    /**
     * Provider of the selected tab. NewCommand asks it for a fresh type of the matching kind.
     */
    public SettableType.SettableTypeFieldListProvider getTypeProvider()
    {
        return getCurrentGrid().getDataModel()
            .getProvider();
    }

    /**
     * Base for the command listeners. By default a command is enabled only when the plugin is
     * writable and the current grid has a selection. Focus goes to the current grid, and the
     * container is this plugin.
     */
    abstract class BasicCommand extends ExtActionListenerAdapter
    {
        @Override
        public void applyEnabled(ExtAction action)
        {
            action.setEnabled(!isReadOnly() && getCurrentGrid().hasSelection());
        }

        @Override
        public Component getFocusComponent()
        {
            return getCurrentGrid();
        }

        @Override
        public Container getContainer()
        {
            return TypePlugin.this;
        }
    }

    class EditCommand extends BasicCommand
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            TypeGrid grid = getCurrentGrid();
            
            // A row of -1 means nothing is selected, and the command then does nothing.
            int row = grid.getSelectedRow();
            if (row != -1)
            {
                SettableType.SettableTypeOwner owner = (SettableType.SettableTypeOwner) ((FieldGridDataModel) getCurrentGrid()
                    .getModel()).getProviderAt(row, 0, false);
                SettableType type = owner.getType(sandbox);
                 
                // The owner's field values are resolved into the type before the dialog opens.
                // EditCommand passes false and InspectCommand passes true as the dialog's second
                // argument.
                type.resolveFieldData(sandbox,owner);

                // When the dialog is confirmed, grid.refresh also sets the edited flag, and the
                // type is recorded as modified.
                if (type.showEditDialog(sandbox, false))
                {
                    grid.refresh();
                    changedTypes.put(type, Boolean.FALSE);
                }
            }
        }
    }

    /**
     * Enabled whenever there is a selection, even in read-only mode. The dialog result is ignored,
     * so nothing is recorded.
     */
    class InspectCommand extends BasicCommand
    {
        @Override
        public void applyEnabled(ExtAction action)
        {
            action.setEnabled(getCurrentGrid().hasSelection());
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            int row = getCurrentGrid().getSelectedRow();
            if (row != -1)
            {
                SettableType.SettableTypeOwner owner = (SettableType.SettableTypeOwner) ((FieldGridDataModel) getCurrentGrid()
                    .getModel()).getProviderAt(row, 0, false);
                SettableType type = owner.getType(sandbox);
                type.resolveFieldData(sandbox,owner);
                
                type.showEditDialog(sandbox, true);
            }
        }
    }

    /**
     * Enabled whenever the plugin is writable, with or without a selection.
     */
    class NewCommand extends BasicCommand
    {
        @Override
        public void applyEnabled(ExtAction action)
        {
            action.setEnabled(!isReadOnly());
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            TypeGrid g = getCurrentGrid();
            // Example: with row 2 selected the new type goes to position 3; with nothing selected
            // in a grid of 5 rows it goes to position 5, the end.
            int at = g.getSelectedRow();
            if (at == -1)
            {
                at = g.getModel().getNumRows();
            }
            else
            {
                at++;
            }
            // Passing null makes the provider create a fresh type. The type then gets a new id and
            // a unique default name from the type list of its own provider id.
            SettableType type = getTypeProvider()
                .resolveType((SettableType) null);
            PersistentTypeLists.TypeList tl = sandbox.getTypeList(type.getProviderId());
            tl.assignNewId(type);
            type.setName(tl.makeUniqueName(bundle
                .getString("Type1"))); //$NON-NLS-1$
             // The type sits in the list while its dialog is open. Cancelling removes it again
             // from the same position, and confirming selects that row and refreshes the grid.
             tl.add(at, type);
             if (type.showEditDialog(sandbox, false))
             {
                 g.selectRows(new int[]{at});
                 g.refresh();
             }
             else
             {
                 tl.remove(at);
             }
        }
    }

    class CopyCommand extends BasicCommand
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            TypeGrid grid = getCurrentGrid();
            int at = grid.getSelectedRow();
            if (at != -1)
            {
                SettableType.SettableTypeOwner owner = (SettableType.SettableTypeOwner) getCurrentGrid()
                    .getDataModel().getProviderAt(at, 0, false);
                SettableType type = owner.getType(sandbox);
                type.resolveFieldData(sandbox,owner);
                
                // The copy gets a fresh id, a unique name derived from the original's name and a
                // reset localizable string. It goes into the list right after the original's row,
                // for example after row 4 at position 5, and cancelling removes it from there.
                SettableType n = type
                    .copy();
                PersistentTypeLists.TypeList tl = sandbox.getTypeList(n.getProviderId());
                tl.assignNewId(n);
                n.setName(tl.makeUniqueName(type.getName()));

                n.getLocalizableString().reset();
                tl.add(at + 1, n);
                if (n.showEditDialog(sandbox, false))
                {
                    grid.selectRows(new int[]{at + 1});
                    grid.refresh();
                }
                else
                {
                    tl.remove(at + 1);
                }
            }
        }
    }

    class DeleteCommand extends BasicCommand
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            TypeGrid grid = getCurrentGrid();
            int[] rows = grid.getSelectedRows(true);

            boolean error = false;
            // First pass: if any selected type is referenced in the sandbox, nothing at all is
            // deleted and a message is shown instead.
            for (int i = 0; i < rows.length; i++)
            {
                SettableType.SettableTypeOwner owner = (SettableType.SettableTypeOwner) ((FieldGridDataModel) grid
                    .getModel()).getProviderAt(rows[i], 0, false);
                SettableType type = owner.getType(sandbox);
                if (sandbox.isReferenced((Object) type))
                {
                    error = true;
                    break;
                }
            }
            if (!error)
            {
                // The second pass runs from the last selected row back to the first. Reloading the
                // grid after each removal then leaves the lower rows still to be handled at their
                // indexes.
                for (int i = rows.length - 1; i >= 0; i--)
                {
                    FieldDataProvider owner = ((FieldGridDataModel) grid
                        .getModel()).getProviderAt(rows[i], 0, false);
                    SettableType type = ((SettableType.SettableTypeOwner) owner)
                        .getType(sandbox);
                    int numUses = type.getUsedCount(sandbox);
                    // A type with uses needs the user's confirmation. Any answer other than 0 ends
                    // the command at once, and types already removed in earlier passes of this
                    // loop stay removed.
                    if (numUses != 0)
                    {
                        // There are uses
                        if (0 != MessageDialog
                            .showConfirm(
                                bundle,
                                "Type_1_is_used_in_0_", //$NON-NLS-1$
                                new Object[]
                                {
                                    Integer.valueOf(numUses),
                                    type
                                },
                                "Confirm_type_deletion")) //$NON-NLS-1$
                        {
                            return;
                        }
                    }
                    // The type is removed from the type list of the row's provider and recorded as
                    // TRUE, meaning deleted.
                    sandbox.getTypeList(owner.getFieldDataProviderId())
                        .remove(type);
                    grid.reloadData();
                    grid.repaintCells(-1, -1, -1, -1);
                    onEdited(true);
                    changedTypes
                        .put(type, Boolean.TRUE);
                }
            }
            else
            {
                MessageDialog.showMessage(SolutionSetup.resources,
                    "Can_t_delete_ref_item", "Ref_by_solution",
                    0);
            }
        }
    }

    /**
     * Each action class passes its bundle keys, a menu icon and the setup component to ExtAction,
     * then sets its resource key and primary text.
     */
    public class CopyAction extends ExtAction
    {
        public CopyAction()
        {
            super(
                bundle,
                "_Copy", "Copy_an_existing_item", ImageUtil.loadMenuIcon("copy.png"), //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                TypePlugin.this.getSetup());
            setResourceKey("CopyItem"); //$NON-NLS-1$
            setPrimaryText("tbactionSystemCopy");
        }
    };

    class DeleteAction extends ExtAction
    {
        public DeleteAction()
        {
            super(
                bundle,
                "_Delete", "Delete_a_currently_existing", ImageUtil.loadMenuIcon("delete.png"), //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                TypePlugin.this.getSetup());
            setResourceKey("PurgePlugDelete"); //$NON-NLS-1$
            setPrimaryText("tbactionSystemDelete");
        }
    };

    public class InspectAction extends ExtAction
    {
        public InspectAction()
        {
            super(
                bundle,
                "_Inspect", "View_a_currently_existing", ImageUtil.loadMenuIcon("inspect.png"), //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                TypePlugin.this.getSetup());
            setResourceKey("InspectItem"); //$NON-NLS-1$
            setPrimaryText("tbactionSystemInspect");
        }
    };

    public class EditAction extends ExtAction
    {
        public EditAction()
        {
            super(
                bundle,
                "_Edit_", "Edit_a_currently_existing", ImageUtil.loadMenuIcon("details.png"), //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                TypePlugin.this.getSetup());
            setResourceKey("EditItem"); //$NON-NLS-1$
            setPrimaryText("tbactionSystemEdit");
        }
    };

    public class NewAction extends ExtAction
    {
        public NewAction()
        {
            super(
                bundle,
                "_New_", "Create_a_new_item", ImageUtil.loadMenuIcon("insertbefore.png"), //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                TypePlugin.this.getSetup());
            // Unlike the other four actions, this one sets no primary text.
            setResourceKey("NewItem"); //$NON-NLS-1$
        }
    };

    /**
     * Column model for the type grids.
     */
    public static class TypeGridColumnModel extends SetupGridColumnModel
        implements FieldGridColumnModel.UnchangeableFieldProvider
    {
        public static final long serialVersionUID = -901536705836723551L;

        /**
         * When true, refreshColumns adds the columns that the types lack. It is true for models
         * built from a provider, false after the no-argument constructor until readExternal sets
         * it, and carried over by the cloning constructor.
         */
        public boolean autoAdd;

        public int mode = 2;

        /** Constructor required for externalization. */
        public TypeGridColumnModel()
        {
        }

        /**
         * Constructs a new model from a list of fields.
         * 
         * @param fieldProvider
         *            the FieldListProvider representing this model
         * @param columns
         *            the initial columns
         */
        public TypeGridColumnModel(DefaultFieldListProvider fieldProvider,
            int[] columns)
        {
            super(fieldProvider, columns);
            autoAdd = true;
        }

        /** Constructor for cloning only. */
        public TypeGridColumnModel(TypeGridColumnModel model)
        {
            copyFrom(model);
            autoAdd = model.autoAdd;
        }

        @Override
        public Object clone()
        {
            return new TypeGridColumnModel(this);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException
        {
            // The stream holds the superclass data followed by one boolean, so readExternal and
            // writeExternal must keep the same order.
            super.readExternal(in);
            autoAdd = in.readBoolean();
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException
        {
            super.writeExternal(out);
            out.writeBoolean(autoAdd);
        }

        @Override
        public boolean isUnchangeable(int column)
        {
            // A column counts as unchangeable when it has no field, or when its field's provider
            // id is 0 or more.
            FieldColumn fc = getColumn(column);
            return (fc.getField() == null)
                || (fc.getField().getDataProviderId() >= 0);
        }

        @Override
        public void insertColumn(int columnIndex, Field key)
        {
            super.insertColumn(columnIndex, key);
        }

        @Override
        public void removeColumn(int column)
        {
            if (isUnchangeable(column))
            {
                super.removeColumn(column);
            }
        }

        @Override
        public boolean moveColumnLeft(int column)
        {
            return super.moveColumnLeft(column);
        }

        @Override
        public boolean moveColumnRight(int column)
        {
            return super.moveColumnRight(column);
        }

        /**
         * Sets the collaboration level of every column and applies the
         * columns to the sandbox.
         * 
         * @param fieldSandbox
         * @param index
         *            the level to set on each column
         */
        public boolean applyCollab(FieldSandbox fieldSandbox, int index)
        {
            // Writes the given level into the collaboration setting of every field, then resolves
            // the model against the sandbox and returns the result of that resolve.
            int n = getFieldCount();
            for (int i = 0; i < n; i++)
            {
                CollabType.setFieldLevel(getField(i), index);
            }
            return super.resolve(fieldSandbox);
        }
    }

    /**
     * Column models keyed by field provider id, one per type tab. The whole map is stored in the
     * user options as one value.
     */
    public static class SettableTypeGridPrefs extends HashMap<Integer, FieldGridColumnModel>
    {
        private static final long serialVersionUID = 7L;

        /**
         * Fits the saved column layouts of the type tabs to the sandbox (columns whose fields are
         * gone are dropped), as the other saved grid columns are, and passes on their result.
         */
        public boolean resolveTypes(Sandbox sandbox)
        {
            // Only DefaultFieldGridColumnModel values are pruned. The call comes before ok in the
            // && so every model is still pruned after one has failed; for example, false from the
            // first prune does not skip the second.
            boolean ok = true;
            for (FieldGridColumnModel columnModel : values())
            {
                if (columnModel instanceof DefaultFieldGridColumnModel)
                    ok = ((DefaultFieldGridColumnModel) columnModel).pruneBySandbox((FieldSandbox) sandbox) && ok;
            }
            return ok;
        }

        public FieldGridColumnModel getColumnModel(FieldListProvider owner)
        {
            // A missing entry is built with defaults and stored under the provider id. Later calls
            // return that same instance, so column edits made in a grid land in these preferences.
            DefaultFieldGridColumnModel columnModel = (DefaultFieldGridColumnModel) get(new Integer(owner
                .getFieldDataProviderId()));
            if (columnModel == null)
            {
                columnModel = new TypeGridColumnModel((DefaultFieldListProvider) owner,
                    new int[0]);
                // A default layout has name, filter and permission columns, each 120 wide, with
                // the second one (index 1) selected.
                columnModel.addColumnWithWidth(
                    new SettableType.SettableTypeNameField(), 120);
                columnModel.addColumnWithWidth(
                    new SettableType.SettableTypeFilterField(), 120);
                columnModel.addColumnWithWidth(
                    new SettableType.SettableTypePermissionField(), 120);

                ((DefaultFieldGridColumnModel) columnModel)
                    .setSelectedIndex(1);
                // Some provider ids get extra columns from DocumentType, IssueType or ProjectType
                // before the model is stored.
                if (owner.getFieldDataProviderId() == 22)
                {
                    // special columns for documents
                    DocumentType.addColumns(22, columnModel);
                }
                else if (owner.getFieldDataProviderId() == 17)
                {
                    // special columns for Issue
                    IssueType.addColumns(17, columnModel);
                }
                else if (owner.getFieldDataProviderId() == 1)
                {
                    //special columns for Project
                    ProjectType.addVersionColumn(1, columnModel);
                }

                put(new Integer(owner.getFieldDataProviderId()),
                    columnModel);
            }
            else if(owner.getFieldDataProviderId() == 1)
            {
                //special columns for Project
                ProjectType.addVersionColumnIfMissing(1, columnModel);
            }

            // Stored layouts are returned as they are, except for provider id 1, whose model gets
            // the version column only when it lacks one.
            return columnModel;
        }

        public boolean isValid(Sandbox s)
        {
            // Uses each entry's key as the collaboration level for its model. Every entry is
            // processed even after a failure, and the result is false if any resolve failed. Each
            // value is cast to TypeGridColumnModel.
            boolean b = true;

            Iterator iter = entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry) iter.next();
                TypeGridColumnModel columnModel = (TypeGridColumnModel) entry
                    .getValue();
                int key = ((Integer) entry.getKey()).intValue();
                if (!columnModel.applyCollab(s,  key))
                {
                    b = false;
                }
            }
            return b;
        }
    }

    class TypePanel extends JPanel
    {
        /** The grid */
        private TypeGrid grid;

        /**
         * Constructs the panel.
         */
        public TypePanel(FieldListProvider provider)
        {
            // set up the layout, border
            super(new BorderLayout());

            // The panel's column model is the very instance held in prefs, so layout changes take
            // effect when prefs are saved.
            FieldGridColumnModel cols = prefs
                .getColumnModel(provider);
            TypeGridDataModel model = new TypeGridDataModel(
                sandbox, provider, cols);

            // add the grid
            grid = new TypeGrid(model);
            add(grid, BorderLayout.CENTER);
        }

        /**
         * Gets the TypeGrid grid.
         * 
         * @return grid
         */
        public TypeGrid getGrid()
        {
            return grid;
        }
    }

    class TypeGrid extends FieldGrid
    {
        /** Constructs the grid. */
        public TypeGrid(TypeGridDataModel dataModel)
        {
            // The plugin is registered as data listener, so cell edits in any tab reach
            // onDataChanged.
            super(TypePlugin.this.getSandbox(), dataModel, null, dataModel
                .getColumnModel(), true, true);

            setGridName("gridSettableType"); //$NON-NLS-1$
            addGridDataListener((GridDataListener) TypePlugin.this);
            setAutoResizeMode(2);
            setRowResizeMode(2);
        }

        public TypeGridDataModel getDataModel()
        {
            return (TypeGridDataModel) getModel();
        }

        /*Rebuild the column model to such that it contains all available types.
          If it is out of date, fix it! */

        public void refreshColumns()
        {
            // When auto-add is on, each type of this tab's provider adds the columns it is missing
            // to the column model. When auto-add is off, nothing happens, not even a repaint.
            if(isAutoAddEnabled())
            {
                DefaultFieldGridColumnModel cm =(DefaultFieldGridColumnModel) getColumnModel();
                SettableType.SettableTypeFieldListProvider provider = getDataModel().getProvider();
                Iterator iter = getSandbox().getTypeList(provider.getFieldDataProviderId()).iterator();
                while(iter.hasNext())
                {
                    SettableType type = (SettableType)iter.next();
                    type.addMissingColumns(cm);
                }
                repaintCells(-1,-1,-1,-1);
            }
        }

        /** Returns true if the automatically add new fields feature is on.*/

        public boolean isAutoAddEnabled()
        {
            TypeGridColumnModel cm =(TypeGridColumnModel) getColumnModel();
            return cm.autoAdd;
        }

        /** Reloads the data from the data model. */
        public void reloadData()
        {
            getDataModel().refresh();
        }

        /**
         * Also sets the plugin's edited flag, so the commands call it only after a dialog has been
         * confirmed.
         */
        public void refresh()
        {
            reloadData();
            refreshColumns();
            repaintCells(-1,-1,-1,-1);
            onEdited(true);
        }

        /**
         * Opens a dialog to modify the field grid.
         * 
         * @return retval - true if edits occurred, false if not
         */
        @Override
        public boolean handleDoubleClick(MouseEvent e)
        {
            TypeGridDataModel dataModel = getDataModel();
            TypeGridColumnModel colModel = (TypeGridColumnModel) getColumnModel();
            // The auto-add checkbox is shown inside the column dialog, preset from the column
            // model.
            ExtJCheckBox addNew = new ExtJCheckBox(bundle,"Automatically_add_all_referenced");
            addNew.setSelected(colModel.autoAdd);

            FieldGridColumnModelEditDialog dlg = new FieldGridColumnModelEditDialog(
                    getSandbox(), colModel, dataModel.getProvider(), new TypeDefDlg.Settable(), addNew);
            
            dlg.show();
            boolean retval = dlg.isConfirmed();

            // On confirm, the selected column is synced. Switching auto-add on adds the missing
            // columns at once, while switching it off removes none. The whole prefs map, with
            // every tab's layout, is then stored in the user options. The data model is refreshed
            // whether or not the dialog was confirmed.
            if (retval)
            {
                setSelectedColumn(colModel.getSelectedIndex());
                if(colModel.autoAdd != addNew.isSelected())
                {
                    colModel.autoAdd = addNew.isSelected();
                    if(colModel.autoAdd)
                    {
                        refreshColumns();
                    }
                }

                // SAVE PREFERENCE
                Client.getInstance().getUserOptions().setTypeGridPrefs(prefs);
            }

            /* reload after the columns may have changed */

            dataModel.refresh();
            return retval;
        }

        @Override
        public void configureRendererWithValue(int row, int column,
            GridCellRendererInfo rendererInfo, Object value)
        {
            super.configureRendererWithValue(row, column, rendererInfo, value);
            // Cells that are not editable get a light grey background and black text.
            if (!getDataModel().isCellEditable(row, column))
            {
                rendererInfo.setBackground(new Color(240, 240, 240));
                rendererInfo.setForeground(new Color(0, 0, 0));
            }
        }

        @Override
        public GridPopupMenu createPopupMenu(Grid g, GridDataModel m,
            int row, int col)
        {
            return new MyGridPopupMenu((FieldGrid) g, (FieldGridDataModel) m, row,
                col);
        }

        /**
         * Popup menu of the type grid with its sort items.
         */
        public class MyGridPopupMenu
            extends
                FieldGridPopupMenu
        {
            public MyGridPopupMenu(FieldGrid grid, FieldGridDataModel dataModel,
                int row, int col)
            {
                super(grid, dataModel, row, col);
                Field field = ((FieldGridColumnModel) grid
                    .getColumnModel()).getField(col);

                // A negative row means the header was clicked, which adds a sort item. The re-sort
                // item is added in every case.
                if (row < 0)
                {
                    buildSortItem(field);
                }
                buildReSortItem(true);
            }
        }
 
        /*
         * (non-Javadoc)
         * 
         * @see com.selsaza.psnext.spreadsheet.Grid#mousePressed(java.awt.event.MouseEvent)
         */
        @Override
        public void mousePressed(MouseEvent e)
        {
            super.mousePressed(e);
            // A double-click that the base grid has not consumed, on a valid row but outside every
            // column, runs inspect in read-only mode and edit otherwise.
            if (!e.isConsumed()
                && e.getClickCount() > 1
                && e.getSource() instanceof Grid.CellPane)
            {
                int row = rowAtPoint(e.getPoint());
                if ((row >= 0) && (row <= getLastRow())
                    && columnAtPoint(e.getPoint()) == -1)
                {
                    if (isReadOnly())
                    {
                        getInspectAction().actionPerformed(null);
                    }
                    else
                    {
                        getEditAction().actionPerformed(null);
                    }
                }
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.selsaza.psnext.spreadsheet.Grid#getHeaderRenderer(int,
         *      java.lang.Object)
         */
        @Override
        public GridCellRenderer getHeaderRenderer(int column, Object value)
        {
            GridCellHeaderRenderer renderer = (GridCellHeaderRenderer) super
                .getHeaderRenderer(column, value);
            FieldGridColumnModel model = (FieldGridColumnModel) getColumnModel();
            Field field = ((FieldGridColumnModel) model).getField(column);
            Field af = getDataModel().getSortField();
            // The sort field is matched by class, not by instance, so a column shows the arrow
            // whenever its field has the sort field's class. The arrow points up for ascending and
            // down for descending, and no icon is shown otherwise.
            if (af != null && field != null
                && af.getClass() == field.getClass())
            {
                if (getDataModel().isSortAscending())
                {
                    renderer.setHeaderIcon(ImageUtil
                        .loadIcon("sortup.png")); //$NON-NLS-1$
                }
                else
                {
                    renderer.setHeaderIcon(ImageUtil
                        .loadIcon("sortdown.png")); //$NON-NLS-1$
                }
            }
            else
            {
                renderer.setHeaderIcon(null);
            }
            return renderer;
        }
    }

    /**
     * Grid data model for displaying types.
     */
    public class TypeGridDataModel extends IndexerFieldGridDataModel
    {
        /** Elements of the list */
        private LinkedNodeList nodes;

        /** The field list provider classes */
        private SettableType.SettableTypeFieldListProvider provider;

        /**
         * Constructs the data model.
         * 
         * @param fieldProvider
         *            the FieldListProvider for this model
         * @param columnModel
         *            the column model associated with this model
         */
        public TypeGridDataModel(Sandbox sandbox, FieldListProvider fieldProvider,
            FieldGridColumnModel columnModel)
        {
            // The node list starts empty and gets rows only on refresh.
            super(sandbox, columnModel);

            // initialize fields
            nodes = new LinkedNodeList();
            provider = (SettableType.SettableTypeFieldListProvider) fieldProvider;
        }

        /**
         * Returns an iterator over the members.
         * 
         * @return iterator
         */
        @Override
        public ExtIterator getRowIterator()
        {
            return nodes.extIterator();
        }

        @Override
        public ExtIterator getBackingIterator()
        {
            return nodes.extIterator();
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.selsaza.psnext.spreadsheet.DataModel#refresh()
         */
        @Override
        public void refresh()
        {
            // Rebuilds the nodes with one owner per type, in type-list order. The owners are
            // created while the error display is held, and it is released only if this call took
            // it. The base model then refreshes and the rows are re-sorted.
            nodes.clear();
            List types = TypePlugin.this.getSandbox().getTypeList(
                provider.getFieldDataProviderId());
            boolean displayTaken = ErrorProcessing.tryBeginDisplay();
            try
            {
                Iterator iter = types.iterator();
                while (iter.hasNext())
                {
                    SettableType type = (SettableType) iter.next();
                    nodes.add(type.createOwner(TypePlugin.this
                        .getSandbox()));
                }
            }
            finally
            {
                if (displayTaken)
                {
                    ErrorProcessing.releaseDisplay();
                }
            }
            super.refresh();
            reSort();
        }

        @Override
        public boolean isCellEditable(int rowNum, int columnNum)
        {
            // Read-only mode, header rows and rows without an owner or field are never editable.
            if (isReadOnly())
            {
                return false;
            }
            if (rowNum >= 0)
            {
                SettableType.SettableTypeOwner owner = (SettableType.SettableTypeOwner) getProviderAt(
                    rowNum, 0, false);
                if (owner != null)
                {
                    Field f = getField(rowNum, columnNum,
                        owner);
                    if (f != null)
                    {
                        // A field from another provider is always editable. One of the owner's own
                        // provider is editable only if the type contains it.
                        if (f.getDataProviderId() != owner
                            .getFieldDataProviderId())
                        {
                            return true; // fields not owned by the type are always editable
                        }
                        SettableType type = owner
                            .getType(sandbox);
                        if (type != null)
                        {
                            return type.containsField(f);
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Sorts the rows by the current sort field.
         */
        @Override
        public void reSort()
        {
            // Collections.sort is stable. With no sort field the comparator returns 0, so rows
            // keep the type-list order.
            Collections.sort(nodes, rowComparator);
        }

        @Override
        public void sortByColumn(int column)
        {
            Field f = getColumnModel()
                .getField(column);
            // The comparison is by identity: clicking the current sort column flips the direction,
            // and any other column becomes the sort field, ascending.
            if (f == getSortField())
            {
                setSortAscending(!isSortAscending());
            }
            else
            {
                setSortField(f);
                setSortAscending(true);
            }

            reSort();
        }

        /**
         * Comparator for comparing rows based on the sort field.
         */
        public Comparator<FieldDataProvider> rowComparator = new Comparator<FieldDataProvider>()
        {
            // Do the comparison
            @Override
            public int compare(FieldDataProvider fieldData1, FieldDataProvider fieldData2)
            {
                // Rows are compared by the sort field's fetched data, and the result is negated
                // for descending order.
                if (getSortField() == null)
                {
                    return 0;
                }
                FieldData fd1 = getSortField().fetchData(
                    (FieldSandbox) getSandbox(), fieldData1, (Slot) null);
                FieldData fd2 = getSortField().fetchData(
                    (FieldSandbox) getSandbox(), fieldData2, (Slot) null);

                // handle cases where one or both objects are null
                if (fd1 == null)
                {
                    // Missing values come first when ascending and last when descending. For
                    // example, ascending with fd1 null and fd2 set gives -1 * 1 = -1.
                    return (fd2 == null ? 0 : -1 * (isSortAscending() ? 1 : -1));
                }
                else if (fd2 == null)
                {
                    return 1 * (isSortAscending() ? 1 : -1);
                }

                // return the default comparison value
                return fd1.compareValues(getSandbox(), fd2)
                    * (isSortAscending() ? 1 : -1);
            }

            @Override
            public boolean equals(Object object)
            {
                // Equality is by identity only.
                return this == object;
            }
        };

        /**
         * (non-Javadoc)
         * 
         * @see com.selsaza.psnext.spreadsheet.DataModel#getNumRows()
         */
        @Override
        public int getNumRows()
        {
            // The base model counts two rows more than the types held here (IndexerGridRowDataModel),
            // so they are taken off; without this adjustment empty rows would show at the end of the grid.
            return super.getNumRows() - 2;
        }

        @Override
        public Object getCellValue(int rowNum, int columnNum)
        {
            // Gives an empty string for a missing owner or field. Fields with provider id -1 are
            // fetched directly, and other fields only when the row's type contains them.
            FieldDataProvider owner = getProviderAt(rowNum, columnNum, false);
            if (owner != null)
            {
                Field f = getField(rowNum, columnNum,
                    owner);
                if (f == null)
                {
                    return ""; //$NON-NLS-1$
                }
                if (f.getDataProviderId() == -1)
                {
                    return f.fetchData((FieldSandbox)(TypePlugin.this.getSandbox()), owner,
                        (Slot) null);
                }
                SettableType type = ((SettableType.SettableTypeOwner) owner)
                    .getType(TypePlugin.this.getSandbox());
                if (type.containsField(f))
                {
                    return f.fetchData((FieldSandbox)(TypePlugin.this.getSandbox()), owner,
                        (Slot) null);
                }
            }
            return ""; //$NON-NLS-1$
        }

        /**
         * Sets the sort field.
         * 
         * @param field
         *            the sort field to set
         */
        public void setSortField(Field field)
        {
            ((SetupGridColumnModel) getColumnModel())
                .setField(field);
        }

        /**
         * Returns the current sort field
         * 
         * @return the current sort field
         */
        public Field getSortField()
        {
            // The sort field and direction are kept on the column model (setField/getField and
            // setEnabled/isEnabled), so they are saved with the tab's layout in the preferences.
            return ((SetupGridColumnModel) getColumnModel())
                .getField();
        }

        /**
         * Sets the sort order. Wrapper for
         * <code>SetupGridColumnModel.setEnabled(boolean)</code>.
         * 
         * @param ascending
         *            the sort order
         */
        public void setSortAscending(boolean ascending)
        {
            ((SetupGridColumnModel) getColumnModel())
                .setEnabled(ascending);
        }

        /**
         * Returns the current sort order. Wrapper for
         * <code>SetupGridColumnModel.isEnabled()</code>.
         * 
         * @return true if the current sort order is ascending, false if
         *         descending
         */
        public boolean isSortAscending()
        {
            return ((SetupGridColumnModel) getColumnModel())
                .isEnabled();
        }

        /**
         * Gets the provider.
         * 
         * @return Returns a FieldListProvider
         */
        public SettableType.SettableTypeFieldListProvider getProvider()
        {
            return provider;
        }
    }

    public SettableTypeGridPrefs getPrefs()
    {
        return prefs;
    }

    public SetupComponent getSetup()
    {
        return setup;
    }

    public Sandbox getSandbox()
    {
        return sandbox;
    }

    public ExtAction getInspectAction()
    {
        return inspectAction;
    }

    public ExtAction getEditAction()
    {
        return editAction;
    }
}
