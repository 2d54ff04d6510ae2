/*
 * Shows a task's assignments as a horizontal split pane, with a field grid on the left and a
 * time-slot distribution grid on the right. Both grids draw their rows from one sorted and
 * filtered display list, built from the iterateAssignments and getCriteria methods that subclasses
 * supply. The preference must be assigned after construction and before initGrids, which builds
 * the column models, both data models, the shared RowModel and both grids, then links their scroll
 * events. Message-bus codes cause the display list to be rebuilt, both models to be invalidated
 * and the splitter to be re-applied. Divider moves are written back into the preference, whose
 * nested class holds the persisted column, option, splitter and row state.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.framework.ActiveItemDistrGridColumnModel;
import com.selsaza.psnext.framework.ActiveItemFieldGridColumnModel;
import com.selsaza.psnext.framework.FieldSortObjectList;
import com.selsaza.psnext.framework.FilteredColorItem;
import com.selsaza.psnext.framework.IndexerFieldGridDataModel;
import com.selsaza.psnext.framework.IndexerFieldGridDistrDataModel;
import com.selsaza.psnext.framework.Plugin;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.TimeScaleOwner;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.framework.WorkScheduleProvider;
import com.selsaza.psnext.graph.FieldGraphData;
import com.selsaza.psnext.graph.FieldYAxisData;
import com.selsaza.psnext.graph.GraphCellRendererCache;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModelProvider;
import com.selsaza.psnext.spreadsheet.DistrGridColumnModel;
import com.selsaza.psnext.spreadsheet.DistrGridColumnModelProvider;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelProvider;
import com.selsaza.psnext.spreadsheet.FieldGridDistrColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDistrDataModel;
import com.selsaza.psnext.spreadsheet.FieldSortListProvider;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDisplayList;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.ScrollEvent;
import com.selsaza.psnext.spreadsheet.ScrollListener;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.ActivePreferenceItemProvider;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.DateRangeProvider;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJSplitPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.client.Client;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

/**
 * Subclasses decide which assignments appear and how they look by supplying the column models, the
 * assignment iterator, the row criteria, the distribution rows of each assignment and the creation
 * of new assignments.
 */
abstract public class AssignmentDistrView extends ExtJSplitPane implements MessageListener, FieldGrid.EditDialogProvider, 
    FieldGridColumnModelProvider, DistrGridColumnModelProvider, PropertyChangeListener, ActiveItemPreferenceListProvider, 
    ViewPreferences.IndexProvider, ActivePreferenceItemProvider, PortUtilities.BestFocusableComponentProvider, Plugin {

    /**
     * Supplies the header text for the two leading columns of the distribution grid.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle( "projectplanner.AssignmentDistrView");

    /**
     * Preference item containing the options for this view
     */
    public PreferenceItem preferenceItem;

    /**
     * Preferences for this view
     */
    public AssignmentDistrViewPreference preference;
    
    /**
     * The sandbox passed to both data models, used for message-bus traffic, undo and looking up
     * tasks.
     */
    public Sandbox sandbox;
    public ExtActionDelegator actionDelegator;

    /**
     * Id of the task that isCellEditable and both onDataChanged handlers look up, the latter
     * refreshing that task after an edit.
     */
    public long itemId;
    /**
     * Handed unchanged to the RowModel constructor.
     */
    public int distrMode;

    /**
     * Public so the distribution model can read fieldDataModel.displayList directly, which keeps
     * both grids on the same row set.
     */
    public FieldDataModel fieldDataModel;
    public DistrDataModel distrDataModel;

    /**
     * Null until initGrids runs, so getFocusComponent, init and onMessage all depend on initGrids
     * having been called first.
     */
    private AssignmentGrid assignmentGrid;
    private DistrGrid distrGrid;
    private ActiveItemFieldGridColumnModel fieldColumnModel;
    private ActiveItemDistrGridColumnModel distrColumnModel;

    /**
     * One instance is given to both grids, so their row layout and the remembered selected row
     * stay in step.
     */
    private RowModel rowModel;

    /**
     * Set after the first layout that has a real width, so the stored splitter metrics are applied
     * only once from doLayout.
     */
    private boolean isLaidOut = false;

    /**
     * When true, rows are assignments taken directly from the indexer, no cell is editable, and
     * the date range spans every assignment. When false, editing and the date range follow the
     * Task returned by sandbox.getCurrent(2).
     */
    public boolean byAssignment = false;

    /**
     * Only stores the arguments. The preference and preferenceItem fields are not set here, and
     * doLayout, initGrids and the providers all read preference, so the caller must assign it
     * first.
     */
    public AssignmentDistrView( Sandbox sandbox, ExtActionDelegator actionDelegator, long itemId,
                          int distrMode) {

        super( ExtJSplitPane.HORIZONTAL_SPLIT, true);
        setBorder(null);
        
        this.sandbox = sandbox;
        this.actionDelegator = actionDelegator;
        this.itemId = itemId;
        this.distrMode = distrMode;
    }

    /**
     * Initialize grids after the preference is set
     */
    public void initGrids( FieldSortListProvider sortListProvider, 
                           ViewPrefFilterListProvider filterListProvider) {

        // The column models are created first because the grid constructors take them, and
        // setItemProvider(this) lets them reach preferenceItem through getPreferenceItem.
        fieldColumnModel = createFieldColumnModel();
        fieldColumnModel.setItemProvider( this);
        distrColumnModel = createDistrColumnModel();
        distrColumnModel.setItemProvider( this);
        
        // This constructor already calls iterateAssignments and builds the display list, so the
        // subclass must be able to iterate assignments at this point.
        fieldDataModel = new FieldDataModel( sortListProvider, filterListProvider, sandbox);
        assignmentGrid = new AssignmentGrid( sandbox, actionDelegator, this, fieldDataModel, null, fieldColumnModel, true, true, itemId);
        // The back-reference can only be set after the grid exists, because the grid needs the
        // model first. setProvider and scrolled use it.
        fieldDataModel.grid = assignmentGrid;
        // The row model wraps the assignment grid and is then passed to DistrGrid as its row
        // source, so the distribution rows follow the field grid's rows.
        rowModel = new RowModel( assignmentGrid);
        assignmentGrid.setRowModel( rowModel);
        assignmentGrid.addDataListener( fieldDataModel);
        assignmentGrid.setSelectionMode( preference.getFieldColumns().getSelectedIndex());
        assignmentGrid.setEditDialogProvider( this);

        // Created after fieldDataModel because its row iterators read fieldDataModel.displayList.
        // Its constructor runs invalidate before distrGrid is assigned below.
        distrDataModel = new DistrDataModel( sandbox);
        distrGrid = new DistrGrid( sandbox, actionDelegator, this, distrDataModel, rowModel, distrColumnModel);
        distrDataModel.grid = distrGrid;
        distrGrid.addDataListener( distrDataModel);
        distrGrid.setSelectionMode( 2);
        distrGrid.setEditDialogProvider( this);

        // Scroll events cross over: the assignment grid notifies distrDataModel and the
        // distribution grid notifies fieldDataModel. Each model reacts to events of kind 2 by
        // scrolling its own grid to e.yOffset. setScrollListener also relays the distribution
        // grid's column scrolling to distrDataModel as kind 1.
        assignmentGrid.addScrollListener( distrDataModel);
        distrGrid.addScrollListener( fieldDataModel);
        distrGrid.setScrollListener( distrDataModel);

        // watch split pane divider change
        addPropertyChangeListener( this); 

        // The field grid goes on the left of the divider and the distribution grid on the right.
        add( assignmentGrid, LEFT);
        add( distrGrid, RIGHT);
    }

    /**
     * Applies the preference's splitter metrics through the one-argument overload. doLayout and
     * the preference-change message call it with this view's property listener detached, so the
     * divider move it causes is not written back by updatePreference.
     */
    public void applySplitterMetrics()
    {
        applySplitterMetrics(preference.splitterMetrics);
    }

    // update the tracked properties in the in-memory preference,
    // also keep the custom view preference in sync with the current view
    private void updatePreference()
    {
        // Called only from propertyChange when the user moves this pane's divider.
        PreferenceItem item = getPreferenceItem();
        // In corporate preference mode, or on the user's own item, the current preference is
        // updated in place; otherwise (a shared item) the change goes to the linked custom view's
        // preference, which then replaces the field and the list is refreshed.
        if (Client.isCorporatePrefsMode() || item.isPersonal())
            preference.splitterMetrics = getSplitterMetrics();
        else // sync with linked custom view
        {
            // The cast requires the list's entry for the item to implement Provider. From here on,
            // every reader of preference, including RowModel and the column-model getters, sees
            // the custom view's object.
            preference = ((AssignmentDistrViewPreference.Provider)getPreferenceList().getPreferenceFor(item, true)).getPreference();
            preference.splitterMetrics = getSplitterMetrics();

            // Refreshes the list so it reflects the custom view preference just changed.
            getPreferenceList().refresh();
        }
    }

    /**
     * Applying the metrics is postponed until the pane has a positive width. For example, a first
     * layout at width 0 is skipped and a later one at width 800 applies them and sets isLaidOut.
     */
    @Override
    public void doLayout() {

        removePropertyChangeListener(this);// ignore updating preference when laying out
        if(!isLaidOut && getWidth()>0)
        {
            applySplitterMetrics();
            isLaidOut = true;
        }
        
        super.doLayout();
        addPropertyChangeListener(this);
    }

    /**
     * Registers for bus messages and gives focus to the field grid, so initGrids must already have
     * run.
     */
    @Override
    public void init() {
        sandbox.getMessageBus().addListener( this);

        getFocusComponent().requestFocus();
    }

    @Override
    public boolean isEnabled3() {
        return true;
    }

    @Override
    public void start() {
        sandbox.getMessageBus().removeListener( this);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void stop() {
    }

    @Override
    public void unload() {
    }

    /**
     * Create the specific column model for this kind of assignments
     */
    abstract public ActiveItemDistrGridColumnModel createDistrColumnModel();

    /**
     * Create the specific column model for this kind of assignments
     */
    abstract public ActiveItemFieldGridColumnModel createFieldColumnModel();

    /**
     * Iterate assignments for the specific view
     */
    abstract public ExtIterator iterateAssignments( Sandbox sandbox);

    /**
     * Create an empty assignment when user create a new assignment
     */
    abstract public FieldDataProvider createAssignment( Task task);

    /**
     * Iterate the distribution rows for the given assignment 
     */
    abstract public ExtIterator iterateRowsOf( FieldDataProvider assignment);

    @Override
    abstract public boolean handleDoubleClick( MouseEvent event);

    /**
     * Both data models wrap every display-list iteration in a CriteriaExtIterator with this
     * criteria, so rows failing it appear in neither grid.
     */
    abstract public Criteria getCriteria();

    /**
     * Reads through preference on each call, so replacing the preference in updatePreference
     * changes what the column models report.
     */
    @Override
    public FieldGridColumnModel getFieldGridColumnModel() {
        return preference.getFieldGridColumnModel();
    }

    @Override
    public DistrGridColumnModel getColumnModel() {
        return preference.getDistrColumns();
    }

    public FieldGrid getAssignmentGrid() {
        return assignmentGrid;
    }

    public FieldGrid getDistrGrid() {
        return distrGrid;
    }

    @Override
    public Component getFocusComponent() {
        return assignmentGrid.getFocusComponent();
    }
    
    /**
     * Code 100 re-lays out both grids except the one that sent the message. Codes 109 and 110
     * reload column models, selection mode and grid lines from the preference, rebuild the display
     * list and re-apply the splitter. The listed data codes rebuild the display list and keep the
     * distribution grid at the same time slot.
     */
    @Override
    public void onMessage( Object sender, int e) {
        switch( e) {
            case 100:
                // The sending grid is skipped because it has already refreshed its own layout.
                if( sender!=assignmentGrid) {
                    assignmentGrid.refreshLayout();
                }
                if( sender!=distrGrid) {
                    distrGrid.refreshLayout();
                }
                break;
                
            case 109:
            case 110:
                // Both column models are reloaded from preferenceItem before the grid flags are
                // read back from the preference.
                fieldColumnModel.updateModel(preferenceItem);
                distrColumnModel.updateModel(preferenceItem);
                assignmentGrid.setSelectionMode( preference.getFieldColumns().getSelectedIndex());
                assignmentGrid.setShowHorizontalGridLines( preference.fieldColumns.isShowHorizontalGridLines());
                assignmentGrid.setShowVerticalGridLines( preference.fieldColumns.isShowVerticalGridLines());

                distrGrid.setShowHorizontalGridLines( preference.distrColumns.isShowHorizontalGridLines());
                distrGrid.setShowVerticalGridLines( preference.distrColumns.isShowVerticalGridLines());

                // update the display list with the current sort and filter lists
                if( FieldDataModel.getDisplayList(fieldDataModel)!=null)
                {
                    // The preference item must implement both FieldSortListProvider and
                    // ViewPrefFilterListProvider, otherwise these casts throw ClassCastException.
                    PreferenceItem item = getPreferenceItem();
                    FieldSortObjectList sortlists[] = { ((FieldSortListProvider)item).getSortList()};
                    FilterList filterlists[] = { ((ViewPrefFilterListProvider)item).getFilterList()};
                    LinkedNodeList selected = new LinkedNodeList();
                    // The selected set holds the single field-data-provider id, built the same way
                    // as in the FieldDataModel constructor.
                    selected.add( new Integer( ((ViewPrefFilterListProvider)item).createFieldListProvider( sandbox).getFieldDataProviderId()));
                    FieldDataModel.getDisplayList(fieldDataModel).update( sortlists, filterlists, null, iterateAssignments( sandbox), selected);
                }
                // Both models are invalidated after the display list update, so their indexers
                // rebuild from the new sorting and filtering.
                fieldDataModel.invalidate();
                distrDataModel.invalidate();
                // The listener is detached so the divider move caused by re-applying the stored
                // metrics does not call updatePreference and write the same values back.
                removePropertyChangeListener(this);
                applySplitterMetrics();
                addPropertyChangeListener(this);
                repaint();
                break;

            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 107:
            case 113:
            case 158:
            case 218:{
                // keep the scroll position across the data refresh
                Slot slot = distrDataModel.getSlot(0, distrGrid.getSelectedColumn());
                if( FieldDataModel.getDisplayList(fieldDataModel)!=null)
                {
                    PreferenceItem item = getPreferenceItem();
                    FieldSortObjectList sortlists[] = { ((FieldSortListProvider)item).getSortList()};
                    FilterList filterlists[] = { ((ViewPrefFilterListProvider)item).getFilterList()};
                    LinkedNodeList selected = new LinkedNodeList();
                    selected.add( new Integer( ((ViewPrefFilterListProvider)item).createFieldListProvider( sandbox).getFieldDataProviderId()));
                    FieldDataModel.getDisplayList(fieldDataModel).update( sortlists, filterlists, null, iterateAssignments( sandbox), selected);
                }
                fieldDataModel.invalidate();
                distrDataModel.invalidate();
                // When there is no slot for the selected column, the grid is only repainted and
                // not scrolled.
                if (slot != null) {
                    distrGrid.getGridComponent().repaint(); // repaint the whole grid component
                    distrGrid.scrollToColumn( distrDataModel.findSlot(slot.getStart()));
                }
                repaint();
                break;
            }
        }
    }

    /**
     * Because doLayout and the splitter re-application detach this listener, only divider moves
     * made outside them reach updatePreference, and only those raised by this pane itself.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {

        if (isDividerChange(event) && event.getSource() == this) {
            updatePreference();
        }
    }

    /**
     * Cell render of the grid
     */
    class DistrGrid extends AssignmentDistrGrid
    {
        /**
         * Holds the graph renderers for graph and y-axis cells. It is cleared by
         * DistrDataModel.invalidate, and its invalid entries are dropped on width changes and on
         * column scrolling.
         */
        public GraphCellRendererCache rendererCache = null;
        
        public DistrGrid( Sandbox sandbox,
                                       ExtActionDelegator actionDelegator,
                                       Container view,
                                       FieldGridDistrDataModel dataModel,
                                       GridRowModel rowFrom,
                                       DistrGridColumnModel columnModel )
        {
            super( sandbox, actionDelegator, view, dataModel, rowFrom, columnModel);
            
            rendererCache = new GraphCellRendererCache(10);
        }

        /**
         * Keeps the single wrapper that was registered, so the next setScrollListener call can
         * unregister it before adding a new one.
         */
        private ScrollListener columnScrollRelay = null;

        /**
         * The listener hears this grid's column scrolling as an event of kind 1 (xOffset 1, the
         * first scrolled column in yOffset); it takes the place of the one set before.
         */
        public void setScrollListener( final ScrollListener listener) {
            if( columnScrollRelay!=null)
                removeHorizontalScrollListener( columnScrollRelay);
            columnScrollRelay = null;
            if( listener!=null) {
                // With distrDataModel as the listener, these kind-1 events make scrolled drop
                // invalid cached graphs and repaint the view.
                columnScrollRelay = new ScrollListener() {
                    @Override
                    public void scrolled( ScrollEvent e) {
                        listener.scrolled( new ScrollEvent( DistrGrid.this, 1, e.yOffset));
                    }
                };
                addHorizontalScrollListener( columnScrollRelay);
            }
        }
        
        /**
         * After the default setup, this may override the colors of a data cell from a
         * filtered-color entry. Highlighted and focused cells keep their selection colors, and
         * columns before the first scrollable column are never recolored.
         */
        @Override
        public void configureRendererWithValue( int row, int column, GridCellRendererInfo info, Object value) {
            super.configureRendererWithValue(row, column, info, value);

            // Look for foreground / background color display
            if(row>=0 && column>=0 && !info.isHighlighted() && !info.isFocused()) {
                // The indexer is positioned on the row, and the returned iterator gives both the
                // row's object and which of that object's entries the row shows.
                DistrViewRowIterator iter = (DistrViewRowIterator)distrDataModel.getIndexer().advanceTo( row);
                if( iter!=null) {
                    Object item = iter.getRowObject();
                    if( (column>=getFirstScrollableColumn())
                     && (iter.getEntryIndex()<preference.getViewOptions().countEntriesFor( item))) {
                        Object entryObj = preference.getViewOptions().getEntryFor( item, iter.getEntryIndex());
                        if( entryObj instanceof FilteredColorField) {
                            FilteredColorField filteredColor = (FilteredColorField)entryObj;
                            // only look up a color if there is a filter list
                            if( !filteredColor.getColorList().isEmpty()) {
                                FieldDataProvider provider = (FieldDataProvider)item;
                                
                                Field field = ((FilteredColorField)entryObj).getField();
                                // The distribution rows of the provider and the column's time slot
                                // are passed to findMatch. Foreground and background are set
                                // separately, so a match that sets only the background keeps the
                                // default foreground.
                                ExtIterator iterator = distrDataModel.getIterator( row, column, field, provider );
                                Slot slot = distrDataModel.getSlot(row, column);
                                FilteredColorItem colorItem = filteredColor.getColorList().findMatch( sandbox, provider, slot, iterator);
                                if( colorItem!=null) {
                                    if( colorItem.getForeground()!=null) {
                                        info.setForeground( colorItem.getForeground());
                                    }
                                    if( colorItem.getBackground()!=null) {
                                        info.setBackground( colorItem.getBackground());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // drop cached graphs that are no longer valid when the width changes
        @Override
        public void setBounds( int x, int y, int width, int height) {
            // A height-only change leaves the cache untouched, because only a width change
            // triggers the pruning.
            if (width != getWidth())
                rendererCache.removeInvalid();
            super.setBounds(x, y, width , height);
        }
        
        @Override
        public GridCellRenderer getCellRenderer(int row, int column, Object object) {
            // Graph and y-axis values share cached renderers chosen by row; every other value uses
            // the inherited renderer.
            if (object instanceof FieldYAxisData || object instanceof FieldGraphData)
                return rendererCache.getRenderer(this, distrDataModel, preference.viewOptions, row);
            else
                return super.getCellRenderer(row, column, object);
        }
    }
    /**
     * Returns null until initGrids assigns distrGrid. DistrDataModel's constructor invalidates
     * before that point, which is why its invalidate tests for null.
     */
    public static DistrGrid distrGridOf( AssignmentDistrView view)
    {
        return view.distrGrid;
    }

    /**
     * Field data model
     */
    public class FieldDataModel extends IndexerFieldGridDataModel implements GridDataListener, ScrollListener {

        /**
         * Built once in the constructor and afterwards changed in place by update and refresh.
         * DistrDataModel reads this same list, so both grids stay on one row set.
         */
        private GridDisplayList displayList;
        /**
         * Set by initGrids after construction and null until then. setProvider, scrolled and
         * sortByColumn's callers rely on it.
         */
        public Grid grid;

        public FieldDataModel( FieldSortListProvider sortListProvider, 
                               ViewPrefFilterListProvider filterListProvider, Sandbox sandbox) {
            super( sandbox, AssignmentDistrView.this);
            // GridDisplayList takes arrays of sort and filter lists, so the single list from each
            // provider is wrapped in a one-element array.
            FieldSortObjectList sortlists[] = { sortListProvider.getSortList()};
            FilterList filterlists[] = { filterListProvider.getFilterList()};
            LinkedNodeList selected = new LinkedNodeList();
            selected.add( new Integer( filterListProvider.createFieldListProvider( sandbox).getFieldDataProviderId()));
            this.displayList = new GridDisplayList( sortlists, filterlists, null, AssignmentDistrView.this.iterateAssignments( getSandbox()), sandbox, selected);
            // Runs after displayList is assigned, so this call does refresh the list, unlike the
            // call made during the superclass constructor.
            invalidate();
        }

        @Override
        public ExtIterator getRowIterator() {
            // Rows come from the unsorted list here and from the sorted list in
            // getBackingIterator. Both are filtered by getCriteria and expanded into entry rows by
            // DistrViewRowIterator, with true on the field side where the distribution model
            // passes false.
            return new DistrViewRowIterator( new CriteriaExtIterator( displayList.iterateUnsorted(), AssignmentDistrView.this.getCriteria()), 
                                             preference.viewOptions, true);
        }

        @Override
        public ExtIterator getBackingIterator() {
            return new DistrViewRowIterator( new CriteriaExtIterator( displayList.iterateSorted(), AssignmentDistrView.this.getCriteria()),
                                             preference.viewOptions, true);
        }

        @Override
        public void invalidate() {
            CursorMgr.pushWaitCursor();
            try {
                // displayList is still null when the superclass constructor calls invalidate, so
                // the display refresh is skipped then.
                if( displayList!=null) {
                    // The wait cursor is pushed on every call and popped in finally every time.
                    displayList.refresh( false, false);
                }
                // The indexer is rebuilt by super.invalidate only after the display list has been
                // refreshed, so it reads the current rows.
                super.invalidate();
            } finally {
                CursorMgr.popCursor();
            }
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Editing is refused in byAssignment mode, for header positions, when no task has
            // itemId, and when the current item is null or not work-schedulable. Otherwise only a
            // row whose entry index is 0 can be edited; a row showing entry 1 of an assignment
            // returns false.
            if( row>=0 && column>=0 && !byAssignment) {
                Task task = getSandbox().getTaskById( itemId);
                if( task==null) {
                    return false;
                }
                Task lWorkSchedulableItem = (Task)sandbox.getCurrent(2);
                if (lWorkSchedulableItem == null || !lWorkSchedulableItem.isWorkSchedulable())					
                    return false;

                DistrViewRowIterator iter = (DistrViewRowIterator)getIndexer().advanceTo(row);
                if(iter.getEntryIndex()==0)
                    return super.isCellEditable( row, column);
            }
            return false;
        }

        @Override
        public FieldDataProvider getProvider(int row, int column, boolean canCreate) {
            // In byAssignment mode the row's item is returned as is. Otherwise a current task is
            // required, and an empty row with canCreate set gets a new assignment from
            // createAssignment, followed by invalidate so the rows include it.
            FieldDataProvider provider = null;
            if( byAssignment) {
                provider = (FieldDataProvider)getIndexer().getItem( row);
            } else {
                Task item = (Task)sandbox.getCurrent( 2);
                if( item!=null) {
                    provider = (FieldDataProvider)getIndexer().getItem( row);
                    if( provider==null && canCreate) {
                        provider = createAssignment( item);
                        invalidate();
                    }
                }
            }
            return provider;
        }

        @Override
        public void setProvider( int row, int column, FieldDataProvider dataProvider) {
            ((Assignment)dataProvider).getTask().removeAssignment( (Assignment)dataProvider);
            invalidate();
            grid.setSelectedRange( row, -1, -1, -1);
        }

        @Override
        public void onCellPut( int row, int column, FieldDataProvider dataProvider, Field field, boolean created) {
            // Only the first write that created the assignment matters here; later writes and
            // assignments without a resource are left unchanged.
            if( created) {
                Assignment assignment = (Assignment)dataProvider;
                if( assignment.getResource()!=null) {
                    // The first write on a newly created, resourced assignment resets its distribution so it is
                    // recomputed from the new field values.
                    assignment.resetDistribution();
                }
            }
        }

        @Override
        public ExtIterator getIterator(int row, int column, Field field, FieldDataProvider provider) {
            // The distribution rows of the provider come from the subclass's iterateRowsOf.
            return iterateRowsOf( provider);
        }

        @Override
        public void scrolled( ScrollEvent e) {
            // Only events of kind 2 are followed. The kind-1 column events from the distribution
            // grid are ignored here.
            if( e.xOffset==2) {
                grid.scrollToOffset( e.yOffset);
            }
        }

        @Override
        public void onDataChanged(GridDataEvent e) {
            // Rebuilds the rows, clears the source grid's selection, refreshes the task with
            // itemId and broadcasts code 101. Since this view handles 101 by updating the display
            // list and invalidating both models, an edit causes a second rebuild through the bus.
            invalidate();
            if (e.getSource() instanceof Grid) {
                ((Grid)e.getSource()).setSelectedRange( -1, -1, -1, -1);
            }
            Task t = getSandbox().getTaskById( itemId);
            t.refresh();
            getSandbox().getMessageBus().sendMessage( e.getSource(), 101);
        }

        @Override
        public void sortByColumn( int index) {
            // Sorting changes only the preference item's sort list and broadcasts 109, and
            // onMessage then updates the display list. Nothing happens when the column has no
            // field or the preference item has no sort list.
            Field field = getColumnModel().getField( index);
            if( field!=null && preferenceItem instanceof FieldSortListProvider) {
                ((FieldSortListProvider)preferenceItem).getSortList().setSort( field, true, false, sandbox);
                getSandbox().getMessageBus().sendMessage( (Object) null, 109);
            }
        }
        
        @Override
        public void addSortColumn( int index) {
            Field field = getColumnModel().getField( index);
            if( field!=null && preferenceItem instanceof FieldSortListProvider) {
                ((FieldSortListProvider)preferenceItem).getSortList().addSort( field, true, false, sandbox);
                getSandbox().getMessageBus().sendMessage( (Object) null, 109);
            }
        }
        
        @Override
        public void changeSortDirection( int index) {
            Field field = getColumnModel().getField( index);
            if( field!=null && preferenceItem instanceof FieldSortListProvider) {
                ((FieldSortListProvider)preferenceItem).getSortList().toggleSort( field, sandbox);
                getSandbox().getMessageBus().sendMessage( (Object) null, 109);
            }
        }
        
        @Override
        public void removeSortColumn( int index) {
            Field field = getColumnModel().getField( index);
            if( field!=null && preferenceItem instanceof FieldSortListProvider) {
                ((FieldSortListProvider)preferenceItem).getSortList().removeField( field);
                getSandbox().getMessageBus().sendMessage( (Object) null, 109);
            }
        }
        
        @Override
        public boolean isSortable() {
            return true;
        }
        
        /**
         * Lets code outside this model reach the display list, which the onMessage handlers check
         * for null before updating it.
         */
        static public GridDisplayList getDisplayList( FieldDataModel model)
        {
            return model.displayList;
        }
    }

    /**
     * Distribution data model
     */
    public class DistrDataModel extends IndexerFieldGridDistrDataModel implements DateRangeProvider, GridDataListener, ScrollListener {

        /**
         * Set by initGrids. dateRange caches the overall range from getSlot until invalidate
         * clears it.
         */
        public Grid grid;
        public Slot dateRange;

        public DistrDataModel( Sandbox sandbox) {
            super( sandbox);
            // Sets 40 as the default width.
            setDefaultWidth( 40);
            invalidate();
        }

        @Override
        public ExtIterator getRowIterator() {
            return new DistrViewRowIterator( new CriteriaExtIterator( fieldDataModel.displayList.iterateUnsorted(), AssignmentDistrView.this.getCriteria()), 
                                             preference.viewOptions, false);
        }

        @Override
        public ExtIterator getBackingIterator() {
            return new DistrViewRowIterator( new CriteriaExtIterator( fieldDataModel.displayList.iterateSorted(), AssignmentDistrView.this.getCriteria()),
                    preference.viewOptions, false);
        }

        @Override
        public void invalidate() {
            // distrGrid is still null when the constructor calls invalidate, so the renderer cache
            // is cleared only once the grid exists.
            if( distrGridOf(AssignmentDistrView.this)!=null)
                distrGridOf(AssignmentDistrView.this).rendererCache.clear();    // cached graphs are rebuilt as needed
            super.invalidate();
            // Reconfigures from the current preference's view options with no work-schedule
            // provider, then drops the cached date range so the next getSlot recomputes it.
            configure( this, preference.getViewOptions(), preference.getViewOptions(), (WorkScheduleProvider) null);
            dateRange = null;
        }

        @Override
        public Field getField( int row, int column, FieldDataProvider dataProvider) {
            if( row>=0 && column>=0) {
                DistrViewRowIterator iter = (DistrViewRowIterator)getIndexer().advanceTo(row);
                if( iter!=null) {
                    // Each cell's field comes from the row iterator positioned on that row; header
                    // positions and rows the indexer cannot reach get null.
                    return iter.createCellField( getSandbox(), grid, column);
                }
            }
            return null;
        }

        // two leading columns: category and field
        @Override
        public int getNumColumns() {
            // Adds the category and field columns to the slot columns, so 30 time slots give 32
            // grid columns.
            return super.getNumColumns()+2;
        }

        /**
         * The distribution grid has two leading columns (category and field), so grid column 2 is
         * the first time slot; getSlot shifts left by 2 and findSlot shifts right by 2, and the
         * two must stay inverse.
         */
        @Override
        public Slot getSlot(int row, int column) {
            return super.getSlot(row, column-2);
        }

        @Override
        public int findSlot(long time) {
            return super.findSlot(time)+2;
        }

        @Override
        public Object getColumnHeaderValue(int column) {
            // Columns 0 and 1 take their headers from the resource bundle, and every later column
            // shows the header of the slot two to its left.
            if( column==0) {
                return resourceBundle.getString( "Category");
            } else if( column==1) {
                return resourceBundle.getString( "FieldCol");
            } else {
                return super.getColumnHeaderValue(column-2);
            }
        }

        @Override
        public Slot getSlot() {
            // dateRange is computed lazily and cached until invalidate resets it to null, so any
            // change to assignments or scale must go through invalidate to be seen here.
            if( dateRange==null) {
                // Covers each assignment's scheduled start and finish, plus every slot among
                // indexes 0 to 13 whose start is non-negative. For example, starts 1000 and 2000,
                // finishes 5000 and 3000, and one slot running from 500 to 6000 give 500 to 6000.
                if( byAssignment) {
                    long s = Long.MAX_VALUE;	// start at infinity
                    long f = Long.MIN_VALUE;	// finish at the beginning of the time
                    ExtIterator iter = iterateAssignments( sandbox);
                    iter.reset();
                    while( iter.hasNext()) {
                        LaborAssignment assignment = (LaborAssignment)iter.next();
                        s = Math.min( s, assignment.getScheduledStart());
                        f = Math.max( f, assignment.getScheduledFinish());
                        for( int i=0;i<14;++i) {
                            long l = assignment.getSlotStart(i);
                            if( l>=0) {
                                s = Math.min( s, l);
                                f = Math.max( f, assignment.getSlotEnd(i));
                            }
                        }
                    }
                    // With no assignments, s stays at Long.MAX_VALUE and f at Long.MIN_VALUE, so
                    // this test fails and the current-time fallback below is used.
                    if( s<=f) {
                        // cap at the latest supported date
                        dateRange = new Slot( s, Math.min( f, 4102488000000L));
                    }
                } else {
                    // setup the data range
                    Task task = (Task)sandbox.getCurrent( 2);
                    // Starts from the task's effective start and finish, then widens the range for
                    // each index 0 to 13 whose minimum field value is non-negative, using that
                    // value and the baseline finish for the same index.
                    if( task!=null) {
                        long s = task.getEffectiveStart( true);
                        long f = task.getEffectiveFinish( true);
                        long l;
                        for( int i=0;i<14;++i) {
                            l = task.getMinFieldValue(i);
                            if( l>=0) {
                                s = Math.min( s, l);
                                f = Math.max( f, task.getBaselineFinish(i));
                            }
                        }
                        dateRange = new Slot( s, Math.min( f, 4102488000000L));
                    }
                }
                // With no task or no assignments, the range is the zero-length slot at the
                // sandbox's current time.
                if( dateRange==null) {
                    long time = getSandbox().getCurrentTime();
                    dateRange = new Slot( time, time);
                }
                // Only the start is floored to the time scale in the sandbox time zone, so the
                // first slot column begins on a scale boundary; the finish is left as computed.
                dateRange.setStart( preference.getTimeScale().floorTime( getSandbox().getTimeZone(), dateRange.getStart()));
            }

            return dateRange;
        }

        @Override
        public boolean isFormatEditable(FieldData dataObject, FieldFormat format) {
            // A value can be edited through its format only when the data itself is editable and
            // the view options hide zeroes.
            return dataObject.isEditable() && preference.getViewOptions().isHideZeroes();
        }

        @Override
        public ExtIterator getIterator(int row, int column, Field field, FieldDataProvider provider) {
            return iterateRowsOf( provider);
        }

        @Override
        public void scrolled( ScrollEvent e) {
            // Kind 2 scrolls this grid to e.yOffset. Kind 1 comes from the grid's own
            // column-scroll relay; after it, the whole view is repainted only when removeInvalid
            // reports that something was removed.
            if( e.xOffset==2) {
                grid.scrollToOffset( e.yOffset);
            } else if( e.xOffset==1) {
                if( distrGridOf(AssignmentDistrView.this).rendererCache.removeInvalid())
                    AssignmentDistrView.this.repaint();
            }
        }

        // Explicitly refresh the complete set of graphs when committing changes
        @Override
        public void endPaste() {
            // Relies on super.endPaste having ended the pasting state; otherwise the synthetic
            // event below would be deferred like the others.
            super.endPaste();
            onDataChanged(new GridDataEvent( this, -1, -1));
        }

        @Override
        public void onDataChanged(GridDataEvent e) {

            // extend a collapsed parent task
            FieldDataProvider provider = getProviderAt( e.row, 0, false);
            if (provider instanceof Assignment) {
                Assignment lAssignment = (Assignment)provider;
                Task task = lAssignment.getTask();
                if (task.isCollapsedParent()) {
                    ExtUndoManager undoManager = sandbox.getUndoManager();
                    // startUndo and endUndo are paired only when the extended undo actually
                    // started, while endExtendUndo runs in every case.
                    boolean extendStarted = undoManager.startExtendUndo();
                    if (extendStarted)
                       undoManager.startUndo("Extend_in_Asgn_dataChanged");
                    task.releaseAssignment(lAssignment);
                    if (extendStarted)
                        undoManager.endUndo();
                    undoManager.endExtendUndo();
                }
            }

            // While a paste is in progress, each cell change skips the refresh, which is then done
            // once from endPaste.
            if (!isPasting()) {
                invalidate();
                if (e.getSource() instanceof Grid) {
                    ((Grid)e.getSource()).setSelectedRange(-1, -1, -1, -1);
                }
                Task t = getSandbox().getTaskById(itemId);
                t.refresh();
                getSandbox().getMessageBus().sendMessage(e.getSource(), 101);
            }
            // else don't refresh anything until endPaste is called
        }

        @Override
        public boolean undo() {
            // Rows are rebuilt only when the undo actually happened, and the result is passed
            // through to the caller; redo follows the same rule.
            if( super.undo()) {
                invalidate();
                return true;
            } else {
                return false;
            }
        }
        
        @Override
        public boolean redo() {
            if( super.redo()) {
                invalidate();
                return true;
            } else {
                return false;
            }
        }

    }
    /**
     * Row model
     */
    class RowModel extends DistrGridRowModel {

        public RowModel( Grid grid) {
            // Shares the view's sandbox and distrMode. Every getter below reads preference on each
            // call, so a replaced preference takes effect at once.
            super( AssignmentDistrView.this.sandbox, grid, AssignmentDistrView.this.distrMode);
        }

        @Override
        public DefaultFieldGridColumnModel getColumnModel() {
            return preference.fieldColumns;
        }

        @Override
        public DistrViewOptions getViewOptions() {
            return preference.getViewOptions();
        }

        @Override
        public IteratorIndexer getIndexer() {
            // Rows follow the distribution model's indexer, which has one row per entry of each
            // assignment.
            return distrDataModel.getIndexer();
        }

        @Override
        public void updateRow(int row) {
            // The selected row is kept in the preference, so writeExternal saves it and
            // getRowOffset returns it after reload.
            preference.selectedRow = row;
        }

        @Override
        public int getRowOffset() {
            return preference.selectedRow;
        }

    }

    /**
     * AssignmentDistrView's data
     */
    static public class AssignmentDistrViewPreference implements Externalizable, TimeScaleOwner, DefaultFieldGridColumnModelProvider, DistrViewEditPanel.Options, ItemReferencer {
        /**
         * Fixed so serialized preferences still match this class; the format is versioned
         * separately through the integer written first by writeExternal.
         */
        public static final long serialVersionUID = 7064387692719284807L;

        /**
         * Null after the no-argument constructor until setFieldColumns or readExternal sets it.
         * The copy constructor, getFieldColumns callers, isValidFor and referencesItem all need it
         * to be set.
         */
        public DefaultFieldGridColumnModel fieldColumns = null;
        public DistrViewOptions viewOptions = null;
        public FieldGridDistrColumnModel distrColumns = null;
        public SplitterMetrics splitterMetrics;
        public boolean distrVisible = false;
        /**
         * -1 means no row is selected. Streams older than version 3 leave it at the constructor's
         * value.
         */
        public int selectedRow = -1;	// use this to track the currently selected row

        public AssignmentDistrViewPreference() {
            fieldColumns = null;
            viewOptions = new DistrViewOptions();
            distrColumns = new FieldGridDistrColumnModel();
            splitterMetrics = new SplitterMetrics(-1, 0);
        }

        /**
         * Each column model and the view options are copied with clone, and the splitter metrics
         * with their copy constructor, so later changes to the copy do not reach the original's
         * objects.
         */
        public AssignmentDistrViewPreference( AssignmentDistrViewPreference o) {
            fieldColumns = (DefaultFieldGridColumnModel)o.fieldColumns.clone();
            distrColumns = (FieldGridDistrColumnModel) o.distrColumns.clone();
            viewOptions = (DistrViewOptions)o.viewOptions.clone();
            splitterMetrics = new SplitterMetrics(o.splitterMetrics);
            distrVisible = o.distrVisible;
            selectedRow = o.selectedRow;
        }

        /**
         * Replaces the field columns with a new model over the given columns and adds the group-by
         * field to the view options.
         */
        public void setFieldColumns( DefaultFieldListProvider lprovider, int columns[], Field groupByField) {
            this.fieldColumns = new DefaultFieldGridColumnModel( lprovider, columns);
            this.viewOptions.addItem( groupByField);
        }

        @Override
        public Object clone() {
            return new AssignmentDistrViewPreference( this);
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // Writes format version 3 and then the fields in a fixed order that readExternal must
            // read back the same way.
            out.writeInt(3);
            out.writeObject(fieldColumns);
            out.writeObject(distrColumns);
            out.writeObject(viewOptions);
            out.writeObject(splitterMetrics);
            out.writeBoolean(distrVisible);
            out.writeInt(selectedRow);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // Reads the fields by version. Version 0 stored the splitter as a single int, turned
            // here into SplitterMetrics with a second value of 0. Versions below 2 get
            // distrVisible true, and versions below 3 keep the current selectedRow. For example, a
            // version 1 stream reads the splitter object, sets distrVisible to true and leaves
            // selectedRow unchanged.
            int version = in.readInt();

            fieldColumns = (DefaultFieldGridColumnModel)in.readObject();
            distrColumns = (FieldGridDistrColumnModel) in.readObject();
            viewOptions = (DistrViewOptions)in.readObject();
            if(version >=1)
                splitterMetrics = (SplitterMetrics)in.readObject();
            else
                splitterMetrics = new SplitterMetrics(in.readInt(), 0);

            if (version >= 2) {
                distrVisible = in.readBoolean();
            } else {
                distrVisible = true;	// default for old version
            }
            if (version >= 3) {
                selectedRow = in.readInt();
            }

        }

        @Override
        public FieldGridColumnModel getFieldGridColumnModel() {
            return fieldColumns;
        }

        public DefaultFieldGridColumnModel getFieldColumns() {
            return fieldColumns;
        }

        public FieldGridDistrColumnModel getDistrColumns() {
            return distrColumns;
        }

        @Override
        public FieldGridDistrColumnModel getColumnModel() {
            return distrColumns;
        }

        @Override
        public DistrViewOptions getViewOptions() {
            return viewOptions;
        }

        // TimeScaleOwner
        @Override
        public TimeScale getTimeScale() {
            // The time scale is stored in the view options, so getTimeScale and setTimeScale read
            // and write viewOptions.
            return viewOptions.getTimeScale();
        }

        @Override
        public void setTimeScale(TimeScale scale) {
            viewOptions.setScale( scale);
        }

        public boolean isValidFor(Sandbox sandbox) {
            // The checks short-circuit: the view options are not adapted to the sandbox when the
            // field columns are already invalid.
            if( !fieldColumns.isValidFor( sandbox)) {
                return false;
            }
            if( !viewOptions.adaptToSandbox( sandbox)) {
                return false;
            }
            return true;
        }

        @Override
        public boolean referencesItem(Object item) {
            // True when either the field columns or the view options refer to the item.
            return fieldColumns.referencesItem(item) || viewOptions.referencesItem( item);
        }
        /**
         * updatePreference casts the preference list's entry for a shared item to this interface
         * to reach the linked custom view's preference.
         */
        public static interface Provider {
            public AssignmentDistrViewPreference getPreference();
        }

    }
    /**
     * Returns the public field, which stays null until the owner assigns it.
     */
    @Override
    public PreferenceItem getPreferenceItem() { return preferenceItem; }
    /**
     * updatePreference uses this list to find the linked custom view for a shared item and to
     * refresh the list after a change.
     */
    @Override
    public abstract ActiveItemPreferenceList getPreferenceList();
}
