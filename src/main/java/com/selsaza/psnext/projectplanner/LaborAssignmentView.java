/*
 * Shows the labor assignments of the current task in a field grid and a distribution grid, driven
 * by a per-view ViewPreference and a filter manager. The constructor gets both managers from the
 * dock's instance state, activates the manager's current ViewPreference, and only then builds
 * grids whose column models resolve their columns from that preference's distrPreference.
 * iterateAssignments wraps the task's own or rolled-up assignments in FilterCriteria, so each row
 * must pass both the preference's filter list and the filter manager. onMessage invalidates both
 * data models on relevant changes, and on preference messages reactivates the preference and
 * forwards message 109 to the superclass. ViewPreferencePlugin edits a clone of the preference in
 * the options dialog and copies it back on reset, then sends message 134.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.ActiveItemDistrGridColumnModel;
import com.selsaza.psnext.framework.ActiveItemFieldGridColumnModel;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.FieldSortObjectList;
import com.selsaza.psnext.framework.FieldUser;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.MessageNotifyHelper;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultFieldSortListProvider;
import com.selsaza.psnext.spreadsheet.DistrGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.spreadsheet.FieldSortListProvider;
import com.selsaza.psnext.spreadsheet.FiltersAndSortingOptionsPanel;
import com.selsaza.psnext.util.ActivatePreferenceHelper;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActivePreferenceManager;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.SerializableMatcher;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Assignment View class.
 */
public class LaborAssignmentView extends AssignmentDistrView implements Cloner {

    // Localization
    static public ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("projectplanner.LaborAssignmentView");

    /** View preference manager */
    public InstanceState.PreferenceManager preferenceManager;

    /**
     * A view may have filters
     */
    public InstanceState.FilterManager filterManager = null;

    /** View preference criteria */
    private FilterCriteria filterCriteria;

    /**
     * Constructor.
     * 
     * @param sandbox
     * @param videoWindow
     * @param itemId
     */
    public LaborAssignmentView(Sandbox sandbox, ExtActionDelegator videoWindow, long itemId) {
        // The same value 134 is what refreshView and the plugin send, and onMessage handles it as
        // a preference change.
        super(sandbox, videoWindow, itemId, 134);
        setName("vwLaborAssignment");

        // Initialize preference
        InstanceState instSte = ((DockableComponent) videoWindow).getInstanceState();
        // The index 11 must match getIndex() here and ViewPreference.getIndex(), so the manager
        // and the preference items agree on the view.
        preferenceManager = instSte.createPreferenceManager(11, itemId);
        // The filter manager is created with kind 5, the same kind ViewPreference.getOptions asks
        // the filter settings for.
        filterManager = instSte.createFilterManager(5);
        // The cast assumes the manager's active item is a ViewPreference; any other item type
        // throws ClassCastException here.
        ViewPreference viewPref = (ViewPreference) preferenceManager.getActiveItem();
        // setActivePreferenceItem must run before initGrids, because the column models read
        // super.preference, which is set here.
        setActivePreferenceItem(viewPref);

        // Initialize criteria
        filterCriteria = new FilterCriteria();

        // Initialize grids
        initGrids(viewPref, viewPref);

        // The distribution grid exists only after initGrids, so its edit dialog can be set only at
        // this point.
        FieldGrid distrGrid = getDistrGrid();

        // Define edit dialog for distr columns
        distrGrid.setEditDialogProvider(new DistrEditDialogProvider());
    }

    /**
     * Runs the full constructor again, so the copy gets its preference and filter managers from
     * the instance state instead of taking this view's fields.
     */
    public Object clone() {
        return new LaborAssignmentView(super.sandbox, super.actionDelegator, super.itemId);
    }

    /** {@inheritDoc} */
    public ActiveItemPreferenceList getPreferenceList() {
        return preferenceManager.getList();
    }

    /** {@inheritDoc} */
    public void setActivePreferenceItem(PreferenceItem viewPref) {
        super.preferenceItem = viewPref;
        // The column models and iterateAssignments read super.preference, so it has to be
        // re-derived whenever preferenceItem changes; the cast requires a ViewPreference.
        super.preference = ((ViewPreference) super.preferenceItem).distrPreference;
    }

    /** {@inheritDoc} */
    public PreferenceItem getPreferenceItem() {
        return super.preferenceItem;
    }

    /** {@inheritDoc} */
    public Criteria getCriteria() {
        // The same FilterCriteria instance is returned every time; it reads the active preference
        // item on each call, so a preference change needs no new criteria.
        return filterCriteria;
    }

    public void refreshView() {
        // Message 134 comes back through onMessage, where it triggers the preference activation
        // path.
        super.sandbox.getMessenger().sendMessage(this, 134);
    }

    public int getIndex() {
        return 11;
    }

    /**
     * {@inheritDoc}
     */
    public ActiveItemFieldGridColumnModel createFieldColumnModel() {
        // Built from super.preference, so setActivePreferenceItem must already have run; the
        // manager lets the model re-resolve columns through resolveModel when the active item
        // changes.
        return new FieldColumnModel(preferenceManager, super.preference.fieldColumns);
    }

    /** {@inheritDoc} */
    public ActiveItemDistrGridColumnModel createDistrColumnModel() {
        return new DistrColumnModel(preferenceManager, super.preference.distrColumns);
    }

    /**
     * Returns true if view uses specified field in filters.
     */
    class FiltersUseField implements FieldUser {
        /**
         * Passed to MessageNotifyHelper in onMessage, so a field change refreshes this view only
         * when the view's filters use that field for this item id.
         */
        public FiltersUseField() {
        }

        /** {@inheritDoc} */
        public boolean acceptsField(Field field) {
            return filterManager.usesField(field, itemId);
        }
    }

    /** {@inheritDoc} */
    public void onMessage(Object sender, int message) {
        // Three groups: field and filter changes refresh only when the filters use the field, 169
        // always refreshes, and 109, 134 and 145 reactivate the preference; every message then
        // reaches the superclass.
        switch (message) {
            // Handles changes that may affect filters
        case 4:
        case 12:
        case 16:
        case 105:
        case 106:
        case 107:
        case 108:
        case 210:
        case 212:
        case 213:
        case 214:
        case 215:
        case 216:
            // Let MessageNotifyHelper handle these messages
            if (MessageNotifyHelper.needsRefresh(super.sandbox, new FiltersUseField(), message)) {
                // Both data models are invalidated together so the field and distribution grids
                // never show rows from different filter states.
                fieldDataModel.invalidate();
                distrDataModel.invalidate();
                repaint();
            }
            break;
        case 169:
            // Message 169 invalidates and repaints with no check on which fields changed.
            fieldDataModel.invalidate();
            distrDataModel.invalidate();
            repaint();
            break;
        case 109:
        case 134:
        case 145:
            // Activate preference and pass the change on as message 109
            ActivatePreferenceHelper.activate(this, this, message, 145);
            // Re-derived from whichever item is active after activation, so the column models and
            // row iteration see the new preference.
            super.preference = ((ViewPreference) super.preferenceItem).distrPreference;
            // Rewriting the message means the superclass handles 109 whichever of the three
            // messages arrived.
            message = 109;
            break;
        }

        // Let super method handle message
        super.onMessage(sender, message);
    }

    /**
     * {@inheritDoc}
     */
    public ExtIterator iterateAssignments(Sandbox sandbox) {
        // Returns null when the sandbox has no current task, so no rows are listed.
        Task task = (Task) sandbox.getCurrent(2);
        if (task == null)
            return null;
        ExtIterator iter;
        // A collapsed parent shows its children's assignments rolled up only while the
        // distribution grid is visible; otherwise only the task's own assignments are listed.
        if (task.isCollapsedParent() && super.preference.distrVisible)
            iter = task.iterateRolledUpAssignments();
        else
            iter = task.iterateOwnAssignments();
        // Rows are filtered lazily as the iterator is walked, using the same criteria getCriteria
        // returns.
        return new CriteriaExtIterator(iter, filterCriteria);
    }

    /** {@inheritDoc} */
    public FieldDataProvider createAssignment(Task task) {
        // The new assignment starts with no resource; the task then initializes it before it is
        // handed back.
        LaborAssignment assignment = new LaborAssignment(super.sandbox, task, (LaborResource) null);
        task.initAssignment(assignment);
        return assignment;
    }

    /** {@inheritDoc} */
    public ExtIterator iterateRowsOf(FieldDataProvider assgn) {
        // Sub-rows are produced only for an assignment with a resource on a collapsed parent task
        // while the distribution grid is visible; null in every other case means the row has no
        // children.
        if (assgn instanceof Assignment) {
            LaborResource resource = (LaborResource) ((LaborAssignment) assgn).getResource();
            if (resource != null) {
                Task task = ((Assignment) assgn).getTask();
                if (task.isCollapsedParent() && super.preference.distrVisible) {
                    // Walks the task's children together with the assignment's resource to build
                    // the child rows.
                    return new LaborAssignmentIterator(task.iterateChildren(true), resource);
                }
            }
        }
        return null;
    }

    /**
     * Shows preference dialog. Optionally uses point to select a row in
     * the spreadsheet panel. Pass null if point is not available.
     * 
     * @param panelIndex
     * @param point
     */
    public void showPreferenceDialog(int panelIndex, Point point) {
        // Selects the options-dialog node of the active preference; panelIndex picks the plugin
        // tab in the order added by ViewPreferencePlugin, 0 Spreadsheet, 1 Distribution, 2 Filters
        // and Sorting, 3 tracking parents.
        UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
        UserOptionsTreeNode node = dialog.selectNodeByItem(super.preferenceItem);
        if (node != null && node.getDialogPlugin() instanceof ViewPreferencePlugin) {
            ViewPreferencePlugin plugin = (ViewPreferencePlugin) node.getDialogPlugin();
            plugin.setSelectedIndex(panelIndex);

            if (point != null) {
                // rowAtPoint gives a negative index when the point is outside the rows, and then
                // no row is selected.
                int index = getAssignmentGrid().rowAtPoint(point);
                if (index >= 0)
                    plugin.getSpreadsheetPanel().selectRow(index);
            }
        }
        // Runs whether or not a matching node and plugin were found.
        dialog.restoreWindowState();
    }

    // Overriding method to show Preferences dialog
    public boolean handleDoubleClick(MouseEvent mouseEvent) {
        // A double click opens the Spreadsheet tab with the clicked row selected, and returns true
        // in every case.
        showPreferenceDialog(0, mouseEvent.getPoint());
        return true;
    }

    // Edit dialog for distribution grid
    class DistrEditDialogProvider implements FieldGrid.EditDialogProvider {
        public DistrEditDialogProvider() {
        }

        // Edit dialog for distr columns
        public boolean handleDoubleClick(MouseEvent event) {
            // The distribution grid opens the Distribution tab; no point is passed, so no
            // spreadsheet row is selected.
            showPreferenceDialog(1, null);
            return true;
        }
    }

    // Field grid column model
    static class FieldColumnModel extends ActiveItemFieldGridColumnModel {
        public FieldColumnModel(ActivePreferenceManager manager, FieldGridColumnModel model) {
            super(manager, model);
        }

        /**
         * Takes the field columns from whatever preference item the manager makes active; the item
         * must be a ViewPreference.
         */
        public FieldGridColumnModel resolveModel(PreferenceItem viewPref) {
            return ((ViewPreference) viewPref).distrPreference.getFieldColumns();
        }
    }

    // Distr grid column model
    static class DistrColumnModel extends ActiveItemDistrGridColumnModel {
        public DistrColumnModel(ActivePreferenceManager manager, DistrGridColumnModel model) {
            super(manager, model);
        }

        /**
         * Same as FieldColumnModel.resolveModel, but for the distribution columns.
         */
        public DistrGridColumnModel resolveModel(PreferenceItem viewPref) {
            return ((ViewPreference) viewPref).distrPreference.getDistrColumns();
        }
    }

    // Filters the rows of the assignment grid
    class FilterCriteria implements Criteria {
        /**
         * accepts applies the active ViewPreference's own filter list first and the filter manager
         * for this item id second; an object rejected by the first test never reaches the second,
         * which casts it to FieldDataProvider.
         */
        public FilterCriteria() {
        }

        /**
         * {@inheritDoc}
         */
        public Object clone() {
            // As an inner class, the new instance is bound to the same enclosing view, so it
            // filters by the same preference and filter manager.
            return new FilterCriteria();
        }

        /**
         * {@inheritDoc}
         */
        public boolean accepts(Object obj) {
            // Apply filters of the view preference
            if (!((ViewPreference) getPreferenceItem()).accepts(obj))
                return false;

            // Apply filter from View Filters dialog
            return filterManager.accepts(sandbox, (FieldDataProvider) obj, null, itemId);
        }
    };

    /**
     * ViewPreferences store information about the view: column settings of
     * the spreadsheet and distribution grids, filters and sort list.
     */
    static public class ViewPreference extends DefaultPreferenceItem implements Externalizable, ViewPrefFilterListProvider, FieldSortListProvider,
    Criteria, ViewPreferences.IndexProvider, AssignmentDistrView.AssignmentDistrViewPreference.Provider, ItemReferencer {
    	
    	/* Serialization id */
        public static final long serialVersionUID = -8377406230113096173L;
        
        /* Preference data */
        transient public Sandbox sandbox;

        /**
         * Holds the column and distribution settings; null after the no-argument constructor until
         * readExternal or copyFrom sets it.
         */
        public AssignmentDistrViewPreference distrPreference;

        /**
         * Replaced by readExternal only for stream versions 2 and up; older streams keep this
         * empty list.
         */
        private FilterList filters = new FilterList();

        /**
         * Replaced by readExternal only for version 3 streams; older streams keep this list,
         * created with argument 5.
         */
        private FieldSortObjectList sortList = new FieldSortObjectList(5);

        /**
         * Default constructor.
         */
        public ViewPreference() {

        }

        /**
         * Constructor with preference name.
         * 
         * @param sandbox
         * @param name
         */
        public ViewPreference(Sandbox sandbox, String name) {
            super(name);
            this.sandbox = sandbox;
            distrPreference = new AssignmentDistrViewPreference();
            // Default field columns
            int[] selectedFields = { 0, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };
            // The indexes in selectedFields choose the starting columns from the sandbox's
            // assignment fields, with that list's defaultColumn passed along.
            distrPreference.setFieldColumns(sandbox.getAssignmentFields(), selectedFields,
                    sandbox.getAssignmentFields().defaultColumn);
        }

        /**
         * Copy constructor.
         * 
         * @param copy
         */
        public ViewPreference(ViewPreference copy) {
            // All state comes from copyFrom, so both copy paths stay the same.
            copyFrom(copy);
        }

        /**
         * Copies from preference.
         * 
         * @param copy
         */
        public void copyFrom(ViewPreference copy) {
            super.copyFrom(copy);
            sandbox = copy.sandbox;
            // Each part is cloned, so edits on a copy such as the plugin's do not touch the
            // original until copyFrom runs the other way; only the sandbox is shared.
            distrPreference = (AssignmentDistrViewPreference) copy.distrPreference.clone();
            filters = (FilterList) copy.filters.clone();
            sortList = (FieldSortObjectList) copy.sortList.clone();
            // The cloned sort list is resolved against the sandbox before use.
            sortList.resolveAll(sandbox, false);
        }

        /**
         * {@inheritDoc}
         */
        public UserOptionsDialogPlugin getDialogPlugin() {
            // Each call makes a new plugin, and each plugin clones this preference for editing.
            return new ViewPreferencePlugin(this);
        }

        /**
         * {@inheritDoc}
         */
        public Object clone() {
            return new ViewPreference(this);
        }

        // Preference should be serializable
        /**
         * {@inheritDoc}
         */
        public void writeExternal(ObjectOutput out) throws IOException {
            // The version is written first and must stay in step with readExternal, which reads
            // fields in this same order.
            out.writeInt(3);
            super.writeExternal(out);
            out.writeObject(distrPreference);
            out.writeObject(filters);
            out.writeObject(sortList);
        }

        /** {@inheritDoc} */
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // Version 0 holds only the raw distribution preference; 1 adds the superclass data and
            // stores distrPreference as an object; 2 adds filters; 3 adds the sort list. Fields
            // not in the stream keep their initial values, and the transient sandbox stays null
            // until isValid.
            int ver = in.readInt();
            if (ver == 0) {
                // Version 0 holds only the distribution preference
                distrPreference = new AssignmentDistrViewPreference();
                distrPreference.readExternal(in);
            }
            else {
                super.readExternal(in);
                distrPreference = (AssignmentDistrViewPreference) in.readObject();
            }
            if (ver >= 2)
                filters = (FilterList) in.readObject();
            if (ver >= 3)
                sortList = (FieldSortObjectList) in.readObject();
        }

        /**
         * Must match the preference manager index 11 used by the view.
         */
        public int getIndex() {
            return 11;
        }

        /** The view this item belongs to: its index. */
        @Override
        public int getItemType() {
            return getIndex();
        }

        public long getTabId() {
            // This preference always reports tab id 4.
            return 4L;
        }

        /**
         * {@inheritDoc}
         */
        public boolean isValid(Sandbox sandbox) {
            // Stores the transient sandbox, which is null after deserialization, and resolves
            // filters and the sort list against it; the method returns true in every case.
            this.sandbox = sandbox;
            distrPreference.isValidFor(sandbox);
            filters.resolveAll(sandbox);
            sortList.resolveAll(sandbox, false);
            return true;
        }

        /**
         * {@inheritDoc}
         */
        public FieldListProvider createListProvider(Sandbox sandbox) {
            return sandbox.getAssignmentFields();
        }

        /**
         * {@inheritDoc}
         */
        public boolean accepts(Object obj) {
            // If object is a LaborAssignment
            if (obj instanceof LaborAssignment) {
                // Only LaborAssignment objects are tested against the filter list; every other
                // object passes.
                return filters.evaluateAll(sandbox, (LaborAssignment) obj);
            }
            return true;
        }

        /**
         * {@inheritDoc}
         */
        public boolean referencesItem(Object obj) {
            // Checks the distribution preference first; only for a Field does it also look in the
            // filters and the sort list.
            boolean res = distrPreference.referencesItem(obj);
            if (!res && obj instanceof Field) {
                Field field = (Field) obj;
                res = filters.containsFieldReference(field) || sortList.containsField(field);
            }
            return res;
        }

        /**
         * {@inheritDoc}
         */
        public FieldSortObjectList getSortList() {
            return sortList;
        }

        /**
         * {@inheritDoc}
         */
        public FilterList getFilterList() {
            return filters;
        }

        /**
         * {@inheritDoc}
         */
        public boolean acceptsField(Field field) {
            // Used by the field-change handling, so any column, filter or sort reference to the
            // field counts.
            return referencesItem(field);
        }

        /**
         * {@inheritDoc}
         */
        public String getName2() {
            return resourceBundle.getString("Labor_Assignment");
        }

        /**
         * {@inheritDoc}
         */
        public AssignmentDistrViewPreference getPreference() {
            return distrPreference;
        }

        /**
         * {@inheritDoc}
         */
        public SampleFieldListProvider createFieldListProvider(Sandbox sandbox) {
            return sandbox.getAssignmentFields();
        }

        /**
         * {@inheritDoc}
         */
        public boolean accepts2(Field field) {
            // Unlike acceptsField, this looks only at the filter list, not at columns or the sort
            // list.
            return filters.containsFieldReference(field);
        }

        /**
         * {@inheritDoc}
         */
        public ActiveFilterDialog.Options getOptions() {
            // Kind 5 matches the filter manager created in the view constructor.
            return sandbox.getFilterSettings().getFilterOptionsByKind(5);
        }

        public void sort() {
            // No sorting happens here; the preference is only marked changed.
            markChanged();
        }

        static public FieldSortObjectList sortListOf(ViewPreference instance) {
            // Gives the plugin access to the private sort list of its copy.
            return instance.sortList;
        }
    }

    // Preference list for the view
    public static class ViewPreferenceList extends ActiveItemPreferenceList {
        public static final long serialVersionUID = -3744441320973020791L;

        /**
         * Loaded once at class initialization; readExternal uses it to overwrite the stored list
         * name.
         */
        public static final String assignmentsName = ExtResourceBundle.loadBundle("projectplanner.LaborAssignmentView").getString("Assignments");

        /**
         * Transient, so it is null after deserialization until attach runs; createItem needs it
         * set.
         */
        private transient Sandbox sandbox;

        public ViewPreferenceList() {
        }

        public ViewPreferenceList(Sandbox sandbox) {
            super(assignmentsName);
            this.sandbox = sandbox;
        }

        public ViewPreferenceList(ViewPreferenceList copy, Criteria criteria, boolean shallow) {
            super(copy, criteria, shallow);
            // The filtered copy shares the source list's sandbox.
            this.sandbox = copy.sandbox;
        }

        public PreferenceList copyFiltered(Criteria criteria, boolean shallow) {
            return new ViewPreferenceList(this, criteria, shallow);
        }

        public String getItemListKey(UserOptionsMasterDialog dlg, UserOptionsTreeNode parentNode) {
            return "dlgOptions.cmpPlanner.modAssignments.ItemList";
        }

        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(0); // version
            super.writeExternal(out);
        }

        /**
         * The version is read and discarded, since only version 0 is written; the stored name is
         * then replaced by the localized assignmentsName.
         */
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // Version
            in.readInt();

            super.readExternal(in);
            setName8(assignmentsName);
        }

        public boolean attach(Sandbox sandbox) {
            this.sandbox = sandbox;
            // The sandbox is stored before the superclass attaches, in case it creates items
            // through createItem.
            return super.attach(sandbox);
        }

        public PreferenceItem createItem() {
            // The new preference reads assignment fields from the sandbox in its constructor, so
            // the list must have been constructed or attached with one.
            return new ViewPreference(sandbox, makeUniqueName((String) null));
        }

        public boolean insertItem(PreferenceItem item) {
            // Opens the options dialog on the item and returns true in every case.
            UserOptionsMasterDialog dlg = new UserOptionsMasterDialog();
            dlg.selectNodeByItem(item);
            dlg.restoreWindowState();
            return true;
        }

        public void reset() {
            // Message 134 reaches the view's onMessage and reactivates its preference.
            sandbox.getMessenger().sendMessage(this, 134);
        }

        public void refresh() {
            // Message 145 goes down the same preference activation path in the view's onMessage.
            sandbox.getMessenger().sendMessage(this, 145);

        }
    }

    // Preference plugin
    static class ViewPreferencePlugin extends ExtJTabbedPane implements UserOptionsDialogPlugin {
        /**
         * viewPref is the live preference; viewPrefCopy is the clone all tabs edit until reset
         * copies it back.
         */
        private ViewPreference viewPref;
        public ViewPreference viewPrefCopy;

        /**
         * Null until attachDialog, so updateDialogTab does nothing before then.
         */
        public UserOptionsMasterDialog dialog = null;

        // Tabs
        private FieldGridColumnModelEditPanel spreadsheetPanel;

        private DistrViewEditPanel distrPanel;

        private TrackingParentAsgnPanel trackParentsPanel;

        private FiltersAndSortingOptionsPanel filtersAndSortingOptionsPanel;

        public ViewPreferencePlugin(ViewPreference viewPref) {
            super();
            dialog = null;

            // keep original preference and copy
            this.viewPref = viewPref;
            // Editing a clone keeps the live preference unchanged until reset.
            viewPrefCopy = (ViewPreference) viewPref.clone();

            // The copy's sandbox is the original's, since copyFrom shares it.
            Sandbox sandbox = viewPrefCopy.sandbox;

            // Create tabs
            spreadsheetPanel = new FieldGridColumnModelEditPanel(sandbox, (DefaultFieldGridColumnModel) viewPrefCopy.distrPreference.getFieldColumns(),
                    sandbox.getAssignmentFields());
            FieldListProvider[] listProv = { sandbox.getAssignmentFields() };
            distrPanel = new DistrViewEditPanel(sandbox, viewPrefCopy.distrPreference, listProv, listProv);
            trackParentsPanel = new TrackingParentAsgnPanel(viewPrefCopy.distrPreference);

            // Set properties persistency names
            spreadsheetPanel.setGridName("gridResAsgnsFieldGridColModel");
            // The persistence names keep panel settings under stable keys.
            distrPanel.setRowsFilter("gridResAsgnsDistrFields");

            // The sort list provider edits the copy's private sort list through sortListOf.
            DefaultFieldSortListProvider sortListProv = new DefaultFieldSortListProvider(ViewPreference.sortListOf(viewPrefCopy), sandbox.getAssignmentFields(), viewPrefCopy);
            this.filtersAndSortingOptionsPanel = new FiltersAndSortingOptionsPanel(sandbox, sortListProv, viewPrefCopy);

            // Tab order fixes the indexes showPreferenceDialog selects with.
            addBundleTab(resourceBundle, "Spreadsheet", spreadsheetPanel);
            addBundleTab(resourceBundle, "Distribution", distrPanel);
            addBundleTab(resourceBundle, "Filters_and_Sorting", filtersAndSortingOptionsPanel);
            addBundleTab(resourceBundle, "TrackParentTab", trackParentsPanel);
            // Each tab switch updates the dialog's help key to the new tab.
            addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    updateDialogTab();
                }
            });
            getModel().setSelectedIndex(0);
        }

        /**
         * {@inheritDoc}
         */
        public void attachDialog(UserOptionsMasterDialog dlg) {
            dialog = dlg;
            updateDialogTab();
        }

        /**
         * {@inheritDoc}
         */
        public boolean isAvailable() {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        public void reset() {
            // Apply changes from dialog panels
            spreadsheetPanel.applyChanges();
            // Each panel writes its edits into the copy before it is compared and copied back.
            distrPanel.apply();
            trackParentsPanel.applyPreference();

            // Check if name was modified by user outside dialog. If so keep
            // new name.
            viewPrefCopy.setLocalizableString(viewPref.getLocalizableString());

            // The comparison runs before copyFrom, because afterwards the two would always match;
            // unregistered preferences are never marked modified.
            if (viewPrefCopy.sandbox.isRegistered((Object) viewPref) && !SerializableMatcher.isSerializedEqual(viewPref, viewPrefCopy)) {
                // Changes were made; mark preference changed
                viewPrefCopy.sandbox.markModified(viewPref);
            }

            // Use modified preference
            viewPref.copyFrom(viewPrefCopy);

            // Inform view about changes
            viewPref.sandbox.getMessenger().sendMessage(this, 134);
        }

        /**
         * Updates dialog tab keys
         */
        public void updateDialogTab() {
            // The help key follows the selected tab only once a dialog is attached.
            if (dialog != null)
                dialog.setHelpKey(getSelectedTabKey());
        }

        /**
         * Returns selected tab key
         * 
         * @return selected tab key
         */
        public String getSelectedTabKey() {
            if (getSelectedComponent() == spreadsheetPanel)
                return "dlgOptions.cmpPlanner.modAssignments.tabSpreadsheet";
            if (getSelectedComponent() == distrPanel)
                return "dlgOptions.cmpPlanner.modAssignments.tabDistribution";
            if (getSelectedComponent() == trackParentsPanel)
                return "dlgOptions.cmpPlanner.modAssignments.tabTrackingParents";
            // The Filters and Sorting tab has no key here, so null is returned while it is
            // selected.
            return null;
        }

        /**
         * Returns spreadsheet panel.
         * 
         * @return FieldGridColumnModelEditPanel
         */
        public FieldGridColumnModelEditPanel getSpreadsheetPanel() {
            return spreadsheetPanel;
        }

        /**
         * {@inheritDoc}
         */
        public Component asComponent() {
            return this;
        }

        /**
         * {@inheritDoc}
         */
        public String getHelpKey(UserOptionsTreeNode activeNode) {
            return getSelectedTabKey();
        }

        /**
         * {@inheritDoc}
         */
        public void onOptionChanged(UserOptionItem item) {
            updateDialogTab();
        }
    }
}
