/*
 * Shows projects and tasks as a grid on the left and a Gantt chart on the right, with both sides
 * fed by one FieldDataModel and styled by one ViewPreference. Three constructor families build the
 * planner view, a read-only report view (view kind 128) and a read-only My Gantt view (view kind
 * 32). Sandbox messages reach onMessage, which sets refreshFlags, clears the row-height cache,
 * rebuilds the display list and repaints both sides. The grid and the Gantt scroll together
 * vertically through scroll listeners registered on each other, and divider moves are stored in
 * the preference and shared with co-scrolled peers. init registers listeners and actions, start
 * removes them again and saves scroll state, and ViewPreferencePlugin edits a clone of a
 * preference and copies it back.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.actions.DeleteAction;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.ActiveItemFieldGridColumnModel;
import com.selsaza.psnext.framework.BasicStyle;
import com.selsaza.psnext.framework.Coscrollable;
import com.selsaza.psnext.framework.DataBandIterator;
import com.selsaza.psnext.framework.DateRangeDataModel;
import com.selsaza.psnext.framework.DefaultWithPageSetupPreferenceItem;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExpressionDateRange;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.FDPArrayListDataFlavor;
import com.selsaza.psnext.framework.FieldSortObject;
import com.selsaza.psnext.framework.FieldSortObjectList;
import com.selsaza.psnext.framework.FieldUser;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.MessageNotifyHelper;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Plugin;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ScrollIntoViewAction;
import com.selsaza.psnext.framework.StyleSheet;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.mywork.MyGanttPlugin;
import com.selsaza.psnext.projectplanner.actions.IndentAction;
import com.selsaza.psnext.projectplanner.actions.InsertAfterAction;
import com.selsaza.psnext.projectplanner.actions.InsertBeforeAction;
import com.selsaza.psnext.projectplanner.actions.OutdentAction;
import com.selsaza.psnext.projectplanner.actions.TaskGanttAction;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultFieldSortListProvider;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.FieldColumn;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelProvider;
import com.selsaza.psnext.spreadsheet.FieldGridComparator;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridPopupMenu;
import com.selsaza.psnext.spreadsheet.FieldSortListProvider;
import com.selsaza.psnext.spreadsheet.FiltersAndSortingOptionsPanel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellHeaderRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridDisplayList;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.GridScrollState;
import com.selsaza.psnext.spreadsheet.GridTransferData;
import com.selsaza.psnext.spreadsheet.MultiFieldColumn;
import com.selsaza.psnext.spreadsheet.ScrollEvent;
import com.selsaza.psnext.spreadsheet.ScrollListener;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ActivatePreferenceHelper;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.ActivePreferenceItemProvider;
import com.selsaza.psnext.util.ActivePreferenceManager;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ColorDrawer;
import com.selsaza.psnext.util.CompoundCriteria;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.DateRangeProvider;
import com.selsaza.psnext.util.DefaultOutlineNode;
import com.selsaza.psnext.util.DefaultOutliner;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtJSplitPane;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FDPScrollListener;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.MutableOutlineNode;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.Outliner;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PageSetupChooserPanel;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.RowProcessor;
import com.selsaza.psnext.util.SerializableMatcher;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.UndoOperationException;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Wrapper class that manages the interface between the Project Planner Task Grid
* and the Project Planner Gantt.  Handles event traffic and everything else
* necessary to integrate the two panels.  */

public class TaskGanttView
         extends ExtJSplitPane
         implements MessageListener,
                    ActiveItemPreferenceListProvider,
                    Coscrollable,
                    DateRangeProvider,
                    PropertyChangeListener,
                    FieldGrid.EditDialogProvider,
                    TaskGridProvider,
                    PagePrinter.PrintPageIteratorProvider,
                    PagePrinter.PrintPageImageableProvider,
                    FDPScrollListener,
                    ViewPreferences.IndexProvider,
                    ActivePreferenceItemProvider,
                    PortUtilities.BestFocusableComponentProvider,
                    Plugin, PagePrinter.PageSetupOwnerProvider
{
   public static final long serialVersionUID = 1L;
   /**
    * Resource bundle for this view's own labels and questions, such as the data band sort and
    * override menu actions and the work-package drop question.
    */
   public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.TaskGanttView");
   /**
    * Transfer flavor for a serialized project: addFieldDataToTransfer writes it when tasks are
    * dragged or copied, importFieldData reads it back, and ProjectHandler maps it to a move
    * action.
    */
   public static DataFlavor projectFlavor = Project.getTransferFlavor();

   /**
    * Source of the active ViewPreference and of the list returned by getPreferenceList; each
    * constructor sets it, either from instance state or from the caller.
    */
   public ActivePreferenceManager preferenceManager = null;
   /**
    * Project filter manager, passed to ProjectFilterCriteria in FieldDataModel.getProjects; only
    * the planner constructor creates it, and the other constructors leave it null.
    */
   public InstanceState.FilterManager filterManager = null;
   /**
    * Task filter manager used by taskFilter; like filterManager it is created only in the planner
    * constructor. FiltersUseField checks both managers to decide whether a field change needs a
    * redraw.
    */
   public InstanceState.FilterManager secondaryFilterManager = null;
   /**
    * The preference currently applied to the grid, Gantt and data model; setActivePreferenceItem
    * swaps it and storePreference can replace it with the copy the manager returns.
    */
   public ViewPreference viewPreference;
   /**
    * Every constructor sets viewType and viewKind to the same value. viewType is passed to sandbox
    * lookups such as getActiveProject and iterateProjects, while viewKind selects behaviour
    * (message gating, clone, popup menu).
    */
   public long viewType;
   public FieldDataModel dataModel;
   public Sandbox sandbox;
   private ExtActionDelegator actionDelegator;
   public TaskGanttGrid grid;
   public Gantt gantt;
   /**
    * Created in init only when an action delegator is present; createPopupMenu reads listeners
    * from it to bind the insert, delete, indent and outdent actions.
    */
   public ExtActionListenerList actionListeners;
   /**
    * Created only by the planner constructor; init registers it and start unregisters it, and both
    * skip it when it is null.
    */
   private PagePrinter.PrintCommandHelper printHelper;
   public FieldGridColumnModel columnModel;
   public Outliner outliner;
   /**
    * Task criteria built only by the planner constructor from secondaryFilterManager;
    * getBackingIterator and buildList apply it to the tasks they return.
    */
   public TaskFilterCriteria taskFilter;
   public long viewKind = 0L;
   /**
    * When false, onMessage does not activate and push a new preference into the Gantt, grid and
    * data model. The report constructor clears it, and the My Gantt constructor sets it only when
    * its list is the sandbox's own list for this view type.
    */
   private boolean ownPreferences = true;
   private String viewId;
   /**
    * Cleared by markDirty and by the My Gantt constructor; clone passes its internal id to the new
    * My Gantt view, or 0 when it is null.
    */
   public ProjectHash.HashProvider hashProvider = null;
   /**
    * Set by syncTo. While true, preference messages also refresh the time axis and fire message
    * 114 so that co-scrolled peers redraw.
    */
   private boolean coscrollActive = false;
   // bit 1: rebuild the data band task list, bit 2: only re-sort it
   public int refreshFlags = 0;
   /**
    * Created lazily by FieldDataModel.getField so that a band row, which has no data provider, can
    * still resolve its fields against a Task.
    */
   public Task placeholderTask = null;

   /**
    * Named preference list for this view. Its transient scroll fields carry the grid scroll state
    * and time-axis position from start to the next init, and viewType decides whether new items
    * are ViewPreference or ExtViewPreference.
    */
   public static class ViewPreferenceList
           extends ActiveItemPreferenceList
   {
      public static final long serialVersionUID = -3744441320973020791L;
      public static final String NAME = ExtResourceBundle.forBaseName("projectplanner.TaskGanttView").getString("TskGntLstName");
      private transient Sandbox sandbox;
      /**
       * A negative value means no saved position; init restores the time axis only when the value
       * is 0 or more.
       */
      transient public long scrollTime = -1L;
      transient public GridScrollState scrollState = new GridScrollState();
      public long viewType;
      public ViewPreferenceList() { super(); }
      public ViewPreferenceList(Sandbox sbx, long type) {
         super(NAME); sandbox = sbx;
         viewType = type;
      }
      /**
       * Filtered copies keep the sandbox and the transient scroll state, so a copy can restore the
       * same position as the list it came from.
       */
      public ViewPreferenceList(ViewPreferenceList list, Criteria crit, boolean frozen) {
         super(list, crit, frozen);
         sandbox = list.sandbox;
         scrollTime = list.scrollTime;
         scrollState.copyFrom(list.scrollState);
         viewType = list.viewType;
      }

      /**
       * For type 32 every plain ViewPreference is replaced in place by an ExtViewPreference copy.
       * When the replaced entry was the active item, the active item is moved to the copy so it
       * does not keep pointing at an object that is no longer in the list.
       */
      public void setViewType(long type) {
         viewType = type;
         if (type == 32L) {
            // My Gantt lists hold extended preferences only
            ListIterator iterator = getListIterator();
            while (iterator.hasNext()) {
               ViewPreference pref = (ViewPreference)iterator.next();
               if (!(pref instanceof ExtViewPreference)) {
                  ExtViewPreference extPref = new ExtViewPreference(pref);
                  iterator.set(extPref);
                  if (pref == getActiveItem()) {
                     setActiveItem((PreferenceItem)extPref);
                  }
               }
            }
         }
      }

      @Override
      public PreferenceList copyFiltered(Criteria crit, boolean frozen) {
         return new ViewPreferenceList(this, crit, frozen);
      }
      @Override
      public void setName8(String name) { super.setName8(name); }
      /**
       * Returns a dialog key that depends only on viewType: type 32 gets the My Work key and any
       * other type gets the planner key.
       */
      @Override
      public String getEditorTitle(UserOptionsMasterDialog parent, UserOptionsTreeNode node) {
         if (viewType == 32L) {
            return "dlgOptions.cmpMyWork.modMyGantt.ItemList";
         } else {
            return "dlgOptions.cmpPlanner.modTaskGantt.ItemList";
         }
      }
      @Override
      public String getEditorHelp(UserOptionsMasterDialog parent, UserOptionsTreeNode node) { return null; }

      @Override
      public void writeExternal(ObjectOutput out)
         throws IOException
      {
         // The version comes first so that readExternal can tell whether viewType follows the base
         // data.
         out.writeInt(1);  // version
         super.writeExternal(out);
         out.writeLong(viewType);
      }

      @Override
      public void readExternal(ObjectInput in)
         throws IOException, ClassNotFoundException
      {
         // A stream written with version 0 has no viewType after the base data, so viewType then
         // keeps its default of 0.
         int version = in.readInt();
         super.readExternal(in);
         // The stored name is replaced by the current bundle name after the base data is read, so
         // the list always shows the localized NAME.
         setName8(NAME);
         if (version > 0) viewType = in.readLong();
      }

      @Override
      public boolean isValid(Sandbox sbx) {
         // The sandbox is transient and is null after deserialization; storing it here lets
         // createItem and reset reach it later.
         sandbox = sbx;
         return super.isValid(sbx);
      }

      @Override
      public PreferenceItem createItem() {
         if (viewType == 32L) {
            return new ExtViewPreference(sandbox, createUniqueName((String)null));
         } else {
            return new ViewPreference(sandbox, createUniqueName((String)null));
         }
      }

      @Override
      public boolean insertItem(PreferenceItem pref) {
         UserOptionsMasterDialog dlg = new UserOptionsMasterDialog();
         dlg.selectNodeByItem(pref);
         dlg.restoreWindowState();
         return true;
      }
      @Override
      public void reset() { sandbox.getSandboxMessenger().fire(this, 122); }
      @Override
      public void refresh() { sandbox.getSandboxMessenger().fire(this, 139); }
   }

   /**
    * Holds every setting of one grid-and-Gantt view: columns, time axis, bar, symbol, label and
    * text styles, date range, data banding, filters and sorts, and display switches. It is copied
    * deeply by copyFrom, serialized with a version number, and must be validated against a sandbox
    * with isValid before use.
    */
   public static class ViewPreference
      extends DefaultWithPageSetupPreferenceItem
      implements Externalizable,
                 FieldGridColumnModelProvider,
                 ManualDateRangeProvider,
                 ViewPrefFilterListProvider,
                 Criteria,
                 ViewPreferences.IndexProvider,
                 StyleSheet.StyleSheetProvider,
                 LinkDirectionPanel.Options,
                 ItemReferencer
   {
      public static final long serialVersionUID = 5603315036781124728L;
      public transient Sandbox sandbox;
      /**
       * Column layout of the left grid; its header height, selected index and grid-line switches
       * are also read by GanttRowModel and refreshView.
       */
      public TaskGridColumnModel columnModel;
      public TimeAxis.Preference timeAxis;
      public boolean multiProject;
      private boolean showTodayLine;
      private boolean showLinks;
      private boolean showNonWorkingTime;
      public GanttBarStyleSet barStyles;
      public GanttSymbolStyleSet symbolStyles;
      public GanttLabelStyleSet labelStyles;
      public GanttTextStyle textStyle;
      private Font headerFont;
      public ExtJSplitPane.SplitterMetrics splitter;
      private boolean manualDateRange;
      private ExpressionDateRange dateRange;
      private boolean showSummaryBars = true;
      private boolean allProjectTasks = false;
      private boolean detailedBars = false;
      private boolean combineSummaryBars = false;
      /**
       * Has no field initializer, so it is null after readExternal of a stream older than version
       * 7 until isValid creates it; isDataBanding dereferences it and so needs isValid to run
       * first.
       */
      public DataBandPanel.Options dataBandOptions;
      private FilterList taskFilters = new FilterList();
      private FilterList projectFilters = new FilterList();
      /**
       * The list arguments 2 and 1 match the provider ids that getSorts, addSort and the other
       * sort methods use to tell task fields from project fields.
       */
      private FieldSortObjectList taskSorts = new FieldSortObjectList(2);
      private FieldSortObjectList projectSorts = new FieldSortObjectList(1);
      private boolean linkDirection = true;
      private boolean showShadows = true;
      private boolean showRowDividers = false;
      private boolean showDateGridLines = false;
      private boolean autoRefresh = true;
      private boolean taskBarsReadOnly = false;
      private boolean projectBarsReadOnly = false;

      /**
       * With data banding, the icon follows the band sort of the deepest sibling level: the
       * field's position in that level's field list selects the option whose direction picks the
       * icon. For example, if those fields are [Start, Name] and fld is Name, index becomes 1 and
       * an ascending option 1 gives sortup.png. A field that is not in the list gets no icon.
       * Without banding, the sort list of the field's provider decides.
       */
      public Icon getSortIcon(Field fld) {
         if (isDataBanding()) {
            Iterator i = this.dataBandOptions.getDeepestSiblings().getFields().iterator();
            int pos, index = -1;
            for (pos = -1; i.hasNext(); ) {
               ++pos;
               if (((Field)i.next()).getFieldId() == fld.getFieldId()) {
                  index = pos;
                  break;
               }
            }
            if (index < 0) {
               return null;
            } else {
               if (this.dataBandOptions.getDeepestSiblings().getOption(index).isAscending()) return ImageUtil.loadIcon("sortup.png");
               else return ImageUtil.loadIcon("sortdown.png");
            }
         } else {
            return getSorts(fld.getProviderId()).getSortIcon(fld);
         }
      }

      /**
       * Needed for Externalizable: every field is filled in afterwards by readExternal, and the
       * sandbox stays null until isValid sets it.
       */
      public ViewPreference(){}

      /**
       * Builds a complete default preference tied to sbx. Every object member is created here, so
       * copyFrom and writeExternal can dereference them without null checks, except
       * dataBandOptions, which copyFrom checks.
       */
      public ViewPreference(Sandbox sbx, String name)
      {
         super(name);
         sandbox = sbx;
         timeAxis = new TimeAxis.Preference(sbx, TimeScale.i);
         multiProject = true;
         showLinks = true;
         showNonWorkingTime = true;
         showTodayLine = true;
         barStyles = new GanttBarStyleSet(sbx);
         symbolStyles = new GanttSymbolStyleSet(sbx);
         labelStyles = new GanttLabelStyleSet(sbx);
         textStyle = new GanttTextStyle();
         headerFont = new Font("SansSerif", Font.BOLD, 10);
         splitter = new ExtJSplitPane.SplitterMetrics(-1, 0);
         manualDateRange = false;
         dateRange = new ExpressionDateRange(sbx);
         showSummaryBars = true;
         allProjectTasks = false;
         detailedBars = false;
         combineSummaryBars = false;
         dataBandOptions = new DataBandPanel.Options(sbx);

         this.taskSorts = new FieldSortObjectList(2);
         this.projectSorts = new FieldSortObjectList(1);
         this.linkDirection = true;
         showShadows = true;
         showRowDividers = false;
         showDateGridLines = false;
         autoRefresh = true;
         taskBarsReadOnly = false;
         projectBarsReadOnly = false;

         // Default column ids taken from the sandbox task field list.
         int[] cols = {0, 1, 2, 3, 4, 6, 10, 12};
         columnModel = new TaskGridColumnModel(sbx.getTaskFieldList(), cols);
      }

      /**
       * Starts from the no-argument superclass state and then takes everything, including the
       * sandbox, from pref through copyFrom.
       */
      public ViewPreference(ViewPreference pref){
         this.copyFrom(pref);
      }

      public Sandbox getSandbox(){
         return this.sandbox;
      }

      /**
       * Produces a deep copy: style sets, time axis, date range, filters, sorts, column model and
       * band options are cloned, while the header font and the sandbox are shared. The cloned sort
       * lists are resolved again against the copied sandbox, so pref must already have one. A null
       * dataBandOptions is carried over as null.
       */
      public void copyFrom(ViewPreference pref){
         super.copyFrom(pref);
         this.sandbox = pref.sandbox;
         this.columnModel = (TaskGridColumnModel)pref.columnModel.clone();
         this.timeAxis = (TimeAxis.Preference)pref.timeAxis.clone();
         this.multiProject = pref.multiProject;
         this.showLinks = pref.showLinks;
         this.showNonWorkingTime = pref.showNonWorkingTime;
         this.showTodayLine = pref.showTodayLine;
         this.barStyles = (GanttBarStyleSet)pref.barStyles.clone();
         this.symbolStyles = (GanttSymbolStyleSet)pref.symbolStyles.clone();
         this.labelStyles = (GanttLabelStyleSet)pref.labelStyles.clone();
         this.textStyle = (GanttTextStyle)pref.textStyle.clone();
         this.headerFont = pref.headerFont;
         this.splitter = new ExtJSplitPane.SplitterMetrics(pref.splitter);
         this.manualDateRange = pref.manualDateRange;
         this.dateRange = (ExpressionDateRange)pref.dateRange.clone();
         this.showSummaryBars = pref.showSummaryBars;
         this.allProjectTasks = pref.allProjectTasks;
         this.detailedBars = pref.detailedBars;
         this.combineSummaryBars = pref.combineSummaryBars;
         this.dataBandOptions = pref.dataBandOptions;
         if (this.dataBandOptions != null) this.dataBandOptions = (DataBandPanel.Options)this.dataBandOptions.clone();
         this.taskFilters = (FilterList)pref.taskFilters.clone();
         this.projectFilters = (FilterList)pref.projectFilters.clone();
         this.taskSorts = (FieldSortObjectList)pref.taskSorts.clone();
         this.taskSorts.resolveAll(this.sandbox, false);
         this.projectSorts = (FieldSortObjectList)pref.projectSorts.clone();
         this.projectSorts.resolveAll(this.sandbox, false);
         this.linkDirection = pref.linkDirection;
         this.showShadows = pref.showShadows;
         this.showRowDividers = pref.showRowDividers;
         this.showDateGridLines = pref.showDateGridLines;
         this.autoRefresh = pref.autoRefresh;
         this.taskBarsReadOnly = pref.taskBarsReadOnly;
         this.projectBarsReadOnly = pref.projectBarsReadOnly;
      }

      /**
       * Matches TaskGanttView.getIndex, so a preference and the view that shows it report the same
       * index.
       */
      @Override
      public int getIndex() { return 1; }
      @Override
      public int getItemType() { return getIndex(); }
      /**
       * ExtViewPreference returns 32 instead; both values match the view kinds that the
       * constructors set.
       */
      @Override
      public long getTabId() { return 4L; }

      @Override
      public UserOptionsDialogPlugin getDialogPlugin() {
         return new ViewPreferencePlugin(this);
      }
      /**
       * Undo recording is suspended while the copy is built so that the field assignments in
       * copyFrom are not recorded as user edits.
       */
      @Override
      public Object clone() {
         ExtUndoManager.suspendRecording();
         ViewPreference newObj = new ViewPreference(this);
         ExtUndoManager.resumeRecording();
         return newObj;
      }

      @Override
      public FieldGridColumnModel getFieldGridColumnModel() { return columnModel; }
      public TimeAxis.Preference getTimeAxis() { return timeAxis; }
      public GanttBarStyleSet getBarStyles() { return barStyles; }
      public GanttSymbolStyleSet getSymbolStyles() { return symbolStyles; }
      public GanttLabelStyleSet getLabelStyles() { return labelStyles; }
      public Font getFont() { return headerFont; }
      public void setFont(Font font) { headerFont = font; }
      public boolean isMultiProject() { return multiProject; }
      public void setMultiProject(boolean on) { multiProject = on; }
      @Override
      public ExpressionDateRange getDateRange() { return dateRange; }
      public void setDateRange(ExpressionDateRange rng) { dateRange = rng; }
      @Override
      public boolean isUseManualDateRange() { return manualDateRange; }
      @Override
      public void setUseManualDateRange(boolean on) { manualDateRange = on; }
      public boolean isShowLinks() { return showLinks; }
      public void setShowLinks(boolean on) { showLinks = on; }
      public boolean isShowNonWorkingTime() { return showNonWorkingTime; }
      public void setShowNonWorkingTime(boolean on) { showNonWorkingTime = on; }
      public boolean isShowSummaryBars() { return showSummaryBars; }
      public void setShowSummaryBars(boolean yes) { showSummaryBars = yes; }
      public boolean isAllProjectTasks() { return allProjectTasks; }
      public void setAllProjectTasks(boolean yes) { allProjectTasks = yes; }
      public boolean isDetailedBars() { return detailedBars; }
      public void setDetailedBars(boolean yes) { detailedBars = yes; }
      public boolean isCombineSummaryBars() { return combineSummaryBars; }
      public void setCombineSummaryBars(boolean yes) { combineSummaryBars = yes; }
      public boolean isShowTodayLine() { return showTodayLine; }
      public void setShowTodayLine(boolean on) { showTodayLine = on; }
      public boolean isShowShadows() { return showShadows; }
      public void setShowShadows(boolean on) { showShadows = on; }
      public boolean isShowRowDividers() { return showRowDividers; }
      public void setShowRowDividers(boolean on) { showRowDividers = on; }
      public boolean isShowDateGridLines() { return showDateGridLines; }
      public void setShowDateGridLines(boolean on) { showDateGridLines = on; }
      public boolean isAutoRefresh() { return autoRefresh; }
      public void setAutoRefresh(boolean on) { autoRefresh = on; }
      public boolean isTaskBarsReadOnly() { return taskBarsReadOnly; }
      public void setTaskBarsReadOnly(boolean on) { taskBarsReadOnly = on; }
      public boolean isProjectBarsReadOnly() { return projectBarsReadOnly; }
      public void setProjectBarsReadOnly(boolean on) { projectBarsReadOnly = on; }

      /**
       * Requires dataBandOptions to be non-null; see the field comment.
       */
      public boolean isDataBanding() { return dataBandOptions.getEnabled(); }

      @Override
      public boolean isPredecessorToSuccessor() { return linkDirection; }
      @Override
      public void setPredecessorToSuccessor(boolean flag) { this.linkDirection = flag; }

      /**
       * Plain preferences have no filter fields, so the filter field getter and getFilterCriteria
       * return null and hasFilterFields is false; ExtViewPreference overrides all three.
       */
      public FilterField getProjectFilterField() { return null; }
      public boolean hasFilterFields() { return false; }
      public Criteria getFilterCriteria() { return null; }

      /**
       * The write order here must match readExternal exactly. A new field has to be appended at
       * the end together with a version bump, and read back only under a matching version check.
       */
      @Override
      public void writeExternal(ObjectOutput out)
         throws IOException
      {
         out.writeInt(11);  //version
         super.writeExternal(out);
         out.writeObject(columnModel);
         out.writeObject(timeAxis);
         out.writeBoolean(multiProject);
         out.writeBoolean(showLinks);
         out.writeBoolean(showNonWorkingTime);
         out.writeObject(barStyles);
         out.writeObject(symbolStyles);
         out.writeObject(labelStyles);
         out.writeObject(textStyle);
         out.writeObject(headerFont);
         out.writeObject(splitter);
         out.writeBoolean(manualDateRange);
         out.writeObject(dateRange);
         out.writeBoolean(showTodayLine);
         out.writeBoolean(showSummaryBars);
         out.writeBoolean(allProjectTasks);
         out.writeBoolean(detailedBars);
         out.writeBoolean(combineSummaryBars);
         out.writeObject(dataBandOptions);
         out.writeObject(taskFilters);
         out.writeObject(projectFilters);
         out.writeObject(taskSorts);
         out.writeObject(projectSorts);
         out.writeBoolean(linkDirection);  // since version 10
         out.writeBoolean(showShadows);  // since version 11
         out.writeBoolean(showRowDividers);
         out.writeBoolean(showDateGridLines);
         out.writeBoolean(autoRefresh);
         out.writeBoolean(taskBarsReadOnly);
         out.writeBoolean(projectBarsReadOnly);
      }

      /**
       * Each field added after the first format is read only when the stored version includes it.
       * A version-5 stream, for example, reads the today line, summary bars, all-project-tasks,
       * detailed and combined bars, then discards one int. dataBandOptions stays null, the filter
       * and sort lists keep their empty initial values, and the six display switches get their
       * defaults.
       */
      @Override
      public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException
      {
         int version = in.readInt();
         super.readExternal(in);
         columnModel = (TaskGridColumnModel)in.readObject();
         timeAxis = (TimeAxis.Preference)in.readObject();
         multiProject = in.readBoolean();
         showLinks = in.readBoolean();
         showNonWorkingTime = in.readBoolean();
         barStyles = (GanttBarStyleSet)in.readObject();
         symbolStyles = (GanttSymbolStyleSet)in.readObject();
         labelStyles = (GanttLabelStyleSet)in.readObject();
         textStyle = (GanttTextStyle)in.readObject();
         // The font read from the stream goes through Util.resolveFont before it is kept.
         headerFont = Util.resolveFont((Font)in.readObject());
         if (version >= 6) splitter = (ExtJSplitPane.SplitterMetrics)in.readObject();
         else splitter = new ExtJSplitPane.SplitterMetrics(in.readInt(), 0);
         manualDateRange = in.readBoolean();
         dateRange = (ExpressionDateRange)in.readObject();
         if (version >= 1) showTodayLine = in.readBoolean();
         if (version >= 2) showSummaryBars = in.readBoolean();
         if (version >= 3) allProjectTasks = in.readBoolean();
         if (version >= 4) { detailedBars = in.readBoolean(); combineSummaryBars = in.readBoolean(); }
         if (version == 5) { in.readInt(); } // read and ignore
         if (version >= 7) dataBandOptions = (DataBandPanel.Options)in.readObject();
         if (version >= 8) {
            taskFilters = (FilterList)in.readObject();
            projectFilters = (FilterList)in.readObject();
            taskSorts = (FieldSortObjectList)in.readObject();
         }
         if (version >= 9) {
            projectSorts = (FieldSortObjectList)in.readObject();
         }
         if (version >= 10) {
            linkDirection = in.readBoolean();
         }
         if (version >= 11) {
            showShadows = in.readBoolean();
            showRowDividers = in.readBoolean();
            showDateGridLines = in.readBoolean();
            autoRefresh = in.readBoolean();
            taskBarsReadOnly = in.readBoolean();
            projectBarsReadOnly = in.readBoolean();
         } else {
            showShadows = true;
            showRowDividers = false;
            showDateGridLines = false;
            autoRefresh = true;
            taskBarsReadOnly = false;
            projectBarsReadOnly = false;
         }
      }

      @Override
      public boolean acceptsField(Field fld) {
         return referencesItem(fld);
      }

      @Override
      public boolean referencesItem(Object item) {
         // The checks short-circuit, so the first one that finds the item decides. The field-only
         // checks below run only when none of these general checks found it.
         boolean result = super.referencesItem(item) ||
            columnModel.referencesItem(item) ||
            timeAxis.referencesItem(item) ||
            textStyle.referencesItem(item);

         if (!result && item instanceof Field) {
            Field fld = (Field)item;

            // check styles, date range, bands, filters and sorts
            result =
               barStyles.usesField(fld) ||
               symbolStyles.acceptsField(fld) ||
               labelStyles.containsField(fld) ||
               dateRange.usesField(fld) ||
               dataBandOptions.usesField(fld) ||
               taskFilters.referencesField(fld) ||
               projectFilters.referencesField(fld) ||
               taskSorts.containsField(fld) ||
               projectSorts.containsField(fld);
         }

         return result;
      }

      /**
       * Binds the preference to sbx and resolves every part against it. The && chain
       * short-circuits, so after the first failing part the later parts of the chain are not
       * resolved. Filters, sorts and the text style sheet are resolved whatever the result. A
       * missing dataBandOptions is created and does not change the result.
       */
      @Override
      public boolean isValid(Sandbox sbx) {
         sandbox = sbx;
         boolean result = columnModel.isValid(sbx) &&
                  timeAxis.resolveReferences(sbx) &&
                  barStyles.resolve(sbx) &&
                  symbolStyles.initialize(sbx) &&
                  labelStyles.updateStyles(sbx) &&
                  dateRange.setSandbox(sbx);

         if (dataBandOptions == null) dataBandOptions = new DataBandPanel.Options(sbx);
         else result = result && dataBandOptions.initSandbox(sbx);

         taskFilters.resolveAll(sbx);
         projectFilters.resolveAll(sbx);

         taskSorts.resolveAll(sbx, false);
         projectSorts.resolveAll(sbx, false);

         textStyle.resolveStyleSheet(sbx);

         return result;
      }

      public FieldSortObjectList getTaskSorts() { return this.taskSorts; }
      public FieldSortObjectList getProjectSorts() { return this.projectSorts; }

      /**
       * Provider id 1 selects the project sorts and 2 the task sorts; any other id gets null,
       * which callers such as getSortIcon and createPopupMenu then use directly.
       */
      public FieldSortObjectList getSorts(int sectionId) {
         if (sectionId == 1) {
            return this.projectSorts;
         } else if (sectionId == 2) {
            return this.taskSorts;
         } else {
            return null;
         }
      }

      /**
       * A null field is ignored, and so is a field whose provider id is neither 1 nor 2. The same
       * dispatch is used by setPrimarySort, addSort and toggleSortDirection.
       */
      public void removeSort(Field fld) {
         if (fld == null) return;
         if (fld.getProviderId() == 2) {
            this.taskSorts.removeField(fld);
         } else if (fld.getProviderId() == 1) {
            this.projectSorts.removeField(fld);
         }
      }

      /**
       * Makes fld the first sort key of its provider's list, resolving against this preference's
       * sandbox.
       */
      public void setPrimarySort(Field fld, boolean descending) {
         if (fld == null) return;
         if (fld.getProviderId() == 2) {
            this.taskSorts.setSort(fld, descending, false, this.sandbox);
         } else if (fld.getProviderId() == 1) {
            this.projectSorts.setSort(fld, descending, false, this.sandbox);
         }
      }

      /**
       * Adds fld as a further key without removing the existing ones.
       */
      public void addSort(Field fld, boolean descending) {
         if (fld == null) return;
         if (fld.getProviderId() == 2) {
            this.taskSorts.addSort(fld, descending, false, this.sandbox);
         } else if (fld.getProviderId() == 1) {
            this.projectSorts.addSort(fld, descending, false, this.sandbox);
         }
      }

      public void toggleSortDirection(Field fld) {
         if (fld == null) return;
         if (fld.getProviderId() == 2) {
            this.taskSorts.toggleSort(fld, this.sandbox);
         } else if (fld.getProviderId() == 1) {
            this.projectSorts.toggleSort(fld, this.sandbox);
         }
      }

      public FilterList getTaskFilters() { return this.taskFilters; } // for tasks in view
      public FilterList getProjectFilters() { return this.projectFilters; } // for projects in portfolio

      /** Whether the task filters hold any filter (an empty list accepts every task). */
      public boolean isTaskFilterEnabled() { return !this.taskFilters.isEmpty(); }

      /** The task filters as a criteria: a task passes when every filter accepts it. */
      public Criteria getTaskFilter() {
         // The list and the sandbox are captured at call time. Edits made to that same FilterList
         // later are seen by the returned criteria, but a list put in place later by copyFrom or
         // readExternal is not.
         final FilterList filters = this.taskFilters;
         final Sandbox sbx = this.sandbox;
         return new Criteria() {
            @Override
            public boolean accepts(Object o) {
               // Objects that are not tasks, such as projects, always pass.
               return !(o instanceof Task) || filters.accepts(sbx, (Task)o);
            }
            @Override
            public Object clone() { return this; }
         };
      }

      @Override
      public boolean accepts2(Field fld) {
         return this.taskFilters.referencesField(fld) || this.projectFilters.referencesField(fld);
      }

      @Override
      public ActiveFilterDialog.Options getOptions() { return null; }
      @Override
      public String getName2() { return null; }
      @Override
      public SampleFieldListProvider createFieldListProvider(Sandbox sbx) { return null; }
      @Override
      public FilterList getFilterList() { return null; }
      @Override
      public boolean accepts(Object aesthetic) {
         if (aesthetic instanceof Task) {
            return this.taskFilters.evaluateAll(sandbox, (Task)aesthetic);
         } else if (aesthetic instanceof Project) {
            return this.projectFilters.evaluateAll(sandbox, (Project)aesthetic);
         } else {
            return true;
         }
      }

      @Override
      public BasicStyle getBaseStyle() { return this.textStyle.getBaseStyle(); } // for text style sheet

      @Override
      public void collectStyleSheets(Sandbox sbx, Map<Long, StyleSheet> levelMap) {
         this.textStyle.collectStyleSheets(sbx, levelMap);
      }

      /**
       * Static access to the private sort lists, used by ViewPreferencePlugin.reset to resolve
       * them after copying.
       */
      public static FieldSortObjectList taskSortsOf(ViewPreference pref) {
         return pref.taskSorts;
      }

      public static FieldSortObjectList projectSortsOf(ViewPreference pref) {
         return pref.projectSorts;
      }
   }

   /**
    * Preference used by My Gantt lists: it adds one optional project filter field and one optional
    * task filter field, which getFilterCriteria applies on top of the base filters.
    */
   public static class ExtViewPreference extends ViewPreference {
      public static final long serialVersionUID = 4361633823445485436L;
      public FilterField taskFilter; //The task filter
      public FilterField projectFilter; //The project filter

      /**
       * For Externalizable; both filter fields stay null until readExternal sets them.
       */
      public ExtViewPreference(){}

      public ExtViewPreference(Sandbox sbx, String name) {
         super(sbx, name);
         taskFilter = null;
         projectFilter = null;
      }

      /**
       * Calls the superclass copyFrom directly, so only the base settings are copied and both
       * filter fields stay null even when pref is an ExtViewPreference. setViewType uses this to
       * convert plain preferences, which have no filters to copy.
       */
      public ExtViewPreference(ViewPreference pref){
         super.copyFrom(pref);
      }

      @Override
      public void copyFrom(ViewPreference pref){
         super.copyFrom(pref);
         if (pref instanceof ExtViewPreference) {
            taskFilter = ((ExtViewPreference)pref).taskFilter;
            // A filter with a negative id (getFieldId() < 0) is cloned per copy. A filter with a
            // non-negative id is shared.
            if (taskFilter != null && taskFilter.getFieldId() < 0) {
               taskFilter = (FilterField)taskFilter.clone();
            }
            projectFilter = ((ExtViewPreference)pref).projectFilter;
            if (projectFilter != null && projectFilter.getFieldId() < 0) {
               projectFilter = (FilterField)projectFilter.clone();
            }
         }
      }

      @Override
      public Object clone()
      {
         ExtUndoManager.suspendRecording();
         ExtViewPreference newObj = new ExtViewPreference(sandbox, this.getName());
         newObj.copyFrom(this);
         ExtUndoManager.resumeRecording();
         return newObj;
      }

      @Override
      public void writeExternal(ObjectOutput out)
         throws IOException
      {
         super.writeExternal(out);
         out.writeObject(projectFilter);
         out.writeObject(taskFilter);
      }

      @Override
      public void readExternal(ObjectInput in)
         throws ClassNotFoundException, IOException
      {
         super.readExternal(in);
         projectFilter = (FilterField)in.readObject();
         taskFilter = (FilterField)in.readObject();
      }

      @Override
      public boolean isValid(Sandbox sbx) {
         boolean b1 = super.isValid(sbx);
         if (projectFilter != null) {
            if (projectFilter.getFieldId() < 0) {
               if (!projectFilter.isValidIn(sbx)) {
                  projectFilter = null;
                  b1 = false;
               }
            } else {
               projectFilter = (FilterField)projectFilter.resolveSelf((FieldSandbox)sbx);
               if (projectFilter == null) b1 = false;
            }
         }
         if (taskFilter != null) {
            if (taskFilter.getFieldId() < 0) {
               if (!taskFilter.isValidIn(sbx)) {
                  b1 = false;
               }
            } else {
               taskFilter = (FilterField)taskFilter.resolveSelf((FieldSandbox)sbx);
               if (taskFilter == null) b1 = false;
            }
         }
         return b1;
      }

      @Override
      public boolean referencesItem(Object item) {
         if (super.referencesItem(item)) return true;
         if (Field.refersTo(projectFilter, item)) return true;
         if (Field.refersTo(taskFilter, item)) return true;

         return false;
      }

      @Override
      public FilterField getProjectFilterField() { return projectFilter; }
      public void setProjectFilterField(FilterField fld) { projectFilter = fld; }
      public FilterField getTaskFilterField() { return taskFilter; } // for tasks in display
      public void setTaskFilterField(FilterField fld) { taskFilter = fld; }

      @Override
      public boolean hasFilterFields() { return taskFilter != null || projectFilter != null; }
      @Override
      public Criteria getFilterCriteria() { return new ViewPrefCriteria(); }
      /**
       * Inner class, so each accepts call reads the current filter fields of its preference. A
       * project or task is rejected unless its filter is unset or gives FieldBooleanData with a
       * true value; null or non-boolean data rejects. equals does not compare the owning
       * preference, so any two instances are equal.
       */
      private class ViewPrefCriteria implements Criteria {

         public ViewPrefCriteria() {}

         @Override
         public boolean equals(Object obj) {
            if (obj instanceof ViewPrefCriteria) {
               return true;
            } else {
               return false;
            }
         }
         @Override
         public boolean accepts(Object obj) {
            if (obj instanceof Project) {
               if (projectFilter != null) {
                  Project proj = (Project)obj;
                  FieldData data = projectFilter.getDataSafe((FieldSandbox)sandbox, (FieldDataProvider)proj, (Slot)null);
                  if (!(data instanceof FieldBooleanData) || !((FieldBooleanData)data).getValue()) {
                     return false;
                  }
               }
            } else if (obj instanceof Task) {
               if (taskFilter != null) {
                  Task task = (Task)obj;
                  FieldData fd = taskFilter.getDataSafe((FieldSandbox)sandbox, (FieldDataProvider)task, (Slot)null);
                  if (!(fd instanceof FieldBooleanData) || !((FieldBooleanData)fd).getValue()) {
                     return false;
                  }
               }

            }
            return true;
         }

         @Override
         public Object clone() {return this;}
      }

      @Override
      public long getTabId() { return 32L; }

   }

    /**
     * Row heights shared by the grid and the Gantt. Index -1 stands for the header row, whose
     * height is stored in the column model, while item rows store their height on the task or
     * project.
     */
    class GanttRowModel
            extends DefaultGridRowModel
    {
      private int headerHeight;

      public GanttRowModel(){ invalidateCache();}
      @Override
      public void invalidateCache()
      {
         super.invalidateCache();
         headerHeight = -1;
      }

      @Override
      public boolean isRowHidden(int i) {return true;}
      @Override
      public void setRowHeight(int idx, int size)
      {
         // A header change is stored in the preference's column model and then fires 122, so the
         // preference is applied again.
         if (idx == -1)  // they asked to change the overall row header height
         {
            ((ViewPreference)viewPreference).columnModel.setHeaderHeight(size);
            sandbox.getSandboxMessenger().fire(this, 122);
         } else
         {
            // Item rows store the height on the task or project itself. A task update fires 218,
            // while a project is rescheduled and fires 102; any other row kind is left unchanged.
            FieldDataProvider item = dataModel.getDataProvider(idx, -1, false);
            if (item instanceof Task)
            {
               ((Task)item).setRowHeight(size);
               ((Task)item).update();
               sandbox.getSandboxMessenger().fire(this, 218);
            } else if (item instanceof Project)
            {
               ((Project)item).setRowHeight(size);
               ((Project)item).rescheduleAndRecalculate();
               sandbox.getSandboxMessenger().fire(this, 102);
            }
         }
      }

      @Override
      public int getRowHeight(int idx)
      {
         if (idx == -1)
         {
            // The header height is computed once and cached until invalidateCache() resets it to -1. It is never
            // less than the time axis height or the column model's header height.
            if (headerHeight == -1) headerHeight = super.getRowHeight(idx);
            if (gantt.getTimeAxis() != null)
            {
               int tm = gantt.getTimeAxis().getPreferredSize().height;
               if (headerHeight < tm) headerHeight = tm;
            }
            return Math.max(headerHeight, ((ViewPreference)viewPreference).columnModel.getHeaderHeight());

         } else
            {
               // The indexer positions an iterator on the row; when there is no indexer or no item
               // at the row, the superclass height is used.
               ExtIterator itr = null;
               if (dataModel.getIndexer() != null) itr = dataModel.getIndexer().advanceTo(idx);
               if (itr == null || !itr.hasNext()) return super.getRowHeight(idx);
               FieldDataProvider data = (FieldDataProvider)itr.current();
               int itemHeight = 0;
               GanttTextStyle.LevelStyle style = null;
               ExtIterator summaryIterator;
               // With data banding the text style comes from the row's outline level and the
               // summarized objects are the band's tasks. Otherwise an override style wins, then
               // the level style capped at 9, and the item's own stored height also counts.
               if (viewPreference.isDataBanding()) {  // data banding turned on, iterator has tasks
                  style = viewPreference.textStyle.getLevelStyle(outliner.getLevelOf(itr));
                  summaryIterator = ((DataBandIterator)itr).getBandObjects();
               } else {
                  if (data instanceof Task)
                  {
                     Task task = (Task)data;
                     if (task.getGanttOverride() != null) style = task.getGanttOverride().textStyle;
                     if (style == null) style = viewPreference.textStyle.getLevelStyle(Math.min(outliner.getLevelOf(task), 9));
                     itemHeight = task.getRowHeight();
                  } else if (data instanceof Project)
                  {
                     Project proj = (Project)data;
                     if (proj.getGanttOverride() != null) style = proj.getGanttOverride().textStyle;
                     if (style == null) style = viewPreference.textStyle.getLevelStyle(0);
                     itemHeight = proj.getRowHeight();
                  }
                  summaryIterator = data.getSummaryIterator();
               }

               Font font = style.getFont();
               // The result is the largest of 5/4 of the font height, the stored item height and
               // the Gantt's own need. For example, a 12-pixel font gives 15; with a stored height
               // of 0 and a Gantt need of 18, the row is 18 high.
               return Math.max(Math.max(5*TaskGanttView.this.getFontMetrics(font).getHeight()/4, itemHeight), gantt.computeRowHeight(data, summaryIterator));
            }
      }

      @Override
      public boolean isEnabled4(){
         return true;
      }
    }

   /**
    * Drops the hash provider and asks for a full task rebuild, which happens the next time
    * collectTasks runs.
    */
   public void markDirty()
   {
      this.hashProvider = null;
      refreshFlags |= 1;
   }

   /**
    * Only the planner constructor calls this factory and createGrid; the report and My Gantt
    * constructors build their models directly, so an override changes only planner views.
    */
   public FieldDataModel createDataModel(Sandbox sbx, FieldGridColumnModel cmodel, ViewPreference pref){
      return new FieldDataModel(sbx, cmodel, pref);
   }

   public TaskGanttGrid createGrid(Sandbox sbx, ExtActionDelegator ad, Container parent, FieldGridDataModel dmodel, GridRowModel rowModel,
                                  FieldGridColumnModel colModel, Outliner outliner, ViewPreference viewPreference) {
      return new TaskGanttGrid(sbx, ad, parent, dmodel, rowModel, colModel, outliner, viewPreference);
   }

   /**
    * Sets the expansion of every node from the backing iterator to the opposite of flatten, then
    * invalidates and repaints. When there are no projects the backing iterator is null and nothing
    * changes.
    */
   public void flatten(boolean flatten)
   {
      ExtIterator itr = this.dataModel.getBackingIterator();
      if (itr == null) return;
      itr.reset();
      while (itr.hasNext())
      {
         ((DefaultOutlineNode)itr.next()).setExpanded(!flatten); // toggle both proj & its tasks
      }
      this.dataModel.invalidate();
      grid.repaint();
      repaint();
   }

   /**
    * Planner constructor. The order matters: the managers, outliner and task filter must exist
    * before the preference is read, the preference before the data model, the data model and row
    * model before the grid, and the grid before the Gantt, which takes both. The row model is
    * given its grid only after the grid has been created with it.
    */
   public TaskGanttView(Sandbox sbx, ExtActionDelegator ad, long type)
   {
      super(1, true);
      setName(viewName());
      this.viewType = type;
      this.viewKind = type;
      setBorder(null);

      sandbox = sbx;
      actionDelegator = ad;
      this.printHelper = new PagePrinter.PrintCommandHelper(ad, this, false);
      viewId = Rights.plannerLabel + ":" + TaskGanttAction.ganttLabel;

      // Requires the delegator to be a DockableComponent, since the preference and filter managers
      // come from its instance state.
      InstanceState state = ((DockableComponent)ad).getInstanceState();
      preferenceManager = state.createPreferenceManager(1, type);
      filterManager = state.createFilterManager(1);
      secondaryFilterManager = state.createFilterManager(2);
      outliner = new ProjTaskOutliner();
      taskFilter = new TaskFilterCriteria(sbx, secondaryFilterManager, true, type);
      // Called after the task filter has been built.
      TaskFilterCriteria.requestRefresh();

      viewPreference = (ViewPreference)preferenceManager.getActiveItem();
      // getCurrentProject reads the sandbox's active project here, because viewKind was already
      // set to a value other than 128.
      viewPreference.timeAxis.applyProject(sbx, getCurrentProject());
      columnModel = new ActiveItemFieldGridColumnModel(preferenceManager, this);

      dataModel = createDataModel(sbx, columnModel, viewPreference);
      GanttRowModel rowModel = new GanttRowModel();
      grid = createGrid(sbx, ad, this, dataModel, rowModel, columnModel, outliner, viewPreference);
      rowModel.setGrid(grid);

      // The data model listens to grid edits; onDataChanged turns each edit into a 101 or 102
      // message.
      grid.addGridDataListener((GridDataListener)dataModel);

      grid.setSelectedIndex(((ViewPreference)viewPreference).columnModel.getSelectedIndex());
      grid.setShowHorizontalGridLines(((ViewPreference)viewPreference).columnModel.isShowHorizontalGridLines());
      grid.setShowVerticalGridLines(((ViewPreference)viewPreference).columnModel.isShowVerticalGridLines());
      grid.setEditDialogProvider((FieldGrid.EditDialogProvider)this);

      gantt = new Gantt(sbx, ad, this, grid, this, viewPreference, dataModel);
      add(grid, "left");
      add(gantt, "right");
      // The two registrations let each side drive the other's vertical scrolling.
      grid.addVerticalScrollListener((ScrollListener)gantt);
      gantt.addRowScrollListener(grid);

      // have to add a mouse listener so we can open the time axis dialog
      gantt.getTimeAxis().addMouseListener(new TimeAxisMouseListener());
      // Divider moves reach propertyChange, which stores them in the preference and shares them
      // with peers.
      addPropertyChangeListener(this);
   }

   /**
    * Report constructor: projects come from itrProv, filtered by the criteria built from sCrProv
    * when it is given. The action delegator is never set here, so it stays null and init registers
    * no actions or print helper. The grid is read-only and accepts no drops.
    */
   public TaskGanttView(final FieldIteratorProvider itrProv, ActivePreferenceManager manager, final FieldIteratorProvider.FieldIteratorFilterProvider crProv, final FieldIteratorProvider.FieldIteratorFilterProvider sCrProv)
   {
      super(1, true);
      this.viewType = 128L;
      this.setName(viewName());
      this.viewKind = 128L;
      this.setBorder(null);

      this.viewId = Rights.reportsLabel;
      this.sandbox = itrProv.getSandbox();

      this.outliner = new ProjTaskOutliner();
      ownPreferences = false;
      preferenceManager = manager;
      viewPreference = (ViewPreference)preferenceManager.getActiveItem();

      // This column model is built without the view, unlike the planner constructor's column
      // model.
      this.columnModel = new ActiveItemFieldGridColumnModel(preferenceManager);
      this.dataModel = new FieldDataModel(this.sandbox, columnModel, viewPreference) {
         @Override
         public ExtIterator getProjects() {
            // the report's projects are those of its iterator provider (context 128 has no open projects)
            ExtIterator projects = itrProv.projectIterator();
            return (sCrProv != null) ? new CriteriaExtIterator(projects, itrProv.buildCriteria(sCrProv)) : projects;
         }
      };
      GanttRowModel gridRowModel = new GanttRowModel();

      grid = new TaskGanttGrid(sandbox, actionDelegator, this, dataModel, gridRowModel, columnModel, outliner, viewPreference) {
         public static final long serialVersionUID = 1L;
      };
      grid.setEditable(false);
      // Removing the drop target stops drag-and-drop into the read-only grid.
      grid.getCellPane().setDropTarget(null);
      gridRowModel.setGrid(grid);
      grid.addGridDataListener((GridDataListener)dataModel);

      // the grid takes its column model from my data model, first give it what it wants
      grid.setSelectedIndex(((ViewPreference)viewPreference).columnModel.getSelectedIndex());
      grid.setShowHorizontalGridLines(((ViewPreference)viewPreference).columnModel.isShowHorizontalGridLines());
      grid.setShowVerticalGridLines(((ViewPreference)viewPreference).columnModel.isShowVerticalGridLines());
      grid.setEditDialogProvider((FieldGrid.EditDialogProvider)null);

      // The first project becomes the grid's current project, which getCurrentProject returns for
      // this view kind; when there is none, no project is set.
      ExtIterator itr = dataModel.getProjects();
      itr.reset();
      if (itr.hasNext())
         grid.setProject(viewType, (Project)itr.next());
      viewPreference.timeAxis.applyProject(sandbox, grid.getProject(viewType));

      this.gantt = new Gantt(sandbox, actionDelegator, this, grid, this, viewPreference, dataModel);
      Component bodyComp = gantt.getBarPane();
      // The bar pane no longer receives its own mouse-motion and focus events in this view.
      bodyComp.removeMouseMotionListener((MouseMotionListener)bodyComp);
      bodyComp.removeFocusListener((FocusListener)bodyComp);

      add(grid, "left");
      add(gantt, "right");
      grid.addVerticalScrollListener((ScrollListener)gantt);
      gantt.addRowScrollListener(grid);
      gantt.getTimeAxis().setAdjustable(true);
      // The time axis is made adjustable and the Gantt is marked as not yet initialized.
      gantt.setInitialized(false);

      // The display list is rebuilt only now, because setPreference ran in the data model
      // constructor before the display list existed.
      FieldDataModel.rebuild(dataModel);
      dataModel.invalidate();
   }

   /**
    * Public My Gantt constructor without a caller-supplied manager or filters; the private
    * constructor then creates a preference manager.
    */
   public TaskGanttView(DockableComponent ad, long fdpId, Sandbox sbx, String initialPref,
                        boolean portfolio) {
      this(ad, fdpId, sbx, null, initialPref, portfolio, null, null);
   }

   /**
    * Builds its criteria from the filter providers through itrProv and opens the first preference,
    * since the name passed is "".
    */
   public TaskGanttView(DockableComponent ad, long fdpId, FieldIteratorProvider itrProv,
                        ActivePreferenceManager manager,
                        FieldIteratorProvider.FieldIteratorFilterProvider tCrProv,
                        FieldIteratorProvider.FieldIteratorFilterProvider pCrProv) {
      this(ad, fdpId, itrProv.getSandbox(), manager, "", true,
           itrProv.buildCriteria(tCrProv), itrProv.buildCriteria(pCrProv));
   }

   /**
    * My Gantt constructor. When no manager is given, one is taken from the delegator's instance
    * state, or from the sandbox's when ad is null. The named preference is used when found, else
    * the active one, and the project iterator is narrowed by projIterProv when it is non-null.
    */
   private TaskGanttView(DockableComponent ad, long fdpId, Sandbox sbx, ActivePreferenceManager manager,
                         String initialPref,
                         boolean portfolio, Criteria taskItrProv, final Criteria projIterProv)
   {
      super(1, true);
      this.viewType = 32L;
      this.setName(viewName());
      this.viewKind = 32L;
      this.viewId = Rights.myWorkLabel + ":" + MyGanttPlugin.title;
      this.setBorder(null);

      // Set the preference manager then retrieve the preference item
      preferenceManager = manager;
      if (preferenceManager == null) {
         if (ad != null) {
            preferenceManager = ad.getInstanceState().createPreferenceManager(1, 32L);
         } else {
            preferenceManager = sbx.getInstanceState().createPreferenceManager(1, 32L);
         }
      }

      sandbox = sbx;
      hashProvider = null;

      MyGanntOutliner myOutliner = new MyGanntOutliner();
      outliner = myOutliner;
      // Looks the preference up by name in the list; a name that is not found falls back to the
      // list's active item.
      viewPreference = (ViewPreference)getPreferenceList().findByName(initialPref);
      if (viewPreference == null) viewPreference = (ViewPreference)getPreferenceList().getActiveItem();
      // Only a view using the sandbox's own list for this type reapplies the preference on
      // messages; a view given a separate manager keeps the preference it was built with.
      this.ownPreferences = (this.getPreferenceList() == sandbox.getViewPreferences().getPreferenceList(1, viewType));
      viewPreference.timeAxis.applyProject(sandbox, getCurrentProject());

      this.columnModel = new ActiveItemFieldGridColumnModel(preferenceManager);
      this.dataModel = new FieldDataModel(sandbox, columnModel, viewPreference) {
         @Override
         public ExtIterator getProjects() {
            ExtIterator projects = super.getProjects();
            return (projIterProv != null) ? new CriteriaExtIterator(projects, projIterProv) : projects;
         }
      };
      // open the projects expanded
      ExtIterator a = dataModel.getProjects();
      a.reset();
      while (a.hasNext())
      {
         Project p = (Project)a.next();
         p.expand(true);
      }
      GanttRowModel gridRowModel = new GanttRowModel();
      grid = new TaskGanttGrid(sandbox, actionDelegator, this, dataModel, gridRowModel, columnModel, outliner, viewPreference) {
         public static final long serialVersionUID = 1L;
      };
      grid.setEditable(false);
      grid.getCellPane().setDropTarget(null);
      gridRowModel.setGrid(grid);
      grid.addGridDataListener((GridDataListener)dataModel);

      // the grid takes its column model from its data model, first give it what it wants
      grid.setSelectedIndex(((ViewPreference)viewPreference).columnModel.getSelectedIndex());
      grid.setShowHorizontalGridLines(((ViewPreference)viewPreference).columnModel.isShowHorizontalGridLines());
      grid.setShowVerticalGridLines(((ViewPreference)viewPreference).columnModel.isShowVerticalGridLines());
      grid.setEditDialogProvider((FieldGrid.EditDialogProvider)null);

      // A time axis without a work schedule gets the sandbox default schedule.
      if (viewPreference.getTimeAxis().getWorkSchedule() == null) {
         viewPreference.getTimeAxis().setWorkSchedule(sandbox.getDefaultSchedule());
      }

      this.gantt = new Gantt(sandbox, actionDelegator, this, grid, this, viewPreference, dataModel);
      Component bodyComp = gantt.getBarPane();
      bodyComp.removeMouseMotionListener((MouseMotionListener)bodyComp);
      bodyComp.removeFocusListener((FocusListener)bodyComp);
      add(grid, "left");
      add(gantt, "right");
      grid.addVerticalScrollListener((ScrollListener)gantt);
      gantt.addRowScrollListener(grid);
      gantt.getTimeAxis().setAdjustable(true);
      gantt.setInitialized(false);
   }

   /**
    * Also used as the component name and as the prefix of the popup menu item names.
    */
   public static String viewName() {
      return "vwTaskGantt";
   }

   /**
    * Report views take the project the grid holds; every other kind asks the sandbox for the
    * active project of its view type.
    */
   public Project getCurrentProject() {
      if (viewKind == 128L) {
         return grid.getProject(viewType);
      }
      return sandbox.getActiveProject(viewType);
   }

   public Task getSelectedTask() {
      // The sandbox's current object of kind 2 is cast to Task.
      return (Task)sandbox.getCurrent(2);
   }

   /**
    * Set the given flag on the tasks of the selected rows.
    * @return the number of tasks flagged
    */
   public int flagSelected(int flag) {
      // Rows come from getSelectedRows(true); project rows are skipped and not counted.
      int count = 0;
      int[] rows = grid.getSelectedRows(true);
      for (int i = 0; i < rows.length; i++) {
         FieldDataProvider fdp = dataModel.getProvider(rows[i], 0, false);
         if (fdp instanceof Task) {
            ((Task)fdp).setFlag(flag);
            count++;
         }
      }
      return count;
   }

   @Override
   public Object clone(){
      if (viewKind == 128L) {
         return new TaskGanttView(sandbox.getIteratorProvider(), preferenceManager, null, null);

      } else if (viewKind == 32L) {
         return new TaskGanttView((DockableComponent)actionDelegator, (hashProvider == null) ? 0L : hashProvider.getInternalId2(), sandbox, this.viewPreference.getName(), true);

      } else {
         return new TaskGanttView(sandbox, actionDelegator, this.viewType);
      }
   }

   /**
    * Only the splitter position is applied here; the rest of the preference is applied in
    * onMessage and refreshView.
    */
   public void applyPreference(){
      applySplitterMetrics(this.viewPreference.splitter);
   }
   /**
    * In corporate mode, or for a personal preference, the divider is written into the current
    * item. Otherwise the item is added through the manager, the returned item becomes
    * viewPreference, the divider is written into it and the list is saved, so the divider is never
    * written to the item that was replaced.
    */
   private void storePreference(){
      if (Client.isCorporatePrefsMode() || this.viewPreference.isPersonal()) {
         viewPreference.splitter = getSplitterMetrics();
      } else {
         viewPreference = (ViewPreference)preferenceManager.addItem(this.viewPreference, true);
         viewPreference.splitter = getSplitterMetrics();
         preferenceManager.save();
      }
   }
   /**
    * The first layout that has a width applies the stored divider once, because a divider position
    * needs a known width.
    */
   private boolean layoutDone = false;
   @Override
   public void doLayout(){
      // The listener is removed during layout so that divider moves made by applyPreference and
      // super.doLayout are not stored back into the preference.
      removePropertyChangeListener(this);
      if (!layoutDone && getWidth() > 0){
         applyPreference();
         layoutDone = true;
      }
      super.doLayout();
      addPropertyChangeListener(this);
      syncDivider();
   }

   public void setActionDelegator(ExtActionDelegator ad){
      actionDelegator = ad;
      grid.setActionDelegator(ad);
      gantt.setActionDelegator(ad);
   }

   /**
    * Scrolls the grid to the selection and the time axis to the start of the selected task or
    * project. Report and My Gantt views take the item from the grid's current row; planner views
    * take the sandbox's current project and task.
    */
   class ScrollIntoViewCommand
            extends TaskGanttViewActionListener
   {
      public ScrollIntoViewCommand() {
         super();
      }

      @Override
      public void actionPerformed(ActionEvent ae)
      {
         grid.scrollSelectionIntoView();

         Task task = null;
         Project proj = null;
         if (viewKind == 128L || viewKind == 32L) {
            int row = grid.getCurrentRow();
            FieldDataProvider item = ((FieldGridDataModel)grid.getDataModel()).getDataProvider(row, 0, false);
            if (item instanceof Task) {
               task = (Task)item;
            } else if (item instanceof Project) {
               proj = (Project)item;
            }

         } else {
            proj = getCurrentProject();
            task = getSelectedTask();
         }
         long time = -1L;
         if (task != null) {
            // The argument is true for a collapsed task and false for an expanded one.
            time = task.getStart(!task.isExpanded());
         } else if (proj != null) {
            time = proj.getStartTimeValue();
         }
         // When no item is found the time stays -1, so only the vertical scroll happens.
         if (time >= 0L) {
            gantt.getTimeAxis().setSelectedTime(time);
            gantt.updateHorizontalScrollBar();
            TaskGanttView.this.repaint();
         }
      }
      @Override
      public void applyEnabled(ExtAction act)
      {
         // Report and My Gantt views enable the command when a row is current, planner views when
         // there is a current project.
         if (viewKind == 128L || viewKind == 32L) {
            act.setEnabled(grid.getCurrentRow() >= 0);
         } else {
            act.setEnabled(getCurrentProject() != null);
         }
      }
   }

   @Override
   public boolean isEnabled3(){return true;}

   /**
    * Activates the view. The listener is always registered, but actions, printing and scroll
    * restore need an action delegator. Running the handler for 110 and then 109 performs the first
    * full refresh and preference activation before the saved scroll state is restored.
    */
   @Override
   public void init(){
      sandbox.getSandboxMessenger().addListener(this);
      if (actionDelegator != null){
         actionListeners = grid.createActionListeners(actionDelegator, this, outliner);

         actionListeners.add(actionDelegator, ExtActionIDs.u, new ScrollIntoViewCommand());
         actionListeners.add(actionDelegator, ExtActionIDs.ar, new OverrideListener());
         actionListeners.add(actionDelegator, ExtActionIDs.bb, new SortListener());

         if (printHelper != null) printHelper.register();

         gantt.setMinimumSize(new Dimension(0,0));
         onMessage(this, 110);
         onMessage(this, 109);

         ViewPreferenceList viewPrefList = ((ViewPreferenceList)getPreferenceList());
         // The time-axis position and grid scroll state captured by start are restored from the
         // preference list.
         if (viewPrefList.scrollTime >= 0L){ gantt.getTimeAxis().setSelectedTime(viewPrefList.scrollTime);}
         viewPrefList.scrollState.restore(grid);

         Task task = getSelectedTask();
         int index = viewPrefList.scrollState.getFocusColumn();
         // Focus goes to the selected task's row, or to the current project's row when no task is
         // selected, in the column recorded in the scroll state.
         if (task != null) {
            grid.setFocusCell(dataModel.findRow(task), index, false);
         }
         else {
            Project proj = getCurrentProject();
            if (proj != null) {
               grid.setFocusCell(dataModel.findRow(proj), index, false);
            }
         }
         grid.getCellPane().requestFocus();

      }
   }
   @Override
   public void start(){
      sandbox.getSandboxMessenger().removeListener(this);
      if (actionDelegator != null){
         if (actionListeners != null){
            actionListeners.unregisterAll(actionDelegator);
         }
         if (printHelper != null) printHelper.unregister();
         ViewPreferenceList viewPrefList = ((ViewPreferenceList)getPreferenceList());
         viewPrefList.scrollState.capture(grid);
         viewPrefList.scrollTime = gantt.getTimeAxis().getSelectedPosition();
      }
   }

   @Override
   public boolean isActive(){return true;}
   @Override
   public void stop(){}
   @Override
   public void unload(){}

   @Override
   public ActiveItemPreferenceList getPreferenceList(){
      ActiveItemPreferenceList prefList = null;
      ActivePreferenceManager man = this.preferenceManager;

      //Based on the type, get the list
      if(man instanceof InstanceState.PreferenceManager){
         prefList = ((InstanceState.PreferenceManager)man).getList();
      }else if(man instanceof ActiveItemPreferenceList){
         prefList = (ActiveItemPreferenceList)man;
      }
      return prefList;
   }
   @Override
   public void setActivePreferenceItem(PreferenceItem pref){
      this.viewPreference = (ViewPreference)pref;
   }
   @Override
   public PreferenceItem getActivePreferenceItem(){ return this.viewPreference;}
   @Override
   public void applyPreferenceItem(){
      sandbox.getSandboxMessenger().fire(this, 122);
   }

   @Override
   public int getIndex(){return 1;}

   /**
    * Maps a position to a row through the grid.
    */
   public int getRowIndex(int rowIndex){
      return grid.getRowAtPosition(rowIndex);
   }

   @Override
   public FieldGrid getGrid()
   {
      return grid;
   }

   public Outliner getOutliner()
   {
      return outliner;
   }

   public Gantt getGantt() { return gantt; }

   @Override
   public Component getFocusComponent() { return grid.getFocusComponent(); }

   /**
    * Applies both criteria only to tasks, and they must both accept; any other object passes.
    * clone returns the same instance.
    */
   static class OnlyCheckTasksCriteria implements Criteria
   {
      public Criteria criteria;

      public OnlyCheckTasksCriteria(Criteria crit1, Criteria crit2)
      {
         criteria = new CompoundCriteria(crit1, crit2);
      }

      @Override
      public boolean accepts(Object obj)
      {
         if(obj instanceof Task)
            return(criteria.accepts(obj));
         return true;
      }

      @Override
      public Object clone(){return this;}
   }

   class FiltersUseField implements FieldUser
   {
      public FiltersUseField() {}

      @Override
      public boolean acceptsField(Field field) {
         return secondaryFilterManager.usesField(field, viewType) || filterManager.usesField(field, viewType);
      }
   }

   @Override
   public void onMessage(Object source, int message) {
      // Messages are ignored when this view's kind bits are not set in the active tab's id. A view
      // kind of 0 accepts every message.
      if ((viewKind != 0L) && ((viewKind & sandbox.activeTabId) == 0L)) return;
      // Called for every message that passes the kind check, before the switch.
      TaskFilterCriteria.onSandboxEvent(message);
      switch (message){
         case 4:
         case 12:
         case 16:
         case 106:
         case 108:
         case 210:
         case 212:
         case 213:
         case 214:
         case 215:
         case 216:
            // Only field changes that the filters use cause a redraw, since they can change which
            // rows are shown.
            if (MessageNotifyHelper.affectsFields(sandbox, new FiltersUseField(), message)){
               ((GanttRowModel)grid.getRowModel()).invalidateCache();
               dataModel.invalidate();
               grid.repaint();
               gantt.repaint();
            }
            break;
         case 100:
            // Messages from the grid itself are skipped, as the grid already shows its own
            // selection.
            if (source != grid) {
               grid.refreshSelection();
            }
            break;
         case 103:
         case 104:
         case 110:
         case 113:
         case 157:
         case 158:
         case 163:
         case 164:
            // These messages always need a full rebuild, and then they fall through to the shared
            // handling below.
            refreshFlags |= 1;
            // fall through
         case 101:
         case 102:
         case 218:
            // Messages from elsewhere rebuild the task list, while messages from this view or its
            // grid ask for a re-sort only. For example, 103 from the grid leaves flags 1 and 2
            // set, and collectTasks still does a full rebuild because bit 1 is set.
            if ((source != this) && (source != grid))
            {
               refreshFlags |= 1;
            } else // make the outliner do its job correctly
            {
               refreshFlags |= 2;
            }
            viewPreference.timeAxis.applyProject(sandbox, getCurrentProject());
            ((GanttRowModel)grid.getRowModel()).invalidateCache();
            FieldDataModel.rebuild(dataModel);
            dataModel.invalidate();

            // After 113 or 104 from another source the display list is refreshed under a wait
            // cursor and the current project's row is selected.
            if ((message == 113 || message == 104) && (source != grid))
            {
               try {
                  CursorMgr.pushWaitCursor();
                  dataModel.displayList.refresh(viewPreference.isAllProjectTasks(), true);
               } finally {
                  CursorMgr.popCursor();
               }
               grid.setSelectedRow(dataModel.findRow(getCurrentProject()), grid.hasFocus());
            }
            grid.repaint();
            gantt.repaint();
            break;
         case 105:
            if (source != grid)
            {
               // Another source changed the current task, so its row is selected, keeping focus
               // only when the grid already had it.
               grid.setSelectedRow(dataModel.findRow(getSelectedTask()), grid.hasFocus());
            }
            break;
         case 107:
            // A single-project view shows only the active project, so changing it needs a full
            // rebuild; a multi-project view only invalidates.
            if (!viewPreference.multiProject) {
               refreshFlags |= 1;
            }
            viewPreference.timeAxis.applyProject(sandbox, getCurrentProject());
            ((GanttRowModel)grid.getRowModel()).invalidateCache();
            if (!viewPreference.multiProject) {
               FieldDataModel.rebuild(dataModel);
            }
            dataModel.invalidate();
            if (source != grid) grid.setSelectedRow(dataModel.findRow(getCurrentProject()), grid.hasFocus());
            grid.repaint();
            gantt.repaint();
            break;
         case 109:
         case 122:
         case 139:
            // Preference messages: the task list is rebuilt and the row height cache cleared; a
            // view with its own preferences then reactivates and applies the preference to the
            // Gantt, time axis, grid and data model. The column model follows the current
            // preference in every case.
            refreshFlags |= 1;
            ((GanttRowModel)grid.getRowModel()).invalidateCache();
            if (this.ownPreferences) {
               ActivatePreferenceHelper.activate(this, this, message, 139);
               gantt.applyPreference(viewPreference);
               viewPreference.timeAxis.applyProject(sandbox, getCurrentProject());
               grid.setPreference(viewPreference);
               dataModel.setPreference(viewPreference);
            }
            if (columnModel instanceof ActiveItemFieldGridColumnModel) {
               ((ActiveItemFieldGridColumnModel)columnModel).updateModel(viewPreference);
            }

            // Suppress property change notifications while the divider is restored
            this.removePropertyChangeListener(this);
            this.applyPreference();
            this.addPropertyChangeListener(this);
            refreshView();

            // Only 122 selects the current task again and scrolls it into view.
            if (message == 122) {
               grid.setSelectedRow(dataModel.findRow(getSelectedTask()), grid.hasFocus());
               grid.scrollSelectionIntoView();
            }

            // While co-scrolling, a change from another time axis refreshes this one's columns,
            // and 114 is fired so that peers redraw.
            if (coscrollActive) {
               if (source instanceof TimeAxis && source != gantt.getTimeAxis()) {
                  gantt.getTimeAxis().refreshColumns();
               }
               gantt.getTimeAxis().repaint();
               sandbox.getSandboxMessenger().fire(this, 114);
            }

            break;
         case 114:
            // 114 is a redraw request between co-scrolled views, so this view ignores its own.
            if (source != this) {
               dataModel.invalidate();
               grid.repaint();
               gantt.repaint();
            }
            break;
         default:
            break;
      }
      // Every message that passes the kind check is also passed to the Gantt, whether the switch
      // handled it or not.
      gantt.onCommand(source, message);
   }

   /**
    * Pushes the current preference into the grid settings and the Gantt. The invalidate call
    * refreshes the display list as it stands, and rebuildDisplayList then gives it the
    * preference's current sorts, filters and projects.
    */
   public void refreshView()
   {
      grid.setSelectedIndex(((ViewPreference)viewPreference).columnModel.getSelectedIndex());
      grid.setShowHorizontalGridLines(((ViewPreference)viewPreference).columnModel.isShowHorizontalGridLines());
      grid.setShowVerticalGridLines(((ViewPreference)viewPreference).columnModel.isShowVerticalGridLines());
      gantt.applyPreference(viewPreference);
      dataModel.invalidate();
      dataModel.rebuildDisplayList();
      grid.repaint();
      gantt.repaint();
   }


   @Override
   public Slot getSlot()
   {
      // A manual date range takes precedence, otherwise span all displayed projects
      if (viewPreference.isUseManualDateRange())
      {
         return viewPreference.getDateRange().getSlot();
      } else
         {
            // The range is widened by each project's start and finish, by its baseline when the
            // baseline start is 0 or more, and by its saved dates when those are 0 or more. For
            // example, projects running 100–200 and 150–300 with a first baseline of 90–210 give a
            // slot of 90–300.
            long minTime = Long.MAX_VALUE;
            long maxTime = Long.MIN_VALUE;

            ExtIterator itr = dataModel.getProjects();
            for (itr.reset(); itr.hasNext(); itr.next())
            {
               Project p = (Project)itr.current();
               minTime = Math.min(minTime, p.getStartTimeValue());
               maxTime = Math.max(maxTime, p.getFinishTimeValue());

               long sstart = p.getBaselineStart();
               if (sstart >= 0L) {
                  minTime = Math.min(minTime, sstart);
                  maxTime = Math.max(maxTime, p.getBaselineFinish());
               }

               // All 14 passes read the same getSavedStartOrNone()/getSavedFinish() values, because fType is never passed to
               // them.
               for (int fType = 0; fType < 14; fType++){
                  long fstart = p.getSavedStartOrNone();
                  if (fstart >= 0L) {
                     minTime = Math.min(minTime, fstart);
                     maxTime = Math.max(maxTime, p.getSavedFinish());
                  }
               }

            }
            // When there are no projects, the span collapses to a single point at sandbox.getEditDate().
            if (minTime > maxTime) minTime = maxTime = sandbox.getEditDate();
            return new Slot(minTime, maxTime);
         }
   }

   @Override
   public void syncTo(boolean on, Coscrollable host)
   {
      coscrollActive = on;
      gantt.setTimeAxisAutoFit(!coscrollActive);
   }

   @Override
   public void addScrollListener(ScrollListener l)
   {
      gantt.addDateScrollListener(l);
   }

   @Override
   public void removeScrollListener(ScrollListener l)
   {
      gantt.removeDateScrollListener(l);
   }

   @Override
   public ScrollListener getScrollListener()
   {
      return gantt;
   }

   @Override
   public void addPropertyChangeListener2(PropertyChangeListener l)
   {
      this.addPropertyChangeListener(l);
   }

   @Override
   public void removePropertyChangeListener2(PropertyChangeListener l)
   {
      this.removePropertyChangeListener(l);
   }

   @Override
   public PropertyChangeListener getPropertyChangeListener()
   {
      return this;
   }

   @Override
   public void finishAttach()
   {
      this.firePropertyChange("dividerLocation", 0, this.getDividerLocation());
      gantt.notifyDateScroll();
   }

   @Override
   public GridColumnModel getColumnModel()
   {
      return gantt.getTimeAxis();
   }

   @Override
   public void setColumnModel(GridColumnModel cmodel)
   {
   }

   @Override
   public DateRangeDataModel getDateRangeModel()
   {
      return gantt.getTimeAxis().getDateModel();
   }

   @Override
   public void setDateRangeModel(DateRangeDataModel dr)
   {
   }

   /**
    * Set while a peer's splitter is applied, so that the divider changes caused by that are not
    * reported again.
    */
   private boolean suppressSplitEvents = false;
   @Override
   public void setDividerLocation(int location) {
      // After every divider move, syncDivider updates whether the grid fills its viewport.
      super.setDividerLocation(location);
      syncDivider();
   }

   private void syncDivider() {
      // The grid fills its viewport only when the divider is at the far right. For example, a
      // width of 800 and a divider size of 5 make that location 795.
      int loc = getDividerLocation(), dsz = getWidth()-getDividerSize();
      this.grid.setFillsViewport(loc == dsz);
   }

   @Override
   public void firePropertyChange(String propertyName, int oldValue, int newValue) {
      // Only this int overload is held back; the "co-split" event goes through the Object overload
      // and is always sent.
      if (!suppressSplitEvents) {
         super.firePropertyChange(propertyName, oldValue, newValue);
      }
   }

   @Override
   public void propertyChange(PropertyChangeEvent evt) {
      Object eventSource = evt.getSource();
      if (eventSource == this) {
         if (ExtJSplitPane.isDividerChange(evt)) {
            storePreference();
            firePropertyChange("co-split", null, new Coscrollable.SplitProperty(this, this));
         }
      } else {
         String propertyName = evt.getPropertyName();
         if (propertyName.equals("co-split")) {
            if (((Coscrollable.SplitProperty)evt.getNewValue()).isAlignedWith(this)) {
               suppressSplitEvents = true;
               applySplitterMetrics(((ExtJSplitPane)eventSource).getSplitterMetrics());
               suppressSplitEvents = false;
               storePreference();
            }
         }
      }
   }

   @Override
   public void scrollTo(int objectType, Field field) {
      // Only object types 1 and 2 are handled. The focus column changes only when the field is a
      // column of this grid, but the grid scrolls to its focus in both cases.
      if (objectType == 1 || objectType == 2) {
         int column = FieldGridColumnModel.Utilities.indexOfField(columnModel, field);
         if (column >= 0) {
            grid.setFocusColumn(column);
         }
         grid.scrollToFocus();
         gantt.repaint();
      }
   }

   @Override
   public boolean handleDoubleClick(MouseEvent event) {
      UserOptionsMasterDialog dlg = new UserOptionsMasterDialog();
      UserOptionsTreeNode node = dlg.selectNodeByItem(viewPreference);
      if (node != null && node.getDialogPlugin() instanceof ViewPreferencePlugin) {
         ViewPreferencePlugin plugin = (ViewPreferencePlugin)node.getDialogPlugin();
         int column = grid.getColumnAt(event.getPoint());
         if (column >= 0) {
            plugin.columnPanel.selectColumn(column);
         }
      }
      dlg.restoreWindowState();
      return true;
   }

   /**
    * Supplies the grid rows and the Gantt bar data. Without banding the rows come from a
    * GridDisplayList that sorts, filters and outlines projects and tasks. With banding they come
    * from a flat list of tasks sorted by the band options and wrapped in a DataBandIterator that
    * adds band rows.
    */
   public class FieldDataModel
           extends TaskGridDataModel
           implements GanttBarDataProvider,
                      GridDataListener
   {
      private ViewPreference preference;
      /**
       * Task cache for data banding, filled and sorted by collectTasks.
       */
      public ArrayList tasks;
      /**
       * The options object the task cache was last sorted with; collectTasks compares it with the
       * preference's options.
       */
      public DataBandPanel.Options bandOptions;
      public GridDisplayList displayList;

      /**
       * setPreference runs before displayList exists, so its rebuild does nothing and invalidate
       * only clears the superclass state. The display list is then built with the sorters and
       * filters in project, task order, together with types 1 and 2.
       */
      public FieldDataModel(Sandbox sbx, FieldGridColumnModel cmodel, ViewPreference pref)
      {
         super(sbx, cmodel);
         setPreference(pref);
         this.invalidate();
         tasks = new ArrayList();
         bandOptions = null;

         FieldSortObjectList[] sorters = { pref.getProjectSorts(), pref.getTaskSorts() };
         FilterList[] filters = { pref.getProjectFilters(), pref.getTaskFilters() };

         int iFlags = 2;
         // The iterator flag value is 2, with 4 added when the preference shows all project tasks;
         // rebuildDisplayList computes it the same way.
         if (pref.isAllProjectTasks()) iFlags |= 4;
         LinkedNodeList types = new LinkedNodeList();
         types.add(new Integer(1));
         types.add(new Integer(2));

         displayList = new GridDisplayList(sorters, filters, outliner,
                                           new ProjectTaskIterator(this.getProjects(), null, iFlags),
                                           sbx,
                                           types);

      }

      public ExtIterator getProjects(){
         // A multi-project view iterates all projects of the view type that pass the project
         // filter manager; otherwise only the active project is shown. The report and My Gantt
         // views override this method.
         if (preference.multiProject) {
            return new CriteriaExtIterator(getSandbox().getProjectCache().iterateProjects(viewType),
                                           new ProjectFilterCriteria(getSandbox(), viewType, null, filterManager));
         } else {
            return new OneObjectExtIterator(getSandbox().getActiveProject(viewType));
         }
      }

      public void collectTasks(ExtIterator itr)
      {
         // The existing list is kept unless bit 1 is set or the list is empty. In that case it is
         // sorted again only when bit 2 is set, when no options are recorded, or when the
         // preference's options differ. Either way both flags are then cleared.
         if ((refreshFlags & 1) == 0 && !tasks.isEmpty()) {
            // only re-sort on the data bands
            if ((refreshFlags & 2) != 0 || bandOptions == null ||
                !bandOptions.equals(preference.dataBandOptions)) {
               Collections.sort(tasks, preference.dataBandOptions);
               // The options object is kept by reference, so changes made to that same object
               // later are picked up only through bit 2.
               bandOptions = preference.dataBandOptions;
            }
         } else {
            // Full rebuild: the list is refilled from the iterator, summary tasks without
            // assignments are skipped, and the result is sorted by the band options.
            tasks.clear();
            itr.reset();
            while (itr.hasNext())
            {
               Object task = itr.next();
               if (task instanceof Task)
               {
                  // Skipped: tasks where hasChildren() is true and hasAssignments() is false. The combined summary bar
                  // code skips the same tasks.
                  if (((Task)task).hasChildren() && !((Task)task).hasAssignments())
                     continue;
                  tasks.add(task);
               }
            }
            Collections.sort(tasks, preference.dataBandOptions);
            bandOptions = preference.dataBandOptions;
         }
         refreshFlags = 0;
      }

      @Override
      public ExtIterator getRowIterator()
      {
         // With banding the task cache is refreshed from every task of the projects, and the band
         // iterator is built without an outliner; without banding the display list's iterator is
         // returned.
         if (preference.isDataBanding()) {
            this.collectTasks(new ProjectTaskIterator(getProjects(), null, 0));
            return new DataBandIterator(sandbox, new CollectionExtIterator(tasks), null, preference.dataBandOptions.getBandingOrder().getFields());
         } else {
            return displayList.extIterator();
         }
      }
      @Override
      public ExtIterator getBackingIterator()
      {
         // Returns null when there are no projects. Otherwise the task cache or the display list
         // is wrapped with taskFilter and the outliner, so callers such as flatten and buildList
         // see only filtered rows.
         ExtIterator itr = getProjects();
         itr.reset();
         if (itr.hasNext()) {
            if (preference.isDataBanding()) {
               this.collectTasks(new ProjectTaskIterator(itr, null, 0));
               return new DataBandIterator(sandbox, new CriteriaExtIterator(tasks, taskFilter), outliner, preference.dataBandOptions.getBandingOrder().getFields());
            } else {
               return new GridDisplayList.GDLCriteriaExtIterator(displayList.extIterator(), taskFilter, preference.isAllProjectTasks(), outliner);
            }
         } else {
            return null;
         }

      }
      @Override
      public Field getField(int row, int column, FieldDataProvider data)
      {
         // Return Task since the first row is the band row
         if(data == null && preference.isDataBanding()){
            if(placeholderTask == null) placeholderTask = new Task();
            data = placeholderTask;
         }
         return super.getField(row, column, data);
      }
      @Override
      public ExtIterator getIterator(int row, int column, Field field, FieldDataProvider data){
         // Band rows summarize their band's tasks, so the iterator is the band's objects.
         if(preference.isDataBanding()){
            return ((DataBandIterator)dataModel.getIndexer().advanceTo(row)).getBandObjects();
         }else{
            return super.getIterator(row, column, field, data);
         }
      }
      @Override
      public Object getCellValue(int row, int column)
      {
         // In a band row the name column shows the band label in place of a task value.
         if(preference.isDataBanding()){
            DataBandIterator itr = (DataBandIterator)dataModel.getIndexer().advanceTo(row);
            if(itr.isBandRow() && getField(row,column,(FieldDataProvider)itr.current()) ==
                          sandbox.getTaskFieldList().nameField){
               return itr.getBandLabel();
            }
         }
         return super.getCellValue(row, column);
      }
      @Override
      public Object getRowData(int row)
      {
         // With banding, the row data is the positioned band iterator itself, or null when there
         // is no indexer.
         if(preference.isDataBanding()){
            IteratorIndexer indexer = dataModel.getIndexer();
            if(indexer != null){
               return (DataBandIterator)indexer.advanceTo(row);
            }else{
               return null;
            }
         }else{
            return getProvider(row, 0, false);
         }
      }
      @Override
      public FieldDataProvider getProvider(int row, int column, boolean create)
      {
         IteratorIndexer idx = dataModel.getIndexer();
         FieldDataProvider data = null;
         if (idx != null) {
            ExtIterator itr = idx.advanceTo(row);
            if (itr instanceof DataBandIterator && ((DataBandIterator)itr).isBandRow()){
               return null;
            }
            data = (itr.hasNext()) ? (FieldDataProvider)itr.current() : null;
            if (data == null && create) {
               Project proj = null;
               ExtIterator projItr = getProjects();
               projItr.reset();
               while(projItr.hasNext()) proj = (Project)projItr.next();
               if (proj != null && !proj.isReadOnly()) {
                  Task newTask = new Task(getSandbox(), proj);
                  proj.addTask(newTask);
                  // Outside banding the new task's level is adjusted. A level-0 task is moved to
                  // level 1 unless the project allows top-level tasks. A nested task takes the
                  // level of the task in the row above when that task is in the same project; for
                  // example, a previous task at level 2 makes the new task level 2.
                  if(!preference.isDataBanding()){
                     // A new task at level 0 is pushed to level 1, unless the project allows
                     // top-level tasks.
                     if (newTask.getLevel() == 0) {
                        if (!proj.allowsTopLevel()) {
                           try {
                              proj.setLevel(newTask, 1);
                           } catch (UndoOperationException uoe) {
                              // the user canceled an overflow condition in the undo
                              // operation
                              proj.removeTask(newTask);
                              newTask = null;
                           }
                        }
                     } else if (newTask.getParentTask() != null && row > 1) {
                        FieldDataProvider prevFDP = super.getDataProvider(row-1, column, false);
                        if (prevFDP instanceof Task) {
                           Task prevTask = (Task)prevFDP;
                           if (prevTask.getProject() == proj) {
                              try {
                                 proj.setLevel(newTask, prevTask.getLevel());
                              } catch (UndoOperationException uoe) {
                                 Verify.verify(false, "Unexpected user cancelation");
                              }
                           }
                        }
                     }
                  }
                  data = newTask;
               }
            }
         }
         return data;
      }

      @Override
      public LinkedNodeList buildList(ExtIterator itr, boolean longForm){
         // Collects the objects for the processed rows. A band row adds its filtered tasks only
         // when it is expanded; an expanded task adds its filtered descendants; an expanded
         // project adds its filtered tasks.
         class BuildListRowProcessor implements RowProcessor{
            public LinkedNodeList rows = new LinkedNodeList();

            public BuildListRowProcessor() {}

            @Override
            public void processRow(int rowNumber){
               IteratorIndexer indexer = dataModel.getIndexer();
               if(indexer != null) {
                  ExtIterator rowItr = indexer.advanceTo(rowNumber);
                  if(rowItr.hasNext()) {
                     if (rowItr instanceof DataBandIterator) {
                        DataBandIterator dbi = (DataBandIterator)rowItr;
                        if (dbi.isBandRow()) {
                           if (outliner.hasChildrenOf(rowItr)) { // Put all the tasks in the list to return
                              ExtIterator subTask = dbi.getBandObjects();
                              subTask.reset();
                              while(subTask.hasNext()){
                                 Object obj = subTask.next();
                                 if (taskFilter.accepts(obj)) rows.add(obj);
                              }
                           }
                        } else {
                           FieldDataProvider data = (FieldDataProvider)rowItr.current();
                           if(data != null) rows.add(data);
                        }
                     } else {
                        FieldDataProvider data = (FieldDataProvider)rowItr.current();
                        if(data != null){
                           rows.add(data);
                           if (data instanceof Task) {
                              Task task = (Task)data;
                              // When a task has hasChildren() and isExpanded() both true, its sub-tasks are added
                              // as well. The task itself is excluded so it does not appear twice.
                              if (task.hasChildren() && task.isExpanded()) {
                                 ExtIterator task_itr = ((Task)data).descendantIterator(true);
                                 task_itr.reset();
                                 while(task_itr.hasNext()){
                                    Object obj = task_itr.next();
                                    if (obj != task && taskFilter.accepts(obj)) rows.add(obj);
                                 }
                              }
                           } else if (data instanceof Project) {
                              if (((Project)data).isExpanded()) {
                                 ExtIterator proj_itr = ((Project)data).getTaskListIterator();
                                 proj_itr.reset();
                                 while(proj_itr.hasNext()){
                                    Object obj = proj_itr.next();
                                    if (taskFilter.accepts(obj)) rows.add(obj);
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
         BuildListRowProcessor process = new BuildListRowProcessor();
         processRows(itr, longForm, process);
         return process.rows;
      }

      @Override
      public void invalidate(){
         // invalidate() can be called from the super constructor before preference is set. In that case
         // nothing is done.
         if(this.preference != null){ //might be being awakened
            super.invalidate();
            if (this.displayList != null) {
               // The wait cursor is popped in finally, so a failing refresh does not leave it
               // showing.
               try {
                  CursorMgr.pushWaitCursor();
                  this.displayList.refresh(this.preference.isAllProjectTasks(), true);
               } finally {
                  CursorMgr.popCursor();
               }
            }
         }
      }

      /**
       * Gives the existing display list the preference's current sorts, filters, all-tasks flag
       * and projects, built the same way as in the constructor; it does nothing before the list
       * exists.
       */
      private void rebuildDisplayList() {
         if (this.displayList != null) {
            FieldSortObjectList[] sorters = { this.preference.getProjectSorts(), this.preference.getTaskSorts() };
            FilterList[] filters = { this.preference.getProjectFilters(), this.preference.getTaskFilters() };
            int iFlags = 2;
            if (this.preference.isAllProjectTasks()) iFlags |= 4;
            LinkedNodeList types = new LinkedNodeList();
            types.add(new Integer(1));
            types.add(new Integer(2));

            this.displayList.update(sorters, filters, outliner,
                               new ProjectTaskIterator(this.getProjects(), null, iFlags),
                               types);
         }
      }

      public void setPreference(ViewPreference pref){
         // The new preference is kept and the display list, if it exists yet, is updated from it.
         this.preference = pref;
         rebuildDisplayList();
      }

      @Override
      public void provideObjects(int line, GanttBarObjects objects)
      {
         // Fills the bar objects for one line. The primary iterator always comes from getIterator.
         // The secondary iterator is the band's tasks when banding, the descendants of a collapsed
         // summary task, or a project's task list; it stays cleared for any other task.
         objects.clear();
         ExtIterator iter = dataModel.getIndexer().advanceTo(line);
         if (iter.hasNext()) {
            FieldDataProvider data = (FieldDataProvider)iter.current();
            objects.setDataProvider(data);
            objects.setPrimaryIterator(dataModel.getIterator(line, 0, null, data));
            if(this.preference.isDataBanding()){
               objects.setSecondaryIterator(objects.getPrimaryIterator());
            } else if (data instanceof Task)
            {
               Task task = (Task)data;
               if (task.isCollapsedSummary())
               {
                  objects.setSecondaryIterator(task.descendantIterator(true));
               }
            } else if (data instanceof Project)
            {
               objects.setSecondaryIterator(((Project)data).getTaskListIterator());
            }
         }
      }

      @Override
      public void fillBarData(FieldDataProvider fdp, ExtIterator summary, GanttBarData data)
      {
         // The owner is cleared before the provider fills its own bar, so that bar gets no summary
         // color drawer.
         data.setOwner((Object)null);
         data.setDataProvider(fdp);
         data.setSecondaryIterator(summary);
         if (fdp instanceof Task) {
            Task task = (Task)fdp;
            data.setGapped(!preference.isDetailedBars());
            task.fillBarData(data, preference.isDetailedBars());
         } else if (fdp instanceof Project) {
            ((Project)fdp).fillBarData(data);
         }

         // The provider's fillBarData may have changed the secondary iterator, so it is read
         // again; without one there is nothing to summarize.
         summary = data.getSecondaryIterator();
         if (summary == null) return;

         // All eligible tasks become one bar from the earliest start to the latest finish, with
         // one baseline range for each enabled slot. For example, tasks 10–20 and 15–40 give a bar
         // from 10 to 40.
         if (preference.isCombineSummaryBars()) { // combine into single bar
            long minTime = Long.MAX_VALUE;
            long maxTime = Long.MIN_VALUE;
            long[] a = new long[14];
            long[] b = new long[14];
            int i;
            for (i = 0; i < 14; i++) {
               a[i] = Long.MAX_VALUE;
               b[i] = Long.MIN_VALUE;
            }

            summary.reset();
            while (summary.hasNext()) {
               Task task = (Task)summary.next();

               if (task.hasChildren() && !task.hasAssignments()) continue;

               minTime = Math.min(minTime, task.getStart());
               maxTime = Math.max(maxTime, task.getFinish());

               for (i = 0; i < 14; i++) {
                  if (!data.isSlotEnabled(i)) continue;

                  long fstart = task.getBaselineStart(i);
                  if (fstart >= 0L) {
                     a[i] = Math.min(a[i], fstart);
                     b[i] = Math.max(b[i], task.getBaselineFinish(i));
                  }
               }
            }
            data.setGapped(false);
            // When every task was skipped the minimum stays above the maximum, and no range is
            // added.
            if (minTime <= maxTime) {
               data.getWorkSlots().addScheduledRange(minTime, maxTime, null);
            }
            for (i = 0; i < 14; i++) {
               if (data.isSlotEnabled(i) && a[i] != Long.MAX_VALUE) data.getSlotList(i).addScheduledRange(a[i], b[i], null);
            }
         } else {
            // Separate mode: each summarized task adds its own bar under the color drawer chosen
            // by the rules below, and the slots are cleared at the end.
            boolean depGrp = preference.getBarStyles().isAutoScale();
            GanttBarStyle depStyle = preference.getBarStyles().getStyle(1);
            ColorDrawer colorDrawer = null;
            int lowLevel = Integer.MAX_VALUE;

            summary.reset();
            while (summary.hasNext()) {
               Task task = (Task)summary.next();
               if (task == data.getDataProvider()) {
                  // The row's own provider is also in the summary and is drawn without an owner.
                  data.setOwner((Object)null);
               } else {
                  // With a dependent group style, the color comes from the bar style of each task
                  // where hasChildren() is false. Otherwise the drawer of the task with the lowest level
                  // getLevel() wins. When two tasks have the same level, the later one wins.
                  if (depGrp) {
                     if (!task.hasChildren()) {
                        GanttOverride styleId = task.getGanttOverride();
                        colorDrawer = depStyle.findDrawer(sandbox, task, null,
                                                 (styleId != null) ? styleId.barStyle : null);
                     }
                  } else if (colorDrawer == null || task.getLevel() <= lowLevel) {
                     colorDrawer = task.getSummarizeDrawer();
                     lowLevel = task.getLevel();
                  }

                  // Tasks with hasChildren() true supply their own bar only when hasAssignments() is true. They never
                  // change the color drawer that was applied.
                  if (task.hasChildren()) {
                     if (task.hasAssignments()) task.fillBarData(data, preference.isDetailedBars());
                     continue;
                  }
                  data.setOwner(colorDrawer);
               }
               task.fillBarData(data, preference.isDetailedBars());
            }
            data.clearSlots();
         }
      }

      @Override
      public void onDataChanged(GridDataEvent event) {
         getSandbox().getProjectCache().refreshAll();
         FieldDataProvider data = getProvider(event.row, 0, false);
         getSandbox().getSandboxMessenger().fire(event.getSource(), (data instanceof Project) ? 102 : 101);
      }

      @Override
      public FieldGridComparator getComparator() {
         return this.preference.getTaskSorts();
      }

      public void sortProjects(FieldGridComparator gridman)
      {
         ExtIterator itr = getProjects();
         itr.reset();
         while (itr.hasNext())
         {
            Project p = (Project)itr.next();
            p.sortTasks(gridman);
            p.rescheduleAndRecalculate();
         }
         recordUndo();
      }

      @Override
      public void sortByColumn(int columnIndex) { // Set as primary sort field
         Field col = getColumnModel().getField(columnIndex);
         preference.setPrimarySort(col, true);
         invalidate();
      }

      @Override
      public void addSortColumn(int columnIndex) { // Insert sort field
         Field col = getColumnModel().getField(columnIndex);
         preference.addSort(col, true);
         invalidate();
      }

      @Override
      public void removeSortColumn(int columnIndex) { // Remove by number
         Field col = getColumnModel().getField(columnIndex);
         preference.removeSort(col);
         invalidate();
      }

      @Override
      public void changeSortDirection(int columnIndex) { // Change direction
         Field col = getColumnModel().getField(columnIndex);
         preference.toggleSortDirection(col);
         invalidate();
      }

      @Override
      public void reSort() { // Reapply the existing sort
         invalidate();
      }

      private void recordUndo() {
         // Outside an active undo sequence nothing is recorded.
         if (ExtUndoManager.getInstance() != null && ExtUndoManager.getInstance().isSequenceActive()) {
            ExtUndoManager.getInstance().addEdit(new ArchiveData("TaskGanttView ArchiveData"));
         }
      }

      /**
       * Used by onMessage and the report constructor to rebuild the display list from outside the
       * class.
       */
      public static void rebuild(FieldDataModel model) {
         model.rebuildDisplayList();
      }

      /**
       * Undo record added after a sort; undo and redo only run the base ExtUndo behaviour, because
       * refresh is empty.
       */
      class ArchiveData extends ExtUndo {
         public ArchiveData(String op) {
            super(op);
         }
         private void refresh() {
         }
         @Override
         public void undo() {
            super.undo();
            this.refresh();
         }
         @Override
         public void redo() {
            super.redo();
            this.refresh();
         }
      }
   }

   /**
    * Sort command: if the dialog is accepted, every project is sorted inside one undo edit, then
    * 218 is fired. It is enabled only when there is a current project.
    */
   class SortListener
         extends TaskGanttViewActionListener
   {
      public SortListener() {
         super();
      }

      @Override
      public void applyEnabled(ExtAction act) {
         act.setEnabled(getCurrentProject() != null);
      }
      @Override
      public void actionPerformed(ActionEvent ae)
      {
         SortDialog.Options options = Client.getUserOptions().getSortOptions();
         SortDialog dlg = new SortDialog(sandbox, sandbox.getSampleTask(), options);
         if (dlg.isAccepted())
         {
            // The sort is wrapped in one named undo edit, so recordUndo inside sortProjects finds
            // an active sequence.
            sandbox.getUndoManager().beginEdit("Sort_Tasks", 218);
            dataModel.sortProjects(options);
            sandbox.getUndoManager().endEdit();
            sandbox.getSandboxMessenger().fire(this, 218);
         }
      }
   }

   /**
    * Opens the override dialog; it is enabled only in edit mode with a current project.
    */
   class OverrideListener
         extends TaskGanttViewActionListener
   {
      public OverrideListener() {
         super();
      }

      @Override
      public void actionPerformed(ActionEvent ae)
      {
         showOverrides();
      }
      @Override
      public void applyEnabled(ExtAction act)
      {
         act.setEnabled(getCurrentProject() != null && Client.isEditMode());
      }
   }

   /** Re-sorts the data bands and refreshes the display. */
   class DatabandSortAction extends ExtAction
   {
      public static final long serialVersionUID = 1L;
      public DatabandSortAction()
      {
         super(bundle, "Databand_Sort", null);
      }
      /**
       * Enabled only while data banding is on; setting bit 1 makes collectTasks gather and sort
       * the tasks again.
       */
      @Override
      public boolean isEnabled() { return viewPreference.isDataBanding();}
      @Override
      public void actionPerformed(ActionEvent e) {
         refreshFlags |= 1;
         ((GanttRowModel)grid.getRowModel()).invalidateCache();
         dataModel.invalidate();
         grid.repaint();
         gantt.repaint();
      }
   }

   class OverrideAction extends ExtAction
   {
      public static final long serialVersionUID = 1L;
      public OverrideAction()
      {
         super(bundle, "GanttOverrideMenu", null);
      }
      @Override
      public void actionPerformed(ActionEvent e)
      {
         showOverrides();
      }
   }

   /**
    * The dialog receives every provider in the selected ranges, tasks and projects alike.
    */
   public void showOverrides() {
      ExtIterator objects = dataModel.getSelectedProviders(grid.getSelectionRanges(true), false);
      GanttOverrideDialog dialog = new GanttOverrideDialog(sandbox, objects);
      dialog.show();
   }


   /**
    * Left grid of the view. It also listens to the Gantt's row scrolling and handles dragging
    * projects, tasks and assignment sources. Its header and cell styles come from the view
    * preference.
    */
   class TaskGanttGrid extends TaskGrid implements ScrollListener
   {
      public static final long serialVersionUID = 1L;
      private ViewPreference preference;

      public TaskGanttGrid(Sandbox sbx, ExtActionDelegator ad, Container parent, FieldGridDataModel dmodel,
         GridRowModel rm, FieldGridColumnModel cmodel, Outliner outliner, ViewPreference pref)
      {
         super(sbx, ad, parent, dmodel, rm, cmodel, outliner, true, false, TaskGanttView.this.viewType);
         // View type 4 gets one grid name and every other type the portfolio name.
         setGridName((TaskGanttView.this.viewType == 4L) ? "gridTaskGantt" : "gridPortfolioGantt");
         setPreference(pref);
         getCellPane().setTransferHandler(new ProjectHandler(this));
         // Task name and project name are the fields given to setFields.
         Field[] tabFilterable = new Field[]{sbx.getTaskFieldList().nameField,
                                             sbx.getProjectFieldList().nameField};
         setFields(tabFilterable);
      }

      public void setPreference(ViewPreference pref) { preference = pref; }

      @Override
      public void scrolled(ScrollEvent e)
      {
         // Only events whose xOffset is 2 scroll the grid, and yOffset then gives the row.
         int axis = e.xOffset;
         if(axis == 2)
            scrollToRow(e.yOffset);
      }

      private Icon headerIcon(Field fld) {
         // A null field gets no icon; otherwise the icon comes from the view's active preference.
         if (fld == null) return null;
         return ((ViewPreference)TaskGanttView.this.getActivePreferenceItem()).getSortIcon(fld);
      }

      @Override
      public GridCellRenderer getHeaderRenderer(int col, Object colId)
      {
         GridCellHeaderRenderer rend = (GridCellHeaderRenderer) super.getHeaderRenderer(col, colId);
         Field field = ((FieldGridColumnModel)getColumnModel()).getField(col);
         rend.setHeaderIcon(headerIcon(field));
         return rend;
      }

      @Override
      public BasicStyle getBaseStyle()
      {
         return preference.textStyle.getBaseStyle();
      }

      @Override
      public void configureRendererWithValue(int row, int col, GridCellRendererInfo info, Object colID)
      {
         // The header row uses the preference's header font. A cell uses an override style or its
         // level style, with the level capped at 9; a selected cell keeps the selection colors and
         // takes only the font.
         super.configureRendererWithValue(row, col, info, colID);

         if (row < 0) {
            info.setFont(preference.getFont());
         } else if (col >= 0) {
            FieldDataProvider data = null;
            Object rowObject;

            if (preference.isDataBanding()) {
               IteratorIndexer idx = TaskGanttView.this.dataModel.getIndexer();
               if (idx == null) return;
               // Band rows have no data provider, so the style is chosen by the outline level of
               // the band iterator.
               DataBandIterator dbItr = (DataBandIterator)idx.advanceTo(row);
               if (!dbItr.hasNext()) return;
               if (!dbItr.isBandRow()) data = (FieldDataProvider)dbItr.current();
               rowObject = dbItr;
            } else {
               data = ((FieldGridDataModel)info.getGrid().getGridDataModel()).getProvider(row, -1, false);
               if (data == null) return;
               rowObject = data;
            }

            GanttTextStyle.LevelStyle style = null;
            if (data instanceof Task) {
               Task task = (Task)data;
               if (task.getGanttOverride() != null) style = task.getGanttOverride().textStyle;
            } else if (data instanceof Project) {
               Project project = (Project)data;
               if (project.getGanttOverride() != null) style = project.getGanttOverride().textStyle;
            }
            if (style == null) {
               style = preference.textStyle.getLevelStyle(Math.min(((OutlinerGrid)this)._outliner.getLevelOf(rowObject), 9));
            }
            if (style != null) {
               info.setFont(style.getFont());
               if (!info.isSelected()) {
                  info.setForeground(style.getColor());
                  info.setBackground(style.getBackgroundColor());
               }
            }
         }
      }

      @Override
      public Object getCellValue2(int row, int column)
      {
         // With banding the cell value is the positioned band iterator, or null when the row is
         // empty.
         if (preference.isDataBanding()) {
            ExtIterator itr = TaskGanttView.this.dataModel.getIndexer().advanceTo(row);
            return (itr.hasNext()) ? itr : null;
         } else {
            return super.getCellValue2(row, column);
         }
      }

      @Override
      public Task getTaskAt(int rowIndex){
         Task task = null;
         FieldDataProvider fdp = ((FieldGridDataModel)getDataModel()).getDataProvider(rowIndex, -1, false);
         if (fdp instanceof Task) task = (Task)fdp;
         return task;
      }

      @Override
      public Project getProjectAt(int rowIndex){
         FieldGridDataModel data = (FieldGridDataModel)getDataModel();
         FieldDataProvider fdp = data.getDataProvider(rowIndex, -1, false);
         if (fdp == null){ //Just trigger a load at the part of the model
            fdp = data.getDataProvider(rowIndex, -1, true);
            Project project = null;
            if (fdp instanceof Task) project = ((Task)fdp).getProject();
            data.setProvider(rowIndex, 0, fdp); //blast it back in
            return project;
         } else {
            if (fdp instanceof Task) return ((Task)fdp).getProject();
            else if (fdp instanceof Project) return (Project)fdp;
            else return null;
         }
      }

      // Removes the selected tasks from their projects
      private void detachSelectedTasks() {
         ExtIterator itr = ((FieldGridDataModel) getGridDataModel()).getSelectedProviders(getSelectionRanges(true), true);
         // Project rows in the selection are ignored.
         itr.reset();
         while (itr.hasNext()) {
            FieldDataProvider fdp = (FieldDataProvider)itr.next();
            if (fdp instanceof Task) {
               Task task = (Task)fdp;
               task.getProject().removeTask(task);
            }
         }
      }

      @Override
      public void removeCutSelection()
      {
         if (TaskGanttView.this.grid.isRowSelection()) {
            if (Client.isEditMode() && TaskGanttView.this.grid.confirmDelete(true, false)) {
               detachSelectedTasks();
               if (!((FieldGridDataModel)getDataModel()).restoreSelection(getSandbox(), getCurrentRow())) {
                  getSandbox().setCurrent(2, (FieldDataProvider)null);
               }
               getSandbox().getProjectCache().refreshAll();
               getSandbox().getSandboxMessenger().fire(this, 102);
            }
         } else {
            super.removeCutSelection();
         }
      }

      @Override
      public boolean addFieldDataToTransfer(GridTransferData tdata)
      {
         boolean working = false;
         Project proj = null;

         ExtIterator itr = ((FieldGridDataModel) getGridDataModel()).getSelectedProviders(getSelectionRanges(true), true);
         itr.reset();
         while (itr.hasNext()) {
            FieldDataProvider fdp = (FieldDataProvider)itr.next();
            if (fdp instanceof Task) {
               Task task = (Task)fdp;
               // Only tasks from the first project found are flagged with setFlag(4). The loop stops at
               // the first task from another project.
               if (proj == null) proj = task.getProject(); else if (proj != task.getProject()) break; // just do one project
               task.setFlag(4);
            }
         }
         if (proj != null) {
            try {
               // The project's filter 1 is cleared before it is serialized into the transfer data.
               proj.setFilter(1, (HashSet)null);
               tdata.addItem(projectFlavor, proj.toTransferData());
               working = true;
            } catch (Exception e) {
            }
            // The setFlag(4) flag on the tasks is cleared through the project, whether or not
            // serializing it succeeded.
            proj.clearTaskFlag(4);
         }
         // The selected task ids are offered as a second format; the result is true if any format
         // was added.
         if (DropProjTaskIdList.exportTasks(tdata, itr)) working = true;
         return (super.addFieldDataToTransfer(tdata)) || working;
      }

      @Override
      public boolean acceptsTransferable(Transferable transferable) {
         if (transferable != null) {
            if (transferable.isDataFlavorSupported(projectFlavor)) {
               return true;
            } else if (transferable.isDataFlavorSupported(FDPArrayListDataFlavor.forFieldType(6))) {
               return true;
            } else if (transferable.isDataFlavorSupported(FDPArrayListDataFlavor.forFieldType(11))) {
               return true;
            } else if (transferable.isDataFlavorSupported(FDPArrayListDataFlavor.forFieldType(7))) {
               return true;
            } else if (transferable.isDataFlavorSupported(FDPArrayListDataFlavor.forFieldType(8))) {
               return true;
            }
         }
         return super.acceptsTransferable(transferable);
      }

      /**
       * Resolves a drop point, or the current row when the point is null, to a target task and
       * project. A task row gives both. Any other row, including a project row, takes its project
       * from the row above and leaves the task null. Rows below 0 or equal to Integer.MAX_VALUE
       * fail.
       */
      class Target implements DropAssignmentsOnTask.TaskProvider {

         public Project project;
         public Task task;
         public FieldDataProvider provider;

         public Target() {}

         public boolean locate(Point point) {
            int row = (point != null) ? TaskGanttGrid.this.getRowAt(point, false) : TaskGanttGrid.this.getCurrentRow();
            if (row < 0 || row == Integer.MAX_VALUE) return false;

            FieldGridDataModel data = (FieldGridDataModel)TaskGanttGrid.this.getDataModel();
            provider = data.getDataProvider(row, -1, false);

            if (provider instanceof Task) {
               task = (Task)provider;
               project = task.getProject();
            } else { //Find a task before this one
               if (row != 0) {
                  provider = data.getDataProvider(row - 1, 0, false);
                  if (provider instanceof Task) {
                     project = ((Task)provider).getProject();
                  } else if (provider instanceof Project) {
                     project = (Project)provider;
                  }
               }
            }
            return true;
         }

         @Override
         public Task getTaskAt(Point point) {
            if (locate(point)) {
               return task;
            } else {
               return null;
            }
         }
      }

      public boolean acceptsFlavor(Transferable transferable, DataFlavor flavor, DataFlavor matchFlavor) {
         // Drops of any flavor are accepted only in edit mode.
         return Client.isEditMode() && super.acceptsFlavor(transferable, flavor, matchFlavor);
      }

      @Override
      public boolean importFieldData(Transferable transferable, Point loc, boolean copy, DataFlavor flavor) {
         boolean accepted = false;
         if (acceptsFlavor(transferable, flavor, projectFlavor)) {

            Target target = new Target();
            // The target project must exist. Also, either the project allows top-level tasks, or there is
            // no target task, or the target task is not at level 0.
            if (!(target.locate(loc) && target.project != null &&
                  (target.project.allowsTopLevel() || target.task == null || target.task.getLevel() != 0))) {
               return false;
            }

            boolean go = true;
            // When project tasks are dropped below a task that has assignments, the user is asked
            // first. Answering 1 cancels the drop, and any other answer calls removeAllAssignments() on the task.
            if (!target.project.allowsTopLevel() &&
                target.project.getFilterMode() != 1 &&
                target.task == null && target.provider instanceof Task) {
               Task task = (Task)target.provider;
               if (task.isWorkPackage() && !task.hasChildren() && task.hasAssignments()) {
                  if (MessageDialog.askQuestion(bundle, "DelWPParentAsgns", new Object[]{task.getName()}) == 1) {
                     go = false;
                  } else {
                     task.removeAllAssignments();
                  }
               }
            }
            if (go) {
               try {
                  Project proj = Project.fromTransferData(transferable.getTransferData(projectFlavor));

                  proj.restoreStructure();
                  proj.prepareForSandbox(getSandbox());

                  // A same-project drag (a move, see ProjectHandler) that has a location removes
                  // the selected tasks first, so the result acts as a move. Dropped on a dragged
                  // task or on a subtask of one, it moves nothing.
                  if (loc != null && copy && isDragActive() && proj.getId().equals(target.project.getId())) {
                     // Walks from the target task up through its parents; finding any of them in
                     // the dropped project rejects the drop.
                     for (OutlineNode n = target.task; n != null; n = ((Task)n).getParent2()) {
                        if (proj.findTaskByUid(((Task)n).getTaskId()) != null) return false;
                     }
                     detachSelectedTasks();
                  }

                  // The structure counts as changed when the dropped project differs in internal
                  // id or id from the target project, or when the target project still holds a
                  // dropped task's Id (a copy within the project, not a move or a paste after a cut).
                  boolean structure_changed =
                     (target.project.getInternalId() != proj.getInternalId()) ||
                     !target.project.getId().equals(proj.getId());
                  ExtIterator dropped = proj.getTaskListIterator();
                  for (dropped.reset(); dropped.hasNext(); ) {
                     if (target.project.findTaskByUid(((Task)dropped.next()).getTaskId()) != null) structure_changed = true;
                  }

                  // The tasks are inserted before the target task, the structure is restored, and
                  // then the project adopts them with the computed structure_changed value.
                  target.project.insertTasks(proj.getTaskListIterator(), target.task, false);
                  target.project.restoreStructure();

                  target.project.adoptTasks(proj.getTaskListIterator(), true, structure_changed, structure_changed);
                  target.project.markChangedAndFire();
                  if (!TaskGanttView.this.dataModel.restoreSelection(getSandbox(), getCurrentRow())) {
                     getSandbox().setCurrent(2, (FieldDataProvider)null);
                  }
                  // Fired after the selection has been restored, followed by the target task
                  // update and a reschedule.
                  getSandbox().getSandboxMessenger().fire(this, 158);
                  if (target.task != null) target.task.update();
                  target.project.rescheduleAndRecalculate();
                  accepted = true;
               } catch (ClassNotFoundException | UnsupportedFlavorException | IOException e) {
               }
            }
         } else if (acceptsFlavor(transferable, flavor, FDPArrayListDataFlavor.forFieldType(6))) {
            // Each FDP list type uses its own DropAssignmentsOnTask variant with a new Target to
            // find the task.
            accepted = (new DropAssignmentsOnTask.FromResIds(getSandbox(), new Target())).drop(transferable, loc);
         } else if (acceptsFlavor(transferable, flavor, FDPArrayListDataFlavor.forFieldType(11))) {
            accepted = (new DropAssignmentsOnTask.FromCostIds(getSandbox(), new Target())).drop(transferable, loc);
         } else if (acceptsFlavor(transferable, flavor, FDPArrayListDataFlavor.forFieldType(7))) {
            accepted = (new DropAssignmentsOnTask.FromOrgIds(getSandbox(), new Target())).drop(transferable, loc);
         } else if (acceptsFlavor(transferable, flavor, FDPArrayListDataFlavor.forFieldType(8))) {
            accepted = (new DropAssignmentsOnTask.FromJClassIds(getSandbox(), new Target())).drop(transferable, loc);
         } else {
            accepted = super.importFieldData(transferable, loc, copy, flavor);
         }
         return accepted;
      }

      private ExtAction bindAction(ExtAction action, ExtActionListener listener)
      {
         if (listener != null)
         {
            action.addListener(listener);
            listener.applyEnabled(action);
         }
         return action;
      }

      @Override
      public GridPopupMenu createPopupMenu(Grid grid, GridDataModel model, int row, int column)
      {
         boolean addSortOptions = true;
         GridPopupMenu myMenu = super.createPopupMenu(grid, model, row, column);

         if (!((viewKind == 128L) || (viewKind == 32L))) {
            if (row < 0) {
               FieldGridColumnModel cmodel = (FieldGridColumnModel)grid.getColumnModel();
               Field field = cmodel.getField(column);
               int type = field.getProviderId();

               ViewPreference prefs = (ViewPreference)TaskGanttView.this.getActivePreferenceItem();
               FieldSortObjectList fsol;
               fsol = prefs.getSorts(type);
               // A field already in its provider's sort list gets change-direction and stop items;
               // any other field gets sort-by and also-sort-by items.
               boolean fieldAlreadySorted = false;
               Iterator it = fsol.iterator();
               while (it.hasNext()) {
                  FieldSortObject obj = (FieldSortObject)it.next();
                  if (obj.getFieldId() == field.getFieldId()) {
                     fieldAlreadySorted = true;
                     break;
                  }
               }

               if (fieldAlreadySorted) {
                  addChangeDirectionItem(myMenu, column);
                  addStopSortingItem(myMenu, column, field);
               } else {
                  addSortByItem(myMenu, column, field);
                  addAlsoSortByItem(myMenu, column, field);
               }
            }
            // Re-sort is enabled only without banding and with at least one task sort.
            addSortOptions = (addSortOptions && (!((ViewPreference)TaskGanttView.this.getActivePreferenceItem()).isDataBanding()) &&
                              (((ViewPreference)TaskGanttView.this.getActivePreferenceItem()).getTaskSorts() != null) &&
                              (!((ViewPreference)TaskGanttView.this.getActivePreferenceItem()).getTaskSorts().isEmpty()));
            addResortItem(myMenu, addSortOptions);
            if (myMenu instanceof FieldGridPopupMenu && row >= 0) {
               myMenu.addSeparator();
               ((FieldGridPopupMenu)myMenu).buildCutItem();
               ((FieldGridPopupMenu)myMenu).buildCopyItem();
               ((FieldGridPopupMenu)myMenu).buildPasteItem();
            }

            myMenu.add(new JPopupMenu.Separator());
            // Each action is bound to the listener registered under its id in init and takes that
            // listener's enabled state.
            myMenu.addAction(this.bindAction(new InsertBeforeAction(), actionListeners.get(ExtActionIDs.h)));
            myMenu.addAction(this.bindAction(new InsertAfterAction(), actionListeners.get(ExtActionIDs.i)));
            myMenu.addAction(this.bindAction(new DeleteAction(), actionListeners.get(ExtActionIDs.k)));
            myMenu.addAction(this.bindAction(new IndentAction(), actionListeners.get(ExtActionIDs.p)));
            myMenu.addAction(this.bindAction(new OutdentAction(), actionListeners.get(ExtActionIDs.q)));

            myMenu.add(new JPopupMenu.Separator());
            myMenu.addAction(new DatabandSortAction());
            myMenu.add(new JPopupMenu.Separator());
            myMenu.addAction(new OverrideAction());
            myMenu.add(new JPopupMenu.Separator());
         } else {
            myMenu.removeAll();
         }

         // Added in every kind of view, with a new command and no icon.
         ScrollIntoViewAction sivAction = new ScrollIntoViewAction();
         sivAction.addListener(new ScrollIntoViewCommand());
         sivAction.updateEnabled();
         ExtJMenuItem jsivAction = new ExtJMenuItem(sivAction);
         jsivAction.setIcon(null);
         myMenu.add(jsivAction);

         return myMenu;
      }

      /**
       * Each menu item calls the matching sort method of the menu grid's data model and then
       * repaints that grid. The sort-by, change-direction and also-sort-by items are disabled
       * while banding, but the stop-sorting item is always enabled.
       */
      public void addResortItem(final GridPopupMenu myMenu, boolean addSortOptions) { // reapply sort
         ExtJMenuItem blanket = new ExtJMenuItem();

         blanket.initFromBundle(TaskGrid.bundle, "Re_sort");
         blanket.setName(viewName() + "ReSort");
         blanket.setEnabled(addSortOptions);

         blanket.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
               ((FieldGridDataModel)myMenu.getGrid().getGridDataModel()).reSort();
               if (myMenu.getGrid() != null) myMenu.getGrid().repaint();
            }
         });

         myMenu.addMenuItem(blanket);
      }

      public void addSortByItem(final GridPopupMenu myMenu, final int column, final Field field) {
         ExtJMenuItem primarySort = new ExtJMenuItem();
         primarySort.initFromBundleWithArgs(TaskGrid.bundle, "Sort_by_", new Object[]{field.getName()});
         primarySort.setName(viewName() + "SortOnColumn");
         primarySort.setEnabled(!((ViewPreference)TaskGanttView.this.getActivePreferenceItem()).isDataBanding());

         primarySort.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
               ((FieldGridDataModel)myMenu.getGrid().getGridDataModel()).sortByColumn(column);
               if (myMenu.getGrid() != null) myMenu.getGrid().repaint();
            }
         });

         myMenu.addMenuItem(primarySort);
      }

      public void addChangeDirectionItem(final GridPopupMenu myMenu, final int column) {
         ExtJMenuItem changeDirection = new ExtJMenuItem();
         changeDirection.initFromBundle(TaskGrid.bundle, "Change_sort_direction");
         changeDirection.setName(viewName() + "ChangeSortDirection");
         changeDirection.setEnabled(!((ViewPreference)TaskGanttView.this.getActivePreferenceItem()).isDataBanding());
         changeDirection.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
               ((FieldGridDataModel)myMenu.getGrid().getGridDataModel()).changeSortDirection(column);
               if (myMenu.getGrid() != null) myMenu.getGrid().repaint();
            }
         });

         myMenu.addMenuItem(changeDirection);
      }

      public void addAlsoSortByItem(final GridPopupMenu myMenu, final int column, final Field field) {
         ExtJMenuItem insertSortSpecifier = new ExtJMenuItem();
         String uid = "Also_sort_by_";
         insertSortSpecifier.initFromBundleWithArgs(TaskGrid.bundle, uid, new Object[]{field.getName()});
         insertSortSpecifier.setName(viewName() + "SortOnColumn");
         insertSortSpecifier.setEnabled(!((ViewPreference)TaskGanttView.this.getActivePreferenceItem()).isDataBanding());

         insertSortSpecifier.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
               ((FieldGridDataModel)myMenu.getGrid().getGridDataModel()).addSortColumn(column);
               if (myMenu.getGrid() != null) myMenu.getGrid().repaint();
            }
         });

         myMenu.addMenuItem(insertSortSpecifier);
      }


      public void addStopSortingItem(final GridPopupMenu myMenu, final int column, final Field field) {
         ExtJMenuItem changeDirection = new ExtJMenuItem();
         String uid = "Stop_sorting_by_";
         changeDirection.initFromBundleWithArgs(TaskGrid.bundle, uid, new Object[]{field.getName()});
         changeDirection.setName(viewName() + "StopSortingBy");

         changeDirection.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
               ((FieldGridDataModel)myMenu.getGrid().getGridDataModel()).removeSortColumn(column);
               if (myMenu.getGrid() != null) myMenu.getGrid().repaint();
            }
         });

         myMenu.addMenuItem(changeDirection);
      }

      /**
       * Chooses the drag action by flavor: a move for a project and copy-or-move for the four FDP
       * list types; any other flavor uses the superclass choice.
       */
      class ProjectHandler extends FieldGrid.FieldGridTransferHandler
      {
         public static final long serialVersionUID = 1L;
         public ProjectHandler(FieldGrid sgrid){super(sgrid);}
         @Override
         public int hasStringFlavor(JComponent comp, DataFlavor[] flavors)
         {
            for (int i = 0; i < flavors.length; i++)
            {
               if (projectFlavor.equals(flavors[i])) {
                  return DnDConstants.ACTION_MOVE;
               } else if (FDPArrayListDataFlavor.forFieldType(6).equals(flavors[i])) {
                  return DnDConstants.ACTION_COPY_OR_MOVE;
               } else if (FDPArrayListDataFlavor.forFieldType(11).equals(flavors[i])) {
                  return DnDConstants.ACTION_COPY_OR_MOVE;
               } else if (FDPArrayListDataFlavor.forFieldType(7).equals(flavors[i])) {
                  return DnDConstants.ACTION_COPY_OR_MOVE;
               } else if (FDPArrayListDataFlavor.forFieldType(8).equals(flavors[i])) {
                  return DnDConstants.ACTION_COPY_OR_MOVE;
               }
            }
            return super.hasStringFlavor(comp, flavors);
         }

         @Override
         public boolean importData(JComponent comp, Transferable t)
         {
            // The drop target turns a move into a copy in a grid that is not grouped, so a project
            // drop the grid takes is given its move here.
            if (acceptsFlavor(t, null, projectFlavor)) setMode(DnDConstants.ACTION_MOVE);
            return super.importData(comp, t);
         }
      }

   }

   /**
    * Outliner for planner and report views. Projects are level 0, tasks are their level plus 1,
    * and band rows use their outline level. Band expansion is stored as the band values of that
    * level, in a set created when the first band is expanded.
    */
   class ProjTaskOutliner extends DefaultOutliner{

      //Each element represents the level values of an expanded data band
      public HashSet expanded;

      public ProjTaskOutliner() {}

      @Override
      public Object getParentOf(Object node) {
         if(node instanceof Task){
            OutlineNode parent = ((Task)node).getParent2();
            if(parent == null) parent = ((Task)node).getProject();
            return parent;
         }
         return null;
      }

      @Override
      public int getLevelOf(Object node) {
         int rv = 0;
         if(node instanceof Task){
            rv = ((Task)node).getLevel() + 1;
         }else if(node instanceof DataBandIterator){
            rv = ((DataBandIterator)node).getOutlineLevel();
         }
         return rv;
      }

      @Override
      public boolean isExpandable(Object node){
         boolean rv = false;
         if(node instanceof OutlineNode){
            rv = ((OutlineNode)node).hasChildren();
         }else if (node instanceof DataBandIterator){
            rv = ((DataBandIterator)node).isBandRow();
         }
         return rv;
      }

      @Override
      public boolean hasChildrenOf(Object node){
         boolean rv = false;
         if(node instanceof OutlineNode){
            rv = ((OutlineNode)node).isExpanded();
         }else if(node instanceof DataBandIterator && expanded != null){
            DataBandIterator dbItr = (DataBandIterator)node;
            if(dbItr.isBandRow()){
               List levelHolder = dbItr.getBandValues(dbItr.getOutlineLevel());
               rv = expanded.contains(levelHolder);
            }
         }
         return rv;
      }

      @Override
      public void setExpanded(Object node, boolean expand){
         if(node instanceof MutableOutlineNode){
            ((MutableOutlineNode)node).setExpanded(expand);
         }else if(node instanceof DataBandIterator){
            DataBandIterator dbItr = (DataBandIterator)node;
            if(dbItr.isBandRow()){
               List levelHolder = dbItr.getBandValues(dbItr.getOutlineLevel());
               if(expand){
                  if (expanded == null) expanded = new HashSet();
                  expanded.add(levelHolder); //They are each unique
               } else if (expanded != null) {
                  expanded.remove(levelHolder);
               }
            }
         }
      }

   }

   /**
    * Outliner for My Gantt views. It is itself the row list, built in sequence order through the
    * pending set. It records parents, level starts and level ends, and stores expansion by object
    * or by band values.
    */
   static class MyGanntOutliner extends LinkedNodeList implements Outliner{

      public Comparator comparator = new Comparator() {
         @Override
         public int compare(Object obj1, Object obj2) {
            if (obj1 == obj2) {
               return 0;
            } else if (obj1 instanceof Task && obj2 instanceof Task) {
               // Tasks are ordered by getSeqIndex(), with ties broken by internal id. Two different tasks
               // compare equal only when both keys match, which would drop one from the pending
               // TreeSet. A non-task compares equal to everything, so only one non-task can be
               // pending.
               if ((((Task)obj1).getSeqIndex()) > (((Task)obj2).getSeqIndex())) {
                  return 1;
               } else if ((((Task)obj1).getSeqIndex()) < (((Task)obj2).getSeqIndex())) {
                  return -1;
               } else {
                  if (((Task)obj1).getInternalId() > ((Task)obj2).getInternalId()) {
                     return 1;
                  } else if (((Task)obj1).getInternalId() < ((Task)obj2).getInternalId()) {
                     return -1;
                  } else {
                     return 0;
                  }
               }
            } else {
               return 0;
            }
         }
      };

      public Set pending = new TreeSet(comparator);
      public HashSet parents = new HashSet();
      public HashSet levelStarts = new HashSet();
      public HashSet levelEnds = new HashSet();

      public HashSet expanded = new HashSet();

      public MyGanntOutliner() {
      }

      // Appends the pending nodes in order, recording where levels start and end
      public void flushPending() {
         // For example, pending levels 1, 2, 2, 1 mark the first and second items as level starts
         // and the third as a level end, and the fourth is marked as an end after the loop.
         int level = 0;
         Object start = null;
         Iterator i = pending.iterator();
         while(i.hasNext()) {
            Object obj = i.next();
            int ll = this.getLevelOf(obj);
            if (ll < level) markLevelEnd(start);
            if (ll > level) markLevelStart(obj);
            start = obj;
            level = ll;
            add(obj);
         }
         markLevelEnd(start);
         pending.clear();
      }

      public void addPending(Object obj) {
         // The set orders by the comparator above, so a second task with the same sequence index
         // and internal id is not added.
         pending.add(obj);
      }

      public void addPendingParent(Object obj) {
         // Parents marked while pending become expandable before they are flushed; addParent
         // appends directly, outside the ordering.
         pending.add(obj);
         markParent(obj);
      }

      public void addParent(Object obj) {
         add(obj);
         markParent(obj);
      }

      @Override
      public int getLevelOf(Object obj) {
         int rv = 0;
         if(obj instanceof DataBandIterator)
            rv = ((DataBandIterator)obj).getOutlineLevel();
         else
            while(obj instanceof Task){
               rv++;
               obj = this.getParentOf(obj);
            }
         return rv;
      }

      @Override
      public Object getParentOf(Object obj) {
         if(obj instanceof Task){
            OutlineNode parent = ((Task)obj).getParent2();
            if(parent == null) parent = ((Task)obj).getProject();
            return parent;
         }
         return null;
      }

      @Override
      public ExtIterator childrenOf(Object obj) { return null;}

      /**
       * Band rows are expandable; any other object only when it was marked as a parent.
       */
      @Override
      public boolean isExpandable(Object obj)
      {
         boolean rv = false;
         if(obj instanceof DataBandIterator){
            rv = ((DataBandIterator)obj).isBandRow();
         }else{
            rv = parents.contains(obj);
         }
         return rv;
      }

      private void markParent(Object obj) {
         parents.add(obj);
      }

      private void markLevelStart(Object obj) {
         levelStarts.add(obj);
      }

      private void markLevelEnd(Object obj) {
         levelEnds.add(obj);
      }

      @Override
      public void setExpanded(Object obj, boolean expand) {
         if (obj instanceof DataBandIterator) {
            DataBandIterator dbItr = (DataBandIterator)obj;
            if (dbItr.isBandRow()){
               List levelHolder = dbItr.getBandValues(dbItr.getOutlineLevel());
               if (expand) {
                  expanded.add(levelHolder);
               } else {
                  expanded.remove(levelHolder);
               }
            }
         } else if(expand) {
            expanded.add(obj);
         } else {
            expanded.remove(obj);
         }
      }

      @Override
      public boolean hasChildrenOf(Object obj) {
         boolean rv = false;
         if (obj instanceof DataBandIterator) {
            DataBandIterator dbItr = (DataBandIterator)obj;
            if(dbItr.isBandRow()){
               List levelHolder = dbItr.getBandValues(dbItr.getOutlineLevel());
               rv = expanded.contains(levelHolder);
            }
         } else {
            rv = expanded.contains(obj);
         }
         return rv;
      }
   }


   /*
    * Opens the view options dialog on a double click in the time axis.
    */
   class TimeAxisMouseListener
      extends MouseAdapter
   {
      public TimeAxisMouseListener() {}

      @Override
      public void mouseClicked(MouseEvent e) {
         // Single clicks are ignored.
         if (e.getClickCount() > 1){
            UserOptionsMasterDialog dlg = new UserOptionsMasterDialog();
            dlg.selectNodeByItem(viewPreference);
            dlg.restoreWindowState();
         }
      }
   }

   static class RGCriteria implements Criteria{

      private long flags;

      public RGCriteria(long flags){
         this.flags = flags;
      }

      @Override
      public boolean accepts(Object obj){
         boolean rv = true;
         if(obj instanceof Task){
            Task task = (Task)obj;
            // Accepted: tasks that match the flags, whose project has isExpanded() false, and whose getParentTask()
            // is null. Anything that is not a task is always accepted.
            if(task.hasAnyFlag(flags)){
               if(task.getProject().isExpanded()) rv = false;
               else if(task.getParentTask() != null) rv = false;
            }else{
               rv = false;
            }
         }
         return rv;
      }

      @Override
      public Object clone(){
         // The copy is a new instance with the same flags.
         return new RGCriteria(flags);
      }
   }

   /**
    * Base for the view's commands: the view itself is their focus component and container.
    */
   class TaskGanttViewActionListener
         extends ExtActionListenerAdapter
   {
      public TaskGanttViewActionListener() {}

      @Override
      public Component getFocusComponent()
      {
         return TaskGanttView.this;
      }
      @Override
      public Container getContainer()
      {
         return TaskGanttView.this;
      }
   }

   /** the My Work plugin that shows this view (null when the planner shows it) */
   private MyGanttPlugin ownerPlugin;

   public void setOwner(MyGanttPlugin owner) {
      this.ownerPlugin = owner;
   }

   public MyGanttPlugin getOwner() {
      return ownerPlugin;
   }

   @Override
   public PagePrinter.PageSetupOwner getPageSetupOwner() {
      return viewPreference;
   }
   @Override
   public void dispose() { }

   @Override
   public PrintPageIterator[] createIterators(PageSetupPreference pageOptions){
      // The data model is refreshed first, so the pages are the grid cells, the Gantt view and a
      // legend from the current preference, in that order.
      dataModel.refresh(true);
      return new PrintPageIterator[]{
         grid.getCellPane(),
         gantt.getViewPane(),
         new GanttLegend(viewPreference, viewId)
      };
   }

   /**
    * The key is the view id set by the constructor: planner, reports or My Work.
    */
   @Override
   public String getKey(){ return viewId;}
   @Override
   public boolean hasPreview(){ return true;}
   @Override
   public boolean isImageable(){ return true;}

   /**
    * Column whose field can come from the sample task or the sample project of the sandbox.
    */
   private static class TaskFieldColumn extends MultiFieldColumn{

      public static final long serialVersionUID = 2797420184623740950L;

      public TaskFieldColumn(){
         super();
      }

      public TaskFieldColumn(Field fld){
         super(fld);
      }

      public TaskFieldColumn(TaskFieldColumn col){
         super(col);
      }

      @Override
      public Object clone(){
         return new TaskFieldColumn(this);
      }

      @Override
      public FieldListProvider[] getProviders(FieldSandbox sbx){
         Sandbox ps = (Sandbox)sbx;
         return new FieldListProvider[]{
            ps.getSampleTask(), ps.getSampleProject()
         };
      }
   }

   /**
    * Column model that creates TaskFieldColumn columns, so the grid can show task and project
    * fields side by side.
    */
   public static class TaskGridColumnModel extends DefaultFieldGridColumnModel{

      public static final long serialVersionUID = 7625581439617332273L;

      public TaskGridColumnModel(){
         super();
      }

      public TaskGridColumnModel(DefaultFieldListProvider prov, int[] defaultIds){
         super(prov, defaultIds);
      }

      public TaskGridColumnModel(TaskGridColumnModel model){
         super(model);
      }

      @Override
      public Object clone(){
         return new TaskGridColumnModel(this);
      }

      @Override
      public FieldColumn createColumn(Field fld){
         return new TaskFieldColumn(fld);
      }

   }

   /**
    * Options dialog page for one preference. Every tab edits a working clone; reset writes the tab
    * contents into the clone, copies it back into the original and fires 122 so that views apply
    * it.
    */
   public static class ViewPreferencePlugin extends ExtJTabbedPane implements UserOptionsDialogPlugin{
      public static final long serialVersionUID = 1L;
      private ViewPreference original;
      private ViewPreference working;
      private GanttEditPanel ganttPanel;
      public FieldGridColumnModelEditPanel columnPanel;
      private TimeAxisEditPanel timeAxisPanel;
      private GanttBarEditPanel barPanel;
      private GanttSymbolEditPanel symbolPanel;
      private GanttLabelEditPanel labelPanel;
      private GanttTextStyleEditPanel textStylePanel;
      private FiltersAndSortingOptionsPanel filtersPanel;
      private DataBandPanel dataBandPanel;
      private UserOptionsMasterDialog dialog = null;
      private UserOptionsTreeNode treeNode = null;
      private PageSetupChooserPanel pageSetupPanel;
      private LinkDirectionPanel linkPanel;

      public ViewPreferencePlugin(ViewPreference pref){
         dialog = null;
         this.original = pref;
         // Edits are made on a clone, so the original changes only in reset.
         this.working = (ViewPreference)pref.clone();
         Sandbox sbx = this.working.sandbox;

         this.setName("tbp" + viewName() + "PrefPlugin");

         FieldListProvider[] providers = {sbx.getSampleTask(), sbx.getSampleProject()};
         columnPanel = new FieldGridColumnModelEditPanel(sbx, this.working.columnModel, providers, 7);
         timeAxisPanel = new TimeAxisEditPanel(sbx, this.working.timeAxis);
         ganttPanel = new GanttEditPanel(sbx, this.working);
         barPanel = new GanttBarEditPanel(sbx, this.working.barStyles);
         symbolPanel = new GanttSymbolEditPanel(sbx, this.working.symbolStyles);
         labelPanel = new GanttLabelEditPanel(sbx, this.working.labelStyles);
         textStylePanel = new GanttTextStyleEditPanel(sbx, this.working.textStyle, this.working);
         dataBandPanel = new DataBandPanel(sbx, this.working.dataBandOptions);

         ViewPrefFilterListProvider[] filterList = {
            new ProjectViewPrefFilterListProvider(sbx, this.working.getProjectFilters()),
            new TaskViewPrefFilterListProvider(sbx, this.working.getTaskFilters())};
         final DefaultFieldSortListProvider tasks = new DefaultFieldSortListProvider(this.working.getTaskSorts(), sbx.getSampleTask(), this.working);
         final DefaultFieldSortListProvider projects = new DefaultFieldSortListProvider(this.working.getProjectSorts(), sbx.getSampleProject(), this.working);

         FieldSortListProvider[] sortLists = {projects, tasks};

         // task sorts are nested under the project sorts
         Outliner outliner = new Outliner() {
            @Override
            public Object getParentOf(Object obj) {
               return (obj == tasks) ? projects : null;
            }

            @Override
            public int getLevelOf(Object obj) {
               return (obj == tasks) ? 1 : 0;
            }

            @Override
            public boolean isExpandable(Object obj) {
               return obj == projects;
            }

            @Override
            public boolean hasChildrenOf(Object obj) {
               return false;
            }

            @Override
            public void setExpanded(Object obj, boolean expand) { }

            @Override
            public ExtIterator childrenOf(Object obj) {
               if (obj == projects) {
                  LinkedNodeList list = new LinkedNodeList();
                  list.add(tasks);
                  return list.extIterator();
               }
               return null;
            }
         };

         filtersPanel = new FiltersAndSortingOptionsPanel(sbx, sortLists, filterList, outliner, false);
         pageSetupPanel = new PageSetupChooserPanel(null, this.working.getPageSetupPreference());
         linkPanel = new LinkDirectionPanel(this.working);

         addBundleTab(bundle, "SprdShtTab", columnPanel);
         addBundleTab(bundle, "Filters_and_Sorting", filtersPanel);
         addBundleTab(bundle, "FontTab", textStylePanel);
         addBundleTab(bundle, "TimeAxisTab", timeAxisPanel);
         addBundleTab(bundle, "Gantt", ganttPanel);
         addBundleTab(bundle, "GntBarsTab", barPanel);
         addBundleTab(bundle, "GntSymbolTab", symbolPanel);
         addBundleTab(bundle, "GntLabelsTab", labelPanel);
         addBundleTab(bundle, "Data_Banding", dataBandPanel);
         addBundleTab(bundle, "Page_Setup", pageSetupPanel);
         addBundleTab(bundle, "Linking", linkPanel);

         // Changing the tab updates the dialog's help key.
         addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
               ViewPreferencePlugin.this.updateHelpId();
            }
         });
      }

      /**
       * Copies newPref into the working clone and rebuilds seven tabs in place around it. The
       * filter, data band, page setup and link tabs are not rebuilt.
       */
      public void loadPreference(ViewPreference newPref) {
         this.working.copyFrom(newPref);
         Sandbox sbx = this.working.sandbox;

         int index = this.indexOfComponent(this.ganttPanel);
         this.ganttPanel = new GanttEditPanel(sbx, this.working);
         this.setComponentAt(index, this.ganttPanel);

         index = this.indexOfComponent(this.columnPanel);
         this.columnPanel = new FieldGridColumnModelEditPanel(sbx, this.working.columnModel, sbx.getSampleTask(), 7);
         this.setComponentAt(index, this.columnPanel);

         index = this.indexOfComponent(this.timeAxisPanel);
         this.timeAxisPanel = new TimeAxisEditPanel(sbx, this.working.timeAxis);
         this.setComponentAt(index, this.timeAxisPanel);

         index = this.indexOfComponent(this.barPanel);
         this.barPanel = new GanttBarEditPanel(sbx, this.working.barStyles);
         this.setComponentAt(index, this.barPanel);

         index = this.indexOfComponent(this.symbolPanel);
         this.symbolPanel = new GanttSymbolEditPanel(sbx, this.working.symbolStyles);
         this.setComponentAt(index, this.symbolPanel);

         index = this.indexOfComponent(this.labelPanel);
         this.labelPanel = new GanttLabelEditPanel(sbx, this.working.labelStyles);
         this.setComponentAt(index, this.labelPanel);

         index = this.indexOfComponent(this.textStylePanel);
         this.textStylePanel = new GanttTextStyleEditPanel(sbx, this.working.textStyle, this.working);
         this.setComponentAt(index, this.textStylePanel);
      }

      @Override
      public void attachDialog(UserOptionsMasterDialog dlg){
         dialog = dlg;
         // Selecting index 0 triggers a selection change event.
         getModel().setSelectedIndex(0); //Force the value change to come in
         updateHelpId();
      }

      @Override
      public boolean isAvailable(){ return true;}

      @Override
      public void reset(){
         this.columnPanel.applyChanges();
         this.timeAxisPanel.apply();
         this.barPanel.applyChanges();
         this.symbolPanel.apply();
         this.labelPanel.save();
         this.textStylePanel.apply();
         this.dataBandPanel.apply();
         this.linkPanel.applyChanges();
         this.working.setFont(this.textStylePanel.getSelectedFont());
         this.working.setPageSetup(this.pageSetupPanel.getSelectedPreference());
         this.working.setLocalizableString(this.original.getLocalizableString());
         // The original is marked changed only when the sandbox stores it and its serialized form
         // differs from the working copy.
         if (this.working.sandbox.isStored((Object)this.original) && !SerializableMatcher.isSerializedEqual(this.original, this.working)){
            this.working.sandbox.markChanged(this.original);
         }

         this.original.copyFrom(this.working);

         ViewPreference.taskSortsOf(this.original).resolveAll(this.original.getSandbox(), false);
         ViewPreference.projectSortsOf(this.original).resolveAll(this.original.getSandbox(), false);

         ((ViewPreference)this.original).sandbox.getSandboxMessenger().fire(this, 122);
      }

      @Override
      public Component asComponent(){ return this; }

      @Override
      public String getHelpKey(UserOptionsTreeNode node){
         treeNode = node;
         return getHelpId();
      }

      @Override
      public void onOptionChanged(UserOptionItem item){ updateHelpId();}

      public void updateHelpId(){
         if (dialog != null) {
            dialog.setHelpKey(getHelpId());
         }
      }

      public String getHelpId(){
         // Under the My Work node the My Gantt help keys are used, elsewhere the planner keys; the
         // filter, page setup and linking tabs have no key and give null.
         if ((dialog != null) && (treeNode != null) && treeNode.isNodeAncestor(dialog.myWorkNode)) {
            if(getSelectedComponent() == columnPanel){
               return "dlgOptions.cmpMyWork.modMyGantt.tabTaskSpreadsheet";
            }else if(getSelectedComponent() == textStylePanel){
               return "dlgOptions.cmpMyWork.modMyGantt.tabSpreadsheetFont";
            }else if(getSelectedComponent() == timeAxisPanel){
               return "dlgOptions.cmpMyWork.modMyGantt.tabTimeAxis";
            }else if(getSelectedComponent() == ganttPanel){
               return "dlgOptions.cmpMyWork.modMyGantt.tabGantt";
            }else if(getSelectedComponent() == barPanel){
               return "dlgOptions.cmpMyWork.modMyGantt.tabGanttBars";
            }else if(getSelectedComponent() == symbolPanel){
               return "dlgOptions.cmpMyWork.modMyGantt.tabGanttSymbols";
            }else if(getSelectedComponent() == labelPanel){
               return "dlgOptions.cmpMyWork.modMyGantt.tabGanttLabels";
            }else if(getSelectedComponent() == dataBandPanel){
               return "dlgOptions.cmpMyWork.modMyGantt.tabDataBanding";
            }
         } else {
            if(getSelectedComponent() == columnPanel){
               return "dlgOptions.cmpPlanner.modTaskGantt.tabTaskSpreadsheet";
            }else if(getSelectedComponent() == textStylePanel){
               return "dlgOptions.cmpPlanner.modTaskGantt.tabSpreadsheetFont";
            }else if(getSelectedComponent() == timeAxisPanel){
               return "dlgOptions.cmpPlanner.modTaskGantt.tabTimeAxis";
            }else if(getSelectedComponent() == ganttPanel){
               return "dlgOptions.cmpPlanner.modTaskGantt.tabGantt";
            }else if(getSelectedComponent() == barPanel){
               return "dlgOptions.cmpPlanner.modTaskGantt.tabGanttBars";
            }else if(getSelectedComponent() == symbolPanel){
               return "dlgOptions.cmpPlanner.modTaskGantt.tabGanttSymbols";
            }else if(getSelectedComponent() == labelPanel){
               return "dlgOptions.cmpPlanner.modTaskGantt.tabGanttLabels";
            }else if(getSelectedComponent() == dataBandPanel){
               return "dlgOptions.cmpPlanner.modTaskGantt.tabDataBanding";
            }
         }
         return null;
      }
   }
}
