package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.DateScrollEvent;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExpressionDateRange;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.GappedWorkSlotList;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.WorkSlotList;
import com.selsaza.psnext.framework.ZoomInAction;
import com.selsaza.psnext.framework.ZoomOutAction;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.InvertGraphic;
import com.selsaza.psnext.spreadsheet.ScrollBarLayout;
import com.selsaza.psnext.spreadsheet.ScrollEvent;
import com.selsaza.psnext.spreadsheet.ScrollListener;
import com.selsaza.psnext.spreadsheet.ScrollNotifier;
import com.selsaza.psnext.util.AttributeSlot;
import com.selsaza.psnext.util.BarDrawer;
import com.selsaza.psnext.util.ColorDrawer;
import com.selsaza.psnext.util.DateRangeProvider;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HTMLOutputObject;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.print.PrinterGraphics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JToolTip;
import javax.swing.RepaintManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * The Gantt class is a UI panel containing the task Gantt view
 */
public class Gantt extends JPanel implements ScrollListener, MouseWheelListener {
	/**
	 * Shared by every instance; supplies the cursor names and the captions of the date tips and
	 * drag labels, looked up by key.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle
			.forBaseName("projectplanner.Gantt");
	/**
	 * Dash and gap lengths in pixels for the stroke that drawLinks uses to draw the hovered link.
	 */
	public static final float[] dashPattern = { 4.0F, 3.0F };

	/**
	 * Current Sandbox for this view
	 */
	public Sandbox sandbox;
	/**
	 * Delegator the zoom and delete actions are registered with
	 */
	private ExtActionDelegator actionDelegator;
	/**
	 * UI Prefs
	 */
	public TaskGanttView.ViewPreference viewPreference;
	/**
	 * UI Styles
	 */
	public GanttBarStyleSet barStyles;
	/**
	 * Replaced together with barStyles by applyPreference; lookupRowSet picks one style from each
	 * set by style index.
	 */
	public GanttSymbolStyleSet symbolStyles;
	public GanttLabelStyleSet labelStyles;

	/**
	 * Various components of Gantt GUI
	 */
	private ViewPane viewPane; // graphical viewing portion : time axis + bars

	public TimeAxis timeAxis; // date time axis
	public BarPane barPane; // bar drawing portion
	public Grid grid; // parent grid
	/**
	 * Its slot gives the start and end that the constructor, setTimeAxisAutoFit, onCommand and
	 * printing reset the time axis range to.
	 */
	public DateRangeProvider dateRangeProvider; // date range providing entity

	/**
	 * Cast from the grid's model in the constructor, so the grid must use a FieldGridDataModel or
	 * construction fails with a ClassCastException.
	 */
	public FieldGridDataModel dataModel; // data model for Grid
	/**
	 * Fills the GanttBarData of a row in loadRowSet, DragCompleteHandler and LinkMetrics, always
	 * after the data's iterator and enabled slots are set.
	 */
	public GanttBarDataProvider barDataProvider; // data provider for Gantt
													// Bars, milestones, etc.

	public ScrollNotifier dateScrollNotifier; // gantt date scroll notifier
	/**
	 * VerticalScroll fires it with 2 on every vertical scrollbar change; scrolled() treats an
	 * xOffset of 2 as a row scroll.
	 */
	public ScrollNotifier rowScrollNotifier; // gantt row scroll notifier
	/**
	 * Its values are scroll values from timeAxis.dateToScrollValue, not pixels; HorizontalScroll
	 * turns them back into dates.
	 */
	public HorizontalScrollBar horizontalScrollBar; // Horizontal scrollbar
	/**
	 * Taken from the grid and added to this panel's layout under "YScroll", so one scrollbar
	 * drives both the grid and the bars.
	 */
	public JScrollBar verticalScrollBar; // Vertical scrollbar
	/**
	 * Returned by GanttActionListener.getContainer as the container the zoom commands serve.
	 */
	public Container parentContainer;

	/**
	 * Action listeners
	 */
	private ExtActionListener zoomInListener;
	/**
	 * Created in addNotify and kept so that removeNotify can unregister exactly the instances it
	 * registered.
	 */
	private ExtActionListener zoomOutListener;
	private ExtActionListener deleteListener;

	/**
	 * Source of every row height the bar pane walks; row -1 gives the header height that the time
	 * axis is sized to.
	 */
	public GridRowModel rowModel;

	/**
	 * Cursors
	 */
	public Cursor percentCursor;
	/**
	 * These stay null when cursor creation in the constructor throws; setCursor(null) then falls
	 * back to the parent's cursor.
	 */
	public Cursor extendCursor;
	public Cursor delayCursor;
	public Cursor linkCursor;
	public Cursor cutCursor;

	/**
	 * Handling background color theming
	 */
	private Color background;

	/**
	 * Handling default time axis behavior
	 */
	public boolean timeAxisAutoFit = true;

	/**
	 * Initialization flag
	 */
	private boolean initialized;

	/**
	 * Prevent scroll feedback
	 */
	private boolean syncingScroll = false;

	/**
	 * Constructor.
	 * 
	 * @param sandbox
	 * @param delegator
	 * @param parentContainer
	 * @param grid
	 * @param dateRangeProvider
	 * @param preference
	 * @param barDataProvider
	 */
	public Gantt(Sandbox sandbox, ExtActionDelegator delegator,
			Container parentContainer, Grid grid,
			DateRangeProvider dateRangeProvider,
			TaskGanttView.ViewPreference preference,
			GanttBarDataProvider barDataProvider) {
		// The order here matters: the caches and notifiers come first, the time axis must exist
		// before applyPreference sets its preference, and the range must be set before the panes
		// that paint from it are added.
		this.sandbox = sandbox;
		actionDelegator = delegator;
		this.parentContainer = parentContainer;
		this.grid = grid;
		this.dateRangeProvider = dateRangeProvider;
		// Screen and print caches each keep at most 50 row sets, dropping the least recently used
		// one.
		rowSetCache = new RowSetHash(50);
		printRowSetCache = new RowSetHash(50);
		visibleTasks = new HashSet();
		// ScrollBarLayout places the children by the names "Pane", "XScroll" and "YScroll" given
		// in the add calls below.
		setLayout(new ScrollBarLayout());
		dataModel = (FieldGridDataModel) grid.getDataModel();
		rowModel = grid.getRowModel();
		this.barDataProvider = barDataProvider;

		dateScrollNotifier = new ScrollNotifier();
		rowScrollNotifier = new ScrollNotifier();
		timeAxis = new TimeAxis(sandbox, preference.getTimeAxis(), 122);
		// Sets viewPreference and the three style sets, which lookupRowSet and every RowInfo read.
		applyPreference(preference);
		Slot dateRange = dateRangeProvider.getSlot();
		// The view opens scrolled to the range start; the last argument lets the axis adjust its
		// range only when the preference does not ask for a manual date range.
		timeAxis.setSelectedTime(dateRange.getStart());
		timeAxis.setRangeAndSelection(dateRange.getStart(), dateRange.getStart(), dateRange.getEnd(),
				!preference.isUseManualDateRange());
		barPane = new BarPane();
		// viewPane holds the time axis above the bar pane, so both share one width and one
		// horizontal position.
		viewPane = new ViewPane(new BorderLayout());

		viewPane.add(timeAxis, BorderLayout.NORTH);
		viewPane.add(barPane, BorderLayout.CENTER);
		viewPane.setBackground(background);
		add("Pane", viewPane);
		horizontalScrollBar = new HorizontalScrollBar();
		add("XScroll", horizontalScrollBar);
		// HorizontalScroll turns scrollbar movement into a new selected time on the axis.
		horizontalScrollBar.addAdjustmentListener(new HorizontalScroll());
		verticalScrollBar = grid.getVerticalScrollBar();
		add("YScroll", verticalScrollBar);
		// Each vertical scrollbar change is relayed to the row scroll listeners by VerticalScroll.
		verticalScrollBar.addAdjustmentListener(new VerticalScroll());

		// Each cursor is a custom image with its hot spot, named by a localized string; the link
		// cursor's hot spot sits near its top left instead of its centre.
		try {
			percentCursor = getToolkit().createCustomCursor(
					ImageUtil.loadImage("perccomp.gif"), new Point(15, 15),
					resourceBundle.getString("percent"));
			extendCursor = getToolkit().createCustomCursor(
					ImageUtil.loadImage("extend.gif"), new Point(15, 15),
					resourceBundle.getString("extend"));
			delayCursor = getToolkit().createCustomCursor(
					ImageUtil.loadImage("delay.gif"), new Point(15, 15),
					resourceBundle.getString("delay"));
			linkCursor = getToolkit().createCustomCursor(
					ImageUtil.loadImage("link.gif"), new Point(3, 1),
					resourceBundle.getString("link"));
			cutCursor = getToolkit().createCustomCursor(
					ImageUtil.loadImage("cuttask.png"), new Point(15, 15),
					resourceBundle.getString("cuttask"));
		} catch (HeadlessException e) {
			// Disable custom cursors for Headless Mode
		} catch (IndexOutOfBoundsException e) {
			// Disable custom cursors for Headless Mode
		}

		// Set before updateScrollBars so the mouse handlers, which return early while this is
		// false, work from here on.
		initialized = true;
		updateScrollBars();
		// The panel is its own wheel listener; see mouseWheelMoved for how modifiers choose
		// zooming or scrolling.
		this.addMouseWheelListener(this);
	}

	/**
	 * Mouse Wheel
	 * 
	 * @param e
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Ctrl with the wheel zooms: a positive rotation zooms out and any other zooms in, each
		// firing 122 only if the date model changed.
		if (e.isControlDown()) {
			if (e.getWheelRotation() > 0) {
				zoomOut();
			} else {
				zoomIn();
			}
		} else if (e.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
			if (e.isShiftDown()) {
				if (e.getWheelRotation() > 0) {
					// scrollByBlock receives only the sign, 1 or -1; the distance comes from
					// HorizontalScrollBar.getBlockIncrement.
					scrollByBlock(1);
				} else {
					scrollByBlock(-1);
				}
			} else {
				// One block is the page of rows now in view.
				int page = Math.max(grid.getLastRow() - grid.getTopRow(), 1);
				if (e.getWheelRotation() > 0) {
					grid.scrollBy(page, 0);
				} else {
					grid.scrollBy(-page, 0);
				}
			}
		} else if (e.isShiftDown()) {
			// Shift with unit scrolling moves the time axis instead of the rows.
			scrollByUnits(e.getUnitsToScroll());
		} else {
			// The unit count is signed, so it scrolls the rows up or down.
			grid.scrollBy(e.getUnitsToScroll(), 0);
		}
	}

	/*
	 * Horizontal scroll by units
	 */
	public void scrollByUnits(int units) {
		// Example: 3 units with a unit increment of 1 from value 5 give 8, then the result is held
		// between the bar's minimum and maximum.
		int delta = units * horizontalScrollBar.getUnitIncrement();
		int newVal = horizontalScrollBar.getValue() + delta;

		if (newVal > horizontalScrollBar.getMaximum()) {
			newVal = horizontalScrollBar.getMaximum();
		}

		if (newVal < horizontalScrollBar.getMinimum()) {
			newVal = horizontalScrollBar.getMinimum();
		}
		horizontalScrollBar.setValue(newVal);
	}

	/*
	 * Horizontal scroll by blocks
	 */
	public void scrollByBlock(int direction) {
		// getBlockIncrement returns a positive distance for both directions, so the sign is
		// applied here before adding.
		int delta = horizontalScrollBar.getBlockIncrement(direction);
		int newVal = horizontalScrollBar.getValue();
		if (direction < 0) {
			delta *= -1;
		}
		newVal += delta;

		if (newVal > horizontalScrollBar.getMaximum()) {
			newVal = horizontalScrollBar.getMaximum();
		}

		if (newVal < horizontalScrollBar.getMinimum()) {
			newVal = horizontalScrollBar.getMinimum();
		}
		horizontalScrollBar.setValue(newVal);
	}

	/**
	 * Apply UI preferences
	 * 
	 * @param preference
	 */
	public void applyPreference(TaskGanttView.ViewPreference preference) {
		// The row-set caches are not touched here; onCommand is where they are cleared, so cached
		// sets keep the styles they were built with until then.
		viewPreference = preference;
		timeAxis.setPreference(viewPreference.getTimeAxis());
		barStyles = viewPreference.getBarStyles();
		symbolStyles = viewPreference.getSymbolStyles();
		labelStyles = viewPreference.getLabelStyles();
	}

	/**
	 * Is initialized
	 */
	public boolean isInitialized() {
		// mousePressed, mouseReleased and mouseClicked do nothing while this is false.
		return initialized;
	}

	/**
	 * Set initialized
	 * 
	 * @param initialized
	 */
	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	/**
	 * Update Look and Feel
	 */
	@Override
	public void updateUI() {
		// JPanel's constructor calls updateUI before this class's fields are set up; because
		// background has no initializer, the value stored here during construction survives and is
		// what the constructor gives viewPane.
		super.updateUI();
		background = Util.getWindowBackground();
		repaint();
	}

	/**
	 * Return the view pane
	 */
	public ViewPane getViewPane() {
		return viewPane;
	}

	public BarPane getBarPane() {
		return barPane;
	}

	public TimeAxis getTimeAxis() {
		return timeAxis;
	}

	/**
	 * The width the chart adds beside the grid: the time axis from its first to its last time,
	 * in pixels at the current scale.
	 */
	public int getExtraWidth() {
		// Returns 0 while the time axis does not exist yet, as during construction. Example:
		// minimum time at pixel 0 and maximum at pixel 1200 give 1200.
		if (timeAxis == null) {
			return 0;
		}
		return timeAxis.toPixel(timeAxis.getMaxTime()) - timeAxis.toPixel(timeAxis.getMinTime());
	}

	/**
	 * Set the Action delegator for this panel
	 * 
	 * @param delegator
	 */
	public void setActionDelegator(ExtActionDelegator delegator) {
		// Read by the next addNotify and removeNotify, which register and unregister the zoom and
		// delete listeners with it.
		actionDelegator = delegator;
	}

	/**
	 * Add notification
	 */
	@Override
	public void addNotify() {
		// New listeners are created on each attach, and removeNotify removes those same objects,
		// so a panel moved between parents is registered once per attach.
		super.addNotify();
		if (actionDelegator != null) {
			zoomInListener = new ZoomInCommand();
			zoomOutListener = new ZoomOutCommand();
			deleteListener = new DeleteCommand();

			// Zoom in, zoom out and delete are routed to this panel's commands while it is
			// showing.
			actionDelegator.addListener(ExtActionIDs.actionId10, zoomInListener);
			actionDelegator.addListener(ExtActionIDs.actionId11, zoomOutListener);
			actionDelegator.addListener(ExtActionIDs.actionId7, deleteListener);
		}
		// Matches the axis height to the grid header (row -1) so the axis lines up with the grid's
		// column header.
		timeAxis.setPreferredHeight(rowModel.getRowHeight(-1));
	}

	/**
	 * Remove notification.
	 */
	@Override
	public void removeNotify() {
		// super.removeNotify runs first, then the three listeners added in addNotify are removed;
		// a null delegator skips both steps.
		super.removeNotify();
		if (actionDelegator != null) {
			actionDelegator.removeListener(ExtActionIDs.actionId10, zoomInListener);
			actionDelegator.removeListener(ExtActionIDs.actionId11, zoomOutListener);
			actionDelegator.removeListener(ExtActionIDs.actionId7, deleteListener);
		}
	}

	/**
	 * Add a date scroll listener
	 * 
	 * @param listener
	 */
	public void addDateScrollListener(ScrollListener listener) {
		dateScrollNotifier.addScrollListener(listener);
	}

	/**
	 * Remove a date scroll listener
	 * 
	 * @param listener
	 */
	public void removeDateScrollListener(ScrollListener listener) {
		dateScrollNotifier.removeScrollListener(listener);
	}

	/**
	 * Add a row scroll listener
	 * 
	 * @param listener
	 */
	public void addRowScrollListener(ScrollListener listener) {
		rowScrollNotifier.addScrollListener(listener);
	}

	/**
	 * Notify date scroll
	 */
	public void notifyDateScroll() {
		// Publishes the current selected date with its scroll value, passing 1, the value
		// scrolled() tests in xOffset for date scrolls.
		long newDate = timeAxis.getSelectedPosition();
		int newValue = timeAxis.dateToScrollValue(newDate);
		dateScrollNotifier.fireScroll(new DateScrollEvent(this, 1, newValue, newDate));
	}

	/**
	 * Update horizontal scrollbar
	 */
	public void updateHorizontalScrollBar() {
		// Value is the selected date's scroll value with extent 1 and minimum 0; the maximum is
		// the scroll value of the axis end, at least 1 so the range is never empty.
		horizontalScrollBar.setValues(timeAxis.dateToScrollValue(timeAxis.getSelectedPosition()), 1, 0,
				Math.max(timeAxis.dateToScrollValue(timeAxis.getMaxTime()), 1));
	}

	/**
	 * Update vertical scrollbar
	 */
	public void updateVerticalScrollBar() {
		// The maximum is the last row index, at least 1; the value follows the grid's top row.
		verticalScrollBar.setValues(grid.getTopRow(), 1, 0, Math.max(dataModel
				.getNumRows() - 1, 1));
	}

	/**
	 * Update scrollbars
	 */
	public void updateScrollBars() {
		updateHorizontalScrollBar();
		updateVerticalScrollBar();
	}

	/**
	 * Get the time axis origin.
	 * 
	 * @return the time axis origin.
	 */
	public long getTimeAxisOrigin() {
		// The selected position is the time the view is scrolled to, the one drawDateGridLines and
		// the block increment count from.
		return timeAxis.getSelectedPosition();
	}

	/**
	 * Setter for timeAxisAutoFit
	 * 
	 * @param autoFit
	 */
	public void setTimeAxisAutoFit(boolean autoFit) {
		// Turning auto-fit off snaps the axis back to the provider's range while keeping the
		// scroll position; turning it on changes nothing until the next drawBars widens the range.
		timeAxisAutoFit = autoFit;
		if (!timeAxisAutoFit) {
			Slot dateRange = dateRangeProvider.getSlot();
			timeAxis
					.setRangeAndSelection(dateRange.getStart(), timeAxis.getSelectedPosition(), dateRange.getEnd(),
							!viewPreference.isUseManualDateRange());
			timeAxis.refreshColumns();
		}
	}

	/**
	 * Handle observed events
	 * 
	 * @param source
	 * @param command
	 */
	public void onCommand(Object source, int command) {
		// Every listed notice re-reads the provider's date range into the axis, keeps the scroll
		// position, rebuilds the columns and updates the vertical scrollbar; other notices only
		// clear the caches below.
		switch (command) {
		case 101:
		case 102:
		case 103:
		case 104:
		case 107:
		case 109:
		case 110:
		case 113:
		case 122:
		case 139:
		case 218:
			Slot dateRange = dateRangeProvider.getSlot();
			timeAxis.setRangeAndSelection(dateRange.getStart(), timeAxis.getSelectedPosition(), dateRange.getEnd(),
					!viewPreference.isUseManualDateRange());
			timeAxis.refreshColumns();
			updateVerticalScrollBar();

			// These three notices also resize the axis to the header row height and lay the view
			// pane out again before it repaints.
			if (command == 109 || command == 122 || command == 139) {
				timeAxis.setPreferredHeight(rowModel.getRowHeight(-1));
				viewPane.invalidate();
				viewPane.validate();
			}

			viewPane.repaint();
			break;
		default:
			break;
		}
		// Both row-set caches are emptied for every notice, listed or not, so styles are resolved
		// afresh at the next paint.
		rowSetCache.clear();
		printRowSetCache.clear();
	}

	/**
	 * Notification on scroll events
	 * 
	 * @param event
	 */
	@Override
	public void scrolled(ScrollEvent event) {
		// An xOffset of 2 is a row scroll: the bars repaint and the scrollbar follows the grid's
		// top row. An xOffset of 1 with a DateScrollEvent is a date scroll from a linked view.
		if (event.xOffset == 2) {
			barPane.repaint();
			verticalScrollBar.setValues(grid.getTopRow(), 1, 0, dataModel.getNumRows());
		} else if ((event.xOffset == 1) && !syncingScroll
				&& (event instanceof DateScrollEvent)) {
			long newDate = ((DateScrollEvent) event).a;
			// Nothing happens when the date already matches; syncingScroll blocks re-entry into
			// this branch while the setValue below fires its own adjustment event through
			// HorizontalScroll.
			if (newDate != timeAxis.getSelectedPosition()) {
				syncingScroll = true;
				timeAxis.setSelectedTime(newDate);
				horizontalScrollBar.setValue(timeAxis.dateToScrollValue(timeAxis.getSelectedPosition()));
				syncingScroll = false;
				timeAxis.repaint();
				barPane.repaint();
			}
		}
	}

	/**
	 * Return row set from the print cache.
	 * 
	 * @param nsandbox
	 *            the Sandbox
	 * @param fieldDataProvider
	 *            the field data provider
	 * @param iterator
	 *            the Ext iterator
	 * @return the row set
	 */
	public RowSet getPrintRowSet(Sandbox nsandbox,
			FieldDataProvider fieldDataProvider, ExtIterator iterator) {
		// The sandbox global's bk flag is set only for the lookup and set to false in finally,
		// even when the lookup throws; the separate print cache keeps these sets apart from the
		// screen ones.
		try {
			nsandbox.getGlobal().bk = true;
			return lookupRowSet(nsandbox, fieldDataProvider, iterator,
					printRowSetCache);
		} finally {
			nsandbox.getGlobal().bk = false;
		}
	}

	/**
	 * Return row set.
	 * 
	 * @param nsandbox
	 *            the Sandbox
	 * @param fieldDataProvider
	 *            the Field Data provider
	 * @param iterator
	 *            the Ext Iterator
	 * @return the Row set
	 */
	public RowSet getRowSet(Sandbox nsandbox,
			FieldDataProvider fieldDataProvider, ExtIterator iterator) {
		// Uses the screen cache; see lookupRowSet for how a set is built and kept.
		return lookupRowSet(nsandbox, fieldDataProvider, iterator, rowSetCache);
	}

	/**
	 * Lookup row set.
	 * 
	 * @param nsandbox
	 *            the Sandbox
	 * @param fieldDataProvider
	 *            the field Data Provider
	 * @param iterator
	 *            the Ext iterator
	 * @param cache
	 *            the linked hash map
	 * @return the row set
	 */
	private RowSet lookupRowSet(Sandbox nsandbox,
			FieldDataProvider fieldDataProvider, ExtIterator iterator,
			LinkedHashMap cache) {
		// The cache is keyed only by the provider, so a later call for the same provider returns
		// the cached set whatever iterator it passes; the iterator takes part only in building.
		RowSet rowSet = (RowSet) cache.get(fieldDataProvider);
		if (rowSet == null) {
			// Style index 2 is used for a null provider; a provider with id 1 uses 0 and any other
			// id uses 1. Example: a provider with id 2 reads barStyles.getStyle(1).
			int styleIndex = 2;
			if (fieldDataProvider != null) {
				styleIndex = fieldDataProvider.getFieldDataProviderId() == 1 ? 0
						: 1;
			}
			rowSet = new RowSet();
			GanttOverride override = null;
			// Tasks and projects may carry a GanttOverride whose bar and symbol styles are passed
			// into the matching, and whose label style and font replace the looked-up ones.
			if (fieldDataProvider instanceof Task) {
				override = ((Task) fieldDataProvider).getGanttOverride();
			} else if (fieldDataProvider instanceof Project) {
				override = ((Project) fieldDataProvider).getGanttOverride();
			}
			rowSet.regions = barStyles.getStyle(styleIndex).mergeMatching(nsandbox,
					fieldDataProvider, iterator,
					override != null ? override.barStyle : null);
			rowSet.symbols = symbolStyles.getStyle(styleIndex).getApplicableSets(nsandbox,
					fieldDataProvider, iterator,
					override != null ? override.symbolStyle : null);
			if (override != null && override.labelStyle != null) {
				rowSet.labels = override.labelStyle;
			} else {
				rowSet.labels = labelStyles.getStyle(styleIndex).findMatchingFieldSet(nsandbox,
						fieldDataProvider, iterator);
			}
			if (override != null && override.font != null) {
				rowSet.font = override.font;
			} else {
				// Without an override font, the font comes from the label set chosen above.
				rowSet.font = rowSet.labels.getFont();
			}
			if (fieldDataProvider != null) {
				// A null provider is never cached, so its set is rebuilt on every call; beyond 50
				// entries the least recently used set is dropped.
				cache.put(fieldDataProvider, rowSet);
			}
		}
		return rowSet;
	}

	/**
	 * Compute Row height.
	 * 
	 * @param provider
	 * @param summaryIterator
	 */
	public int computeRowHeight(FieldDataProvider provider,
			ExtIterator summaryIterator) {
		// A fresh RowInfo of height 0 is used only for its content height; padding is added above
		// and below. Example: content 30 and padding 4 give 38.
		RowInfo rowInfo = new RowInfo();
		rowInfo.provider = provider;
		rowInfo.update(getRowSet(sandbox, provider, summaryIterator));
		return rowInfo.contentHeight + 2 * rowInfo.padding;
	}

	/**
	 * Zoom in.
	 */
	public void zoomIn() {
		// Notice 122 is fired only when the date model reports a change; 122 is among the notices
		// onCommand answers with a range reset, header resize and relayout.
		if (timeAxis.getDateModel().zoomIn()) {
			sandbox.getSandboxMessenger().fire(this, 122);
		}
	}

	/**
	 * Zoom out
	 */
	public void zoomOut() {
		// Same as zoomIn, with the date model's zoomOut deciding whether anything changed.
		if (timeAxis.getDateModel().zoomOut()) {
			sandbox.getSandboxMessenger().fire(this, 122);
		}
	}

	/**
	 * Add a task text to the list.
	 * 
	 * @param text
	 *            the text
	 * @param x
	 *            the x offset
	 * @param width
	 *            the width
	 * @param font
	 *            the font
	 * @param texts
	 *            the linked list
	 */
	public static void addTaskText(String text, int x, int width, Font font,
			LinkedList texts) {
		texts.add(new TaskText(text, x, width, font));
	}

	/**
	 * Sort task texts into rows of non-overlapping texts
	 * 
	 * @param texts
	 *            the linked lists of texts
	 * @param result
	 *            the result list
	 * @return the result count
	 */
	public static int layoutTaskTexts(LinkedList texts, LinkedList result) {
		// Sorts the list in place by x, longer text first at equal x, then places each text
		// greedily in the first line with room. Returns the number of lines; result holds one list
		// of texts per line.
		Collections.sort(texts, new TaskTextComparator());
		Iterator iterator = texts.iterator();
		while (iterator.hasNext()) {
			TaskText taskText = (TaskText) iterator.next();
			placeTaskText(taskText, result);
		}
		return result.size();
	}

	/**
	 * Place task text into the first row it fits in, or a new row.
	 * 
	 * @param text
	 *            the text
	 * @param result
	 *            the result
	 */
	private static void placeTaskText(TaskText text, LinkedList result) {
		// First fit: a text joins the first existing line where it overlaps none of the texts.
		// Example: texts at 0..50, 40..70 and 100..120 give lines [0..50, 100..120] and [40..70].
		Iterator iterator2 = result.iterator();
		while (iterator2.hasNext()) {
			LinkedList currentTexts = (LinkedList) iterator2.next();
			Iterator iter2 = currentTexts.iterator();
			boolean couldFitHere = true;
			while (iter2.hasNext()) {
				TaskText current = (TaskText) iter2.next();
				if (text.overlaps(current)) {
					couldFitHere = false;
					break;
				}
			}
			if (couldFitHere) {
				currentTexts.add(text);
				return;
			}
		}
		// No line had room, so the text starts a new line at the end of the result.
		LinkedList currentTexts = new LinkedList();
		result.add(currentTexts);
		currentTexts.add(text);
	}

	/**
	 * Draw the task texts.
	 * 
	 * @param gi
	 *            the graphics
	 * @param texts
	 *            the linked elements
	 */
	public void drawTaskTexts(Graphics gi, Slot slot, int top, int lineHeight,
			int descent, LinkedList texts) {
		Iterator iterator = texts.iterator();
		int textLine = 1;
		while (iterator.hasNext()) {
			LinkedList currentTexts = (LinkedList) iterator.next();
			Iterator iterator2 = currentTexts.iterator();
			while (iterator2.hasNext()) {
				TaskText taskText = (TaskText) iterator2.next();
				if (gi != null) {
					gi.setFont(taskText.font);
					gi.drawString(taskText.text, taskText.x, top + lineHeight
							* textLine - descent);
				}
				if (slot != null) {
					FontMetrics metrics = getFontMetrics(taskText.font);
					// Converts the text's pixel span back to times so the time axis auto-fit can
					// make room for labels that reach past the bar.
					slot.setStart(Math
							.min(timeAxis.toTime(taskText.x), slot.getStart()));
					slot.setEnd(Math.max(timeAxis.toTime(taskText.x
							+ metrics.stringWidth(taskText.text)), slot.getEnd()));
				}

			}
			textLine++;
		}
	}

	/**
	 * Static access to the private delegator; updateDragState casts the result to
	 * DockableComponent to find the current tab.
	 */
	public static ExtActionDelegator getActionDelegator(Gantt gantt) {
		return gantt.actionDelegator;
	}

	/**
	 * Deletes the link under the mouse, the one hitTestLink last stored in hoveredLink, as one
	 * undo step.
	 */
	class DeleteCommand extends GanttActionListener {

		/**
		 * Default Constructor.
		 */
		public DeleteCommand() {
			super();
		}

		/**
		 * Invoked when an action occurs.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Only a hovered link is deleted; with none this does nothing, and applyEnabled keeps
			// the action disabled then.
			if (barPane.hoveredLink != null) {
				sandbox.getUndoManager().beginEdit("Delete_Link", 101);
				// The project is read before the link is detached and its tasks cleared; refresh
				// then runs on that project.
				Project project = barPane.hoveredLink.getProject();
				barPane.hoveredLink.remove();
				barPane.hoveredLink.setTasks((Task) null, (Task) null);
				project.refresh();
				sandbox.getUndoManager().endEdit();
				// Notice 101 follows the closed undo edit, as in every other edit of this pane.
				sandbox.getSandboxMessenger().fire(this, 101);
			}
		}

		/**
		 * Invoked when the action needs to update its enabled/disabled state
		 * 
		 * @param action
		 */
		@Override
		public void applyEnabled(ExtAction action) {
			// Enabled only while a link is hovered and the client is in edit mode.
			action.setEnabled((barPane.hoveredLink != null)
					&& Client.isEditMode());
		}

		/** serves the bar pane's links only, not the view's grid (whose Delete deletes rows) */
		@Override
		public Container getContainer() {
			return Gantt.this;
		}
	}

	/**
	 * Base for the commands of this panel: the panel is the focus component, and the container is
	 * parentContainer unless a subclass overrides it.
	 */
	class GanttActionListener extends ExtActionListenerAdapter {

		/**
		 * Default Constructor.
		 */
		public GanttActionListener() {
		}

		@Override
		public Component getFocusComponent() {
			return Gantt.this;
		}

		@Override
		public Container getContainer() {
			return parentContainer;
		}
	}

	/**
	 * Relays each vertical scrollbar value as a ScrollEvent with 2 to the row scroll listeners,
	 * scrolled() among them when registered.
	 */
	class VerticalScroll implements AdjustmentListener {

		/**
		 * Default constructor.
		 */
		public VerticalScroll() {
		}

		/**
		 * Value changed call back
		 * 
		 * @param event
		 */
		@Override
		public void adjustmentValueChanged(AdjustmentEvent event) {
			// The grid scrolls in response to listeners of this event; nothing here moves rows
			// directly.
			rowScrollNotifier.fireScroll(new ScrollEvent(this, 2, event.getValue()));
		}
	}

	/**
	 * Turns a horizontal scrollbar value into a date and applies it to the time axis.
	 */
	class HorizontalScroll implements AdjustmentListener {

		/**
		 * Default Constructor.
		 */
		public HorizontalScroll() {
		}

		/**
		 * Value changed call back
		 * 
		 * @param event
		 */
		@Override
		public void adjustmentValueChanged(AdjustmentEvent event) {
			long newDate = timeAxis.getSelectedPosition();
			boolean horizontalScrolled = false;
			// Only TRACK changes the date; JScrollBar reports its value changes as TRACK, so other
			// adjustment types leave newDate equal to the current position and nothing happens.
			switch (event.getAdjustmentType()) {
			case AdjustmentEvent.TRACK:
				// The date starts at the axis minimum and is advanced by the scroll value through
				// advanceDate, the reverse of dateToScrollValue.
				PlainDate currentDate = new PlainDate(sandbox.getTimeZone(),
						timeAxis.getMinTime());
				timeAxis.advanceDate(currentDate, event.getValue());
				newDate = currentDate.getMillis();
				// Linked views hear the new date before this axis moves; scrolled() ignores the
				// echo when the date already matches.
				dateScrollNotifier.fireScroll(new DateScrollEvent(this, 1,
						event.getValue(), newDate));
				break;
			default:
				break;
			}
			// Nothing repaints when the computed date equals the current position.
			if (newDate != timeAxis.getSelectedPosition()) {
				timeAxis.setSelectedTime(newDate);
				if (horizontalScrolled) {
					horizontalScrollBar.setValue(timeAxis.dateToScrollValue(timeAxis
							.getSelectedPosition()));
				}
				timeAxis.repaint();
				barPane.repaint();
			}
		}
	}

	/**
	 * Horizontal scrollbar whose block increment is one bar-pane width of time.
	 */
	class HorizontalScrollBar extends JScrollBar {

		/**
		 * Default Constructor.
		 */
		public HorizontalScrollBar() {
			// Starts at value 0, extent 1, range 0 to 1; updateHorizontalScrollBar sets the real
			// range.
			super(JScrollBar.HORIZONTAL, 0, 1, 0, 1);
		}

		/**
		 * Return the block increment
		 * 
		 * @param direction
		 */
		@Override
		public int getBlockIncrement(int direction) {
			// Backward: the time one pane width before the axis origin is floored by applyScale
			// and, if that lands earlier, moved one step forward, so a block back never exceeds a
			// full page. The difference is returned as a positive number.
			if (direction < 0) {
				long date = timeAxis
						.toTime(-barPane.getSize().width);
				PlainDate currentDate = new PlainDate(sandbox.getTimeZone(),
						date);
				timeAxis.applyScale(currentDate);
				if (currentDate.getMillis() < date) {
					timeAxis.advanceDate(currentDate, 1);
					date = currentDate.getMillis();
				}
				return getValue() - timeAxis.dateToScrollValue(date);
			}
			// Forward: the scroll distance from the current value to the time at the pane's right
			// edge.
			return timeAxis.dateToScrollValue(timeAxis.toTime(barPane
					.getSize().width))
					- getValue();
		}
	}

	/**
	 * The bar regions, symbols, labels and font resolved for one provider; built only by
	 * lookupRowSet.
	 */
	public static class RowSet {
		public GanttBarStyle.RegionSet regions;
		public GanttSymbolStyle.FieldSymbolSet symbols;
		public GanttLabelStyle.FieldSet labels;
		public Font font;
	}

	/**
	 * Access-ordered map that drops its eldest entry beyond a maximum size
	 */
	static class RowSetHash extends LinkedHashMap {
		/**
		 * Max size
		 */
		private int maxSize;

		/**
		 * Constructor. Access order set to true
		 * 
		 * @param maxSize
		 */
		public RowSetHash(int maxSize) {
			// Access order makes get() count as use, so removeEldestEntry drops the least recently
			// used set, not the oldest inserted.
			super(10, 0.75f, true);
			this.maxSize = maxSize;
		}

		/**
		 * Remove eldest Entry
		 * 
		 * @param eldest
		 */
		@Override
		public boolean removeEldestEntry(Map.Entry eldest) {
			// LinkedHashMap calls this after each put; returning true once size exceeds maxSize
			// keeps at most maxSize entries.
			return size() > maxSize;
		}
	}

	/**
	 * One label to lay out: its text, left pixel, pixel width and font.
	 */
	private static class TaskText {

		/**
		 * Public member fields for speed
		 */
		public String text; // the text
		public int x; // the x pixel
		public int width; // the width
		public Font font; // the font

		/**
		 * Constructor. Encapsulates task text object
		 * 
		 * @param text
		 * @param x
		 * @param width
		 * @param font
		 */
		public TaskText(String text, int x, int width, Font font) {
			this.text = text;
			this.x = x;
			this.width = width;
			this.font = font;
		}

		/**
		 * True if the line overlaps the given text
		 * 
		 * @param other
		 */
		public boolean overlaps(TaskText other) {
			// Inclusive at both ends, so texts that only touch still count as overlapping.
			// Example: 0..50 and 50..80 overlap; 0..50 and 51..80 do not.
			return (x + width) >= other.x && x <= other.x + other.width;
		}
	}

	/**
	 * Compare the task texts. Sorts by position, then by length
	 */
	protected static class TaskTextComparator implements Comparator {

		/**
		 * Default constructor.
		 */
		public TaskTextComparator() {
		}

		/**
		 * Compare obj1 to obj2
		 * 
		 * @param obj1
		 *            the object 1
		 * @param obj2
		 *            the object 2
		 */
		@Override
		public int compare(Object obj1, Object obj2) {
			// At equal x the longer text sorts first, so it claims the first line. Example: "abc"
			// before "ab" at x 10. Objects that are not TaskText compare as equal.
			if (obj1 instanceof TaskText && obj2 instanceof TaskText) {
				TaskText lhs = (TaskText) obj1;
				TaskText rhs = (TaskText) obj2;
				if (lhs.x == rhs.x) {
					return (lhs.text.length() > rhs.text.length()) ? -1
							: ((lhs.text.length() == rhs.text.length()) ? 0 : 1);
				}
				return (lhs.x < rhs.x) ? -1 : 1;
			}
			return 0;
		}
	}

	/**
	 * The drawing surface for the bars: paint runs drawBars, and the mouse handlers pick
	 * DragHandlers, hit-test links and show the date tip.
	 */
	class BarPane extends JComponent implements MouseListener,
			MouseMotionListener, FocusListener {

		private Window tooltipWindow;

		/**
		 * Set by drawBars: 100 pixels either side of the pane when painting, or from the axis
		 * origin to its maximum when measuring. Symbols are painted only inside this range, and
		 * getWorkSlots fills data over it.
		 */
		public long rangeStart;
		public long rangeEnd;
		/**
		 * Set by hitTestLink, cleared on a press that starts a drag or misses all links, and
		 * cleared by drawLinks when the link is not drawn.
		 */
		public TaskLink hoveredLink;
		/**
		 * dragHandler is the handler of the current gesture; lastDragHandler keeps the one started
		 * on press, so a link drag that returns into the row can resume it.
		 */
		private DragHandler dragHandler;
		private DragHandler lastDragHandler;

		/**
		 * Default Constructor.
		 */
		public BarPane() {
			setName("GanttBarPane");
			dragHandler = null;
			lastDragHandler = null;
			tooltipWindow = null;
			rangeStart = 0;
			rangeEnd = 0;
			hoveredLink = null;
			addFocusListener(this);
			addMouseListener(this);
			addMouseMotionListener(this);
		}

		/**
		 * Draw Date Grid Lines
		 * 
		 * @param gi
		 * @param x
		 * @param y
		 */
		private void drawDateGridLines(Graphics gi, int x, int y) {
			// Draws a light grey line at each axis step from the origin. The loop stops only after
			// the first line past x, so that line is drawn too; a y of 0 or less draws nothing but
			// still steps across.
			if (viewPreference.isShowDateGridLines()) {
				PlainDate date = new PlainDate(sandbox.getTimeZone(),
						timeAxis.getSelectedPosition());
				int currentX;

				while (true) {
					currentX = timeAxis.toPixel(date.getMillis());
					gi.setColor(Color.lightGray);
					if (y > 0) {
						gi.drawLine(currentX, 0, currentX, y);
					}
					if (currentX > x) { // extend to axis end
						break;
					}
					timeAxis.advanceDate(date, 1);
				}
			}
		}

		/**
		 * Update row positions.
		 */
		private void updateRowPositions() {
			// Marks each task row as above (-1), inside (0) or below (1) the grid's visible rows;
			// visibleTasks receives every task the model has a row for, and the view position
			// tells them apart.
			int rows = dataModel.getNumRows();
			visibleTasks.clear();
			// The top row may be -1, so it is raised to 0 before the comparisons.
			int rowIndex = Math.max(grid.getTopRow(), 0);
			int lastRow = grid.getLastRow();
			for (int row = 0; row < rows; row++) {
				FieldDataProvider provider = dataModel.getDataProvider(row, -1,
						false);
				if (provider instanceof Task) {
					Task task = (Task) provider;
					visibleTasks.add(task);
					if (row < rowIndex)
						task.setViewPosition(-1); // above
					else if (row > lastRow)
						task.setViewPosition(1); // below
					else
						task.setViewPosition(0); // in between
				}
			}
		}

		/**
		 * Draw a Jagged Line
		 * 
		 * @param gi
		 * @param data
		 */
		public void drawJaggedLine(Graphics gi, GanttBarData data) {
			// Draws nothing in date mode 0. With the filter on, it joins the collected break
			// points: from the bottom of each point to the top of the next, then down that point's
			// height; the last point is extended to the pane bottom.
			if (timeAxis.getPreference().getDateMode() != 0) {
				Graphics2D gi2 = (Graphics2D) gi;
				Stroke s = gi2.getStroke();
				gi2.setStroke(new BasicStroke(2));
				gi.setColor(Color.black);
				if (timeAxis.getPreference().isFilterEnabled()) {
					Iterator iter = data.getItems().iterator();
					JaggedData jaggedData = null;
					JaggedData priorData = null;
					while (iter.hasNext()) {
						jaggedData = (JaggedData) iter.next();
						if (priorData != null) {
							gi.drawLine(priorData.x, priorData.y
									+ priorData.height, jaggedData.x, jaggedData.y);
							gi.drawLine(jaggedData.x, jaggedData.y,
									jaggedData.x, jaggedData.y + jaggedData.height);
						}
						priorData = jaggedData;
					}
					if (jaggedData != null && jaggedData.y < getHeight()) {
						gi.drawLine(jaggedData.x, jaggedData.y, jaggedData.x,
								getHeight());
					}
				} else {
					// Without the filter, one straight 2-pixel line is drawn at the reference date
					// across the whole pane.
					int x = timeAxis.toPixel(timeAxis.getPreference().getReferenceDate());
					gi2.drawLine(x, 0, x, getHeight());
				}
				// The caller's stroke is put back so later drawing is not 2 pixels wide.
				gi2.setStroke(s);
			}
		}

		/**
		 * Draw Links
		 * 
		 * @param gi
		 */
		private void drawLinks(Graphics gi) {
			// Links whose successor is in visibleTasks are drawn in black; the hovered link is
			// skipped in the loop and drawn last over the others.
			if (viewPreference.isShowLinks()) {
				updateRowPositions();
				LinkMetrics metrics = new LinkMetrics();
				gi.setColor(Color.BLACK);

				boolean includesHoveredLink = false;
				int rows = dataModel.getNumRows();
				for (int row = 0; row < rows; row++) {
					FieldDataProvider provider = dataModel.getDataProvider(
							row, -1, false);
					if (provider instanceof Task) {
						Task all = (Task) provider;
						ExtListIterator links = all.successorLinkIterator();
						links.reset();
						while (links.hasNext()) {
							TaskLink link = (TaskLink) links.next();
							if (visibleTasks
									.contains(link.getSuccessor())) {
								if (link == hoveredLink) {
									includesHoveredLink = true;
								} else {
									metrics.compute(link);
									metrics.draw(gi);
								}
							}
						}
					}
				}
				// The hovered path is first drawn in the background colour to erase whatever
				// crosses it, then dashed in black; if it was not among the drawn links,
				// hoveredLink is cleared.
				if (includesHoveredLink) {
					metrics.compute(hoveredLink);
					gi.setColor(getBackground()); // underneath
					metrics.draw(gi);
					gi.setColor(Color.BLACK); // dash
					Graphics2D g2 = (Graphics2D) gi;
					Stroke oldStroke = g2.getStroke();
					g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT,
							BasicStroke.JOIN_MITER, 10, dashPattern, 0));
					metrics.draw(gi);
					g2.setStroke(oldStroke);
				} else {
					hoveredLink = null;
				}
			}
		}

		/**
		 * The first link whose path passes within 2 pixels of the point becomes hoveredLink; a
		 * miss returns false and leaves hoveredLink as it was.
		 */
		private boolean hitTestLink(Point point) {
			if (viewPreference.isShowLinks()) {
				updateRowPositions();
				LinkMetrics metrics = new LinkMetrics();
				int rows = dataModel.getNumRows();
				for (int row = 0; row < rows; row++) {
					FieldDataProvider provider = dataModel.getDataProvider(
							row, -1, false);
					if (provider instanceof Task) {
						Task successor = (Task) provider;
						ExtListIterator links = successor
								.successorLinkIterator();
						links.reset();
						while (links.hasNext()) {
							TaskLink link = (TaskLink) links.next();
							if (visibleTasks
									.contains(link.getSuccessor())) {
								metrics.compute(link);
								if (metrics.contains(point)) {
									hoveredLink = link;
									return true;
								}
							}
						}
					}
				}
			}
			return false;
		}

		/**
		 * Get Bar Shadow
		 * 
		 * @param rowNumber
		 * @param rowInfo
		 * @param start
		 * @param end
		 * @param clip
		 * @param noGap
		 */
		public BarShadowDetails getBarShadow(int rowNumber, RowInfo rowInfo,
				long start, long end, Rectangle clip, boolean noGap) {
			// Returns null for an empty span when noGap is set, or when the span lies outside the
			// clip, allowing 10 pixels past its right end and bottom. A rowNumber of 0 or more
			// moves the top to that region row.
			int startX = timeAxis.toPixel(start);
			int endX = timeAxis.toPixel(end);
			if (endX <= startX && noGap)
				return null;

			int top = rowInfo.y + rowInfo.barOffset;
			if (rowNumber >= 0)
				top += rowInfo.getLineOffset(rowNumber);
			int height = rowInfo.getLineHeight();

			if (clip != null) {
				if (clip.x > endX + 10)
					return null;
				if (startX > (clip.x + clip.width))
					return null;
				if (clip.y > (top + height + 10))
					return null;
				if (top > (clip.y + clip.height))
					return null;
			}

			return new BarShadowDetails(startX, endX, top, height);
		}

		/**
		 * Draw the given region
		 * 
		 * @param gi
		 * @param region
		 * @param rowInfo
		 * @param start
		 * @param end
		 * @param drawer
		 * @param noGap
		 */
		public void drawRegion(Graphics gi, GanttBarStyle.Region region,
				RowInfo rowInfo, long start, long end, ColorDrawer drawer,
				boolean noGap) {
			// A drawer passed in replaces the region's own only for this call. Equal start and end
			// draw a centre-line symbol; otherwise a bar is drawn when it has width or when noGap
			// is false.
			int startX = timeAxis.toPixel(start);
			ColorDrawer origDrawer = region.getDrawer();
			if (drawer != null) { // override drawer?
				region.setDrawer(drawer);
			}
			if (start == end) { // draw a symbol
				region.drawCenterLine(gi, startX, rowInfo.y
						+ rowInfo.barOffset, rowInfo, viewPreference
						.isShowShadows());
			} else {
				int endX = timeAxis.toPixel(end);
				if (endX > startX || !noGap) {
					region.drawBar(gi, startX, endX, rowInfo.y
							+ rowInfo.barOffset, rowInfo);
				}
			}
			// Regions are shared through cached RowSets, so the original drawer must be put back
			// for later rows.
			region.setDrawer(origDrawer); // restore
		}

		/**
		 * Draw the region start marker, if any
		 * 
		 * @param gi
		 * @param region
		 * @param rowInfo
		 * @param date
		 */
		public void drawRegionStart(Graphics gi, GanttBarStyle.Region region,
				RowInfo rowInfo, long date) {
			// A null region draws nothing; the symbol sits at the date's pixel on the row's bar
			// line.
			if (region != null) {
				region.drawStartSymbol(gi, timeAxis.toPixel(date), rowInfo.y
						+ rowInfo.barOffset, rowInfo, viewPreference
						.isShowShadows());
			}
		}

		/**
		 * Draw the region end marker, if any
		 * 
		 * @param gi
		 * @param region
		 * @param rowInfo
		 * @param date
		 */
		public void drawRegionEnd(Graphics gi, GanttBarStyle.Region region,
				RowInfo rowInfo, long date) {
			// Same as drawRegionStart, drawing the region's end symbol at the given date.
			if (region != null) {
				region.drawEndSymbol(gi, timeAxis.toPixel(date), rowInfo.y
						+ rowInfo.barOffset, rowInfo, viewPreference
						.isShowShadows());
			}
		}

		/**
		 * Draw the row and update the given slot to bound it
		 * 
		 * @param gi
		 * @param slot
		 * @param rowInfo
		 * @param rowSet
		 * @param data
		 * @param viewWidth
		 */
		public void drawRow(Graphics gi, Slot slot, RowInfo rowInfo,
				RowSet rowSet, GanttBarData data, int viewWidth) {

			// draw divider if enabled
			if (viewPreference.isShowRowDividers() && gi != null) {
				// The divider runs along the row's bottom edge across viewWidth; a width of 0
				// gives a zero-length line.
				gi.setColor(Color.lightGray);
				gi.drawLine(0, rowInfo.y + rowInfo.height, viewWidth, rowInfo.y
						+ rowInfo.height);
			}

			// a task closed from the Gantt (Close Tasks) leaves its row empty
			if (rowSet != null && !(rowInfo.provider instanceof Task && ((Task) rowInfo.provider).isHiddenFromGantt())) {
				// anti-aliasing
				Object oldRenderingHint = null;
				// The previous antialiasing hint is saved so it can be restored after the bars,
				// labels and symbols.
				if (gi != null) {
					oldRenderingHint = ((Graphics2D) gi)
							.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
					((Graphics2D) gi).setRenderingHint(
							RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
				}

				// draw the bar
				drawBarRegions(gi, slot, rowInfo, rowSet.regions, data, 99);

				// draw the labels
				boolean tasksLabels = false;
				boolean tasksSymbols = false;

				// A collapsed summary task may show its children's labels or symbols on its own
				// row instead of its own.
				if (rowInfo.provider instanceof Task) {
					final Task rowInfoTask = (Task) rowInfo.provider;
					if (rowInfoTask.isCollapsedSummary()) {
						tasksLabels = rowInfoTask.isShowChildLabels();
						tasksSymbols = rowInfoTask.isShowChildSymbols();
					}
				}

				// Leaf children marked to show their label on the parent are collected into start
				// and finish lists, then laid out into non-overlapping lines stacked above and
				// below the bars.
				if (tasksLabels) {
					LinkedList startTexts = new LinkedList();
					LinkedList finishTexts = new LinkedList();
					RowSet currentRowSet = rowSet;
					ExtIterator tasks = data.getSecondaryIterator();
					tasks.reset();
					while (tasks.hasNext()) {
						Task task = (Task) tasks.next();
						if (task.isShowLabelOnParent() && !task.hasChildren()) {

							// get the row set
							if (labelStyles.modified) {
								// When label styles are modified, each child gets its own print
								// row set; otherwise the parent's set serves every child.
								currentRowSet = getPrintRowSet(sandbox, task, null);
							}

							drawTaskLabelsInto(gi, slot, task, currentRowSet,
									data, rowInfo, startTexts, finishTexts);
						}
					}
					if (!startTexts.isEmpty()) {
						LinkedList rows = new LinkedList();
						layoutTaskTexts(startTexts, rows);
						drawTaskTexts(gi, slot, rowInfo.y + rowInfo.topMargin,
								rowInfo.startTextHeight, rowInfo.startTextDescent, rows);
					}
					if (!finishTexts.isEmpty()) {
						LinkedList rows = new LinkedList();
						layoutTaskTexts(finishTexts, rows);
						// Finish texts start just below the bars: the bar offset plus the height
						// of all bar lines.
						drawTaskTexts(gi, slot, rowInfo.y + rowInfo.barOffset
								+ rowInfo.barsHeight, rowInfo.finishTextHeight,
								rowInfo.finishTextDescent, rows);
					}
				} else {
					// draw labels for the given project or task
					drawTaskLabels(gi, slot, rowInfo.provider, rowSet, data, rowInfo);
				}

				// Children marked to show symbols on the parent each draw their field symbols on
				// this row; the secondary iterator is used, falling back to the primary one.
				if (tasksSymbols) {
					RowSet currentRowSet = rowSet;
					ExtIterator tasks = data.getSecondaryIterator();
					if (tasks == null) {
						tasks = data.getIterator();
					}
					if (tasks != null) {
						tasks.reset();
						while (tasks.hasNext()) {
							Task task = (Task) tasks.next();
							if (task.isShowSymbolsOnParent() && !task.hasChildren()) {
								// get the row set
								if (symbolStyles.enabled) {
									// With symbol styles enabled, each child's symbols come from
									// its own print row set rather than the parent's.
									currentRowSet = getPrintRowSet(sandbox, task,
											null);
								}

								// draw the symbols for the task
								drawFieldSymbols(gi, slot, task,
										currentRowSet.symbols, data, rowInfo);
							}
						}
					}
				} else {
					// display field symbols
					drawFieldSymbols(gi, slot, rowInfo.provider, rowSet.symbols,
							data, rowInfo);
				}

				// set back to old rendering hint value
				if (gi != null) {
					((Graphics2D) gi).setRenderingHint(
							RenderingHints.KEY_ANTIALIASING, oldRenderingHint);
				}
			}
		}

		/**
		 * Draw labels for the task
		 * 
		 * @param gi
		 * @param slot
		 * @param provider
		 * @param rowSet
		 * @param data
		 * @param rowInfo
		 */
		private void drawTaskLabels(Graphics gi, Slot slot,
				FieldDataProvider provider, RowSet rowSet, GanttBarData data,
				RowInfo rowInfo) {
			drawTaskLabelsInto(gi, slot, provider, rowSet, data, rowInfo, null,
					null);
		}

		/**
		 * Draw task labels. If startLabels and finishLabels are specified,
		 * the top and bottom labels are collected into them instead of drawn
		 * 
		 * @param gi
		 * @param slot
		 * @param provider
		 * @param rowSet
		 * @param data
		 * @param rowInfo
		 * @param startLabels
		 * @param finishLabels
		 */
		private void drawTaskLabelsInto(Graphics gi, Slot slot,
				FieldDataProvider provider, RowSet rowSet, GanttBarData data,
				RowInfo rowInfo, LinkedList startLabels, LinkedList finishLabels) {
			// retrieve the label field
			Field[] taskLabelFields = rowSet.labels.getFields();
			// topInfoRow is the top of the row's content; bottomInfoRow is the side-label
			// baseline, centred on the bars. Example: y 0, barOffset 20, bars 12, side text 14,
			// descent 3 give 20 + 13 - 3 = 30.
			int topInfoRow = rowInfo.y + rowInfo.topMargin;
			int bottomInfoRow = rowInfo.y + rowInfo.barOffset
					+ (rowInfo.barsHeight + rowInfo.sideTextHeight) / 2
					- rowInfo.sideTextDescent;
			int bottomRow = topInfoRow + rowInfo.contentHeight;

			// retrieve the task dates
			long taskStart, taskFinish;
			// A Task other than the bar data's own provider is a child drawn on its parent, so its
			// dates come from the task; otherwise they come from the data's work slots.
			boolean isSummary = provider instanceof Task
					&& provider != data.getDataProvider();
			if (isSummary) {
				taskStart = ((Task) provider).getStart();
				taskFinish = ((Task) provider).getFinish();
			} else {
				taskStart = data.getWorkSlots().getStart();
				taskFinish = data.getWorkSlots().getEnd();
			}
			// Top and bottom labels both start at the bar's start pixel.
			int startValue = timeAxis.toPixel(taskStart);
			Font font = rowSet.font;

			// set up for drawing
			if (gi != null) {
				gi.setColor(Color.black);
				gi.setFont(font);
			}
			FontMetrics metrics = getFontMetrics(font);

			// retrieve the field data iterator
			ExtIterator iterator = provider == data.getDataProvider() ? data.getIterator()
					: null;

			// draw top center
			Field field0 = taskLabelFields[0];
			// Top label: collected for line layout when a start list is given, otherwise drawn
			// directly; either way the slot end grows to the text's right edge so auto-fit keeps
			// it visible.
			if (field0 != null) {
				String text = field0.formatData((FieldSandbox) sandbox,
						provider, (Slot) null, iterator, (FieldFormat) null);
				int width = metrics.stringWidth(text);
				if (startLabels != null) {
					addTaskText(text, startValue, width, font, startLabels);
				} else if (gi != null) {
					gi.drawString(text, startValue, topInfoRow
							+ rowInfo.sideTextHeight - rowInfo.sideTextDescent);
				}
				if (slot != null) {
					slot.setEnd(Math.max(timeAxis
							.toTime(startValue + width),
							slot.getEnd()));
				}
			}

			// draw task bottom center
			Field field1 = taskLabelFields[1];
			// Bottom label, handled like the top one but with its baseline at the bottom of the
			// content.
			if (field1 != null) {
				String text = field1.formatData((FieldSandbox) sandbox,
						provider, (Slot) null, iterator, (FieldFormat) null);
				int width = metrics.stringWidth(text);
				if (finishLabels != null) {
					addTaskText(text, startValue, width, font, finishLabels);
				} else if (gi != null) {
					gi.drawString(text, startValue, bottomRow
							- rowInfo.sideTextDescent);
				}
				if (slot != null) {
					slot.setEnd(Math.max(timeAxis.toTime(startValue
							+ metrics.stringWidth(text)), slot.getEnd()));
				}
			}

			// draw sides
			final int xGap = 9 * rowInfo.barHeight / 10;
			// Starts inverted (MAX, MIN) so it stays empty unless something widens it; the check
			// below skips side labels for an empty bar.
			Slot localSlot = new Slot(Long.MAX_VALUE, Long.MIN_VALUE);
			Field field2 = taskLabelFields[2];
			Field field3 = taskLabelFields[3];
			if (field2 != null || field3 != null) {
				if (isSummary) {
					// Children use their own dates; otherwise the bar's extent is measured by
					// running drawBarRegions without a Graphics.
					localSlot.setRange(taskStart, taskFinish);
				} else {
					drawBarRegions(null, localSlot, rowInfo, rowSet.regions, data, 99);
				}
				if (localSlot.getStart() <= localSlot.getEnd()) {
					if (field2 != null) {
						int startX = timeAxis.toPixel(localSlot.getStart());
						String text = field2.formatData((FieldSandbox) sandbox,
								provider, (Slot) null, iterator, (FieldFormat) null);
						// The left label ends 2 * xGap before the bar start, where xGap is 9/10 of
						// the bar height. Example: bar height 10 gives xGap 9, so an 18-pixel
						// space.
						int x = startX - (metrics.stringWidth(text) + 2 * xGap);
						if (gi != null) {
							gi.drawString(text, x, bottomInfoRow);
						}
						if (slot != null) {
							slot.setStart(Math.min(timeAxis.toTime(x), slot
									.getStart()));
						}
					}
					// The right label begins 2 * xGap after the bar's end pixel; the slot end
					// grows to the label's right edge.
					if (field3 != null) {
						int x = timeAxis
								.toPixel(localSlot.getEnd())
								+ 2 * xGap;
						String text = field3.formatData((FieldSandbox) sandbox,
								provider, (Slot) null, iterator, (FieldFormat) null);
						if (gi != null) {
							gi.drawString(text, x, bottomInfoRow);
						}
						if (slot != null) {
							slot.setEnd(Math
									.max(timeAxis.toTime(x
											+ metrics.stringWidth(text)), slot
											.getEnd()));

						}
					}
				}
			}
		}

		/**
		 * Get the field date
		 * 
		 * @param data
		 * @param workSchedule
		 * @param handleZero
		 */
		private long getFieldDate(FieldData data,
				WorkSlotList workSchedule, int handleZero) {
			// A date field (type 4) gives its time. A percentage (type 1) maps into the work
			// slots: negative gives the start only with handleZero 2, otherwise -1; 0 gives -1
			// with handleZero 1, otherwise the start; 1 or more gives the end; anything between
			// uses computeProgressDate. Other types and null give -1.
			if (data != null) {
				if (data.getDataType2() == 4) {
					return ((FieldDateData) data).getTime();
				} else if (data.getDataType2() == 1) {
					double percent = ((FieldDoubleData) data).getDoubleValue();
					if (percent < 0) {
						return (handleZero == 2) ? workSchedule.getStart() : -1;
					} else if (percent == 0) {
						return (handleZero == 1) ? -1 : workSchedule
								.getStart();
					} else if (percent >= 1.0) {
						return workSchedule.getEnd();
					} else {
						return computeProgressDate(workSchedule, percent,
								timeAxis.getWorkSchedule());
					}
				}
			}
			return -1;
		}

		/**
		 * Draw the symbol for the given value
		 * 
		 * @param gi
		 * @param slot
		 * @param data
		 * @param symbol
		 * @param gbd
		 * @param rowInfo
		 */
		private void drawSymbolForValue(Graphics gi, Slot slot, FieldData data,
				GanttSymbolStyle.FieldSymbol symbol, GanttBarData gbd,
				RowInfo rowInfo) {
			// handleZero 0 maps a zero percentage to the slot start. The slot is widened only by
			// real dates (0 or more), and the symbol is painted only inside rangeStart..rangeEnd.
			long dataDate = getFieldDate(data, gbd.getWorkSlots(), 0);
			if (slot != null && dataDate >= 0) {
				slot.setStart(Math.min(dataDate, slot.getStart()));
				slot.setEnd(Math.max(dataDate, slot.getEnd()));
			}
			if (gi != null && rangeStart <= dataDate && dataDate <= rangeEnd) {
				symbol.paint(gi, timeAxis.toPixel(dataDate), rowInfo.y
						+ rowInfo.barOffset, rowInfo, viewPreference
						.isShowShadows());
			}
		}

		/**
		 * Draw the field symbols on the given task
		 * 
		 * @param gi
		 * @param slot
		 * @param provider
		 * @param symbols
		 * @param data
		 * @param rowInfo
		 */
		private void drawFieldSymbols(Graphics gi, Slot slot,
				FieldDataProvider provider, GanttSymbolStyle.FieldSymbolSet symbols,
				GanttBarData data, RowInfo rowInfo) {
			// The summary iterator is passed only when the provider is the bar data's own; a
			// symbol whose field cannot be read is skipped while the rest are drawn.
			ExtIterator fieldSymbols = symbols.iterator();
			ExtIterator summaryIterator = (provider == data.getDataProvider()) ? data
					.getIterator() : null;
			fieldSymbols.reset();
			while (fieldSymbols.hasNext()) {
				GanttSymbolStyle.FieldSymbol symbol = (GanttSymbolStyle.FieldSymbol) fieldSymbols
						.next();
				try {
					drawSymbolForValue(gi, slot, symbol.getField().getData(sandbox,
							provider, null, summaryIterator, null), symbol, data,
							rowInfo);
				} catch (FieldGetDataException ex) {
					// ignore
				}
			}
		}

		/**
		 * Compute the progress date
		 * 
		 * @param slotList
		 * @param percent
		 * @param workSchedule
		 */
		private long computeProgressDate(SlotList slotList, double percent,
				WorkSchedule workSchedule) {
			// Two passes over the slots: the first totals their working time, the second spends
			// percent of that total slot by slot. Example: two slots of 8 working hours at 75%
			// give 12 hours; the first slot uses 8 and the date lands 4 working hours into the
			// second.
			ExtIterator slotIterator = slotList.iterator();
			long totalDuration = 0;

			slotIterator.reset();
			while (slotIterator.hasNext()) {
				Slot slot = (Slot) slotIterator.next();
				totalDuration += workSchedule.workMillisBetweenDefault(slot.getStart(), slot
						.getEnd());
			}

			long remainingDuration = (long) (totalDuration * percent);

			slotIterator.reset();
			while (slotIterator.hasNext()) {
				Slot slot = (Slot) slotIterator.next();
				long slotDuration = workSchedule.workMillisBetweenDefault(slot.getStart(), slot
						.getEnd());

				if (slotDuration >= remainingDuration) {
					return workSchedule.nextWorkStart(slot.getStart(),
							remainingDuration, false);
				} else {
					remainingDuration -= slotDuration;
				}
			}
			// Reached only if the remainder outlasts every slot; the list end is returned.
			return slotList.getEnd();
		}

		/**
		 * Get Region, if it is shown on the given row (99 matches any row).
		 * 
		 * @param regions
		 * @param regionId
		 * @param rowIndex
		 */
		private GanttBarStyle.Region getRegion(GanttBarStyle.RegionSet regions,
				int regionId, int rowIndex) {
			GanttBarStyle.Region region = regions.getRegion(regionId);
			// A region qualifies only if isEnabled() is true, isHidden() is false, and it sits on the requested
			// region row; 99 accepts any row.
			if (region.isEnabled() && !region.isHidden()
					&& (rowIndex == 99 || region.getRow() == rowIndex)) {
				return region;
			}
			return null;
		}

		/**
		 * A time span drawn in one region, optionally made of child spans; start and end of -1
		 * mean empty until the first child sets them. When children exist they are drawn, and the
		 * whole span gives the shadow bounds, slot extent and boundary symbols.
		 */
		class BarRegionData extends Slot {

			/**
			 * The region row passed to getBarShadow to place this span's shadow.
			 */
			public int rowIndex;
			public GanttBarStyle.Region region;
			public boolean drawStart;
			public boolean drawEnd;
			public ColorDrawer drawer;
			public List children;
			public boolean noGap;

			/**
			 * Constructor of this object
			 * 
			 * @param region
			 * @param start
			 * @param end
			 * @param rowIndex
			 * @param drawer
			 * @param noGap
			 */
			public BarRegionData(GanttBarStyle.Region region, long start,
					long end, int rowIndex, ColorDrawer drawer, boolean noGap) {
				super(start, end);

				this.rowIndex = rowIndex;
				this.region = region;
				drawStart = true;
				drawEnd = true;
				this.drawer = drawer;
				children = null;
				this.noGap = noGap;
			}

			/**
			 * Constructor of this object
			 * 
			 * @param region
			 * @param start
			 * @param end
			 * @param rowIndex
			 */
			public BarRegionData(GanttBarStyle.Region region, long start,
					long end, int rowIndex) {
				// No drawer override, and noGap false, so zero-width spans may still be drawn.
				this(region, start, end, rowIndex, null, false);
			}

			/**
			 * Extend the given slot to include this region
			 * 
			 * @param dataSlot
			 */
			public void includeIn(Slot dataSlot) {
				// An inverted span, such as a whole still at -1..-1, leaves the slot untouched.
				if (getStart() <= getEnd()) {
					dataSlot.setStart(Math
							.min(dataSlot.getStart(), getStart()));
					dataSlot.setEnd(Math
							.max(dataSlot.getEnd(), getEnd()));
				}
			}

			/**
			 * Draw the region
			 * 
			 * @param gi
			 * @param rowInfo
			 */
			public void draw(Graphics gi, RowInfo rowInfo) {
				drawRegion(gi, region, rowInfo, getStart(), getEnd(), drawer,
						noGap);
			}

			/**
			 * get the bar shadow
			 * 
			 * @param rowInfo
			 * @param rect
			 */
			public BarShadowDetails getShadow(RowInfo rowInfo, Rectangle rect) {
				ColorDrawer colorDrawer = drawer != null ? drawer : region
						.getDrawer();
				// Only spans that have a positive duration and that a BarDrawer draws cast a
				// shadow.
				if (getDuration() > 0 && colorDrawer instanceof BarDrawer) {
					return getBarShadow(rowIndex, rowInfo, getStart(),
							getEnd(), rect, noGap);
				}

				return null;
			}

			/**
			 * Draw the region boundaries
			 * 
			 * @param gi
			 * @param rowInfo
			 */
			public void drawBoundaries(Graphics gi, RowInfo rowInfo) {
				// drawStart and drawEnd default to true; buildRegions turns them off where another
				// region already marks that edge.
				if (drawStart) {
					drawRegionStart(gi, region, rowInfo, getStart());
				}
				if (drawEnd) {
					drawRegionEnd(gi, region, rowInfo, getEnd());
				}
			}
		}

		/**
		 * Get the work slot list for the given task
		 * 
		 * @param task
		 */
		public WorkSlotList getWorkSlots(Task task) {
			// Builds fresh bar data for the task over the current range, gapped unless detailed
			// bars are on, with no enabled slots, and returns only its work slots.
			GanttBarData data = new GanttBarData(timeAxis.getWorkSchedule(),
					rangeStart, rangeEnd, !viewPreference
							.isDetailedBars());
			data.setEnabledSlots(new boolean[0]);
			task.fillBarData(data, viewPreference.isDetailedBars());
			return data.getWorkSlots();
		}

		/**
		 * Return the completion field for the current view preference
		 */
		public Field getCompleteThroughField() {
			// The bar styles' default filter names the field that completion is drawn and edited
			// through.
			Field actualCompleteThroughField = viewPreference.getBarStyles()
					.getDefaultFilter();
			// A bar style completing through the percent complete uses the completed date.
			if (actualCompleteThroughField == sandbox.getTaskFields().percentCompleteField) {
				actualCompleteThroughField = sandbox.getTaskFields().completedDateField;
			}
			return actualCompleteThroughField;
		}

		/**
		 * Return the completion date for the current view preference
		 * 
		 * @param provider
		 * @param summaryIt
		 * @param workSchedule
		 * @param handleZero
		 */
		private long getTaskDate(FieldDataProvider provider,
				ExtIterator summaryIt, WorkSlotList workSchedule, int handleZero) {
			// Field id 18 uses the task's complete-through value directly, or the latest one over
			// a summary iterator; other fields are read and converted by getFieldDate. Anything
			// else gives -1.
			Field actualCompleteThroughField = getCompleteThroughField();
			if (actualCompleteThroughField.getFieldId() == 18) {
				if (summaryIt != null) {
					return Task.getLatestCompleteThrough(null, summaryIt);
				}
				if (provider instanceof Task) {
					// handleZero 2 asks for the complete-through date or, if there is none, the
					// start, so handles always have a position.
					return handleZero == 2 ? ((Task) provider)
							.getCompleteThroughOrStart() : ((Task) provider).getCompleteThrough();
				}
			} else {
				if (summaryIt != null) {
					return getFieldDate(actualCompleteThroughField.getData(
							sandbox, provider, null, summaryIt, null),
							workSchedule, handleZero);
				}
				if (provider instanceof Task) {
					Task task = (Task) provider;
					// Example of the clamp below with start 100 and finish 200: a field date of
					// 250 gives 200, and -1 gives 100.
					long finish = getFieldDate(actualCompleteThroughField.getData(
							(FieldSandbox) sandbox, (FieldDataProvider) task,
							(Slot) null), workSchedule, handleZero);
					// For handleZero 2 the date is kept between the task's start getStart() and finish
					// getFinish().
					return handleZero == 2 ? Math.min(task.getFinish(),
							Math.max(finish, task.getStart())) : finish;
				}
			}
			return -1;
		}

		/**
		 * Build regions for the given task
		 * 
		 * @param data
		 */
		private ArrayList buildRegions(Graphics gi, Slot slot,
				GanttBarStyle.RegionSet regions, GanttBarData data,
				RowInfo rowInfo, int rowIndex) {
			// Collects the spans to draw in paint order, later entries over earlier ones. Region
			// ids: 4 complete, 2 early, 3 max, 5 base, 21 shadow, 1 progress, 0 pre-progress, 20
			// no-work, and 6 to 19 custom work.
			ArrayList allRegions = new ArrayList(7);
			// When complete comes first, the complete span runs from bar start to complete-through
			// and early/max follow the remaining start; otherwise early/max come before
			// complete-through and the complete span follows the remaining start.
			if (data.isCompleteFirst()) {
				GanttBarStyle.Region complete = getRegion(regions, 4, rowIndex);
				if (complete != null) {
					long completeStart = data.getBarStart();
					long completeEnd = data.getCompleteThrough();
					// A span is added only if it has positive length, here and below, so empty
					// regions draw nothing.
					if (completeEnd > completeStart) {
						allRegions.add(new BarRegionData(complete, completeStart,
								completeEnd, complete.getRow(), null, true));
					}
				}
			} else {
				GanttBarStyle.Region early = getRegion(regions, 2, rowIndex);
				long earlyStart;
				if (early != null) {
					earlyStart = data.getEarlyStart();
					long earlyCap = data.getCompleteThrough();
					if (earlyCap > earlyStart) {
						allRegions.add(new BarRegionData(early, earlyStart,
								earlyCap, early.getRow(), null, true));
					}
				} else {
					earlyStart = Long.MAX_VALUE;
				}
				GanttBarStyle.Region max = getRegion(regions, 3, rowIndex);
				if (max != null) {
					// Early start is Long.MAX_VALUE when there is no early region, so the min
					// leaves the max region bounded only by data.getCompleteThrough().
					long maxFinish = Math.min(data.getCompleteThrough(), earlyStart);
					long maxStart = data.getBarStart();
					if (maxFinish > maxStart) {
						allRegions.add(new BarRegionData(max, maxStart, maxFinish, max
								.getRow(), null, true));
					}
				}
			}

			// Base span, added without noGap, from the data's base start to base end.
			GanttBarStyle.Region base = getRegion(regions, 5, rowIndex);
			if (base != null) {
				long baseStart = data.getBaseStart();
				long baseEnd = data.getBaseEnd();
				if (baseEnd > baseStart) {
					allRegions.add(new BarRegionData(base, baseStart, baseEnd, base.getRow()));
				}
			}

			if (data.isCompleteFirst()) {
				GanttBarStyle.Region early = getRegion(regions, 2, rowIndex);
				long earlyFinish;
				if (early != null) {
					// Early span from remaining start to early finish; the max span below starts
					// no earlier than that finish.
					long earlyStart = data.getRemainingStart();
					earlyFinish = data.getEarlyFinish();
					if (earlyFinish > earlyStart) {
						allRegions.add(new BarRegionData(early, earlyStart, earlyFinish,
								early.getRow(), null, true));
					}
				} else {
					// earlyFinish is -1 when there is no early region, so the max leaves the max
					// region starting at data.getRemainingStart().
					earlyFinish = -1;
				}
				GanttBarStyle.Region max = getRegion(regions, 3, rowIndex);
				if (max != null) {
					long maxStart = Math.max(data.getRemainingStart(), earlyFinish);
					long maxFinish = data.getBarEnd();
					if (maxFinish > maxStart) {
						allRegions.add(new BarRegionData(max, maxStart, maxFinish, max
								.getRow(), null, true));
					}
				}
			} else {
				GanttBarStyle.Region complete = getRegion(regions, 4, rowIndex);
				if (complete != null) {
					long completeStart = data.getRemainingStart();
					long completeEnd = data.getBarEnd();
					if (completeEnd > completeStart) {
						allRegions.add(new BarRegionData(complete, completeStart,
								completeEnd, complete.getRow(), null, true));
					}
				}
			}

			// Shadow span from the data's shadow start to shadow end, drawn over the earlier
			// regions.
			GanttBarStyle.Region shadow = getRegion(regions, 21, rowIndex);
			if (shadow != null) {
				long shadowStart = data.getShadowStart();
				long shadowEnd = data.getShadowEnd();
				if (shadowEnd > shadowStart) {
					allRegions.add(new BarRegionData(shadow, shadowStart, shadowEnd,
							shadow.getRow()));
				}
			}

			// A negative actual finish is replaced by the completion date from getTaskDate with
			// handleZero 1, so a zero percentage stays -1. The iterator is the secondary one
			// unless the provider is null or has id 2.
			long actualFinish = data.getActualFinish();
			if (actualFinish < 0) {
				FieldDataProvider provider = data.getDataProvider();
				ExtIterator iterator = (provider != null && provider
						.getFieldDataProviderId() != 2) ? data.getSecondaryIterator() : data.getIterator();
				actualFinish = getTaskDate(data.getDataProvider(), iterator, data
						.getWorkSlots(), 1);
			}

			// preStart and preFinish track where the break line may sit. Example: slots 10..20 and
			// 30..40 with actual finish 20: the first slot ends at 20, so preFinish becomes -1,
			// and the second slot sets it to 30, the resume point.
			long preStart = actualFinish;
			long preFinish = actualFinish;
			BarRegionData breakGaps = null;
			// jagged break line
			boolean addBreak = false;
			JaggedData breakData = null;
			// The jagged break is computed only when painting and drawBars has created the items
			// list.
			boolean jagged = gi != null && data.getItems() != null;
			BarRegionData whole;
			GanttBarStyle.Region progress = getRegion(regions, 1, rowIndex);
			if (progress != null) {
				// Progress region: one child per work slot, each with the slot's own drawer from
				// its attribute, and the whole span from the first slot start to the last slot
				// end.
				whole = new BarRegionData(progress, -1, -1, progress.getRow());
				ExtIterator progSlots = data.getWorkSlotIterator();
				progSlots.reset();
				while (progSlots.hasNext()) {
					AttributeSlot attrSlot = (AttributeSlot) progSlots.next();
					long start = attrSlot.getStart();
					long finish = attrSlot.getEnd();
					if (whole.getStart() < 0)
						whole.setStart(start);
					whole.setEnd(finish);
					if (whole.children == null)
						whole.children = new ArrayList();
					whole.children.add(new BarRegionData(progress, start, finish, progress
							.getRow(), (ColorDrawer) attrSlot.getAttribute(), false));
					if (jagged) {
						if (preStart < 0)
							preStart = start;
						if (preFinish < 0) {
							preFinish = start;
						} else if (preFinish == finish) {
							preFinish = -1;
						}
					}

				}
				if (whole.getStart() >= 0) {
					// The whole span's edge symbols are drawn only where the actual finish lies
					// before that edge, so a finished edge carries no marker.
					whole.drawStart = (actualFinish < whole.getStart());
					whole.drawEnd = (actualFinish < whole.getEnd());
					allRegions.add(whole);
					breakGaps = whole;
					// Chooses where this row's break line sits: with no actual finish at the
					// earlier of bar start and reference date; past the bar end at the later of
					// actual finish and reference date; before a known resume point at that point
					// if earlier; otherwise at preStart. addBreak marks the cases that move the
					// break to the pre-progress row below.
					if (jagged) {
						long lineAt = timeAxis.getPreference().getReferenceDate();
						if (actualFinish < 0) {
							lineAt = Math.min(whole.getStart(), lineAt);
						} else if (actualFinish >= whole.getEnd()) {
							lineAt = Math.max(actualFinish, lineAt);
							addBreak = true;
						} else if (preFinish >= 0 && preStart <= lineAt) {
							if (preFinish < lineAt)
								lineAt = preFinish;
						} else {
							lineAt = preStart;
							addBreak = true;
						}
						breakData = new JaggedData();
						breakData.x = timeAxis.toPixel(lineAt);
						breakData.y = rowInfo.y + rowInfo.barOffset
								+ rowInfo.getLineOffset(progress.getRow());
						// A line drawer gives the break point the line's own thickness and offset;
						// any other drawer uses the row's line height plus 2.
						if (progress.getDrawer() instanceof GanttLineDrawer) {
							breakData.height = ((GanttLineDrawer) progress.getDrawer())
									.computeWidth(rowInfo.getLineHeight());
							breakData.y += ((GanttLineDrawer) progress.getDrawer())
									.computeOffset(rowInfo.getLineHeight())
									- breakData.height / 2;
						} else {
							breakData.height = rowInfo.getLineHeight() + 2;
						}
						// drawJaggedLine later joins these points from row to row.
						data.getItems().add(breakData);
					}

				}
			}

			// pre regions
			if (!data.getWorkSlots().isEmpty2() && actualFinish >= data.getWorkSlots().getStart()) {
				// Pre-progress region: each work slot clipped at the actual finish, stopping at
				// the slot that reaches it, so only work up to the actual finish is covered.
				GanttBarStyle.Region pre_progress = getRegion(regions, 0, rowIndex);
				if (pre_progress != null) {
					whole = new BarRegionData(pre_progress, -1, -1, pre_progress.getRow());
					ExtIterator progSlots = data.getWorkSlotIterator();
					progSlots.reset();
					while (progSlots.hasNext()) {
						AttributeSlot attrSlot = (AttributeSlot) progSlots.next();
						long start = attrSlot.getStart();
						long finish = Math.min(actualFinish, attrSlot.getEnd());
						if (start <= finish) {
							if (whole.getStart() < 0)
								whole.setStart(start);
							whole.setEnd(finish);
							if (whole.children == null)
								whole.children = new ArrayList();
							whole.children.add(new BarRegionData(pre_progress, start, finish,
									pre_progress.getRow()));
						}
						// The slot that reaches the actual finish is the last one with
						// pre-progress.
						if (finish == actualFinish)
							break;
					}
					if (whole.getStart() >= 0) {
						whole.drawStart = true;
						// The end symbol is drawn only when there is no progress region or the
						// actual finish is past its end.
						whole.drawEnd = (breakGaps == null)
								|| (actualFinish >= breakGaps.getEnd());
						allRegions.add(whole);
						// When the break belongs past the progress, it is moved to the
						// pre-progress row and sized for that region's drawer.
						if (addBreak) {
							breakData.y = rowInfo.y + rowInfo.barOffset
									+ rowInfo.getLineOffset(pre_progress.getRow());
							if (pre_progress.getDrawer() instanceof GanttLineDrawer) {
								breakData.height = ((GanttLineDrawer) pre_progress.getDrawer())
										.computeWidth(rowInfo.getLineHeight());
								breakData.y += ((GanttLineDrawer) pre_progress.getDrawer())
										.computeOffset(rowInfo.getLineHeight())
										- breakData.height / 2;
							} else {
								breakData.height = rowInfo.getLineHeight();
							}
						}
					}
				}
			}

			// No-work span between the complete-through and resume dates, in whichever order they
			// fall; it needs a resume date of 0 or more.
			GanttBarStyle.Region no_work = getRegion(regions, 20, rowIndex);
			if (no_work != null && data.getResumeDate() >= 0) {
				long start = Math.min(data.getCompleteThrough(), data.getResumeDate());
				long finish = Math.max(data.getCompleteThrough(), data.getResumeDate());
				if (finish > start) {
					allRegions.add(new BarRegionData(no_work, start, finish, no_work
							.getRow()));
				}
			}

			// custom work regions
			for (int i = 0; i < 14; i++) {
				// Custom work regions 6 to 19 each draw the data's slot list i as children under
				// one whole span.
				GanttBarStyle.Region custom_work = getRegion(regions, 6 + i,
						rowIndex);
				if (custom_work != null) {
					BarRegionData whole_work = new BarRegionData(custom_work, -1, -1,
							custom_work.getRow());
					ExtIterator work_slots = data.getSlotIterator(i);
					work_slots.reset();
					while (work_slots.hasNext()) {
						Slot work_slot = (Slot) work_slots.next();
						long start = work_slot.getStart();
						long finish = work_slot.getEnd();
						if (whole_work.getStart() < 0)
							whole_work.setStart(start);
						whole_work.setEnd(finish);
						if (whole_work.children == null)
							whole_work.children = new ArrayList();
						whole_work.children.add(new BarRegionData(custom_work, start,
								finish, custom_work.getRow()));
					}
					// A whole span never given a start stays at -1 and is not added.
					if (whole_work.getStart() >= 0) {
						allRegions.add(whole_work);
					}
				}
			}

			return allRegions;
		}

		// backing fields
		private TreeSet shadowSet = new TreeSet();
		/**
		 * Scratch collections reused by every drawBarRegions call and cleared at its start; the
		 * map is keyed by a shadow's top as a string.
		 */
		private HashMap shadowMap = new HashMap();

		/**
		 * Sorted by startX, then top, then endX; height is ignored, so the TreeSet keeps only one
		 * shadow per equal triple.
		 */
		class BarShadowDetails implements Comparable {

			public int startX = -1;
			public int endX = -1;
			public int top = -1;
			public int height = -1;

			/**
			 * Constructor for bar shadow details object
			 * 
			 * @param startX
			 * @param endX
			 * @param top
			 * @param height
			 */
			public BarShadowDetails(int startX, int endX, int top, int height) {
				this.endX = endX;
				this.startX = startX;
				this.top = top;
				this.height = height;
			}

			/**
			 * Draw the shadow from this info
			 * 
			 * @param graphics
			 */
			public void draw(Graphics graphics) {
				// Spans of 1 pixel or less cast no shadow.
				if ((endX - startX) > 1) {
					GanttSpan.drawShadow(false, graphics, startX, endX, top,
							height, true);
				}
			}

			/**
			 * Compare by start, then top, then end
			 */
			@Override
			public int compareTo(Object o) {
				if (o instanceof BarShadowDetails) {
					if (this.startX < ((BarShadowDetails) o).startX)
						return -1;

					if (this.startX > ((BarShadowDetails) o).startX)
						return 1;

					if (this.startX == ((BarShadowDetails) o).startX) {
						if (this.top < ((BarShadowDetails) o).top)
							return -1;

						if (this.top > ((BarShadowDetails) o).top)
							return 1;

						if (this.top == ((BarShadowDetails) o).top) {
							if (this.endX < ((BarShadowDetails) o).endX)
								return -1;

							if (this.endX == ((BarShadowDetails) o).endX)
								return 0;

							if (this.endX > ((BarShadowDetails) o).endX)
								return 1;
						}
					}
				}
				return 0;
			}
		}

		/**
		 * Draw the bars at the given offset
		 * 
		 * @param gi
		 *            the graphics context to draw in, or null if no drawing
		 * @param slot
		 *            the slot to appropriately include bar bounds, or null if
		 *            not interested
		 * @param rowInfo
		 *            the row info which indicates the offset to draw
		 * @param regions
		 *            the region set wherein the regions are located
		 * @param data
		 *            the data describing the bars to be rendered
		 * @param rowIndex
		 *            the region row to draw, 99 for all
		 */
		public void drawBarRegions(Graphics gi, Slot slot, RowInfo rowInfo,
				GanttBarStyle.RegionSet regions, GanttBarData data, int rowIndex) {

			// Order: build the spans, collect their shadows, merge and draw the shadows, draw the
			// bars over them, widen the slot, then draw edge symbols on top.
			shadowSet.clear();

			if (data != null) {
				ArrayList allRegions = buildRegions(gi, slot, regions, data,
						rowInfo, rowIndex);

				// fill the shadow set with the calculated bars
				if (viewPreference.isShowShadows() && gi != null) {
					// The clip bounds let getBarShadow skip shadows outside the repainted area.
					Rectangle clip = gi.getClipBounds();
					for (int x = 0; x < allRegions.size(); ++x) // regions
					{
						BarRegionData region = (BarRegionData) allRegions
								.get(x);

						// A span with children contributes one shadow per child; the whole span
						// contributes only when it has none.
						if (region.children != null) // children first
						{
							for (int y = 0; y < region.children.size(); ++y) // children
							{
								BarShadowDetails shadowData = ((BarRegionData) region.children
										.get(y)).getShadow(rowInfo, clip);
								if (shadowData != null) {
									shadowSet.add(shadowData);
								}
							}
						} else // just region
						{
							BarShadowDetails shadowData = region.getShadow(rowInfo, clip);
							if (shadowData != null) {
								shadowSet.add(shadowData);
							}
						}
					}
				}

				// render the shadow set representing the bars
				shadowMap.clear();
				if (viewPreference.isShowShadows() && gi != null) {
					Iterator iter = shadowSet.iterator();
					ArrayList overflow = new ArrayList();

					// Shadows arrive sorted by start, so for each top a running shadow grows while
					// the next starts within 1 pixel of its end. Example: 10..50 and 51..80 merge
					// into 10..80; a following 100..120 moves 10..80 to overflow and starts anew.
					while (iter.hasNext()) { // consolidate on Top
						BarShadowDetails nextVal = (BarShadowDetails) iter
								.next();

						// retrieve it
						BarShadowDetails currentShadow = (BarShadowDetails) shadowMap
								.get(Integer.toString(nextVal.top));
						if (currentShadow == null) // new
						{
							BarShadowDetails newShadow = new BarShadowDetails(
									nextVal.startX, nextVal.endX, nextVal.top,
									nextVal.height);
							shadowMap.put(Integer.toString(nextVal.top),
									newShadow);
						} else {
							if (nextVal.startX <= (currentShadow.endX + 1)) // merge
							{
								currentShadow.endX = Math
										.max(nextVal.endX, currentShadow.endX);
							} else // new one, overflow will handle this
							{
								overflow.add(currentShadow);
								BarShadowDetails newShadow = new BarShadowDetails(
										nextVal.startX, nextVal.endX,
										nextVal.top, nextVal.height);
								shadowMap.put(Integer.toString(nextVal.top),
										newShadow);
							}
						}
					}

					// The last running shadow of each top, then every earlier one set aside in
					// overflow; zero-width ones are skipped.
					iter = shadowMap.values().iterator();
					while (iter.hasNext()) {
						BarShadowDetails nextVal = (BarShadowDetails) iter
								.next();
						if (nextVal.startX != nextVal.endX) {
							nextVal.draw(gi);
						}
					}

					iter = overflow.iterator();
					while (iter.hasNext()) {
						BarShadowDetails nextVal = (BarShadowDetails) iter
								.next();
						if (nextVal.startX != nextVal.endX) {
							nextVal.draw(gi);
						}
					}
				}

				// draw the actual bars
				for (int x = 0; x < allRegions.size(); ++x) {
					BarRegionData region = (BarRegionData) allRegions.get(x);
					if (gi != null) {
						if (region.children != null) {
							for (int y = 0; y < region.children.size(); ++y) {
								((BarRegionData) region.children.get(y)).draw(
										gi, rowInfo);
							}
						} else {
							region.draw(gi, rowInfo);
						}
					}
					// calculate the slot
					if (slot != null) {
						region.includeIn(slot);
					}
				}

				// draw boundaries
				if (gi != null) {
					// Edge symbols are drawn after all bars so no bar covers them.
					for (int x = 0; x < allRegions.size(); ++x) {
						((BarRegionData) allRegions.get(x)).drawBoundaries(gi, rowInfo);
					}
				}
			}
		}

		/**
		 * Reset the displayed date range to fit all bars
		 */
		public void resetDates() {
			// Scrolls to the first row and the axis start, then measures every row with
			// drawBars(null), which widens the axis range to fit; the two preferences are forced
			// on for that pass and restored after.
			grid.setScrollRow(0); // scroll to the first row
			// display scrolled to start
			timeAxis.setSelectedTime(timeAxis.getMinTime());

			boolean isAutorefresh = viewPreference.isAutoRefresh();
			boolean isLinked = viewPreference.isShowLinks();
			viewPreference.setShowLinks(true);
			viewPreference.setAutoRefresh(true);
			drawBars(null);

			viewPreference.setShowLinks(isLinked);
			viewPreference.setAutoRefresh(isAutorefresh);
		}

		private RowSet loadRowSet(Graphics gi, RowInfo rowInfo,
				GanttBarObjects barObjects, GanttBarData data) {
			// The one GanttBarData shared by all rows is reset here; for an empty row the data
			// stays reset and null is returned, so drawRow draws only the divider.
			barDataProvider.provideObjects(rowInfo.row, barObjects);
			rowInfo.provider = barObjects.getDataProvider();
			RowSet rowSet = null;
			data.reset();
			if (!barObjects.isEmpty()) {
				rowSet = getRowSet(sandbox, barObjects.getDataProvider(), barObjects
						.getPrimaryIterator());
				// Metrics are updated from the new set, and the iterator and enabled slots are
				// placed on the data before fillBarData fills it.
				rowInfo.update(rowSet);
				data.setIterator(barObjects.getPrimaryIterator());
				data.setEnabledSlots(rowSet.regions.getSelectedFlags());
				barDataProvider.fillBarData(barObjects.getDataProvider(),
						barObjects.getSecondaryIterator(), data);
			}
			return rowSet;
		}

		/**
		 * Renders row information
		 * 
		 * @param gi
		 *            the graphics context to draw in using row coordinates --
		 *            only rows for which a non-zero height is maintained will
		 *            data be retrieved and drawn; if null no graphics context
		 *            will be used, and the data rendered will be believed to be
		 *            the entire set
		 */
		private void drawBars(Graphics gi) {
			// initialize the calculation
			int rows = dataModel.getNumRows();
			// Painting draws only rows that meet the clip; with a null Graphics every row from the
			// top row is measured and only the slot is kept.
			GanttBarObjects barObjects = new GanttBarObjects();
			// A single GanttBarData and GanttBarObjects are reused for every row; loadRowSet
			// resets the data with data.reset() before each one.
			GanttBarData data = new GanttBarData(timeAxis.getWorkSchedule());
			int y;
			int row;
			Rectangle clipBounds;

			if (gi != null) {
				clipBounds = gi.getClipBounds();

				// initialize length
				rangeStart = timeAxis.toTime(-100);
				// The range end is capped at a fixed maximum time as well as at 100 pixels past
				// the pane's right edge.
				rangeEnd = Math.min(
						timeAxis.toTime(getWidth() + 100),
						4102488000000L);

				if (timeAxis.getPreference().getDateMode() != 0
						&& timeAxis.getPreference().isFilterEnabled()) {
					// A non-null items list switches on break-point collection in buildRegions.
					data.setItems(new ArrayList(20));
				}

				// draw grid lines
				row = Math.max(grid.getTopRow(), 0);
				y = -1;
				// The first pass only finds the y of the last row in the clip, so date grid lines
				// stop at the bottom of the content. Rows follow each other from the top row with
				// no gap, as the grid lays them out, in this walk and in the ones below.
				while (row < rows) {
					if (y > clipBounds.y + clipBounds.height)
						break;
					y += rowModel.getRowHeight(row);
					row++;
				}
				// Grid lines stop at the bottom of the last row found, not at the pane bottom.
				drawDateGridLines(gi, getWidth(), y);

				// draw the link lines
				drawLinks(gi);
			} else {
				// Measuring: Rectangle(width, height) sits at 0,0 with maximum height, so the clip
				// test never stops the walk, and the range runs from the origin to the axis
				// maximum.
				data.setGapped(false);
				clipBounds = new Rectangle(Integer.MAX_VALUE,
						Integer.MAX_VALUE);
				rangeStart = timeAxis.getSelectedPosition();
				rangeEnd = timeAxis.getMaxTime();
			}

			// draw the rows
			int jaggedLowRow = -1;
			int jaggedLowY = -1;
			// Starts inverted so any real span widens it; it ends up bounding every bar, label and
			// symbol measured.
			Slot slot = new Slot(Long.MAX_VALUE, Long.MIN_VALUE);
			RowInfo rowInfo = new RowInfo();
			// Rows start at y -1 as in findRowOf and findRowAt; the height 10 is replaced before
			// first use.
			rowInfo.row = Math.max(grid.getTopRow(), 0);
			rowInfo.y = -1;
			rowInfo.height = 10;
			while (rowInfo.row < rows) {
				rowInfo.setHeight(rowModel.getRowHeight(rowInfo.row));
				if (rowInfo.y > clipBounds.y + clipBounds.height) {
					break;
				}
				// A row is drawn when it has height and its bottom reaches the clip top; the first
				// such row is remembered for extending the break line upward.
				if (rowInfo.height > 0
						&& rowInfo.y + rowInfo.height >= clipBounds.y) // displayed
				{
					if (jaggedLowRow < 0) {
						jaggedLowRow = rowInfo.row;
						jaggedLowY = rowInfo.y;
					}

					drawRow(gi, slot, rowInfo, loadRowSet(gi,
							rowInfo, barObjects, data), data,
							getWidth());
				}
				rowInfo.y += rowInfo.height;
				rowInfo.row++;
			}

			if (gi != null) {
				// The break line is extended beyond the drawn rows: the row after the last drawn
				// one adds its break point, stepping back one row when past the end, and a closing
				// point at the reference date marks where the line ends.
				if (data.getItems() != null && rows > 0) {
					// extend the jagged line past the visible rows
					RowSet rowSet = loadRowSet(gi, rowInfo,
							barObjects, data);
					if (rowSet != null) {
						drawBarRegions(gi, slot, rowInfo, rowSet.regions,
								data, 99);
					}
					if (rowInfo.row >= rows) {
						rowInfo.y -= rowInfo.height;
						rowInfo.row--;
					}

					data.getItems()
							.add(
									new JaggedData(timeAxis.toPixel(timeAxis
											.getPreference().getReferenceDate()), rowInfo.y, 0));
					JaggedData nextData = null;
					// If rows lie above the first drawn one, that row's break point is computed
					// and moved to the front of the list; otherwise the line starts at the
					// reference date just above the pane.
					if (jaggedLowRow > 0) { // not first
						rowInfo.row = jaggedLowRow - 1;
						rowInfo.setHeight(rowModel.getRowHeight(rowInfo.row));
						rowInfo.y = jaggedLowY - rowInfo.height;
						RowSet aboveSet = loadRowSet(gi, rowInfo, barObjects, data);
						if (aboveSet != null) {
							drawBarRegions(gi, slot, rowInfo, aboveSet.regions, data,
									99);
							nextData = (JaggedData) data.getItems().remove(
									data.getItems().size() - 1);
						}
					}
					if (nextData == null) {
						nextData = new JaggedData(timeAxis
								.toPixel(timeAxis.getPreference().getReferenceDate()), -1, 0);
					}
					data.getItems().add(0, nextData);
				}

				drawJaggedLine(gi, data);

				// draw drag handler, if any
				if (dragHandler != null
						&& dragHandler.feedback != null) {
					// Erasing a handler draws its feedback again, so drawing toggles it; the
					// repaint wiped it, so it is drawn once more to stay on screen.
					dragHandler.feedback.draw(gi);
				}
			}

			// adjust time axis
			if (timeAxisAutoFit && !viewPreference.isUseManualDateRange()
					&& slot.getStart() <= slot.getEnd()) {
				// Auto-fit only widens the axis to the measured extent, never narrows it. Example:
				// bars ending past the axis maximum move the maximum out to their end while the
				// minimum stays.
				long newStart = slot.getStart();
				long newFinish = slot.getEnd();
				if (newStart < timeAxis.getMinTime()
						|| newFinish > timeAxis.getMaxTime()) {
					timeAxis
							.setRangeAndSelection(Math
									.min(newStart, timeAxis
											.getMinTime()), timeAxis
									.getSelectedPosition(), Math
									.max(newFinish, timeAxis
											.getMaxTime()), false);
				}
			}
			// The axis range may have changed above, so its cache is dropped and the scrollbar's
			// range recomputed.
			timeAxis.resetCache();
			updateHorizontalScrollBar();
		}

		/**
		 * Painting method
		 */
		@Override
		public void paint(Graphics graphics) {
			// Painting is skipped while an error is already being handled; any Throwable from
			// drawing goes to handleFatal.
			if (!ErrorProcessing.isHandlingError()) {
				try {
					Util.setAntialiasing(graphics, true);
					drawBars(graphics);
				} catch (Throwable e) {
					ErrorProcessing.handleFatal(e,
							"Error during Gantt paint operation.");
				}
			}
		}

		/**
		 * Find the row of the given provider, searching upwards from the top
		 * row as well unless noWrap is set
		 * 
		 * @param provider
		 * @param rowInfo
		 * @param noWrap
		 */
		public boolean findRowOf(FieldDataProvider provider, RowInfo rowInfo,
				boolean noWrap) {
			// Walks down from the top row with y starting at -1. noWrap stops once past the pane
			// height; otherwise rows above the top row are searched upward with negative y.
			// Example: top row 5 and rows of height 20 put row 4 at -20 and row 3 at -40.
			int rows = dataModel.getNumRows();
			int row;
			int y = -1;
			row = Math.max(grid.getTopRow(), 0);
			while (row < rows) {
				int h = rowModel.getRowHeight(row);

				if (noWrap && y > getHeight()) {
					break;
				}

				if (row > -1 && provider == dataModel.getDataProvider(row, -1, false)) {
					rowInfo.provider = provider;
					rowInfo.row = row;
					rowInfo.y = y;
					rowInfo.setHeight(h);
					return true;
				}
				y += h;
				row++;
			}

			// continue upwards from the top row
			if (!noWrap) {
				y = 0;
				for (row = Math.max(grid.getTopRow(), 0) - 1; row >= 0; row--) {
					int h = rowModel.getRowHeight(row);
					y -= h;
					if (provider == dataModel.getDataProvider(row, -1, false)) {
						rowInfo.provider = provider;
						rowInfo.row = row;
						rowInfo.y = y;
						rowInfo.setHeight(h);
						return true;
					}
				}
			}

			return false;
		}

		/**
		 * Find the row at the given y position
		 * 
		 * @param y
		 * @param rowInfo
		 */
		public boolean findRowAt(int y, RowInfo rowInfo) {
			// A row matches when y lies in (rowY, rowY + height]. Example: top row 0 and rows of
			// height 20: y 19 is row 0 and y 20 is row 1.
			int rows = dataModel.getNumRows();
			int rowY = -1;
			int row = Math.max(grid.getTopRow(), 0);
			int rowH = 10;
			while (true) {
				if (row < rows)
					rowH = rowModel.getRowHeight(row);
				else if (rowH <= 0)
					return false;

				if (rowY > getHeight())
					return false;
				if (rowH > 0 && row > -1 && y > rowY && y <= rowY + rowH) {
					rowInfo.provider = dataModel.getDataProvider(row, -1, false);
					rowInfo.row = row;
					rowInfo.y = rowY;
					rowInfo.setHeight(rowH);
					return true;
				}
				rowY += rowH;
				row++;
			}
		}

		/**
		 * @param y
		 * @param centerY
		 * @param spanBefore
		 * @param spanAfter
		 */
		private boolean inRange(int y, int centerY, int spanBefore,
				int spanAfter) {
			// True when y lies within spanBefore before and spanAfter after centerY, both
			// inclusive. Example: centre 100, spans 4 and 0 accept 96 to 100.
			return centerY - spanBefore <= y && y <= centerY + spanAfter;
		}

		/**
		 * @param x
		 * @param slot
		 * @param spanBefore
		 * @param spanAfter
		 */
		private boolean inSlotRange(int x, Slot slot, int spanBefore,
				int spanAfter) {
			// The slot's pixel span widened by spanBefore on the left and spanAfter on the right,
			// both inclusive.
			return timeAxis.toPixel(slot.getStart())
					- spanBefore <= x
					&& x <= timeAxis.toPixel(slot.getEnd())
							+ spanAfter;
		}

		/**
		 * Snap the date to the time scale, unless fine is set
		 * 
		 * @param x
		 * @param fine
		 */
		public long snapDate(long x, boolean fine) {
			// Ctrl (fine) returns the raw time; otherwise the time is moved by a fixed offset and
			// floored with the TimeScale member chosen from the axis's current scale.
			if (fine)
				return x;

			if (timeAxis.getTimeScale() == TimeScale.f
					|| timeAxis.getTimeScale() == TimeScale.g) {
				return TimeScale.f.floorTime(sandbox.getTimeZone(), x + 500);
			} else if (timeAxis.getTimeScale() == TimeScale.h) {
				return TimeScale.g.floorTime(sandbox.getTimeZone(), x + 30
						* 1000);
			} else if (timeAxis.getTimeScale() == TimeScale.i) {
				return TimeScale.h.floorTime(sandbox.getTimeZone(), x + 30
						* 60 * 1000);
			} else {
				return TimeScale.i.floorTime(sandbox.getTimeZone(), x + 12
						* 60 * 60 * 1000);
			}
		}

		/**
		 * Show Date Tip information
		 * 
		 * @param x
		 * @param y
		 * @param action
		 * @param date
		 */
		public void showDateTip(int x, int y, String action, long date) {
			// The tip shows an optional caption line above the formatted date, as HTML in one
			// label.
			StringBuffer text = new StringBuffer();
			text.append("<HTML>");
			if (action != null && action.length() > 0) {
				text.append(action);
				text.append("<BR>");
			}
			text.append(
					FieldDateData.formatDate(sandbox.getTimeZone(), date,
							new FieldDateData.StyleDateFormat()));
			text.append("</HTML>");
			if (tooltipWindow == null) {
				// One window owned by the base frame is created once and reused; later calls only
				// replace the label's text and repack.
				tooltipWindow = new Window(Client.getBaseFrame());
				JLabel label = new JLabel(text.toString());
				tooltipWindow.add(label, BorderLayout.CENTER);
				// The JToolTip is made only to copy its font and colours onto the label.
				JToolTip tip = new JToolTip(); // for the tooltip look
				label.setFont(tip.getFont());
				label.setOpaque(true);
				label
						.setBorder(new CompoundBorder(
								new LineBorder(Color.BLACK), new EmptyBorder(2,
										2, 2, 2)));

				label.setBackground(tip.getBackground());
				label.setForeground(tip.getForeground());
				tooltipWindow.pack();
				tooltipWindow.setVisible(false);

			} else {
				((JLabel) tooltipWindow.getComponent(0)).setText(text
						.toString());
				tooltipWindow.pack();
			}
			// show tooltip
			if (!tooltipWindow.isVisible()) {
				// The tip is placed centred above the point only when it becomes visible; while it
				// stays visible, updates change its text but not its place.
				Point p = getLocationOnScreen();
				tooltipWindow.setLocation(p.x + x - tooltipWindow.getWidth()
						/ 2, p.y + y - tooltipWindow.getHeight());
				tooltipWindow.setVisible(true);
			}
		}

		/**
		 * Update the cursor (preview) or start a drag handler
		 * 
		 * @param event
		 * @param inPreview
		 */
		private void updateDragState(MouseEvent event, boolean inPreview) {
			// inPreview only picks a cursor for mouseMoved; otherwise a handler is created and
			// begun for mousePressed. Both use the same hit rules.
			boolean disposeTip = true;
			Cursor previewCursor = null;
			dragHandler = null;

			// get mouse position
			int x = event.getX();
			int y = event.getY();

			DragRowInfo rowInfo = new DragRowInfo();
			findRowAt(y, rowInfo);
			// Handles are 8 pixels wide; halfEdit below is 4.
			final int editable = 8;

			if (rowInfo.provider instanceof Project) {
				final Project prj = (Project) rowInfo.provider;
				int prjStart = timeAxis.toPixel(prj.getStartTimeValue());
				int prjFinish = timeAxis.toPixel(prj.getFinishTimeValue());
				// A project bar is grabbed between its start and 8 pixels past its finish, only
				// when projects may be edited, and only on the region-1 bar line.
				if (prjStart <= x && x <= prjFinish + editable
						&& Client.canEditProjects()) {
					rowInfo.setHeight(rowModel.getRowHeight(rowInfo.row)); // true
																// height
					rowInfo.setRowSet(getRowSet(sandbox, prj, prj.getTaskListIterator()));
					int rowInfoY = rowInfo.getRowSetY();
					if (rowInfoY <= y && y <= rowInfoY + rowInfo.barHeight) {
						if (inPreview)
							previewCursor = delayCursor;
						else
							dragHandler = new DragStartConstraintHandler();
					}
				}
			} else if (rowInfo.provider instanceof Task) {
				// get the task
				final Task task = (Task) rowInfo.provider;
				// taskStartAt is the pixel of the completion date, found with handleZero 2 so it
				// falls back to the start.
				int taskStart = timeAxis.toPixel(task.getStart(!task.isExpanded()));
				int taskStartAt = timeAxis.toPixel(getTaskDate(task, null,
						getWorkSlots(task), 2));
				int taskSummaryStart = timeAxis.toPixel(task.getStart());
				int taskFinish = timeAxis.toPixel(task.getFinish(!task.isExpanded()));
				final int halfEdit = editable / 2;
				final int finishGap = (taskFinish - taskStartAt);
				// The finish handle is kept at least 8 pixels right of the completion handle.
				// Example: completion at 100 and finish at 103 give a gap of 3, so the finish
				// handle moves to 108.
				if (finishGap < editable) {
					taskFinish += editable - finishGap;
				}
				// The bar counts as hit from its start to 8 pixels past the finish, only in edit
				// mode, and only on the region-1 bar line.
				if (taskStart <= x && x <= taskFinish + editable
						&& Client.isEditMode()) {
					rowInfo.setHeight(rowModel.getRowHeight(rowInfo.row)); // true
																// height
					// retrieve the row set
					rowInfo.setRowSet(getRowSet(sandbox, task, task
							.getSummaryIterator()));
					int rowInfoY = rowInfo.getRowSetY();
					if (rowInfoY <= y && y <= rowInfoY + rowInfo.barHeight) {
						// isCollapsedSummary() tasks allow only linking; their bars skip the finish, complete and
						// delay handles.
						if (!task.isCollapsedSummary()) {
							// Handle priority: finish extend, then completion, then cut or work
							// slots, then delay near the finish, then linking.
							if (inRange(x, taskFinish, 0, editable)
									&& task.isStretchable()) {
								if (inPreview)
									previewCursor = extendCursor;
								else
									dragHandler = new DragFinishHandler();
							} else if (inRange(x, taskStartAt, halfEdit,
									halfEdit)
									&& getCompleteThroughField().canEdit(
											(FieldSandbox) sandbox,
											(FieldDataProvider) task, (Slot) null,
											(FieldContext) null)) {
								if (inPreview)
									previewCursor = percentCursor;
								else
									dragHandler = new DragCompleteHandler();
							} else if (x >= taskSummaryStart - halfEdit) {
								// Shift cuts the task at the snapped date under the mouse; in
								// preview the tip shows the cut date and is kept open.
								if (event.isShiftDown()) {
									long when = snapDate(timeAxis.toTime(x),
											event.isControlDown());
									if (inPreview) {
										previewCursor = cutCursor;
										showDateTip(x, rowInfo.y, resourceBundle
												.getString("CutTip"), when);
										disposeTip = false;
									} else {
										// The cut makes a chunk from the cut date to the task
										// finish, with the cut date as its earliest start and no
										// next chunk.
										dragHandler = new DragChunkHandler(when,
												when, task.getFinish(), Long.MAX_VALUE);
									}
								} else {
									// figure out which interval
									WorkSlotList schedule = new GappedWorkSlotList(
											timeAxis.getWorkSchedule());
									// The gapped work slots decide what is grabbed: the first slot
									// delays the whole task, and a later one moves only that
									// chunk.
									task.fillWorkSlots(schedule);
									if (!schedule.isEmpty2()) {
										Slot prevSlot = null;
										ExtIterator scheduleIt = schedule.iterator();
										scheduleIt.reset();
										while (scheduleIt.hasNext()) {
											Slot slot = (Slot) scheduleIt.next();
											if (inSlotRange(x, slot, halfEdit,
													halfEdit)) {
												if (prevSlot == null) // start +
																		// delay
												{
													if (task.isDelayable(true)
															|| task.hasDelay()) {
														if (inPreview)
															previewCursor = delayCursor;
														else
															dragHandler = new DragDelayHandler();
													}
												} else // edit chunk
												{
													if (inPreview)
														previewCursor = delayCursor;
													else {
														long nextStart = Long.MAX_VALUE;
														// The next slot's start limits how far the chunk may
														// move; the loop ends right after, so consuming it
														// here is harmless.
														if (scheduleIt.hasNext()) {
															nextStart = ((Slot) scheduleIt
																	.next()).getStart();
														}
														dragHandler = new DragChunkHandler(
																prevSlot.getEnd(), slot
																		.getStart(), slot
																		.getEnd(), nextStart);
													}
												}
												break;
											} else {
												prevSlot = slot;
											}
										}
										// Nothing matched and the mouse is within 4 pixels before
										// the finish, so a delayable task is delayed.
										if (((inPreview && previewCursor == null) || (!inPreview && dragHandler == null))
												&& inRange(x, taskFinish,
														halfEdit, 0)
												&& (task.isDelayable(true) || task.hasDelay())) {
											if (inPreview)
												previewCursor = delayCursor;
											else
												dragHandler = new DragDelayHandler();
										}
									} else if (task.isDelayable(true)
											|| task.hasDelay()) {
										if (inPreview)
											previewCursor = delayCursor;
										else
											dragHandler = new DragDelayHandler();
									}
								}
							}
						}
						// fall back to linking
						if (inPreview) {
							if (previewCursor == null)
								previewCursor = linkCursor;
						} else {
							if (dragHandler == null)
								dragHandler = new DragLinkHandler();
						}
					}
				}

				// update selected task if relevant
				if (!inPreview
						&& task != sandbox
								.getCurrentTask(((DockableComponent) getActionDelegator(Gantt.this))
										.getTabId())) {
					// A press on a task that is not the tab's current task makes it current and
					// fires 105; the delegator must be a DockableComponent for this cast.
					sandbox.setCurrent(2, task);
					sandbox.getSandboxMessenger().fire(this, 105);
				}
			}

			// done
			if (inPreview) {
				// The tip closes on every move except over a cut, whose preview shows it.
				if (disposeTip && tooltipWindow != null) {
					tooltipWindow.dispose();
					tooltipWindow = null;
				}
				// A null cursor falls back to the parent's cursor.
				setCursor(previewCursor);
			} else if (dragHandler != null) {
				// activate sets the handler's cursor before begin records the anchor time and row
				// and draws the first feedback.
				dragHandler.activate();
				dragHandler.begin(event, rowInfo);
				lastDragHandler = dragHandler;
			}
		}

		@Override
		public void mouseMoved(MouseEvent event) {
			// Only updates the cursor and tip; nothing is edited while moving.
			updateDragState(event, true);
		}

		@Override
		public void mousePressed(MouseEvent event) {
			// The pane takes focus first, so the focus notice fires even when the press does
			// nothing else.
			try {
				requestFocus();
				if (!isInitialized()) {
					return;
				}
				updateDragState(event, false);
				// A started drag takes priority over link hit-testing; a drag or a miss clears any
				// hovered link, while a hit repaints so drawLinks draws it dashed.
				if (dragHandler != null || !hitTestLink(event.getPoint())) {
					if (hoveredLink != null) {
						hoveredLink = null;
						repaint();
					}
					return;
				}
				repaint();
			} catch (Throwable e) {
				ErrorProcessing.reportWithContext(e, "Exception caught in Gannt.mousePressed");
			}
		}

		@Override
		public void mouseDragged(MouseEvent event) {
			if (dragHandler != null) {
				boolean erase = true;
				// The row band is inclusive at both edges.
				boolean outsideRow = !(event.getY() >= dragHandler.rowInfo.y
						&& event.getY() <= dragHandler.rowInfo.y
								+ dragHandler.rowInfo.height);
				// A link drag that started from another handler returns to that handler when the
				// mouse comes back into the row; a link drag begun as a link has nothing to return
				// to.
				if (dragHandler instanceof DragLinkHandler) {
					// back into the row: resume the original drag
					if (!outsideRow && lastDragHandler != dragHandler) {
						dragHandler.erase();
						dragHandler = lastDragHandler;
						dragHandler.resetBounds();
						dragHandler.activate();
						erase = false;
					}
				} else if (outsideRow
						&& !(dragHandler instanceof DragStartConstraintHandler)) {
					// out of the row: switch to linking
					dragHandler.erase();
					// Any handler except the project's start-constraint handler turns into linking
					// once the mouse leaves its row; the new handler keeps the anchor and row.
					dragHandler = new DragLinkHandler(dragHandler);
					dragHandler.activate();
					tooltipWindow.setVisible(false);
					erase = false;
				}
				// erase draws the feedback once more to remove it; after a switch the old feedback
				// is already erased and the new one is not yet drawn, so erasing again would draw
				// it instead.
				if (erase) {
					dragHandler.erase();
				}
				dragHandler.drag(event);
			}
		}

		@Override
		public void mouseReleased(MouseEvent event) {
			// A drag ends with its tip closed and finish applying the edit; a release that is a
			// popup trigger with no drag opens the zoom menu.
			try {
				if (isInitialized()) {
					if (dragHandler != null) {
						if (tooltipWindow != null) {
							tooltipWindow.dispose();
							tooltipWindow = null;
						}
						dragHandler.finish(event);
						dragHandler = null;
					} else if (event.isPopupTrigger()) {
					JPopupMenu menu = new JPopupMenu();
					ZoomInAction zoomInAction = new ZoomInAction();
					// Fresh command listeners serve the popup's actions, apart from those
					// registered with the delegator.
					zoomInAction.addListener(new ZoomInCommand());
					ExtJMenuItem zoomInItem = new ExtJMenuItem(zoomInAction);
					zoomInItem.setIcon(null);
					menu.add(zoomInItem);
					ZoomOutAction zoomOutAction = new ZoomOutAction();
					zoomOutAction.addListener(new ZoomOutCommand());
					ExtJMenuItem zoomOutItem = new ExtJMenuItem(zoomOutAction);
					zoomOutItem.setIcon(null);
					menu.add(zoomOutItem);
					menu.show(this, event.getX(), event.getY());
					}
				}
			} catch (Throwable e) {
				ErrorProcessing.reportWithContext(e, "Exception caught in Gantt.mouseReleased");
			}
		}

		@Override
		public void mouseExited(MouseEvent event) {
		}

		@Override
		public void mouseEntered(MouseEvent event) {
		}

		@Override
		public void mouseClicked(MouseEvent event) {
			// A double click on a link opens its dialog; hitTestLink stores the link in
			// hoveredLink first.
			if (isInitialized() && event.getClickCount() >= 2
					&& hitTestLink(event.getPoint())) {
				new LinkDialog(sandbox, hoveredLink).show();
			}
		}

		@Override
		public void focusGained(FocusEvent event) {
			// Every focus gain fires notice 100.
			sandbox.getSandboxMessenger().fire(this, 100);
		}

		@Override
		public void focusLost(FocusEvent event) {
		}

		/**
		 * Bar pane drag handler
		 */
		class DragHandler {
			/**
			 * Base drag handler whose methods do nothing. The lifecycle is activate, begin, drag
			 * for each move, finish on release; erase and resetBounds serve handler switches and
			 * auto-scroll. anchor is the time under the press.
			 */
			public long anchor;
			public DragRowInfo rowInfo;
			public InvertGraphic feedback;

			public DragHandler() {
			}

			/**
			 * Copies only the anchor and row, not the feedback; the new handler builds its own.
			 */
			public DragHandler(DragHandler handler) {
				anchor = handler.anchor;
				rowInfo = handler.rowInfo;
			}

			public void activate() {
			}

			public void begin(MouseEvent event, DragRowInfo rowInfo) {
				anchor = timeAxis.toTime(event.getX());
				this.rowInfo = rowInfo;
			}

			public void drag(MouseEvent event) {
			}

			public void finish(MouseEvent event) {
			}

			public void erase() {
			}

			public void resetBounds() {
			}

			/**
			 * Scroll when dragging outside the pane
			 * 
			 * @return true if scrolled
			 */
			public boolean autoScroll(MouseEvent event, RowInfo rowInfo) {
				// One axis step per call when the mouse is left or right of the pane, and one row
				// when above or below it. Returns true if anything scrolled, so callers recompute
				// their feedback bounds.
				boolean scroll = false;

				PlainDate date = new PlainDate(sandbox.getTimeZone(),
						timeAxis.getSelectedPosition());
				if (event.getX() > BarPane.this.getWidth()) {
					timeAxis.advanceDate(date, 1);
					scroll = true;
				} else if (event.getX() < 0) {
					timeAxis.retreatDate(date, 1);
					scroll = true;
				}

				// scroll as commanded
				if (scroll) {
					timeAxis.setSelectedTime(date.getMillis());
					// The scrollbar follows the new origin; its adjustment event comes back
					// through HorizontalScroll and finds the date already set.
					horizontalScrollBar.setValue(timeAxis
							.dateToScrollValue(timeAxis.getSelectedPosition()));
					timeAxis.repaint();
					barPane.repaint();
				}

				if (event.getY() > BarPane.this.getHeight()) {
					if (grid.getTopRow() < dataModel.getNumRows() - 1) {
						scroll = true;
						grid.setScrollRow(grid.getTopRow() + 1);
						// After a row scroll the dragged row is searched again, upward too, so
						// rowInfo.y follows the row on screen.
						findRowOf(rowInfo.provider, rowInfo, false);
					}
				} else if (event.getY() < 0 && grid.getTopRow() > 0) {
					scroll = true;
					grid.setScrollRow(grid.getTopRow() - 1);
					findRowOf(rowInfo.provider, rowInfo, false);
				}

				return scroll;
			}
		}

		/**
		 * Stretches the task's finish; the feedback is an inverted frame from bar start to bar
		 * finish whose right edge follows the mouse.
		 */
		class DragFinishHandler extends DragHandler {
			public DragFinishHandler() {
				super();
			}

			@Override
			public void activate() {
				setCursor(extendCursor);
			}

			@Override
			public void erase() {
				// Drawing inverted feedback a second time removes it, so erase draws it again.
				feedback.draw(getGraphics());
			}

			@Override
			public void resetBounds() {
				int rowInfoY = rowInfo.getRowSetY();
				Task task = (Task) rowInfo.provider;
				// The frame covers the task's start to finish on the region-1 bar line.
				feedback.setFirstCorner(timeAxis.toPixel(task.getStart()), rowInfoY);
				feedback.setSecondCorner(timeAxis.toPixel(task.getFinish()), rowInfoY
						+ rowInfo.barHeight);
			}

			@Override
			public void begin(MouseEvent event, DragRowInfo rowInfo) {
				super.begin(event, rowInfo);
				feedback = InvertGraphic.createFrame();
				resetBounds();
				feedback.draw(getGraphics());

				// show date tip
				Task task = (Task) rowInfo.provider;
				showDateTip(event.getX(), rowInfo.y, resourceBundle
						.getString("FinishAtTip"), task.getFinish());
			}

			@Override
			public void drag(MouseEvent event) {
				if (autoScroll(event, rowInfo)) {
					resetBounds();
				}

				// update extension
				final Task task = (Task) rowInfo.provider;
				// The preview finish never goes before the task start.
				long finish = Math.max(snapDate(timeAxis
						.toTime(event.getX()), event.isControlDown()), task.getStart());
				// The bottom edge is kept while only the right edge moves.
				feedback.setSecondCorner(timeAxis.toPixel(finish), feedback.getY2());
				feedback.draw(getGraphics());
				showDateTip(event.getX(), rowInfo.y, resourceBundle
						.getString("FinishAtTip"), finish);
			}

			@Override
			public void finish(MouseEvent event) {
				final Task task = (Task) rowInfo.provider;
				long plainDate = timeAxis.toTime(event.getX());
				// The new finish never comes before getCompleteThroughOrStart(), the same bound used for the completion
				// date.
				long finishTime = Math.max(snapDate(plainDate,
						event.isControlDown()), task.getCompleteThroughOrStart());
				// Each edit is wrapped in a named undo step opened with beginEdit() and closed with endEdit();
				// notice 101 then tells listeners the data changed.
				sandbox.getUndoManager().beginEdit("Modify_Duration", 101);
				// The finish is moved, then the task and project are recomputed before the undo
				// edit closes.
				task.moveFinish(finishTime);
				task.update();
				task.getProject().refresh();
				sandbox.getUndoManager().endEdit();
				sandbox.getSandboxMessenger().fire(this, 101);
			}
		}

		/**
		 * Drags the completion point; the preview is drawn by redrawing the row straight onto the
		 * pane's Graphics instead of inverted feedback.
		 */
		class DragCompleteHandler extends DragHandler {
			public DragCompleteHandler() {
				super();
			}

			@Override
			public void activate() {
				setCursor(percentCursor);
			}

			@Override
			public void begin(MouseEvent event, DragRowInfo rowInfo) {
				super.begin(event, rowInfo);

				// show date tip
				Task task = (Task) rowInfo.provider;
				// The tip opens at the current completion date, or at the start if there is none.
				showDateTip(event.getX(), rowInfo.y, resourceBundle
						.getString("CompleteToTip"), task.getCompleteThroughOrStart());
			}

			@Override
			public void drag(MouseEvent event) {
				autoScroll(event, rowInfo);

				Task task = (Task) rowInfo.provider;
				// The preview date is snapped and held between the task's start and finish.
				long plainDate = Math.min(Math.max(snapDate(timeAxis
						.toTime(event.getX()), event.isControlDown()), task.getStart()),
						task.getFinish());

				// draw the progress up to the dragged date
				ExtIterator summaryIterator = task
						.getSummaryIterator();
				RowSet rowSet = getRowSet(sandbox, task,
						summaryIterator);
				// A fresh RowInfo update and bar data are used, so the shared paint data is not
				// touched.
				rowInfo.update(rowSet);
				GanttBarData data = new GanttBarData(timeAxis
						.getWorkSchedule(), rangeStart, rangeEnd, !viewPreference
						.isDetailedBars());
				data.setIterator(summaryIterator);
				data.setEnabledSlots(rowSet.regions.getSelectedFlags());
				barDataProvider.fillBarData(task, null, data);
				data.setCompleteThrough(plainDate);
				// Passing viewWidth 0 keeps the divider from being drawn across the row again; the
				// next normal repaint replaces this preview.
				drawRow(getGraphics(), null, rowInfo, rowSet, data, 0);

				// show date tip
				showDateTip(event.getX(), rowInfo.y, resourceBundle
						.getString("CompleteToTip"), plainDate);
			}

			@Override
			public void finish(MouseEvent event) {
				final Task task = (Task) rowInfo.provider;
				long completeTime = snapDate(timeAxis
						.toTime(event.getX()), event.isControlDown());
				final Field field = getCompleteThroughField();

				// modify field
				sandbox.getUndoManager().beginEdit("Modify_Completed_Region", 101);
				try {
					int fieldValueType = field.getDataType2();

					// A date field stores the snapped time: before the start it is cleared to -1,
					// after the finish it becomes the finish.
					if (fieldValueType == 4) {
						if (completeTime < task.getStart()) {
							completeTime = -1;
						} else if (completeTime > task.getFinish()) {
							completeTime = task.getFinish();
						}
						field.storeData(sandbox, task, new FieldDateData(
								sandbox, completeTime), null, null);
					} else if (fieldValueType == 1) {
						// A percentage field stores the share of working time up to the date.
						// Example: 4 of 16 working hours before the date give 0.25; at or past the
						// end gives 1.0 and at or before the start 0.
						WorkSlotList schedule = getWorkSlots(task);
						double percent = 0;
						if (completeTime >= schedule.getEnd()) {
							percent = 1.0;
						} else if (completeTime > schedule.getStart()) {
							long total = schedule.getTotalLength();
							if (total > 0)
								percent = ((double) schedule
										.overlapLength(0, completeTime))
										/ total;
						}
						field.storeData(sandbox, task, new FieldDoubleData(
								sandbox, percent), null, null);
					}

					// refresh the task
					task.getProject().refresh();
				} catch (FieldPutDataException e) {
					// A failed store cancels the edit; endEdit still closes it and notice 101
					// still fires.
					sandbox.getUndoManager().cancelEdit();
				}
				sandbox.getUndoManager().endEdit();
				sandbox.getSandboxMessenger().fire(this, 101);
			}
		}

		/**
		 * Delays the task by dragging its whole bar; offsetX keeps the frame under the point that
		 * was grabbed.
		 */
		class DragDelayHandler extends DragHandler {
			public int offsetX;
			/**
			 * The earliest start allowed when the pin date may be moved; -1 when that does not
			 * apply.
			 */
			public long pinTime = -1;

			public DragDelayHandler() {
				super();
			}

			@Override
			public void activate() {
				setCursor(delayCursor);
			}

			@Override
			public void erase() {
				feedback.draw(getGraphics());
			}

			@Override
			public void resetBounds() {
				int rowInfoY = rowInfo.getRowSetY();
				Task task = (Task) rowInfo.provider;
				feedback.setFirstCorner(timeAxis.toPixel(task.getStart()), rowInfoY);
				feedback.setSecondCorner(timeAxis.toPixel(task.getFinish()), rowInfoY
						+ rowInfo.barHeight);
			}

			@Override
			public void begin(MouseEvent event, DragRowInfo rowInfo) {
				super.begin(event, rowInfo);
				feedback = InvertGraphic.createFrame();
				resetBounds();
				feedback.draw(getGraphics());

				// show date tip
				Task task = (Task) rowInfo.provider;
				showDateTip(event.getX(), rowInfo.y, resourceBundle
						.getString("DelayToTip"), task.getStart());
				offsetX = event.getX() - feedback.getX1();

				// calculate pin time
				if (task.getPinDate() >= 0
						&& task.getProject().isForwardScheduled()
						&& !task.hasActualStart()
						&& !task.isAdjustmentDisabled()) {
					long pinDate = task.getPinDate();
					task.setPinDate(-1);
					task.applyStartDelay();
					pinTime = task.getUndelayedStart();
					task.setPinDate(pinDate);
					task.applyStartDelay();
				}

			}

			@Override
			public void drag(MouseEvent event) {
				if (autoScroll(event, rowInfo)) {
					resetBounds();
				}

				// update delay
				String format = resourceBundle
						.getString("DelayToTip");
				// The frame's width is kept while it moves; both schedule directions move the
				// whole bar.
				int width = feedback.getX2() - feedback.getX1();
				final Task task = (Task) rowInfo.provider;
				long date;
				// isForwardScheduled() on the project picks forward or backward delay: forward moves the start,
				// backward moves the finish. Both keep the bar width.
				if (task.getProject().isForwardScheduled()) {
					// Forward: the left edge follows the mouse, held no earlier than the
					// complete-through date for a gap, than pinTime when pinned, or else than the
					// undelayed start.
					date = snapDate(timeAxis
							.toTime(event.getX()
									- offsetX), event.isControlDown());
					if (task.getGapResumeDate() >= 0) {
						date = Math.max(date, task.getCompleteThroughOrStart());
					} else if (pinTime >= 0) {
						date = Math.max(date, pinTime);
						if (date < task.getUndelayedStart()) {
							// Between pinTime and the undelayed start the drag moves the pin date,
							// so the tip says so.
							format = resourceBundle
									.getString("Pin_Date_at_");
						}
					} else {
						date = Math.max(date, task.getUndelayedStart());
					}
					feedback.setX1(timeAxis.toPixel(date));
					feedback.setX2(feedback.getX1() + width);
				} else {
					// Backward: the right edge follows the mouse, held no later than the pinned
					// finish or else the undelayed finish.
					date = snapDate(timeAxis
							.toTime(event.getX()
									- offsetX + width), event.isControlDown());
					if (task.getPinnedFinish() >= 0) {
						date = Math
								.min(date, task.getPinnedFinish());
					} else {
						date = Math
								.min(date, task.getUndelayedFinish());
					}
					feedback.setX2(timeAxis.toPixel(date));
					feedback.setX1(feedback.getX2() - width);
				}
				feedback.draw(getGraphics());
				showDateTip(event.getX(), rowInfo.y, format, date);
			}

			@Override
			public void finish(MouseEvent event) {
				final Task task = (Task) rowInfo.provider;
				// The same limits as in drag are applied to the release point; the undo edit is
				// renamed for gap and pin edits.
				sandbox.getUndoManager().beginEdit("Modify_Delay", 101);
				if (task.getProject().isForwardScheduled()) {
					long date = snapDate(timeAxis
							.toTime(event.getX()
									- offsetX), event.isControlDown());
					if (task.getGapResumeDate() >= 0) {
						date = Math.max(date, task.getCompleteThroughOrStart());
						sandbox.getUndoManager().setEditName("Modify_Gap");
						// A task with a gap moves its resume date rather than its start.
						task.moveResumeDate(date, true);
					} else if (pinTime >= 0) {
						date = Math.max(date, pinTime);
						if (date < task.getUndelayedStart()) {
							sandbox.getUndoManager().setEditName("Modify_PinDate");
							task.delayStartTo(date);
							// Moving before the undelayed start also moves the pin date to match
							// the new start.
							task.setPinDate(task.getPinDateForStart(date));
						} else {
							task.delayStartTo(date);
						}
					} else {
						task.delayStartTo(Math.max(date, task.getUndelayedStart()));
					}
				} else {
					// Backward scheduling moves the finish, computed from the frame's right edge.
					int width = feedback.getX2() - feedback.getX1();
					task.delayFinishTo(Math.min(snapDate(timeAxis
							.toTime(event.getX()
									- offsetX + width), event.isControlDown()),
							task.getUndelayedFinish()));
				}
				task.update();
				// refresh the task
				task.getProject().refresh();
				sandbox.getUndoManager().endEdit();
				sandbox.getSandboxMessenger().fire(this, 101);
			}
		}

		class DragChunkHandler extends DragHandler {
			/**
			 * The chunk's current span, the earliest start it may move to, and the start of the
			 * next chunk (Long.MAX_VALUE when there is none).
			 */
			public long minStart;
			public long chunkStart;
			public long chunkFinish;
			public long nextStart;
			public int offsetX;

			/**
			 * @param minStart
			 * @param chunkStart
			 * @param chunkFinish
			 * @param nextStart
			 */
			public DragChunkHandler(long minStart, long chunkStart,
					long chunkFinish, long nextStart) {
				super();
				this.minStart = minStart;
				this.chunkStart = chunkStart;
				this.chunkFinish = chunkFinish;
				this.nextStart = nextStart;
			}

			@Override
			public void activate() {
				setCursor(delayCursor);
			}

			@Override
			public void erase() {
				feedback.draw(getGraphics());
			}

			@Override
			public void resetBounds() {
				int rowInfoY = rowInfo.getRowSetY();
				// The frame covers the chunk's own span, not the whole task.
				feedback.setFirstCorner(timeAxis.toPixel(chunkStart), rowInfoY);
				feedback.setSecondCorner(timeAxis.toPixel(chunkFinish), rowInfoY + rowInfo.barHeight);
			}

			@Override
			public void begin(MouseEvent event, DragRowInfo partRowInfo) {
				super.begin(event, partRowInfo);
				feedback = InvertGraphic.createFrame();
				resetBounds();
				feedback.draw(getGraphics());

				// show date tip
				offsetX = event.getX() - feedback.getX1();
				showDateTip(event.getX(), partRowInfo.y, resourceBundle
						.getString("DelayToTip"), chunkStart);
			}

			/**
			 * Keep the chunk between its minimum start and the next chunk
			 * 
			 * @param date
			 */
			private long clampChunk(long date) {
				// Keeps the chunk after minStart and, when a next chunk exists, its right edge
				// before that chunk. Example: a 40-pixel chunk before a next chunk at pixel 300 is
				// held at a start pixel of 261.
				if (date <= minStart) {
					date = minStart;
				} else if (nextStart < Long.MAX_VALUE) {
					int width = feedback.getX2() - feedback.getX1();
					int xPos = timeAxis.toPixel(date);
					if (timeAxis.toTime(xPos + width) > nextStart) {
						date = timeAxis.toTime(timeAxis
								.toPixel(nextStart)
								- width + 1);
					}
				}
				return date;
			}

			/**
			 * @param event
			 */
			@Override
			public void drag(MouseEvent event) {
				if (autoScroll(event, rowInfo)) {
					resetBounds();
				}

				// update the delay
				long date = clampChunk(snapDate(timeAxis.toTime(event
						.getX()
						- offsetX), event.isControlDown()));
				int width = feedback.getX2() - feedback.getX1();
				feedback.setX1(timeAxis.toPixel(date));
				feedback.setX2(feedback.getX1() + width);
				feedback.draw(getGraphics());
				showDateTip(event.getX(), rowInfo.y, resourceBundle
						.getString("DelayToTip"), date);
			}

			@Override
			public void finish(MouseEvent event) {
				Task task = (Task) rowInfo.provider;
				long date = clampChunk(snapDate(timeAxis.toTime(event
						.getX()
						- offsetX), event.isControlDown()));
				sandbox.getUndoManager().beginEdit("Modify_Gap", 101);
				// The chunk's work moves from its old span to the clamped date, then the project
				// refreshes inside the undo edit.
				task.moveWork(chunkStart, chunkFinish, date);

				// refresh the task
				task.getProject().refresh();
				sandbox.getUndoManager().endEdit();
				sandbox.getSandboxMessenger().fire(this, 101);
			}
		}

		/**
		 * Draws a rubber-band line from the anchor on the bar's middle to the mouse and, on
		 * release, links the task to the one under the mouse.
		 */
		class DragLinkHandler extends DragHandler {
			public DragLinkHandler() {
				super();
			}

			/**
			 * Used when another drag leaves its row: the line starts at zero length at the anchor
			 * and is first drawn by drag.
			 */
			public DragLinkHandler(DragHandler handler) {
				super(handler);
				int rowInfoY = rowInfo.getRowSetY();
				feedback = InvertGraphic.createLine();
				feedback.setFirstCorner(timeAxis.toPixel(anchor), rowInfoY
						+ rowInfo.barHeight / 2 + 1);
				feedback.setSecondCorner(feedback.getX1(), feedback.getY1());
			}

			@Override
			public void erase() {
				feedback.draw(getGraphics());
			}

			@Override
			public void activate() {
				setCursor(linkCursor);
			}

			@Override
			public void begin(MouseEvent event, DragRowInfo rowInfo) {
				super.begin(event, rowInfo);
				int rowInfoY = rowInfo.getRowSetY();
				feedback = InvertGraphic.createLine();
				feedback.setFirstCorner(timeAxis.toPixel(anchor), rowInfoY
						+ rowInfo.barHeight / 2 + 1);
				feedback.setSecondCorner(event.getX(), event.getY());
				feedback.draw(getGraphics());
			}

			@Override
			public void drag(MouseEvent event) {
				autoScroll(event, rowInfo);
				// The start is recomputed on every move, since auto-scroll may have moved the row
				// or the axis.
				feedback.setFirstCorner(timeAxis.toPixel(anchor), rowInfo.getRowSetY()
						+ rowInfo.barHeight / 2 + 1);
				feedback.setSecondCorner(event.getX(), event.getY());
				feedback.draw(getGraphics());
			}

			/**
			 * The line is erased first; a release over a different task creates the link, and
			 * anywhere else nothing changes.
			 */
			@Override
			public void finish(MouseEvent event) {
				final Task task = (Task) rowInfo.provider;

				// undo
				feedback.draw(getGraphics());

				// find the other task
				RowInfo linkInfo = new RowInfo();
				findRowAt(event.getY(), linkInfo);
				if (rowInfo.provider != linkInfo.provider
						&& linkInfo.provider instanceof Task) {
					// create link
					sandbox.getUndoManager().beginEdit("Create_Link", 101);
					try {
						// The preference decides the direction: the dragged task is the
						// predecessor unless the view links successor to predecessor.
						if (viewPreference.isPredecessorToSuccessor()) {
							TaskLink.create(sandbox, task, (Task) linkInfo.provider);
						} else {
							TaskLink.create(sandbox, (Task) linkInfo.provider, task);
						}
						task.getProject().refresh();
						sandbox.getUndoManager().endEdit();
						sandbox.getSandboxMessenger().fire(this, 101);
					} catch (Exception e) {
						MessageDialog.showNotice(e.getMessage());
						sandbox.getUndoManager().cancelEdit();
						sandbox.getUndoManager().endEdit();
					}
				}
			}
		}

		/**
		 * Moves a project's start constraint by dragging the project bar.
		 */
		class DragStartConstraintHandler extends DragHandler {
			/**
			 * Looked up once per handler.
			 */
			private String label = resourceBundle
					.getString("Start_Constraint_to_");
			public int offsetX;

			public DragStartConstraintHandler() {
				super();
			}

			@Override
			public void activate() {
				setCursor(delayCursor);
			}

			@Override
			public void erase() {
				feedback.draw(getGraphics());
			}

			@Override
			public void resetBounds() {
				int rowInfoY = rowInfo.getRowSetY();
				Project project = (Project) rowInfo.provider;
				feedback.setFirstCorner(timeAxis.toPixel(project.getStartTimeValue()), rowInfoY);
				feedback.setSecondCorner(timeAxis.toPixel(project.getFinishTimeValue()), rowInfoY
						+ rowInfo.barHeight);
			}

			@Override
			public void begin(MouseEvent event, DragRowInfo rowInfo) {
				super.begin(event, rowInfo);
				feedback = InvertGraphic.createFrame();
				resetBounds();
				feedback.draw(getGraphics());

				// show date tip
				Project project = (Project) rowInfo.provider;
				showDateTip(event.getX(), rowInfo.y, label, project.getStartTimeValue());
				offsetX = event.getX() - feedback.getX1();
			}

			@Override
			public void drag(MouseEvent event) {
				if (autoScroll(event, rowInfo)) {
					resetBounds();
				}

				// update constraint extension
				long date = snapDate(timeAxis.toTime(event.getX()
						- offsetX), event.isControlDown());
				int width = feedback.getX2() - feedback.getX1();
				feedback.setX1(timeAxis.toPixel(date));
				feedback.setX2(feedback.getX1() + width);
				feedback.draw(getGraphics());
				showDateTip(event.getX(), rowInfo.y, label, date);
			}

			@Override
			public void finish(MouseEvent event) {
				final Project project = (Project) rowInfo.provider;
				sandbox.getUndoManager().beginEdit("Modify_Start_Constraint", 101);
				// The project is moved to the snapped start, rescheduled and refreshed inside one
				// undo edit.
				project.moveStart(snapDate(timeAxis.toTime(event.getX()
						- offsetX), event.isControlDown()));
				project.rescheduleAndRecalculate();
				project.refresh();
				sandbox.getUndoManager().endEdit();
				sandbox.getSandboxMessenger().fire(this, 101);
			}
		}

		/**
		 * One point of the jagged break line: x, the top y, and the height drawn downward from it.
		 */
		class JaggedData {
			public int x;
			public int y;
			public int height;

			public JaggedData() {
			}

			public JaggedData(int x, int y, int height) {
				this.x = x;
				this.y = y;
				this.height = height;
			}
		}

		/**
		 * An axis-aligned polyline of at most six points; addX keeps the previous y and addY keeps
		 * the previous x. The longest path LinkMetrics builds uses all six.
		 */
		class LinkPoints {
			private int[] xs = new int[6];
			private int[] ys = new int[6];
			private int count;
			private Rectangle bounds;

			/**
			 * Constructor
			 */
			public LinkPoints() {
				reset();
			}

			public void reset() {
				count = 0;
			}

			public void add(int x, int y) {
				xs[count] = x;
				ys[count] = y;
				count++;
			}

			public void addX(int x) {
				xs[count] = x;
				ys[count] = ys[count - 1];
				count++;
			}

			public void addY(int y) {
				xs[count] = xs[count - 1];
				ys[count] = y;
				count++;
			}

			public void draw(Graphics gi) {
				for (int i = 0; i + 1 < count; i++) {
					gi.drawLine(xs[i], ys[i], xs[i + 1], ys[i + 1]);
				}
			}

			/**
			 * Each segment is hit within a 5-pixel band around it, 2 pixels either side; a
			 * diagonal segment fails Verify.
			 */
			public boolean contains(Point point) {
				if (bounds == null) {
					bounds = new Rectangle();
				}
				for (int i = 0; i + 1 < count; i++) {
					if (xs[i] == xs[i + 1]) {
						bounds.setBounds(xs[i] - 2, Math.min(ys[i],
								ys[i + 1]), 5, Math.abs(ys[i] - ys[i + 1]));
						if (bounds.contains(point)) {
							return true;
						}
					} else if (ys[i] == ys[i + 1]) {
						bounds.setBounds(Math.min(xs[i], xs[i + 1]), ys[i] - 2,
								Math.abs(xs[i] - xs[i + 1]), 5);
						if (bounds.contains(point)) {
							return true;
						}
					} else {
						Verify.verify(false,
								"This method only works for vertical or horizontal lines");
					}
				}
				return false;
			}
		}

		/**
		 * Computes one link's path, so it can be drawn or hit-tested; drawLinks and hitTestLink
		 * reuse one instance for every link.
		 */
		class LinkMetrics {
			private LinkPoints points;

			/**
			 * Constructor for the link metrics calculation object
			 */
			public LinkMetrics() {
				points = new LinkPoints();
			}

			/**
			 * Recompute the points of the given link
			 * 
			 * @param link
			 *            the link whose metrics to recompute
			 */
			public void compute(TaskLink link) {
				// Recomputes from scratch: a link touching a hidden task, or with both tasks on
				// the same side off screen, leaves no points.
				boolean predOnScreen = false;
				boolean succOnScreen = false;
				points.reset();

				final Task predecessor = link.getPredecessor();
				final Task successor = link.getSuccessor();
				// Links touching a isHiddenFromGantt() task are not computed, and a link whose two tasks are both
				// above or both below the view is skipped.
				if (!predecessor.isHiddenFromGantt() && !successor.isHiddenFromGantt()) {
					// both above or both below the visible rows
					if (predecessor.getViewPosition() == -1
							&& successor.getViewPosition() == -1) {
						return;
					}
					if (predecessor.getViewPosition() == 1
							&& successor.getViewPosition() == 1) {
						return;
					}

					// The predecessor's bars are measured without drawing over an unlimited range;
					// link type 1 takes its start, any other type its end.
					GanttBarData data = new GanttBarData(timeAxis.getWorkSchedule(),
							0L, Long.MAX_VALUE, false);
					Slot slot = new Slot(Long.MAX_VALUE, Long.MIN_VALUE);

					// predecessor X
					RowInfo rowInfo = new RowInfo();
					ExtIterator summaryIterator1 = predecessor
							.getSummaryIterator();
					RowSet rowSet1 = getRowSet(sandbox, predecessor,
							summaryIterator1);
					data.setIterator(summaryIterator1);
					data.setEnabledSlots(rowSet1.regions.getSelectedFlags());
					barDataProvider.fillBarData(predecessor, summaryIterator1, data);
					int predRegion;
					int predX;
					if (link.getLinkType() == 1) {
						predRegion = 1;
						drawBarRegions(null, slot, rowInfo, rowSet1.regions, data,
								rowSet1.regions.getRegion(predRegion).getRow());
						if (slot.getStart() > slot.getEnd()) {
							return;
						}
						predX = timeAxis.toPixel(slot.getStart());
					} else {
						predRegion = 1;
						drawBarRegions(null, slot, rowInfo, rowSet1.regions, data,
								rowSet1.regions.getRegion(predRegion).getRow());
						if (slot.getStart() > slot.getEnd()) {
							return;
						}
						predX = timeAxis.toPixel(slot.getEnd());
					}

					// predecessor Y, off screen above or below if not visible
					int predY;
					// Off-screen tasks sit 10 pixels above or below the pane so the line runs out
					// of view; on-screen ones use the middle of their bar line.
					if (predecessor.getViewPosition() == -1) {
						predY = -10;
					} else if (predecessor.getViewPosition() == 1) {
						predY = BarPane.this.getHeight() + 10;
					} else {
						if (!findRowOf(predecessor, rowInfo, true)) {
							return;
						}
						rowInfo.update(rowSet1);
						predY = rowInfo.regionY(rowSet1.regions.getRegion(predRegion).getRow())
								+ rowInfo.barHeight / 2;
						predOnScreen = true;
					}

					// successor X
					data.reset();
					slot.setRange(Long.MAX_VALUE, Long.MIN_VALUE);
					RowInfo succInfo = new RowInfo();
					ExtIterator summaryIterator2 = successor.getSummaryIterator();
					RowSet rowSet2 = getRowSet(sandbox, successor, summaryIterator2);
					data.setIterator(summaryIterator2);
					data.setEnabledSlots(rowSet2.regions.getSelectedFlags());
					barDataProvider.fillBarData(successor, summaryIterator2, data);
					int succRegion;
					int succX;
					// For the successor, link type 2 takes its end and any other type its start.
					if (link.getLinkType() == 2) {
						succRegion = 1;
						drawBarRegions(null, slot, succInfo, rowSet2.regions, data,
								rowSet2.regions.getRegion(succRegion).getRow());
						if (slot.getStart() > slot.getEnd()) {
							return;
						}
						succX = timeAxis.toPixel(slot.getEnd());
					} else {
						succRegion = 1;
						drawBarRegions(null, slot, succInfo, rowSet2.regions, data,
								rowSet2.regions.getRegion(succRegion).getRow());
						if (slot.getStart() > slot.getEnd()) {
							return;
						}
						succX = timeAxis.toPixel(slot.getStart());
					}

					// successor Y, off screen above or below if not visible
					int succY;
					if (successor.getViewPosition() == -1) {
						succY = -10;
					} else if (successor.getViewPosition() == 1) {
						succY = BarPane.this.getHeight() + 10;
					} else {
						if (!findRowOf(successor, succInfo, true)) {
							return;
						}
						succInfo.update(rowSet2);
						succY = succInfo.regionY(rowSet2.regions.getRegion(succRegion).getRow())
								+ succInfo.barHeight / 2;
						succOnScreen = true;
					}

					// build the line from predecessor to successor
					final int nudge = 9 * rowInfo.barHeight / 10;
					// Type 0 leaves the predecessor rightward; when there is no room before the
					// successor, it drops to the predecessor row's top or bottom edge, toward the
					// successor, and goes back past the successor's start.
					if (link.getLinkType() == 0) {
						if (predOnScreen) {
							points.add(predX, predY);
							points.addX(predX + nudge);
							if (predX + nudge > succX - nudge) {
								if (predY > succY) {
									points.addY(rowInfo.y + 2);
								} else {
									points.addY(rowInfo.y + rowInfo.height - 2);
								}
								points.addX(succX - nudge);
							}
						} else {
							points.add(Math.min(succX - nudge, predX + nudge), predY);
						}
					} else {
						// Other types run through a vertical column left of both ends for type 1,
						// or right of both ends otherwise.
						int x;
						if (link.getLinkType() == 1) {
							x = Math.min(succX - nudge, predX - nudge);
						} else {
							x = Math.max(succX + nudge, predX + nudge);
						}
						if (predOnScreen) {
							points.add(predX, predY);
							points.addX(x);
						} else {
							points.add(x, predY);
						}
					}
					// Every path ends with a vertical run to the successor's height, then into the
					// successor when it is on screen.
					points.addY(succY);
					if (succOnScreen) {
						points.addX(succX);
					}
				}
			}

			/**
			 * Draws the line
			 * 
			 * @param graphics
			 *            graphics context for line links
			 */
			public void draw(Graphics graphics) {
				points.draw(graphics);
			}

			/**
			 * Hit test the given point
			 * 
			 * @param point
			 *            tested point
			 * @return true iff point is hit within 2 pixels of the line
			 */
			public boolean contains(Point point) {
				return points.contains(point);
			}
		}
	}

	/**
	 * The ViewPane class is a JPanel containing the time axis and the bar pane.
	 */
	public class ViewPane extends JPanel implements PrintPageIterator,
			PagePrinter.PrintFDPProvider {

		/**
		 * Constructor.
		 * 
		 * @param layout
		 */
		public ViewPane(LayoutManager layout) {
			// Opaque, so Swing does not paint what lies behind it.
			super(layout);
			setOpaque(true);
		}

		public final Color whiteColor = Color.white;
		public final Color darkerWhiteColor = Color.white.darker();

		public Color getTextColor() {
			// Perceived brightness of white is 255, at least 170, so the darker colour is
			// returned.
			double brightness = whiteColor.getRed() * 0.299
					+ whiteColor.getGreen() * 0.587 + whiteColor.getBlue()
					* 0.114;
			return (brightness < 170) ? whiteColor.brighter() : whiteColor
					.darker();
		}

		/**
		 * Override paint() callback to handle printing
		 */
		@Override
		public void paint(Graphics gi) {
			// Printing uses a plain white background; on screen the background is made transparent
			// and a gradient is painted instead.
			if (gi instanceof PrinterGraphics) {
				setBackground(Color.white);
			} else {
				setBackground(new Color(0, 0, 0, 0));
				Graphics2D g2 = (Graphics2D) gi;
				Color color1 = whiteColor;
				Color color2 = getTextColor();
				// gradient to a darker color at the bottom
				GradientPaint paint = new GradientPaint(0, 0, color1, 0,
						getHeight(), color2);
				g2.setPaint(paint);
				g2.fillRect(0, 0, getWidth(), getHeight());

				// delineate the header with a fill
				int offset = grid.getCellPane().getRowTop(
						grid.getDataModel().getNumRows());
				GanttSpan.drawShadow(false, gi, -10, getWidth(), 0,
						offset - 1, false, true, false);
				g2.setPaint(Color.white);
				g2.fillRect(0, 0, getWidth(), offset);
			}

			// The time axis and bar pane paint over the background drawn above.
			super.paint(gi);
		}

		/**
		 * Return the field data provider
		 * 
		 * @param fieldDataProviderId
		 *            the field data provider id
		 */
		@Override
		public FieldDataProvider getFieldData(int fieldDataProviderId) {
			// Starts from the provider in the top row; if its id differs, id 1 maps a task to its
			// project, and id 2 takes the next row if that matches, else the project's first task.
			// Anything else gives null.
			int desiredRow = Math.max(grid.getTopRow(), 0);
			FieldDataProvider fieldDataProvider = dataModel
					.getDataProvider(desiredRow, 0, false);

			if (fieldDataProvider != null
					&& fieldDataProvider.getFieldDataProviderId() != fieldDataProviderId) {
				if (fieldDataProviderId == 1) {
					if (fieldDataProvider instanceof Task) {
						return ((Task) fieldDataProvider)
								.getProject();
					}
				} else if (fieldDataProviderId == 2) {
					// The next row may not exist, in which case it is skipped.
					FieldDataProvider nextProvider = dataModel.getDataProvider(desiredRow + 1,
							0, false);
					if (nextProvider != null
							&& nextProvider.getFieldDataProviderId() == fieldDataProviderId) {
						return nextProvider;
					}
					if (fieldDataProvider instanceof Project) {
						ExtListIterator projects = ((Project) fieldDataProvider).getTaskListIterator();
						projects.reset();
						if (projects.hasNext()) {
							return (FieldDataProvider) projects.next();
						}
					}
				}
				return null;
			}
			return fieldDataProvider;
		}

		/**
		 * Prepare to print
		 */
		@Override
		public void setupPage(PageSetupPreference setup) {
			// Saves the origin and bounds to restore in finishPrinting. dateFormat 1 prints the
			// automatic range and 2 the page setup's manual range; the previous range is saved
			// first.
			savedOrigin = timeAxis.getSelectedPosition();
			savedBounds = getBounds();
			printOffset = 0;
			firstColumnWidth = 0;
			if (setup != null) {
				savedManual = viewPreference.isUseManualDateRange();
				savedDateRange = viewPreference.getDateRange();
				if (setup.dateFormat == 1) {
					viewPreference.setUseManualDateRange(false);
				} else if (setup.dateFormat == 2) {
					viewPreference.setDateRange(setup.dateRange);
					viewPreference.setUseManualDateRange(true);
				}

				// force redraw
				Slot slot = dateRangeProvider.getSlot();
				timeAxis.setRangeAndSelection(slot.getStart(), savedOrigin, slot.getEnd(),
						false);
				// With an automatic range, resetDates measures all bars so the printed range fits
				// them.
				if (!viewPreference.isUseManualDateRange()) {
					getBarPane().resetDates();
				}

				// set final state
				fitToPage = setup.sortOrder == 1;
				scalePercent = 0;
				if (setup.filterEnabled) {
					scalePercent = setup.percentScale;
				}
				// Layout needs fitting only when a scale percent is given.
				layoutDone = (scalePercent == 0);
			} else {
				// set final state
				layoutDone = true;
				fitToPage = false;

				// avoid restoring any time scale settings
				savedDateRange = null;
			}
			// Printing stops at this time: the axis maximum, or the next step after it when the
			// maximum is not on a step boundary.
			limitMillis = timeAxis.normalize(timeAxis.getMaxTime());
			if (limitMillis != timeAxis.getMaxTime()) {
				limitMillis = timeAxis.advanceTime(limitMillis, 1);
			}
		}

		/**
		 * Restore after printing
		 */
		@Override
		public void finishPrinting() {
			// Restores the origin, the date range setting, the header height, scrollbars and
			// on-screen bounds.
			if (savedOrigin != -1) {
				timeAxis.setSelectedTime(savedOrigin);
			}
			if (savedDateRange != null) {
				viewPreference.setDateRange(savedDateRange);
				viewPreference.setUseManualDateRange(savedManual);
				Slot dateRange = dateRangeProvider.getSlot();
				timeAxis.setRangeAndSelection(dateRange.getStart(), savedOrigin, dateRange
						.getEnd(), (!viewPreference.isUseManualDateRange()));
			}
			timeAxis.setPreferredHeight(rowModel.getRowHeight(-1));
			timeAxis.refreshColumns();
			updateScrollBars();
			invalidate();
			setBounds(savedBounds);
			validate();
			repaint();
		}

		/**
		 * Called before printing
		 * 
		 * @param pageSetupPreference
		 */
		@Override
		public void beginPrint(PageSetupPreference pageSetupPreference) {
			// Printing starts from the axis minimum.
			timeAxis.setSelectedTime(timeAxis.getMinTime());
		}

		/**
		 * Called after printing
		 * 
		 * @param pageSetupPreference
		 */
		@Override
		public void endPrint(PageSetupPreference pageSetupPreference) {
		}

		/**
		 * Check if it fits on page
		 */
		@Override
		public boolean fitsOnPage(PageSetupPreference pageSetupPreference,
				Dimension pageSize, boolean isTwoColumnReportStyle) {
			// update date range
			long endMillis = timeAxis.toTime(pageSize.width);
			// A page whose end reaches the limit is the last; otherwise the origin moves one page
			// width on, so the next page starts where this one ended.
			if (timeAxis.normalize(endMillis) >= limitMillis) {
				return false;
			}

			timeAxis.setSelectedTime(timeAxis.toTime(pageSize.width));
			return true;
		}

		/**
		 * Check if fits on scaled
		 */
		@Override
		public boolean fitsOnPageScaled(
				PageSetupPreference pageSetupPreference, Dimension pageSize,
				boolean isTwoColumnReportStyle) {
			// Always true; fitsOnPage alone decides when pages end.
			return true;
		}

		/**
		 * Get the page size
		 */
		@Override
		public Dimension computePageSize(PageSetupPreference pageSetupPreference,
				Dimension pageSizeHint, boolean isFirstColumn,
				boolean isTwoColumnReportStyle) {
			// The page ends at the normalized time one page width from the origin; the first
			// page's width is remembered for fitScale.
			long finishPrint = timeAxis.toTime(pageSizeHint.width);
			finishPrint = timeAxis.normalize(finishPrint);
			if (printOffset == 0) {
				firstColumnWidth = pageSizeHint.width;
			}

			// On the last page, fit to page ends exactly at the limit; the first time the limit is
			// reached without layout done, fitScale rescales once and the page end is recomputed.
			if (finishPrint >= limitMillis) {
				// full fit case
				if (fitToPage) {
					finishPrint = limitMillis;
				}

				// reset to favor the last column if not already set
				if (!layoutDone) {
					timeAxis
							.fitScale(limitMillis, printOffset
									+ pageSizeHint.width, firstColumnWidth,
									pageSizeHint.width, scalePercent);
					if (!fitToPage) {
						finishPrint = timeAxis.normalize(timeAxis
								.toTime(pageSizeHint.width));
					}
					layoutDone = true;
				}
			}

			// The width returned reaches one pixel past the page end's pixel; the height comes
			// from the grid's page size.
			int finishX = timeAxis.toPixel(finishPrint) + 1;
			printOffset += pageSizeHint.width;
			return new Dimension(finishX, grid.getCellPane()
					.computePageSize(pageSetupPreference, pageSizeHint, isFirstColumn,
							isTwoColumnReportStyle).height);
		}

		/**
		 * Paint the provided page
		 */
		@Override
		public void paintPage(Graphics gi, Dimension currentPageSize) {
			// The axis header is printed only where the grid prints its header row.
			if (grid.getPaintedHeaderRow() < 0 && grid.getTopRow() > -1) {
				timeAxis.setPreferredHeight(0);
			} else {
				timeAxis.setPreferredHeight(rowModel.getRowHeight(-1));
			}

			// The pane takes the page size to lay out and paint, then returns to its saved bounds.
			setBounds(new Rectangle(currentPageSize));
			validate();

			// paint without double buffering
			boolean wasDoubleBuffered = RepaintManager
					.currentManager(ViewPane.this).isDoubleBufferingEnabled();
			try {
				RepaintManager.currentManager(ViewPane.this)
						.setDoubleBufferingEnabled(false);
				paint(gi);
			} finally {
				RepaintManager.currentManager(ViewPane.this)
						.setDoubleBufferingEnabled(wasDoubleBuffered);
			}
			setBounds(savedBounds);
		}

		@Override
		public void writeHtmlPage(HTMLOutputObject pageWriter,
				Dimension printBounds) {
		}

		/**
		 * Check if more pages left to be processed
		 */
		@Override
		public boolean hasMorePages() {
			// Always true, and isDone always false; page count is governed by fitsOnPage.
			return true;
		}

		/**
		 * Check if done processing pages
		 */
		@Override
		public boolean isDone() {
			return false;
		}

		/**
		 * -1 until setupPage runs; finishPrinting restores the origin only when it was saved.
		 */
		public long savedOrigin = -1; // time axis origin to restore after printing
		private int printOffset; // the last print offset
		private int firstColumnWidth; // the first column width
		private boolean layoutDone; // whether the layout is done
		private boolean fitToPage; // whether to fit to the page
		private int scalePercent; // the scale percent
		private boolean savedManual; // whether manual is set
		private ExpressionDateRange savedDateRange; // the date range iff not
													// null
		private long limitMillis; // the time beyond which no more pages are printed
		/**
		 * Also restored after each paintPage.
		 */
		public Rectangle savedBounds; // client bounds, set in setupPage(PageSetupPreference)
	}

	/**
	 * Zoom in through the action system; zoomOut below is the same for zooming out.
	 */
	class ZoomInCommand extends GanttActionListener {

		/**
		 * Default Constructor.
		 */
		public ZoomInCommand() {
			super();
		}

		/**
		 * Invoked when an action occurs.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			zoomIn();
		}
	}

	class ZoomOutCommand extends GanttActionListener {

		/**
		 * Default Constructor.
		 */
		public ZoomOutCommand() {
			super();
		}

		/**
		 * Invoked when an action occurs.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			zoomOut();
		}
	}

	/**
	 * Position and vertical layout of one row: start texts above, bar lines in the middle, finish
	 * texts below, centred in the row height.
	 */
	class RowInfo implements GanttLineMetrics {

		// row position
		public FieldDataProvider provider = null;
		public int row = 0;
		public int y = 0;
		public int height = 0;

		// basic metrics
		public int sideTextHeight;
		public int startTextHeight;
		public int finishTextHeight;
		public int sideTextDescent;
		public int startTextDescent;
		public int finishTextDescent;
		public int padding;
		public int lineGap;
		public int barHeight; // the bar height
		public int barOffset;
		public int barsHeight;
		public int contentHeight;
		public int topMargin; // the space above the content

		/**
		 * Default Constructor.
		 */
		public RowInfo() {
			// barHeight comes from the bar styles' getMaxRowCount. Example: 35 gives padding 5 and
			// lineGap 4; 14 gives the minimums 4 and 3.
			barHeight = barStyles.getMaxRowCount();
			padding = Math.max(4, barHeight / 7);
			lineGap = Math.max(3, barHeight / 8);
			barOffset = 0;
			barsHeight = 0;
			contentHeight = 0;
			topMargin = 0;
		}

		@Override
		public int getLineOffset(int region) {
			// Each region row is one bar height plus a gap lower. Example: bar height 12, gap 3,
			// row 2 gives 30.
			return region * (barHeight + lineGap);
		}

		public int regionY(int region) {
			return y + barOffset + getLineOffset(region);
		}

		@Override
		public int getLineHeight() {
			return barHeight;
		}

		/**
		 * @param height
		 */
		public void setHeight(int height) {
			this.height = height;
		}

		/**
		 * Updates the row metrics
		 * 
		 * @param regionSet
		 *            the region set whose metrics we should update
		 */
		public void update(RowSet regionSet) {
			// read label metrics
			contentHeight = 0;
			// Summaries showing child labels size their text bands from every leaf child's labels,
			// laid out into lines; other rows use their own font and label fields.
			barOffset = 0;
			boolean includesSides = false;

			// tasks may have multiple label rows
			if (this.provider instanceof Task
					&& ((Task) this.provider).hasChildren()
					&& ((Task) this.provider).isShowChildLabels()) {
				Task task = (Task) this.provider;
				sideTextHeight = 0;
				startTextHeight = 0;
				finishTextHeight = 0;
				LinkedList startTextList = new LinkedList();
				LinkedList finishTextList = new LinkedList();
				RowSet currentRowSet = regionSet;
				ExtIterator summaryChildren = task.descendantIterator(true);
				summaryChildren.reset();

				while (summaryChildren.hasNext()) {
					Task summaryChild = (Task) summaryChildren.next();
					if (!summaryChild.isShowLabelOnParent() || summaryChild.hasChildren()) {
						continue;
					}

					// get the row set
					if (labelStyles.modified) {
						currentRowSet = getPrintRowSet(sandbox, summaryChild, null);
					}
					Font childFont = currentRowSet.font;
					Field[] childFields = currentRowSet.labels.getFields();

					// compute child metrics
					FontMetrics childMetrics = getFontMetrics(childFont);
					ExtIterator iterator = summaryChild
							.getSummaryIterator();
					int startValue = timeAxis.toPixel(summaryChild
							.getStart());

					// handle top center text
					Field childField = childFields[0];
					if (childField != null) {
						String text = childField.formatData(
								(FieldSandbox) sandbox, (FieldDataProvider) summaryChild,
								(Slot) null, iterator, (FieldFormat) null);
						addTaskText(text, startValue, childMetrics
								.stringWidth(text), childFont, startTextList);

						if (childMetrics.getHeight() > startTextHeight) {
							startTextHeight = childMetrics.getHeight();
							startTextDescent = childMetrics.getDescent();
						}
					}

					// handle second line text
					childField = childFields[1];
					if (childField != null) {
						String text = childField.formatData(
								(FieldSandbox) sandbox, (FieldDataProvider) summaryChild,
								(Slot) null, iterator, (FieldFormat) null);
						addTaskText(text, startValue, childMetrics
								.stringWidth(text), childFont, finishTextList);

						if (childMetrics.getHeight() > finishTextHeight) {
							finishTextHeight = childMetrics.getHeight();
							finishTextDescent = childMetrics.getDescent();
						}
					}

					// handle sides
					if ((childFields[2] != null) || (childFields[3] != null)) {
						includesSides = true;

						if (childMetrics.getHeight() > sideTextHeight) {
							sideTextHeight = childMetrics.getHeight();
							sideTextDescent = childMetrics.getDescent();
						}
					}
				}

				// finish the start texts
				if (!startTextList.isEmpty()) {
					// The bars sit below all start-text lines plus a gap. Example: 2 lines of
					// height 14 with gap 3 give a bar offset of 31.
					int textCount = layoutTaskTexts(startTextList, new LinkedList());
					barOffset = startTextHeight * textCount + lineGap;
					contentHeight += barOffset;
				}

				// finish the finish texts
				if (!finishTextList.isEmpty()) {
					int textCount = layoutTaskTexts(finishTextList, new LinkedList());
					contentHeight += finishTextHeight * textCount + lineGap;
				}
			} else // task/project on its own
			{
				// One label row: a top label adds a line and gap above the bars, a bottom label
				// adds one below. Example: height 14 and gap 3 give a bar offset of 17.
				FontMetrics metrics = getFontMetrics(regionSet.font);
				sideTextHeight = metrics.getHeight();
				startTextHeight = sideTextHeight;
				finishTextHeight = sideTextHeight;
				sideTextDescent = metrics.getDescent();
				startTextDescent = sideTextDescent;
				finishTextDescent = sideTextDescent;
				Field[] fields = regionSet.labels.getFields();
				if (fields[0] != null) {
					barOffset = sideTextHeight + lineGap;
					contentHeight += barOffset;
				}
				if (fields[1] != null) {
					contentHeight += sideTextHeight + lineGap;
				}
				includesSides = (fields[2] != null) || (fields[3] != null);
			}

			// retrieve bar data
			barsHeight = regionSet.regions.getHeight(this);

			// handle symbols
			if (this.provider instanceof Task
					&& ((Task) this.provider).hasChildren()
					&& ((Task) this.provider).isShowChildSymbols()
					&& symbolStyles.enabled) {
				// Children sharing one symbol set are counted once when sizing for symbols.
				HashSet summaryTraits = new HashSet();
				Task task = (Task) this.provider;
				ExtIterator summaryChildren = task.descendantIterator(true);
				summaryChildren.reset();

				while (summaryChildren.hasNext()) {
					Task summaryChild = (Task) summaryChildren.next();
					if (!summaryChild.isShowSymbolsOnParent()
							|| summaryChild.hasChildren()) {
						continue;
					}
					RowSet currentRowSet = getPrintRowSet(sandbox, summaryChild, null);
					if (!summaryTraits.contains(currentRowSet.symbols)) {
						// The bar band grows to the tallest symbol drawn on the row.
						barsHeight = Math.max(barsHeight, currentRowSet.symbols.getMaxHeight(this));
						summaryTraits.add(currentRowSet.symbols);
					}
				}
			} else {
				barsHeight = Math.max(barsHeight, regionSet.symbols.getMaxHeight(this));
			}
			contentHeight += barsHeight;

			// make room for side labels taller than the bars
			if (includesSides && sideTextHeight > barsHeight) {
				// Side labels taller than the bars add their excess to the content and push the
				// bars down by half of it.
				int delta = sideTextHeight - barsHeight;
				barOffset += delta / 2;
				contentHeight += delta;
			}

			// center vertically in the row
			topMargin = (height - contentHeight) / 2;
			barOffset += topMargin;
		}
	}

	/**
	 * RowInfo that remembers its RowSet for the drag handlers.
	 */
	class DragRowInfo extends RowInfo {

		// valid after setRowSet
		private RowSet rowSet;

		/**
		 * Construct a drag row information.
		 */
		public DragRowInfo() {
			super();
		}

		/**
		 * Set the row set and update the metrics.
		 * 
		 * @param set
		 *            the row set
		 */
		public void setRowSet(RowSet set) {
			// Must be called before getRowSetY, which reads the stored set.
			rowSet = set;
			update(rowSet);
		}

		public int getRowSetY() {
			// The y of the region-1 bar line, where drag feedback is drawn.
			return regionY(rowSet.regions.getRegion(1).getRow());
		}
	}

	// backing fields

	public HashSet visibleTasks;

	/**
	 * Keyed by provider with at most 50 entries; filled by getRowSet and emptied by onCommand.
	 */
	private LinkedHashMap rowSetCache;
	/**
	 * Same as rowSetCache, filled by getPrintRowSet.
	 */
	private LinkedHashMap printRowSetCache;
}
