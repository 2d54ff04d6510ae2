/*
 * Draws a time-based graph of field values for the projects in one context, with a legend and
 * value axis in the left half of a split pane and a time axis, graph canvas and horizontal scroll
 * bar in the right half. Messages from the sandbox messenger, resizes, scrolling and printing mark
 * the shared GraphData stale. The next paint of the graph canvas then recomputes one column of
 * values per time unit, using a gather iterator for each plot, and derives the value range and
 * tick marks from those values. The y axis and the grid read the same ticks. The active
 * ViewPreference supplies the plots, the time axis settings, the grid, font and splitter settings,
 * and is persisted through Externalizable; the options dialog plugin edits a clone and copies it
 * back. The constructor must run before init, which registers listeners that start removes, and a
 * coscrolling partner shares the time axis, scroll position and divider location.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldMultiData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldUnitData;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.FilterFieldBuilder;
import com.selsaza.psnext.fieldengine.OperatorField;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.WhiteSpaceField;
import com.selsaza.psnext.framework.Coscrollable;
import com.selsaza.psnext.framework.DateRangeDataModel;
import com.selsaza.psnext.framework.DateScrollEvent;
import com.selsaza.psnext.framework.DefaultWithPageSetupPreferenceItem;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExpressionDateRange;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.FieldUser;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.MessageNotifyHelper;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Plugin;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.graph.BarStylePanel;
import com.selsaza.psnext.graph.DefaultFieldDrawer;
import com.selsaza.psnext.graph.DefaultFieldDrawerList;
import com.selsaza.psnext.graph.FieldDataGrapher;
import com.selsaza.psnext.graph.FieldDrawer;
import com.selsaza.psnext.graph.FieldDrawerGrid;
import com.selsaza.psnext.graph.FieldDrawerList;
import com.selsaza.psnext.graph.FieldDrawerPanel;
import com.selsaza.psnext.graph.GraphRange;
import com.selsaza.psnext.graph.Tics;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.spreadsheet.ScrollBarLayout;
import com.selsaza.psnext.spreadsheet.ScrollEvent;
import com.selsaza.psnext.spreadsheet.ScrollListener;
import com.selsaza.psnext.spreadsheet.ScrollNotifier;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ActivatePreferenceHelper;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.ActivePreferenceItemProvider;
import com.selsaza.psnext.util.BarDrawer;
import com.selsaza.psnext.util.ColorDrawer;
import com.selsaza.psnext.util.ColorDrawerIcon;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.DateRangeProvider;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJSplitPane;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FontPanel;
import com.selsaza.psnext.util.HTMLOutputObject;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.MouseWheelZoomer;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PageSetupChooserPanel;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.SerializableMatcher;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.client.Client;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.RepaintManager;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The graph view in a project planner window.
 */
public class GraphView 
		extends ExtJSplitPane
		implements Coscrollable, PropertyChangeListener, DateRangeProvider, MessageListener,
		FocusListener, ActiveItemPreferenceListProvider, PagePrinter.PrintPageIteratorProvider,
		PagePrinter.PrintPageImageableProvider, ViewPreferences.IndexProvider,
		ActivePreferenceItemProvider, PortUtilities.BestFocusableComponentProvider,
		Plugin, MouseWheelZoomer.Zoomable, PagePrinter.PageSetupOwnerProvider
{
	/**
	 * Shared localized strings for this view: the view name, the dialog titles, the grid column
	 * headers and the message shown when an allocation search finds no plot.
	 */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName ("projectplanner.GraphView");
	public Sandbox sandbox;
	public ExtActionDelegator actionDelegator;
	/**
	 * Created in the constructor for preference index 6 and this view's context; it supplies the
	 * preference list and makes the personal copy that saveSplitter writes into.
	 */
	private InstanceState.PreferenceManager preferenceManager;
	/**
	 * The active preference, read by nearly every paint and computation; setActivePreferenceItem
	 * and saveSplitter replace the object, so code reads this field each time rather than keeping
	 * its own reference.
	 */
	public ViewPreference viewPreference;
	public ExtActionListener zoomInListener;
	public ExtActionListener zoomOutListener;
	public ExtActionListener allocSearchListener;
	/**
	 * At most one search dialog is open at a time; its windowClosed listener clears this field so
	 * the next command builds a new dialog.
	 */
	public OverAllocationSearchDialog allocSearchDialog = null;
	private PagePrinter.PrintCommandHelper printCommandHelper;
	public LegendAxisPanel legendAxisPanel;
	public GraphPanel graphPanel;
	public TimeAxis timeAxis;
	public Graph graph;
	public YAxis yAxis;
	public Legend legend;
	/**
	 * Holds the stale flags and computed columns; message handling and resizes only set flags, and
	 * the graph's paint does the actual recomputation.
	 */
	public GraphData graphData = null;
	/**
	 * Set by syncTo; refreshTimeAxis and onMessage read it to decide whether the time axis follows
	 * the partner and whether partners are notified.
	 */
	public boolean coscrollActive = false;
	/**
	 * Splitter metrics are restored once, at the first layout where the pane has a nonzero width.
	 */
	private boolean initialSized = false;
	public Coscrollable coscrollPartner;
	/**
	 * While true, int-valued property changes are not fired, so a divider move made by code (in
	 * doLayout or when aligning to a partner) is not saved and sent out again as a user change.
	 */
	public boolean splitSyncing = false;
	private MouseListener mouseListener;
	private ComponentListener componentListener;
	/**
	 * Passed to the preference manager, the project iterator, the gather iterators and
	 * sandbox.getContext, so each one reads only this view's context.
	 */
	public long contextId;
	//
	// METHODS
	//
	/**
	 * Constructor
	 */
	public GraphView (Sandbox sandbox, ExtActionDelegator actionDelegator, long contextId)
	{
		// A horizontal split: the legend and value axis go on the left, the graph panel on the
		// right.
		super (JSplitPane.HORIZONTAL_SPLIT, true);
		this.sandbox = sandbox;
		this.actionDelegator = actionDelegator;
		this.contextId = contextId;
		// Set up preferences
		preferenceManager = ((DockableComponent) actionDelegator).getInstanceState ().createPreferenceManager (6, contextId);
		viewPreference = (ViewPreference) preferenceManager.getActivePreference ();
		
		// Graph data object
		graphData = new GraphData ();
		
		// The LegendAxisPanel constructor assigns the outer legend and yAxis fields, and the
		// GraphPanel constructor assigns timeAxis and graph. init and unload depend on all four
		// being set here.
		legendAxisPanel = new LegendAxisPanel ();
		graphPanel = new GraphPanel ();
		// Add legend panels
		this.add (legendAxisPanel, JSplitPane.LEFT);
		this.add (graphPanel, JSplitPane.RIGHT);
		// Fills the legend title and one label per plot from the active preference.
		legendAxisPanel.refreshLegend ();
		// Registered in init and unregistered in start, in both cases only when there is a
		// delegator.
		printCommandHelper = new PagePrinter.PrintCommandHelper (actionDelegator, this, false);
		// The listeners are created once so that start can remove the same instances that init
		// added.
		mouseListener = new MyMouseListener ();
		componentListener = new MyComponentListener ();
	}
	/**
	 * initialize the view
	 */
	@Override
	public void init ()
	{
		// Listeners are registered in init rather than in the constructor. start (the deactivation) removes each one,
		// so any listener added here needs a matching removal there.
		sandbox.getMessenger ().addMessageListener (this);
		// The zoom, search and print commands exist only with a delegator; without one, only the
		// mouse, resize and focus listeners are added below.
		if (actionDelegator != null)
		{
			zoomInListener = new ZoomInCommand ();
			zoomOutListener = new ZoomOutCommand ();
			allocSearchListener = new AllocSearchCommand ();
			actionDelegator.addListener (ExtActionIDs.ZOOM_IN, zoomInListener);
			actionDelegator.addListener (ExtActionIDs.ZOOM_OUT, zoomOutListener);
			actionDelegator.addListener (ExtActionIDs.ALLOCATION_SEARCH, allocSearchListener);
			printCommandHelper.register ();
			graphPanel.requestFocus ();
		}
		// One listener serves all four components: a double click opens the options dialog at this
		// preference, and any click moves focus to the graph.
		yAxis.addMouseListener (mouseListener);
		legend.addMouseListener (mouseListener);
		timeAxis.addMouseListener (mouseListener);
		graph.addMouseListener (mouseListener);
		// Resizing the graph changes how many time columns fit, so the resize listener marks the
		// columns stale.
		graph.addComponentListener (componentListener);
		// Focus on the graph canvas makes focusGained send message 100 from this view.
		graph.addFocusListener (this);
		// Handle preference splitter dragging
		addPropertyChangeListener (this);
	}
	@Override
	public boolean isEnabled3 ()
	{
		return true;
	}
	/**
	 * Close the view
	 */
	@Override
	public void start ()
	{
		// Disposing the dialog fires its windowClosed event, whose listener sets allocSearchDialog
		// back to null.
		if (allocSearchDialog != null)
			allocSearchDialog.dispose ();
		
		// Removes everything init added, in the same grouping, including the delegator check.
		sandbox.getMessenger ().removeMessageListener (this);
		if (actionDelegator != null)
		{
			actionDelegator.removeListener (ExtActionIDs.ZOOM_IN, zoomInListener);
			actionDelegator.removeListener (ExtActionIDs.ZOOM_OUT, zoomOutListener);
			actionDelegator.removeListener (ExtActionIDs.ALLOCATION_SEARCH, allocSearchListener);
			printCommandHelper.unregister ();
		}
		// Remove mouse listeners
		yAxis.removeMouseListener (mouseListener);
		legend.removeMouseListener (mouseListener);
		timeAxis.removeMouseListener (mouseListener);
		graph.removeMouseListener (mouseListener);
		graph.removeComponentListener (componentListener);
		graph.removeFocusListener (this);
		removePropertyChangeListener (this);
	}
	@Override
	public void unload ()
	{
		// Listeners are registered in init and removed in start (the deactivation)
	}
	@Override
	public boolean isActive ()
	{
		return true;
	}
	@Override
	public void stop ()
	{
		// Nothing to shut down
	}
	/**
	 * Updates the time scale to match the coscrolling partner.
	 */
	private void refreshTimeAxis ()
	{
		// With a coscrolling TaskGanttView, the axis takes the Gantt view's time axis and index
		// 122. With another GraphView partner, it takes that view's time axis preference.
		// Otherwise it takes this view's own preference. The last two cases both use index 153.
		if (coscrollActive && coscrollPartner instanceof TaskGanttView)
		{
			PreferenceItem item = ((TaskGanttView) coscrollPartner).getActivePreferenceItem ();
			timeAxis.setPreference (((TaskGanttView.ViewPreference) item).getTimeAxis ());
			timeAxis.setAxisIndex (122);
		}
		else if (coscrollActive && coscrollPartner instanceof GraphView && coscrollPartner != this)
		{
			PreferenceItem item = ((GraphView) coscrollPartner).getActivePreferenceItem ();
			timeAxis.setPreference (((ViewPreference) item).getTimeAxisPreference ());
			timeAxis.setAxisIndex (153);
		}
		else
		{
			timeAxis.setPreference (viewPreference.getTimeAxisPreference ());
			timeAxis.setAxisIndex (153);			
		}
	} //refreshTimeAxis
	//
	// FOCUS LISTENER INTERFACE
	//
	/**
	 * When graph view gains focus, notify handler
	 */
	@Override
	public void focusGained (FocusEvent e)
	{
		sandbox.getMessenger ().sendMessage (this, 100);
	}
	@Override
	public void focusLost (FocusEvent e)
	{
	}
	@Override
	public Component getFocusComponent ()
	{
		// The canvas is the component that carries the focus listener, so focusing it reports this
		// view as focused.
		return graph;
	}
	//
	// ACTIVE ITEM PREFERENCE LIST PROVIDER INTERFACE
	//
	@Override
	public ActiveItemPreferenceList getPreferenceList ()
	{
		return preferenceManager.getList ();
	}
	@Override
	public void setActivePreferenceItem (PreferenceItem pref)
	{
		// Only swaps the reference; nothing is redrawn until applyPreferenceItem sends message
		// 153, which onMessage handles with a full rebuild.
		viewPreference = (ViewPreference) pref;
	}
	@Override
	public PreferenceItem getActivePreferenceItem ()
	{
		return viewPreference;
	}
	@Override
	public void applyPreferenceItem ()
	{
		sandbox.getMessenger ().sendMessage (this, 153);
	}
	@Override
	public int getIndex ()
	{
		// The same index that the preference manager was created with and that
		// ViewPreference.getIndex returns.
		return 6;
	}
	//
	// COSCROLLABLE INTERFACE
	//
	@Override
	public void syncTo (boolean active, Coscrollable partner)
	{
		// Stores the pairing on every call. Only a TaskGanttView partner triggers an immediate
		// rebuild, and it calls onMessage directly, so only this view redraws; a GraphView partner
		// takes effect at the next rebuild message.
		coscrollActive = active;
		coscrollPartner = partner;
		if (coscrollActive && coscrollPartner instanceof TaskGanttView)
		{
			// Redraw the chart while coscrolling is active
			onMessage (this, 153);
		}
	}
	@Override
	public void addScrollListener (ScrollListener l)
	{
		// Partners listen on the graph panel's notifier, which fires a DateScrollEvent while the
		// scroll bar is dragged.
		graphPanel.scrollNotifier.addScrollListener (l);
	}
	@Override
	public void removeScrollListener (ScrollListener l)
	{
		graphPanel.scrollNotifier.removeScrollListener (l);
	}
	@Override
	public ScrollListener getScrollListener ()
	{
		// The graph panel receives the partners' scroll events; its scrolled method acts only on
		// DateScrollEvents whose xOffset is 1.
		return graphPanel;
	}
	@Override
	public void addPropertyChangeListener2 (PropertyChangeListener listener)
	{
		addPropertyChangeListener (listener);
	}
	@Override
	public void removePropertyChangeListener2 (PropertyChangeListener listener)
	{
		removePropertyChangeListener (listener);
	}
	@Override
	public PropertyChangeListener getPropertyChangeListener ()
	{
		return this;
	}
	@Override
	public GridColumnModel getColumnModel ()
	{
		// The time axis serves as the column model; setColumnModel ignores any replacement.
		return timeAxis;
	}
	@Override
	public void setColumnModel (GridColumnModel cm)
	{
	}
	@Override
	public DateRangeDataModel getDateRangeModel ()
	{
		return timeAxis.getDateModel ();
	}
	@Override
	public void setDateRangeModel (DateRangeDataModel model)
	{
		// The scroll range and the scroll bar are derived from the date model, so they are
		// recomputed after a new model is installed.
		timeAxis.setDateModel (model);
		// Update the graphPanel parameters
		graphPanel.updateScrollRange ();
	}
	@Override
	public void finishAttach ()
	{
		// An old value of 0 makes the event differ from the current divider location unless that
		// location is 0, so the event is delivered; propertyChange then saves the metrics and
		// sends co-split to the partners.
		firePropertyChange ("dividerLocation", 0, getDividerLocation ());
		// A scroll event carrying the selected date and its scroll value moves the partners to the
		// date shown here.
		long date = timeAxis.getSelectedPosition ();
		int pixel = timeAxis.dateToScrollValue (date);
		graphPanel.scrollNotifier.fireScroll (new DateScrollEvent (this, 1, pixel, date));
	}
	public void restoreSplitter ()
	{
		applySplitterMetrics (viewPreference.splitterMetrics);
	}
	private void saveSplitter ()
	{
		// In corporate preference mode or with the user's own preference, the metrics go straight into
		// it. Otherwise (a shared item) a user copy is added, which replaces the object, and saved.
		if (Client.isCorporatePrefsMode() || viewPreference.isPersonal ())
		{
			viewPreference.splitterMetrics = getSplitterMetrics ();
		}
		else
		{
			// copyItem returns a different instance, so viewPreference must be reassigned
			// before the metrics are written.
			viewPreference = (ViewPreference) preferenceManager.copyItem (viewPreference, true);
			viewPreference.splitterMetrics = getSplitterMetrics ();
			preferenceManager.save ();
		}
	}
	/**
	 * Saves the divider location when it changes here and passes it to the
	 * coscrolling views; adopts the divider location sent by an aligned view.
	 */
	@Override
	public void propertyChange (PropertyChangeEvent evt)
	{
		Object source = evt.getSource ();
		if (source == this)
		{
			// Other property changes from this pane, including the co-split event it fires itself,
			// stop here.
			if (!isDividerChange (evt))
				return;
			saveSplitter ();
			// The co-split event goes to the listeners that partners added through
			// addPropertyChangeListener2. It uses the Object overload, which splitSyncing does not
			// block.
			firePropertyChange ("co-split", null, new SplitProperty (this, this));
		}
		else if (evt.getPropertyName ().equals ("co-split"))
		{
			SplitProperty split = (SplitProperty) evt.getNewValue ();
			// Split events from panes that are not aligned with this one are ignored.
			if (!split.isAlignedWith (this))
				return;
			// Without the flag, moving the divider here would fire a dividerLocation event that
			// propagates back to the sender as a new co-split.
			splitSyncing = true;
			applySplitterMetrics (((ExtJSplitPane) source).getSplitterMetrics ());
			splitSyncing = false;
			// The adopted position is also stored in this view's preference, so it survives when
			// the partner goes away.
			saveSplitter ();
		}
	}
	@Override
	public void firePropertyChange (String propertyName, int oldValue, int newValue)
	{
		// Only the int-valued overload is suppressed; that is the one dividerLocation changes use.
		if (splitSyncing)
			return;
		super.firePropertyChange (propertyName, oldValue, newValue);
	}
	@Override
	public void firePropertyChange (String propertyName, Object oldValue, Object newValue)
	{
		super.firePropertyChange (propertyName, oldValue, newValue);
	}
	/**
	 * Restores the splitter once the view has a width, without reporting the
	 * layout's own divider changes.
	 */
	@Override
	public void doLayout ()
	{
		// The listener is removed and splitSyncing is set around the layout, so divider moves made
		// by restoring or laying out are neither saved nor broadcast.
		removePropertyChangeListener (this);
		// Metrics applied before the pane has a width would place the divider against a zero
		// width, so restoring waits for the first layout with a real width.
		if (!initialSized && getWidth () > 0)
		{
			restoreSplitter ();
			initialSized = true;
		}
		splitSyncing = true;
		super.doLayout ();
		splitSyncing = false;
		addPropertyChangeListener (this);
	}
	/**
	 * To determine the initial scroll offset, used by scroll bar and time axis
	 */
	@Override
	public Slot getSlot ()
	{
		// A manual date range in the preference replaces the project dates entirely.
		if (viewPreference.isUseManualDateRange ())
			return viewPreference.getDateRange ().getSlot ();
		
		// These start inverted so that any project narrows them. For example, a project running
		// from 10 to 20 with a baseline from 5 to 25 gives a slot from 5 to 25.
		long startDate = Long.MAX_VALUE;
		long finishDate = Long.MIN_VALUE;
		// Look at project dates for initial scroll offset
		ExtIterator it = sandbox.projectIterator (contextId, viewPreference.isShowAllProjects ());
		// The iterator is reset to the first project, read with current() and then moved on with
		// next() at the end of each pass.
		it.reset ();
		while (it.hasNext ())
		{
			Project project = (Project) it.current ();
			startDate = Math.min (startDate, project.getStartDate ());
			finishDate = Math.max (finishDate, project.getFinishDate ());
			long baselineStart = project.getBaselineStart ();
			// A negative baseline start means the project has no baseline, so it adds nothing to
			// the range.
			if (baselineStart >= 0)
			{
				startDate = Math.min (startDate, baselineStart);
				finishDate = Math.max (finishDate, project.getBaselineFinish ());
			}
			for (int i = 0; i < 14; i++)
			{
				long savedStart = project.getSavedStart (); 
				// A saved start of zero or more likewise widens the range, together with the saved
				// finish.
				if (savedStart >= 0)
				{
					startDate = Math.min (startDate, savedStart);
					finishDate = Math.max (finishDate, project.getSavedFinish ());
				}
			}
			it.next ();
		}
		// If none, just use today
		if (startDate > finishDate)
			startDate = finishDate = sandbox.getToday ();
		return new Slot (startDate, finishDate);
	}
	@Override
	public void onMessage (Object source, int message)
	{
		switch (message)
		{
			// Values changed, update graph data, re-paint
			case 4:
			case 12:
			case 16:
			case 105:
			case 106:
			case 108:
			case 210:
			case 212:
			case 213:
			case 214:
			case 215:
			case 216:
				// Value changes clear both caches only when MessageNotifyHelper judges the message
				// relevant to this preference; the columns are recomputed at the repaint.
				if (MessageNotifyHelper.isRelevant (sandbox, viewPreference, message))
				{
					graphData.columnsStale = true;
					graphData.summaryStale = true;
					graphPanel.repaint ();
				}
				break;
					
			case 101:
			case 102:
			case 103:
			case 104:
			case 107:
			case 109:
			case 110:
			case 113:
			case 153:
			case 154:
			case 158:
			case 218:
				// Messages in this group rebuild the time axis, scroll range, layout and legend,
				// and may switch the preference, so the cached columns and summary are cleared
				// first.
				graphData.columnsStale = true;
				graphData.summaryStale = true;
				
				// ActivatePreferenceHelper runs before the steps below, which read viewPreference
				// afresh.
				ActivatePreferenceHelper.handleMessage (this, this, message, 154);
				// The axis preference is chosen first, then updated for this context, then the
				// date model is refreshed; scrolling and column positions depend on all three.
				refreshTimeAxis ();
				viewPreference.timeAxisPreference.update (sandbox, sandbox.getContext (contextId));
				timeAxis.getDateModel ().refresh ();

				graphPanel.updateScrollRange ();
				timeAxis.dateToScrollValue (timeAxis.getSelectedPosition ());
				// Invalidating and validating lets the y axis and panels resize to the new ticks
				// before repainting.
				graphPanel.invalidate ();
				graphPanel.validate ();
				graphPanel.repaint ();
				legendAxisPanel.refreshLegend ();
				// For these three messages the splitter is reset from the preference, with the
				// listener removed so that the reset is not saved or sent to partners.
				if (message == 109 || message == 153 || message == 154)
				{
					removePropertyChangeListener (this);
					restoreSplitter ();
					addPropertyChangeListener (this);
				}
				//Check for co-scrolling
				if (coscrollActive)
				{
					timeAxis.applyZoom ();
					sandbox.getMessenger ().sendMessage (this, 114);
				}
				break;
				
			case 114:
				// A view ignores its own 114, and a partner's 114 handling sends nothing back, so
				// the exchange ends after one round.
				if (source != this)
				{
					graphData.columnsStale = true;
					graphData.summaryStale = true;
					refreshTimeAxis ();
					graphPanel.updateScrollRange ();
					graphPanel.invalidate ();
					graphPanel.validate ();
					graphPanel.repaint ();
					legendAxisPanel.refreshLegend ();
				}
				break;
			default:
				break;
		} //switch
	}
	//
	// PAGE OWNER PROVIDER
	//
	@Override
	public PagePrinter.PageSetupOwner getPageSetupOwner ()
	{
		// The active preference owns the page setup used for printing.
		return viewPreference;
	}
	@Override
	public void dispose ()
	{
	}
	@Override
	public PrintPageIterator[] getPrintPageIterators (PageSetupPreference prefs)
	{
		// The legend panel prints first as a single frame, followed by the graph panel's pages.
		return new PrintPageIterator[] {legendAxisPanel, graphPanel};
	}
	public static String getViewName ()
	{
		// The localized view name, which also serves as this plugin's key.
		return bundle.getString ("Graph");
	}
	@Override
	public String getKey ()
	{
		return getViewName ();
	}
	@Override
	public boolean hasPreview ()
	{
		return true;
	}
	@Override
	public boolean isImageable ()
	{
		return true;
	}
	//
	// INNER CLASSES
	//
	class MyComponentListener extends ComponentAdapter
	{
		/**
		 * Resize event causes recalculation
		 */
		@Override
		public void componentResized (ComponentEvent e)
		{
			// Only the visible columns depend on the width; the summary range over the whole
			// timeline does not, so it stays valid.
			graphData.columnsStale = true;
		}
	}
	class MyMouseListener extends MouseAdapter
	{
		@Override
		public void mouseClicked (MouseEvent e)
		{
			// Check for double-click
			if (e.getClickCount () > 1)
			{
				UserOptionsMasterDialog dialog = new UserOptionsMasterDialog ();
				dialog.selectNodeByItem (viewPreference);
				dialog.restoreWindowState ();
			}
			// Any click on one of the components moves focus to the canvas, which makes
			// focusGained notify the messenger.
			if (e.getSource () instanceof JComponent)
			{
				graph.requestFocus ();
			}
		}
	}
	/**
	 * Common misc methods for all the listeners below
	 */
	class GraphListener extends ExtActionListenerAdapter
	{
		@Override
		public Component getFocusComponent ()
		{
			return GraphView.this;
		}
		@Override
		public Container getContainer ()
		{
			return GraphView.this;
		}
	}
	@Override
	public void zoomIn ()
	{
		// Message 153 is sent only when the date model reports that its scale changed, so a zoom
		// at the limit triggers no rebuild.
		if (timeAxis.getDateModel ().zoomOut ())
		{
			sandbox.getMessenger ().sendMessage (this, 153);
		}
	}
	@Override
	public void zoomOut ()
	{
		if (timeAxis.getDateModel ().zoomIn ())
		{
			sandbox.getMessenger ().sendMessage (this, 153);
		}
	}
	class ZoomInCommand extends GraphListener
	{
		@Override
		public void actionPerformed (ActionEvent e)
		{
			zoomIn ();
		}
	}
	class ZoomOutCommand extends GraphListener
	{
		@Override
		public void actionPerformed (ActionEvent e)
		{
			zoomOut ();
		}
	}
	class AllocSearchCommand extends GraphListener implements OverAllocationSearchDialog.Finder
	{
		public FieldListProvider[] allocFieldLists = null;
		public FieldListProvider[] otherFieldLists = null;
		@Override
		public void actionPerformed (ActionEvent e)
		{
			// While a dialog is open, the command does nothing further; closing the dialog clears
			// the field.
			if (allocSearchDialog == null)
			{
				allocSearchDialog = new OverAllocationSearchDialog (sandbox, this, bundle.getString ("Graphs"), 6);
				allocSearchDialog.addWindowListener (new WindowAdapter () {
					@Override
					public void windowClosed (WindowEvent evt)
					{
						allocSearchDialog = null;
					}
				});
			}
		}
		/**
		 * Steps along the time axis one unit at a time and scrolls to the first
		 * slot where an enabled filter matches a plot of the same field.
		 */
		@Override
		public void search (OverAllocationSearchDialog.Options options)
		{
			// Records whether any enabled filter matched the field of some plot, so the message at
			// the end appears only when no plot could be searched at all, not when a search simply
			// finds nothing.
			boolean found = false;
			ExtIterator plots = viewPreference.plots.extIterator ();
			Slot slot = new Slot ();
			// The search starts one time unit after the selected position, so repeating it moves
			// forward past the previous hit.
			slot.setStart (timeAxis.advanceTime (timeAxis.getSelectedPosition (), 1));
			// The search ends at the finish of the time axis slot.
			long endDate = timeAxis.getSlot ().getFinish ();
			while (slot.getStart () < endDate)
			{
				// Each step tests a one-unit slot; on a day scale with Monday selected, the first
				// slot runs from Tuesday to Wednesday.
				slot.setEnd (timeAxis.advanceTime (slot.getStart (), 1));
				plots.reset ();
				while (plots.hasNext ())
				{
					GraphPlot plot = (GraphPlot) plots.next ();
					Field field = plot.getField ();
					// The filters from the dialog options are used as a list of RowFlpFilter
					// entries.
					for (OverAllocationSearchDialog.RowFlpFilter filter : (ArrayList<OverAllocationSearchDialog.RowFlpFilter>) options.getFilters ())
					{
						if (filter.isEnabled ())
						{
							FilterField filterField = filter.getFilterField ();
							// A filter applies to a plot only when both refer to the same field
							// index.
							if (filterField.getFieldIndex () == field.getFieldIndex ())
							{
								found = true;
								// A fresh gather iterator is built for each slot and plot, using
								// the plot's own filters.
								ExtIterator iterator = plot.gatherIterator (sandbox, viewPreference.isShowAllProjects (), contextId);
								if (filterField.matches (sandbox, null, slot, iterator))
								{
									timeAxis.setSelectedTime (slot.getStart ());
									// The scroll bar is reset with the same values used elsewhere:
									// the selected date's scroll value, an extent of 1, a minimum
									// of 0 and a maximum of at least 1.
									graphPanel.scrollBar.setValues (timeAxis.dateToScrollValue (timeAxis.getSelectedPosition ()), 1, 0, Math.max (timeAxis.dateToScrollValue (timeAxis.getMaxTime ()), 1));
									// repaint the chart area
									graphData.columnsStale = true;
									graphData.summaryStale = true;
									graphPanel.repaint ();
									// The first matching slot wins; the graph is scrolled to it
									// and the search stops.
									return;
								}
							}
						}
					}
				}
				// The next slot begins where this one ends, so the slots tile the axis without
				// gaps.
				slot.setStart (slot.getFinish ());
			}
			if (!found)
				MessageDialog.showMessage (bundle, "No_compatible_plot_found");
		}
		@Override
		public FieldListProvider[] getColumnProviders ()
		{
			// The provider arrays are built on first use and then reused; the column list names
			// the same ten categories as the plot grid.
			if (allocFieldLists == null)
				allocFieldLists = new FieldListProvider[]
     				{	sandbox.getProjectFieldList (),
     					sandbox.getTaskFieldList (),
     					sandbox.getResourceFieldList (),
     					sandbox.getAssignmentFieldList (),
     					sandbox.getTimesheetFieldList (),
     					sandbox.getCostFieldList (),
     					sandbox.getWorkFieldList (),
     					sandbox.getAllocationFieldList (),
     					sandbox.getSkillFieldList (),
     					sandbox.getOrganizationFieldList ()
     				};
			return allocFieldLists;
		}
		@Override
		public FieldListProvider[] getRowProviders ()
		{
			if (otherFieldLists == null)
				otherFieldLists = new FieldListProvider[]
     				{	sandbox.getRowFieldList ()
     				};
			return otherFieldLists;
		}
	} //class AllocSearchCommand
	//
	// Panel that takes the window background color on updateUI
	//
	class WindowPanel extends JPanel
	{
		public Color backgroundColor;
		public WindowPanel ()
		{
			setBackground(backgroundColor);
		}
		@Override
		public void updateUI()
		{
			super.updateUI ();
			// JPanel's constructor calls updateUI, so this runs before the WindowPanel constructor
			// body, which then applies the color; later look-and-feel changes update the field and
			// repaint.
			backgroundColor = Util.getWindowBackground ();
			repaint ();
		}
	}
	//
	// This panel combines the vertical legend and axis in one component,
	// simplifying the layout of the left hand side of the graph view.
	//
	class LegendAxisPanel extends WindowPanel implements PrintPageIterator
	{
		public LegendAxisPanel ()
		{
			super ();
			
			// These assignments set the view's legend and yAxis fields, which init and start use.
			legend = new Legend ();
			yAxis = new YAxis ();
			setLayout (new BorderLayout ());
			// The y axis sits on the east edge, next to the graph, so its tick marks line up with
			// the grid.
			add (yAxis, BorderLayout.EAST);
			add (legend, BorderLayout.CENTER);
		}
		@Override
		public Dimension getMinimumSize ()
		{
			// A zero minimum size lets the divider collapse the left side completely.
			return new Dimension (0, 0);
		}
		public void refreshLegend()
		{
			// Labels are rebuilt first, then the panel is laid out again, so the width follows the
			// new label texts.
			legend.rebuildEntries();
			invalidate();
			validate();
			repaint();
		}
		//
		// PrintPageIterator implementation
		//
		@Override
		public boolean isDone () 							{ return true; }
		@Override
		public Dimension computePageSize (PageSetupPreference prefs, Dimension pageSize, boolean doBegin, boolean doPrint) 
		{
			// The graph content is first sized to the page, and the graph data is then recomputed,
			// so the y axis ticks match the printed height. The legend takes its preferred width
			// plus 2 at the full page height. Two pixels are removed from the page height before
			// the content is sized.
			Rectangle bonuds = new Rectangle (pageSize);
			bonuds.height -= 2; 
			graphPanel.contentPanel.setBounds (bonuds);
			graphPanel.contentPanel.validate ();
			// Force recompute of the summary data
			graphData.columnsStale = true;
			graphData.summaryStale = true;
			FieldDataGrapher grapher = new FieldDataGrapher (viewPreference.plots.extIterator (), graphData.valueRange, viewPreference.zoomLevel, viewPreference.getValueFormat ());
			graphData.update (grapher);
			setBounds (bonuds);
			validate ();
			return new Dimension (getPreferredSize ().width+2, pageSize.height);
		}
		// Single frame for a Legend panel
		@Override
		public boolean hasMorePages ()									{ return false; }
		@Override
		public boolean fitsOnPage (PageSetupPreference prefs, Dimension pageSize, boolean doPrint) { return false; }
		@Override
		public boolean fitsOnPageScaled (PageSetupPreference prefs, Dimension pageSize, boolean doPrint) { return false; }
		@Override
		public void paintPage (Graphics g, Dimension pageSize) 
		{
			setBounds (new Rectangle (pageSize));
			validate ();
			boolean isDoubleBuffered =
				RepaintManager.currentManager (this).isDoubleBufferingEnabled ();
			try
			{
				// Double buffering is turned off so that painting goes directly to the printer's
				// graphics; the finally block restores the previous setting even if painting
				// fails.
				RepaintManager.currentManager (this).setDoubleBufferingEnabled (false);
				paint (g);
			}
			finally
			{
				// Always reset the double buffering flag
				RepaintManager.currentManager (this).setDoubleBufferingEnabled (isDoubleBuffered);
			}
		}
		@Override
		public void setupPage (PageSetupPreference prefs)	{}
		@Override
		public void beginPrint (PageSetupPreference prefs)	{}
		@Override
		public void endPrint (PageSetupPreference prefs)		{}
		@Override
		public void finishPrinting () 												{}
		@Override
		public void writeHtmlPage (HTMLOutputObject html, Dimension pageSize) {}
	} //class LegendAxisPanel
	//
	// The vertical legend with a title and one label for each plot.
	//
	class Legend extends WindowPanel
	{
		public JLabel titleLabel = new JLabel ();
		public WindowPanel plotsPanel;
		public Legend ()
		{
			super ();
			titleLabel.setHorizontalAlignment (SwingConstants.CENTER);
			plotsPanel = new WindowPanel ();
			plotsPanel.setLayout (new GridLayout ());
			// The plot labels sit in a black frame with a 4-pixel inner margin.
			plotsPanel.setBorder (new CompoundBorder (new LineBorder (Color.black), new EmptyBorder (4, 4, 4, 4)));
			setLayout (new ExtGridBagLayout ());
			add (titleLabel, new GridBagConstraints (0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets (4, 4, 4, 4), 0, 0));
			add (plotsPanel, new GridBagConstraints (0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets (4, 4, 4, 4), 0, 0));
			setBorder (new EmptyBorder (6,6,6,0));
		}
		public void rebuildEntries () 
		{
			titleLabel.setText (viewPreference.getName ());
			titleLabel.setFont (viewPreference.getFont ());
			plotsPanel.removeAll ();
			// One grid row per plot, with 4-pixel gaps; three plots give three stacked labels.
			plotsPanel.setLayout (new GridLayout (viewPreference.plots.size (), 1, 4, 4));
			// Each colour icon is a square whose side equals the font's line height, so it matches
			// the label text.
			int fontHeight = getFontMetrics (viewPreference.getFont ()).getHeight ();
			// Instantiate a separate label for each drawer in the plot list
			ExtIterator i = viewPreference.plots.extIterator ();
			i.reset ();
			while (i.hasNext ())
			{
				GraphPlot plot = (GraphPlot) i.next ();
				// The label shows the series name, else the field's name, else the drawer's
				// default text.
				JLabel label = new JLabel (plot.toString (), new ColorDrawerIcon (plot.getColorDrawer (), fontHeight, fontHeight), SwingConstants.LEADING);
				label.setFont (viewPreference.getFont ());
				plotsPanel.add (label);
			}
		}
	} //class Legend
	//
	// Graph's Y axis component in layout on right
	//
	class YAxis extends WindowPanel
	{
		public YAxis ()
		{
			super ();
		}
		@Override
		public Dimension getPreferredSize ()
		{
			// The width is the widest tick label plus 10 pixels, for the 5-pixel tick mark and
			// spacing. The size is zero while the ticks are stale or being computed.
			Dimension dim = new Dimension (0, 0);
			if (graphData.summaryStale || graphData.computing)
				return dim; // Tics not yet ready
			FontMetrics fm = getFontMetrics (viewPreference.getFont ());
			for (Iterator i = graphData.ticks.iterator (); i.hasNext (); )
			{
				Tics.Item item = (Tics.Item) i.next ();
				dim.width = Math.max (dim.width, fm.stringWidth (item.label));
			}
			dim.width += 10;
			return dim;
		}
		@Override
		public void paint (Graphics g)
		{
			super.paint (g);
			if (graphData.summaryStale || graphData.computing)
				return; // Tics not yet ready
			g.setFont (viewPreference.getFont ());
			FontMetrics fm = g.getFontMetrics ();
			// The band starts below the time axis plus one line height and is two line heights
			// shorter than the graph. This matches the band the canvas uses, so labels line up
			// with the horizontal grid lines.
			int top = timeAxis.getHeight () + fm.getHeight ();
			int height = graph.getHeight () - 2 * fm.getHeight ();
			Rectangle range = new Rectangle (0, top, getWidth (), height);
			//yTick marks
			g.setColor (Color.BLACK);
			// Draw all the tics in the set
			int left = getWidth () - 5;
			for (Iterator i = graphData.ticks.iterator (); i.hasNext (); )
			{
				Tics.Item item = (Tics.Item) i.next ();
				int pixel = graphData.ticks.toPixel (range, item.value);
				g.drawLine(left, pixel, left + 5, pixel);
				g.drawString (item.label, left - 1 - fm.stringWidth (item.label), pixel + fm.getAscent () / 2 - 1);
			}
		}
	} //class YAxis
	//
	//	Main graphing area, contains graph, timescale and horizontal scrollbar
	//
	class GraphPanel extends WindowPanel implements ScrollListener, PrintPageIterator
	{
		public JPanel contentPanel;
		public ScrollNotifier scrollNotifier;
		public HorizontalScrollBar scrollBar;
		/**
		 * -1 means no date was saved, and finishPrinting then leaves the selection as it is.
		 */
		public long savedDate = -1;		// date to restore when print finished
		
		/**
		 * Total width of the pages printed so far; it is reset to zero in setupPage.
		 */
		private int pageOffset;			// Keep track of the page separator position
		private int firstPageWidth;	// the width of the first page.
		/**
		 * Limits fitScale to at most one call per print job; setupPage sets it to true when there
		 * is no buffer, so the scale is then never fitted.
		 */
		private boolean adjustedOnce;
		/**
		 * Set when the page setup's sortOrder is 1; the last page is then cut exactly at the page
		 * limit.
		 */
		private boolean fitToEnd;
		private int bufferOffset;
		/**
		 * The normalized maximum time of the axis. Pages whose right edge reaches it are treated
		 * as the last page.
		 */
		private long pageLimit;
		private Rectangle savedBounds;
		
		/**
		 * Set while scrolled moves the scroll bar, so the adjustment this causes does not re-enter
		 * scrolled.
		 */
		private boolean scrollingNow = false;	// Used to eliminate recursive scrolling
		public GraphPanel ()
		{
			super ();
			// Time axis in north
			timeAxis = new TimeAxis (sandbox, viewPreference.getTimeAxisPreference (), 153);
			Slot slot = getSlot ();
			timeAxis.setSelectedTime (slot.getStart ());
			// The selection starts at the beginning of the slot; the last flag is true only when
			// the range comes from the projects rather than from a manual range.
			timeAxis.setRangeAndSelection (slot.getStart (), slot.getStart (), 
					slot.getFinish (), ! viewPreference.isUseManualDateRange ());
			// Graph canvas in center
			graph = new Graph ();
			// The mouse wheel over the canvas zooms through the view's zoomIn and zoomOut.
			graph.addMouseWheelListener (new MouseWheelZoomer (GraphView.this));

			contentPanel = new JPanel ();
			contentPanel.setLayout (new BorderLayout ());
			contentPanel.add (timeAxis, BorderLayout.NORTH);
			contentPanel.add (graph, BorderLayout.CENTER);
			// ScrollBar in the south
			scrollNotifier = new ScrollNotifier ();
			scrollBar = new HorizontalScrollBar ();
			// A maximum of at least 1 keeps the scroll bar range non-empty when the axis spans a
			// single time unit.
			scrollBar.setValues (timeAxis.dateToScrollValue (timeAxis.getSelectedPosition ()), 1, 0, Math.max (timeAxis.dateToScrollValue (timeAxis.getMaxTime ()), 1));
			// The scroll bar handles its own adjustments, turning drags into dates and scroll
			// events.
			scrollBar.addAdjustmentListener (scrollBar);
			setLayout (new ScrollBarLayout ());
			add ("Pane", contentPanel);
			add ("XScroll", scrollBar);
			
		}
		@Override
		public void addNotify ()
		{
			super.addNotify ();
			timeAxis.dateToScrollValue (timeAxis.getSelectedPosition ());
		}
		public void updateScrollRange ()
		{
			Slot slot;
			// A custom date model, such as a partner's, supplies its own slot; otherwise the range
			// comes from the project dates.
			if (timeAxis.isCustomModel ())
			{
				slot = timeAxis.getDateModel ().getSlot ();
			}
			else
			{
				slot = getSlot ();
			}
			timeAxis.setRange (slot.getStart (), slot.getFinish (), false);
			scrollBar.setValues (timeAxis.dateToScrollValue (timeAxis.getSelectedPosition ()), 1, 0, Math.max (timeAxis.dateToScrollValue (timeAxis.getMaxTime ()), 1));
			timeAxis.refreshColumns ();
		}
		@Override
		public void scrolled (ScrollEvent e)
		{
			// Only events with an xOffset of 1 are handled, the value this class uses for date
			// scrolls; others are ignored.
			if (e.xOffset != 1)
				return;

			if (scrollingNow || !(e instanceof DateScrollEvent))
				return;

			long date = ((DateScrollEvent) e).date;
			if (date != timeAxis.getSelectedPosition ())
			{
				graphData.columnsStale = true;
				scrollingNow = true;
				timeAxis.setSelectedTime (date);
				// setValue makes JScrollBar report a TRACK adjustment, which fires a new
				// DateScrollEvent to the partners; scrollingNow keeps that chain from re-entering
				// here.
				scrollBar.setValue (timeAxis.dateToScrollValue (timeAxis.getSelectedPosition ()));
				scrollingNow = false;
				repaint ();
			}
		}
		
		class HorizontalScrollBar
			extends JScrollBar
			implements AdjustmentListener
		{
			public HorizontalScrollBar ()
			{
				super (SwingConstants.HORIZONTAL, 0, 1, 0, 1);
			}
			@Override
			public int getBlockIncrement (int direction)
			{
				// Scrolling left moves back one graph width, snapped to a unit boundary by
				// applyScale. If the snap lands earlier than the target, one unit is added so the
				// step never exceeds a full page. The increment is the difference in scroll
				// values.
				if (direction < 0)
				{
					long date = timeAxis.toTime (- graph.getWidth ());
					PlainDate pd = new PlainDate (sandbox.getCalendar (), date);
					timeAxis.applyScale (pd);
					if (pd.getMillis () < date)
					{
						timeAxis.advanceDate (pd, 1);
						date = pd.getMillis ();
					}
					return getValue () - timeAxis.dateToScrollValue (date);
				}
				// Scrolling right moves forward by the scroll value at one graph width.
				return timeAxis.dateToScrollValue (timeAxis.toTime (graph.getWidth ())) - getValue ();
			}
			@Override
			public void adjustmentValueChanged (AdjustmentEvent e)
			{
				boolean shouldFire = false;
				long date = timeAxis.getSelectedPosition ();
				switch (e.getAdjustmentType())
				{
					// The scroll value counts time units from the axis minimum. On a day scale, a
					// value of 5 is five days after the minimum. The drag is also sent to the
					// partners as a DateScrollEvent.
					case AdjustmentEvent.TRACK:
						PlainDate pd = new PlainDate (sandbox.getCalendar (), timeAxis.getMinTime ());
						timeAxis.advanceDate (pd, e.getValue ());
						date = pd.getMillis ();
						scrollNotifier.fireScroll (new DateScrollEvent (this, 1, e.getValue (), date));
						break;
					default:
						break;
				}
				// The selection, the columns and the repaint change only when the dragged date
				// differs from the current one.
				if (date != timeAxis.getSelectedPosition ())
				{
					graphData.columnsStale = true;
					timeAxis.setSelectedTime (date);
					if (shouldFire)
						setValue (timeAxis.dateToScrollValue (timeAxis.getSelectedPosition ()));
					graph.repaint ();
					timeAxis.repaint ();
				}
			}
		} //class HorizontalScrollBar
		//
		// PrintPageIterator implementation
		//
		@Override
		public boolean isDone ()  { return false; }
		@Override
		public Dimension computePageSize (PageSetupPreference prefs, Dimension pageSize, boolean doBegin, boolean doPrint)
		{
			// The date at the page's right edge is normalized to the axis units. The first page's
			// width is stored for fitScale.
			long date = timeAxis.toTime (pageSize.width);
			date = timeAxis.normalize (date);
			if (pageOffset == 0)
				firstPageWidth = pageSize.width;
			// When a page would reach the limit, fitToEnd clamps its end to the limit. The first
			// time this happens, fitScale may rescale the axis so the remaining range fits, and
			// the end date is then recomputed at the new scale unless it was clamped.
			if (date >= pageLimit)
			{
				if (fitToEnd)
					date = pageLimit;
				if (! adjustedOnce)
				{
					timeAxis.fitScale (pageLimit,
										pageOffset+pageSize.width,
										firstPageWidth,
										pageSize.width,
										bufferOffset);
					if (! fitToEnd)
					{
						date = timeAxis.toTime (pageSize.width);
						date = timeAxis.normalize (date);
					}
					adjustedOnce = true;
				}
			}
			// The returned width stops one pixel past the last whole time unit on the page.
			int towidth = timeAxis.toPixel (date) + 1;
			pageOffset += pageSize.width;
			return new Dimension (towidth, pageSize.height);
		}
		
		@Override
		public boolean hasMorePages ()
		{
			return true;
		}
		@Override
		public void endPrint (PageSetupPreference prefs)
		{
		}
		@Override
		public boolean fitsOnPageScaled (PageSetupPreference prefs, Dimension pageSize, boolean doPrint)
		{
			return false;  
		}
		@Override
		public void beginPrint (PageSetupPreference prefs)
		{
			// Recompute the graph data when printing
			graphData.columnsStale = true;
			// Printing starts at the axis minimum whatever was selected; setupPage has already
			// saved the selection for restoring.
			timeAxis.setSelectedTime (timeAxis.getMinTime ());
		}
		@Override
		public boolean fitsOnPage (PageSetupPreference prefs, Dimension pageSize, boolean doPrint)
		{
			graphData.columnsStale = true;
			// The range fits on one page only if the date at the page width is still before the
			// page limit.
			long date = timeAxis.toTime (pageSize.width);
			if (timeAxis.normalize (date) >= pageLimit)
				return false;
			timeAxis.setSelectedTime (timeAxis.toTime (pageSize.width));
			return true;
		}
		@Override
		public void paintPage (Graphics g, Dimension pageSize) 
		{
			Rectangle bonuds = new Rectangle (pageSize);
			// The content panel is sized to the page for painting, and its saved bounds are
			// restored afterwards.
			contentPanel.setBounds (bonuds);
			contentPanel.validate ();
			boolean isDoubleBuffered =
				RepaintManager.currentManager (contentPanel).isDoubleBufferingEnabled ();
			try
			{
				RepaintManager.currentManager (contentPanel).setDoubleBufferingEnabled (false);
				contentPanel.paint (g);
			}
			finally
			{
				// Always reset the double buffering flag
				RepaintManager.currentManager (contentPanel).setDoubleBufferingEnabled (isDoubleBuffered);
			}
			contentPanel.setBounds (savedBounds);
		}
		@Override
		public void setupPage (PageSetupPreference prefs)
		{
			// The selected date and the bounds are saved so that finishPrinting can restore the
			// screen view.
			savedDate = timeAxis.getSelectedPosition ();			
			savedBounds = getBounds ();
			pageOffset = 0;
			firstPageWidth = 0;
			// With page setup preferences, the axis range is reset to the project slot, keeping
			// the saved date selected. The buffer comes from percentScale only when filterEnabled
			// is set.
			if (prefs != null)
			{
				Slot slot = getSlot ();
				timeAxis.setRangeAndSelection (slot.getStart (), savedDate, slot.getFinish (), false);
				fitToEnd = prefs.sortOrder == 1;
				bufferOffset = 0;
				if (prefs.filterEnabled)
					bufferOffset = prefs.percentScale;
				adjustedOnce = (bufferOffset == 0);
			}
			else
			{
				adjustedOnce = true;
				fitToEnd = false; 
			}
			// If normalizing changed the maximum time, the limit is moved one more unit so that it
			// lies on a unit boundary past the last partial unit.
			pageLimit = timeAxis.normalize (timeAxis.getMaxTime ());
			if (pageLimit != timeAxis.getMaxTime ())
			{
				pageLimit = timeAxis.advanceTime (pageLimit, 1);
			}
		}
		@Override
		public void finishPrinting ()
		{
			// Restores the selection and the bounds saved in setupPage, then rebuilds the columns
			// for the screen.
			if (savedDate != -1)
				timeAxis.setSelectedTime (savedDate);
			timeAxis.refreshColumns ();
			invalidate ();
			setBounds (savedBounds);
			validate ();
			repaint ();
		}
		@Override
		public void writeHtmlPage (HTMLOutputObject htmlFile, Dimension size)
		{
		}
		
	} //class GraphPanel
	//
	//	Graph content area
	//
	class Graph extends WindowPanel
	{
		public Graph ()
		{
			super ();
		}
		/**
		 * Draw the grid
		 */
		private void drawGrid (Graphics g, Rectangle range)
		{
			g.setColor (Color.lightGray);
			// Vertical lines fall on the column boundaries, and horizontal lines on the ticks
			// mapped into the value band.
			if (viewPreference.isVerticalGrid ())
			{	
				for (Iterator i = graphData.columnPositions.iterator (); i.hasNext (); )
				{
					int pixel = ((Integer) i.next ()).intValue ();
					g.drawLine (pixel, 0, pixel, getHeight ());
				}
			}
			if (viewPreference.isHorizontalGrid ())
			{
				for (Iterator i = graphData.ticks.iterator (); i.hasNext (); )
				{
					Tics.Item item = (Tics.Item) i.next ();
					int pixel = graphData.ticks.toPixel (range, item.value);
					g.drawLine (0, pixel, getWidth (), pixel);
				}
			}
		}
		public void drawCurrentDateLine (Graphics g)
		{
			// A 2-pixel line is drawn at the reference date when the axis preference's date mode
			// is not 0. The previous stroke is restored so that later drawing is unaffected.
			if (timeAxis.getPreference ().getDateMode () != 0)
			{
				g.setColor (Color.black);
				int pixel = timeAxis.toPixel (timeAxis.getPreference ().getReferenceDate ());
				Graphics2D g2 = (Graphics2D) g;
				Stroke saveStroke = g2.getStroke ();
				g2.setStroke (new BasicStroke (2.0F));
				g2.drawLine (pixel, 0, pixel, getHeight ());
				g2.setStroke (saveStroke);
			}
		}
		/**
		 * Paint the graph content
		 */
		@Override
		public void paint (Graphics g)
		{
			super.paint (g);
			// Remember whether columns are "stale"
			boolean columnsStale = graphData.summaryStale || graphData.columnsStale;
			// A new grapher is made for each paint; update feeds it the column values to set the
			// range, and draw uses it to render each column.
			FieldDataGrapher grapher = new FieldDataGrapher (viewPreference.plots.extIterator (), graphData.valueRange, viewPreference.zoomLevel, viewPreference.getValueFormat ());
			graphData.update (grapher);
			// computing stays true when update stops on data it cannot graph, so nothing is drawn.
			if (graphData.computing)
				return;	// Need to wait until computation is complete
			FontMetrics fm = getFontMetrics (viewPreference.getFont ());
			// The value band leaves one line height free at the top and bottom, the same band the
			// y axis uses.
			Rectangle range = new Rectangle (0, fm.getHeight (), 0, getHeight () - 2 * fm.getHeight ());
			drawGrid (g, range);
			//Draw all the columns within the plot
			FieldData prevData = null;
			// n+1 boundary positions enclose n columns, and column i-1 lies between positions i-1
			// and i. Positions 0, 40 and 80 give two 40-pixel columns. The previous column's data
			// is passed so the grapher can connect to it.
			int pixel = ((Integer) graphData.columnPositions.get (0)).intValue ();
			for (int i = 1; i < graphData.columnPositions.size (); i++)
			{
				int prevPixel = pixel;
				pixel = ((Integer) graphData.columnPositions.get (i)).intValue ();
				range.x = prevPixel;
				range.width = pixel - prevPixel;
				FieldData data = (FieldData) graphData.columnData.get (i-1);
				grapher.draw (g, prevData, data, range);
				prevData = data;
			}
			drawCurrentDateLine(g);
			// The y axis width depends on the new tick labels, so the left panel is laid out again
			// after the columns were recomputed.
			if (columnsStale)
			{
				// Recompute legend range of data values
				legendAxisPanel.invalidate ();
				legendAxisPanel.validate ();
			}
			legendAxisPanel.repaint ();
		}
	} //class Graph
	//
	//	One gather iterator for each plot of the preference
	//
	class GraphSummaryIterators
	{
		/**
		 * One iterator per plot, in plot order. computeColumn looks them up by plot index, so the
		 * order must match viewPreference.plots.
		 */
		public ArrayList iterators = new ArrayList<> (3);
		public GraphSummaryIterators ()
		{
			ExtIterator i = viewPreference.plots.extIterator ();
			i.reset ();
			while (i.hasNext ())
			{
				GraphPlot plot = (GraphPlot) i.next ();
				iterators.add (plot.gatherIterator (sandbox, viewPreference.isShowAllProjects (), contextId));
			}
		}
	} //class GraphSummaryIterators
	//
	//	GraphData - all "stale" data related to computing graph values and ranges
	//
	class GraphData
	{
		public boolean computing;
		public boolean columnsStale = true;
		public boolean summaryStale = true;
		public ArrayList columnPositions;
		public ArrayList columnData;
		private UnitGroup unitGroup = null;
		public Tics ticks;
		public GraphRange valueRange;
		//
		// METHODS
		//
		/**
		 * Constructor
		 */
		public GraphData ()
		{
			// Starting as computing keeps the y axis and canvas from drawing before the first
			// successful update.
			computing = true;	// won't draw till computed for the 1st 
			valueRange = new GraphRange (0.0, 0.0);
		}
		/**
		 * Compute column data if columnsStale or summary data if "summaryStale"
		 */
		public void update (FieldDataGrapher grapher)
		{		
			if (! columnsStale && ! summaryStale)
				return;
			computing = true;	
			// The project hash is refreshed before the plot iterators are built from it.
			ProjectHash.refresh (sandbox);
			// Create set of iterators including each graph plot iterator.
			GraphSummaryIterators summaryIterators = new GraphSummaryIterators ();
			FieldMultiData prevMulti = null;
			try
			{
				if (columnsStale)
				{
					// Unscaled graphs fit the value range to the visible columns only, so the
					// range restarts here. Scaled graphs get their range from the whole timeline
					// in the summary step below.
					if (!viewPreference.isScaled ())
						valueRange.setRange (0.0, 0.0);
					columnPositions = new ArrayList (30);
					columnData = new ArrayList (30);
					unitGroup = null;
					int position = 0;
					// Put pointer to date of the 1st column...
					PlainDate tmpDate = new PlainDate (sandbox.getCalendar (), timeAxis.getSelectedPosition ());
					// In cumulative mode the first column starts at time 0, so it gathers
					// everything before its end date; otherwise each column covers one time unit.
					Slot clock = new Slot (0L, 0L);
					// Cumulative mode accumulates from time 0
					if (!viewPreference.isCumulative ())
						clock.setStart (tmpDate.getMillis ());
					// Create each data column
					int chartWidth = graph.getWidth ();
					int timeColumn = 0;
					// Columns are added until a boundary reaches the chart width. With 30 pixels
					// per day and a width of 100, the boundaries are 0, 30, 60, 90 and 120, giving
					// four columns. A zero width gives no columns and one boundary.
					while (position < chartWidth)
					{
						timeAxis.advanceDate (tmpDate, 1);
						clock.setEnd (tmpDate.getMillis ());
						// Find x position of next date
						int nextPosition = timeAxis.toPixel (clock.getFinish ());
						columnPositions.add (new Integer (position));
						// Compute data values
						FieldMultiData multiData = computeColumn (timeColumn, clock, summaryIterators, prevMulti, grapher);
						columnData.add (multiData);
						if (!viewPreference.isScaled ())
							grapher.addValues (multiData);
						// Update variables for next iteration
						clock.setStart (clock.getFinish ());
						prevMulti = multiData;
						position = nextPosition;
						timeColumn++;
					}
					columnPositions.add (new Integer (position));
					columnsStale = false;
				}
				// A scaled graph takes its value range from every unit between the axis minimum
				// and maximum, so the scale stays the same while scrolling. The do-while computes
				// at least one column.
				if (summaryStale)
				{
					// Summary means we compute the entire range 
					if (viewPreference.isScaled ())
					{
						valueRange.setRange (0.0, 0.0);
						unitGroup = null;
						prevMulti = null;
						PlainDate tmpDate = new PlainDate (sandbox.getCalendar (), timeAxis.getMinTime ());
						Slot clock = new Slot (0L, 0L);
						if (!viewPreference.isCumulative ())
							clock.setStart (tmpDate.getMillis ());
						// Accumulate data columns
						int timeColumn = 0;
						do
						{
							timeAxis.advanceDate (tmpDate, 1);
							clock.setEnd (tmpDate.getMillis ());
							FieldMultiData multiData = computeColumn (timeColumn, clock, summaryIterators, prevMulti, grapher);
							grapher.addValues (multiData);
							clock.setStart (clock.getFinish ());
							prevMulti = multiData;
							timeColumn++;
						} while (clock.getStart () <= timeAxis.getMaxTime ());
					}
					summaryStale = false;
				}
				// Find a nice looking range for labels and values
				valueRange.makeNice ();
				// Compute tics for value range
				computeTics (valueRange);
				// Reached only without an exception; a failure leaves computing true and the stale
				// flags as they were at that point.
				computing = false;
			}
			catch (Exception ex)
			{
				// Data that cannot be graphed (such as mixed units) leaves the graph uncomputed
			}
		}
		/**
		 * Retrieve all data for one time column
		 */
		private FieldMultiData computeColumn (int columnIndex, Slot timeSlot, GraphSummaryIterators iterators, FieldMultiData prevMulti,
				FieldDataGrapher grapher)
				throws FieldGetDataException
		{
			FieldMultiData thisMulti = null;
			int plotIndex = 0;
			ExtIterator p = viewPreference.plots.extIterator ();
			p.reset ();
			while (p.hasNext ())
			{
				// Get FieldData from the plot
				GraphPlot plot = (GraphPlot) p.next ();
				ExtIterator iterator = (ExtIterator) iterators.iterators.get (plotIndex);
				// Each plot's field is evaluated over the time slot through that plot's gather
				// iterator.
				FieldData data = plot.getField ().getData (sandbox, null, timeSlot, iterator, null);
				if (data instanceof FieldUnitData)
				{
					FieldUnitData unitData = (FieldUnitData) data;
					// The first positive unit value fixes the unit group and switches the value
					// format to that unit. A later positive value in a different group throws,
					// which aborts update.
					if (unitData.doubleValue () > 0.0)
					{
						// Only values > 0 count pertinent to whether we have incompatible units
						UnitGroup dataGroup = unitData.getUnitGroup ();
						if (unitGroup == null)
						{
							unitGroup = dataGroup;
							// Unit changed, create new format
							FieldFormat format = viewPreference.getValueFormat ();
							if (format instanceof FieldUnitData.UnitFormat)
							{
								viewPreference.setFormat (((FieldUnitData.UnitFormat) format).withUnit (unitData.getUnitGroup (), unitData.getUnit ()));
								grapher.setFormat (viewPreference.getFormat ());
							}
							else
							{
								Verify.checkWithMessage (false, "Unit data without unit format");
							}
						}
						else if (!unitGroup.equals (dataGroup))
						{
							throw new FieldGetDataException ();
						}
					}
				}
				// In cumulative mode each value is added to the same plot's value in the previous
				// column.
				if (viewPreference.isCumulative () && prevMulti != null)
					data = data.sum (sandbox, prevMulti.getData (plotIndex));
				//Create the MultiData array of field data objects
				if (plotIndex == 0)
					thisMulti = new FieldMultiData (sandbox, data);
				else
					thisMulti.addData (data);
				plotIndex++;
			}
			return thisMulti;
		}
		/**
		 * Compute a set of tics for the value range
		 */
		private void computeTics (GraphRange range)
		{
			FieldFormat format = viewPreference.getValueFormat ();
			// Ticks are built from the finished range, using the same value format as the grapher.
			ticks = new Tics (range, 5, format);
		}
	} //class GraphData
	//
	// PLOTS
	//
	public static class GraphPlot extends DefaultFieldDrawer implements Externalizable, FieldDrawer
	{
		public static final long serialVersionUID = -8857017075348281752L;
		public LocalizableString seriesName;
		private FilterSet filters;
		//
		// METHODS
		//
		public GraphPlot ()
		{
			// A new plot has no field and draws a solid blue bar.
			super (null, new BarDrawer.Solid (Color.BLUE, null));
			filters = new FilterSet ();
		}
		/**
		 * Copy constructor
		 */
		public GraphPlot (GraphPlot other)
		{
			super (other);
			seriesName = new LocalizableString (other.seriesName);
			// The filter set is cloned, so the copy can be edited without changing the original.
			filters = (FilterSet) other.filters.clone ();
		}
		/**
		 * Clone
		 */
		@Override
		public Object clone ()
		{
			return new GraphPlot (this);
		}
		/**
		 * Externalize
		 */
		@Override
		public void writeExternal (ObjectOutput out)
			throws IOException
		{
			// Version 2 layout: the superclass data, then the series name, then the filter set;
			// readExternal handles versions 0 and 1 as well.
			out.writeInt (2);
			super.writeExternal (out);
			out.writeObject (seriesName);
			out.writeObject (filters);
		}
		/**
		 * Reads a filter field of an old file
		 */
		private Field readField (ObjectInput in, int version)
			throws IOException, ClassNotFoundException
		{
			// A true flag precedes a serialized field; otherwise the field is read with
			// DummyField.read.
			boolean hasField = in.readBoolean ();
			if (hasField)
				return (Field) in.readObject ();
			return DummyField.read (in);
		}
		/**
		 * Internalize
		 */
		@Override
		public void readExternal (ObjectInput in)
			throws IOException, ClassNotFoundException
		{
			int version = in.readInt ();
			// Version 0 stored the field, a name (a plain String or a LocalizableString) and the
			// colour drawer directly; later versions store the superclass data followed by the
			// name.
			if (version == 0)
			{
				setField (DummyField.read (in));
				Object name = in.readObject ();
				if (name instanceof String)
					setSeriesName ((String) name);
				else
					seriesName = (LocalizableString) name;
				setColorDrawer ((ColorDrawer) in.readObject ());
			}
			else
			{
				super.readExternal (in);
				Object name = in.readObject ();
				if (name instanceof String)
					setSeriesName ((String) name);
				else
					seriesName = (LocalizableString) name;
			}
			// Versions before 2 stored four single filter fields. They are added to the set, which
			// is labelled "\tOld" so that resolve converts them once the sandbox is available.
			if (version < 2)
			{
				// Old filters were stored as single fields
				for (int i = 0; i < 4; i++)
				{
					Field filter = readField (in, version);
					if (filter != null)
						filters.add (filter);
				}
				filters.setLabel ("\tOld");
			}
			else
			{
				filters = (FilterSet) in.readObject ();
			}
		}
		@Override
		public String toString ()
		{
			// A non-blank series name takes precedence, then the field name, then the default
			// text.
			if (getSeriesName ().trim ().length () > 0)
				return getSeriesName ();
			if (getField () != null)
				return getField ().getName ();
			return super.toString ();
		}
		public FieldData getFieldData ()
		{
			Field field = getField ();
			return (field != null) ? field.createData () : null;
		}
		public String getSeriesName ()
		{
			// The name is created on first access, so plots read without one never return null
			// here.
			if (seriesName == null)
				seriesName = new LocalizableString ();
			return seriesName.getText ();
		}
		public void setSeriesName (String seriesName)
		{
			if (this.seriesName == null)
				this.seriesName = new LocalizableString ();
			this.seriesName.setText (seriesName);
		}
		public FilterSet getFilters ()
		{
			return filters;
		}
		/**
		 * Rebuilds an old filter, inserting the configurable field and an
		 * operator before each condition that lacks them.
		 */
		private FilterField rebuildFilter (Sandbox sandbox, ReferenceField configurableField, FilterField filterField, int fieldIndex)
		{
			// Rebuilds the filter token list. Operators are copied as new OperatorFields, and
			// whitespace and constants are cloned. Before any other field, unless a reference is
			// still waiting for its partner or the field is a global reference, the configurable
			// field and operator 14 are inserted. A lone reference A becomes configurable, 14, A.
			boolean conditionPairMissing = false;
			LinkedNodeList list = new LinkedNodeList<> ();
			ExtIterator i = filterField.fieldIterator ();
			i.reset ();
			while (i.hasNext ())
			{
				Field nextField = (Field) i.next ();
				if (nextField instanceof OperatorField)
				{
					OperatorField next = (OperatorField) nextField;
					list.add (new OperatorField (sandbox, next.getOperator ()));
					// An operator other than 14 ends a pending reference pair, so the next field
					// gets its own inserted prefix.
					if (next.getOperator ().getCode () != 14)
						conditionPairMissing = false;
					continue;
				}
				if (nextField instanceof WhiteSpaceField)
				{
					list.add (nextField.clone ());
					continue;
				}
				if (nextField instanceof ConstantField)
				{
					list.add (nextField.clone ());
					conditionPairMissing = false;
					continue;
				}
				if (! conditionPairMissing && ! (nextField instanceof Global.GlobalReferenceField))
				{
					list.add (configurableField);
					list.add (new OperatorField (sandbox, FieldDataOperator.forCode (14)));
				}
				list.add (nextField);
				// A reference field leaves the pair open, so a field that directly follows it gets
				// no prefix.
				conditionPairMissing = nextField instanceof ReferenceField;
			}
			// The rebuilt tokens are compiled by a FilterFieldBuilder for the provider of the
			// plot's field index.
			FilterField newFilter = (new FilterFieldBuilder (sandbox,
					FieldSandboxUtilities.findProvider ((FieldSandbox)sandbox, fieldIndex))).buildFilter (
							null, "", -1, 4, list, FieldDataOperator.getDefault ());
			Verify.check (newFilter != null);
			if (newFilter != null)
				return newFilter;
			return null;
		}
		/**
		 * Resolve field and filters
		 */
		@Override
		public boolean resolve (FieldSandbox sandbox)
		{
			// The filters are resolved only after the field resolves; the result reports whether
			// the filters resolved.
			if (! super.resolve (sandbox))
				return false;
			boolean okay = filters.resolve (sandbox);
			// Convert filters loaded from old preferences
			if (filters.getLabel ().equals ("\tOld"))
			{
				Sandbox sNext = (Sandbox) sandbox;
				int fIndex = this.getField ().getFieldIndex ();
				// Field index 5 rebuilds filter 6 using the work field list's reference field;
				// index 12 rebuilds filter 11 using allocation field 71. Each old filter is
				// replaced by its rebuilt form, or dropped if the rebuild gives null.
				if (fIndex == 5)
				{
					FilterField firstSQL = filters.getFilterField (6);
					if (firstSQL != null)
					{
						filters.remove (firstSQL);
						firstSQL = rebuildFilter (sNext, sNext.getWorkFieldList ().referenceField, firstSQL, fIndex);
						if (firstSQL != null)
							filters.add (firstSQL);
					}
				}
				else if (fIndex == 12)
				{
					FilterField firstSQL = filters.getFilterField (11);
					if (firstSQL != null)
					{
						filters.remove (firstSQL);
						
						firstSQL = rebuildFilter (sNext, (ReferenceField) FieldSandboxUtilities.findField (sNext.getAllocationFieldList (),
								71), firstSQL, fIndex);
						if (firstSQL != null)
							filters.add (firstSQL);
					}
				}
				filters.setLabel ("");
					
				// Now delete any filters/fields that are invalid for this field
				ArrayList valid = GatherIteratorProvider.gatherList (sNext, fIndex);
				// Iterating backwards lets remove(i) run without skipping entries. Filters whose
				// provider is not valid for the plot's field are removed.
				for (int i = filters.size () - 1; i >= 0; i--)
				{
					Field filter = (Field) filters.get (i);
					if (! valid.contains (FieldSandboxUtilities.findProvider ((FieldSandbox) sNext, filter.getFieldIndex ())))
						filters.remove (i);
				}
			}
			return okay;
		}
		/**
		 * Check to see if we refer to the field
		 */
		@Override
		public boolean usesField (Field field)
		{
			if (super.usesField (field))
				return true;
			return filters.contains (field);
		}
		/**
		 * Obtains the iterator gathering this plot's data for the given context ID.
		 */
		public ExtIterator gatherIterator (Sandbox sandbox, boolean activeOnly, long contextID)
		{
			// The provider combines the plot's filters with the all-projects flag and the context,
			// then gathers for the plot's field index.
			GatherIteratorProvider provider = new GatherIteratorProvider (sandbox, filters, activeOnly, false, contextID);
			return provider.getIterator ((FieldDataProvider) null, getField ().getFieldIndex ());
		}
	}
	//
	// PLOT LISTS
	//
	public static class GraphPlotSet extends DefaultFieldDrawerList
	{
		public static final long serialVersionUID = -7584948676290912298L;
		//
		// METHODS
		//
		public GraphPlotSet ()
		{
		}
		public GraphPlotSet (GraphPlotSet other)
		{
			super (other);
		}
		@Override
		public Object clone ()
		{
			return new GraphPlotSet (this);
		}
		public FieldData getFirstData ()
		{
			// The first plot's empty field data, or null when there are no plots; the value format
			// falls back to it.
			return isEmpty () ? null : ((GraphPlot) first ()).getFieldData ();
		}
	}
	public static class ViewPreferenceList
		extends ActiveItemPreferenceList
	{
		public static final long serialVersionUID = 1L;
		public static final String graphsTitle = bundle.getString ("Graphs");
		//
		// DATA
		//
		private transient Sandbox sandbox;
		/**
		 * Not serialized; the filtered copy keeps it, and it stays -1 otherwise.
		 */
		public transient long transientId = -1L;
		//
		// METHODS
		//
		public ViewPreferenceList ()
		{
		}
		public ViewPreferenceList (
			Sandbox sandbox)
		{
			super (graphsTitle);
			this.sandbox = sandbox;
		}
		public ViewPreferenceList (
			ViewPreferenceList other,
			Criteria c,
			boolean prune)
		{
			super (other, c, prune);
			sandbox = other.sandbox;
			transientId = other.transientId;
		}
		/**
		 * Clone subset
		 */
		@Override
		public PreferenceList copyFiltered (
			Criteria c,
			boolean prune)
		{
			return new ViewPreferenceList (this, c, prune);
		}
		/**
		 * Set the title
		 */
		@Override
		public void setName8 (String name)
		{
			super.setName8 (name);
		}
		/**
		 * For editor
		 */
		@Override
		public String getEditorTitle (
			UserOptionsMasterDialog d,
			UserOptionsTreeNode n)
		{
			return "dlgOptions.cmpPlanner.modGraphs.ItemList";
		}
		@Override
		public String getEditorHelp (
			UserOptionsMasterDialog d,
			UserOptionsTreeNode n)
		{
			return null;
		}
		/**
		 * Externalize
		 */
		@Override
		public void writeExternal (ObjectOutput out)
			throws IOException
		{
			out.writeInt (0);
			super.writeExternal (out);
		}
		/**
		 * Internalize
		 */
		@Override
		public void readExternal (ObjectInput in)
			throws IOException, ClassNotFoundException
		{
			// The version number is read and ignored; afterwards the name is replaced by the
			// localized title, so a stored name never replaces it.
			in.readInt ();
			super.readExternal (in);
			// Ensure the title gets set correctly.
			setName8 (graphsTitle);
		}
		/**
		 * ENSURE SANDBOX GETS SET
		 */
		@Override
		public boolean isValid (Sandbox sandbox)
		{
			// The sandbox is transient, so it is stored here; createItem, reset and refresh need
			// it after the list is read back.
			this.sandbox = sandbox;
			return super.isValid (sandbox);
		}
		//
		// ActiveItemPreferenceList METHODS
		//
		@Override
		public PreferenceItem createItem ()
		{
			// New items get a unique name and default settings.
			return new ViewPreference (sandbox, createUniqueName ((String) null));
		}
		@Override
		public boolean insertItem (PreferenceItem pref)
		{
			// Inserting an item opens the options dialog at that item, and always returns true.
			UserOptionsMasterDialog dialog = new UserOptionsMasterDialog ();
			dialog.selectNodeByItem (pref);
			dialog.restoreWindowState ();
			return true;
		}
		@Override
		public void reset ()
		{
			// reset sends message 153 and refresh sends message 154; the views rebuild in
			// onMessage.
			sandbox.getMessenger ().sendMessage (this, 153);
		}
		@Override
		public void refresh ()
		{
			sandbox.getMessenger ().sendMessage (this, 154);
		}
	} //class ViewPreferenceList
	//
	// PREFERENCES
	//
	public static class ViewPreference
		extends DefaultWithPageSetupPreferenceItem			implements Externalizable, ManualDateRangeProvider,
		AllProjectsPanel.Pref, FieldDrawerPanel.Pref, BarStylePanel.Pref, FieldUser, ViewPreferences.IndexProvider,
		ItemReferencer
	{
		//
		// DATA
		//
		public static final long serialVersionUID = 1L;
		public transient Sandbox sandbox;
		public TimeAxis.Preference timeAxisPreference;
		/**
		 * Returned by isShowAllProjects and set by setShowAllProjects.
		 */
		public boolean	enabled;
		private boolean	horizontalGrid;
		private boolean	verticalGrid;
		public GraphPlotSet plots;
		private Font font;
		public ExtJSplitPane.SplitterMetrics splitterMetrics;
		private boolean	manualRange;
		private ExpressionDateRange dateRange;
		/**
		 * Returned by isCumulative and set by setCumulative.
		 */
		private boolean	rangeFixed;
		/**
		 * Returned by isScaled and set by setScaled.
		 */
		private boolean	rangeLocked;
		/**
		 * Returned by getStyle and set by setStyle; also passed to FieldDataGrapher.
		 */
		public int zoomLevel;
		private FieldFormat valueFormat;
		//
		// METHODS
		//
		public ViewPreference ()
		{
		}
		public ViewPreference (Sandbox sandbox, String name)
		{
			super (name);
			this.sandbox = sandbox;
			// Defaults: day scale, both grid directions, 11-point bold sans serif, splitter
			// metrics (-1, 0), style 2, and no value format, so getValueFormat derives one from
			// the plots.
			timeAxisPreference = new TimeAxis.Preference (sandbox, TimeScale.DAY); 
			enabled = true;
			horizontalGrid = true;
			verticalGrid = true;
			plots = new GraphPlotSet ();
			font = new Font ("SansSerif", Font.BOLD, 11);
			splitterMetrics = new ExtJSplitPane.SplitterMetrics (-1, 0);
			manualRange = false;
			dateRange = new ExpressionDateRange (sandbox);
			rangeFixed = false;
			rangeLocked = false;
			zoomLevel = 2;
			setFormat ((FieldFormat) null);
		}
		/**
		 * Copy constructor
		 */
		public ViewPreference (ViewPreference other)
		{
			copyFrom (other);
		}
		public Sandbox getSandbox ()
		{
			return sandbox;
		}
		/**
		 * Copy from another preference
		 */
		public void copyFrom (ViewPreference other)
		{
			super.copyFrom (other);
			sandbox = other.sandbox;
			// The time axis preference, plots, splitter metrics and date range are copied, so
			// edits to the copy leave the source alone; the font and the value format are shared.
			timeAxisPreference = (TimeAxis.Preference) other.timeAxisPreference.clone ();
			enabled = other.enabled;
			horizontalGrid = other.horizontalGrid;
			verticalGrid = other.verticalGrid;
			plots = (GraphPlotSet) other.plots.clone ();
			font = other.font;
			splitterMetrics = new ExtJSplitPane.SplitterMetrics (other.splitterMetrics);
			manualRange = other.manualRange;
			dateRange = (ExpressionDateRange) other.dateRange.clone ();
			rangeFixed = other.rangeFixed;
			rangeLocked = other.rangeLocked;
			zoomLevel = other.zoomLevel;
			valueFormat = other.valueFormat;
		}
		@Override
		public UserOptionsDialogPlugin getDialogPlugin ()
		{
			return new ViewPreferencePlugin (this);
		}
		@Override
		public Object clone ()
		{
			// Undo recording is suspended while copying, so the copy is not recorded as an edit.
			ExtUndoManager.suspendRecording ();
			ViewPreference pref = new ViewPreference (this);
			ExtUndoManager.resumeRecording ();
			return pref;
		}
		@Override
		public int getIndex ()
		{
			return 6;
		}
		@Override
		public int getItemType() { return getIndex(); }
		@Override
		public long getTabId ()
		{
			return 4L;
		}
		// Time Axis Panel
		public TimeAxis.Preference getTimeAxisPreference ()
		{
			return timeAxisPreference;
		}
		// Field Drawer List
		public GraphPlotSet getPlots ()
		{
			return plots;
		}
		@Override
		public FieldDrawerList getDrawers ()
		{
			return plots;
		}
		// Options panels
		public Font getFont ()
		{
			return font;
		}
		public void setFont (Font font)
		{
			this.font = font;
		}
		@Override
		public boolean isShowAllProjects ()
		{
			return enabled;
		}
		@Override
		public void setShowAllProjects (boolean enabled)
		{
			this.enabled = enabled;
		}
		// Date range panel
		@Override
		public ExpressionDateRange getDateRange ()
		{
			return dateRange;
		}
		@Override
		public boolean isUseManualDateRange ()
		{
			return manualRange;
		}
		@Override
		public void setUseManualDateRange (boolean manualRange)
		{
			this.manualRange = manualRange;
		}
		// from option panel
		public boolean isHorizontalGrid ()
		{
			return horizontalGrid;
		}
		public void setHorizontalGrid (boolean horizontalGrid)
		{
			this.horizontalGrid = horizontalGrid;
		}
		public boolean isVerticalGrid ()
		{
			return verticalGrid;
		}
		public void setVerticalGrid (boolean verticalGrid)
		{
			this.verticalGrid = verticalGrid;
		}
		@Override
		public boolean isCumulative ()
		{
			return rangeFixed;
		}
		@Override
		public void setCumulative (boolean rangeFixed)
		{
			this.rangeFixed = rangeFixed;
		}
		@Override
		public boolean isScaled ()
		{
			return rangeLocked;
		}
		@Override
		public void setScaled (boolean rangeLocked)
		{
			this.rangeLocked = rangeLocked;
		}
		@Override
		public int getStyle ()
		{
			return zoomLevel;
		}
		@Override
		public void setStyle (int zoomLevel)
		{
			this.zoomLevel = zoomLevel;
		}
		@Override
		public FieldFormat getFormat ()
		{
			return valueFormat;
		}
		/**
		 * Uses the assigned format, else the format of the first plot's data, else a default format.
		 */
		public FieldFormat getValueFormat ()
		{
			// An assigned format wins, then the first plot's data format, then a double format.
			// computeColumn assigns a unit format once unit data appears, and later calls then
			// return that format.
			if (valueFormat != null)
				return valueFormat;
			FieldData data = plots.getFirstData ();
			if (data != null)
				return data.getFormat ();
			return new FieldDoubleData.doubleFormat ();
		}
		@Override
		public void setFormat (FieldFormat format)
		{
			this.valueFormat = format;
		}

		//
		// PERSISTENCE
		//
		@Override
		public void writeExternal (ObjectOutput out)
			throws IOException
		{
			// Written as version 0. Fields are written in a fixed order that readExternal reads
			// back in the same order.
			out.writeInt (0);
			super.writeExternal (out);
			out.writeObject (timeAxisPreference);
			out.writeBoolean (enabled);
			out.writeBoolean (horizontalGrid);
			out.writeBoolean (verticalGrid);
			out.writeObject (plots);
			out.writeObject (font);
			out.writeObject (splitterMetrics);
			out.writeBoolean (manualRange);
			out.writeObject (dateRange);
			out.writeBoolean (rangeFixed);
			out.writeBoolean (rangeLocked);
			out.writeInt (zoomLevel);
			out.writeObject (valueFormat);
		}
		@Override
		public void readExternal (ObjectInput in)
			throws IOException, ClassNotFoundException
		{
			// The version number is read and ignored.
			in.readInt ();
			super.readExternal (in);
			timeAxisPreference = (TimeAxis.Preference) in.readObject ();
			enabled = in.readBoolean ();
			horizontalGrid = in.readBoolean ();
			verticalGrid = in.readBoolean ();
			plots = (GraphPlotSet) in.readObject ();
			font = Util.checkFont ((Font) in.readObject ());
			splitterMetrics = (ExtJSplitPane.SplitterMetrics) in.readObject ();
			manualRange = in.readBoolean ();
			dateRange = (ExpressionDateRange) in.readObject ();
			rangeFixed = in.readBoolean ();
			rangeLocked = in.readBoolean ();
			zoomLevel = in.readInt ();
			valueFormat = (FieldFormat) in.readObject ();
		}
		@Override
		public boolean isValid (Sandbox sandbox)
		{
			this.sandbox = sandbox;
			boolean okay = true;
			// The checks stop at the first failure, so later references stay unresolved when an
			// earlier one fails.
			okay = okay && timeAxisPreference.resolveReferences (sandbox);
			okay = okay && plots.resolveAll (sandbox);
			okay = okay && dateRange.setSandbox (sandbox);
			if (valueFormat != null)
			{
				// The value format is resolved against the sandbox and attached only when the
				// result is not null.
				valueFormat = valueFormat.resolve (sandbox);
				if (valueFormat != null)
					valueFormat.attach (sandbox);
			}
			return okay;
		}
		@Override
		public boolean acceptsField (Field field)
		{
			// A field is accepted exactly when this preference refers to it.
			return referencesItem (field);
		}
		@Override
		public boolean referencesItem (Object item)
		{
			boolean referenced = super.referencesItem (item) || timeAxisPreference.referencesItem (item);
			if (!referenced && item instanceof Field)
			{
				// Fields are also matched against the date range and every plot.
				referenced = dateRange.usesField ((Field) item) || plots.containsField ((Field) item);
			}
			return referenced;
		}
		@Override
		public void getLocalizableItems (Object owner, long typeId, String itemPath, List<LocalizableItem> result)
		{
			super.getLocalizableItems (owner, typeId, itemPath, result);
			for (int i=0; i<plots.size (); i++)
			{
				GraphPlot plot = (GraphPlot) plots.get (i);
				// One localizable entry for each plot with a non-empty series name; all entries
				// use the path of this preference's name followed by ".SeriesName".
				if (plot.seriesName != null && !plot.seriesName.isEmpty ())
				{
					result.add (new LocalizableItem (owner, typeId,
						itemPath + "." + this.getName () + ".SeriesName", plot.seriesName, false));
				}
			}
		}
	} //class ViewPreference
	//
	// PLOTS PANEL
	//
	public static class GraphPlotGrid extends FieldDrawerGrid
	{
		public ArrayList columns;
		//
		// METHODS
		//
		public GraphPlotGrid (Sandbox sandbox, GraphPlotSet plots)
		{
			super (plots);
			// The same ten field categories that the allocation search offers.
			FieldListProvider[] categories = new FieldListProvider[]
          {	sandbox.getProjectFieldList (),
            sandbox.getTaskFieldList (),
            sandbox.getResourceFieldList (),
            sandbox.getAssignmentFieldList (),
            sandbox.getTimesheetFieldList (),
            sandbox.getCostFieldList (),
            sandbox.getWorkFieldList (),
            sandbox.getAllocationFieldList (),
            sandbox.getSkillFieldList (),
            sandbox.getOrganizationFieldList ()
          };
			columns = new ArrayList<> ();
			columns.add (new CategoryColumn (categories, "fldOther.dlgOptions.tabGraphData.Category"));
			columns.add (new FieldColumn (sandbox, categories, "fldOther.dlgOptions.tabGraphData.Field"));
			columns.add (new NameColumn ("fldOther.dlgOptions.tabGraphData.SeriesName"));
			columns.add (new StyleColumn ("fldOther.dlgOptions.tabGraphData.Style"));
			columns.add (new FilterColumn (sandbox, "fldOther.dlgOptions.tabGraphData.Filters"));
			GridColumnModel colModel = getColumnModel ();
			// Widths follow the column order: category, field, series name, style and filters.
			colModel.setColumnWidth (0, 88);
			colModel.setColumnWidth (1, 88);
			colModel.setColumnWidth (2, 88);
			colModel.setColumnWidth (3, 60);
			colModel.setColumnWidth (4, 360);
		}
		@Override
		public RowObjectGrid.ColumnObject getColumnObject (int column)
		{
			// Indexes beyond the column list give null.
			return column < columns.size () ? (RowObjectGrid.ColumnObject) columns.get (column) : null;
		}
		@Override
		public int getNumColumns ()
		{
			return columns.size ();
		}
		@Override
		public Object createRowObject ()
		{
			return new GraphPlot ();
		}
		//
		// INNER CLASSES
		//
		// Name Column
		public static class NameColumn
			extends RowObjectGrid.ColumnObject
		{
			//
			// METHODS
			//
			public NameColumn (String id)
			{
				super (bundle, "SeriesCol", id);
			}
			@Override
			public boolean setValue (Object row, Object value)
			{
				((GraphPlot) row).setSeriesName (value.toString ());
				return true;
			}
			@Override
			public Object getValue (Object row)
			{
				// A null row shows an empty name.
				return row != null ? ((GraphPlot) row).getSeriesName () : "";
			}
		}
		// Filter column
		public static class FilterColumn
			extends RowObjectGrid.ColumnObject
		{
			public Sandbox sandbox;
			private GridCellWithButtonRenderer renderer;
			//
			// METHODS
			//
			public FilterColumn (Sandbox sandbox, String id)
			{
				super (bundle, "Filters", id);
				this.sandbox = sandbox;
			}
			@Override
			public boolean setValue (Object row, Object value)
			{
				// Filters cannot be typed into the cell; they change only through the filter
				// dialog.
				return false;
			}
			@Override
			public Object getValue (Object row)
			{
				return row != null ? ((GraphPlot) row).getFilters ().toString () : "";
			}
			@Override
			public GridCellRenderer createCellRenderer (RowObjectGrid grid, int row, int column, Object rowObject)
			{
				// One renderer is created on first use and shared by all rows.
				if (renderer == null)
					renderer = new GridCellWithButtonRenderer (new GridCellTextRenderer ());
				return renderer;
			}
			@Override
			public GridCellEditor createCellEditor (RowObjectGrid grid, int row, int column, Object rowObject)
			{
				class MultiFilterEditor
					extends GridCellWithButtonEditor
					implements ActionListener
				{
					public GraphPlot plot;
					//
					// METHODS
					//
					public MultiFilterEditor (GraphPlot plot)
					{
						super (new GridCellTextEditor ());
						this.plot = plot;
						((GridCellTextEditor) getEditor ()).getTextField ().setEditable (false);
						getButton ().addActionListener (this);
					}
					@Override
					public void actionPerformed (ActionEvent e)
					{
						GraphFiltersDialog dialog = new GraphFiltersDialog (FilterColumn.this.sandbox, plot.getFilters (), plot.getField ());
						dialog.show ();
						// Changes are committed only when the dialog reports new data, and the
						// editor is closed in either case.
						if (dialog.getFieldData ())
							commitEdit ();
						closeEditor ();
					}
				}
				
				return new MultiFilterEditor ((GraphPlot) rowObject);
			}
		}
	}
	/**
	 * This panel edits the plots of a graph preference in a grid.
	 */
	public static class GraphPlotEditPanel extends FieldDrawerPanel
	{
		//
		// METHODS
		//
		public GraphPlotEditPanel (Sandbox sandbox, ViewPreference preference)
		{
			// The grid edits the plot set of the preference it is given.
			super (preference, new GraphPlotGrid (sandbox, preference.getPlots ()));
		}
		@Override
		public FieldDrawer createDrawer ()
		{
			return new GraphPlot ();
		}
	} //class GraphPlotEditPanel
	//
	//	OPTIONS PANEL
	//
	public static class OptionsPanel 
			extends JPanel
	{
		// DATA
		//
		public ViewPreference preference;
		//	Panels
		private AllProjectsPanel projectsPanel;
		private BarStylePanel barStylePanel;
		private FontPanel fontPanel;
		private ManualDateRangePanel dateRangePanel;
		//	Controls
		private ExtJCheckBox horizontalGridBox = new ExtJCheckBox (bundle, "HorzGridCheckBox");
		private ExtJCheckBox verticalGridBox = new ExtJCheckBox (bundle, "VertGridCheckBox");
		//
		// METHODS
		//
		public OptionsPanel (ViewPreference preference)
		{
			setLayout (new ExtGridBagLayout ());
			this.preference = preference;
			
			//	Create child panels
			projectsPanel = new AllProjectsPanel (preference);
			barStylePanel = new BarStylePanel (preference);
			fontPanel = new FontPanel (preference.getFont ());

			dateRangePanel = new ManualDateRangePanel (preference.getSandbox (), preference);

			ExtJTitledPanel p = new ExtJTitledPanel ();
			p.setTitleFromBundle (bundle, "LinesBox");
			p.setLayout (new GridLayout (2, 1));
			p.add (horizontalGridBox);
			p.add (verticalGridBox);
			//	Set the values of the components
			horizontalGridBox.setSelected (preference.isHorizontalGrid ());
			verticalGridBox.setSelected (preference.isVerticalGrid ());
			//	Add the panels
			add (projectsPanel,		new GridBagConstraints (0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
						new Insets (6, 6, 6, 6), 0, 0));
			add (p,				new GridBagConstraints (1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
						new Insets (6, 6, 6, 6), 0, 0));
			add (barStylePanel,		new GridBagConstraints (2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
						new Insets (6, 6, 6, 6), 0, 0));
			add (fontPanel,			new GridBagConstraints (0, 1, 3, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
						new Insets (0, 6, 6, 6), 0, 0));
			add (dateRangePanel,	new GridBagConstraints (0, 2, 3, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
						new Insets (0, 6, 6, 6), 0, 0));
		}
		/**
		 * Writes every control back into the preference passed in, which is the plugin's working
		 * copy.
		 */
		public void applySettings ()
		{
			projectsPanel.savePreference ();
			barStylePanel.save ();
			preference.setFont (fontPanel.getCurrentFont ());
			dateRangePanel.applyValues ();
			preference.setHorizontalGrid (horizontalGridBox.isSelected ());
			preference.setVerticalGrid (verticalGridBox.isSelected ());
		}
	} //class OptionsPanel
	//
	//  OPTIONS DIALOG PLUGIN
	//
	public static class ViewPreferencePlugin extends ExtJTabbedPane implements UserOptionsDialogPlugin
	{
		//
		// DATA
		//
		private ViewPreference original;
		private ViewPreference working;
		private TimeAxisEditPanel timeAxisPanel;
		private GraphPlotEditPanel graphPlotPanel;
		private OptionsPanel optionsPanel;
		private PageSetupChooserPanel pageSetupPanel;
		private UserOptionsMasterDialog dialog = null;
		//
		// METHODS
		//
		/**
		 * Constructor
		 */
		public ViewPreferencePlugin (ViewPreference original)
		{
			this.dialog = null;
			this.original = original;
			// Edits go into a clone, so the original preference is unchanged until reset copies
			// the clone back.
			this.working = (ViewPreference) original.clone ();
			Sandbox sandbox = working.sandbox;
			// Create panels
			graphPlotPanel = new GraphPlotEditPanel (sandbox, working);
			timeAxisPanel = new TimeAxisEditPanel (sandbox, working.timeAxisPreference);
			optionsPanel = new OptionsPanel (working);
			pageSetupPanel = new PageSetupChooserPanel (null, working.getPageSetupPreference ());
			// Add panels as bundle tabs
			addBundleTab (bundle, "GraphDataTab", graphPlotPanel);
			addBundleTab (bundle, "TimeAxisTab", timeAxisPanel);
			addBundleTab (bundle, "OptionsTab", optionsPanel);
			addBundleTab (bundle, "Page_Setup", pageSetupPanel);
			// Listen for tab changes
			addChangeListener (new ChangeListener ()
			{
				@Override
				public void stateChanged (ChangeEvent evt)
				{
					updateDialogTab ();
				}
			});
		}
		/**
		 * Attaches the options dialog whose help page follows the selected tab.
		 */
		@Override
		public void attachDialog (UserOptionsMasterDialog dialog)
		{
			this.dialog = dialog;
			// Attaching starts on the first tab and points the dialog's help page at it.
			getModel ().setSelectedIndex (0);
			updateDialogTab ();
		}
		@Override
		public boolean isAvailable ()
		{
			return true;
		}
		/**
		 * The panels are applied into the working copy, and the original's localizable name is
		 * kept. The original is marked changed only if the sandbox holds it and its serialized
		 * form differs. The working copy is then copied into the same original object, so views
		 * that hold it see the changes when message 153 arrives.
		 */
		@Override
		public void reset ()
		{
			timeAxisPanel.apply ();
			graphPlotPanel.apply ();
			optionsPanel.applySettings ();
			working.setPageSetup (pageSetupPanel.getSelectedPreference ());
			working.setLocalizableString (original.getLocalizableString ());
			if (working.getSandbox ().contains ((Object) original)
				&& ! SerializableMatcher.isSerializedEqual (original, working))
				working.getSandbox ().markChanged (original);
			original.copyFrom (working);
			original.sandbox.getMessenger ().sendMessage (this, 153);
		}
		@Override
		public Component asComponent ()
		{
			return this;
		}
		@Override
		public String getHelpKey (UserOptionsTreeNode node)
		{
			return currentTabKey ();
		}
		@Override
		public void onOptionChanged (UserOptionItem item)
		{
			updateDialogTab ();
		}
		//
		// INTERNAL METHODS
		//
		public void updateDialogTab ()
		{
			// May be null if not added to options dialog
			if (dialog != null)
			{
				dialog.setHelpPage (currentTabKey ());
			}
		}
		/**
		 * Compute help page based on current tab
		 */
		public String currentTabKey ()
		{
			// The Page Setup tab has no help key and returns null.
			if (getSelectedComponent () == graphPlotPanel)
				return "dlgOptions.cmpPlanner.modGraphs.tabGraphData";
			else if (getSelectedComponent () == timeAxisPanel)
				return "dlgOptions.cmpPlanner.modGraphs.tabTimeAxis";
			else if (getSelectedComponent () == optionsPanel)
				return "dlgOptions.cmpPlanner.modGraphs.tabOptions";
			return null;
		}
	} //class ViewPreferencePlugin
}
