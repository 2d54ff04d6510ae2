/*
 * Shows cost items in a horizontal split pane: on the left is an outline grid of cost, project and
 * task rows, and on the right a time-distribution grid. Both grids share one RowModel and the
 * display list of fieldDataModel. The constructor builds the preference and filter managers, the
 * outliner, both grids and their data models, then cross-wires vertical scrolling so that each
 * data model follows the other grid. Rows come from getCostIterator, which nests cost, project and
 * task iterators through ProjIterFromCostProvider and TaskIterFromProjProvider and flattens them
 * into ResFDP entries. Sandbox messages handled in onMessage reload resources, rebuild the display
 * list, reapply the active ViewPreference or repaint. init registers listeners and restores scroll
 * state, and start unregisters them and captures that state back into the ViewPreferenceList.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.ActiveItemDistrGridColumnModel;
import com.selsaza.psnext.framework.ActiveItemFieldGridColumnModel;
import com.selsaza.psnext.framework.Coscrollable;
import com.selsaza.psnext.framework.DateRangeDataModel;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExpressionDateRange;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.FDPArrayListDataFlavor;
import com.selsaza.psnext.framework.FieldSortObject;
import com.selsaza.psnext.framework.FieldSortObjectList;
import com.selsaza.psnext.framework.FieldUser;
import com.selsaza.psnext.framework.FilteredColorItem;
import com.selsaza.psnext.framework.IndexerFieldGridDataModel;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.LoadInterruptedException;
import com.selsaza.psnext.framework.MessageNotifyHelper;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.Plugin;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.graph.FieldGraphData;
import com.selsaza.psnext.graph.FieldYAxisData;
import com.selsaza.psnext.graph.GraphCellRendererCache;
import com.selsaza.psnext.graph.GraphField;
import com.selsaza.psnext.projectplanner.actions.CostItemDistrAction;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultFieldSortListProvider;
import com.selsaza.psnext.spreadsheet.DistrGridColumnModel;
import com.selsaza.psnext.spreadsheet.DistrGridColumnModelProvider;
import com.selsaza.psnext.spreadsheet.FieldColumn;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelProvider;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridDistrColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDistrDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridTextRenderer;
import com.selsaza.psnext.spreadsheet.FieldSortListProvider;
import com.selsaza.psnext.spreadsheet.FieldsByCategoryEditDialog;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellHeaderRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridDisplayList;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.GridScrollState;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.GridTransferData;
import com.selsaza.psnext.spreadsheet.MultiFieldColumn;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentEvent;
import com.selsaza.psnext.spreadsheet.ScrollEvent;
import com.selsaza.psnext.spreadsheet.ScrollListener;
import com.selsaza.psnext.util.ActivatePreferenceHelper;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.ActivePreferenceItemGetter;
import com.selsaza.psnext.util.ActivePreferenceItemProvider;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.DefaultWithGridPreferenceItem;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtJSplitPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FDPScrollListener;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.MutableTabIdProvider;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.NestedIterator;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Outliner;
import com.selsaza.psnext.util.OutlinerIterator;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PageSetupChooserPanel;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JSplitPane;
import javax.swing.TransferHandler;

/**
 * The cost item distribution view.
 */
public class CostItemDistrView extends ExtJSplitPane implements MessageListener, ActiveItemPreferenceListProvider, Cloner,
    Coscrollable, PropertyChangeListener, FieldGrid.EditDialogProvider, FieldGridColumnModelProvider,
    PagePrinter.PrintPageIteratorProvider, FDPScrollListener, GridSelectionListener, TaskGridProvider,
    ActivePreferenceItemProvider, ViewPreferences.IndexProvider, PortUtilities.BestFocusableComponentProvider, Plugin,
    PagePrinter.PageSetupOwnerProvider {
  /** The localized resources for the view. */
  public static ResourceBundle bundle = ExtResourceBundle.getBundle("projectplanner.CostItemDistrView");

  /** Creates a new instance of CostItemDistrView. */
  public CostItemDistrView(Sandbox sandbox, ExtActionDelegator costItemDistrActionDelegator, long viewType) {
    // Horizontal split with continuous layout; the field grid is added as the left component and
    // the distribution grid as the right one further down.
    super(JSplitPane.HORIZONTAL_SPLIT, true);
    // The fixed view name is also the prefix of the sort menu item names built in FldGrid and of
    // the options plugin name.
    setName(viewName());

    // Create the helper object
    printCommandHelper = new PagePrinter.PrintCommandHelper(costItemDistrActionDelegator, this);

    setBorder(null);

    //***********
    // Models
    //***********
    this.sandbox = sandbox;
    // The same delegator is cast to DockableComponent below to reach its instance state, which
    // creates the preference and filter managers.
    this.actionDelegator = costItemDistrActionDelegator;
    // viewType must be set before the data models are built, because the inner FieldDataModel and
    // DistrDataModel constructors pass the outer viewType to their superclasses.
    this.viewType = viewType;

    // Only these three view types narrow the resource list to the performing organisations; for
    // any other type performingOrgs stays null and loadResources keeps every cost.
    if (viewType == 2L || viewType == 4L || viewType == 32768L) {
      performingOrgs = PerformingOrgs.create(sandbox.getOrganizations(viewType));
    }

    // Resource list
    loadResources();

    // Preferences
    InstanceState instanceState = ((DockableComponent) costItemDistrActionDelegator).getInstanceState();
    // Preference manager index 5 is the same value getIndex and ViewPreference.getIndex return;
    // its active item becomes viewPreference a few lines below.
    preferenceManager = instanceState.createPreferenceManager(5, viewType);
    // Three filter managers: outline filters feed ProjectFilterCriteria, distribution filters feed
    // TaskFilterCriteria, and field filters feed FilterCriteria and FiltersUseField.
    outlineFilterManager = instanceState.createFilterManager(1);
    distrFilterManager = instanceState.createFilterManager(2);
    fieldFilterManager = instanceState.createFilterManager(11);
    // The outliner, both grids and the splitter setup read this preference, so it must be fetched
    // before them; later switches go through setActivePreferenceItem.
    viewPreference = (ViewPreference) preferenceManager.getActiveItem();
    // Both data models share this one iterator provider; fillIteratorProvider resets and refills
    // its context before each summary iterator is built.
    iteratorProvider = new FieldIteratorProvider(sandbox, viewType);

    // Outliner
    outliner = new ResFDPOutliner(sandbox, viewPreference.showAllProjects, viewType);

    // Filter criteria
    filterCriteria = new FilterCriteria();

    // Field grid models
    fieldColumnModel = new ActiveItemFieldGridColumnModel(preferenceManager, this);
    // The model receives the resources list itself; loadResources clears and refills this same
    // list rather than replacing it.
    fieldDataModel = new FieldDataModel(sandbox, resources);
    // One RowModel instance is handed to both grids, and its indexer comes from distrDataModel, so
    // both panes read rows from the same source.
    rowModel = new RowModel();
    fieldGrid = new FldGrid(sandbox, actionDelegator, fieldDataModel, rowModel, fieldColumnModel, outliner);
    // The back reference is set only after the grid exists, since the grid constructor takes the
    // model as an argument.
    fieldDataModel.grid = fieldGrid;
    // The model listens for data events from its own grid.
    fieldGrid.addDataListener((GridDataListener) fieldDataModel);

    // Header height, row height and margin come from the preference's column model; the
    // preference-apply case in onMessage repeats these three calls.
    fieldGrid.setHeaderHeight(viewPreference.columnModel.getHeaderHeight());
    fieldGrid.setRowHeight(viewPreference.columnModel.getRowHeight());
    fieldGrid.setRowMargin(viewPreference.columnModel.getRowMargin());

    // Edit dialog provider
    fieldGrid.setEditDialogProvider(this);

    // Row model
    ((RowModel) fieldGrid.getRowModel()).setGrid(fieldGrid);

    // Initial fields for first column
    fieldGrid.setFields(new Field[] { sandbox.getCostFields().descriptionField, sandbox.getTaskFields().nameField,
        sandbox.getProjectFields().nameField });
    // Selections in either grid reach onSelectionChanged, which selects the row's resource and
    // provider.
    fieldGrid.addSelectionListener(this);

    // Distr field grid models
    distrColumnModel = new ActiveItemDistrGridColumnModel(preferenceManager, this);
    // The model is created before distrGrid is assigned, so DistrDataModel code that touches
    // distrGrid, such as setDisplayFlags, has to allow it to be null.
    distrDataModel = new DistrDataModel(sandbox);
    // The distribution grid gets this view as its host and the same rowModel as the field grid.
    distrGrid = new DistrGrid(sandbox, actionDelegator, this, distrDataModel, rowModel, distrColumnModel);
    distrDataModel.grid = distrGrid;
    distrGrid.addDataListener((GridDataListener) distrDataModel);

    // Edit dialog provider
    distrGrid.setEditDialogProvider(new DistrEditDialogProvider());

    // Row model
    ((RowModel) distrGrid.getRowModel()).setGrid(distrGrid);
    distrGrid.addSelectionListener(this);

    // Initial model
    syncTo(false, null);

    // Cross-listen
    fieldGrid.addVerticalScrollListener(distrDataModel);
    // Cross-listening: fieldDataModel follows distrGrid's vertical scrolls here, and
    // distrDataModel follows fieldGrid's vertical scrolls just above.
    distrGrid.addVerticalScrollListener(fieldDataModel);
    // Horizontal scrolls reach DistrDataModel.scrolled, which prunes invalid cached graph
    // renderers when xOffset is 1.
    distrGrid.addHorizontalScrollListener(distrDataModel);

    // Layout is needed when divider changes position
    addPropertyChangeListener(this);

    // The initial sort uses the sandbox user options; SortListener applies newly accepted options
    // later.
    fieldDataModel.sort(sandbox.getUserOptions().getSortOptions());

    // LEFT and RIGHT fix which pane each grid occupies; syncDividerState relies on the field grid
    // being the left pane when it decides whether that grid is full width.
    add(fieldGrid, JSplitPane.LEFT);
    add(distrGrid, JSplitPane.RIGHT);

    // The sort and filter arrays are index-aligned: entry 0 is cost, entry 1 project and entry 2
    // task.
    FieldSortObjectList sorts[] = {
        viewPreference.getCostSorts(),
        viewPreference.getProjectSorts(),
        viewPreference.getTaskSorts()
    };
    FilterList filters[] = {
        viewPreference.getCostFilters(),
        viewPreference.getProjectFilters(),
        viewPreference.getTaskFilters()
    };
    // The id list orders the levels 11, 1, 2, matching the cost, project and task order of the
    // arrays; getSortsFor pairs the same ids with the cost, project and task sorts.
    LinkedNodeList l = new LinkedNodeList();
    l.add(new Integer(11));
    l.add(new Integer(1));
    l.add(new Integer(2));
    // Update the display list
    fieldDataModel.displayList.update(sorts, filters, outliner, getCostIterator(false, false), l);
  }

  /**
   * Fixed name used for the component, the options plugin name and the sort menu item names.
   */
  public static String viewName() {
    return "vwCostItemDistr";
  }

  /**
   * The clone is a new view built from the same sandbox, delegator and view type, so it gets its
   * own grids, models and managers.
   */
  public Object clone() {
    CostItemDistrView clone = new CostItemDistrView(sandbox, actionDelegator, viewType);
    // Cloning should replicate the outline node open/closed state
    clone.outliner.collapsedNodes = (HashSet) outliner.collapsedNodes.clone();
    return clone;
  }

  //***********************************************************************************
  // Checkout/checkin
  //***********************************************************************************
  public InstanceState.PreferenceManager preferenceManager = null;
  public InstanceState.FilterManager outlineFilterManager = null;
  public InstanceState.FilterManager distrFilterManager = null;
  public InstanceState.FilterManager fieldFilterManager = null;

  //***********************************************************************************
  // Models
  //***********************************************************************************
  public ViewPreference viewPreference;

  public FieldDataModel fieldDataModel;
  public DistrDataModel distrDataModel;

  public Sandbox sandbox;
  public ExtActionDelegator actionDelegator;

  public FldGrid fieldGrid;
  public DistrGrid distrGrid;

  /** The actions we listen to */
  private ExtActionListenerList actionListeners;

  /** Helper class that deals with the printing-related actions */
  private PagePrinter.PrintCommandHelper printCommandHelper;

  /**
   * When gridColumnModel is set through setColumnModel, it takes the place of distrColumnModel on
   * distrGrid; onMessage puts it back after updating the preference columns.
   */
  private ActiveItemFieldGridColumnModel fieldColumnModel;
  private ActiveItemDistrGridColumnModel distrColumnModel;
  private GridColumnModel gridColumnModel;

  /**
   * Holds the collapsed-node set, which case 110 of onMessage clears and clone copies.
   */
  public ResFDPOutliner outliner;

  private FilterCriteria filterCriteria;

  /**
   * Null unless the view type is one of the three organisation-filtered types; when it is null,
   * loadResources keeps every cost.
   */
  public PerformingOrgs performingOrgs;

  /**
   * Set at the first layout with a positive width, once the saved splitter metrics have been
   * applied.
   */
  private boolean initialized = false;
  private RowModel rowModel;

  //***********************************************************************************
  // Data models
  //***********************************************************************************
  public ArrayList resources = new ArrayList();

  /** The over-allocation search dialog of the view. */
  public OverAllocationSearchDialog allocSearchDialog = null;

  /**
   * Rebuilds the resource list from the sandbox's cost items, keeping only those of the performing
   * organisations when those are set.
   */
  private void loadResources() {
    resources.clear();
    // Iterates every cost in the sandbox; each entry is cast to Resource, so every cost must also
    // be a Resource.
    ExtIterator resIter = sandbox.getCosts().iterator();
    for (resIter.reset(); resIter.hasNext();) {
      Resource r = (Resource) resIter.next();
      // With performingOrgs null every cost is kept; otherwise only the costs the organisations
      // contain are kept.
      if (performingOrgs == null || performingOrgs.containsResource(r)) {
        resources.add(r);
      }
    }
  }

  //***********************************************************************************
  // Tracking suppression
  //***********************************************************************************
  private boolean suppressSplitEvents = false;

  /** the current view type. */
  public long viewType;

  //***********************************************************************************
  // Activate/Deactivate
  //***********************************************************************************
  public void init() {
    // Message listening starts here and ends in start, which removes this listener.
    sandbox.getMessageNotify().addListener(this);
    // Without a delegator, no actions are registered and no data is reloaded or scroll state
    // restored here.
    if (actionDelegator != null) {
      // The listeners are kept in one list so that start can unregister all of them with a single
      // call.
      actionListeners = new ExtActionListenerList();
      actionListeners.add(actionDelegator, ExtActionIDs.ALLOC_SEARCH, new AllocSearchCommand());
      actionListeners.add(actionDelegator, ExtActionIDs.SORT, new SortListener());
      actionListeners.add(actionDelegator, ExtActionIDs.NEXT, new NextListener());
      actionListeners.add(actionDelegator, ExtActionIDs.PREVIOUS, new PreviousListener());
      actionListeners.add(actionDelegator, ExtActionIDs.SCROLL_INTO_VIEW, new ScrollIntoViewCommand());
      // The summarize-at-level listener keeps its own references to the outliner and the field
      // model passed in here.
      actionListeners.add(actionDelegator, ExtActionIDs.SUMMARIZE_AT_LEVEL, new SummarizeAtLevelListener(outliner, fieldDataModel));
      actionListeners.add(actionDelegator, ExtActionIDs.SUMMARIZE, new SummarizeListener());
      actionListeners.add(actionDelegator, ExtActionIDs.UNSUMMARIZE, new UnsummarizeListener());
      // Print commands go through the helper; start unregisters it again.
      printCommandHelper.register();

      // A zero minimum size lets the divider move all the way to the right, and syncDividerState
      // then marks the field grid as full width.
      distrGrid.setMinimumSize(new Dimension(0, 0));

      // Reload the data and apply the preferences
      onMessage(this, 110);
      // Together with the call above, this runs the reload path of case 110 (collapsed nodes
      // cleared, resources reloaded, display list rebuilt) and then the preference path of case
      // 109 in onMessage.
      onMessage(this, 109);

      ViewPreferenceList preferenceList = (ViewPreferenceList) getPreferenceList();
      // slotIndex is -1 when start found no slot under the focus column, so the distribution grid
      // scrolls only when a slot start time was saved.
      if (preferenceList.slotIndex >= 0) {
        distrGrid.scrollToColumn(distrDataModel.findSlot(preferenceList.slotIndex));
      }
      // Restores the field grid's scroll position that start captured.
      preferenceList.scrollState.restore(fieldGrid);

      Cost cost = sandbox.getSelectedCost();
      // With no selected cost, focus stays where the restored scroll state put it.
      if (cost != null) {
        // Focus on the selected cost; does not select it
        fieldGrid.setFocusCell(fieldDataModel.indexOf(cost), preferenceList.scrollState.getFocusColumn(), false);
      }
      // Keyboard focus goes to the field grid body.
      fieldGrid.getBody().requestFocus();
    }
  }

  public boolean isEnabled3() {
    return true;
  }

  /**
   * Counterpart of init: closes the over-allocation dialog, stops listening for messages and saves
   * the scroll state into the preference list.
   */
  public void start() {
    // Disposing the dialog fires windowClosed, whose listener sets allocSearchDialog back to null.
    if (allocSearchDialog != null) {
      allocSearchDialog.dispose();
    }
    sandbox.getMessageNotify().removeListener(this);
    if (actionDelegator != null) {
      // actionListeners is still null if init never ran with a delegator.
      if (actionListeners != null) {
        actionListeners.unregisterAll(actionDelegator);
      }
      printCommandHelper.unregister();

      ViewPreferenceList preferenceList = (ViewPreferenceList) getPreferenceList();
      preferenceList.scrollState.capture(fieldGrid);
      // The slot under distrGrid's focus column is saved as its start time, which init turns back
      // into a column with findSlot; a missing slot stores -1 so init skips that scroll.
      Slot slot = distrDataModel.getSlot(0, distrGrid.getFocusColumn());
      preferenceList.slotIndex = slot != null ? slot.getStart() : -1L;
    }
  }

  public boolean isActive() {
    return true;
  }

  public void stop() {
  }

  public void unload() {
  }

  //***********************************************************************************
  // Titlebar
  //***********************************************************************************
  public ActiveItemPreferenceList getPreferenceList() {
    return preferenceManager.getList();
  }

  /**
   * The owner callback lets the preference ask this view to reapply itself; a null preference is
   * stored as it is and gets no owner.
   */
  public void setActivePreferenceItem(PreferenceItem preference) {
    viewPreference = (ViewPreference) preference;
    if (viewPreference != null) {
      viewPreference.setOwner(new DistrViewPreference.Owner() {
        @Override
        public void refresh(Sandbox sb, boolean prefChanged) {
          // applyPreferenceItem only sends message 124, which onMessage handles by reapplying the
          // active preference.
          applyPreferenceItem();
        }
      });
    }
  }

  public PreferenceItem getActivePreferenceItem() {
    return viewPreference;
  }

  public void applyPreferenceItem() {
    sandbox.getMessageNotify().send(this, 124);
  }

  /**
   * The same index passed to createPreferenceManager and returned by ViewPreference.getIndex.
   */
  public int getIndex() {
    return 5;
  }

  public static String getActionKey() {
    // The rights key joins the planner label and the cost utilization label with a colon.
    return Rights.plannerLabel + ":" + CostItemDistrAction.costUtilizationLabel;
  }

  //***********************************************************************************
  // ViewPreferences API
  //***********************************************************************************
  public FieldGridColumnModel getFieldGridColumnModel() {
    return viewPreference.getFieldGridColumnModel();
  }

  @Override
  public String getKey() {
    return getActionKey();
  }

  public PagePrinter.PageSetupOwner getPageSetupOwner() {
    return viewPreference;
  }

  /**
   * Focus requests go to the field grid, not to the distribution grid.
   */
  public Component getFocusComponent() {
    return fieldGrid.getFocusComponent();
  }

  @Override
  public void dispose() {
    // Empty
  }

  public PrintPageIterator[] createIterators(PageSetupPreference preference) {
    // Printing pages through the field grid body first, then through the distribution grid body.
    return new PrintPageIterator[] { fieldGrid.getBody(), distrGrid.getBody() };
  }

  @Override
  public boolean hasPreview() {
    return true;
  }

  /**
   * A field counts as used when the field filter manager uses it, when the active preference is
   * not a filter-list provider, or when that provider's accepts2 finds it; MessageNotifyHelper
   * consults this to decide whether a field change needs a refresh.
   */
  class FiltersUseField implements FieldUser {
    public boolean acceptsField(Field field) {
      return fieldFilterManager.usesField(field, viewType)
          || !(CostItemDistrView.this.getActivePreferenceItem() instanceof ViewPrefFilterListProvider)
          || ((ViewPrefFilterListProvider) CostItemDistrView.this.getActivePreferenceItem()).accepts2(field);
    }
  }

  //***********************************************************************************
  // Message handling
  //***********************************************************************************
  public void onMessage(Object source, int messageId) {
    // Message ids fall into groups: field changes refresh only when FiltersUseField cares; reload
    // ids rebuild resources and fall through to the display-list rebuild; 100 updates the grids
    // that did not send it; 108 syncs selection; 109, 124 and 141 reapply the preference; 114
    // refreshes for other senders.
    switch (messageId) {
      case 4:
      case 12:
      case 16:
      case 105:
      case 106:
      case 210:
      case 212:
      case 213:
      case 214:
      case 215:
      case 216: {
        // Both models and grids refresh only if the change touches a field that the filters or the
        // preference use.
        if (MessageNotifyHelper.isRefreshNeeded(sandbox, new FiltersUseField(), messageId)) {
          fieldDataModel.refresh();
          fieldGrid.repaint();
          distrDataModel.refresh();
          distrGrid.repaint();
        }
        break;
      }
      case 110:
        // Only 110 forgets the collapsed outline nodes, then continues through the reload and
        // display-list cases.
        outliner.collapsedNodes.clear();
        //$FALL-THROUGH$
      case 102:
      case 104:
      case 113:
      case 163:
        // The organisations are reloaded before loadResources, because loadResources filters
        // against performingOrgs.
        if (viewType == 2L || viewType == 4L || viewType == 32768L) {
          performingOrgs = PerformingOrgs.create(sandbox.getOrganizations(viewType));
        }
        loadResources();
        // The models are resorted after the reload, and execution then falls through so the
        // display list is rebuilt from the new resources.
        fieldDataModel.sort(sandbox.getUserOptions().getSortOptions());
        //$FALL-THROUGH$
      case 17:
      case 101:
      case 103:
      case 107:
      case 158:
      case 164:
      case 166:
      case 218: {
        // Update the display list
        if (fieldDataModel.displayList != null) {
          // The rebuild runs only when the display list exists; sorts and filters are reread from
          // viewPreference on each message, so edits to its lists take effect here.
          FieldSortObjectList sorts[] = {
              viewPreference.getCostSorts(),
              viewPreference.getProjectSorts(),
              viewPreference.getTaskSorts()
          };
          FilterList filters[] = {
              viewPreference.getCostFilters(),
              viewPreference.getProjectFilters(),
              viewPreference.getTaskFilters()
          };
          LinkedNodeList l = new LinkedNodeList();
          l.add(new Integer(11));
          l.add(new Integer(1));
          l.add(new Integer(2));
          fieldDataModel.displayList.update(sorts, filters, outliner, getCostIterator(false, false), l);
        }

        fieldDataModel.refresh();
        fieldGrid.repaint();
        distrDataModel.refresh();
        distrGrid.repaint();
        break;
      }
      case 100: {
        // The grid that sent the message is skipped, and only the other grid's display is updated.
        if (source != fieldGrid) {
          fieldGrid.updateDisplay();
        }
        if (source != distrGrid) {
          distrGrid.updateDisplay();
        }
        break;
      }
      case 108: {
        if (MessageNotifyHelper.isRefreshNeeded(sandbox, new FiltersUseField(), messageId)) {
          fieldDataModel.refresh();
          fieldGrid.repaint();
          distrDataModel.refresh();
          distrGrid.repaint();
        }
        // Changes in the selected resource need to update the selection.
        if (source != fieldGrid) {
          // The sandbox's selected resource is looked up with ResFDPEqualator and selected in each
          // grid that did not send the message, passing whether that grid has focus.
          fieldGrid.setSelectedRow(fieldDataModel.indexOf(sandbox.getResourceList().getSelected(), new ResFDPEqualator()),
              fieldGrid.hasFocus());
        }

        if (source != distrGrid) {
          distrGrid.setSelectedRow(distrDataModel.indexOf(sandbox.getResourceList().getSelected(), new ResFDPEqualator()),
              distrGrid.hasFocus());
        }
        break;
      }
      case 109:
      case 124:
      case 141: {
        // Update the active item if necessary.
        ActivatePreferenceHelper.activate(this, this, messageId, 141);

        // The outliner recurses across projects only when the preference shows all projects.
        outliner.setRecursive(viewPreference.showAllProjects);

        // Update the display list
        if (fieldDataModel.displayList != null) {
          FieldSortObjectList sorts[] = {
              viewPreference.getCostSorts(),
              viewPreference.getProjectSorts(),
              viewPreference.getTaskSorts()
          };
          FilterList filters[] = {
              viewPreference.getCostFilters(),
              viewPreference.getProjectFilters(),
              viewPreference.getTaskFilters()
          };
          LinkedNodeList l = new LinkedNodeList();
          l.add(new Integer(11));
          l.add(new Integer(1));
          l.add(new Integer(2));
          fieldDataModel.displayList.update(sorts, filters, outliner, getCostIterator(false, false), l);
        }

        // Copy the state of the column model to the grid.
        fieldColumnModel.updateModel(viewPreference);
        fieldGrid.setHeaderHeight(viewPreference.columnModel.getHeaderHeight());
        fieldGrid.setRowHeight(viewPreference.columnModel.getRowHeight());
        fieldGrid.setRowMargin(viewPreference.columnModel.getRowMargin());

        // This is checked before updateModel: if distrGrid was showing the custom model set
        // through setColumnModel, that model is put back afterwards so the preference update does
        // not replace it.
        boolean gridOnCustomModel = distrGrid.getColumnModel() == gridColumnModel;

        distrColumnModel.updateModel(viewPreference);
        if (gridOnCustomModel) {
          distrGrid.setColumnModel(gridColumnModel);
        }
        distrGrid.setRowHeight(viewPreference.distrColumnModel.getRowHeight());
        distrGrid.setRowMargin(viewPreference.distrColumnModel.getRowMargin());

        fieldDataModel.refresh();
        distrDataModel.refresh();
        // The shared row model's cache is cleared after both models refresh, so its rows are
        // recomputed from the new data.
        rowModel.invalidateCache();

        // Apply the display flags of the distribution model
        syncScroll(distrDataModel);

        // The listener is removed while resetLayout applies the saved splitter metrics, so the
        // divider move is not handled by propertyChange and saved back as a user change.
        removePropertyChangeListener(this);
        resetLayout();
        addPropertyChangeListener(this);
        // Repaint
        fieldGrid.repaint();
        distrGrid.repaint();

        // Sends 114 so that other listeners refresh; this view skips its own 114 because the
        // source is this view.
        sandbox.getMessageNotify().send(this, 114);
        break;
      }
      case 114: {
        if (source != this) {
          fieldDataModel.refresh();
          distrDataModel.refresh();
          fieldGrid.repaint();
          distrGrid.repaint();
        }
        break;
      }
      default:
        break;
    }
  }

  public FieldGrid getGrid() {
    return fieldGrid;
  }

  //***********************************************************************************
  // Scrolling
  //***********************************************************************************
  private void syncDividerState() {
    // Full width means the divider sits at its maximum, width minus divider size; for example, a
    // width of 800 and a divider size of 8 give 792, and only a divider at exactly 792 marks the
    // field grid full width.
    int dividerLocation = getDividerLocation();
    int maximumDividerLocation = getWidth() - getDividerSize();
    fieldGrid.setFullWidth(dividerLocation == maximumDividerLocation);
  }

  public void syncScroll(CoscrollDistrDataModel model) {
    // showCategory is passed through from the model, and showField selects this view as the
    // coscroller, which syncTo turns into a true field flag.
    syncTo(model.isShowCategory(), model.isShowField() ? this : null);
  }

  public void syncTo(boolean showCategory, Coscrollable coscroller) {
    // The category flag is stored in the preference's distribution columns; the second model flag
    // is true only when the coscroller is this view, so null or another view gives false.
    viewPreference.distrColumnModel.setShowSecondary(showCategory);
    distrDataModel.setDisplayFlags(showCategory, coscroller == this);
  }

  public void addScrollListener(ScrollListener listener) {
    distrDataModel.addScrollListener(listener);
  }

  public void removeScrollListener(ScrollListener listener) {
    distrDataModel.removeScrollListener(listener);
  }

  public ScrollListener getScrollListener() {
    return distrDataModel;
  }

  public void addPropertyChangeListener2(PropertyChangeListener listener) {
    addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener2(PropertyChangeListener listener) {
    removePropertyChangeListener(listener);
  }

  public PropertyChangeListener getPropertyChangeListener() {
    return this;
  }

  public void finishAttach() {
    // Announces the current divider location to property listeners and fires the date scroll; this
    // goes through the overridden firePropertyChange, so it is dropped while split events are
    // suppressed.
    firePropertyChange(JSplitPane.DIVIDER_LOCATION_PROPERTY, 0, getDividerLocation());
    distrDataModel.fireDateScroll();
  }

  public GridColumnModel getColumnModel() {
    return distrColumnModel;
  }

  public void setColumnModel(GridColumnModel model) {
    // Null puts the view's own distribution column model back on distrGrid.
    gridColumnModel = model;
    if (gridColumnModel != null) {
      distrGrid.setColumnModel(gridColumnModel);
    } else {
      distrGrid.setColumnModel(distrColumnModel);
    }
  }

  public void resetLayout() {
    applySplitterMetrics(viewPreference.splitterMetrics);
  }

  /**
   * Saves the divider position. When the preference is a shared item (outside corporate preference
   * mode) a user copy (a clone) is added, updated and saved, so the change goes through the normal preference
   * path.
   */
  private void saveSplitState() {
    // Update only the divider location
    if (Client.isCorporatePrefsMode() || viewPreference.isPersonal()) {
      // In corporate preference mode, or for a personal item, the metrics are written into the
      // current preference without saving the list.
      viewPreference.splitterMetrics = getSplitterMetrics();
    } else {
      // A user copy of the shared item
      viewPreference = (ViewPreference) preferenceManager.copyItem(viewPreference, true);
      // Update the same way as above
      viewPreference.splitterMetrics = getSplitterMetrics();
      // Save the list
      preferenceManager.save();
    }
  }

  public void doLayout() {
    // Prevent the event caused by split from
    // being handled while laying out
    removePropertyChangeListener(this);
    // The saved splitter metrics are applied once, at the first layout with a positive width,
    // because before then the pane has no size to place the divider in.
    if (!initialized && getWidth() > 0) {
      resetLayout();
      initialized = true;
    }
    // The listener is added back after the layout, and the full-width flag is then recomputed from
    // the final divider position.
    super.doLayout();
    addPropertyChangeListener(this);
    syncDividerState();
  }

  // Date range models
  public DateRangeDataModel getDateRangeModel() {
    return distrDataModel.getDateRangeModel();
  }

  public void setDateRangeModel(DateRangeDataModel model) {
    distrDataModel.setDateRangeModel(model);
  }

  public void firePropertyChange(String name, int oldValue, int newValue) {
    // While suppressed, int property changes are dropped; propertyChange sets the flag while
    // applying another view's metrics so the resulting divider move is not broadcast again.
    if (!suppressSplitEvents) {
      super.firePropertyChange(name, oldValue, newValue);
    }
  }

  public void propertyChange(PropertyChangeEvent e) {
    // This pane's own divider moves are saved and rebroadcast as a co-split property; a co-split
    // from another pane is applied only when it is aligned with this one, and is then saved as
    // well.
    Object source = e.getSource();
    // Direct property change from this pane
    if (source == this) {
      if (ExtJSplitPane.isDividerChange(e)) {
        saveSplitState();
        // Notify others that the divider state has changed
        firePropertyChange("co-split", null, new Coscrollable.SplitProperty(this, this));
      }
      // Indirect property change from another view
    } else if (e.getPropertyName().equals("co-split")) {
      Coscrollable.SplitProperty splitProperty = (Coscrollable.SplitProperty) e.getNewValue();
      // Respond only if the coscroller really
      // is aligned with this panel
      if (splitProperty.isAlignedWith(this)) {
        // Suppression keeps the applied divider change from reaching the source == this branch,
        // which would save the change and send a co-split back.
        suppressSplitEvents = true;
        // Synchronize
        applySplitterMetrics(((ExtJSplitPane) source).getSplitterMetrics());
        // Stop suppressing events
        suppressSplitEvents = false;
        // Save the effect of layout
        saveSplitState();
      }
    }
  }

  @Override
  public void scrollTo(int op, Field field) {
    // Only op 11 is handled; the field's column gets focus if the field column model contains it,
    // and the grid scrolls to the focus either way.
    if (op == 11) {
      int index = FieldGridColumnModel.Utilities.indexOfField(fieldColumnModel, field);
      if (index >= 0) {
        fieldGrid.setFocusColumn(index);
      }
      fieldGrid.scrollToFocus();
      distrGrid.repaint();
    }
  }

  //***********************************************************************************
  // Options dialog
  //***********************************************************************************
  public void showOptionsDialog(int selectedIndex, Point p) {
    // selectedIndex picks the plugin page; p, if given, picks the field-grid column under that
    // point.
    UserOptionsMasterDialog d = new UserOptionsMasterDialog();
    UserOptionsTreeNode node = d.selectNodeByItem(viewPreference);
    // The page and the column are set only when the selected node's plugin is a
    // ViewPreferencePlugin.
    if (node != null && node.getDialogPlugin() instanceof ViewPreferencePlugin) {
      ViewPreferencePlugin plugin = (ViewPreferencePlugin) node.getDialogPlugin();
      // Select the page
      plugin.setSelectedIndex(selectedIndex);
      // If there was an originating point, try to select the column
      if (p != null) {
        int col = fieldGrid.columnAtPoint(p);
        if (col >= 0) {
          // Select the column
          ((DistrViewPrefPlugin) plugin).columnModelPanel.selectColumn(col);
        }
      }
    }
    // The dialog's window state is restored after the page and column have been chosen.
    d.restoreWindowState();
  }

  public boolean handleDoubleClick(MouseEvent evt) {
    // A double-click in the field grid opens page 0 at the click point; DistrEditDialogProvider
    // opens page 1 with no point.
    showOptionsDialog(0, evt.getPoint());
    return true;
  }

  //***********************************************************************************
  // Data models
  //***********************************************************************************
  public ExtIterator getResourceIterator(boolean filtered) {
    // Iterates the loaded resources; when filtered is true, FilterCriteria checks each cost
    // against the field filters and the preference's criteria.
    CollectionExtIterator it = new CollectionExtIterator(resources);
    if (filtered) {
      return new CriteriaExtIterator(it, filterCriteria);
    } else {
      return it;
    }
  }

  public ExtIterator getProjectIterator() {
    // With all projects shown, this iterates the project list for the view type through
    // ProjectFilterCriteria; otherwise it yields only the view's current project.
    if (viewPreference.showAllProjects) {
      return new CriteriaExtIterator(sandbox.getProjectList().iterator(viewType), new ProjectFilterCriteria(sandbox, viewType,
        preferenceManager, outlineFilterManager));
    } else {
      return new OneObjectExtIterator(sandbox.getProject(viewType));
    }
  }

  public boolean isEditableCell(FieldGridDataModel model, int row, int col) {
    FieldDataProvider fdp = model.getProvider(row, col, false);
    // A cell is editable only when its provider is non-null, is not a Cost, and the view type is
    // not 8; for example, a task row cell can be editable while a cost row cell cannot.
    if (fdp != null && !(fdp instanceof Cost) && viewType != 8L) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Use the right provider for this owner, if possible
   */
  public FieldDataProvider resolveProvider(ResFDP owner, Field field) {
    // The owner's provider is used unchanged when there is no field, the field is synthetic, there
    // is no provider, or the field has the same provider id.
    if (field == null || field.isSynthetic() || owner.provider == null
        || owner.provider.getFieldDataProviderId() == field.getProviderId()) {
      return owner.provider;
    } else if (FieldListProvider.relations[owner.provider.getFieldDataProviderId()]
         [field.getProviderId()] == 1) {
      // When the relations table holds 1 for the pair of provider ids, findProvider supplies the
      // object that serves the field's provider id.
      return FieldIteratorProvider.findProvider(sandbox, owner.provider, field.getProviderId());
    } else if (owner.provider.getFieldDataProviderId() == 2) {
      // If the column field belongs to the assignment of the owner's resource, use that assignment
      Assignment a = ((Task) owner.provider).findAssignment(owner.resource, null);
      // For owners with provider id 2 (cast to Task), the task's assignment for the row's resource
      // is tried under the same relations check; with no assignment or no match, the owner's
      // provider is returned.
      if (a != null && FieldListProvider.relations[a.getFieldDataProviderId()]
           [field.getProviderId()] == 1) {
        return FieldIteratorProvider.findProvider(sandbox, a, field.getProviderId());
      }
    }
    return owner.provider;
  }

  //***********************************************************************************
  // Row iterator support
  //***********************************************************************************
  public FieldIteratorProvider iteratorProvider;

  public void fillIteratorProvider(ResFDP owner, FieldDataProvider provider) {
    // Context is rebuilt on every call: everything is cleared, the project iterator is set (null
    // for all projects, or the view's single project), then the resource, the task's project, the
    // owner provider and the given provider are put under their ids in that order.
    iteratorProvider.resetAll();
    iteratorProvider.setIterator(viewPreference.isShowAllProjects() ? null : new OneObjectExtIterator(
        sandbox.getProject(viewType)));
    iteratorProvider.putContext(11, owner.resource);
    Task task;
    if (owner.provider instanceof Task) {
      task = (Task) owner.provider;
      iteratorProvider.putContext(1, (Object) task.getProject());
    }
    iteratorProvider.putContext(owner.provider.getFieldDataProviderId(), (Object) owner.provider);
    iteratorProvider.putContext(provider.getFieldDataProviderId(), (Object) provider);
  }

  public void onSelectionChanged(GridSelectionEvent event) {
    // Only type 1 events are handled; the row's resource is selected before its provider.
    if (event.type == 1) {
      ResFDP fdp = fieldDataModel.getFdp(event.row);
      if (fdp != null) {
        fieldGrid.selectProvider((FieldDataProvider) fdp.resource);
        fieldGrid.selectProvider(fdp.provider);
      }
    }
  }

  //***********************************************************************************
  // Supporting classes
  //***********************************************************************************
  class FilterCriteria implements Criteria {
    /**
     * Non-cost objects always pass; a cost must pass the field filter manager and, when the active
     * preference is a Criteria, its accepts, which for ViewPreference evaluates the cost filters.
     */
    public boolean accepts(Object src) {
      if (src instanceof Cost) {
        Cost cost = (Cost) src;
        if (!fieldFilterManager.accepts(sandbox, cost, null, viewType)) {
          return false;
        }
        Criteria criteria = getActivePreferenceItem() instanceof Criteria ? (Criteria) getActivePreferenceItem() : null;
        if (criteria != null && !criteria.accepts(cost)) {
          return false;
        }
      }
      return true;
    }

    public Object clone() {
      // A fresh instance serves as the clone, since the criteria hold no state and read the view's
      // current managers and preference.
      return new FilterCriteria();
    }
  }

  /**
   * For each cost of the outer iterator, supplies the projects under it, each nested with its
   * tasks through TaskIterFromProjProvider.
   */
  class ProjIterFromCostProvider implements NestedIterator.IteratorProvider {
    public boolean isOuterKeyed() {
      return true;
    }

    private ExtIterator filterProjects(ExtIterator src) {
      // Projects pass through ProjectFilterCriteria using the outline filter manager.
      return new CriteriaExtIterator(src, new ProjectFilterCriteria(sandbox, viewType,
        preferenceManager, outlineFilterManager));
    }

    public ExtIterator iteratorFor(Object obj) {
      Cost cost = null;
      // The outer object can arrive as an iterator positioned on a cost or as the cost itself;
      // anything else fails Verify.check.
      if (obj instanceof ExtIterator) {
        cost = (Cost) ((ExtIterator) obj).current();
      } else if (obj instanceof Cost) {
        cost = (Cost) obj;
      } else {
        Verify.check(false, "Unexpected object type");
      }

      // For these three view types, projects come from ProjectHash.loadAssignments over
      // getProjectIterator and tasks use summary mode; for other types, a cost with an empty
      // project hash yields null and so no project rows.
      if (viewType == 2L || viewType == 4L || viewType == 32768L) {
        TaskIterFromProjProvider taskProv = new TaskIterFromProjProvider(cost, true);
        return new NestedIterator(filterProjects(ProjectHash.loadAssignments(sandbox, getProjectIterator(), cost, true)),
            taskProv, true);
      } else {
        if (cost.getProjectHash(sandbox).isEmpty()) {
          return null;
        } else {
          TaskIterFromProjProvider taskProv = new TaskIterFromProjProvider(cost, false);
          return new NestedIterator(filterProjects(cost.getProjectHash(sandbox).allProjects(sandbox.getLoadMode(), false)),
              taskProv, true);
        }
      }
    }
  }

  /**
   * Supplies the tasks of one project for the cost fixed at construction, filtered through
   * TaskFilterCriteria with the distribution filter manager.
   */
  class TaskIterFromProjProvider implements NestedIterator.IteratorProvider {
    public Cost cost;
    public boolean useSummary;

    public TaskIterFromProjProvider(Cost cost, boolean useSummary) {
      this.cost = cost;
      this.useSummary = useSummary;
    }

    public boolean isOuterKeyed() {
      return true;
    }

    private ExtIterator filterTasks(ExtIterator src) {
      return new CriteriaExtIterator(src, new TaskFilterCriteria(sandbox, distrFilterManager, viewType));
    }

    public ExtIterator iteratorFor(Object obj) {
      Project project = null;
      if (obj instanceof ExtIterator) {
        project = (Project) ((ExtIterator) obj).current();
      } else if (obj instanceof Project) {
        project = (Project) obj;
      } else {
        Verify.check(false, "Unexpected object type");
      }
      // The project is wrapped in a one-object iterator so that loadTaskIteratorFor sees exactly
      // one project.
      return filterTasks(ProjectHash.loadTaskIteratorFor(sandbox, new OneObjectExtIterator(project), cost, useSummary));
    }
  }

  /**
   * Refreshes the project hash, then flattens resource, project and task levels into one ResFDP list.
   * When summary is true the entries pass through the outliner, so collapsed nodes are skipped.
   */
  public ExtIterator getCostIterator(boolean filtered, boolean summary) {
    // The hash is refreshed first so the nested iterators read the current project and task links.
    ProjectHash.refresh(sandbox);
    // Nesting yields each cost, then its projects, then each project's tasks, so a cost's projects
    // and tasks follow it directly in the list.
    NestedIterator costIter = new NestedIterator(getResourceIterator(filtered), new ProjIterFromCostProvider(), true);
    ResFDPList list = new ResFDPList();
    for (costIter.reset(); costIter.hasNext();) {
      list.addEntry((FieldDataProvider) costIter.next());
    }
    ExtIterator entryIter = list.entryIterator();
    if (summary) {
      // The constructor and onMessage pass false here and hand the outliner to displayList.update
      // separately.
      entryIter = new OutlinerIterator(outliner, entryIter, null, false);
    }
    return entryIter;
  }

  /**
   * Opens the options dialog on the distribution page.
   */
  class DistrEditDialogProvider implements FieldGrid.EditDialogProvider {
    public boolean handleDoubleClick(MouseEvent e) {
      showOptionsDialog(1, (Point) null);
      return true;
    }
  }

  /**
   * Field-grid model: rows are ResFDP entries from the display list, and each cell's provider is
   * resolved per column through resolveProvider.
   */
  class FieldDataModel extends ResourceGridDataModel {
    public FieldDataModel(Sandbox sandbox, List resources) {
      super(sandbox, CostItemDistrView.this, resources, 101, viewType);
    }

    public boolean isCellEditable(int row, int col) {
      // A cell must pass both the superclass check and isEditableCell.
      if (super.isCellEditable(row, col)) {
        return isEditableCell(this, row, col);
      } else {
        return false;
      }
    }

    public ResFDP getFdp(int row) {
      IteratorIndexer indexer = getIndexer();
      // Returns null while the model has no indexer.
      return indexer != null ? (ResFDP) indexer.getItem(row) : null;
    }

    public FieldDataProvider getProvider(int row, int col, boolean create) {
      ResFDP owner = getFdp(row);
      // Rows without an owner or owner provider have no provider; otherwise the column field is
      // read for the owner's provider and passed to resolveProvider.
      if (owner != null && owner.provider != null) {
        // Find the column field, and use the right provider
        return resolveProvider(owner, super.getField(row, col, owner.provider));
      } else {
        return null;
      }
    }

    public Field getField(int row, int col, FieldDataProvider provider) {
      if (provider != null) {
        // A non-null provider is replaced by the row owner's provider, so the column field is
        // looked up for the row's own object; a null provider stays null.
        provider = getFdp(row).provider;
      }
      return super.getField(row, col, provider);
    }

    public ExtIterator getIterator(int row, int col, Field field, FieldDataProvider provider) {
      if (provider != null) {
        // The shared iterator provider is refilled for this row before the summary iterator for
        // the field's provider id is built.
        fillIteratorProvider(getFdp(row), provider);
        return iteratorProvider.buildSummaryIterator(provider, field.getProviderId(), null);
      }
      return null;
    }

    public ExtIterator getRowIterator() {
      // Unsorted display-list rows wrapped with viewOptions and the flag true; DistrDataModel
      // wraps the same list with false.
      return new DistrViewRowIterator(displayList.iterateUnsorted(), viewPreference.viewOptions, true);
    }

    // The rows that pass the filters, from the display list
    public ExtIterator getBackingIterator() {
      // Sorted rows filtered by a fresh FilterCriteria, with the outliner passed to the
      // display-list iterator.
      return new DistrViewRowIterator(new GridDisplayList.GDLCriteriaExtIterator(displayList.iterateSorted(),
          new FilterCriteria(), false, outliner), viewPreference.viewOptions, true);
    }

    /**
     * Header sort commands change the preference's sort list for the column field's provider id,
     * then send 124 so onMessage rebuilds the display list with the new sorts.
     */
    public void sortByColumn(int col) {
      Field field = getColumnModel().getField(col);
      viewPreference.setSort(field, true);
      getSandbox().getMessageNotify().send(null, 124);
    }

    /**
     * Serves the Also sort by menu item; sortByColumn above serves Sort by.
     */
    public void addSortColumn(int col) {
      Field field = getColumnModel().getField(col);
      viewPreference.addSort(field, true);
      getSandbox().getMessageNotify().send(null, 124);
    }

    public void removeSortColumn(int col) {
      Field field = getColumnModel().getField(col);
      viewPreference.removeSort(field);
      getSandbox().getMessageNotify().send(null, 124);
    }

    public void changeSortDirection(int col) {
      Field field = getColumnModel().getField(col);
      viewPreference.toggleSort(field);
      getSandbox().getMessageNotify().send(null, 124);
    }
  }

  /**
   * Distribution-grid model: its rows come from fieldDataModel's display list, so both grids show
   * the same entries; it resolves providers like FieldDataModel and also builds iterators for
   * multi-field graph fields.
   */
  class DistrDataModel extends CoscrollDistrDataModel {
    public DistrDataModel(Sandbox sandbox) {
      super(sandbox, 17, viewType);
      refresh();
    }

    @Override
    public void setDisplayFlags(boolean showCategory, boolean showField) {
      // distrGrid may still be null while the view is being constructed; cached graph renderers
      // are dropped so none built with the old flags are reused.
      if (distrGrid != null) {
        distrGrid.rendererCache.clear();
      }
      super.setDisplayFlags(showCategory, showField);
    }

    public void scrolled(ScrollEvent event) {
      // Invalid cached renderers are removed only when xOffset is 1, and the whole view repaints
      // only if any were removed.
      if (event.xOffset == 1 && distrGrid.rendererCache.removeInvalid()) {
        CostItemDistrView.this.repaint();
      }
      super.scrolled(event);
    }

    public DistrViewOptions getViewOptions() {
      return viewPreference.getViewOptions();
    }

    public DistrGridColumnModel getColumnModel() {
      return viewPreference.distrColumnModel;
    }

    public ExtIterator getRowIterator() {
      // Wrapped with the flag false; FieldDataModel wraps the same list with true.
      return new DistrViewRowIterator(fieldDataModel.displayList.iterateUnsorted(), viewPreference.viewOptions, false);
    }

    public ExtIterator getBackingIterator() {
      // Uses a plain CriteriaExtIterator with FilterCriteria, without the outliner that
      // FieldDataModel's backing iterator passes along.
      return new DistrViewRowIterator(new CriteriaExtIterator(fieldDataModel.displayList.iterateSorted(),
          new FilterCriteria()), viewPreference.viewOptions, false);
    }

    /**
     * The cached date range takes priority. With a manual date range and no selected range, the
     * slot runs from the range start to the end of that time-scale unit, and is kept.
     */
    public Slot getSlot() {
      if (dateRange == null) {
        if (selectedRange == null && viewPreference.isUseManualDateRange()) {
          // The date range model is switched to mode 0 before the manual slot is built and cached.
          getDateRangeModel().setMode(0);
          dateRange = viewPreference.getDateRange().getSlot();
          dateRange.setEnd(getViewOptions().getTimeScale().ceilTime(getSandbox().getCalendar(), dateRange.getStart()));
          return dateRange;
        } else {
          // Without a manual range, or with a selected range, the range comes from getDateRange
          // using the show-all-projects flag and is not cached here.
          return getDateRange(viewPreference.isShowAllProjects());
        }
      } else {
        return dateRange;
      }
    }

    public ResFDP getFdp(int row) {
      IteratorIndexer indexer = getIndexer();
      return indexer != null ? (ResFDP) indexer.getItem(row) : null;
    }

    public boolean isCellEditable(int row, int col) {
      if (super.isCellEditable(row, col)) {
        return isEditableCell(this, row, col);
      } else {
        return false;
      }
    }

    /**
     * Returns the task's assignment for the row's resource when one exists, otherwise the owner's
     * provider, and null for a null owner; the color rules in DistrGrid evaluate against this
     * object.
     */
    public FieldDataProvider providerOf(ResFDP owner) {
      FieldDataProvider ret = null;
      if (owner != null) {
        // If the provider is a task, use its assignment for the resource if there is one
        if (owner.provider instanceof Task) {
          Assignment assignment = ((Task) owner.provider).findAssignment(owner.resource, null);
          if (assignment != null) {
            ret = assignment;
          } else {
            ret = owner.provider;
          }
        } else {
          ret = owner.provider;
        }
      }
      return ret;
    }

    public FieldDataProvider getProvider(int row, int col, boolean create) {
      ResFDP owner = getFdp(row);
      if (owner != null && owner.provider != null) {
        // Find the column field and return the right provider
        return resolveProvider(owner, super.getField(row, col, owner.provider));
      } else {
        return null;
      }
    }

    public Field getField(int row, int col, FieldDataProvider provider) {
      if (provider != null) {
        provider = getFdp(row).provider;
      }
      return super.getField(row, col, provider);
    }

    /**
     * A graph field with more than one field becomes a MultiIterator holding one iterator per
     * sub-field, built recursively; for example, a graph of three fields yields three summary
     * iterators over the same row.
     */
    public ExtIterator buildFieldIterator(ExtIterator rowIter, Field field, FieldDataProvider provider) {
      if (field instanceof GraphField) {
        GraphField graphField = (GraphField) field;
        if (graphField.getFieldCount() > 1) {
          GraphField.MultiIterator multiIter = new GraphField.MultiIterator();
          ExtIterator iter = graphField.iterateFields();
          for (iter.reset(); iter.hasNext();) {
            multiIter.addIterator(buildFieldIterator(rowIter, (Field) iter.next(), provider));
          }
          return multiIter;
        }
      }
      if (provider != null) {
        // The row is read from the iterator's current position, so callers must pass an iterator
        // already advanced to that row, as getIterator does.
        ResFDP row = (ResFDP) rowIter.current();
        fillIteratorProvider(row, provider);
        return iteratorProvider.buildSummaryIterator(provider, field.getProviderId(), null);
      }
      return null;
    }

    public ExtIterator getIterator(int row, int col, Field field, FieldDataProvider provider) {
      // advanceTo positions the indexer's row iterator on the row before the field iterator is
      // built.
      return buildFieldIterator(getIndexer().advanceTo(row), field, provider);
    }
  }

  class RowModel extends DistrGridRowModel {
    public RowModel() {
      super(CostItemDistrView.this.sandbox, null, 124);
    }

    public DefaultFieldGridColumnModel getColumnModel() {
      return viewPreference.columnModel;
    }

    public DistrViewOptions getViewOptions() {
      return viewPreference.getViewOptions();
    }

    public IteratorIndexer getIndexer() {
      return distrDataModel.getIndexer();
    }

    public void updateRow(int row) {
      // The row offset lives in the preference, so writeExternal saves it and getRowOffset reads
      // it back.
      viewPreference.rowIndex = row;
    }

    public int getRowOffset() {
      return viewPreference.rowIndex;
    }
  }

  //***********************************************************************************
  // Fields
  //***********************************************************************************
  class FldGrid extends OutlinerGrid implements TaskGridProvider, ActivePreferenceItemGetter {
    /**
     * Background for body cells whose provider id is 11 or 1; DistrGrid uses the same color.
     */
    private Color highlightColor = new Color(255, 255, 220);

    public FldGrid(Sandbox sandbox, ExtActionDelegator actionDelegator, FieldGridDataModel dataModel,
      GridRowModel rowModel, FieldGridColumnModel columnModel, Outliner outliner) {
      super(sandbox, actionDelegator, dataModel, rowModel, columnModel, outliner, true, false, viewType);
      // The body accepts drops of type 11.
      getBody().setDropTarget(new FieldGrid.GridDropOntoTarget(this, new int[] { 11 }));
      // Accepts transfers in the two flavors for field types 2 and 12, as copy or move; the final
      // flag is false only for view type 1.
      getBody().setTransferHandler(
          new FieldGrid.FieldGridTransferHandler(this, new FieldGrid.FlavorTransferType[] { new FieldGrid.FlavorTransferType(
              FDPArrayListDataFlavor.forFieldType(2),
              TransferHandler.COPY_OR_MOVE), new FieldGrid.FlavorTransferType(
              FDPArrayListDataFlavor.forFieldType(12), TransferHandler.COPY_OR_MOVE) },
              viewType != 1L));
    }

    private Icon getSortIconFor(Field field) {
      if (field == null) {
        return null;
      }
      // The icon comes from the sort list for the field's provider id, or is null when that id has
      // no sort list.
      return ((ViewPreference) getActivePreferenceItem()).getSortIcon(field);
    }

    public GridCellRenderer getHeaderRenderer(int row, Object value) {
      GridCellHeaderRenderer renderer = (GridCellHeaderRenderer) super.getHeaderRenderer(row, value);
      // Each header shows the sort icon of its column's field, if any.
      renderer.setHeaderIcon(getSortIconFor(((FieldGridColumnModel) getColumnModel()).getField(row)));
      return renderer;
    }

    public PreferenceItem getActivePreferenceItem() {
      return viewPreference;
    }

    public Object getCellValue2(int row, int col) {
      return fieldDataModel.getFdp(row);
    }

    public void adjustmentChanged(OutlineAdjustmentEvent e) {
      Object source = e.getSource();
      // A node that has visible children collapses, and any other node expands; for example,
      // clicking an expanded cost row collapses it.
      boolean collapse = outliner.hasChildrenOf(source);
      outliner.setExpanded(source, !collapse);
      ResFDP resFDP = (ResFDP) source;
      // When a Resource row is expanded, for view types other than the three organisation-filtered
      // ones, its project hash is loaded first; an interrupted load is ignored.
      if (!collapse && resFDP.provider instanceof Resource && viewType != 2L && viewType != 4L
          && viewType != 32768L) {
        try {
          ProjectHash.loadProvider(CostItemDistrView.this.sandbox, (ProjectHash.HashProvider) resFDP.provider,
              CostItemDistrView.this.sandbox.getLoadMode() == 1, false);
        } catch (LoadInterruptedException e1) {
          // Ignored
        }
      }
      // Message 17 then rebuilds the display list through onMessage.
      CostItemDistrView.this.sandbox.getMessageNotify().send(this, 17);
    }

    public void configureRendererWithValue(int row, int column, GridCellRendererInfo info, Object value) {
      super.configureRendererWithValue(row, column, info, value);
      // Only body cells that are neither highlighted nor focused get the row-type background.
      if (row >= 0 && column >= 0 && !info.isHighlighted() && !info.isFocused()) {
        FieldDataProvider provider = fieldDataModel.getProvider(row, column, false);
        if (provider != null) {
          if (provider.getFieldDataProviderId() == 11) {
            info.setBackground(highlightColor);
          } else if (provider.getFieldDataProviderId() == 1) {
            info.setBackground(highlightColor);
          }
        }
      }
    }

    public FieldGrid getGrid() {
      return this;
    }

    public GridPopupMenu createPopupMenu(final Grid grid, GridDataModel dataModel, final int row, final int column) {
      final GridPopupMenu menu = super.createPopupMenu(grid, dataModel, row, column);

      // Add Sort Menus
      if (row < 0) {
        // For header popups, the column field is checked against the sort list of its provider id;
        // sorted fields get change-direction, stop-sorting and re-sort items, and unsorted fields
        // get sort-by and also-sort-by items.
        Field field = ((FieldGridColumnModel) grid.getColumnModel()).getField(column);
        boolean isSorted = false;
        // getSortsFor returns null for ids other than 1, 2 and 11, and the field then counts as
        // unsorted.
        FieldSortObjectList sortList = ((ViewPreference) getActivePreferenceItem()).getSortsFor(field.getProviderId());
        if (sortList != null) {
          for (FieldSortObject sort : (Iterable<FieldSortObject>) sortList) {
            if (sort.getFieldId() == field.getFieldId()) {
              isSorted = true;
              break;
            }
          }
        }
        if (isSorted) {
          addChangeDirectionItem(menu, column);
          addStopSortingItem(menu, column, field);
          addResortMenuItem(menu);
        } else {
          addSortOnColumnItem(menu, column, field);
          addAlsoSortItem(menu, column, field);
        }
        return menu;
      } else {
        return menu;
      }
    }

    /**
     * Re-sort reapplies the data model's current sort directly, without sending a message.
     */
    public void addResortMenuItem(final GridPopupMenu menu) {
      ExtJMenuItem refreshItem = new ExtJMenuItem();
      refreshItem.initFromBundle(CostItemDistrView.bundle, "Re_sort");
      refreshItem.setName(CostItemDistrView.viewName() + "ReSort");
      refreshItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          ((FieldGridDataModel) menu.getGrid().getDataModel()).reSort();
          if (menu.getGrid() != null) {
            menu.getGrid().repaint();
          }
        }
      });
      menu.addMenuItem(refreshItem);
    }

    public void addSortOnColumnItem(final GridPopupMenu menu, final int column, Field field) {
      ExtJMenuItem sortItem = new ExtJMenuItem();
      // The menu text takes the field's name as its argument.
      sortItem.initFromBundleWithArgs(CostItemDistrView.bundle, "Sort_by_", new Object[] { field.getName() });
      sortItem.setName(CostItemDistrView.viewName() + "SortOnColumn");
      sortItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          ((FieldGridDataModel) menu.getGrid().getDataModel()).sortByColumn(column);
          if (menu.getGrid() != null) {
            menu.getGrid().repaint();
          }
        }
      });
      menu.addMenuItem(sortItem);
    }

    public void addChangeDirectionItem(final GridPopupMenu menu, final int column) {
      ExtJMenuItem sortItem = new ExtJMenuItem();
      sortItem.initFromBundle(CostItemDistrView.bundle, "Change_sort_direction");
      sortItem.setName(CostItemDistrView.viewName() + "ChangeSortDirection");
      sortItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          ((FieldGridDataModel) menu.getGrid().getDataModel()).changeSortDirection(column);
          if (menu.getGrid() != null) {
            menu.getGrid().repaint();
          }
        }
      });
      menu.addMenuItem(sortItem);
    }

    public void addAlsoSortItem(final GridPopupMenu menu, final int column, Field field) {
      ExtJMenuItem alsoItem = new ExtJMenuItem();
      alsoItem.initFromBundleWithArgs(CostItemDistrView.bundle, "Also_sort_by_", new Object[] { field.getName() });
      alsoItem.setName(CostItemDistrView.viewName() + "SortOnColumn");
      alsoItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          ((FieldGridDataModel) menu.getGrid().getDataModel()).addSortColumn(column);
          if (menu.getGrid() != null) {
            menu.getGrid().repaint();
          }
        }
      });
      menu.addMenuItem(alsoItem);
    }

    public void addStopSortingItem(final GridPopupMenu menu, final int column, Field field) {
      ExtJMenuItem stopSortingItem = new ExtJMenuItem();
      stopSortingItem.initFromBundleWithArgs(CostItemDistrView.bundle, "Stop_sorting_by_", new Object[] { field.getName() });
      stopSortingItem.setName(CostItemDistrView.viewName() + "StopSortingBy");
      stopSortingItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          ((FieldGridDataModel) menu.getGrid().getDataModel()).removeSortColumn(column);
          if (menu.getGrid() != null) {
            menu.getGrid().repaint();
          }
        }
      });
      menu.addMenuItem(stopSortingItem);
    }

    public boolean acceptsTransferable(Transferable transferable) {
      // Check the various possibilities
      if (transferable != null) {
        // The two field-type flavors are accepted here before the superclass is asked.
        if (transferable.isDataFlavorSupported(FDPArrayListDataFlavor.forFieldType(2))) {
          return true;
        } else if (transferable.isDataFlavorSupported(FDPArrayListDataFlavor.forFieldType(12))) {
          return true;
        }
      }
      return super.acceptsTransferable(transferable);
    }

    public boolean importFieldData(Transferable transferable, Point location, boolean isInsert, DataFlavor type) {
      boolean handled = false;
      // Drops in the type-2 flavor go to DropProjTaskIdList, type-12 drops go to
      // DropProjTaskAsgnIdList, and anything else goes to the superclass.
      if (matchesFlavor(transferable, type, FDPArrayListDataFlavor.forFieldType(2))) {
        DropProjTaskIdList dropper = new DropProjTaskIdList(getSandbox());
        handled = dropper.drop(this, transferable, location);
      } else if (matchesFlavor(transferable, type, FDPArrayListDataFlavor.forFieldType(12))) {
        DropProjTaskAsgnIdList dropper = new DropProjTaskAsgnIdList(getSandbox());
        handled = dropper.drop(this, transferable, location);
      } else {
        handled = super.importFieldData(transferable, location, isInsert, type);
      }
      return handled;
    }

    public boolean addFieldDataToTransfer(GridTransferData transferData) {
      boolean returnValue = false;
      // List costs
      ArrayList list = null;
      // Costs among the selected providers are collected into one list, which is created only when
      // at least one cost is found.
      ExtIterator it = fieldDataModel.getSelectedProviders(getSelectionRanges(true), true);
      for (it.reset(); it.hasNext();) {
        FieldDataProvider o = (FieldDataProvider) it.next();
        if (o instanceof Cost) {
          if (list == null) {
            list = new ArrayList();
          }
          list.add(o);
        }
      }
      // Put them together
      if (list != null) {
        try {
          // If adding the costs fails, the exception is ignored and returnValue stays false.
          transferData.addItem(FDPArrayListDataFlavor.forFieldType(11), list);
          returnValue = true;
        } catch (Exception e) { /* ignore */
        }
      }
      // The superclass data is added in every case, since it is evaluated first; the result is
      // true if either step added something.
      return super.addFieldDataToTransfer(transferData) || returnValue;
    }
  }

  //***********************************************************************************
  // Distribution
  //***********************************************************************************
  class DistrGrid extends CostItemDistrGrid implements ActivePreferenceItemGetter {
    private Color highlightColor = new Color(255, 255, 220);
    /**
     * Cache of graph renderers, cleared when display flags change and pruned on width changes and
     * on horizontal scrolls.
     */
    public GraphCellRendererCache rendererCache = null;

    public DistrGrid(Sandbox sandbox, ExtActionDelegator costItemDistrActionDelegator, CostItemDistrView host,
      FieldGridDistrDataModel dataModel, GridRowModel rowModel, GridColumnModel columnModel) {
      super(sandbox, costItemDistrActionDelegator, host, dataModel, rowModel, columnModel, viewType);
      rendererCache = new GraphCellRendererCache(30);
    }

    public void setBounds(int x, int y, int width, int height) {
      // Only a change in width prunes invalid renderers; moves and height changes keep them.
      if (width != getWidth()) {
        rendererCache.removeInvalid();
      }
      super.setBounds(x, y, width, height);
    }

    public GridCellRenderer getCellRenderer(int row, int col, Object obj) {
      // Graph and y-axis values use the cached graph renderer for the row; every other value uses
      // the superclass renderer.
      if (obj instanceof FieldYAxisData || obj instanceof FieldGraphData) {
        return rendererCache.getRenderer(this, distrDataModel, viewPreference.viewOptions, row);
      } else {
        return super.getCellRenderer(row, col, obj);
      }
    }

    public PreferenceItem getActivePreferenceItem() {
      return viewPreference;
    }

    public void configureRendererWithValue(int row, int column, GridCellRendererInfo info, Object value) {
      super.configureRendererWithValue(row, column, info, value);
      if (row >= 0 && column >= 0 && !info.isHighlighted() && !info.isFocused()) {
        // The indexer is advanced to the row, so the iterator also gives the entry index within
        // the row's provider.
        DistrViewRowIterator iter = (DistrViewRowIterator) distrDataModel.getIndexer().advanceTo(row);
        ResFDP owner = (ResFDP) iter.current();
        FieldDataProvider provider = owner != null ? owner.provider : null;
        if (provider != null) {
          if (provider.getFieldDataProviderId() == 11) {
            // Only entry 0 of a row whose provider id is 11 or 1 gets the highlight.
            if (iter.getEntryIndex() == 0) {
              info.setBackground(highlightColor);
            }
          } else if (provider.getFieldDataProviderId() == 1) {
            if (iter.getEntryIndex() == 0) {
              info.setBackground(highlightColor);
            }
          }
          // Check for a color definition if value column
          if (column >= getFirstScrollableColumn() && iter.getEntryIndex() < viewPreference.viewOptions.countEntriesFor(provider)) {
            Object optionsEntry = viewPreference.viewOptions.getEntryFor(provider, iter.getEntryIndex());
            if (optionsEntry instanceof FilteredColorField) {
              FilteredColorField filteredColorField = (FilteredColorField) optionsEntry;
              if (!filteredColorField.getColorList().isEmpty()) {
                Field f = filteredColorField.getField();
                // The rule is evaluated against providerOf's object over this cell's slot and
                // field iterator; a match sets the foreground and the background independently,
                // each only when it is non-null.
                FieldDataProvider fdp = distrDataModel.providerOf(owner);
                ExtIterator it = distrDataModel.getIterator(row, column, f, fdp);
                Slot slot = distrDataModel.getSlot(row, column);
                FilteredColorItem item = filteredColorField.getColorList().findMatch(sandbox, fdp, slot, it);
                if (item != null) {
                  if (item.getForeground() != null) {
                    info.setForeground(item.getForeground());
                  }
                  if (item.getBackground() != null) {
                    info.setBackground(item.getBackground());
                  }
                }
              }
            }
          }
        }
      }
    }

    /**
     * Renderer that paints its text in red.
     */
    class OverallocatedRenderer extends FieldGridTextRenderer {
      public Component prepareRenderer(GridCellRendererInfo info, Object value) {
        Component comp = super.prepareRenderer(info, value);
        comp.setForeground(Color.red);
        return comp;
      }
    }
  }

  /** Abstract action listener that knows how to get the Component the command applies to. */
  class CostItemDistrViewActionListener extends ExtActionListenerAdapter {
    /**
     * Commands act on the whole view.
     */
    public Component getTargetComponent() {
      return CostItemDistrView.this;
    }

    public Container getContainer() {
      return CostItemDistrView.this;
    }
  }

  /** Listener for the over-allocation search command. */
  class AllocSearchCommand extends CostItemDistrViewActionListener {
    public void actionPerformed(ActionEvent e) {
      // Only one dialog exists at a time; the command does nothing while it is open, and
      // windowClosed clears the field so the next command builds a new dialog.
      if (allocSearchDialog == null) {
        allocSearchDialog = new OverAllocationSearchDialog(CostItemDistrView.this.sandbox,
          new OverAllocationSearchDialog.IndexerDistrGridFinder(CostItemDistrView.this.sandbox, distrGrid, viewType) {
          public ExtIterator getFilteredIterator(ExtIterator parent, Field field, FieldDataProvider provider) {
            // Search iterators are the same per-field iterators the distribution grid renders.
            return CostItemDistrView.this.distrDataModel.buildFieldIterator(parent, field, provider);
          }

          public void applyMatch(ExtIterator matchedItem, int columnIndex) {
            // Expand the whole path to the matched node
            ResFDP owner = (ResFDP) matchedItem.current();
            FieldDataProvider res;
            // Walks up from the matched row, expanding each ancestor paired with the row's
            // resource, until getParentOf returns null.
            do {
              res = (FieldDataProvider) CostItemDistrView.this.outliner.getParentOf(owner);
              if (res != null) {
                owner = new ResFDP(owner.resource, res);
                CostItemDistrView.this.outliner.setExpanded(owner, true);
              }
            } while (res != null);
            // Both models refresh so that the newly expanded rows exist before the row index is
            // searched.
            CostItemDistrView.this.fieldDataModel.refresh();
            CostItemDistrView.this.distrDataModel.refresh();

            IteratorIndexer indexer = CostItemDistrView.this.distrDataModel.getIndexer();
            int rowIndex = indexer.indexOf(matchedItem.current(), CostItemDistrView.this.distrDataModel.getRowIterator(),
                new ResFDPEqualator());

            // If the row is still not found, only the repaint happens.
            if (rowIndex >= 0) {
              grid.setFocusCell(rowIndex, columnIndex);
              grid.scrollToFocus();
            }
            CostItemDistrView.this.repaint();
          }

          public FieldListProvider[] getColumnProviders() {
            // Column providers include assignment fields; the row providers below do not.
            return new FieldListProvider[] { sandbox.getCostFields(), sandbox.getProjectFields(), sandbox.getTaskFields(),
                sandbox.getAssignmentFields() };
          }

          public FieldListProvider[] getRowProviders() {
            return new FieldListProvider[] { sandbox.getCostFields(), sandbox.getProjectFields(), sandbox.getTaskFields() };
          }
        }, CostItemDistrView.bundle.getString("CstItemLstName"), 5);

        allocSearchDialog.addWindowListener(new WindowAdapter() {
          public void windowClosed(WindowEvent e) {
            allocSearchDialog = null;
          }
        });
      }
    }
  }

  /** Action listener for the sort command. */
  class SortListener extends CostItemDistrViewActionListener {
    public void actionPerformed(ActionEvent e) {
      // The sort options come from the client user options and are edited in the dialog; on accept
      // they are applied to the field model, and message 17 rebuilds the display list.
      SortDialog.Options o = Client.getUserOptions().getSortOptions();
      SortDialog d = new SortDialog(sandbox, sandbox.getCostFields(), o);
      if (d.isAccepted()) {
        // Store options and update display
        fieldDataModel.sort(o);
        sandbox.getMessageNotify().send(this, 17);
      }
    }
  }

  class ScrollIntoViewCommand extends CostItemDistrViewActionListener {
    public void actionPerformed(ActionEvent e) {
      // A focused field-grid row is required; that row is scrolled into view, then the
      // distribution grid scrolls to the start of the focused cell's slot.
      int row = fieldGrid.getFocusRow();
      if (row >= 0) {
        fieldGrid.scrollToFocus();
        int col = distrGrid.getFocusColumn();
        FieldDataProvider fdp = distrDataModel.getProvider(row, col, false);
        if (fdp != null) {
          Field field = distrDataModel.getField(row, col, fdp);
          if (field != null) {
            ExtIterator iter = distrDataModel.getIterator(row, 0, field, fdp);
            // The slot is computed with the field's default operator over the row's iterator; a
            // slot starting at time t scrolls to findSlot(t).
            Slot slot = field.computeSlot(sandbox, fdp, iter, field.getDefaultOperator());
            if (slot != null) {
              distrGrid.scrollToColumn(distrDataModel.findSlot(slot.getStart()));
              distrGrid.repaint();
              return;
            }
          }
        }
        // Fallback when there is no slot: the start of the view's task, otherwise of its project;
        // -1 means neither exists and nothing scrolls.
        long time = -1L;
        Task task = sandbox.getTask(viewType);
        if (task != null) {
          time = task.getStart();
        } else {
          Project project = sandbox.getProject(viewType);
          if (project != null) {
            time = project.getStartTimeValue();
          }
        }
        if (time >= 0L) {
          distrGrid.scrollToColumn(distrDataModel.findSlot(time));
          distrGrid.repaint();
        }
      }
    }
  }

  class PreviousListener extends CostItemDistrViewActionListener implements Criteria {
    /**
     * Only cost rows are stops for this command, so project and task rows are skipped.
     */
    public boolean accepts(Object ot) {
      return ot instanceof Cost;
    }

    public Object clone() {
      return new PreviousListener();
    }

    public void actionPerformed(ActionEvent e) {
      // A negative row means there is no earlier cost row, and focus stays where it is.
      int row = fieldGrid.findPreviousRow(this);
      if (row >= 0) {
        fieldGrid.setFocusRow(row);
      }
    }
  }

  class NextListener extends CostItemDistrViewActionListener implements Criteria {
    /**
     * As with PreviousListener, only cost rows count as stops.
     */
    public boolean accepts(Object ot) {
      return ot instanceof Cost;
    }

    public Object clone() {
      return new NextListener();
    }

    public void actionPerformed(ActionEvent e) {
      int row = fieldGrid.findNextRow(this);
      if (row >= 0) {
        fieldGrid.setFocusRow(row);
      }
    }
  }

  /** Opens the dialog for summarization on a given level. */
  class SummarizeAtLevelListener extends CostItemDistrViewActionListener {
    public SummarizeAtLevelListener(Outliner o, IndexerFieldGridDataModel g) {
      super();
      this.outliner = o;
      this.gridModel = g;
    }

    public void applyEnabled(ExtAction action) {
      // Enabled only while the view has a current project.
      action.setEnabled(sandbox.getProject(viewType) != null);
    }

    public void actionPerformed(ActionEvent e) {
      if (sandbox.getProject(viewType) != null) {
        // The dialog works on the row iterator of the field model passed to the constructor.
        new SummarizeLevelDialog(sandbox, outliner, gridModel.getRowIterator(), viewType);
      }
    }

    private Outliner outliner;
    private IndexerFieldGridDataModel gridModel;
  }

  /**
   * Collapses the whole table.
   */
  class SummarizeListener extends CostItemDistrViewActionListener {
    /**
     * true collapses everything; UnsummarizeListener sets it to false to expand everything.
     */
    public boolean summarize = true;

    public void actionPerformed(ActionEvent e) {
      fieldGrid.summarizeAll(summarize);
    }

    public void applyEnabled(ExtAction a) {
      // Enabled only when the field grid has outline nodes.
      a.setEnabled(fieldGrid.hasOutlineNodes());
    }
  }

  /**
   * Expands the whole table.
   */
  class UnsummarizeListener extends SummarizeListener {
    public UnsummarizeListener() {
      super();
      summarize = false;
    }
  }

  //***********************************************************************************
  // Column model
  //***********************************************************************************
  private static class ResFieldColumn extends MultiFieldColumn {
    public static final long serialVersionUID = 1L;

    public ResFieldColumn() {}

    public ResFieldColumn(Field f) {
      super(f);
    }

    public ResFieldColumn(ResFieldColumn other) {
      super(other);
    }

    public Object clone() {
      return new ResFieldColumn(this);
    }

    /**
     * Column fields can come from the cost, task, assignment or project field lists.
     */
    public FieldListProvider[] getProviders(FieldSandbox _sandbox) {
      Sandbox sandbox = (Sandbox) _sandbox;
      return new FieldListProvider[] { sandbox.getCostFields(), sandbox.getTaskFields(), sandbox.getAssignmentFields(),
          sandbox.getProjectFields() };
    }

    public int getFieldId(Field f) {
      int fieldId = -1;
      // Fields with provider id 12 get field id 2; all others use the superclass id.
      if (f.getProviderId() == 12) {
        fieldId = 2;
      } else {
        fieldId = super.getFieldId(f);
      }
      return fieldId;
    }
  }

  public static class ResGridColumnModel extends DefaultFieldGridColumnModel implements FieldsByCategoryEditDialog.RowFLPsProvider {
    public static final long serialVersionUID = 1L;

    public ResGridColumnModel() {}

    public ResGridColumnModel(Sandbox sandbox, DefaultFieldListProvider provider, int[] fieldIds) {
      super(provider, fieldIds);
      this.sandbox = sandbox;
    }

    public ResGridColumnModel(ResGridColumnModel src) {
      super(src);
      sandbox = src.sandbox;
    }

    public Object clone() {
      return new ResGridColumnModel(this);
    }

    public FieldColumn createColumn(Field field) {
      return new ResFieldColumn(field);
    }

    public boolean pruneBySandbox(FieldSandbox _sandbox) {
      // Pruning also sets the sandbox, which the no-argument constructor leaves unset and which
      // getProviders needs.
      sandbox = (Sandbox) _sandbox;
      return super.pruneBySandbox(_sandbox);
    }

    /**
     * Row field lists, in order: cost, project, task.
     */
    public FieldListProvider[] getProviders() {
      return new FieldListProvider[] { sandbox.getCostFields(), sandbox.getProjectFields(), sandbox.getTaskFields() };
    }

    public Sandbox sandbox;
  }

  //***********************************************************************************
  // Preferences
  //***********************************************************************************
  public static class ViewPreferenceList extends ActiveItemPreferenceList implements MutableTabIdProvider {
    public static final long serialVersionUID = -3744441320973020791L;
    /**
     * Default list name from the bundle; readExternal also resets the name to it.
     */
    public static final String DEFAULT_NAME = ExtResourceBundle.getBundle("projectplanner.CostItemDistrView")
        .getString("CstItemLstName");
    /**
     * Transient fields are not written: the sandbox and view type come back through isValid and
     * setTabId, and slotIndex and scrollState start over.
     */
    private transient Sandbox sandbox;
    public transient long slotIndex;
    /**
     * Captured by start and restored by init.
     */
    public transient GridScrollState scrollState = new GridScrollState();
    private transient long viewType;

    public ViewPreferenceList() {}

    public ViewPreferenceList(Sandbox sandbox, long viewType) {
      super(DEFAULT_NAME);
      this.sandbox = sandbox;
      this.viewType = viewType;
    }

    /**
     * Copies carry the sandbox, view type, saved slot start and scroll state along with the
     * filtered items.
     */
    public ViewPreferenceList(ViewPreferenceList other, Criteria criteria, boolean copyItems) {
      super(other, criteria, copyItems);
      sandbox = other.sandbox;
      viewType = other.viewType;
      slotIndex = other.slotIndex;
      scrollState.copyFrom(other.scrollState);
    }

    public PreferenceList copyFiltered(Criteria criteria, boolean copyItems) {
      return new ViewPreferenceList(this, criteria, copyItems);
    }

    public String getEditorTitle(UserOptionsMasterDialog dialog, UserOptionsTreeNode node) {
      // Only view type 4 has an editor title key; every other type returns null.
      if (viewType == 8L) {
        return null;
      }
      if (viewType == 4L) {
        return "dlgOptions.cmpPlanner.modResourceUtilization.ItemList";
      }
      return null;
    }

    /**
     * Writes version 0 before the superclass data; readExternal reads this int and ignores it.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
      // Version
      output.writeInt(0);
      super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      input.readInt();
      super.readExternal(input);
      // The name is reset to the default after reading, replacing any stored name.
      setName8(DEFAULT_NAME);
    }

    public boolean isValid(Sandbox sandbox) {
      // Validation sets the sandbox and stamps every item with the list's view type before the
      // superclass checks them.
      this.sandbox = sandbox;
      for (Iterator iterator = this.iterator(); iterator.hasNext();) {
        ViewPreference preference = (ViewPreference) iterator.next();
        preference.setTabId(viewType);
      }
      return super.isValid(sandbox);
    }

    public PreferenceItem createItem() {
      // New items get a unique name and the list's sandbox and view type.
      return new ViewPreference(sandbox, viewType, createUniqueName((String) null));
    }

    public int addItem(PreferenceItem item) {
      ViewPreference preference = (ViewPreference) item;
      preference.setTabId(viewType);
      // Items added to a list of view type 8 show all projects.
      if (viewType == 8L) {
        preference.showAllProjects = true;
      }
      return super.addItem(item);
    }

    public long getTabId() {
      return viewType;
    }

    public void setTabId(long viewType) {
      this.viewType = viewType;
      for (Iterator iterator = this.iterator(); iterator.hasNext();) {
        ViewPreference preference = (ViewPreference) iterator.next();
        preference.setTabId(viewType);
      }
    }

    public boolean insertItem(PreferenceItem item) {
      // Inserting opens the options dialog on the item and always reports success.
      UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
      dialog.selectNodeByItem(item);
      dialog.restoreWindowState();
      return true;
    }

    public void reset() {
      // reset and refresh only send 124 and 141; listening views reapply their preference in
      // onMessage.
      sandbox.getMessageNotify().send(this, 124);
    }

    public void refresh() {
      sandbox.getMessageNotify().send(this, 141);
    }
  }

  /**
   * Preferences of the cost item distribution view.
   */
  public static class ViewPreference extends DefaultWithGridPreferenceItem implements Externalizable, FieldGridColumnModelProvider,
      DistrGridColumnModelProvider, DistrViewPreference, ShowCategoryPanel.Pref, ViewPrefFilterListProvider, ManualDateRangeProvider,
      Criteria, ViewPreferences.IndexProvider, MutableTabIdProvider, ItemReferencer
  {
    public static final long serialVersionUID = 1813028283716273911L;

		/** the view showing this preference (not saved) */
		private transient DistrViewPreference.Owner owner;

		@Override
		public DistrViewPreference.Owner getOwner() {
			return owner;
		}

		@Override
		public void setOwner(DistrViewPreference.Owner owner) {
			this.owner = owner;
		}

    // Set when an old version was read; the drawers are then replaced in isValid
    private transient boolean replaceDrawers = false;
    /**
     * Read together with replaceDrawers from versions below 4 and passed to replaceWithDrawers in
     * isValid.
     */
    private transient double value;
    // view type
    private transient long viewType;

    public boolean showTotals;

    public ResGridColumnModel columnModel;

    public DistrViewOptions viewOptions;

    /**
     * Null until the constructor, copyFrom or readExternal sets it.
     */
    public FieldGridDistrColumnModel distrColumnModel = null;

    public boolean showAllProjects;

    /** The row offset of the row model. */
    public int rowIndex = -1;

    public transient Sandbox sandbox;

    /**
     * Divider state applied by resetLayout and updated by saveSplitState.
     */
    public ExtJSplitPane.SplitterMetrics splitterMetrics;

    /**
     * True if a manually specified date range is used.
     */
    private boolean useManualDateRange;
    /**
     * The manual date range.
     */
    private ExpressionDateRange dateRange;

    /**
     * Filters and sorts for the three row levels; the sort lists are created with ids 11, 1 and 2,
     * the same ids getSortsFor uses.
     */
    private FilterList costFilters = new FilterList();
    private FilterList projectFilters = new FilterList();
    private FilterList taskFilters = new FilterList();
    private FieldSortObjectList costSorts = new FieldSortObjectList(11);
    private FieldSortObjectList projectSorts = new FieldSortObjectList(1);
    private FieldSortObjectList taskSorts = new FieldSortObjectList(2);

    public ViewPreference() {
      // Empty
    }

    public ViewPreference(Sandbox _sandbox, long viewType, String name) {
      super(name);
      sandbox = _sandbox;
      this.viewType = viewType;

      // Default spreadsheet columns: these cost field ids, in this order.
      int[] fieldIds = new int[] { 24, 0, 4, 5, 9, 1, 11 };
      columnModel = new ResGridColumnModel(sandbox, sandbox.getCostFields(), fieldIds);

      // The distribution starts on the cost allocated-percent field.
      viewOptions = new DistrViewOptions(sandbox.getCostFields().allocatedPercentField);

      distrColumnModel = new FieldGridDistrColumnModel();
      // View type 8 shows all projects; isValid and ViewPreferenceList.addItem force the same.
      this.showAllProjects = viewType == 8L;

      this.rowIndex = 0;

      splitterMetrics = new ExtJSplitPane.SplitterMetrics(-1, 0);
      showTotals = false;

      useManualDateRange = false;
      dateRange = new ExpressionDateRange(sandbox);
    }

    public ViewPreference(ViewPreference other) {
      // Copying goes through copyFrom, which clones each nested model and list.
      copyFrom(other);
    }

    public void copyFrom(ViewPreference other) {
      super.copyFrom(other);
      sandbox = other.sandbox;
      viewType = other.viewType;

      // Every nested object is cloned, so edits to a copy do not reach the source preference.
      columnModel = (ResGridColumnModel) other.columnModel.clone();
      distrColumnModel = (FieldGridDistrColumnModel) other.distrColumnModel.clone();

      viewOptions = (DistrViewOptions) other.viewOptions.clone();

      showAllProjects = other.showAllProjects;
      this.splitterMetrics = new ExtJSplitPane.SplitterMetrics(other.splitterMetrics);
      showTotals = other.showTotals;
      rowIndex = other.rowIndex;
      this.useManualDateRange = other.useManualDateRange;
      this.dateRange = (ExpressionDateRange) other.dateRange.clone();

      costFilters = (FilterList) other.costFilters.clone();
      projectFilters = (FilterList) other.projectFilters.clone();
      taskFilters = (FilterList) other.taskFilters.clone();

      projectSorts = (FieldSortObjectList) other.projectSorts.clone();
      costSorts = (FieldSortObjectList) other.costSorts.clone();
      taskSorts = (FieldSortObjectList) other.taskSorts.clone();

      // Cloned sorts are resolved against the sandbox again.
      costSorts.resolveAll(sandbox, false);
      projectSorts.resolveAll(sandbox, false);
      taskSorts.resolveAll(sandbox, false);
    }

    public UserOptionsDialogPlugin getDialogPlugin() {
      // Row providers leave out assignment fields; column providers include them.
      FieldListProvider[] rowProviders = new FieldListProvider[] { sandbox.getCostFields(), sandbox.getProjectFields(),
          sandbox.getTaskFields() };
      FieldListProvider[] columnProviders = new FieldListProvider[] { sandbox.getCostFields(), sandbox.getProjectFields(),
          sandbox.getTaskFields(), sandbox.getAssignmentFields() };

      ViewPreferencePlugin plugin = new ViewPreferencePlugin(this, rowProviders, columnProviders, viewType);
      // For view type 8, whose preferences always show all projects, the all-projects and
      // approval-mode panels are removed.
      if (viewType == 8L) {
        plugin.remove(plugin.allProjectsPanel);
        plugin.remove(plugin.approvalModePanel);
      }
      return plugin;
    }

    public void copyFrom(DistrViewPreference other) {
      // Copies only from another ViewPreference; any other kind is ignored.
      if (other instanceof ViewPreference) {
        copyFrom((ViewPreference) other);
      }
    }

    public Object clone() {
      return new ViewPreference(this);
    }

    public int getIndex() {
      return 5;
    }
    @Override
    public int getItemType() { return getIndex(); }

    public long getTabId() {
      return viewType;
    }

    public void setTabId(long vt) {
      this.viewType = vt;
    }

    public Sandbox getSandbox() {
      return sandbox;
    }

    public boolean isShowAllProjects() {
      return showAllProjects;
    }

    public void setShowAllProjects(boolean showAll) {
      showAllProjects = showAll;
    }

    public ExpressionDateRange getDateRange() {
      return this.dateRange;
    }

    public boolean isUseManualDateRange() {
      return this.useManualDateRange;
    }

    public void setUseManualDateRange(boolean use) {
      this.useManualDateRange = use;
    }

    /**
     * Version 11 layout: superclass data, column models, flags, view options, splitter, totals,
     * row offset, date range, then filters and sorts; readExternal must read in this same order.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
      // Version
      output.writeInt(11);
      super.writeExternal(output);
      output.writeObject(columnModel);
      output.writeObject(distrColumnModel);
      output.writeBoolean(showAllProjects);

      output.writeObject(viewOptions);

      output.writeObject(splitterMetrics);
      output.writeBoolean(showTotals);
      output.writeInt(rowIndex);

      output.writeBoolean(useManualDateRange);
      output.writeObject(dateRange);
      output.writeObject(costFilters);
      output.writeObject(projectFilters);
      output.writeObject(taskFilters);
      output.writeObject(costSorts);
      output.writeObject(projectSorts);
      output.writeObject(taskSorts);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      int version = input.readInt();
      super.readExternal(input);
      // Versions before 2 stored a plain column model, rebuilt here column by column with widths
      // and the pinned count.
      if (version >= 2) {
        columnModel = (ResGridColumnModel) input.readObject();
      } else {
        DefaultFieldGridColumnModel dfgcm = (DefaultFieldGridColumnModel) input.readObject();
        columnModel = new ResGridColumnModel();
        for (int i = 0; i < dfgcm.getFieldCount(); i++) {
          FieldColumn fieldColumn = dfgcm.getColumn(i);
          columnModel.addColumnWithWidth(fieldColumn.getField(), fieldColumn.getWidth());
        }
        columnModel.setPinnedCount(dfgcm.getPinnedCount());
      }
      distrColumnModel = (FieldGridDistrColumnModel) input.readObject();

      showAllProjects = input.readBoolean();
      viewOptions = (DistrViewOptions) input.readObject();

      // Dropped flags
      if (version < 4) {
        // Before version 4, two extra values follow; replaceDrawers triggers the conversion in
        // isValid.
        replaceDrawers = input.readBoolean();
        value = input.readDouble();
      }

      // Version 0 stored only an int divider location.
      if (version >= 1) {
        splitterMetrics = (ExtJSplitPane.SplitterMetrics) input.readObject();
      } else {
        splitterMetrics = new ExtJSplitPane.SplitterMetrics(input.readInt(), 0);
      }
      // Up to version 10, two fonts follow; they are converted and applied as the bold and plain
      // fonts.
      if (version <= 10) {
        setBoldFont(Util.convertFont((Font) input.readObject()));
        setPlainFont(Util.convertFont((Font) input.readObject()));
      }
      // Values absent from older versions keep their initial values: totals false, row offset -1,
      // manual range off with no date range (isValid creates one), and empty filters and sorts.
      if (version >= 3) {
        showTotals = input.readBoolean();
      }
      if (version >= 5) {
        rowIndex = input.readInt();
      }
      if (version >= 6) {
        useManualDateRange = input.readBoolean();
        dateRange = (ExpressionDateRange) input.readObject();
      }
      if (version >= 7) {
        // Version 7 stored cost filters as a NamedItemList, converted here; version 8 and later
        // store a FilterList.
        if (version < 8) {
          costFilters = new FilterList((NamedItemList) input.readObject());
        } else {
          costFilters = (FilterList) input.readObject();
        }
      }
      if (version >= 9) {
        projectFilters = (FilterList) input.readObject();
        taskFilters = (FilterList) input.readObject();
      }
      if (version >= 10) {
        costSorts = (FieldSortObjectList) input.readObject();
        projectSorts = (FieldSortObjectList) input.readObject();
        taskSorts = (FieldSortObjectList) input.readObject();
      }
    }

    public FieldGridColumnModel getFieldGridColumnModel() {
      return columnModel;
    }

    public FieldGridColumnModel getGridColumnModel() {
      return columnModel;
    }

    public FieldGridDistrColumnModel getColumnModel() {
      return distrColumnModel;
    }

    public DistrViewOptions getViewOptions() {
      return viewOptions;
    }

    public boolean isValid(Sandbox _sandbox) {
      // A false result stops validation early; for example, a column model that fails pruning
      // leaves the date range and filters unresolved.
      super.isValid(_sandbox);
      sandbox = _sandbox;
      if (!columnModel.pruneBySandbox(sandbox)) {
        return false;
      }
      if (!viewOptions.adaptToSandbox(sandbox)) {
        return false;
      }

      if (dateRange != null) {
        if (!dateRange.setSandbox(sandbox)) {
          return false;
        }
      } else {
        // A missing date range, as after reading an old version, is replaced with a fresh one, and
        // manual mode is turned off.
        useManualDateRange = false;
        dateRange = new ExpressionDateRange(sandbox);
      }
      // The conversion runs once: assignment total-effort and cost available-units distributions
      // are replaced with drawers using the stored value, then the flag is cleared.
      if (replaceDrawers) {
        viewOptions.replaceWithDrawers(sandbox, sandbox.getAssignmentFields(),
            sandbox.getAssignmentFields().totalEffortField, value);
        viewOptions.replaceWithDrawers(sandbox, sandbox.getCostFields(), sandbox.getCostFields().availUnitsField, value);
        // Turn flag off
        replaceDrawers = false;
      }

      if (viewType == 8L) {
        showAllProjects = true;
      }

      // Filters and sorts are bound to the sandbox last.
      costFilters.resolveAll(sandbox);
      projectFilters.resolveAll(sandbox);
      taskFilters.resolveAll(sandbox);
      costSorts.resolveAll(sandbox, false);
      projectSorts.resolveAll(sandbox, false);
      taskSorts.resolveAll(sandbox, false);
      return true;
    }

    public boolean acceptsField(Field field) {
      return referencesItem(field);
    }

    /**
     * True if the superclass or the column model references the item; for a field, also if the
     * view options, the date range, any filter list or any sort list uses it.
     */
    public boolean referencesItem(Object item) {
      boolean ret = super.referencesItem(item) || columnModel.referencesItem(item);
      if (!ret && item instanceof Field) {
        Field field = (Field) item;
        ret = viewOptions.containsField(field) ||
            dateRange.usesField(field) ||
            costFilters.containsFieldReference(field) ||
            projectFilters.containsFieldReference(field) ||
            taskFilters.containsFieldReference(field) ||
            costSorts.containsField(field) ||
            projectSorts.containsField(field) ||
            taskSorts.containsField(field);
      }
      return ret;
    }

    public FilterList getFilterList() {
      return costFilters;
    }

    public ActiveFilterDialog.Options getOptions() {
      return sandbox.getUserOptions().getFilterOptionsByKind(11);
    }

    public SampleFieldListProvider createListProvider(Sandbox _sandbox) {
      return _sandbox.getCostFields();
    }

    public String getName2() {
      return CostItemDistrView.bundle.getString("Cost_Item");
    }

    public SampleFieldListProvider createFieldListProvider(Sandbox _sandbox) {
      return _sandbox.getCostFields();
    }

    public boolean accepts2(Field field) {
      return costFilters.containsFieldReference(field) || projectFilters.containsFieldReference(field)
          || taskFilters.containsFieldReference(field);
    }

    /**
     * Costs, projects and tasks are checked against their own filter list; any other object
     * passes.
     */
    public boolean accepts(Object obj) {
      if (obj instanceof Cost) {
        return costFilters.evaluateAll(sandbox, (Cost) obj);
      } else if (obj instanceof Project) {
        return projectFilters.evaluateAll(sandbox, (Project) obj);
      } else if (obj instanceof Task) {
        return taskFilters.evaluateAll(sandbox, (Task) obj);
      } else {
        return true;
      }
    }

    public FilterList getCostFilters() {
      return costFilters;
    }

    public FilterList getProjectFilters() {
      return projectFilters;
    }

    public FilterList getTaskFilters() {
      return taskFilters;
    }

    public FieldSortObjectList getTaskSorts() {
      return taskSorts;
    }

    public FieldSortObjectList getProjectSorts() {
      return projectSorts;
    }

    public FieldSortObjectList getCostSorts() {
      return costSorts;
    }

    /**
     * Provider id 1 maps to project sorts, 2 to task sorts and 11 to cost sorts; any other id
     * gives null.
     */
    public FieldSortObjectList getSortsFor(int providerFDPType) {
      if (providerFDPType == 1) {
        return projectSorts;
      }
      if (providerFDPType == 2) {
        return taskSorts;
      }
      if (providerFDPType == 11) {
        return costSorts;
      }
      return null;
    }

    /**
     * Fields with other provider ids are ignored here, as they are in setSort, addSort and
     * toggleSort.
     */
    public void removeSort(Field field) {
      if (field == null) {
        return;
      }
      if (field.getProviderId() == 2) {
        taskSorts.removeField(field);
      } else if (field.getProviderId() == 1) {
        projectSorts.removeField(field);
      } else if (field.getProviderId() == 11) {
        costSorts.removeField(field);
      }
    }

    /**
     * Called for the Sort by menu item; addSort below serves Also sort by.
     */
    public void setSort(Field field, boolean isAscending) {
      if (field == null) {
        return;
      }
      if (field.getProviderId() == 2) {
        taskSorts.setSort(field, isAscending, false, sandbox);
      } else if (field.getProviderId() == 1) {
        projectSorts.setSort(field, isAscending, false, sandbox);
      } else if (field.getProviderId() == 11) {
        costSorts.setSort(field, isAscending, false, sandbox);
      }
    }

    public void addSort(Field field, boolean isAscending) {
      if (field == null) {
        return;
      }
      if (field.getProviderId() == 2) {
        taskSorts.addSort(field, isAscending, false, sandbox);
      } else if (field.getProviderId() == 1) {
        projectSorts.addSort(field, isAscending, false, sandbox);
      } else if (field.getProviderId() == 11) {
        costSorts.addSort(field, isAscending, false, sandbox);
      }
    }

    public void toggleSort(Field field) {
      if (field == null) {
        return;
      }
      if (field.getProviderId() == 2) {
        taskSorts.toggleSort(field, sandbox);
      } else if (field.getProviderId() == 1) {
        projectSorts.toggleSort(field, sandbox);
      } else if (field.getProviderId() == 11) {
        costSorts.toggleSort(field, sandbox);
      }
    }

    public Icon getSortIcon(Field field) {
      FieldSortObjectList fsol = getSortsFor(field.getProviderId());
      if (fsol == null) {
        return null;
      } else {
        return fsol.getIcon(field);
      }
    }

    /**
     * Does nothing, and getSortList returns null; the per-level lists are read through
     * getCostSorts, getProjectSorts and getTaskSorts.
     */
    public void sort() {
    }

    public FieldSortObjectList getSortList() {
      return null;
    }
  }

  /**
   * Options dialog pages for this view: adds a page setup tab, and offers cost, project and task
   * filter and sort providers, with the sort providers arranged as a cost, project, task outline.
   */
  static class ViewPreferencePlugin extends DistrViewPrefPlugin {
    public transient ViewPreference viewPreference;
    private PageSetupChooserPanel pageSetupPanel;
    private DefaultFieldSortListProvider projectSortProvider;
    private DefaultFieldSortListProvider taskSortProvider;
    private DefaultFieldSortListProvider costSortProvider;

    public ViewPreferencePlugin(ViewPreference viewPreference, FieldListProvider[] rowProviders,
      FieldListProvider[] columnProviders, long viewType) {
      super(viewPreference, rowProviders, columnProviders, viewType);
      this.viewPreference = viewPreference;
      // Names for the column grid and the plugin, built from the view name.
      this.columnModelPanel.setGridName("gridCostItemDistrFieldGridColModel");
      setName("tbp" + CostItemDistrView.viewName() + "PrefPlugin");

      if (viewPreference.getTabId() == 8L) {
      }

      // Add the page setup panel
      pageSetupPanel = new PageSetupChooserPanel(null, ((ViewPreference) workingPreference).getPageSetupPreference());
      // The page setup tab starts from the working preference's page setup.
      appendBundleTab(DistrViewPrefPlugin.bundle, "Page_Setup", pageSetupPanel);
    }

    public ViewPrefFilterListProvider[] getFilterProviders() {
      Sandbox sandbox = workingPreference.getSandbox();
      // Filter providers in cost, project, task order, each working on the working preference's
      // own list.
      return new ViewPrefFilterListProvider[] {
        new CostItemViewPrefFilterListProvider(sandbox, ((ViewPreference) workingPreference).getCostFilters()),
          new ProjectViewPrefFilterListProvider(sandbox, ((ViewPreference) workingPreference).getProjectFilters()),
          new TaskViewPrefFilterListProvider(sandbox, ((ViewPreference) workingPreference).getTaskFilters())
      };
    }

    /**
     * The chosen page setup is stored in the working preference before the superclass reset, then
     * 124 is sent so open views reapply their preference.
     */
    public void reset() {
      ((ViewPreference) workingPreference).setPageSetup(pageSetupPanel.getSelectedPreference());

      super.reset();
      preference.getSandbox().getMessageNotify().send(this, 124);
    }

    public FieldSortListProvider[] getSortProviders() {
      // Sort providers are created on first request and reused, because getOutliner compares them
      // by identity.
      if (projectSortProvider == null) {
        projectSortProvider = new DefaultFieldSortListProvider(((ViewPreference) workingPreference).getProjectSorts(),
          (workingPreference.getSandbox()).getProjectFields(), (ViewPreference) workingPreference);
      }
      if (taskSortProvider == null) {
        taskSortProvider = new DefaultFieldSortListProvider(((ViewPreference) workingPreference).getTaskSorts(),
          (workingPreference.getSandbox()).getTaskFields(), (ViewPreference) workingPreference);
      }
      if (costSortProvider == null) {
        costSortProvider = new DefaultFieldSortListProvider(((ViewPreference) workingPreference).getCostSorts(),
          (workingPreference.getSandbox()).getCostFields(), (ViewPreference) workingPreference);
      }
      return new FieldSortListProvider[] { costSortProvider, projectSortProvider, taskSortProvider };
    }

    public Outliner getOutliner() {
      // Fixed outline: cost at level 0 is the root, project at level 1 is its child, and task at
      // level 2 is the project's child; any other object reports level 0.
      return new Outliner() {
        public Object getParentOf(Object object) {
          if (object == taskSortProvider) {
            return projectSortProvider;
          }
          if (object == projectSortProvider) {
            return costSortProvider;
          } else {
            return null;
          }
        }

        public int getLevelOf(Object object) {
          if (object == taskSortProvider) {
            return 2;
          }
          if (object == projectSortProvider) {
            return 1;
          } else {
            return 0;
          }
        }

        public boolean isExpandable(Object object) {
          return object == projectSortProvider || object == costSortProvider;
        }

        // No node reports visible children, and expand calls change nothing.
        public boolean hasChildrenOf(Object object) {
          return false;
        }

        public void setExpanded(Object object, boolean collapsed) {
          // Ignore
        }

        public ExtIterator childrenOf(Object object) {
          if (object == costSortProvider) {
            LinkedNodeList list = new LinkedNodeList();
            list.add(projectSortProvider);
            return list.extIterator();
          } else if (object == projectSortProvider) {
            LinkedNodeList list = new LinkedNodeList();
            list.add(taskSortProvider);
            return list.extIterator();
          }
          // Task providers and unknown objects have no children.
          return null;
        }
      };
    }

    /**
     * Returns a title resource key for each known tab; any other tab gives null.
     */
    public String getTitle() {
      // Provide the key of a resource for the title of the dialog.
      if (getSelectedComponent() == columnModelPanel) {
        return "dlgOptions.cmpPlanner.modCostItemUtilization.tabCostItemSpreadsheet";
      }
      if (getSelectedComponent() == distrViewPanel) {
        return "dlgOptions.cmpPlanner.modCostItemUtilization.tabDistribution";
      }
      if (getSelectedComponent() == allProjectsPanel) {
        return "dlgOptions.cmpPlanner.modCostItemUtilization.tabProjects";
      }
      if (getSelectedComponent() == commonPanel) {
        return "dlgOptions.cmpPlanner.modCostItemUtilization.tabSpreadsheetFonts";
      }
      return null;
    }
  }
}
