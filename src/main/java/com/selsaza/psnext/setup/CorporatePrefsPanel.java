/*
 * Implements a setup panel for editing which preference items belong to each corporate preference
 * set. loadPreferences fetches the corporate view preferences remotely and merges their set items
 * into the panel's viewPreferences. buildOutline then turns that object into a three-level outline
 * of component labels, preference lists and items. CorpPrefGrid shows that outline with one
 * checkbox column per set, and ticking a cell adds the item's id to that set. savePreferences
 * writes a filtered copy back with the stored version and lock, and the onApply, onDiscard and
 * onFinish lifecycle methods decide whether the lock is kept or released. Edit state lives in the
 * current StaticContainer's dialogOpen and updating flags, which several methods here read and
 * write.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.ConfigItemDataProvider;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.NamedItemListDialog;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.framework.layout.LayoutItem;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentEvent;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentListener;
import com.selsaza.psnext.spreadsheet.OutlineNodeEditor;
import com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider;
import com.selsaza.psnext.spreadsheet.OutlineNodeRenderer;
import com.selsaza.psnext.spreadsheet.RotatedHeaderGrid;
import com.selsaza.psnext.spreadsheet.SolutionGridCellLabelRenderer;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ArrayExtIterator;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.DefaultOutlineListNode;
import com.selsaza.psnext.util.DefaultOutliner;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJList;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.OutlineList;
import com.selsaza.psnext.util.Outliner;
import com.selsaza.psnext.util.OutlinerIterator;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SolutionListCellRenderer;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

public class CorporatePrefsPanel extends ExtJPanel implements SetupPlugin, MessageListener {

    public static final long serialVersionUID = -3190823574842040435L;

    // Resource Bundle
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("setup.CorporatePrefsPanel");

    /**
     * Help entry built from the same bundle; its title also serves as the panel's toString text.
     */
    private static final HelpEditInfo helpInfo = new HelpEditInfo(resourceBundle, "Corporate_Preferences");

    /**
     * Header info for the grid: index 0 labels the node-name column and index 1 is shared by every
     * set column, for both text and help. The array has three slots, but only indexes 0 and 1 are
     * filled and read.
     */
    public static final GridColHeaderInfo[] columnHeaders;
    static {
        columnHeaders = new GridColHeaderInfo[3];
        columnHeaders[0] = new GridColHeaderInfo(resourceBundle, "Name");
        columnHeaders[1] = new GridColHeaderInfo(resourceBundle, null, "Set_Tip");
    }

    /**
     * Sandbox that saves items, sets and locks and dispatches the messages this panel listens to.
     */
    public Sandbox sandbox;               // Where we store the objects
    public ViewPreferences viewPreferences;  // the viewPreferences we're editing.
    /**
     * -1 means no corporate object has been loaded, so savePreferences creates one; any other
     * value is copied onto the saved copy so the update targets the loaded version.
     */
    private int internalVersion = -1; // Original version of viewPref at loadPreferences().
    /**
     * Lock value read at load time and written back on save unless the save releases the lock by
     * writing 0.
     */
    private long internalLock = -1;   // Original lock value loadPreferences().
    /**
     * Set only through setChanged and returned by isReadOnly, so it reports read-only state rather
     * than unsaved edits.
     */
    private boolean dirty;

    /**
     * Flat list of CorpPrefNode rows that the grid iterates; setPreferences replaces it on every
     * rebuild.
     */
    public OutlineList outlineList;  // outline nodes

    private ExtJToolBar toolBar = new ExtJToolBar();
    private JMenuBar menuBar = new JMenuBar();

    public SetupComponent setupComponent = null;

    /**
     * Guards initToolBars so the menu and tool bar are fetched from the SetupComponent only once.
     */
    private boolean initialized = false;

    private String name = null;

    /**
     * Opens the dialog that creates, deletes and renames corporate sets; disabled until
     * setPending(true).
     */
    public ExtAction manageAction;

    public ExtActionListener optionsListener = null;

    /**
     * Grid for the whole outline in multi-set mode, with no fixed set.
     */
    public CorpPrefGrid grid;

    /**
     * Sets touched since the last save, either by a checkbox or by the manage dialog;
     * savePreferences hands it to the sandbox, and onEdited(false) empties it. Every value stored
     * in this file is Boolean.FALSE.
     */
    public HashMap<SerializableReferenceProvider, Boolean> changedSets = new HashMap<>();

    @Override
    public String getKey() {
        // Null unless the three-argument constructor was used.
        return name;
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
    public void onCreate() {
        // Empties the panel's own bars so leftover components from an earlier activation are not
        // installed again.
        Util.clearContainer(menuBar);
        Util.clearContainer(toolBar);
    }

    /**
     * Same as the two-argument constructor, plus a name that getKey returns.
     */
    public CorporatePrefsPanel(Sandbox box, SetupComponent comp, String name) {
        this(box, comp);
        this.name = name;
    }

    /**
     * Builds the grid and the manage action but loads nothing; the outline stays empty until
     * setPreferences or loadPreferences runs.
     */
    public CorporatePrefsPanel(Sandbox box, SetupComponent comp) {
        setLayout(new BorderLayout());
        setName("panelCorporatePrefs");
        setupComponent = comp;

        sandbox = box;

        // The panel edits the view preferences of the sandbox's user context, and every later
        // merge, refresh and save works on this object.
        this.viewPreferences = sandbox.getUserContext().getViewPreferences();
        outlineList = new OutlineList();

        grid = new CorpPrefGrid(false, null);
        add(grid, BorderLayout.CENTER);

        // Build actions
        this.manageAction = new CorpPrefSetManageAction();
    }

    /**
     * The parameter shadows the field, so the outline is built from the argument while the grid
     * reads the newly assigned outlineList field.
     */
    public void setPreferences(ViewPreferences viewPreferences) {
        // The new list is assigned before it is filled, so refreshColumns below iterates the
        // rebuilt rows.
        outlineList = new OutlineList();
        buildOutline(outlineList, viewPreferences);
        // Rebuilds headers and row index, because the number of sets and the outline may both have
        // changed.
        grid.refreshColumns();
    }

    /**
     * Returns at once on later calls, so replacing setupComponent afterwards does not refresh the
     * bars.
     */
    public void initToolBars() {
        if (initialized)
            return;

        initialized = true;

        // Get menus and tool bars from the SetupComponent.
        toolBar = setupComponent != null ? setupComponent.getToolBar() : null;
        // With no SetupComponent both bars become null, which leaves buildMenus nothing to install
        // into.
        menuBar = setupComponent != null ? setupComponent.getMenuBar() : null;
    }

    @Override
    public boolean isReadOnly() {
        // Returns the value last passed to setChanged; buildMenus passes the inverse of
        // dialogOpen, so this is true whenever no edit dialog is open.
        return dirty;
    }

    @Override
    public void setChanged(boolean b) {
        // Called by buildMenus and possibly by the setup framework; it only stores the flag.
        dirty = b;
    }

    @Override
    public void onRemove() throws Throwable {
        // Load the corporate preferences for editing.
        loadPreferences(true);
    }

    /**
     * Returns the loaded object or null. On any failure internalVersion is reset to -1 before the
     * throwable propagates, so the next save creates instead of updating. Listener registration
     * and sandbox flags happen only on success, and a LockException skips them too.
     */
    private ViewPreferences loadPreferences(boolean forEdit) throws Throwable {

        ViewPreferences vp = null;

        try {

            // forEdit is passed to the remote load; the lock check further down depends on the
            // load having locked the object for this user.
            vp = ViewPreferences.loadCorporateRemote(forEdit);
            if (vp != null) {

                // Save original version and lock id
                internalVersion = vp.getInternalVersion();
                // Stored so savePreferences can send the same version and lock back when it
                // updates.
                internalLock = vp.getInternalLock();

                // Drop the items held by the loaded corporate sets before merging them again.
                viewPreferences.removeItemsIn(vp.getCorporateSets().createAllSetItemIdSet());

                // Editing merges the items of every corporate set so all set columns can be shown;
                // viewing merges only the current user's set. Both paths first remove every set
                // item, so stale items from a previous merge do not linger.
                if (forEdit) {
                    // We always need to merge.
                    viewPreferences.mergeFrom(sandbox, vp, vp.getCorporateSets().createAllSetItemIdSet());
                } else {
                    // Merge from the user's corporate preference set only.
                    viewPreferences.mergeFromSet(sandbox, vp, Client.getUser().getCorporatePreferenceSet(false));
                }

                // Refresh and registration follow the merge so the sandbox works with the merged
                // items.
                viewPreferences.refreshAll(sandbox, true);

                // Registering after the merge hands the sandbox the up-to-date object, not the
                // pre-merge state.
                sandbox.registerViewPreferences(viewPreferences);

            } else {

                // Nothing loaded; the next save creates the object.
                internalVersion = -1;
            }

            // This builds the CorpPrefNode hierarchy used in the OutlineList.
            setPreferences(viewPreferences);

            // A fresh load counts as unchanged, so hasChanges reports false until the next edit or
            // message.
            StaticContainer.getCurrentContainer().updating = false;

            if (forEdit) {
                // When editing, the load must leave the object locked by this user; otherwise the
                // merge and outline rebuild have still happened, but the caller gets a
                // LockException. If the load returned null, there is no lock to check.
                if (vp != null && !vp.isLockedByCurrentUser())
                    throw new LockException(vp);
            }

        } catch (Throwable e) {

            // Loaded version data cannot be trusted after a failure, so the panel falls back to
            // create-on-save.
            internalVersion = -1;
            throw e;
        }

        // The flag value is passed to the sandbox unchanged.
        sandbox.setFlags(8796093022208L);

        // Now we're listening.
        sandbox.getMessageDispatcher().addListener(this, 109);

        // A null result means no corporate object exists yet; onFinish skips its lock release in
        // that case.
        return vp;
    }

    @Override
    public void onApply() throws Throwable {

        // Save releases the lock first, then the reload without edit re-merges only the user's own
        // set so the working preferences match what is now stored.
        savePreferences(true);
        loadPreferences(false);
    }

    @Override
    public void onDiscard() {

        // Save without releasing the lock.
        savePreferences(false);
    }

    /**
     * When updating is true the lock in the saved copy becomes 0, releasing it; when false the
     * stored lock is kept. Only a successful saveRemote clears the updating flag, so a failed save
     * leaves hasChanges true.
     */
    private void savePreferences(boolean updating) {

        // Create a merge copy of the viewPreferences which has been optimized
        // by removing any PreferenceList that are not in the corporate set.
        ViewPreferences vpCopy = new ViewPreferences(viewPreferences,
                                                     new PreferenceList.CorpCriteria(viewPreferences.getCorporateSets().createAllSetItemIdSet()),
                                                     true, true);

        // Skipped after a failed or empty load, so the copy keeps its own version data and is
        // created rather than updated.
        if (internalVersion != -1) {
            // If we originally loaded an existing ViewPreferences object.
            vpCopy.setInternalVersion(internalVersion);
            vpCopy.setInternalLock(internalLock);
        }

        // Preference items are saved through the sandbox before the view preferences copy is sent
        // remotely.
        sandbox.saveAll(PreferenceItem.class);

        // Release the lock.
        if (updating) {
            // Overrides the lock copied just above, so the release wins over the stored lock
            // value.
            vpCopy.setInternalLock(0L);
        }

        // Create when nothing was loaded, else update.
        if (vpCopy.saveRemote(internalVersion == -1)) {
            // internalVersion of -1 selects create; anything else selects update of the loaded
            // version.
            StaticContainer.getCurrentContainer().updating = false;
        }

        // Set membership changes are saved last and are not skipped when saveRemote returns false.
        sandbox.saveChanged(CorporatePreferenceSet.class, changedSets);
    }

    @Override
    public void onFinish() throws Throwable {

        // Items are released before the reload, then the reloaded object's lock is cleared and
        // pushed back with updateRemote.
        sandbox.releaseAll(PreferenceItem.class);

        // Reload without locking.
        ViewPreferences vp = loadPreferences(false);

        // No object means no lock to clear.
        if (vp != null) {
            vp.setInternalLock(0L);
            vp.updateRemote();
        }
    }

    private void setGridEnabled(boolean enabled) {
        grid.setEnabled(enabled);
    }

    public boolean canEdit() {
        // Edit permission depends on a single license right number checked through the client's
        // rights.
        return Client.getRights().hasLicenseRight(13);
    }

    @Override
    public void exitEditMode() {
        // The grid is disabled outside edit mode, so checkboxes cannot be toggled while read-only.
        setGridEnabled(false);
        SetupComponent.showReadOnlyMessage(toString());
        // Allowing edit depends on the license right, not on the current mode, so the user can
        // switch back into edit mode later.
        setupComponent.setAllowEdit(canEdit());
    }

    @Override
    public void enterEditMode() {
        setGridEnabled(true);
        SetupComponent.showEditModeMessage(toString());
    }

    @Override
    public boolean hasChanges() {
        // Changes count only while the edit dialog is open; the updating flag alone is not enough.
        return isEditMode() && StaticContainer.getCurrentContainer().updating;
    }

    @Override
    public void onEdited(boolean hasChanges) {

        // Dropping the edit without changes forgets which sets were touched, so the next save does
        // not send them.
        if (!hasChanges)
            changedSets.clear();
    }

    public static boolean isEditMode() {

        // The static container's dialogOpen flag is the edit-mode switch shared by this panel,
        // setPending and canDeactivate.
        return StaticContainer.getCurrentContainer().dialogOpen;
    }

    @Override
    public boolean isPending() {
        return StaticContainer.getCurrentContainer().dialogOpen;
    }

    @Override
    public void setPending(boolean b) {
        // Opening the dialog enables the manage action, and the column refresh rebuilds headers
        // and rows for the new state.
        StaticContainer.getCurrentContainer().dialogOpen = b;
        manageAction.setEnabled(b);
        grid.refreshColumns();
    }

    @Override
    public void buildMenus() {

        // Rebuilds the outline before installing controls so the grid is current when the panel is
        // shown.
        setPreferences(viewPreferences);

        // Now install the controls.
        if (!initialized) {
            try {
                initToolBars();
                initialized = true;
            } catch (Throwable t) {
                ErrorProcessing.report(t);
            }
        }

        // The SetupComponent installs and shows the bars, which must not be null here.
        setupComponent.installControls(toolBar, menuBar);

        setupComponent.addExtraTools(toolBar);

        // Add the manage action to the fourth menu
        ExtJMenu actions = (ExtJMenu) menuBar.getComponent(3);
        // Needs at least four components in the menu bar, with an ExtJMenu at index 3; the manage
        // action goes at the top of that menu, followed by a separator at position 1.
        actions.insertActionItem(manageAction, 0);
        actions.insertSeparator(1);

        setupComponent.showBars(toolBar, menuBar);

        // Read-only unless in edit mode
        setChanged(!StaticContainer.getCurrentContainer().dialogOpen);

        // Edit state comes from dialogOpen; exitEditMode also disables the grid and updates the
        // allow-edit state.
        if (StaticContainer.getCurrentContainer().dialogOpen)
            enterEditMode();
        else
            exitEditMode();

        // Start listening for messages
        sandbox.getMessageDispatcher().addListener(this);
        // Created once and reused, so updateActions can remove the same listener instance it added
        // here.
        if (optionsListener == null) {
            optionsListener = new OptionsListener();
        }
        // Paired with the removeListener calls in updateActions; both the dispatcher and the
        // options action are detached there.
        setupComponent.optionsAction.addListener(optionsListener);

        repaint();
    }

    @Override
    public boolean updateActions() {

        // Only if we're in edit mode will we ever make an update.
        if (StaticContainer.getCurrentContainer().dialogOpen)
            StaticContainer.getCurrentContainer().updating = true;

        // Stop listening for messages
        sandbox.getMessageDispatcher().removeListener(this);
        // Removes the listeners that buildMenus added, so a hidden panel stops rebuilding its
        // outline on messages.
        setupComponent.optionsAction.removeListener(optionsListener);

        return true;
    }

    @Override
    public boolean canDeactivate() {

        // Returning false keeps the panel active when the user cancels the save prompt.
        if (setupComponent.isEditMode()) {
            if (!setupComponent.promptSaveChanges())
                return false;
        }

        // Leaving the panel ends edit mode for the shared container and disables the manage
        // action, the reverse of setPending(true).
        StaticContainer.getCurrentContainer().dialogOpen = false;
        manageAction.setEnabled(false);
        return true;
    }

    @Override
    public Component getPanel() {
        return this;
    }

    // Title for a node.
    @Override
    public String getTitleFor(PersistentObject po) {
        // Each persistent object gets the same panel title.
        return getTitle();
    }

    @Override
    public String getTitle() {
        // Read from the bundle on each call, unlike toString, which uses the help title.
        return resourceBundle.getString("Corporate_Preferences");
    }

    @Override
    public void refresh() {
        setPreferences(viewPreferences);
        refreshGrid();
        repaint();
    }

    public void refreshGrid() {
        grid.refreshColumns();
    }

    @Override
    public void onMessage(Object o, int msg) {
        // Each listed message number takes the same path: mark the container as changed, rebuild
        // the outline from viewPreferences and repaint. Other numbers are ignored. OptionsListener
        // also calls this with 109 to reuse the refresh.
        switch (msg) {

            case 24:
            case 28:
            case 29:
            case 109:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 126:
            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
            case 139:
            case 140:
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
            case 147:
            case 148:
            case 154:
            case 155:
            case 156:
            case 217:

                // Marking updating here makes hasChanges true if the edit dialog is open.
                StaticContainer.getCurrentContainer().updating = true;
                setPreferences(viewPreferences);
                repaint();

                break;
            default:
                break;
        }
    }

    /**
     * Adds a node, then, if its value is a PreferenceList, adds each of the list's items directly
     * after it at one level deeper. When the list lookup returned null, the value is not a
     * PreferenceList and only the node itself is added.
     */
    private static void addNode(OutlineList outliner,
                                CorpPrefNode node,
                                CorporatePreferenceSet.PreferenceItemIdSet ids,
                                int indexDistance) {

        outliner.add(node);
        // Called with the node's outline level: 0 for labels, 1 for lists, and one more for items.
        node.getChildIndex(indexDistance);

        // Add the list's items one level deeper
        if (node.value instanceof PreferenceList) {

            ExtIterator items = ((PreferenceList) node.value).items();
            for (items.rewind(); items.hasNext();) {

                PreferenceItem item = (PreferenceItem) items.next();

                // Items inherit the list node's type and rights mask, so buildTree can pass them
                // on to their tree nodes.
                CorpPrefNode subNode = new CorpPrefNode(item, node.preferenceType, node.rightsMask);
                // An item is marked locked when any corporate set holds its id, which picks the
                // locked icon in NodeIconProvider.
                subNode.locked = ids.containsId(item);

                outliner.add(subNode);
                subNode.getChildIndex(indexDistance + 1);
            }
        }
    }

    /**
     * Builds nine groups in a fixed order, each a label node of type -1 followed by the preference
     * lists shown for that group's rights mask. The Global group uses mask -1 and the header,
     * footer and page-setup lists. collectProviders walks the same (type, mask) pairs and must
     * change with this method.
     */
    public static void buildOutline(OutlineList outliner,
                                    ViewPreferences viewPreferences) {

        // One id set for all corporate sets, shared by every addNode call to mark locked items.
        CorporatePreferenceSet.PreferenceItemIdSet ids = viewPreferences.getCorporateSets().createAllSetItemIdSet();

        // Label nodes take the Object constructor and keep type -1; toString then gives "1/-1" for
        // this one.
        addNode(outliner, new CorpPrefNode(Rights.resourcesLabel, -1, 1L), ids, 0);
        addNode(outliner, new CorpPrefNode(viewPreferences, 9, 1L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 8, 1L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 20, 1L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 23, 1L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 21, 1L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 22, 1L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 17, 1L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 18, 1L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 4, 1L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 14, 1L), ids, 1);

        addNode(outliner, new CorpPrefNode(Rights.costItemsLabel, -1, 8L), ids, 0);
        addNode(outliner, new CorpPrefNode(viewPreferences, 9, 8L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 8, 8L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 20, 8L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 23, 8L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 24, 8L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 5, 8L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 14, 8L), ids, 1);

        addNode(outliner, new CorpPrefNode(Rights.plannerLabel, -1, 4L), ids, 0);
        addNode(outliner, new CorpPrefNode(viewPreferences, 9, 4L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 8, 4L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 0, 4L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 1, 4L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 2, 4L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 3, 4L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 7, 4L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 4, 4L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 5, 4L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 6, 4L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 19, 4L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 11, 4L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 12, 4L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 10, 4L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 13, 4L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 30, 4L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 20, 4L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 21, 4L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 22, 4L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 14, 4L), ids, 1);

        addNode(outliner, new CorpPrefNode(Rights.approvalLabel, -1, 16L), ids, 0);
        addNode(outliner, new CorpPrefNode(viewPreferences, 9, 16L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 8, 16L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 26, 16L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 27, 16L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 14, 16L), ids, 1);

        addNode(outliner, new CorpPrefNode(Rights.myWorkLabel, -1, 32L), ids, 0);
        addNode(outliner, new CorpPrefNode(viewPreferences, 9, 32L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 8, 32L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 1, 32L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 28, 32L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 29, 32L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 14, 32L), ids, 1);

        addNode(outliner, new CorpPrefNode(Rights.documentsLabel, -1, 131072L), ids, 0);
        addNode(outliner, new CorpPrefNode(viewPreferences, 9, 131072L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 8, 131072L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences.forumDocumentPrefs, 15, 131072L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 30, 131072L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 20, 131072L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 14, 131072L), ids, 1);

        addNode(outliner, new CorpPrefNode(Rights.collaborationLabel, -1, 64L), ids, 0);
        addNode(outliner, new CorpPrefNode(viewPreferences, 9, 64L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 8, 64L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences.forumIssuePrefs, 16, 64L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 30, 64L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 20, 64L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 14, 64L), ids, 1);

        addNode(outliner, new CorpPrefNode(Rights.usersLabel, -1, 512L), ids, 0);
        addNode(outliner, new CorpPrefNode(viewPreferences, 9, 512L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 8, 512L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 20, 512L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 23, 512L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 25, 512L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences, 14, 512L), ids, 1);

        // The Global label is a bundle string; NodeIconProvider compares against the same key to
        // choose the global icon.
        addNode(outliner, new CorpPrefNode(resourceBundle.getString("Global"), -1, -1L), ids, 0);
        // The header, footer and page-setup lists are fetched directly rather than by type and
        // mask.
        addNode(outliner, new CorpPrefNode(viewPreferences.getHeaderPrefs(), 32, -1L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences.getFooterPrefs(), 33, -1L), ids, 1);
        addNode(outliner, new CorpPrefNode(viewPreferences.getPageSetupPrefs(), 34, -1L), ids, 1);

        // Run once after all nodes are added so the outline knows the parent links for expand and
        // collapse.
        outliner.updateHierarchy();
    }

    /**
     * Scans <i>vp</i> for all embedded {@link PreferenceItem} instances
     * and adds them to <i>list</i>.
     * @param list the list receiving the providers
     * @param vp the ViewPreferences object
     */
    public static void collectProviders(ArrayList<ConfigItemDataProvider> list, ViewPreferences vp) {

        // Order and pairs follow buildOutline's groups, but labels are skipped and only items are
        // gathered, each wrapped as a ConfigItemDataProvider.
        addItems(list, vp.getPreferenceList(9, 1L));
        addItems(list, vp.getPreferenceList(8, 1L));
        addItems(list, vp.getPreferenceList(20, 1L));
        addItems(list, vp.getPreferenceList(23, 1L));
        addItems(list, vp.getPreferenceList(21, 1L));
        addItems(list, vp.getPreferenceList(22, 1L));
        addItems(list, vp.getPreferenceList(17, 1L));
        addItems(list, vp.getPreferenceList(18, 1L));
        addItems(list, vp.getPreferenceList(4, 1L));
        addItems(list, vp.getPreferenceList(14, 1L));

        addItems(list, vp.getPreferenceList(9, 8L));
        addItems(list, vp.getPreferenceList(8, 8L));
        addItems(list, vp.getPreferenceList(20, 8L));
        addItems(list, vp.getPreferenceList(23, 8L));
        addItems(list, vp.getPreferenceList(24, 8L));
        addItems(list, vp.getPreferenceList(5, 8L));
        addItems(list, vp.getPreferenceList(14, 8L));

        addItems(list, vp.getPreferenceList(9, 4L));
        addItems(list, vp.getPreferenceList(8, 4L));
        addItems(list, vp.getPreferenceList(0, 4L));
        addItems(list, vp.getPreferenceList(1, 4L));
        addItems(list, vp.getPreferenceList(2, 4L));
        addItems(list, vp.getPreferenceList(3, 4L));
        addItems(list, vp.getPreferenceList(7, 4L));
        addItems(list, vp.getPreferenceList(4, 4L));
        addItems(list, vp.getPreferenceList(5, 4L));
        addItems(list, vp.getPreferenceList(6, 4L));
        addItems(list, vp.getPreferenceList(19, 4L));
        addItems(list, vp.getPreferenceList(11, 4L));
        addItems(list, vp.getPreferenceList(12, 4L));
        addItems(list, vp.getPreferenceList(10, 4L));
        addItems(list, vp.getPreferenceList(13, 4L));
        addItems(list, vp.getPreferenceList(30, 4L));
        addItems(list, vp.getPreferenceList(20, 4L));
        addItems(list, vp.getPreferenceList(21, 4L));
        addItems(list, vp.getPreferenceList(22, 4L));
        addItems(list, vp.getPreferenceList(14, 4L));

        addItems(list, vp.getPreferenceList(9, 16L));
        addItems(list, vp.getPreferenceList(8, 16L));
        addItems(list, vp.getPreferenceList(26, 16L));
        addItems(list, vp.getPreferenceList(27, 16L));
        addItems(list, vp.getPreferenceList(14, 16L));

        addItems(list, vp.getPreferenceList(9, 32L));
        addItems(list, vp.getPreferenceList(8, 32L));
        addItems(list, vp.getPreferenceList(1, 32L));
        addItems(list, vp.getPreferenceList(28, 32L));
        addItems(list, vp.getPreferenceList(29, 32L));
        addItems(list, vp.getPreferenceList(14, 32L));

        addItems(list, vp.getPreferenceList(9, 131072L));
        addItems(list, vp.getPreferenceList(8, 131072L));
        addItems(list, vp.forumDocumentPrefs);
        addItems(list, vp.getPreferenceList(30, 131072L));
        addItems(list, vp.getPreferenceList(20, 131072L));
        addItems(list, vp.getPreferenceList(14, 131072L));

        addItems(list, vp.getPreferenceList(9, 64L));
        addItems(list, vp.getPreferenceList(8, 64L));
        addItems(list, vp.forumIssuePrefs);
        addItems(list, vp.getPreferenceList(30, 64L));
        addItems(list, vp.getPreferenceList(20, 64L));
        addItems(list, vp.getPreferenceList(14, 64L));

        addItems(list, vp.getPreferenceList(9, 512L));
        addItems(list, vp.getPreferenceList(8, 512L));
        addItems(list, vp.getPreferenceList(20, 512L));
        addItems(list, vp.getPreferenceList(23, 512L));
        addItems(list, vp.getPreferenceList(25, 512L));
        addItems(list, vp.getPreferenceList(14, 512L));

        addItems(list, vp.getHeaderPrefs());
        addItems(list, vp.getFooterPrefs());
        addItems(list, vp.getPageSetupPrefs());
    }

    /**
     * A null list, which getPreferenceList can return, adds nothing.
     */
    private static void addItems(ArrayList<ConfigItemDataProvider> list, PreferenceList prefList) {
        if (prefList == null)
            return;
        ExtIterator prefItems = prefList.items();
        for (prefItems.rewind(); prefItems.hasNext();) {
            PreferenceItem pi = (PreferenceItem) prefItems.next();
            list.add(new ConfigItemDataProvider(pi));
        }
    }

    /**
     * Sets up a {@link DefaultMutableTreeNode} tree from the contents of
     * <i>vp</i>.
     * @param root the tree root
     * @param vp the ViewPreferences object
     */
    public static void buildTree(DefaultMutableTreeNode root, ViewPreferences vp) {

        // Reuses buildOutline's flat order, where a label is followed by its lists and each list
        // by its items, to rebuild the same hierarchy as a Swing tree.
        OutlineList outline = new OutlineList();
        buildOutline(outline, vp);

        // These hold the latest category and list node, so each following list or item is added
        // under the nearest one above it.
        UserOptionsTreeNode category = null;
        UserOptionsTreeNode prefNode = null;

        ExtIterator it = outline.extIterator();
        for (it.rewind(); it.hasNext();) {

            CorpPrefNode opn = (CorpPrefNode) it.next();
            // A String value marks a group label and starts a new category; it relies on a label
            // coming before the first list.
            if (opn.value instanceof String) {

                category = new UserOptionsTreeNode(0, (String) opn.value, opn.rightsMask); // Category Node
                root.add(category);
            } else if (opn.value instanceof PreferenceList) {

                prefNode = new UserOptionsTreeNode((PreferenceList) opn.value, opn.preferenceType, opn.rightsMask, false); // Preference Node

                // A list node whose lookup returned null matches no branch, so its items never
                // reach the tree.
                category.add(prefNode);
            } else if (opn.value instanceof PreferenceItem) {

                PreferenceItem pi = (PreferenceItem) opn.value;
                // Item nodes keep the type and rights mask inherited from their list.
                prefNode.add(new UserOptionsTreeNode(4, pi.getName(), pi, opn.preferenceType, opn.rightsMask));
            }
        }
    }

    // the Grid
    class CorpPrefGrid extends RotatedHeaderGrid implements GridDataModel {

        /**
         * True restricts rows to layout items and uses fixedSet for the one set column.
         */
        public boolean singleSet;
        /**
         * Set shown in single-set mode; null there leaves only the name column.
         */
        public CorporatePreferenceSet fixedSet;
        /**
         * Holds expand and collapse state that rebuildRows and the adjustment listener share.
         */
        public Outliner outliner;
        /**
         * Maps grid row numbers to outline nodes; null until the first rebuildRows.
         */
        public IteratorIndexer rowIndexer;
        public OutlineNodeRenderer nodeRenderer = null;
        public OutlineNodeEditor nodeEditor = null;

        /**
         * The panel calls this with false and null, so its grid shows every set.
         */
        public CorpPrefGrid(boolean oneSet, CorporatePreferenceSet set) {
            super(2);

            setComponentName("gridCorporatePrefs");

            singleSet = oneSet;
            fixedSet = set;

            outliner = new DefaultOutliner();
            // Selection mode and data model are set before the header renderer is created, since
            // headers come from this model.
            setSelectionModel(1);
            setDataModel(this);
            createHeaderRenderer();

            GridColumnModel stripModel = getGridColumnModel();

            // Initial widths of 300 and 40; the same call is used in refreshColumns to restore a
            // width.
            stripModel.moveColumn(0, 300);
            stripModel.moveColumn(1, 40);

            // One icon provider is shared by renderer and editor, so both show the same icons and
            // lock state.
            NodeIconProvider iconProvider = new NodeIconProvider();
            nodeRenderer = new NodeRenderer();
            nodeRenderer.getNodePanel().setIconProvider(iconProvider);

            GridCellTextEditor cellTextEditor = new GridCellTextEditor();
            // The text component cannot be edited, so editing column 0 only toggles expansion
            // through the adjustment listener.
            cellTextEditor.getTextComponent().setEditable(false);
            nodeEditor = new OutlineNodeEditor(cellTextEditor);
            nodeEditor.addAdjustmentListener(new AdjustmentListener());
            nodeEditor.getNodePanel().setIconProvider(iconProvider);
        }

        /**
         * Rebuilds the row index from the current outlineList and the outliner's expand state.
         */
        public void rebuildRows() {

            // We only display layout labels and layouts in single mode.
            class LayoutCriteria implements Criteria {

                @Override
                public boolean accepts(Object o) {

                    CorpPrefNode node = (CorpPrefNode) o;
                    return (node.value instanceof LayoutItem);
                }

                @Override
                public Object clone() {
                    return new LayoutCriteria();
                }
            }

            // A null criteria is passed in multi-set mode, so no node is filtered out by type.
            LayoutCriteria criteria = null;
            if (singleSet) {
                criteria = new LayoutCriteria();
            }

            // The index is rebuilt, not reset, because outlineList may have been replaced.
            rowIndexer = new IteratorIndexer(new OutlinerIterator(outliner, outlineList.extIterator(), criteria, true));
            repaint();
        }

        /**
         * Keeps the user's width of the first set column across the header rebuild, then rebuilds
         * rows.
         */
        public void refreshColumns() {

            GridColumnModel stripModel = getGridColumnModel();
            // Read before createHeaderRenderer so it survives the rebuild.
            int colWidth = stripModel.getColumnWidth(1);

            createHeaderRenderer();
            stripModel.moveColumn(1, colWidth);

            rebuildRows();
            repaint();
        }

        @Override
        public int getNumRows() {
            // One row per indexed node. Before the first rebuild there are no rows.
            return rowIndexer != null ? rowIndexer.size() : 0;
        }

        @Override
        public int getNumColumns() {

            // With a fixed set: name column plus one set column; without: name column only.
            if (singleSet) {
                return fixedSet != null ? 2 : 1;
            }

            // Edit mode shows every corporate set, for example three sets give four columns, with
            // column 1 to set 0.
            if (setupComponent.isEditMode()) {
                return viewPreferences.getCorporateSets().size() + 1;
            }

            // Outside edit mode only the user's own set is shown, if one exists.
            return Client.getUser().getCorporatePreferenceSet(true) != null ? 2 : 1;
        }

        @Override
        public Object getColumnHeaderValue(int col) {

            // Column 0 is the name column; the others show the name of the set they map to.
            if (col == 0) {
                return columnHeaders[col].text;
            }

            CorporatePreferenceSet set = null;

            if (singleSet) {
                set = fixedSet;
            } else if (setupComponent.isEditMode()) {
                // Set columns map to set index col - 1, the same mapping as getCellValue and
                // setCellValue.
                set = viewPreferences.getCorporateSets().getAt(col - 1);
            } else {
                set = Client.getUser().getCorporatePreferenceSet(true);
            }

            // An empty header when no set maps to the column.
            return set != null ? set.getName() : "";
        }

        @Override
        public HelpInfo getColumnHeaderHelpInfo(int col) {

            // Every set column shares the help from header index 1.
            if (col == 0) {
                return new HelpInfo(columnHeaders[col]);
            }

            // The column number is not checked, so any column above 0 gets the same help.
            return new HelpInfo(columnHeaders[1]);
        }

        @Override
        public Object getRowHeaderValue(int row) {
            return null;
        }

        /**
         * Column 0 is editable only for the expand toggle; set columns only for
         * DefaultPreferenceItem rows, so labels and lists cannot be ticked.
         */
        @Override
        public boolean isCellEditable(int row, int col) {

            if (col == 0) {
                return true;
            }
            if (col > 0) {
                CorpPrefNode node = (CorpPrefNode) rowIndexer.getItem(row);
                // Other PreferenceItem types still show a checkbox value in getCellValue but
                // cannot be changed.
                boolean editable = (node.value instanceof DefaultPreferenceItem);
                return editable;
            }
            return false;
        }

        @Override
        public Object getCellValue(int row, int col) {

            // Column 0 returns the node's value for the node renderer; set columns return whether
            // that set holds the item's id, and other rows return "".
            if (row >= 0) {
                CorpPrefNode node = (CorpPrefNode) rowIndexer.getItem(row);
                if (node != null) {
                    if (col == 0) {
                        return node.value;
                    } else if (node.value instanceof PreferenceItem) {
                        CorporatePreferenceSet set = null;
                        if (singleSet) {
                            set = fixedSet;
                        } else if (setupComponent.isEditMode()) {
                            set = viewPreferences.getCorporateSets().getAt(col - 1);
                        } else {
                            set = Client.getUser().getCorporatePreferenceSet(true);
                        }
                        // Relies on getNumColumns: a set column exists only when a set maps to it,
                        // so set is not null for valid columns.
                        return new Boolean(set.getItemIds().containsId((PreferenceItem) node.value));
                    }
                }
            }

            return "";
        }

        /**
         * Returns false, and changes nothing, for row < 0, column 0, non-item rows and values that
         * are neither a Boolean nor "true"/"false" in any case. For example, "TRUE" ticks the
         * cell, while "yes" is rejected.
         */
        @Override
        public boolean setCellValue(Object o, int row, int col) {

            if (row >= 0) {
                if (col != 0) {
                    if (col > 0) {

                        // First col is node name
                        boolean flag;
                        // Accepts Boolean or text, so the value can come from the checkbox editor
                        // or as a string.
                        if (o instanceof Boolean)
                            flag = ((Boolean) o).booleanValue();
                        else if (o.toString().equalsIgnoreCase(Boolean.toString(true)))
                            flag = true;
                        else if (o.toString().equalsIgnoreCase(Boolean.toString(false)))
                            flag = false;
                        else
                            return false;

                        // Only PreferenceItem rows change membership; label and list rows fall
                        // through to false.
                        CorpPrefNode opn = (CorpPrefNode) rowIndexer.getItem(row);
                        if (opn.value instanceof PreferenceItem) {

                            CorporatePreferenceSet set;
                            if (singleSet) {
                                set = fixedSet;
                            } else {
                                // Unlike getCellValue, this always maps the column to the full
                                // corporate set list, which matches edit mode, the only mode where
                                // the grid is enabled.
                                set = viewPreferences.getCorporateSets().getAt(col - 1);
                            }

                            // Adding marks the item locked at once; removing keeps it locked only
                            // if another corporate set still holds it.
                            if (flag) {
                                set.getItemIds().addId((PreferenceItem) opn.value);
                                opn.locked = true;
                            } else {
                                set.getItemIds().removeId((PreferenceItem) opn.value);
                                opn.locked = viewPreferences.getCorporateSets().containsItem((PreferenceItem) opn.value);
                            }

                            // Marks the edit as unsaved, so hasChanges becomes true.
                            StaticContainer.getCurrentContainer().updating = true;
                            repaintCells(row, -1, row, -1);
                            // Remembers the set so savePreferences sends its membership change.
                            changedSets.put(set, Boolean.FALSE);

                            return true;
                        }
                    }
                }
            }

            return false;
        }

        /**
         * Column 0 reuses one renderer, re-pointed at the row's node on each call; other columns
         * use the grid default.
         */
        @Override
        public GridCellRenderer getCellRenderer(int row, int col, Object value) {

            if (col == 0) {
                // The shared renderer must be re-pointed each call, or it would draw the previous
                // row's node.
                nodeRenderer.setNode(rowIndexer.getItem(row));
                return nodeRenderer;
            }

            return super.getCellRenderer(row, col, value);
        }

        @Override
        public GridCellEditor getCellEditor(int row, int col, Object value) {

            if (col == 0) {
                nodeEditor.setNodeValue(rowIndexer.getItem(row));
                return nodeEditor;
            }

            return super.getCellEditor(row, col, value);
        }

        /**
         * Returning false leaves cells unchanged, so membership can change only through
         * setCellValue.
         */
        @Override
        public boolean clear(int row, int col) {
            return false;
        }

        // inner class
        class AdjustmentListener implements OutlineAdjustmentListener {

            /**
             * Flips the node's expand state: expands when hasChildrenOf reports false and
             * collapses otherwise. Then it resets the row index so the visible rows are
             * recomputed.
             */
            @Override
            public void adjustmentChanged(OutlineAdjustmentEvent e) {
                Object value = e.getSource();
                outliner.setExpanded(value, !outliner.hasChildrenOf(value));
                // Without this reset the row index would still map rows to the old expand state.
                rowIndexer.reset();
                repaint();
            }
        }
    }

    /**
     * Layout item shown as a bold label in AddLayoutsDialog; it stores nothing beyond its
     * LayoutItem state.
     */
    public static class LayoutLabel extends LayoutItem {

        public static final long serialVersionUID = 1L;

        public LayoutLabel() {
        }

        public LayoutLabel(String name) {
            super(name);
        }

        public LayoutLabel(LayoutLabel layout) {
            super(layout);
        }

        @Override
        public Object clone() {
            return new LayoutLabel(this);
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // Writes a leading 0 before the superclass data; readExternal must read it back first
            // to stay in step.
            out.writeInt(0); // type;
            super.writeExternal(out);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // Reads and ignores the leading int written by writeExternal so the superclass reads
            // from the right place.
            in.readInt(); // type
            super.readExternal(in);
        }

        // SerializableReferenceProvider
        @Override
        public SerializableReferenceProvider getSerializableReference() {
            // The label is its own serializable reference, and resolve returns it unchanged
            // whatever the sandbox.
            return this;
        }

        @Override
        public SerializableReferenceProvider resolve(Sandbox sandbox) {
            return this;
        }
    }

    /**
     * Modal list of layouts, grouped by tab when specialOnly is false. After it closes, callers
     * check getFieldData and then read getSelectedLayouts.
     */
    public static class AddLayoutsDialog extends ExtJDialog implements ActionListener,
                                                                      ListSelectionListener {

        // A special set of layouts
        public boolean specialOnly;

        // Dialog Panels.
        private boolean okPressed;
        private JPanel mainPanel = new JPanel();
        private ExtGridBagLayout mainLayout = new ExtGridBagLayout();
        private JPanel buttonPanel = new JPanel();
        private ExtJButton closeButton = new ExtJButton();
        private GridLayout buttonLayout = new GridLayout();
        private ExtJButton okButton = new ExtJButton();
        private ExtJList layoutList = new ExtJList();
        private ExtJLabel label = new ExtJLabel();
        private ExtJButton helpButton = new ExtJButton();

        public JScrollPane scrollPane = new JScrollPane();

        /**
         * specialOnly picks the title key and lists only the special items; filterRights limits
         * the grouped list to tabs the client's rights allow.
         */
        public AddLayoutsDialog(boolean specialOnly, boolean filterRights) {

            super(Client.getMainFrame(), resourceBundle, specialOnly ? "Add_Special_Layouts" : "Add_Layouts", true);

            this.specialOnly = specialOnly;
            okPressed = false;

            // Components are built before the list model is set, and listeners are added after
            // pack, so setup does not fire selection events.
            initComponents();

            loadLayouts(filterRights);

            layoutList.setCellRenderer(new LayoutRenderer());
            scrollPane.setPreferredSize(Util.charSize(25, 10));
            // Nothing is selected yet, so OK starts disabled.
            updateOkButton();

            pack();

            okButton.addActionListener(this);
            closeButton.addActionListener(this);
            helpButton.addActionListener(this);
            layoutList.addListSelectionListener(this);
        }

        /**
         * With specialOnly the list is the special items as returned. Otherwise each allowed
         * layout becomes its tab title, the layout and the items of the tab's type-14 preference
         * list. For example, two layouts, the first with three items and the second with no list,
         * give seven rows.
         */
        public void loadLayouts(boolean filterRights) {

            Rights rights = null;
            if (filterRights) {
                rights = Client.getRights();
            }

            // Rights stay null when not filtering, so every layout passes the check below.
            ArrayList layouts = CorporatePreferenceSet.createSpecialItems(false);
            if (!specialOnly) {
                // Rebuild the list: each layout preceded by its label and
                // followed by the items of its preference list.
                ExtIterator all = new CollectionExtIterator(layouts);
                layouts = new ArrayList();

                for (all.rewind(); all.hasNext();) {

                    LayoutItem item = (LayoutItem) all.next();

                    // When filtering, only layouts the user has rights to are listed.
                    if (rights == null || (rights != null && rights.isComponentAllowed(item.getTabId()))) {
                        // The tab title String comes first so LayoutRenderer draws it as a bold
                        // heading.
                        layouts.add(Client.getTabTitle(item.getTabId()));
                        layouts.add(item);

                        // Items come from the client's user context view preferences, not from the
                        // panel's sandbox.
                        PreferenceList prefList = Client.getUserContext().getViewPreferences().getPreferenceList(14, item.getTabId());
                        if (prefList != null) {
                            ExtIterator i = prefList.items();
                            for (i.rewind(); i.hasNext();) {
                                layouts.add(i.next());
                            }
                        }
                    }
                }
            }

            // The model is built from the final list, whichever mode filled it.
            layoutList.setModel(new IteratorListModel(new CollectionExtIterator(layouts)));
        }

        private void initComponents() {

            mainPanel.setLayout(mainLayout);
            buttonPanel.setLayout(buttonLayout);
            closeButton.setBundleText(resourceBundle, "Close");
            helpButton.setBundleText(resourceBundle, "Help");
            // The close button is the default, so Enter closes without accepting.
            getRootPane().setDefaultButton(closeButton);

            buttonLayout.setColumns(2);
            buttonLayout.setHgap(12);
            okButton.setBundleText(resourceBundle, "OK");
            label.setBundleText(resourceBundle, "Layouts");
            // Multiple ranges can be selected, but getSelectedLayouts keeps only the LayoutItem
            // entries.
            layoutList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

            getContentPane().add(mainPanel);

            scrollPane.setViewportView(layoutList);
            scrollPane.setEnabled(true);
            scrollPane.setBackground(Color.WHITE);

            buttonPanel.add(okButton, null);
            buttonPanel.add(closeButton, null);
            buttonPanel.add(helpButton, null);

            // Grid row 2 takes all extra space, while label and buttons keep their preferred
            // height.
            mainPanel.add(scrollPane, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 6, 6, 6), 0, 0));
            mainPanel.add(label, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
            mainPanel.add(buttonPanel, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // Only OK sets okPressed before the dialog is disposed; Close disposes with it still
            // false.
            if (e.getSource() == okButton) {
                okPressed = true;
                dispose();
            } else if (e.getSource() == closeButton) {
                dispose();
            } else if (e.getSource() == helpButton) {
                openHelp(null);
            }
        }

        /**
         * True only if the dialog was closed with OK.
         */
        public boolean getFieldData() {
            return okPressed;
        }

        /**
         * Returns null, not an empty list, when no selected entry is a LayoutItem; titles and
         * plain preference items are always dropped.
         */
        public ArrayList getSelectedLayouts() {
            ArrayList retval = null;
            ExtIterator elements = new ArrayExtIterator(layoutList.getSelectedValues());
            for (elements.rewind(); elements.hasNext();) {
                Object o = elements.next();
                // LayoutLabel is a LayoutItem, so selected labels are returned as well.
                if (o instanceof LayoutItem) {
                    if (retval == null)
                        retval = new ArrayList();
                    retval.add(o);
                }
            }
            return retval;
        }

        private void updateOkButton() {
            // OK is enabled by any selection, even one of only titles, which then gives a null
            // result.
            okButton.setEnabled(layoutList.getSelectedIndex() >= 0);
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            updateOkButton();
        }

        /**
         * Draws titles and layout labels as bold HTML, other layout items indented with their
         * icon, and everything else as plain text.
         */
        public static class LayoutRenderer extends DefaultListCellRenderer {

            public StringBuffer textBuffer = new StringBuffer();

            @Override
            public Component getListCellRendererComponent(JList list,
                                                          Object value,
                                                          int index,
                                                          boolean selected,
                                                          boolean focused) {

                // Passing "" lets the superclass set colors, border and font for the state without
                // taking text from the value.
                super.getListCellRendererComponent(list, "", index, selected, focused);

                // Text is HTML-escaped so names with markup characters show literally inside the
                // bold tags.
                if (value instanceof LayoutLabel || value instanceof String) {

                    setIcon(null);
                    StringBuffer b = new StringBuffer();
                    b.append("<HTML><B>");
                    b.append(Util.escapeHtml(value.toString()));
                    b.append("</B>");
                    b.append("</HTML>");

                    setText(b.toString());
                } else {
                    if (value instanceof LayoutItem) {
                        // The superclass resets the border on each call, so the 16-pixel indent
                        // does not build up as rows are reused.
                        setBorder(new CompoundBorder(getBorder(), new EmptyBorder(0, 16, 0, 0)));
                        setIcon(((LayoutItem) value).getIcon());
                    } else
                        setIcon(null);

                    // Other values fall back to toString.
                    setText(value.toString());
                }

                return this;
            }
        }
    }

    // inner class
    public static class CorpPrefNode extends DefaultOutlineListNode {

        /**
         * A String label, a PreferenceList, a PreferenceItem or null when a list lookup found
         * nothing.
         */
        public Object value;
        /**
         * Rights group of the node; items inherit their list's mask, and the Global group uses -1.
         */
        public long rightsMask;
        /**
         * Preference type used for the list lookup; labels use -1.
         */
        public int preferenceType;
        /**
         * True when some corporate set holds this item; it drives the locked icon.
         */
        public boolean locked;

        /**
         * Stores the list found for the type and mask, which may be null.
         */
        public CorpPrefNode(ViewPreferences item, int preferenceType, long rightsMask) {
            value = item.getPreferenceList(preferenceType, rightsMask);
            this.preferenceType = preferenceType;
            this.rightsMask = rightsMask;
        }

        /**
         * Stores the given list directly without a lookup.
         */
        public CorpPrefNode(ActiveItemPreferenceList apl, int preferenceType, long rightsMask) {
            value = apl;
            this.preferenceType = preferenceType;
            this.rightsMask = rightsMask;
        }

        /**
         * This constructor keeps the given preferenceType; buildOutline's label nodes pass -1.
         */
        public CorpPrefNode(Object value, int preferenceType, long rightsMask) {
            this.value = value;
            this.preferenceType = preferenceType;
            this.rightsMask = rightsMask;
        }

        @Override
        public String toString() {

            // Lists show their name; any other node shows mask and type, for example "8/-1" for
            // the cost items label.
            return (value instanceof PreferenceList) ? ((PreferenceList) value).getName() : Long.toString(rightsMask) + "/" + Integer.toString(preferenceType);
        }
    }

    // inner class
    class NodeRenderer extends OutlineNodeRenderer {

        /**
         * Draws cell contents through a label renderer tied to the panel's sandbox.
         */
        public NodeRenderer() {
            super(new SolutionGridCellLabelRenderer(sandbox));
        }
    }

    // inner class
    class OptionsListener implements ExtActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {

            // The options dialog is shown before the check below reads its close mode.
            UserOptionsMasterDialog dlg = setupComponent.showOptionsDialog();

            // In close-button mode the panel refreshes as for message 109, marking the container
            // as changed and rebuilding the outline.
            if (dlg.isCloseButtonMode()) {
                // Refresh as after a preferences change.
                onMessage(dlg, 109);
            }
        }

        @Override
        public Component getFocusComponent() {
            return CorporatePrefsPanel.this;
        }

        @Override
        public Container getContainer() {
            return setupComponent;
        }

        @Override
        public void applyEnabled(ExtAction action) {
            // The options action is always enabled while this listener is attached.
            action.setEnabled(true);
        }
    }

    // inner classes
    class NodeIconProvider implements OutlineNodeIconProvider {

        /**
         * Lazily loaded and cached on first use; the global icon is loaded on each call.
         */
        public Icon componentIcon, listIcon, itemIcon, lockedItemIcon;

        /**
         * Picks an icon by node value: global or component icon for labels, a list icon, and a
         * locked or plain item icon. Any other value gets none.
         */
        @Override
        public Icon getExpandedIcon(Object node) {

            CorpPrefNode opNode = (CorpPrefNode) node;

            if (opNode.value instanceof String) {

                // Matches the Global label by its bundle text, the same key buildOutline uses.
                if (Util.stringsEqual((String) opNode.value, resourceBundle.getString("Global"))) {
                    return ImageUtil.loadIcon("globaloptions.png");
                }

                // Every other label shares the component icon.
                if (componentIcon == null) {
                    componentIcon = ImageUtil.loadIcon("componenttab.png");
                }

                return componentIcon;
            }

            if (opNode.value instanceof PreferenceList) {

                if (listIcon == null) {
                    listIcon = ImageUtil.loadIcon("objects.png");
                }
                return listIcon;
            }

            if (opNode.value instanceof PreferenceItem) {

                // The lock flag comes from addNode or setCellValue, so the icon follows the latest
                // checkbox change.
                if (opNode.locked) {
                    if (lockedItemIcon == null) {
                        lockedItemIcon = ImageUtil.loadIcon("objectlocked.png");
                    }

                    return lockedItemIcon;
                }

                if (itemIcon == null) {
                    itemIcon = ImageUtil.loadIcon("object.png");
                }

                return itemIcon;
            }

            return null;
        }

        @Override
        public Icon getCollapsedIcon(Object node) {
            return null;
        }

        @Override
        public Icon getIcon4(Object node) {
            return null;
        }

        /**
         * Only getExpandedIcon returns icons; collapsed and fourth icons are always null.
         */
        @Override
        public boolean hasIcons() {
            return false;
        }
    }

    // inner class
    class CorpPrefSetManageAction extends ExtAction {

        /**
         * The action keeps no primary text and starts disabled; setPending enables it while the
         * edit dialog is open.
         */
        public CorpPrefSetManageAction() {

            super(resourceBundle, "Create_Delete_Rename_Corporate", "", null);

            setPrimaryText(null);
            // Starts disabled until setPending(true).
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // The dialog edits the corporate set list of viewPreferences, so added or removed sets
            // change the grid's columns.
            NamedItemListDialog dlg = new NamedItemListDialog(sandbox, resourceBundle, "Corporate_Preference_Sets", viewPreferences.getCorporateSets());

            dlg.setHelpPage("dlgCorporatePreferenceSets");
            dlg.setCellRenderer((ListCellRenderer) new SolutionListCellRenderer());

            dlg.pack();
            dlg.show();

            // Cancelling leaves the updating flag, columns and changedSets as they were.
            if (dlg.isOkPressed()) {

                // Marks unsaved changes before the column refresh, which is needed because the
                // number of sets may have changed.
                StaticContainer.getCurrentContainer().updating = true;

                // Rebuilds headers for the new set list, since getNumColumns derives the count
                // from it.
                grid.refreshColumns();

                ArrayList<NamedItem> dRemoved;
                ArrayList<NamedItem> dChanged;

                // Edited and deleted sets are both recorded so savePreferences passes them to the
                // sandbox; the casts assume every item is a CorporatePreferenceSet.
                if (dlg.isDirty()) {

                    dChanged = (ArrayList<NamedItem>) (ArrayList) dlg.getEditedItems();
                    for (NamedItem item : dChanged) {
                        changedSets.put((CorporatePreferenceSet) item, Boolean.FALSE);
                    }
                }

                if (dlg.isDeleted()) {

                    dRemoved = (ArrayList<NamedItem>) (ArrayList) dlg.getDeletedItems();
                    for (NamedItem item : dRemoved) {
                        changedSets.put((CorporatePreferenceSet) item, Boolean.FALSE);
                    }
                }
            }
        }
    }

    // inner class
    class CorpCommand extends ExtActionListenerAdapter {
        /**
         * Returned as both focus component and container; null until the creator assigns it.
         */
        public CorporatePrefsPanel panel;

        @Override
        public Component getFocusComponent() {
            return panel;
        }

        @Override
        public Container getContainer() {
            return panel;
        }
    }
}
