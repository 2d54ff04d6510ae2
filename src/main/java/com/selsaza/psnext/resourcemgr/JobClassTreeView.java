/*
 * Shows the sample job classification as a tree grid inside a panel, and keeps the grid's sort and
 * column options in a per-view preference item. The constructor builds a preference manager, the
 * grid and its panel, and init then registers the view with the sandbox message dispatcher.
 * Incoming messages either save the grid's current sort into the preference or push the preference
 * back into the grid through refresh. ViewPreferenceList holds the items, and ViewPreference
 * carries the sort field, ascending flag and grid options with a versioned serial form.
 * ViewPreferencePlugin edits a clone of one item in the options dialog, copies it back, and sends
 * message 46 so views refresh.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.FieldDataProviderTreeGridPanel;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.JobClassificationTreeGrid;
import com.selsaza.psnext.framework.Plugin;
import com.selsaza.psnext.framework.RemoveAuditor;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.DefaultWithGridPreferenceItem;
import com.selsaza.psnext.util.EditPanel;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.MutableTabIdProvider;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.SerializableMatcher;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class JobClassTreeView extends JPanel
        implements	MessageListener, ActiveItemPreferenceListProvider,
        ViewPreferences.IndexProvider, Plugin, RemoveAuditor, FieldGrid.EditDialogProvider {
    private static final long serialVersionUID = 1L;

    /**
     * Bundle that ViewPreferencePlugin uses for its "Spreadsheet" and "Sort" tab titles.
     */
    public static ResourceBundle resourceBundle =
            ExtResourceBundle.forBaseName("resourcemgr.JobClassTreeView");

    /**
     * Created in the constructor with index 21 and the context id. getPreference returns null
     * while it is unset, but getPreferenceList does not check for that.
     */
    public InstanceState.PreferenceManager preferenceManager;

    private JobClassificationTreeGrid treeGrid;
    private FieldDataProviderTreeGridPanel treeGridPanel;
    private JPanel containerPanel = new JPanel();
    private BorderLayout containerLayout = new BorderLayout();
    private long contextId;
    private BorderLayout layout = new BorderLayout();


    public JobClassTreeView(long contextId, ExtActionDelegator extActionDelegator) {
        this.contextId = contextId;

        // Must come first, because every later line reads getPreference(), which goes through this
        // manager. The cast throws ClassCastException if the delegator is not a DockableComponent.
        preferenceManager = ((DockableComponent)extActionDelegator).getInstanceState().createPreferenceManager(21, contextId);
        SampleJobClassification clasz = Util.getSandbox().getSampleJobClassification();
        treeGridPanel = new FieldDataProviderTreeGridPanel(Util.getSandbox(), clasz, contextId, -1);
        treeGrid = new JobClassificationTreeGrid(Util.getSandbox(), null, contextId);
        // This view becomes the grid's edit dialog provider; its handleDoubleClick is below.
        treeGrid.setEditDialogProvider(this);
        treeGrid.setPreferenceItem(getPreference());
        treeGridPanel.setGrid(treeGrid);
        // The grid and panel take their starting state from the current preference before the
        // layout is built.
        treeGridPanel.applyOptions(getPreference().getOptions());
        buildLayout();
    }

    public ViewPreference getPreference() {
        if (preferenceManager == null) return null;
        return (ViewPreference) preferenceManager.getCurrentItem();
    }

    @Override
    public ActiveItemPreferenceList getPreferenceList() {
        return preferenceManager.getList();
    }

    /**
     * Two nested BorderLayouts: the tree grid panel fills containerPanel, and containerPanel fills
     * this view.
     */
    public void buildLayout() {
        setLayout(layout);

        containerPanel.setLayout(containerLayout);
        containerPanel.add(treeGridPanel, BorderLayout.CENTER);
        add(containerPanel, BorderLayout.CENTER);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Focus is requested only after super.addNotify has made the component displayable.
        containerPanel.requestFocus();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
    }

    @Override
    public void onMessage(Object msg, int type) {
        // The message object is ignored; dispatch depends on the type alone.
        switch (type) {
            case 9:
            case 11:

                // Types 9 and 11 copy the grid's sort into the preference, with the ascending flag
                // stored as enabled. For example, sorting a column descending leaves enabled
                // false, and refresh later passes that false back to setSortField.
                getPreference().setField(treeGrid.getSortField());
                getPreference().setEnabled(treeGrid.isSortAscending());
                treeGrid.getRowModel().refreshRows();
                treeGrid.repaint();
                break;

            case 34:
                // Type 34 gives the list the current sandbox through isValid; the boolean result
                // is discarded.
                getPreferenceList().isValid(Util.getSandbox());
                break;

            case 46:
            case 109:
                // Type 46 is what ViewPreferenceList.reset/refresh and ViewPreferencePlugin.reset
                // send, so a committed edit lands here.
                refresh();
                break;
            default:
                break;
        }
    }

    /**
     * The reverse of the 9/11 case: it pushes the stored field, flag and options into the grid and
     * panel. It assumes getPreference() is not null.
     */
    public void refresh() {
        treeGrid.setPreferenceItem(getPreference());
        treeGrid.setSortField(getPreference().getField(), getPreference().getEnabled());
        treeGridPanel.applyOptions(getPreference().getOptions());
    }

    @Override
    public boolean handleDoubleClick(MouseEvent event) {
        UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
        // Opens the options dialog at the node for this view's current preference.
        UserOptionsTreeNode node = dialog.selectNodeByItem(getPreference());
        if (node != null && node.getDialogPlugin() instanceof ViewPreferencePlugin) {
            ViewPreferencePlugin plugin = (ViewPreferencePlugin) node.getDialogPlugin();
            if (event.getPoint() != null) {
                // columnIndexAt gives a negative index when the click is not over a column, so the
                // columns tab row is preselected only on a hit.
                int index = treeGrid.columnIndexAt(event.getPoint());
                if (index >= 0) {
                    plugin.columnsPanel.selectRow(index);
                }
            }
        }
        // The dialog is shown even when no matching node or plugin was found, and the click is
        // always reported as handled.
        dialog.restoreWindowState();
        return true;
    }

    @Override
    public void unload() {
        treeGrid.getRowModel().refreshRows();
        treeGrid.repaint();
    }

    @Override
    public void init() {
        treeGrid.getRowModel().refreshRows();
        treeGrid.repaint();
        getPreferenceList().isValid(Util.getSandbox());
        Util.getSandbox().getMessageDispatcher().addMessageListener(this);
        refresh();
    }

    @Override
    public boolean canRemove() {
        return true;
    }

    @Override
    public void start() {
        Util.getSandbox().getMessageDispatcher().removeMessageListener(this);
    }

    @Override
    public boolean isEnabled3() {
        return true;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void stop() {
    }

    @Override
    public int getIndex() {
        return 21;
    }

    /**
     * Preference list for this view. It copies itself when filtered, and on reset or refresh it
     * broadcasts message 46 instead of changing items.
     */
    public static class ViewPreferenceList
            extends ActiveItemPreferenceList
            implements MutableTabIdProvider {
        public static final long serialVersionUID = 1L;

        public static final String prefListName = ExtResourceBundle.forBaseName("resourcemgr.JobClassTreeView").getString("JobClassTreePrefListName");

        /**
         * Transient, so it is null after deserialization until isValid sets it. createItem, reset
         * and refresh depend on it being set.
         */
        private transient Sandbox sandbox;
        private long tabId;

        public ViewPreferenceList() {
        }

        public ViewPreferenceList(Sandbox sandbox, long tabId) {
            super(prefListName);
            this.sandbox = sandbox;
            this.tabId = tabId;
        }

        public ViewPreferenceList(ViewPreferenceList prefList, Criteria criteria, boolean excluded) {
            super(prefList, criteria, excluded);
            this.sandbox = prefList.sandbox;
            this.tabId = prefList.tabId;
        }

        @Override
        public PreferenceList copyFiltered(Criteria criteria, boolean excluded) {
            return new ViewPreferenceList(this, criteria, excluded);
        }

        @Override
        public String getEditorTitle(UserOptionsMasterDialog dialog, UserOptionsTreeNode node) {
            return null;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // A leading int that readExternal reads and discards. Both methods must stay in step
            // or the superclass data shifts.
            out.writeInt(0);
            super.writeExternal(out);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            in.readInt();
            super.readExternal(in);
            // After reading, the name is replaced with the bundle string, so a stored name does
            // not survive.
            setName(prefListName);
        }

        @Override
        public boolean isValid(Sandbox sandbox) {
            this.sandbox = sandbox;
            return super.isValid(sandbox);
        }

        @Override
        public PreferenceItem createItem() {
            // The new item shares this list's sandbox and tabId, and takes its name from
            // makeUniqueName.
            return new ViewPreference(sandbox, makeUniqueName((String) null), tabId);
        }

        @Override
        public boolean insertItem(PreferenceItem newItem) {
            // Opens the options dialog at the new item and reports success.
            UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
            dialog.selectNodeByItem(newItem);
            dialog.restoreWindowState();
            return true;
        }

        @Override
        public void reset() {
            sandbox.getMessageDispatcher().sendMessage(this, 46);
        }

        @Override
        public void refresh() {
            sandbox.getMessageDispatcher().sendMessage(this, 46);
        }

        @Override
        public long getTabId() {
            return tabId;
        }

        @Override
        public void setTabId(long tabId) {
            // Each item's tabId is transient and not written by its writeExternal, so this loop is
            // how items get the list's id back. Every element is cast to ViewPreference.
            this.tabId = tabId;
            // Also set tabId in contained items
            for (Iterator i=iterator(); i.hasNext(); ) {
                ViewPreference pref = (ViewPreference) i.next();
                pref.setTabId(tabId);
            }
        }
    }

    /**
     * One saved view setting: the sort field, the ascending flag (kept as enabled), and the grid
     * panel options.
     */
    public static class ViewPreference
            extends DefaultWithGridPreferenceItem
            implements ViewPreferences.IndexProvider, ItemReferencer, MutableTabIdProvider {
        public static final long serialVersionUID = 1L;

        public transient Sandbox sandbox;

        private Field field = null;
        private boolean enabled = true;
        private FieldDataProviderTreeGridPanel.Options options;
        /**
         * Not serialized; it stays 0 after reading until setTabId, or the list's setTabId, assigns
         * it.
         */
        private transient long tabId;

        public ViewPreference() {
        }

        public ViewPreference(Sandbox sandbox, String name, long tabId) {
            super(name);
            this.sandbox = sandbox;
            // New items default to sorting on the sample classification's name field, ascending.
            this.field = sandbox.getSampleJobClassification().nameField;
            this.enabled = true;
            this.tabId = tabId;
            initOptions();
        }

        public ViewPreference(ViewPreference pref) {
            super();
            copyFrom(pref);
        }


        /**
         * Converts a resource org view preference. It takes the secondary field and flag, resets
         * the internal id to -1, sets tabId to 1, and builds fresh options rather than carrying
         * any over.
         */
        public ViewPreference(Sandbox sandbox, ResourceOrgTreeView.ViewPreference pref) {
            super(pref);
            this.sandbox = sandbox;
            setInternalId(-1);
            this.field = pref.getSecondaryField();
            this.enabled = pref.isSecondaryEnabled();
            this.tabId = 1;
            initOptions();
        }

        public ViewPreference(Sandbox sandbox, ResourceDefinitionView.ViewPreference pref) {
            super(pref);
            this.sandbox = sandbox;
            setInternalId(-1);
            // Here the primary sort field becomes field and the show-zero-rows flag becomes
            // enabled.
            this.field = (Field) pref.getPrimarySortField();
            this.enabled = pref.isShowZeroRows();
            this.tabId = 1;
            initOptions();
        }

        private void initOptions() {
            SampleJobClassification sample = sandbox.getSampleJobClassification();
            // A single-entry row attribute mapping for the options built on the sample
            // classification.
            int[] rowAttributeMapping = new int[]{0};
            options = new FieldDataProviderTreeGridPanel.Options(sandbox, sample, rowAttributeMapping);
        }

        @Override
        public UserOptionsDialogPlugin getDialogPlugin() {
            return new ViewPreferencePlugin(this);
        }

        @Override
        public Object clone() {
            // Cloning goes through the copy constructor, which calls copyFrom.
            return new ViewPreference(this);
        }

        @Override
        public void copyFrom(DefaultPreferenceItem source) {
            super.copyFrom(source);
            // For any other source type, only the superclass state is copied.
            if (source instanceof ViewPreference) {
                ViewPreference viewSource = (ViewPreference) source;
                this.sandbox = viewSource.sandbox;
                this.field = viewSource.field;
                this.enabled = viewSource.enabled;
                // The options are cloned instead of shared, so the plugin's edited copy does not
                // alter the original until reset copies it back.
                this.options = (FieldDataProviderTreeGridPanel.Options) viewSource.options.clone();
                this.tabId = viewSource.tabId;
            }
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // Format version 2: the int, the superclass data, the field in serializable form, the
            // flag, then the options.
            out.writeInt(2);
            super.writeExternal(out);
            out.writeObject(DummyField.toSerializable(field));
            out.writeBoolean(enabled);
            out.writeObject(options);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            int version = in.readInt();
            // Version 0 reads the base data with readFromStream, and versions 1 and up use
            // superclass externalization. The field and flag follow in every version, but options
            // exist only from version 2. Otherwise options keep their prior value, which is null
            // on a no-arg instance, and isValid fills them in.
            if (version < 1) {
                readFromStream(in);
            } else {
                super.readExternal(in);
            }
            field = (Field) in.readObject();
            enabled = in.readBoolean();
            if (version >= 2) {
                options = (FieldDataProviderTreeGridPanel.Options) in.readObject();
            }
        }

        @Override
        public boolean isValid(Sandbox sandbox) {
            this.sandbox = sandbox;
            // The field is replaced with the result of resolveFor against this sandbox, and
            // missing options get defaults. The method always reports valid.
            if (field != null) field = (Field) field.resolveFor(sandbox);
            if (options == null) {
                initOptions();
            } else {
                options.resolveFields(sandbox);
            }
            return true;
        }

        @Override
        public boolean acceptsField(Field candidate) {
            return referencesItem(candidate);
        }

        @Override
        public boolean referencesItem(Object candidate) {
            // True if the base item, the sort field or any of the options refers to the candidate.
            // acceptsField uses the same test.
            return super.referencesItem(candidate) ||
                    Field.refersTo(field, candidate) ||
                    options.referencesItem(candidate);
        }

        @Override
        public int getItemType() { return getIndex(); }

        @Override
        public int getIndex() {
            return 21;
        }

        @Override
        public long getTabId() {
            return tabId;
        }

        @Override
        public void setTabId(long tabId) {
            this.tabId = tabId;
        }

        public Field getField() {
            return field;
        }

        public void setField(Field field) {
            this.field = field;
        }

        public boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public FieldDataProviderTreeGridPanel.Options getOptions() {
            return options;
        }
    }

    /**
     * Options dialog page for one ViewPreference, with tabs for columns, sort and the base edit
     * panel, all bound to a clone.
     */
    static class ViewPreferencePlugin
            extends ExtJTabbedPane
            implements UserOptionsDialogPlugin {
        private ViewPreference original = null;
        private ViewPreference edited = null;

        public FieldGridColumnModelEditPanel columnsPanel;
        private JobClassTreeOptionsPanel sortPanel;
        private EditPanel editPanel;
        private UserOptionsMasterDialog dialog = null;

        public ViewPreferencePlugin(ViewPreference original) {
            this.original = original;
            // All panels work on this clone, and the original is untouched until reset.
            edited = (ViewPreference) original.clone();
            Sandbox sandbox = edited.sandbox;
            // The columns panel edits the clone's column model directly.
            columnsPanel = new FieldGridColumnModelEditPanel(sandbox, edited.getOptions().getColumnModel(), sandbox.getSampleJobClassification());
            editPanel = edited.getEditPanel();
            sortPanel = new JobClassTreeOptionsPanel(edited);
            addBundleTab(resourceBundle, "Spreadsheet", columnsPanel);
            addBundleTab(resourceBundle, "Sort", sortPanel);
            addBundleTab(editPanel.getResourceBundle(), editPanel.getTitle(), (Component) editPanel);
        }

        @Override
        public void attachDialog(UserOptionsMasterDialog dialog) {
            this.dialog = dialog;
            updateTitle();
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public void reset() {
            columnsPanel.applyChanges();
            sortPanel.applyPreference();
            editPanel.apply();
            edited.setLocalizableString(original.getLocalizableString());

            // The original is marked changed only when the sandbox tracks it and its serialized
            // form differs. For example, committing with no edits marks nothing.
            if (edited.sandbox.isTracked(original) &&
                    !SerializableMatcher.isSerializedEqual(original, edited)) {
                edited.sandbox.markChanged(original);
            }

            // Copying happens after the comparison; copying first would make the two always equal.
            original.copyFrom(edited);
            Util.getSandbox().getMessageDispatcher().sendMessage(this, 46);
        }

        @Override
        public Component asComponent() {
            return this;
        }

        @Override
        public String getHelpKey(UserOptionsTreeNode node) {
            return getTitle();
        }

        @Override
        public void onOptionChanged(UserOptionItem option) {
            updateTitle();
        }

        public void updateTitle() {
            if (dialog != null) {
                dialog.updateTitle(getTitle());
            }
        }

        /**
         * Returns null, so updateTitle passes null to the dialog and getHelpKey returns null.
         */
        public String getTitle() {
            return null;
        }
    }
}
