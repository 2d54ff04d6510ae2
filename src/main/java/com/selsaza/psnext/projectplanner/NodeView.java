/*
 * Shows a project's tasks as shaped, coloured and bordered nodes in a scrollable NodeGrid, and
 * prints them. The view is the grid's data model, node renderer and link renderer, so each node's
 * shape, cell panel and connector clipping comes from the abstract colour, shape, border and
 * content styles that subclasses provide. Grid events flow out through the sandbox broadcaster as
 * message ids 100, 101 and 105. Edit commands are attached to an optional ExtActionDelegator in
 * init and detached in start. For printing, setupPage, computePageSize, the fitsOnPage checks and
 * paintPage share the print-area and remaining-size fields, so they must run in that sequence.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Plugin;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.nodechart.DLine;
import com.selsaza.psnext.nodechart.LinkRenderer;
import com.selsaza.psnext.nodechart.Node;
import com.selsaza.psnext.nodechart.NodeDataModel;
import com.selsaza.psnext.nodechart.NodeGrid;
import com.selsaza.psnext.nodechart.NodeGridDataEvent;
import com.selsaza.psnext.nodechart.NodeGridDataListener;
import com.selsaza.psnext.nodechart.NodeGridSelectionEvent;
import com.selsaza.psnext.nodechart.NodeGridSelectionListener;
import com.selsaza.psnext.nodechart.NodeRenderer;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.ActivePreferenceItemGetter;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HTMLOutputObject;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.MouseWheelZoomer;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PolygonPanel;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.ScaledPolygon;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.print.PrinterGraphics;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.RepaintManager;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

public abstract class NodeView extends JScrollPane implements
		ActiveItemPreferenceListProvider, MessageListener, FocusListener,
		NodeDataModel, NodeRenderer, LinkRenderer, NodeGridDataListener,
		NodeGridSelectionListener, PrintPageIterator,
		PrintPageIterator.PageScaler,
		PrintPageIterator.SettableConstraintsProvider,
		PagePrinter.PrintPageImageableProvider, Plugin,
		PagePrinter.PrintPageIteratorProvider, PagePrinter.PrintFDPProvider,
		PortUtilities.BestFocusableComponentProvider,
		MouseWheelZoomer.Zoomable, MouseWheelListener {

	public static ResourceBundle bundle = ExtResourceBundle
			.forBaseName("projectplanner.NodeView");

	public Sandbox sandbox;

	/**
	 * Optional command router. When it is null, init registers no commands and the print helper is
	 * given a null delegator.
	 */
	private ExtActionDelegator delegator;

	public long itemId;

	public Project project;

	/**
	 * Set only when the delegator is a DockableComponent, so it stays null for the first two
	 * constructors.
	 */
	public InstanceState.FilterManager filterManager;

	public NodeGrid grid;

	private ExtActionListener deleteCommand;
	private ExtActionListener selectAllCommand;

	private ExtActionListener scrollIntoViewCommand;

	private ExtActionListener zoomInCommand;

	private ExtActionListener zoomOutCommand;

	private ExtActionListener rearrangeCommand;

	private PagePrinter.PrintCommandHelper printCommandHelper;

	/**
	 * Reused on every createIterators call: slot 0 is this view, slot 1 a fresh legend.
	 */
	private PrintPageIterator[] printIterators = new PrintPageIterator[2];

	/**
	 * Remaining height and width count down from the print area's size as pages are consumed.
	 * paintPage uses them to work out how far the grid is shifted.
	 */
	private int remainingHeight = 0;

	private int remainingWidth = 0;

	/**
	 * Size of the slice handed out by the latest computePageSize call; the fitsOnPage checks
	 * subtract it from the remaining size.
	 */
	private int printedHeight = 0;

	private int printedWidth = 0;

	/**
	 * Page size in pixels, fixed when computePageSize first lays out the print area.
	 */
	private int pageHeight = 0;

	private int pageWidth = 0;

	/**
	 * Decided by computePageSize; when false, paintPage draws nothing.
	 */
	private boolean pageHasContent = false;

	/**
	 * Content bounds of the grid being printed. Null means the page layout must be recomputed on
	 * the next computePageSize.
	 */
	private Rectangle printArea;

	/**
	 * Grid cell size saved by setupPage. finishPrinting puts it back after computePageSize may
	 * have resized the cells to fit the page.
	 */
	private int cellWidth;

	private int cellHeight;

	public Color defaultForeground;

	public Color highlightColor;

	public Color highlightTextColor;

	public NodeCellPanel cellPanel;

	private MouseWheelZoomer wheelZoomer;

	/**
	 * Bounds stored through setConstraints and handed back by getConstraints.
	 */
	private Rectangle legendBounds;

	/**
	 * Copied from the page setup's printBackground flag in beginPrint. When true, computePageSize
	 * keeps the current cell size instead of stretching cells to fill the page.
	 */
	public boolean fitToPage;

	/**
	 * Plain view with a fresh NodeGrid, no delegator and no mouse listener, so it has no commands
	 * or double-click handling.
	 */
	public NodeView(Sandbox sandbox, long itemId) {
		initView(sandbox, new NodeGrid(), null, itemId, null, true);
	}

	/**
	 * Wraps an existing grid with item id 0. With loadProject false, project stays null until
	 * updateCommandStates fetches it.
	 */
	public NodeView(Sandbox sandbox, NodeGrid grid, boolean loadProject) {
		initView(sandbox, grid, null, 0, null, loadProject);
	}

	/**
	 * Full interactive view: NGrid wraps moves in undo edits, and the mouse listener handles
	 * double clicks.
	 */
	public NodeView(Sandbox sandbox, ExtActionDelegator delegator, long itemId) {
		this.initView(sandbox, new NGrid(), delegator, itemId,
				new NodeViewMouseListener(), true);
	}

	/**
	 * Shared by all constructors. It wires the grid so it asks this view for data, node painting
	 * and link painting, then subscribes the view to the grid's focus, data, selection and wheel
	 * events. A null listener is accepted, since AWT ignores a null mouse listener.
	 */
	public void initView(Sandbox sandbox, NodeGrid grid, ExtActionDelegator delegator,
			long itemId, MouseAdapter listener, boolean loadProject) {
		this.sandbox = sandbox;
		this.delegator = delegator;
		this.itemId = itemId;
		if (delegator instanceof DockableComponent)
			this.filterManager = ((DockableComponent) delegator)
					.getInstanceState().createFilterManager(2);
		// Built for every view, but it only registers with the delegator later, in init.
		this.printCommandHelper = new PagePrinter.PrintCommandHelper(delegator,
				this, false);
		if (loadProject) {
			this.project = sandbox.getProject(itemId);
		} else
			this.project = null;

		defaultForeground = Util.getTextColor();
		highlightColor = UIManager.getColor("textHighlight");
		highlightTextColor = UIManager.getColor("textHighlightText");
		cellPanel = new NodeCellPanel();
		wheelZoomer = new MouseWheelZoomer(this);
		this.grid = grid;

		grid.setDataModel(this);
		grid.setNodeRenderer(this);
		grid.setLinkRenderer(this);
		setViewportView(grid);
		setBorder(null);
		setAutoscrolls(true);
		grid.addFocusListener(this);
		grid.addMouseListener(listener);
		grid.addDataListener(this);
		grid.addSelectionListener(this);
		// Both the zoomer and this view receive wheel events. The zoomer is given this view as its
		// Zoomable, and mouseWheelMoved here scrolls.
		grid.addMouseWheelListener(wheelZoomer);
		grid.addMouseWheelListener(this);
	}

	/**
	 * Detaches the listeners this view added in initView. The wheel zoomer is not removed by name
	 * here.
	 */
	public void removeListeners() {
		grid.removeFocusListener(this);
		grid.removeListeners();
		grid.removeDataListener(this);
		grid.removeSelectionListener(this);
		grid.removeMouseWheelListener(this);
	}

	public void setGridBackground(Color gridBackgroundColor) {
		grid.setBackgroundColor(gridBackgroundColor);
	}

	/**
	 * Sizes grid cells from the content font. Example: font height 12 and scale 2 give height 28;
	 * with a height ratio of 1.5 the width is 42, so cells become 56 by 42 (4/3 of the width, 3/2
	 * of the height).
	 */
	public void setZoom(int scale) {
		int viewHeight = getFontMetrics(getContentStyle().getFont()).getHeight() * scale
				+ 4;
		int viewWidth = (int) (viewHeight * getContentStyle().getHeightRatio());

		grid.setCellWidth(4 * viewWidth / 3);
		grid.setCellHeight(3 * viewHeight / 2);

		grid.revalidate();
		grid.repaint();
	}

	@Override
	public void init() {
		sandbox.getBroadcaster().addMessageListener(this);
		if (delegator != null) {
			this.deleteCommand = new DeleteCommand();
			this.selectAllCommand = new SelectAllCommand();
			this.scrollIntoViewCommand = new ScrollIntoViewCommand();
			this.zoomInCommand = new ZoomInCommand();
			this.zoomOutCommand = new ZoomOutCommand();
			this.rearrangeCommand = new RearrangeCommand();
			delegator.addListener(ExtActionIDs.DELETE, deleteCommand);
			delegator.addListener(ExtActionIDs.SELECT_ALL, selectAllCommand);
			delegator.addListener(ExtActionIDs.SCROLL_INTO_VIEW,
					scrollIntoViewCommand);
			delegator.addListener(ExtActionIDs.ZOOM_IN, zoomInCommand);
			delegator.addListener(ExtActionIDs.ZOOM_OUT, zoomOutCommand);
			delegator.addListener(ExtActionIDs.REARRANGE, rearrangeCommand);
			this.printCommandHelper.register();
			grid.requestFocus();
			updateCommandStates();
		}
	}

	@Override
	public boolean isEnabled3() {
		return true;
	}

	@Override
	public void start() {
		sandbox.getBroadcaster().removeMessageListener(this);
		if (delegator != null) {
			delegator.removeListener(ExtActionIDs.DELETE, deleteCommand);
			delegator.removeListener(ExtActionIDs.SELECT_ALL, selectAllCommand);
			delegator.removeListener(ExtActionIDs.SCROLL_INTO_VIEW,
					scrollIntoViewCommand);
			delegator.removeListener(ExtActionIDs.ZOOM_IN, zoomInCommand);
			delegator.removeListener(ExtActionIDs.ZOOM_OUT, zoomOutCommand);
			delegator.removeListener(ExtActionIDs.REARRANGE, rearrangeCommand);
			this.printCommandHelper.unregister();
		}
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

	@Override
	public void onMessage(Object data, int eventId) {
	}

	@Override
	public abstract ActiveItemPreferenceList getPreferenceList();

	/**
	 * Starts with all five edit bits (31) and clears bits 1 and 2 when a NetworkView's project is
	 * not network-editable with more than one outline level, or when filters apply. Example: a
	 * filtered project gives 31 & ~3 = 28. Offline mode clears all five bits, giving 0. The
	 * project field is refreshed from the sandbox on each call.
	 */
	public void updateCommandStates() {
		// bit mask of the edit operations the grid allows
		int editFlags = 31;
		project = sandbox.getProject(itemId);
		if (project != null && this instanceof NetworkView
				&& !project.isNetworkEditable()
				&& project.getOutlineLevelCount() > 1)
			editFlags = editFlags & ~2 & ~1;
		// filterManager is set only when the delegator is a DockableComponent; other views have no
		// filters.
		if (filterManager != null && filterManager.hasFilters(itemId))
			editFlags = editFlags & ~2 & ~1;
		if (!Client.getOnlineMode())
			editFlags = editFlags & ~2 & ~1 & ~0x10 & ~8 & ~4;
		grid.setEditFlags(editFlags);
	}

	@Override
	public void focusGained(FocusEvent e) {
		// Message 100 announces that this view gained focus.
		sandbox.getBroadcaster().broadcast(this, 100);
	}

	@Override
	public void focusLost(FocusEvent e) {
	}

	@Override
	public Component getFocusComponent() {
		return grid;
	}

	@Override
	public FieldDataProvider getFieldData(int type) {
		return project;
	}

	@Override
	public void onDataChanged(NodeGridDataEvent e) {
		sandbox.getBroadcaster().broadcast(this, 101);
	}

	@Override
	public void onSelectionChanged(NodeGridSelectionEvent e) {
		// Only task nodes update the sandbox's current item (slot 2) and broadcast 105; other
		// selections are ignored.
		if (e.node instanceof Task.TaskNode) {
			sandbox.setCurrent(2, ((Task.TaskNode) e.node).getTask());
			sandbox.getBroadcaster().broadcast(this, 105);
		}
	}

	/**
	 * Removes an eighth of the width and a sixth of the height on each side. Example: 120 by 60
	 * gives 90 by 40, the same size insetRect gives, so the cell panel fits the inset node shape.
	 */
	public Dimension paddedSize(int width, int height) {
		return new Dimension(width - 2 * (width / 8), height - 2 * (height / 6));
	}

	/**
	 * Returns a copy, so the caller's rectangle is unchanged. Example: (0,0,120,60) becomes
	 * (15,10,90,40).
	 */
	public Rectangle insetRect(Rectangle r) {
		Rectangle i = new Rectangle(r);
		i.grow(-r.width / 8, -r.height / 6);
		return i;
	}

	public Point2D.Float[] getShapePoints(NodeShapeStyle.ShapeSet shape) {
		// A missing shape set falls back to mode 0 vertices.
		return NodeShapeStyle.getVertices(shape != null ? shape.getMode() : 0);
	}

	@Override
	public Polygon getPolygon(Node node, Rectangle nodeBounds) {
		Verify.check(nodeBounds.width == grid.getCellWidth()
				&& nodeBounds.height == grid.getCellHeight());

		if (node instanceof FieldDataProviderProvider) {
			FieldDataProvider fdp = ((FieldDataProviderProvider) node)
					.getFieldDataProvider();
			int styleId = getStyleId(fdp.getFieldDataProviderId());
			NodeShapeStyle.ShapeSet shape = getShapeStyle()
					.findMatchingShapeSet(sandbox, fdp,
							fdp.getSummaryIterator(), styleId);
			return new ScaledPolygon(insetRect(nodeBounds),
					getShapePoints(shape));

		}
		return null;
	}

	@Override
	public JComponent getComponent4(Node node, NodeGrid grid, boolean selected) {
		if (node instanceof FieldDataProviderProvider) {
			FieldDataProvider fdp = ((FieldDataProviderProvider) node)
					.getFieldDataProvider();
			int styleId = getStyleId(fdp.getFieldDataProviderId());
			ExtIterator summaryIterator = fdp.getSummaryIterator();

			NodeColorStyle.ColorSet colors = getColorStyle()
					.findVisibleColorSet(sandbox, fdp, summaryIterator, styleId);
			NodeBorderStyle.BorderSet border = getBorderStyle()
					.findVisibleBorderSet(sandbox, fdp, summaryIterator,
							styleId);
			NodeShapeStyle.ShapeSet shape = getShapeStyle()
					.findMatchingShapeSet(sandbox, fdp, summaryIterator, styleId);
			PolygonPanel panel = new PolygonPanel(
					NodeShapeStyle.getPolygonParameters(shape != null ? shape
							.getMode() : 0));
			if (colors != null) {
				panel.setBackground(selected ? this.highlightColor
						: colors.getSecondaryColor());
				panel.setForeground(selected ? this.highlightTextColor
						: defaultForeground);
				if (border != null) {
					panel.setBorder(NodeBorderStyle.createBorder(
							colors.getPrimaryColor(), border.getMode()));
				}
			}
			// The panel is attached to the grid only while it is sized and its labels are built
			// and filled, then detached before being wrapped.
			grid.add(panel);
			panel.setSize(paddedSize(grid.getCellWidth(), grid.getCellHeight()));
			getContentStyle().buildLabels(panel,
					getContentStyle().getVisibleCount(), styleId);
			getContentStyle().fillLabels(panel, sandbox, fdp, summaryIterator,
					styleId);
			grid.remove(panel);
			// The border style's enabled state becomes the cell's selected flag, which makes
			// NodeCellPanel.paint draw the offset shadow.
			cellPanel.setCell(panel, getBorderStyle().isEnabled());
			return cellPanel;
		}
		return null;
	}

	@Override
	public void drawConnector(Node node, Rectangle nodeBounds, DLine line) {
		if (node instanceof FieldDataProviderProvider) {
			FieldDataProvider fdp = ((FieldDataProviderProvider) node)
					.getFieldDataProvider();
			int styleId = getStyleId(fdp.getFieldDataProviderId());
			NodeShapeStyle.ShapeSet shape = getShapeStyle()
					.findMatchingShapeSet(sandbox, fdp,
							fdp.getSummaryIterator(), styleId);

			if (shape != null)
				line.crossesPolygon(new ScaledPolygon(insetRect(nodeBounds),
						getShapePoints(shape)));
		}
	}

	public abstract NodeColorStyle getColorStyle();

	public abstract NodeShapeStyle getShapeStyle();

	public abstract NodeBorderStyle getBorderStyle();

	public abstract NodeContentStyle getContentStyle();

	/**
	 * Frames the whole view with the given border (from NodeBorderStyle.getStyle); null leaves
	 * the view without a frame.
	 */
	public void setBorderStyle(Border border) {
		setBorder(border);
	}

	public abstract boolean isSelectable(Object item);

	public abstract void placeItem(Object item, int x, int y);

	public abstract Point getItemLocation(Object item);

	public abstract void selectItems(ExtIterator iterator);

	public abstract int getEventId();

	/**
	 * Subclasses may map a provider id to a style id; the base view uses style 0 for every node.
	 */
	public int getStyleId(int fieldDataProviderId) {
		return 0;
	}

	@Override
	public void addNode(int x, int y) {
		if (project != null) {
			Task task = sandbox.getActiveTask(this.itemId);
			if (task == null) {
				if (!isSelectable(project)) {
					sandbox.getUndoManager().beginEdit("Place_Task", 101);
					placeItem(project, x, y);
					project.commit();
					sandbox.getUndoManager().endEdit();
					sandbox.getBroadcaster().broadcast(this, 101);
					return;
				}
				task = project.getFirstTask();
				if (task == null)
					return;
				sandbox.setCurrent(2, task);
				sandbox.getBroadcaster().broadcast(this, 105);
			}

			// Steps with getNextTask until it finds a task that is not selectable. It stops on
			// null, on returning to the starting task, or after getTaskCount steps. Example: with
			// 3 tasks the limit reaches 0 after the third step.
			if (isSelectable(task)) {
				// look for the next task that can still be placed, giving up after a full cycle
				Task firstTask = task;
				int taskDisplayLimit = project.getTaskCount();
				do {
					task = project.getNextTask(task);
					if (task == null)
						return;
					taskDisplayLimit--;
					if (task == firstTask || taskDisplayLimit <= 0)
						return;
				} while (isSelectable(task));
				sandbox.setCurrent(task.getFieldDataProviderId(), task);
			}

			// Placement and commit happen inside one undo edit, so a single undo reverses the
			// move.
			sandbox.getUndoManager().beginEdit("Place_Task", 101);
			placeItem(task, x, y);
			task.commit();
			sandbox.getUndoManager().endEdit();
			sandbox.getBroadcaster().broadcast(this, 105);
		}
	}

	@Override
	public boolean removeNode(Node node) {
		if (node instanceof Task.TaskNode) {
			Task task = ((Task.TaskNode) node).getTask();
			if (this instanceof NetworkView) {
				task.resetNetworkPosition();
				task.refreshLinks();
			} else {
				task.resetOutlinePosition();
				task.getProject().restoreTask(task);
			}
			task.commit();
			return true;
		} else if (node instanceof Project.ProjectOutlineNode) {
			Project project = ((Project.ProjectOutlineNode) node).getProject();
			project.resetPosition();
			project.commit();
			return true;
		} else {
			node.setPosition(-1, -1);
			return false;
		}
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (e.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
			if (e.isShiftDown()) {
				if (e.getWheelRotation() > 0)
					scrollBlock(SwingConstants.HORIZONTAL, 1);
				else
					scrollBlock(SwingConstants.HORIZONTAL, -1);
			} else {
				if (e.getWheelRotation() > 0)
					scrollBlock(SwingConstants.VERTICAL, 1);
				else
					scrollBlock(SwingConstants.VERTICAL, -1);

			}
		} else {
			if (e.isShiftDown())
				scrollUnit(SwingConstants.HORIZONTAL, e.getUnitsToScroll());
			else
				scrollUnit(SwingConstants.VERTICAL, e.getUnitsToScroll());
		}

	}

	/**
	 * Moves the scroll bar by the grid's block increment for the viewport bounds, negated for
	 * negative directions. The result is clamped to the bar's minimum and maximum; an unknown
	 * orientation does nothing.
	 */
	public void scrollBlock(int orientation, int direction) {
		JScrollBar bar = null;
		if (orientation == SwingConstants.HORIZONTAL) {
			bar = this.getHorizontalScrollBar();
		}
		if (orientation == SwingConstants.VERTICAL) {
			bar = this.getVerticalScrollBar();
		}

		if (bar == null) {
			return;
		}
		Rectangle visibleRect = this.getViewport().getBounds();
		int blockIncrement = grid.getScrollableBlockIncrement(visibleRect,
				orientation, direction);

		int value = bar.getValue();
		if (direction < 0) {
			blockIncrement *= -1;
		}

		int finalValue = value + blockIncrement;
		if (finalValue > bar.getMaximum()) {
			finalValue = bar.getMaximum();
		}
		if (finalValue < bar.getMinimum()) {
			finalValue = bar.getMinimum();
		}
		bar.setValue(finalValue);
	}

	/**
	 * Asks the grid for one unit increment in the sign of the unit count, then multiplies it by
	 * the count, which keeps its sign. Example: units -3 with increment 10 moves the bar by -30
	 * before clamping.
	 */
	public void scrollUnit(int orientation, int units) {
		JScrollBar bar = null;
		if (orientation == SwingConstants.HORIZONTAL) {
			bar = this.getHorizontalScrollBar();
		}
		if (orientation == SwingConstants.VERTICAL) {
			bar = this.getVerticalScrollBar();
		}

		if (bar == null) {
			return;
		}
		Rectangle visibleRect = this.getViewport().getBounds();
		int direction = units > 0 ? 1 : -1;
		int unitIncrement = grid.getScrollableUnitIncrement(visibleRect,
				orientation, direction);
		unitIncrement *= units;

		int value = bar.getValue();

		int finalValue = value + unitIncrement;
		if (finalValue > bar.getMaximum()) {
			finalValue = bar.getMaximum();
		}
		if (finalValue < bar.getMinimum()) {
			finalValue = bar.getMinimum();
		}
		bar.setValue(finalValue);
	}

	@Override
	public void zoomIn() {
		if (getContentStyle().increaseVisibleCount()) {
			sandbox.getBroadcaster().broadcast(this, getEventId());
		}
	}

	@Override
	public void zoomOut() {
		if (getContentStyle().decreaseVisibleCount()) {
			sandbox.getBroadcaster().broadcast(this, getEventId());
		}
	}

	protected final class NodeViewMouseListener extends MouseAdapter {

		public NodeViewMouseListener() {
		}

		@Override
		public void mousePressed(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				if (grid.getNodeAt(e.getPoint(), true) == null
						&& NodeView.this instanceof NetworkView
						&& grid.findLinkAt(e.getPoint())) {
					new LinkDialog(sandbox, grid.getSelectedLink()).show();
				} else if (getPreferenceList() != null) {
					PreferenceItem item;
					if (NodeView.this instanceof ActivePreferenceItemGetter) {
						ActivePreferenceItemGetter itemgetter = ((ActivePreferenceItemGetter) NodeView.this);
						item = itemgetter.getActivePreferenceItem();
					} else
						item = getPreferenceList().getActiveItem();
					getPreferenceList().insertItem(item);
				}
			}
		}
	}


	public class NGrid extends NodeGrid {

		public NGrid() {
			this.setName("panelNGrid");
		}

		@Override
		public void moveSelection(int dx, int dy) {
			NodeView.this.sandbox.getUndoManager().beginEdit("Move_Tasks", 101);
			super.moveSelection(dx, dy);
			NodeView.this.sandbox.getUndoManager().endEdit();
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension size = super.getPreferredSize();
			if (NodeView.this instanceof NetworkView) {
				size.width += 150 * cellWidth;
				size.height += 50 * cellHeight;
			} else if (NodeView.this instanceof OutlineView) {
				size.width += 20 * cellWidth;
				size.height += 10 * cellHeight;
			}
			return size;
		}
	}

	/**
	 * Transparent wrapper reused for every node. It holds exactly one PolygonPanel, which setCell
	 * must supply before paint runs.
	 */
	public class NodeCellPanel extends JPanel {

		public boolean selected = false;

		public int borderWidth = 3;

		public Color borderColor = new Color(92, 92, 92);

		public NodeCellPanel() {
			super();
			setLayout(null);
			this.setOpaque(false);
		}

		/**
		 * Always resets the shadow to a 3 pixel offset in grey, overriding any earlier
		 * setCellStyle values.
		 */
		public void setCell(PolygonPanel polygon, boolean selected) {
			setCellStyle(polygon, selected, 3, new Color(92, 92, 92));
		}

		public void setCellStyle(PolygonPanel polygon, boolean selected,
				int borderWidth, Color borderColor) {
			// The previous node's panel is removed first, so getComponent(0) in paint is always
			// the current one.
			this.removeAll();
			add(polygon);
			this.selected = selected;
			this.borderWidth = borderWidth;
			this.borderColor = borderColor;
		}

		@Override
		public void paint(Graphics g) {
			Util.setAntialiasing(g, true);
			Graphics2D g2 = (Graphics2D) g;
			Rectangle r = insetRect(new Rectangle(getWidth(), getHeight()));
			PolygonPanel polygon = (PolygonPanel) getComponent(0);

			if (selected) {
				// offset, translucent copy of the node shape drawn behind it
				Polygon p = polygon.getPolygon(0);
				p.translate(r.x + borderWidth, r.y + borderWidth);
				Composite comp = g2.getComposite();
				if (!(g instanceof PrinterGraphics)) {
					g2.setComposite(AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER, 0.3f));
				}

				g2.setColor(borderColor);
				g2.fill(p);
				g2.draw(p);
				g2.setComposite(comp);
			}
			polygon.setLocation(r.x, r.y);
			super.paint(g);
		}
	}

	/**
	 * Base for the commands; it reports this view as both focus component and container to the
	 * delegator.
	 */
	class NodeViewActionListener extends ExtActionListenerAdapter {

		public NodeViewActionListener() {
		}

		@Override
		public Component getFocusComponent() {
			return NodeView.this;
		}

		@Override
		public Container getContainer() {
			return NodeView.this;
		}
	}

	class DeleteCommand extends NodeViewActionListener {

		public DeleteCommand() {
			super();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			boolean okToDelete = false;
			if (grid.hasSelection()) {
				sandbox.getUndoManager().beginEdit("Unplace_Tasks", 101);
				okToDelete = NodeView.this.grid.deleteSelectedNodes();
			} else {
				sandbox.getUndoManager().beginEdit("Delete_Link", 101);
				okToDelete = NodeView.this.grid.deleteSelectedLink();
			}
			if (okToDelete) {
				project.clearSlotSchedules();
				grid.revalidate();
				grid.repaint();
				sandbox.getBroadcaster().broadcast(NodeView.this, 101);
			} else {
				sandbox.getUndoManager().cancelEdit();
			}
			sandbox.getUndoManager().endEdit();
		}

		@Override
		public void applyEnabled(ExtAction action) {
			// Enabled only while a project is loaded for this item and the client is online.
			action.setEnabled(sandbox.getProject(itemId) != null
					&& Client.getOnlineMode());
		}
	}

	class SelectAllCommand extends NodeViewActionListener {

		public SelectAllCommand() {
			super();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			grid.clearSelection();
			Node prevNode = null;
			ExtIterator nodeIterator = grid.getNodeIterator();
			nodeIterator.reset();
			while (nodeIterator.hasNext()) {
				if (prevNode != null) {
					NodeView.this.grid.selectNode(prevNode, false);
				}
				prevNode = (Node) nodeIterator.next();
			}
			if (prevNode != null) {
				NodeView.this.grid.selectNode(prevNode, true);
			}
			grid.repaint();
		}
	}

	class ScrollIntoViewCommand extends NodeViewActionListener {

		public ScrollIntoViewCommand() {
			super();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Scrolls so the active task's location becomes the viewport's top-left corner; a
			// missing task or location does nothing.
			Task task = sandbox.getActiveTask(itemId);
			if (task != null) {
				Point loc = getItemLocation(task);
				if (loc != null)
					getViewport().setViewPosition(loc);
			}
		}
	}

	class ZoomInCommand extends NodeViewActionListener {

		public ZoomInCommand() {
			super();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			zoomIn();
		}
	}

	class ZoomOutCommand extends NodeViewActionListener {

		public ZoomOutCommand() {
			super();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			zoomOut();
		}
	}

	class RearrangeCommand extends NodeViewActionListener {

		public RearrangeCommand() {
			super();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (sandbox.getProject(itemId) != null) {
				selectItems(grid.getSelectionIterator());
				grid.revalidate();
				grid.repaint();
				sandbox.getBroadcaster().broadcast(this, 101);
			}
		}

		@Override
		public void applyEnabled(ExtAction action) {
			action.setEnabled(sandbox.getProject(itemId) != null
					&& Client.getOnlineMode());
		}
	}

	@Override
	public void beginPrint(PageSetupPreference pageSetup) {
		fitToPage = pageSetup != null ? pageSetup.printBackground : false;
		if (printArea == null) {
			this.remainingWidth = 1;
		} else {
			this.remainingWidth = printArea.width;
		}
		printedWidth = 0;
	}

	@Override
	public void endPrint(PageSetupPreference pageSetup) {
		printArea = null;
		if (printArea == null) {
			this.remainingHeight = 1;
		} else {
			this.remainingHeight = printArea.height;
		}
		printedHeight = 0;
	}

	@Override
	public boolean hasMorePages() {
		return false;
	}

	@Override
	public boolean isDone() {
		return false;
	}

	@Override
	public void setupPage(PageSetupPreference pageSetup) {
		printArea = null;
		cellWidth = grid.getCellWidth();
		cellHeight = grid.getCellHeight();
	}

	@Override
	public void finishPrinting() {
		grid.setCellWidth(cellWidth);
		grid.setCellHeight(cellHeight);
	}

	@Override
	public boolean fitsOnPage(PageSetupPreference pageSetup, Dimension pageSize,
			boolean scaled) {
		remainingWidth -= printedWidth;
		return remainingWidth > 0;
	}

	@Override
	public boolean fitsOnPageScaled(PageSetupPreference pageSetup,
			Dimension pageSize, boolean forceScale) {
		remainingHeight -= printedHeight;
		return remainingHeight > 0;
	}

	@Override
	public double scale(double pageWidth, double pageHeight,
			PageSetupPreference pageSetup) {
		Rectangle contentBounds = grid.getContentBounds();

		int cellWidth = grid.getCellWidth();
		double pageWidthCells = Math
				.ceil(((double) (contentBounds.width / cellWidth))
						/ pageSetup.horizontalPages);
		double scaleWidth = pageWidth / pageWidthCells / cellWidth;

		int cellHeight = grid.getCellHeight();
		double pageHeightCells = Math.ceil(contentBounds.height / cellHeight
				/ pageSetup.verticalPages);
		double scaleHeight = pageHeight / pageHeightCells / cellHeight;

		return Math.min(1.0, Math.min(scaleWidth, scaleHeight));
	}

	@Override
	public Dimension computePageSize(PageSetupPreference pageSetup,
			Dimension availablePageSize, boolean smartBreaks, boolean allowScale) {
		if (printArea == null) {
			grid.setCellWidth(cellWidth);
			grid.setCellHeight(cellHeight);
			printArea = grid.getContentBounds();

			int wCells = availablePageSize.width / cellWidth;
			int hCells = availablePageSize.height / cellHeight;
			if (availablePageSize.width >= printArea.width
					&& availablePageSize.height >= printArea.height) {
				pageWidth = printArea.width;
				pageHeight = printArea.height;
			} else if (wCells <= 0 || hCells <= 0) {
				pageWidth = availablePageSize.width;
				pageHeight = availablePageSize.height;
			} else {

				// Without fitToPage, the cells are stretched to divide the page evenly, and the
				// print area is measured again at the new cell size.
				if (!fitToPage) {
					int wCellSize = availablePageSize.width / wCells;
					grid.setCellWidth(wCellSize);
					int hCellSize = availablePageSize.height / hCells;
					grid.setCellHeight(hCellSize);
				}
				pageWidth = wCells * grid.getCellWidth();
				pageHeight = hCells * grid.getCellHeight();
				printArea = grid.getContentBounds();
			}

			remainingWidth = printArea.width;
			remainingHeight = printArea.height;
		}
		printedWidth = Math.min(pageWidth, remainingWidth);
		printedHeight = Math.min(pageHeight, remainingHeight);

		// A slice with zero width or height still counts as content when scaling and smart breaks
		// are both allowed.
		pageHasContent = (allowScale && smartBreaks)
				|| (printedHeight != 0 && printedWidth != 0);

		Dimension retval = new Dimension(printedWidth, printedHeight);


		return retval;
	}

	@Override
	public void paintPage(Graphics img, Dimension pageSize) {
		if (pageHasContent) {
			// The offset is how much of the area has already been consumed. Example: print area x
			// 0, width 1000, remaining 400 after one page gives translateX 600.
			int translateX = (printArea.width + printArea.x) - remainingWidth;
			int translateY = (printArea.height + printArea.y) - remainingHeight;
			img.translate(-translateX, -translateY);
			boolean doubleBuffered = RepaintManager.currentManager(this)
					.isDoubleBufferingEnabled();
			// Double buffering is off while the grid paints into the page graphics and is restored
			// in finally along with the translation, even if painting throws.
			try {
				RepaintManager.currentManager(this)
						.setDoubleBufferingEnabled(false);
				grid.paint(img);
			} finally {
				RepaintManager.currentManager(this)
						.setDoubleBufferingEnabled(doubleBuffered);
				img.translate(translateX, translateY);
			}
		}
	}

	@Override
	public void writeHtmlPage(HTMLOutputObject p, Dimension pageSize) {

	}

	@Override
	public PrintPageIterator[] createIterators(PageSetupPreference pageSetup) {
		printIterators[0] = this;
		printIterators[1] = new NodeLegend(sandbox, getKey()) {
			@Override
			public NodeColorStyle getColorStyle() {
				return NodeView.this.getColorStyle();
			}

			@Override
			public NodeShapeStyle getShapeStyle() {
				return NodeView.this.getShapeStyle();
			}

			@Override
			public NodeBorderStyle getBorderStyle() {
				return NodeView.this.getBorderStyle();
			}
		};
		return printIterators;
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean hasPreview() {
		return false;
	}

	@Override
	public boolean isImageable() {
		return true;
	}

	public String getTypeKey() {
		return null;
	}

	@Override
	public Rectangle getConstraints() {
		return legendBounds;
	}

	@Override
	public void setConstraints(Rectangle constraints) {
		this.legendBounds = constraints;
	}

	@Override
	public String getKey() {
		// Joins the planner label and the type key; with the base getTypeKey returning null, Java
		// string joining yields the text null after the colon.
		return Rights.plannerLabel + ":" + getTypeKey();
	}
}
