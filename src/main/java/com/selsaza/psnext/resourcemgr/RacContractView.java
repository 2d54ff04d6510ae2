/*
 * Shows a spreadsheet of resource requests and their commitments on the left and a distribution
 * grid on the right, inside a split pane, with a toolbar above them. initData creates the shared
 * RowModel, RequestData and RCOutliner before super.initData runs, then builds the distribution
 * grid and model and cross-wires their scroll and selection listeners. initLayout adds distrGrid
 * to the split pane, so it must run after initData. Both grids share one row model, so a row index
 * means the same row object in each, and divider moves are saved into the active ViewPreference
 * and echoed to aligned panes through a "co-split" property event. ViewPreference holds the
 * externalized settings, ViewPreferenceList the saved set of them, and ViewPreferencePlugin the
 * options tabs, which edit a clone and copy it back on reset.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.ActiveItemDistrGridColumnModel;
import com.selsaza.psnext.framework.ActiveItemGridColumnModel;
import com.selsaza.psnext.framework.Coscrollable;
import com.selsaza.psnext.framework.DateRangeDataModel;
import com.selsaza.psnext.framework.FieldSortObject;
import com.selsaza.psnext.framework.FieldSortObjectList;
import com.selsaza.psnext.framework.FilteredColorItem;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.OrganizedPODefinitionView;
import com.selsaza.psnext.framework.OrganizedPOGrid;
import com.selsaza.psnext.framework.OrganizedPOGridDataModel;
import com.selsaza.psnext.framework.OrganizedPOViewPreferenceItem;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.graph.FieldDrawerList;
import com.selsaza.psnext.graph.FieldGraphData;
import com.selsaza.psnext.graph.FieldYAxisData;
import com.selsaza.psnext.graph.GraphCellRendererCache;
import com.selsaza.psnext.projectplanner.ActiveFilterDialog;
import com.selsaza.psnext.projectplanner.DistrGridRowModel;
import com.selsaza.psnext.projectplanner.DistrViewEditPanel;
import com.selsaza.psnext.projectplanner.DistrViewOptions;
import com.selsaza.psnext.projectplanner.DistrViewRowIterator;
import com.selsaza.psnext.projectplanner.FilteredColorField;
import com.selsaza.psnext.projectplanner.ResourceCommitmentViewPrefFilterListProvider;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.projectplanner.ResourceRequestViewPrefFilterListProvider;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultFieldSortListProvider;
import com.selsaza.psnext.spreadsheet.DistrGridColumnModelProvider;
import com.selsaza.psnext.spreadsheet.FieldColumn;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelProvider;
import com.selsaza.psnext.spreadsheet.FieldGridDistrColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDistrDataModel;
import com.selsaza.psnext.spreadsheet.FieldSortListProvider;
import com.selsaza.psnext.spreadsheet.FiltersAndSortingOptionsPanel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDisplayList;
import com.selsaza.psnext.spreadsheet.GridLockListener;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.GridScrollState;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.MultiFieldColumn;
import com.selsaza.psnext.spreadsheet.ScrollListener;
import com.selsaza.psnext.spreadsheet.MutableShowGridLinesProvider;
import com.selsaza.psnext.spreadsheet.ShowGridLinesProvider;
import com.selsaza.psnext.util.ActivePreferenceItemGetter;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.EditPanel;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJSplitPane;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FDPScrollListener;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Outliner;
import com.selsaza.psnext.util.PageSetupChooserPanel;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.SerializableMatcher;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.ToolBarEditPanel;
import com.selsaza.psnext.util.ToolBarPreference;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RacContractView extends OrganizedPODefinitionView
        implements FieldGridColumnModelProvider, Coscrollable, PropertyChangeListener, Cloner,
        FieldGrid.EditDialogProvider, GridSelectionListener, FDPScrollListener,
        ContractToolBar.ContractToolBarListener
{
    /**
     * Shared by the view and every nested class for labels, tab titles and help text, and loaded
     * once when the class is initialized, so static initializers such as
     * ViewPreferenceList.resourceContractName can read from it.
     */
    public static ResourceBundle bundle = ExtResourceBundle.loadBundle("resourcemgr.RacContractView");

    /**
     * Set by CoSplitPane.doLayout after the first layout with a positive width, so the saved
     * splitter position is restored at most once per view instance; later layouts keep whatever
     * position the user has dragged to.
     */
    private boolean layoutDone = false;

    /**
     * Holds the main grid on the left and distrGrid on the right. This view listens to it for
     * divider changes, and coscrolling peers attach to it through addPropertyChangeListener2 to
     * receive co-split events.
     */
    public CoSplitPane splitPane;

    /**
     * Created in initData, not in the constructor, so it is null until initData has run;
     * initLayout, addNotify, setColumnModel and the message handlers all dereference it.
     */
    public DistrGrid distrGrid;
    /**
     * Model behind distrGrid. It is also the scroll listener this view hands to coscrolling peers
     * and the holder of the day-scale state that syncTo switches.
     */
    public ContractDistrGridDataModel distrDataModel;

    /**
     * Default column model of the distribution grid, built from the preference manager in
     * initData; setColumnModel falls back to it when given null, and getColumnModel always returns
     * it.
     */
    private ActiveItemGridColumnModel distrColumnModel;
    /**
     * Column model last passed to setColumnModel, or null. onMessage compares distrGrid's
     * installed model with it to decide whether to reinstall it after the preference has been
     * reapplied.
     */
    private GridColumnModel columnModel;

    /**
     * Model that creates the rows in distr grid.
     */
    private RowModel rowModel;

    /**
     * Outliner that expands out requests.
     */
    private Outliner outliner;

    /**
     * Replaced by a new ContractToolBar on messages 39 and 109, so no code should keep a reference
     * to an older instance; onSelectionChanged casts whatever is current.
     */
    private ExtJToolBar toolBar;

    /**
     * Per-view outline state; RCOutliner reads and writes its expandedRequests set, so expansion
     * is not shared between two views.
     */
    private RequestData requestData;

    /**
     * Hidden zero-size window that hosts the print copy of this view; createIterators disposes and
     * replaces it on every call, and dispose releases the last one.
     */
    public JDialog dialog2;

    /**
     * Temporary view created by createIterators whose grids own the returned print iterators. Its
     * listeners are unregistered before it is replaced and when this view is disposed, so it stops
     * reacting to broadcasts.
     */
    private RacContractView printView;

    /**
     * Default constructor.
     */
    public RacContractView(ResourceMgr rm)
    {
        super(rm);
        setName(getBaseName());
    }

    @Override
    public long getViewId()
    {
        return 1L;
    }

    @Override
    public OrganizedPOGridDataModel createDataModel()
    {
        return new ContractGridDataModel(this);
    }

    public ContractGridDataModel getContractDataModel()
    {
        // The cast holds because createDataModel builds a ContractGridDataModel for this view.
        return (ContractGridDataModel) getDataModel();
    }

    @Override
    public OrganizedPOGrid createGrid(OrganizedPOGridDataModel model)
    {
        // Passes the outliner field as it is at call time. initData assigns the RCOutliner before
        // super.initData runs, so a grid created from there receives it; a grid created earlier
        // would receive null.
        return new ContractGrid(this, (ContractGridDataModel) model, outliner);
    }

    @Override
    public void initActions()
    {
        // Registers no actions itself; it only broadcasts message 41 on the sandbox broadcaster
        // with this view as the source.
        Util.getSandbox().getBroadcaster().broadcast(this, 41);
    }

    @Override
    public int getViewFlags()
    {
        return 0;
    }

    @Override
    public String getHelpKey()
    {
        // Looked up in the bundle under a fixed key, unlike getDialogTitle, which returns its key
        // literally.
        return bundle.getString("Log_Capture_Selected_Requests"); //$NON-NLS-1$
    }

    @Override
    public String getLabelFor(int count)
    {
        // The count fills placeholder {0} of the bundle pattern; for example count 3 replaces {0}
        // with 3 in the localized text.
        return MessageFormat.format(bundle.getString("_0_Requests_logged_"), new Integer(count)); //$NON-NLS-1$
    }

    @Override
    public String getSuccessMessage()
    {
        return bundle.getString("_1_Request_logged_"); //$NON-NLS-1$
    }


    @Override
    public String getDialogTitle()
    {
        // Returned as a literal dialog key and not resolved through the bundle.
        return "dlgRequestsLogged";
    }

    @Override
    public int getCurrentVersion()
    {
        return -1;
    }

    @Override
    public void saveItem(OrganizedPO item) throws Throwable
    {
        // Clears the item's internal lock to 0 before saving, so the saved request carries lock 0.
        item.setInternalLock(0L);

        // Throws an exception on failure.
        ResourceProcessor.saveResourceRequestWithRetry((ResourceRequest) item, true);
        // Runs only after a successful save; if saveResourceRequestWithRetry throws, the request
        // cache is kept and the exception propagates to the caller.
        Util.getSandbox().getResourceRequestHash().clear();
    }

    public static String getBaseName()
    {
        return null;
    }

    public Outliner getOutliner()
    {
        return outliner;
    }

    @Override
    public Object clone()
    {
        // Builds a new view on the same manager and copies no fields, so grids, models and split
        // state of this view are not carried over to the clone.
        return new RacContractView((ResourceMgr) getMgr());
    }

    @Override
    public void initLayout()
    {
        // Requires initData to have run, because distrGrid is added to the split pane below and
        // getPreferenceItem must already return a ViewPreference for the toolbar.
        this.setBorder(null);
        setLayout(new BorderLayout());

        getGrid().setBorder(BorderFactory.createEtchedBorder());
        splitPane = new CoSplitPane();
        splitPane.setBorder(null);
        add(splitPane, BorderLayout.CENTER);
        // The view listens to its own split pane; propertyChange turns divider moves into saved
        // metrics and co-split events for peers.
        splitPane.addPropertyChangeListener(this);

        // The toolbar reads its button set from the active ViewPreference and reports back to this
        // view through the ContractToolBarListener interface.
        toolBar = new ContractToolBar(((ViewPreference) getPreferenceItem()).getToolBarPreference(),
                this);
        this.add(toolBar, BorderLayout.NORTH);

        // Attach the main grid and the distribution grid.
        splitPane.add(getGrid(), "left");
        // The string constraints place the contract grid left and the distribution grid right, so
        // the divider location measured in updateSplitState is the width given to the left grid.
        splitPane.add(distrGrid, "right");
    }

    @Override
    public void registerListeners()
    {
        // the contract grid's own row, column and selection messages go on the client's bus (before
        // super's applyColumnModel posts the first rebuild of the rows there)
        Util.getClient().getMessageBus().addListener(getDataModel());
        super.registerListeners();

        // The distribution model listens both to sandbox broadcasts and to its own grid's data
        // events; unregisterListeners removes these together with the lock listener that initData
        // adds.
        Util.getSandbox().getBroadcaster().addListener(getDistrDataModel());
        getDistrGrid().addGridDataListener((GridDataListener) getDistrDataModel());
    }


    @Override
    public void unregisterListeners()
    {
        // Tears down in reverse order of registration: super first, then the distribution grid's
        // listeners, then the broadcaster and client message-bus entries. createIterators and
        // dispose call this on the print copy to detach its models.
        super.unregisterListeners();

        getDistrGrid().removeGridDataListener((GridDataListener) getDistrDataModel());
        getDistrGrid().removeGridLockListener((GridLockListener) getDistrDataModel());
        Util.getSandbox().getBroadcaster().removeListener(getDistrDataModel());
        Util.getClient().getMessageBus().removeListener(getDataModel());
    }

    @Override
    public boolean commitChanges()
    {
        // Stops at the first failure: if super reports false, the distribution grid's pending cell
        // edit is neither committed nor saved.
        if (!super.commitChanges())
        {
            return false;
        }
        // The distr cell edit is committed before saveIfModified, so a value still being typed
        // into the distribution grid is part of the save.
        getDistrGrid().commitEdit();
        return saveIfModified();
    }

    public ContractDistrGridDataModel getDistrDataModel()
    {
        return distrDataModel;
    }

    public ContractDistrGrid getDistrGrid()
    {
        return distrGrid;
    }

    @Override
    public void initData()
    {
        // The row model is created with a null grid because the main grid does not exist until
        // super.initData; it is bound with setGrid once the grid is available.
        rowModel = new RowModel(null);
        requestData = new RequestData();
        outliner = new RCOutliner();

        super.initData();

        // Both grids share this row model, so a row index refers to the same request or commitment
        // in each; onSelectionChanged relies on that when it centers one grid on the other's row.
        getGrid().setRowModel(rowModel);
        getGrid().setSelectionMode(1, true, true);

        ((ContractGridDataModel) getDataModel())
                .setViewOptions(((RacContractView.ViewPreference) getPreferenceItem()).distrOptions);

        // Binding the grid only now completes the row model started with null above.
        rowModel.setGrid(getGrid());

        // Double-clicks on the main grid go to handleDoubleClick, which opens the options at tab
        // index 0; the distribution grid gets its own provider below that opens tab index 1.
        getGrid().setEditDialogProvider((FieldGrid.EditDialogProvider) this);

        // init the distr column model.
        distrColumnModel = new ActiveItemDistrGridColumnModel(super.preferenceManager);

        // The distribution model is built before its grid and given the grid with setGrid
        // afterwards, because each needs a reference to the other.
        distrDataModel = new ContractDistrGridDataModel(this);

        // The distribution grid takes the same rowModel and this view as its container;
        // DistrGrid.getCellRenderer casts that container back to RacContractView.
        distrGrid = new DistrGrid(getMgr(), this, distrDataModel, rowModel, distrColumnModel);
        distrDataModel.setGrid(distrGrid);
        distrGrid.addGridDataListener((GridDataListener) distrDataModel);
        distrGrid.addGridLockListener((GridLockListener) distrDataModel);
        distrGrid.setSelectionMode(0, true, true);
        // This view hears selection changes from both grids; onSelectionChanged compares the event
        // source to decide which grid to scroll.
        distrGrid.addGridSelectionListener((GridSelectionListener) this);
        getGrid().addGridSelectionListener((GridSelectionListener) this);
        distrGrid.setEditDialogProvider(new DistrEditDialogProvider());
        // Starts in the non-day scale with no full refresh; syncTo also writes that choice into
        // the preference's distr column model.
        syncTo(false, null);

        // Vertical scrolling is cross-wired: the main grid's vertical scroll drives the
        // distribution model and the distribution grid's vertical scroll drives the contract
        // model, while the distribution grid's horizontal scroll goes to its own model only.
        getGrid().addVerticalScrollListener((ScrollListener) distrDataModel);
        distrGrid.addVerticalScrollListener((ScrollListener) (ContractGridDataModel) getDataModel());
        distrGrid.addHorizontalScrollListener((ScrollListener) distrDataModel);

    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        // A zero minimum size lets the split pane move the divider all the way to the right edge,
        // which is the position updateSplitState tests for.
        distrGrid.setMinimumSize(new Dimension(0, 0));
    }

    @Override
    public void removeNotify()
    {
        super.removeNotify();
        // Remembers, in the preference list's transient selectedId, the start of the slot at row 0
        // under the leftmost visible distribution column, or -1 when there is no slot there.
        Slot slot = distrDataModel.getSlot(0, distrGrid.getLeftColumn());
        ((ViewPreferenceList) getPreferenceList()).selectedId = slot != null ? slot.getStart() : -1L;
    }

    private void updateSplitState()
    {
        // When the divider sits at the view width minus the divider size, the right grid has no
        // width and the main grid gets scroll bar mode 1, otherwise 0. For example with a width of
        // 800 and a divider size of 8, a divider at 792 selects mode 1 and one at 500 selects mode
        // 0.
        int divider = splitPane.getDividerLocation();
        int size = getWidth() - splitPane.getDividerSize();
        getGrid().setScrollBarMode((divider == size) ? 1 : 0);
    }

    //
    // CoScrollable stuff.
    //

    public void applyScrollModel(ContractDistrGridDataModel source)
    {
        // A full refresh is signalled by passing this view as the other coscrollable, which syncTo
        // turns into a true second argument for setScaleMode; otherwise null yields false.
        syncTo(source.isDayScale(), source.isFullRefresh() ? this : null);
    }

    @Override
    public void syncTo(boolean isDayScale, Coscrollable other)
    {
        ((RacContractView.ViewPreference) getPreferenceItem()).distrColumnModel.setShowSecondary(isDayScale);
        // The day-scale flag goes into the preference's distr column model before the model
        // switches scale, so its secondary header shows only in day scale; the refresh flag is
        // true only when other is this very view.
        distrDataModel.setScaleMode(isDayScale, other == this);
    }

    @Override
    public void addScrollListener(ScrollListener l)
    {
        // Scroll listeners are forwarded to the distribution model, which is also returned as this
        // view's own listener, so coscrolling peers exchange scroll events model to model.
        distrDataModel.addScrollListener(l);
    }

    @Override
    public void removeScrollListener(ScrollListener l)
    {
        distrDataModel.removeScrollListener(l);
    }

    @Override
    public ScrollListener getScrollListener()
    {
        return distrDataModel;
    }

    @Override
    public void addPropertyChangeListener2(PropertyChangeListener l)
    {
        // Peers listen on the split pane rather than on the view, so they receive the co-split
        // events fired from propertyChange.
        splitPane.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener2(PropertyChangeListener l)
    {
        splitPane.removePropertyChangeListener(l);
    }

    @Override
    public PropertyChangeListener getPropertyChangeListener()
    {
        return this;
    }

    @Override
    public void finishAttach()
    {
        // Fires a synthetic divider change from 0 to the current location so divider listeners see
        // the current split right after attaching. If the divider is at 0 the old and new values
        // match and Swing fires nothing; with suppressEvents set, CoSplitPane fires nothing
        // either.
        splitPane.firePropertyChange("dividerLocation", 0, splitPane.getDividerLocation());
        distrDataModel.notifyScrollToCurrent();
    }

    @Override
    public GridColumnModel getColumnModel()
    {
        // Always returns the default distribution model, not a model installed through
        // setColumnModel.
        return distrColumnModel;
    }

    @Override
    public void setColumnModel(GridColumnModel colModel)
    {
        // Null restores the default distribution model; any other model is remembered in
        // columnModel so onMessage can reinstall it after the default model has been updated.
        this.columnModel = colModel;
        if (this.columnModel != null)
        {
            distrGrid.setColumnModel(this.columnModel);
        }
        else
        {
            distrGrid.setColumnModel(distrColumnModel);
        }
    }

    @Override
    public DateRangeDataModel getDateRangeModel()
    {
        // Date ranges live in the distribution model; the view only forwards reads and writes.
        return distrDataModel.getDateRangeModel();
    }

    @Override
    public void setDateRangeModel(DateRangeDataModel dm)
    {
        distrDataModel.setDateRange(dm);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        Object source = event.getSource();
        // Two kinds of events arrive here: those from this view's own split pane, and co-split
        // events from other sources; for any other source only the co-split property is handled.
        if (source == splitPane)
        {
            if (ExtJSplitPane.isDividerChange(event))
            {
                // The user moved the divider. Store the new relationship.
                saveSplit();
                // The co-split event carries this pane and view so receivers can test alignment
                // and read the metrics. It uses the Object overload of firePropertyChange, which
                // CoSplitPane never suppresses.
                splitPane.firePropertyChange(
                        "co-split", null, new Coscrollable.SplitProperty(splitPane, this));
            }
        }
        else if (event.getPropertyName().equals("co-split"))
        {
            // This is targeted to us?
            Coscrollable.SplitProperty splitProperty = (Coscrollable.SplitProperty) event.getNewValue();
            // Only a pane aligned with this view copies the metrics. Events are muted while
            // applying them so the resulting divider change is not turned back into a new co-split
            // event that bounces between the panes; the metrics are then saved directly.
            if (splitProperty.isAlignedWith(this))
            {
                // Apply the other split pane's metrics without firing our own events.
                splitPane.suppressEvents = true;
                splitPane.applySplitterMetrics(((ExtJSplitPane) source).getSplitterMetrics());
                splitPane.suppressEvents = false;
                saveSplit();
            }
        }
    }

    @Override
    public void scrollTo(int providerId, Field field)
    {
        // Only providers 20 and 21 trigger a refresh. The field's column is redrawn when it is
        // found in the main grid's column model, and all rows and the distribution grid are
        // repainted whether or not it was found.
        if (providerId == 20 || providerId == 21)
        {
            int modelIndex = FieldGridColumnModel.Utilities.indexOfField(getFieldGridColumnModel(), field);
            if (modelIndex >= 0)
            { // Current?
                getGrid().refreshColumn(modelIndex);
            }
            getGrid().refreshRows();
            distrGrid.repaint();
        }
    }

    /**
     * Split pane that keeps its divider in sync with the preference.
     */
    class CoSplitPane extends ExtJSplitPane
    {
        /**
         * Set by propertyChange while copying a peer's metrics; it silences only the int overload
         * of firePropertyChange, which carries divider-location changes.
         */
        public boolean suppressEvents = false;

        public CoSplitPane()
        {
            super(1, true);
        }

        @Override
        public void firePropertyChange(String propertyName, int oldValue, int newValue)
        {
            if (!suppressEvents)
            {
                super.firePropertyChange(propertyName, oldValue, newValue);
            }
        }

        @Override
        public void firePropertyChange(String propertyName, Object oldValue, Object newValue)
        {
            super.firePropertyChange(propertyName, oldValue, newValue);
        }

        @Override
        public void doLayout()
        {
            // The view is detached during layout so divider moves caused by layout or restoring
            // are not saved as user changes, then reattached; updateSplitState runs last so the
            // scroll bar mode matches the final divider position.
            removePropertyChangeListener(RacContractView.this);
            // Place the splitter once the pane has a width.
            if (!layoutDone && getWidth() > 0)
            {
                // Restoring waits until the pane has a positive width, and layoutDone keeps it to
                // a single time per view.
                restoreSplit();
                layoutDone = true;
            }
            super.doLayout();
            addPropertyChangeListener(RacContractView.this);
            updateSplitState();
        }
    }

    class CollapsedAncestor
    {

    }

    /**
     * Places the splitter from the preference.
     */
    public void restoreSplit()
    {
        // Applies the stored metrics directly; callers that must not save the resulting move back
        // detach the view from splitPane first, as doLayout and the message 39 handler do.
        splitPane.applySplitterMetrics(((ViewPreference) getPreferenceItem())
                .splitterMetrics);
    }

    /**
     * Remember the splitter location.
     */
    private void saveSplit()
    {
        // In edit mode with no edit already open on the active item, the write is wrapped in
        // beginEdit and endEdit so the preference manager records it; otherwise, including when an
        // edit is already open, the metrics are written straight into the preference.
        if (Client.isEditMode()
                && !super.preferenceManager.getActiveItem().isEditing())
        {

            super.preferenceManager.beginEdit(super.preferenceManager.getActiveItem(), true);
            ((RacContractView.ViewPreference) getPreferenceItem()).splitterMetrics = splitPane.getSplitterMetrics();

            super.preferenceManager.endEdit();
        }
        else
        {
            // Set it into the preference!
            ((RacContractView.ViewPreference) getPreferenceItem()).splitterMetrics = splitPane.getSplitterMetrics();
        }
    }

    @Override
    public void reloadData()
    {
        // Message 40 is one of the codes onMessage answers by refreshing all data and repainting
        // both grids.
        Util.getSandbox().getBroadcaster().broadcast(this, 40);
    }

    @Override
    public int getIndex()
    {
        // Matches ViewPreference.getIndex, which returns the same 18.
        return 18;
    }

    //
    // Selection listener.
    //

    @Override
    public void onSelectionChanged(GridSelectionEvent event)
    {
        // Type 1 passes the provider object under the event's cell to the contract grid. Type 4
        // centers the other grid on the first range met while walking the selection backwards; for
        // ranges at rows 2 and 10 in iterator order, the walk meets row 10 first. Every type then
        // refreshes the toolbar.
        if (event.type == 1)
        {
            Object selected = getDataModel().getProvider(event.row, event.column, false);
            ((ContractGrid) getGrid()).setSelectedObject(selected);
        }
        else if (event.type == 4)
        {
            boolean first = true;

            if (event.getSource() == getGrid())
            { // sync distr
                // A range's y is its top row; because both grids share the row model, that index
                // is valid in the other grid as well.
                ExtIterator iter = getGrid().getSelectionRanges(false);
                iter.moveToEnd();
                while (iter.hasPrevious())
                {
                    Rectangle rangeRect = (Rectangle) iter.previous();
                    if (first)
                    { // center on the first selection in range.
                        distrGrid.centerOnRow(rangeRect.y, false);
                        first = false;
                    }
                }
            }
            else if (event.getSource() == distrGrid)
            { // sync requests
                ExtIterator iter = distrGrid.getSelectionRanges(false);
                iter.moveToEnd();
                while (iter.hasPrevious())
                {
                    Rectangle rangeRect = (Rectangle) iter.previous();
                    if (first)
                    { // center on the first selection in range.
                        getGrid().centerOnRow(rangeRect.y, false);
                        first = false;
                    }
                }
            }
        }
        ((ContractToolBar) toolBar).selectionChanged();
    }

    //
    // Messages.
    //

    @Override
    public void onMessage(Object source, int message)
    {
        // Dispatches broadcaster messages by number; numbers without a case are ignored.
        switch (message)
        {
        case 34:
            // Revalidates the preference list against the current sandbox, which rebinds each
            // preference's transient sandbox and fields.
            getPreferenceList().isValid(Util.getSandbox());
            break;
        case 39:
        case 109:
            // The old toolbar is replaced by a new one.
            ViewPreference pref = (ViewPreference) getPreferenceItem();
            // Removing before adding keeps exactly one toolbar in the NORTH slot; the new one
            // reads the current toolbar preference.
            remove(toolBar);
            toolBar = new ContractToolBar(((ViewPreference) getPreferenceItem())
                    .getToolBarPreference(), this);
            this.add(toolBar, BorderLayout.NORTH);

            // Update the data model's view options.
            ((ContractGridDataModel) getDataModel()).setViewOptions(pref.distrOptions);

            // Update the current tab setting.
            ((ActiveItemGridColumnModel) getGrid().getColumnModel())
                    .updateModel(pref);
            // The main grid's selected tab and grid-line flags come from the preference's field
            // column model, which must be a ContractGridColumnModel for these casts to hold.
            getGrid()
                    .setSelectedIndex(
                            ((ContractGridColumnModel) pref
                                    .getFieldColumnModel()).getSelectedIndex());
            getGrid().setShowHorizontalGridLines(((ContractGridColumnModel) pref.getFieldColumnModel()).isShowHorizontalGridLines());
            getGrid().setShowVerticalGridLines(((ContractGridColumnModel) pref.getFieldColumnModel()).isShowVerticalGridLines());


            // Update distr tab spec (all).
            boolean distrCurrent = (distrGrid.getColumnModel() == columnModel);
            // distrCurrent records beforehand whether the model given to setColumnModel is
            // installed; if so it is put back after the default model is updated. When columnModel
            // is null the comparison is false and the default stays installed.
            distrColumnModel.updateModel(pref);
            if (distrCurrent)
            {
                distrGrid.setColumnModel(columnModel);
            }
            distrGrid.setShowHorizontalGridLines(pref.distrColumnModel.isShowHorizontalGridLines());
            distrGrid.setShowVerticalGridLines(pref.distrColumnModel.isShowVerticalGridLines());

            // Update rows and data
            rowModel.refreshRows();
            getDataModel().fireDataChanged();
            distrDataModel.fireDataChanged();
            applyScrollModel(distrDataModel);

            // Restore split after updating the grids.
            splitPane.removePropertyChangeListener(this);
            // The view is detached while restoring, so the preference's metrics are not written
            // back or echoed to peers as a co-split event.
            restoreSplit();
            splitPane.addPropertyChangeListener(this);
            getGrid().repaint();
            distrGrid.repaint();
            // Message 114 tells other listeners to redraw; this view skips its own 114 because
            // that case checks the source.
            Util.getSandbox().getBroadcaster().broadcast(this, 114);
            break;
        case 40:
        case 167:
        case 168:
            // Messages 40, 167 and 168 reload the contract model's rows before both models fire
            // data changes and both grids repaint.
            getDataModel().refreshAll();
            getDataModel().fireDataChanged();
            distrDataModel.fireDataChanged();
            getGrid().repaint();
            distrGrid.repaint();
            Util.getSandbox().getBroadcaster().broadcast(this, 114);
            break;
        case 100:
            // Scroll bars are rearranged only when neither grid sent the message; inside that
            // branch both inner checks always hold, so both grids rearrange.
            if (source != getGrid() && source != distrGrid)
            {
                if (source != getGrid())
                {
                    getGrid().arrangeScrollBars();
                }
                if (source != distrGrid)
                {
                    distrGrid.arrangeScrollBars();
                }
            }
            break;
        case 114:
            // Ignores its own broadcast, since every case that sends 114 has already fired data
            // changes and repainted both grids.
            if (source != this)
            {
                getDataModel().fireDataChanged();
                distrDataModel.fireDataChanged();
                getGrid().repaint();
                distrGrid.repaint();
            }
            break;
        }
    }

    // Show the options dialog.
    private void showOptions(int index, Point location)
    {
        // Opens the shared options dialog on this view's preference node; when that node's plugin
        // is a ViewPreferencePlugin it selects the given tab index and, given a point, the
        // column-editor row under it.
        UserOptionsMasterDialog masterDialog = new UserOptionsMasterDialog();
        UserOptionsTreeNode node = masterDialog.selectNodeByItem(getPreferenceItem());
        if (node != null && node.getDialogPlugin() instanceof ViewPreferencePlugin)
        {
            ViewPreferencePlugin plugin = (ViewPreferencePlugin) node.getDialogPlugin();
            plugin.setSelectedIndex(index);
            if (location != null)
            { // select the column row under the point.
                // The row is found in the main grid at the mouse point and reused as a row index
                // in the column edit panel; a negative row selects nothing.
                int row = getGrid().getRowAt(location);
                if (row >= 0)
                {
                    plugin.columnEditPanel.selectRow(row);
                }
            }
        }
        masterDialog.restoreWindowState();
    }


    @Override
    public boolean handleDoubleClick(MouseEvent e)
    {
        // Consumes every double-click on the main grid and opens tab index 0, the Spreadsheet tab
        // ViewPreferencePlugin adds first, with the row under the mouse selected.
        showOptions(0, e.getPoint());
        return true;
    }

    //
    // FieldGridColumnModelProvider stuff.
    //


    @Override
    public FieldGridColumnModel getFieldGridColumnModel()
    {
        // The main grid's columns live in the active preference, so switching preferences switches
        // columns without touching the view.
        return this.getPreferenceItem().getFieldColumnModel();
    }

    // Column model whose columns span requests and commitments.
    public static class ContractGridColumnModel extends
            DefaultFieldGridColumnModel
    {
        public static final long serialVersionUID = 1L;

        public ContractGridColumnModel()
        {
            super();
        }

        public ContractGridColumnModel(DefaultFieldListProvider singleProvider, int[] which)
        {
            super(singleProvider, which);
        }

        public ContractGridColumnModel(ContractGridColumnModel cgcm)
        {
            super(cgcm);
        }

        @Override
        public Object clone()
        {
            // Cloning through the copy constructor keeps the subclass, and with it createColumn's
            // RCFieldColumn columns.
            return new ContractGridColumnModel(this);
        }

        @Override
        public FieldColumn createColumn(Field field)
        {
            // Each column is a multi-field column whose providers come from both request and
            // commitment fields.
            return new RCFieldColumn(field);
        }
    }

    private static class RCFieldColumn extends MultiFieldColumn
    {
        public static final long serialVersionUID = 1L;

        /**
         * Default constructor, for Externalizable.
         */
        public RCFieldColumn()
        {
        }

        /**
         * @param field
         */
        public RCFieldColumn(Field field)
        {
            super(field);
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException
        {
            // A version int 0 precedes the superclass data, and readExternal reads and discards
            // it, so both sides must keep this order.
            out.writeInt(0);
            super.writeExternal(out);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
        {
            in.readInt();
            super.readExternal(in);
        }

        @Override
        public FieldListProvider[] getProviders(FieldSandbox sandbox)
        {
            // The FieldSandbox must be a Sandbox or the cast throws ClassCastException; the
            // returned array lists the request provider before the commitment provider.
            Sandbox rcm = (Sandbox) sandbox;
            return new FieldListProvider[] { rcm.getRequestFieldProvider(),
                rcm.getCommitmentFieldList() };
        }
    }

    class ContractDistrViewListener extends ExtActionListenerAdapter
    {

        /**
         * Must be assigned before use, since both overrides dereference it.
         */
        public RacContractView view;

        @Override
        public Component getFocusComponent()
        {
            return view;
        }

        @Override
        public Container getContainer()
        {
            // The distribution grid.
            return view.distrGrid;
        }


    }

    class RowModel extends DistrGridRowModel
    {

        public RowModel(Grid grid)
        {
            // Created with a null grid in initData and bound with setGrid later; 39 is the same
            // message number onMessage answers by rebuilding the view.
            super(Util.getSandbox(), grid, 39);
        }

        @Override
        public DefaultFieldGridColumnModel getColumnModel()
        {
            // Columns, view options and the row offset are read from the active preference on
            // every call, so switching preferences takes effect without rebuilding the row model.
            return (DefaultFieldGridColumnModel) RacContractView.this.getPreferenceItem().getFieldColumnModel();
        }

        @Override
        public DistrViewOptions getViewOptions()
        {
            return ((ViewPreference) RacContractView.this.getPreferenceItem()).getViewOptions();
        }

        @Override
        public IteratorIndexer getIndexer()
        {
            // Depends on distrDataModel, which initData creates after this row model.
            return RacContractView.this.distrDataModel.getIndexer();
        }

        /**
         * The row offset is kept in the preference, so firstRow is saved by writeExternal and read
         * back by readExternal from version 1 on.
         */
        @Override
        public void updateRow(int row)
        {
            ((ViewPreference) RacContractView.this.getPreferenceItem()).firstRow = row;
        }

        @Override
        public int getRowOffset()
        {
            return ((ViewPreference) RacContractView.this.getPreferenceItem()).firstRow;
        }

        @Override
        public boolean isFieldRow(int row)
        {
            // A row is a field row when the indexer places it on an entry that the view options
            // hold as a FieldDrawerList. For example, a row object with two entries has entry
            // indices 0 and 1, and index 2 fails the bounds check and gives false. Negative rows
            // and a missing indexer or iterator also give false.
            if (row >= 0)
            {
                IteratorIndexer indexer = getIndexer();
                if (indexer != null)
                {
                    DistrViewRowIterator rowIter = (DistrViewRowIterator) indexer.advanceTo(row);
                    if (rowIter != null
                            && rowIter.getEntryIndex() < getViewOptions().countEntriesFor(rowIter.getRowObject()))
                    {
                        if (getViewOptions().getEntryFor(rowIter.getRowObject(), rowIter.getEntryIndex()) instanceof FieldDrawerList)
                        {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    class DistrGrid extends ContractDistrGrid implements ActivePreferenceItemGetter
    {

        /**
         * Graph renderer cache created with 10; setBounds purges invalid renderers from it when
         * the width changes.
         */
        public GraphCellRendererCache cellRendererCache = null;

        public DistrGrid(ExtActionDelegator ad, Container view, FieldGridDistrDataModel gm,
                GridRowModel rm, GridColumnModel cm)
        {
            super(ad, view, gm, rm, cm);
            setGridName("gridRacContractDistr");
            this.cellRendererCache = new GraphCellRendererCache(10);
        }

        @Override
        public GraphCellRendererCache getRendererCache()
        {
            return cellRendererCache;
        }

        @Override
        public PreferenceItem getActivePreferenceItem()
        {
            // Lets shared grid code read the active view preference without holding a reference to
            // the view.
            return RacContractView.this.getPreferenceItem();
        }

        @Override
        public void configureRendererWithValue(int row, int col, GridCellRendererInfo rendererInfo, Object value)
        {
            // Base configuration runs first, so the colours set below override it.
            super.configureRendererWithValue(row, col, rendererInfo, value);

            DistrViewRowIterator rowIter =
                    (DistrViewRowIterator) RacContractView.this.distrDataModel.getIndexer().advanceTo(row);

            // Group header rows get a fixed light grey even when selected or focused, because this
            // runs before the early return below.
            if (rowIter != null && rowIter.getRowObject() instanceof GridDisplayList.GroupDescriptor)
            {
                rendererInfo.setBackground(new Color(210, 210, 210));
            }

            // Header cells with a negative row or column, selected or focused cells and rows the
            // indexer cannot place keep their base colours.
            if (row < 0 || col < 0 || rendererInfo.isSelected() || rendererInfo.isFocused()
                    || rowIter == null)
            {
                return;
            }

            Object dist = rowIter.getRowObject();

            // Fixed columns and entry indices past the options' entry count for this row object
            // are left alone; only distribution cells of a known entry are coloured.
            if (col < getFixedColumnCount() ||
                    rowIter.getEntryIndex() >= ((RacContractView.ViewPreference) RacContractView.this.getPreferenceItem()).distrOptions
                            .countEntriesFor(dist))
            {
                return;
            }

            // See if dist row background needs to change color.

            Object rowObject = ((RacContractView.ViewPreference) RacContractView.this.getPreferenceItem()).distrOptions
                    .getEntryFor(dist, rowIter.getEntryIndex());

            // Only a FilteredColorField with at least one filter recolours. The item returned by
            // findMatch sets each colour only when that colour is non-null, so an item may change
            // the foreground alone.
            if (rowObject instanceof FilteredColorField)
            {
                FilteredColorField backgroundField = (FilteredColorField) rowObject;

                if (!backgroundField.getFilters().isEmpty())
                {

                    // Get the field.
                    FieldDataProvider resolver = (FieldDataProvider) dist;
                    // The row object must be a FieldDataProvider; the filters are evaluated
                    // against it, the cell's slot and an iterator the distribution model builds
                    // for this cell and field.
                    Field field = backgroundField.getField();
                    ExtIterator iterator = RacContractView.this.distrDataModel.getIterator(row, col, field, resolver);
                    Slot slot = RacContractView.this.distrDataModel.getSlot(row, col);
                    FilteredColorItem filtered = backgroundField.getFilters()
                            .findMatch(Util.getSandbox(), resolver, slot, iterator);

                    if (filtered != null)
                    {

                        if (filtered.getForeground() != null)
                        {
                            rendererInfo.setForeground(filtered.getForeground());
                        }
                        if (filtered.getBackground() != null)
                        {
                            rendererInfo.setBackground(filtered.getBackground());
                        }
                    }
                }
            }


        }

        @Override
        public void setBounds(int x, int y, int width, int height)
        {
            // Only a width change purges invalid renderers from the cache; moves and height-only
            // changes keep it.
            if (width != getWidth())
            {
                this.cellRendererCache.removeInvalid();
            }
            super.setBounds(x, y, width, height);
        }

        @Override
        public GridCellRenderer getCellRenderer(int row, int col, Object object)
        {
            // Graph data cells get a renderer from the cache, group header rows a plain text
            // renderer, and all other cells fall back to the base class.
            if (object instanceof FieldYAxisData || object instanceof FieldGraphData)
            {
                return this.cellRendererCache.getRenderer(this, RacContractView.this.distrDataModel,
                        ((RacContractView.ViewPreference) RacContractView.this.getPreferenceItem()).distrOptions, row);
            }

            // container is the view passed in initData, so this cast holds for grids built there.
            ContractGridDataModel model =
                    ((RacContractView) this.container).getContractDataModel();
            if (model.getRowObject(row) instanceof GridDisplayList.GroupDescriptor)
            {

                // The row header text renderer.
                return new GridCellTextRenderer();
            }

            return super.getCellRenderer(row, col, object);
        }
    }

    class DistrEditDialogProvider implements FieldGrid.EditDialogProvider
    {
        public DistrEditDialogProvider()
        {
        }

        @Override
        public boolean handleDoubleClick(MouseEvent e)
        {
            // Double-clicks on the distribution grid open the options at tab index 1 with no row
            // preselected, and are always consumed.
            showOptions(1, null);
            return true;
        }
    }

    class RequestData
    {
        public List pendingList = null;
        public HashMap commitmentsMap = new HashMap();
        public HashMap slotMap = new HashMap();
        public HashMap rowMap = new HashMap();
        /**
         * Holds the requests RCOutliner treats as expanded; membership uses the requests' equals
         * and hashCode.
         */
        public HashSet expandedRequests = new HashSet();

        public RequestData()
        {
        }
    }

    /**
     * Outliner for the contract view's grids: requests at level zero, their commitments
     * at level one.
     */
    class RCOutliner implements Outliner
    {

        public RCOutliner()
        {
        }

        @Override
        public Object getParentOf(Object node)
        {
            // Requests are roots with no parent, a commitment's parent is the request it reports,
            // and any other object has no parent.
            if (node instanceof ResourceRequest)
            {
                return null;
            }
            if (node instanceof ResourceCommitment)
            {
                return ((ResourceCommitment) node).getRequest();
            }
            return null;
        }

        @Override
        public int getLevelOf(Object node)
        {
            // Commitments sit one level below requests; unknown objects default to level 0.
            if (node instanceof ResourceRequest)
            {
                return 0;
            }
            if (node instanceof ResourceCommitment)
            {
                return 1;
            }
            return 0;
        }

        @Override
        public boolean isExpandable(Object node)
        {
            // Only requests with commitments can expand; whether one is open is kept in
            // requestData, not on the request.
            if (node instanceof ResourceRequest)
            {
                return ((ResourceRequest) node).hasCommitments();
            }
            if (node instanceof ResourceCommitment)
            {
                return false;
            }
            return false;
        }

        @Override
        public boolean hasChildrenOf(Object node)
        {
            // Reports the expansion state rather than whether commitments exist, so a collapsed
            // request with commitments answers false.
            if (node instanceof ResourceRequest)
            {
                return RacContractView.this.requestData.expandedRequests.contains(node);
            }
            if (node instanceof ResourceCommitment)
            {
                return false;
            }
            return false;
        }

        @Override
        public void setExpanded(Object node, boolean expanded)
        {
            // Expanding adds the request to the set and collapsing removes it, and repeating
            // either leaves the set unchanged; commitments and other objects are ignored.
            if (node instanceof ResourceRequest)
            {
                if (expanded)
                {
                    RacContractView.this.requestData.expandedRequests.add(node);
                }
                else
                {
                    RacContractView.this.requestData.expandedRequests.remove(node);
                }
            }
            else if (node instanceof ResourceCommitment)
            {
            }
        }

        @Override
        public ExtIterator childrenOf(Object node)
        {
            return null;
        }
    }

    /**
     * Does the paging printing of the distr/spreadsheets.
     */
    @Override
    public PrintPageIterator[] createIterators(PageSetupPreference setup)
    {
        // Copy our current preference and set its id to -1 so any editing will
        // not harm the original.
        // We jam a zero size dialog into our container so the grid copies work.
        if (dialog2 != null)
        {
            // Each call discards the previous print dialog and print view, so only the latest
            // iterators stay backed by a live view.
            dialog2.dispose();
        }
        if (printView != null)
        {
            printView.unregisterListeners();
            printView = null;
        }
        dialog2 = new JDialog();
        ViewPreferenceList prefs = new ViewPreferenceList();
        ViewPreference pref = (ViewPreference) getPreferenceItem().clone();
        pref.setInternalId(-1L);
        prefs.addItem(pref);

        // The temporary view's listeners are registered at once so it follows broadcasts, and
        // printView keeps it so those listeners can be removed later.
        RacContractView tempView = new RacContractView((ResourceMgr) getMgr());
        tempView.registerListeners();
        printView = tempView;
        dialog2.getContentPane().add(tempView);
        // The zero-size dialog is shown and hidden once so the temporary view's components are
        // realized and its grids can produce print iterators; dispose releases it.
        dialog2.setSize(0, 0);
        dialog2.show();
        dialog2.hide();

        // Settings are copied from the live grids' iterators, so the temporary grids print with
        // this view's settings.
        tempView.getGrid().getPrintIterator().copySettingsFrom(getGrid().getPrintIterator());
        tempView.distrGrid.getPrintIterator().copySettingsFrom(distrGrid.getPrintIterator());

        // The main grid's iterator comes first, then the distribution grid's.
        return new PrintPageIterator[] { tempView.getGrid().getPrintIterator(),
                tempView.distrGrid.getPrintIterator() };

    }

    @Override
    public void dispose()
    {
        // The print dialog and print view are released after super.dispose, and both fields are
        // nulled so a repeated call skips these steps.
        super.dispose();
        if (dialog2 != null)
        {
            dialog2.dispose();
            dialog2 = null;
        }
        if (printView != null)
        {
            printView.unregisterListeners();
            printView = null;
        }
    }

    public static String getPageSetupName()
    {
        return bundle.getString("ContractViewPageSetupName"); //$NON-NLS-1$
    }

    @Override
    public String getKey()
    {
        // The page-setup name doubles as this view's key.
        return getPageSetupName();
    }

    @Override
    public boolean hasPreview()
    {
        return true;
    }

    @Override
    public ExtIterator getSelectedRequestsIterator()
    {
        // The main grid's selected ranges are mapped by the contract model to an iterator over the
        // selected row objects.
        ExtIterator iter = getGrid().getSelectionRanges(true);
        return getDataModel().listIterator(iter, true);
    }

    @Override
    public boolean isValidStart(long start)
    {
        // moveSlotStart decides whether the start is accepted; only when it returns true is
        // message 40 broadcast so views reload, and false broadcasts nothing.
        boolean ok = ((ContractGridDataModel) getDataModel()).moveSlotStart(start);
        if (ok)
        {
            Util.getSandbox().getBroadcaster().broadcast(this, 40);
        }
        return ok;
    }

    @Override
    public boolean isValidEnd(long end)
    {
        boolean ok = ((ContractGridDataModel) getDataModel()).moveSlotEnd(end);
        if (ok)
        {
            Util.getSandbox().getBroadcaster().broadcast(this, 40);
        }
        return ok;
    }

    @Override
    public long getStartDate()
    {
        // Both dates are read from the contract model's current slot.
        return ((ContractGridDataModel) getDataModel()).getSlot().getStart();
    }

    @Override
    public long getFinishDate()
    {
        return ((ContractGridDataModel) getDataModel()).getSlot().getEnd();
    }

    @Override
    public void saveWithStatus(ResourceRequest request)
    {
        // Unlike saveItem, only ExtException is caught and reported here; on success the cached
        // requests are cleared and the model's current item is reset to null, and other exceptions
        // still propagate.
        try
        {
            ResourceProcessor.saveResourceRequestWithRetry(request, true);
            Util.getSandbox().getResourceRequestHash().clear();
            getContractDataModel().setCurrentPO(null);

        }
        catch (ExtException exc)
        {
            ErrorProcessing.report(exc);
        }
    }

    /**
     * A set of options from which this view will be spawned.
     */
    public static class ViewPreference extends OrganizedPOViewPreferenceItem
            implements Externalizable, FieldGridColumnModelProvider,
            DistrGridColumnModelProvider, DistrViewEditPanel.Options, ViewPreferences.IndexProvider,
            MutableShowGridLinesProvider, ViewPrefFilterListProvider, Criteria
    {
        /** Views of this kind are shown in the resources workspace (tab 1L). */
        @Override
        public long getTabId() {
            return 1L;
        }


        /**
         * The stream layout itself is versioned by the int writeExternal writes first, read back
         * in readExternal.
         */
        public static final long serialVersionUID = -3735280940513262653L;

        /**
         * The sandbox backing this preference.
         */
        private transient Sandbox sandbox;

        /**
         * Distr options = which data to show in distribution grid.
         */
        public DistrViewOptions distrOptions = null;

        /**
         * Distr grid column model.
         */
        private FieldGridDistrColumnModel distrColumnModel = null;

        /** The split pane metrics. */
        public ExtJSplitPane.SplitterMetrics splitterMetrics;

        public boolean keepSplitter;

        public boolean keepScroll;

        /**
         * The first row number of the distribution grid.
         */
        public int firstRow = -1;

        /** Filters for requests. */
        private FilterList requestFilters = new FilterList();

        /**
         * Filters for commitments.
         */
        private FilterList commitmentFilters = new FilterList();

        /**
         * Preferences for the ContractToolBar.
         */
        private ToolBarPreference toolBarPreference;

        /**
         * Sort order for provider 21.
         */
        private FieldSortObjectList sortList = new FieldSortObjectList(21);


        /**
         * Default constructor.
         */
        public ViewPreference()
        {
        }

        /**
         * Main constructor.
         *
         * @param sandbox The sandbox containing the fields used by this preference.
         * @param baseName The base name for the preference (not used).
         */
        public ViewPreference(Sandbox sandbox, String baseName)
        {
            // The preference is named from the bundle's Contract label; the global sandbox
            // supplies the default field, style and page setup.
            super(sandbox, bundle.getString("Contract"), 3,
                    Util.getSandbox().getRequestFieldProvider().defaultField,
                    Util.getSandbox().getStyleList().defaultItem, Util.getSandbox().getPageSetupList().defaultItem);
            this.sandbox = sandbox;

            // These five type codes choose the initial request columns, in this order.
            int[] types = {
                    2, 0, 1, 3, 4,
            };

            setColumnModel(
                    new ContractGridColumnModel(Util.getSandbox().getRequestFieldProvider(), types));

            distrOptions = new DistrViewOptions();
            distrOptions.addItem(sandbox.getResourceRequestProvider().requestEffortField);
            // getSandbox returns the field assigned just above, so that assignment must stay
            // before this line.
            distrOptions.addItem(getSandbox().getCommitmentFieldList().commitmentEffortField);

            distrColumnModel = new FieldGridDistrColumnModel();

            splitterMetrics = new ExtJSplitPane.SplitterMetrics(-1, 0);
            keepSplitter = false;
            keepScroll = false;

            toolBarPreference = new ToolBarPreference(ContractToolBar.initFocusPainting());

        }

        /**
         * Copy constructor.
         *
         * @param other The other preference.
         */
        public ViewPreference(ViewPreference other)
        {
            // Clones each mutable part (column models, options, metrics, filters, toolbar and sort
            // list) rather than sharing it, while the sandbox reference is shared.
            super(other);

            sandbox = other.sandbox;

            // The column model is rebuilt as a ContractGridColumnModel and filled with copyFrom,
            // so the copy keeps the subclass and its RCFieldColumn columns.
            ContractGridColumnModel cm = new ContractGridColumnModel();
            cm.copyFrom((ContractGridColumnModel) other.getFieldColumnModel());
            setColumnModel(cm);

            distrColumnModel = (FieldGridDistrColumnModel) other.distrColumnModel.clone();
            distrOptions = (DistrViewOptions) other.distrOptions.clone();

            splitterMetrics = new ExtJSplitPane.SplitterMetrics(other.splitterMetrics);
            keepSplitter = other.keepSplitter;
            keepScroll = other.keepScroll;
            firstRow = other.firstRow;

            requestFilters = (FilterList) other.requestFilters.clone();
            commitmentFilters = (FilterList) other.commitmentFilters.clone();
            toolBarPreference = (ToolBarPreference) other.toolBarPreference.clone();
            sortList = (FieldSortObjectList) other.sortList.clone();
            // The cloned sort list is resolved against the global sandbox.
            sortList.resolveAll(Util.getSandbox(), false);
        }

        /**
         * Mirrors the copy constructor field by field; ViewPreferencePlugin.reset uses it to push
         * the edited copy into the original. A field added to this class needs handling here, in
         * the copy constructor and in both externalization methods.
         */
        public void copyFrom(ViewPreference from)
        {
            super.copyFrom(from);
            sandbox = from.sandbox;
            ContractGridColumnModel cgcm = new ContractGridColumnModel();
            cgcm.copyFrom((ContractGridColumnModel) from.getFieldColumnModel());
            setColumnModel(cgcm);
            distrColumnModel = (FieldGridDistrColumnModel) from.distrColumnModel.clone();
            distrOptions = (DistrViewOptions) from.distrOptions.clone();
            splitterMetrics = new ExtJSplitPane.SplitterMetrics(from.splitterMetrics);
            keepSplitter = from.keepSplitter;
            keepScroll = from.keepScroll;
            firstRow = from.firstRow;
            requestFilters = (FilterList) from.requestFilters.clone();
            commitmentFilters = (FilterList) from.commitmentFilters.clone();
            toolBarPreference = (ToolBarPreference) from.toolBarPreference.clone();
            sortList = (FieldSortObjectList) from.sortList.clone();
            sortList.resolveAll(Util.getSandbox(), false);
        }

        @Override
        public Object clone()
        {
            return new ViewPreference(this);
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException
        {
            // Format version 5 is written first, then the superclass data, then the fields in a
            // fixed order that readExternal must follow exactly.
            out.writeInt(5);
            super.writeExternal(out);
            out.writeObject(distrColumnModel);
            out.writeObject(distrOptions);
            out.writeObject(splitterMetrics);
            out.writeBoolean(keepSplitter);
            // obsolete fonts are no longer written
            out.writeBoolean(keepScroll);
            out.writeInt(firstRow);
            out.writeObject(requestFilters);
            out.writeObject(commitmentFilters);
            out.writeObject(toolBarPreference);
            out.writeObject(sortList);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
        {
            // Reads fields in writeExternal's order and skips those absent from older versions.
            // For example a version 2 stream carries the two fonts, firstRow and both filter lists
            // but no toolbar preference or sort list, so toolBarPreference stays null until
            // isValid creates one and sortList keeps its empty initial list.
            int version = in.readInt();
            super.readExternal(in);
            distrColumnModel = (FieldGridDistrColumnModel) in.readObject();
            distrOptions = (DistrViewOptions) in.readObject();
            splitterMetrics = (ExtJSplitPane.SplitterMetrics) in.readObject();
            keepSplitter = in.readBoolean();
            if (version <= 4)
            { // older versions stored the fonts here.
                // The two stored Font objects are converted into the bold and plain font
                // preferences for streams of version 4 or lower.
                setBoldFont(Util.toFontPreference((Font) in.readObject()));
                setPlainFont(Util.toFontPreference((Font) in.readObject()));
            }
            keepScroll = in.readBoolean();
            if (version > 0)
            {
                firstRow = in.readInt();
            }
            if (version > 1)
            {
                requestFilters = (FilterList) in.readObject();
                commitmentFilters = (FilterList) in.readObject();
            }
            if (version >= 3)
            {
                toolBarPreference = (ToolBarPreference) in.readObject();
            }
            if (version >= 4)
            {
                sortList = (FieldSortObjectList) in.readObject();
            }
        }

        @Override
        public int getItemType() { return getIndex(); }

        @Override
        public int getIndex()
        {
            return 18;
        }

        @Override
        public int getViewId()
        {
            return 1;
        }

        @Override
        public UserOptionsDialogPlugin getDialogPlugin()
        {
            // Both arrays list the request provider before the commitment provider. sandbox is
            // transient, so a deserialized preference needs isValid before this is called.
            FieldListProvider providers[] = { sandbox.getRequestFieldProvider(), sandbox.getCommitmentFieldList() };
            FieldListProvider sortProviders[] = { sandbox.getRequestFieldProvider(), sandbox.getCommitmentFieldList() };
            return new ViewPreferencePlugin(this, providers, sortProviders);
        }

        @Override
        public DistrViewOptions getViewOptions()
        {
            return distrOptions;
        }

        public Sandbox getSandbox()
        {
            return sandbox;
        }

        @Override
        public FieldGridDistrColumnModel getColumnModel()
        {
            return distrColumnModel;
        }

        /** The request/commitment table's columns (the base item's field column model). */
        @Override
        public FieldGridColumnModel getFieldGridColumnModel()
        {
            return getFieldColumnModel();
        }

        public FieldSortObjectList getSortList()
        {
            return sortList;
        }

        @Override
        public FieldSortObjectList getSortObjectsFor(int providerId)
        {
            // Provider 21 uses this preference's own sort list; every other provider uses the
            // inherited sort objects.
            if (providerId == 21)
            {
                return sortList;
            }
            return super.getSortObjectsFor(providerId);
        }

        /**
         * A field counts as used when it is shown, sorted in the provider-21 list, or referenced
         * by either filter list; for example a field that appears only in commitmentFilters still
         * returns true.
         */
        @Override
        public boolean acceptsField(Field field)
        {
            // See if the field is displayed.
            if (super.acceptsField(field))
            {
                return true;
            }
            // See if it's sorted.
            if (sortList != null)
            {
                for (FieldSortObject sortObject : (Iterable<FieldSortObject>) sortList)
                {
                    if (sortObject.field != null && sortObject.field.isEquivalent(field))
                    {
                        return true;
                    }
                }
            }
            // Return true if the field appears anywhere within this grid's
            // filter lists.
            if (requestFilters != null && requestFilters.containsFieldReference(field))
            {
                return true;
            }
            if (commitmentFilters != null && commitmentFilters.containsFieldReference(field))
            {
                return true;
            }
            return false;
        }

        @Override
        public boolean isValid(Sandbox lpr)
        {
            // Rebinds the transient sandbox first. The method returns false only when distrOptions
            // cannot adapt, and in that case the toolbar default, filters and sort list are left
            // unresolved.
            sandbox = lpr;
            super.isValid(lpr);
            if (!distrOptions.adaptToSandbox(lpr))
            {
                return false;
            }
            // The toolbar preference may be missing from older saved data.
            if (toolBarPreference == null)
            {
                toolBarPreference = new ToolBarPreference(ContractToolBar.initFocusPainting());
            }
            if (requestFilters != null)
            {
                requestFilters.resolveAll(lpr);
            }
            if (commitmentFilters != null)
            {
                commitmentFilters.resolveAll(lpr);
            }
            if (sortList != null)
            {
                for (FieldSortObject sortObj : (Iterable<FieldSortObject>) sortList)
                {
                    // Sort objects are resolved for provider 21, the same id the sort editing
                    // methods below route to sortList.
                    sortObj.resolve(lpr, 21);
                }
            }
            return true;
        }

        @Override
        public void removeField(ComparingField field, boolean sort, boolean removeGroup)
        {
            // These four overrides send Fields of provider 21 to sortList and everything else to
            // the superclass, so the distribution sort list and the main sort fields are edited
            // independently; a ComparingField that is not a Field always goes to the superclass.
            if (field instanceof Field
                    && ((Field) field).getProviderId() == 21)
            {
                sortList.removeField((Field) field);
            }
            else
            {
                super.removeField(field, sort, removeGroup);
            }
        }

        @Override
        public void addSortField(ComparingField field, boolean ascending, boolean walkup)
        {
            if (field instanceof Field
                    && ((Field) field).getProviderId() == 21)
            {
                sortList.setSort((Field) field, ascending, walkup, Util.getSandbox());
            }
            else
            {
                super.addSortField(field, ascending, walkup);
            }
        }

        @Override
        public void addField(ComparingField field, boolean ascending, boolean walkup)
        {
            if (field instanceof Field
                    && ((Field) field).getProviderId() == 21)
            {
                sortList.addSort((Field) field, ascending, walkup, Util.getSandbox());
            }
            else
            {
                super.addField(field, ascending, walkup);
            }
        }

        @Override
        public void removeSortField(ComparingField field)
        {
            if (field instanceof Field
                    && ((Field) field).getProviderId() == 21)
            {
                // A provider-21 sort field is removed by toggling it in sortList.
                sortList.toggleSort((Field) field, Util.getSandbox());
            }
            else
            {
                super.removeSortField(field);
            }
        }

        @Override
        public boolean isShowVerticalGridLines()
        {
            // The grid-line, border and Gantt flags here are fixed false and their setters ignore
            // input; onMessage takes grid lines from the column models instead.
            return false;
        }

        @Override
        public boolean isShowHorizontalGridLines()
        {
            return false;
        }

        @Override
        public boolean isShowGanttBorder()
        {
            return false;
        }

        @Override
        public boolean isGanttSync()
        {
            return false;
        }

        @Override
        public boolean isGanttFill()
        {
            return false;
        }

        @Override
        public void setGridLinesVisible(boolean showVerticalGridLines)
        {

        }

        @Override
        public void setShowGridLines(boolean showHorizontalGridLines)
        {

        }

        @Override
        public void setShowGanttBorder(boolean showGanttBorder)
        {

        }

        @Override
        public void setGanttSync(boolean ganttSync)
        {

        }

        @Override
        public void setGanttFill(boolean ganttFill)
        {

        }

        @Override
        public FilterList getFilterList()
        {
            // The request filters serve as this preference's filter list for the filter dialog.
            return requestFilters;
        }

        @Override
        public ActiveFilterDialog.Options getOptions()
        {
            return sandbox.getOptions().getActiveFilterOptions();
        }

        @Override
        public SampleFieldListProvider createFieldListProvider(Sandbox sandbox)
        {
            return sandbox.getRequestFieldProvider();
        }

        @Override
        public String getName2()
        {
            return bundle.getString("Resource_Request"); //$NON-NLS-1$
        }

        @Override
        public SampleFieldListProvider getColumnFieldProvider(Sandbox sandbox)
        {
            return Util.getSandbox().getRequestFieldProvider();
        }

        @Override
        public boolean accepts2(Field field)
        {
            // Unlike acceptsField, only the two filter lists are checked.
            return requestFilters.containsFieldReference(field)
                    || commitmentFilters.containsFieldReference(field);
        }

        @Override
        public boolean accepts(Object object)
        {
            // Requests and commitments are each tested against their own filter list; any other
            // row object passes.
            if (object instanceof ResourceRequest)
            {
                return requestFilters.evaluateAll(sandbox, (ResourceRequest) object);
            }
            if (object instanceof ResourceCommitment)
            {
                return commitmentFilters.evaluateAll(sandbox, (ResourceCommitment) object);
            }
            return true;
        }


        public ToolBarPreference getToolBarPreference()
        {
            return toolBarPreference;
        }
    }

    /**
     * A list of view preferences aimed at options.
     */
    public static class ViewPreferenceList extends OrganizedPODefinitionView.ViewPreferenceList
    {

        public static final long serialVersionUID = -3744441320973020791L;

        /**
         * Resolved once when the class loads; readExternal resets the list name to it, so a stored
         * name is always replaced by the bundle's value.
         */
        public static final String resourceContractName =
                bundle.getString("ResourceContract"); //$NON-NLS-1$

        /** Scratch variables to support restore. */
        private transient Sandbox sandbox;

        /**
         * Transient, so it lasts only for the session; removeNotify stores the start of the
         * leftmost distribution slot or -1 here.
         */
        public transient long selectedId;
        public transient GridScrollState scrollState = new GridScrollState();


        public ViewPreferenceList()
        {
        }

        public ViewPreferenceList(Sandbox lprocessor)
        {
            super(resourceContractName);

            this.sandbox = lprocessor;

        }

        public ViewPreferenceList(ViewPreferenceList other, Criteria criteria, boolean recursive)
        {
            // Copies the filtered items through super, then the transient session state, which
            // serialization would not carry.
            super(other, criteria, recursive);
            sandbox = other.sandbox;
            selectedId = other.selectedId;
            scrollState.copyFrom(other.scrollState);
        }

        @Override
        public PreferenceList copyFiltered(Criteria criteria, boolean recursive)
        {
            return new ViewPreferenceList(this, criteria, recursive);
        }

        @Override
        public String getEditorTitle(
                UserOptionsMasterDialog dialog, UserOptionsTreeNode node)
        {
            return "dlgOptions.cmpResources.modResourceContract.ItemList"; //$NON-NLS-1$
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException
        {
            // A version int 0 precedes the superclass data and is read back and discarded.
            out.writeInt(0);
            super.writeExternal(out);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
        {
            in.readInt();
            super.readExternal(in);
            setName(resourceContractName);
        }

        @Override
        public boolean isValid(Sandbox lpr)
        {
            // Keeps the sandbox for createItem, so createItem needs isValid or the sandbox
            // constructor to have run first.
            sandbox = lpr;
            return super.isValid(lpr);
        }

        @Override
        public PreferenceItem createItem()
        {
            // New items are built on this list's sandbox with a unique name from the list.
            return new ViewPreference(sandbox, createUniqueName((String) null));
        }

        @Override
        public boolean insertItem(PreferenceItem item)
        {
            // Does not add the item itself; it opens the options dialog on the item's node and
            // reports success.
            UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
            dialog.selectNodeByItem(item);
            dialog.restoreWindowState();
            return true;
        }

        @Override
        public void reset()
        {
            // Both reset and refresh broadcast 39, which views answer by rebuilding toolbar,
            // columns and data from their preference.
            sandbox.getBroadcaster().broadcast(this, 39);
        }

        @Override
        public void refresh()
        {
            sandbox.getBroadcaster().broadcast(this, 39);
        }
    }

    static class ToolBarsPanel extends ExtJTabbedPane
    {

        public ToolBarEditPanel editPanel;

        public ToolBarsPanel(Sandbox sandbox, ViewPreference pref)
        {
            // The edit panel works on the toolbar preference of the given preference, and
            // refreshEditPanel saves its state back into it.
            editPanel = new ToolBarEditPanel();
            editPanel.populate(new ContractToolBar.ToolBarMap(Util.getSandbox(), null), null,
                    new ToolBarPreference[] { pref.getToolBarPreference() });
            appendBundleTab(bundle, "ContractTab", editPanel);
        }

        public void refreshEditPanel()
        {
            this.editPanel.save();
        }
    }

    static class ViewPreferencePlugin extends ExtJTabbedPane implements ChangeListener,
            UserOptionsDialogPlugin
    {

        /** The actual preference we are editing. */
        public ViewPreference original;

        /** The copy that we show and edit. */
        private ViewPreference edited;

        /** The panels in the options dialog. */
        public FieldGridColumnModelEditPanel columnEditPanel;
        public DistrViewEditPanel distrEditPanel;
        public EditPanel editPanel;
        private FiltersAndSortingOptionsPanel filtersPanel;
        private PageSetupChooserPanel pageSetupPanel;

        private UserOptionsMasterDialog masterDialog = null;

        public transient ToolBarsPanel toolBarsPanel;

        /** Creates a new instance. */
        public ViewPreferencePlugin(ViewPreference pref, FieldListProvider providers[],
                FieldListProvider sortProviders[])
        {
            masterDialog = null;

            original = pref;
            // Every panel edits this clone, so nothing reaches original before reset copies the
            // clone back.
            edited = (ViewPreference) pref.clone();
            Sandbox sandbox = edited
                    .getSandbox();
            columnEditPanel = createColumnPanel(sandbox, edited, providers, true, false);

            distrEditPanel = new DistrViewEditPanel(sandbox, edited, providers, sortProviders);

            editPanel = edited.getEditPanel();
            toolBarsPanel = new ToolBarsPanel(Util.getSandbox(), edited);
            pageSetupPanel = new PageSetupChooserPanel(null, edited.getPageSetupPreference());

            // Filter objects for requests/commitments.
            ViewPrefFilterListProvider requestListProvider = new ResourceRequestViewPrefFilterListProvider(
                    edited.getSandbox(), edited.requestFilters);
            ViewPrefFilterListProvider commitListProvider = new ResourceCommitmentViewPrefFilterListProvider(
                    edited.getSandbox(), edited.commitmentFilters);
            // Filter providers come in request, commitment order, matching the two sort providers
            // below.
            ViewPrefFilterListProvider filterListProviders[] = { requestListProvider,
                    commitListProvider, };

            // Sort lists for requests/commitments.
            final DefaultFieldSortListProvider sortListProvider = new DefaultFieldSortListProvider(
                    edited.getSortFields(), sandbox.getRequestFieldProvider(),
                    edited);
            // The second sort provider edits the distribution sort list with commitment fields;
            // the outliner below shows it indented under the main sort fields.
            final DefaultFieldSortListProvider distrListProvider = new DefaultFieldSortListProvider(
                    edited.getSortList(), sandbox.getCommitmentFieldList(),
                    edited);
            FieldSortListProvider fieldProviders[] = { sortListProvider, distrListProvider, };

            // The outliner shows two entries in one column, with the
            // distr sort list indented.

            Outliner outliner = new Outliner()
            {

                @Override
                public Object getParentOf(Object child)
                {
                    // The distribution sort provider's parent is the main one, and everything else
                    // is a root.
                    if (child == distrListProvider)
                    {
                        return sortListProvider;
                    }
                    return null;
                }

                @Override
                public int getLevelOf(Object node)
                {
                    if (node == distrListProvider)
                    {
                        return 1;
                    }
                    return 0;
                }

                @Override
                public boolean isExpandable(Object node)
                {
                    // Only the main sort provider expands, and childrenOf gives it a one-element
                    // list holding the distribution provider.
                    return node == sortListProvider;
                }

                @Override
                public boolean hasChildrenOf(Object node)
                {
                    return false;
                }

                @Override
                public void setExpanded(Object node, boolean expand)
                {
                }

                @Override
                public ExtIterator childrenOf(Object node)
                {
                    if (node == sortListProvider)
                    {
                        LinkedNodeList list = new LinkedNodeList();
                        list.add(distrListProvider);
                        return list.toExtIterator();
                    }
                    return null;
                }
            };


            // Filters and sorting on one tab.
            filtersPanel = new FiltersAndSortingOptionsPanel(
                    sandbox, fieldProviders,
                    filterListProviders, outliner, true);


            // Tab order fixes the indices used by showOptions: 0 Spreadsheet, 1 Filters and
            // Sorting, 2 Distr, then the edit panel, Toolbars and Page Setup.
            addBundleTab(bundle, "Spreadsheet", columnEditPanel);
            addBundleTab(bundle, "Filters_and_Sorting", filtersPanel);
            addBundleTab(bundle, "Distr", distrEditPanel);
            addBundleTab(editPanel.getResourceBundle(), editPanel.getTitle(), (Component) editPanel);
            addBundleTab(bundle, "Toolbars", toolBarsPanel);
            addBundleTab(bundle, "Page_Setup", pageSetupPanel);

            // Each tab switch refreshes the master dialog's help key.
            addChangeListener(new ChangeListener()
            {

                @Override
                public void stateChanged(ChangeEvent e)
                {
                    updateHelp();
                }
            });

            columnEditPanel.setGridName("gridRacContractDistrFieldGridColModel");
            setName("tbp" + getBaseName() + "PrefPlugin");
        }

        @Override
        public void attachDialog(UserOptionsMasterDialog dialog)
        {
            // Select spreadsheet tab.
            masterDialog = dialog;
            // masterDialog is set first so updateHelp reaches the dialog; the Spreadsheet tab is
            // selected each time the plugin is attached.
            getModel().setSelectedIndex(0);
            updateHelp();
        }

        public FieldGridColumnModelEditPanel createColumnPanel(FieldSandbox sandbox,
                ViewPreference pref, FieldListProvider providers[], boolean arrangeRows,
                boolean arrangeColumns)
        {
            // The preference's field column model must be a DefaultFieldGridColumnModel for this
            // cast.
            return new FieldGridColumnModelEditPanel(sandbox,
                    (DefaultFieldGridColumnModel) pref.getFieldColumnModel(), providers);
        }

        @Override
        public boolean isAvailable()
        {
            return true;
        }

        /**
         * Every panel writes into edited first, because the change test below compares the
         * finished copy with the original.
         */
        @Override
        public void reset()
        {
            // Push the edit panels' changes into the edited copy.
            editPanel.apply();

            columnEditPanel.applyChanges();
            distrEditPanel.apply();

            toolBarsPanel.refreshEditPanel();

            // The page setup panel returns the preference that is now current.
            edited.setPageSetup(pageSetupPanel.getSelectedPreference());

            // Keep the original's localized name.
            edited.setLocalizableString(original.getLocalizableString());

            // Mark the original as changed if the edits differ from it.
            if (edited.sandbox.containsItem((Object) original)
                    && !SerializableMatcher.isSerializedEqual(original, edited))
            {
                // Serialized equality is the change test, so edits that leave every externalized
                // field equal do not mark the item changed, and items the sandbox does not hold
                // are never marked.
                edited.sandbox.markChanged(original);
            }

            // Make current options resource item reflect the changes.
            original.copyFrom(edited);
            // After copying, original is revalidated against the global sandbox, and message 39
            // makes views rebuild from it.
            original.isValid(Util.getSandbox());

            Util.getSandbox().getBroadcaster().broadcast(this, 39);
        }

        @Override
        public Component asComponent()
        {
            return this;
        }

        @Override
        public String getHelpKey(UserOptionsTreeNode node)
        {
            return this.getCurrentHelpKey();
        }

        @Override
        public void onOptionChanged(UserOptionItem option)
        {
            updateHelp();
        }

        /**
         * Does nothing until attachDialog has set masterDialog.
         */
        public void updateHelp()
        {
            if (masterDialog != null)
            {
                masterDialog.setHelpKey(getCurrentHelpKey());
            }
        }

        public String getCurrentHelpKey()
        {
            // The filters, toolbar and page setup tabs have no mapping and give a null help key.
            if (getSelectedComponent() == columnEditPanel)
            {
                return "dlgOptions.cmpResources.modResourceContract.tabSpreadsheet"; //$NON-NLS-1$
            }
            else if (getSelectedComponent() == distrEditPanel)
            {
                return "dlgOptions.cmpResources.modResourceContract.tabDistribution"; //$NON-NLS-1$
            }
            else if (getSelectedComponent() == editPanel)
            {
                return "dlgOptions.cmpResources.modResourceContract.tabSpreadsheetFonts"; //$NON-NLS-1$
            }
            else
            {
                return null;
            }
        }

        @Override
        public void stateChanged(ChangeEvent e)
        {
            // Refreshes the column panel's layout when a change event is delivered to this plugin
            // as a ChangeListener.
            columnEditPanel.refreshLayout();
        }
    }
}
