/*
 * Shows a list of ranked items twice in one split pane: as a scale at the top with stacked icons
 * for each rank value, and as a two-column table at the bottom. The constructor wraps each ranking
 * item in a RankLabelContainer, builds the graph and grid, wires drag and drop both ways, and then
 * rebuildBins groups the containers by value into binMap, which the graph paints from. A drag from
 * either view opens an undo edit that a drop handler or dragDropEnd closes; during the drag,
 * openUndo and closeUndo hold one ExtUndoManager guard, tracked by undoActive. A drop on the graph
 * sets a value from the x position, and a drop on the grid clears it. Splitter position and column
 * widths are read from and written back to the portfolio view's configureSplitter() object.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.CombinedBasicProject;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.portfoliocontrol.PortfolioRankView;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModelAdapter;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.undo.ExtUndoManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class RankingControl extends ExtJSplitPane implements PropertyChangeListener {
    /**
     * Column header text always comes from this bundle, and the short constructor passes it on as
     * the bundle argument.
     */
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("util.RankingControl");
    public static final long		serialVersionUID = 4994769534369235083L;
	/**
	 * Static, so all instances share it; each constructor call overwrites both entries with its
	 * own object and rank keys.
	 */
	private static final GridColHeaderInfo[] columnHeaders = new GridColHeaderInfo[2];
	private RankingGraph 			graph = null;
	/**
	 * RankLabelContainer objects in ranking item order; list index equals grid row, and the
	 * displayed rank number is index plus one.
	 */
	private ArrayList 				containers = null;
	private HelpInfo 				objectHelp;
	private HelpInfo 				rankHelp;
	/**
	 * True when the caller asked for it or the ranking reports itself not editable;
	 * configureSplitter() returns it, and the drop listeners reject drags while it is set.
	 */
	private boolean 				locked;
	/**
	 * Value range of the axis; pixelToValue maps the plot width onto it, and setCellValue clamps
	 * typed values into it.
	 */
	private int 					minValue = 0, maxValue= 100;
	/**
	 * -1 means no threshold; any other value switches topColor to green and colours ticks and grid
	 * rows at or above it.
	 */
	private int 					topThreshold = -1;
	private int 					bottomThreshold = -1;
	/**
	 * Tick spacing in value units; the tick and bin count is (maxValue - minValue) / step, so
	 * 0..100 with step 5 gives 20.
	 */
	private int 					step = 10;
	public  Color 					topColor = Color.black;
	public  Color 					bottomColor = Color.black;
	public  final Color				highlightColor = new Color(235,235,190);
	/**
	 * Maps a rank value's decimal string to the list of containers holding that value; unranked
	 * containers are absent. String keys sort lexically ("100" before "20"), which only affects
	 * paint order, since positions are computed from the parsed value.
	 */
	private TreeMap 				binMap = new TreeMap();
	private Sandbox 				sandbox;
	private RankingGrid 			grid;
	private RankingGridColumnModel  columnModel;
	private PortfolioRankView 		portfolioView;
	private Ranking 				ranking;
	private RankingTransferHandler 	transferHandler = new RankingTransferHandler();
	private RankingGridDragListener gridDragListener = new RankingGridDragListener();
	private RankingGraphDragListener graphDragListener = new RankingGraphDragListener();
	/**
	 * True while this control holds one ExtUndoManager guard increment; openUndo and closeUndo
	 * only change the guard when this flag changes, so repeated calls stay balanced.
	 */
	public boolean undoActive = false;
	/**
	 * Set when an unlocked drag starts in the grid and cleared by a graph drag or by dragOver on
	 * the graph; a drop on the grid discards the edit only while it is still set.
	 */
	public boolean 			addingRanking;

	static private final ImageIcon leftIcon 	= ImageUtil.loadIcon("rankgraphleft.png");
	static private final ImageIcon rightIcon 	= ImageUtil.loadIcon("rankgraphright.png");
	static private final ImageIcon midIcon		= ImageUtil.loadIcon("rankgraphmid.png");
	static private final ImageIcon centerIcon 	= ImageUtil.loadIcon("rankgraphcenter.png");
	static private final ImageIcon arrowIcon 	= ImageUtil.loadIcon("rankgrapharrow.png");
	static private final ImageIcon arrowShadowIcon = ImageUtil.loadIcon("rankgrapharrowshadow.png");
	static private final ImageIcon	gridIcon	= ImageUtil.loadIcon("rankgridicon.png");
	static private final ImageIcon	gridIconHighlight	= ImageUtil.loadIcon("rankgridiconhighlight.png");
	static private final ImageIcon	gridIconShadow	= ImageUtil.loadIcon("rankgridiconshadow.png");
	static private final ImageIcon	plusIcon	= ImageUtil.loadIcon("rankgridiconplus.png");
	
	/**
	 * Plain text for axis labels; bold for highlighted labels, the rank column, stack numbers and
	 * the hover box.
	 */
	private final Font	plainFont = new Font("SansSerif",Font.PLAIN,12);
	private final Font	boldFont = new Font("SansSerif",Font.BOLD,12);
	
	/**
	 * Distance in pixels from the bottom of the graph to the axis line.
	 */
	public final int	axisBottomMargin = 50;
	/**
	 * Distance in pixels from the bottom of the graph to the arrow row; icon stacks grow upward
	 * from here.
	 */
	public final int	binAreaMargin = 85;
	/**
	 * Height of each icon's hit area in findBinAt.
	 */
	public final int	binSpacing = 30;
	/**
	 * Most stack slots a bin uses before extra containers are folded behind a plus icon.
	 */
	private int			maxStack = 4;

	public Point 		lastMousePoint = new Point();
	/**
	 * Four light greys used symmetrically by drawBandLines to draw a soft seven-line ridge.
	 */
	public final Color borderLight1 = new Color(247,247,247);
	public final Color borderLight2 = new Color(244,244,244);
	public final Color borderLight3 = new Color(240,240,240);
	public final Color borderLight4 = new Color(236,236,236);
	
	/**
	 * Convenience form: range 0..100 with step 5, no help, red at or below 20, green at or above
	 * 80, stacks of up to 7.
	 */
	public RankingControl(Sandbox sandbox, PortfolioRankView view, Ranking ranking, int objType, boolean locked) {
		this(
				sandbox
				,view
				,ranking
				,objType
				,locked
				,bundle
				,"Objective_Project_Name"
				,"Ranking"
				,0
				,100
				,5
				,null
				,null
		 		,20
		 		,80
		 		,7
		 );
	}

	public RankingControl(
			Sandbox 		sandbox
			,PortfolioRankView 	view
			,Ranking 		ranking
			,int 			objType
			,boolean 		locked
			,ResourceBundle	bundle 			//resource bundle (the headers use the class bundle)
			,String			objectKey 		//   values on the bundle
			,String			rankKey 		//  
			,int 			minValue 		//range of the bottom of the graph start
			,int 			maxValue 		//range of the bottom of the graph end
			,int 			step 			//tick marks on the bottom of the graph
			,HelpInfo 		objectHelp 		//null (no help nothing special)
			,HelpInfo 		rankHelp 		//null (no help)
	 		,int 			bottomThreshold //position for the red threshold
	 		,int 			topThreshold	//position for the green threshold
	 		,int			maxStack 		//maximum icons to show before the + sign
	) {
		// Graph goes on top and grid on the bottom (set in initContents).
		super(VERTICAL_SPLIT,true);

		// save the arguments
		this.sandbox = sandbox;
		this.portfolioView = view;
		this.ranking = ranking;
		this.maxStack = maxStack;
		
		// create the controller objects for the ranking view
		containers = new ArrayList();
		// Item i gets display rank i+1, so the first item shows as 1.
		for (int i=0; i<ranking.getItemCount(); i++) {
			RankingItem item = new RankingItem(sandbox,ranking,i,objType);
			RankLabelContainer container = new RankLabelContainer(item,(i+1));
			containers.add(container);
		}
		
		// cache the arguments used for contents initialization
		this.locked = locked || !ranking.isEditable();
		columnHeaders[0] = new GridColHeaderInfo(RankingControl.bundle,objectKey,"ObjectName_Tip");
		columnHeaders[1] = new GridColHeaderInfo(RankingControl.bundle,rankKey,"RankName_Tip");
		this.objectHelp = objectHelp;
		this.rankHelp = rankHelp;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.topThreshold = topThreshold;
		this.bottomThreshold = bottomThreshold;
		this.step = step;
		
		// Colours only change when a threshold is set; otherwise labels and rows stay black.
		if (this.topThreshold != -1) topColor = new Color(0,140,0);
		if (this.bottomThreshold != -1)	bottomColor = Color.red;
		
		// initContents must run first because it creates graph and grid, which the drag and drop
		// wiring below uses. A failure is reported rather than thrown, so construction still
		// finishes.
		try {
			initContents();
			// Removes whatever drop target the table already has before the
			// RankingGridDropTargetListener is attached below.
			grid.getGridTable().setDropTarget(null);
			// Grid and graph each act as both drag source and drop target, so items can move grid
			// to graph, graph to graph, and graph back to grid.
			DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(grid.getGridTable(),DnDConstants.ACTION_COPY_OR_MOVE,gridDragListener);
			DropTarget graphTarget = new DropTarget(graph,new RankingGraphDropTargetListener(this));
			graphTarget.setDefaultActions(DnDConstants.ACTION_COPY_OR_MOVE);
			DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(graph,DnDConstants.ACTION_COPY_OR_MOVE,graphDragListener);
			DropTarget gridTarget = new DropTarget(grid.getGridTable(),new RankingGridDropTargetListener(this));
			gridTarget.setDefaultActions(DnDConstants.ACTION_COPY_OR_MOVE);

		} catch (Throwable t) {
			ErrorProcessing.report(ExtException.wrap(t,"Exception constructing RankingControl"));
		}
		
		// build the bins, then listen for divider location
		rebuildBins();
		addPropertyChangeListener(this);
	}
	
	
	
	/**
	 * Rebuild the bins based on the rank
	 */
	private void rebuildBins() {
		// Walks containers in order and skips null values, so unranked items appear only in the
		// grid. Example: values 20, null, 20, 80 give {"20":[c0,c2], "80":[c3]}; order within a
		// list follows container order, which sets stacking order in drawBins.
		Iterator iter;
		
		// clear the bins
		binMap.clear();
		
		// loop and process it
		iter = containers.iterator();
		while (iter.hasNext()) {
			RankLabelContainer container = (RankLabelContainer) iter.next();

			// if the value is null, don't add it
			if (container.getRankValue() == null) continue;

			// get the existing array list, create if not exist
			ArrayList list = (ArrayList) binMap.get(container.getRankValue().toString());
			if (list == null) {
				list = new ArrayList();
				binMap.put(container.getRankValue().toString(),list);
			}
			
			// add it there
			list.add(container);
		}

	}

	/**
	 * Whether the control is locked (read only)
	 */
	public boolean configureSplitter() { return locked; };
	
	/**
	 * Return the backing ranking object
	 */
	public Ranking getRanking() {return ranking;}
	
	
	/**
	 * Initialize the objects within this panel
	 * @exception Exception
	 */
	private void initContents() throws Exception {
		// Runs once from the constructor. Builds the graph beside a filler in a horizontal box,
		// sets up the grid with its own column model, then restores splitter metrics and column
		// widths from the view. Any throwable is wrapped and rethrown.
		try {
			
			// create and configure rendering in the top of the split
			graph = new RankingGraph(this,locked);
			JPanel topPanel = new JPanel();
			topPanel.setLayout(new BoxLayout(topPanel,BoxLayout.LINE_AXIS));
	   
			// create and configure things in the bottom of the split
			grid = new RankingGrid(this,locked);
			columnModel = new RankingGridColumnModel(grid);
			grid.setColumnModel(columnModel);
			grid.setFixedColumnCount(0);
			grid.setColumnCount(2);
			grid.setRowHeaderVisible(false);
			grid.setGridLinesVisible(false);
			grid.setSelectionMode(4);
			grid.getColumnModel().moveColumn(-1,0);

			topPanel.add(graph);
			// The filler is 109 px minimum and 140 px preferred and maximum in height, so it sets
			// the top panel's height next to the graph.
			Dimension r1 = new Dimension(0,109); 
			Dimension r2 = new Dimension(0,140);; 
			Dimension r3 = new Dimension(0,140);;
			topPanel.add(new Box.Filler(r1,r2,r3));

			setTopComponent(topPanel);
			setBottomComponent(grid);
			setResizeWeight(0.5);
			
			applyViewRanking();
			applyColumnState();
		}
		catch(Throwable t) {
			throw ExtException.wrap(t,"Exception occurred initializing RankingControl contents");
		}

	}
	
	/**
	 * Column widths are saved when the control leaves the component tree, so a later instance
	 * restores them through applyColumnState.
	 */
	@Override
	public void removeNotify() {
		super.removeNotify();
		saveColumnState();
	}
	
	/**
	 * Splitter metrics live on the view's splitter object, so they survive this control being
	 * rebuilt.
	 */
	private void applyViewRanking () {
		applySplitterMetrics(portfolioView.configureSplitter().getSplitterMetrics());
	}

	private void saveViewRanking() {
		portfolioView.configureSplitter().setSplitterMetrics(getSplitterMetrics());
	}
	
	/**
	 * Reacts only to divider changes on this pane, writing the new metrics back to the view.
	 */
	@Override
	public void propertyChange (PropertyChangeEvent e) {
		if (e.getSource() == this && isDividerChange(e))
			saveViewRanking();
	}

	
	
	/**
	 * Widths of -1 (none stored) make the column model fall back to proportional widths.
	 */
	private void applyColumnState() {
		columnModel.setColumnWidths(portfolioView.configureSplitter().getColumnWidths());
	}
	private void saveColumnState() {
		portfolioView.configureSplitter().setColumnWidths(columnModel.getColumnWidths());
	}

	

	/**
	 * Call after item values change elsewhere so binMap and the painted stacks match.
	 */
	public void refresh() {
		rebuildBins();
		repaint();
	}

	
	/**
	 * Open the project behind a container
	 * @param container the container clicked on
	 */
	public void openProject(RankLabelContainer container) {
		// Only containers whose object is a CombinedBasicProject do anything; other objects are
		// ignored. The project is fetched by internal id, a process is run on it, and a
		// notification is fired.
		if (container == null) return;
		Object obj = container.getItem().getObject();
		if (obj instanceof CombinedBasicProject) {
			CombinedBasicProject proj = (CombinedBasicProject)obj;
			Project openProject = sandbox.getProjectManager().getProject(proj.getInternalId(),6);
			sandbox.runProcess(4L, openProject);
			sandbox.getNotifier().fireNotification(this,107);		
		}
	}
	
	
	/**
	 * Idempotent: while undoActive is set, further calls leave the guard alone, so each dragOver
	 * event raises it at most once per drag.
	 */
	private void openUndo () {
		if (!undoActive) {
			ExtUndoManager.incrementGuard();
			undoActive = true;
		}
	}
	private void closeUndo () {
		if (undoActive) {
			ExtUndoManager.decrementGuard();
			undoActive = false;
		}
	}
	
	/**
	 * When read is true the icon must be an ImageIcon; a new greyed image is built on every call,
	 * otherwise the icon is returned as is.
	 */
	public static Icon grayIcon (Icon icon, boolean read) {
		if (read) {
			Image img = GrayFilter.createDisabledImage(((ImageIcon)icon).getImage());
			return new ImageIcon(img);
		} else return icon;
	}

	
	/**
	 * Draw the separator lines.
	 * @param g
	 * @param startX
	 * @param endX
	 * @param y
	 */
	private void drawBandLines(Graphics g, int startX, int endX, int y) {
		// Draws seven lines from y to y+6 in shades 1,2,3,4,3,2,1, a ridge darkest in the middle.
		g.setColor(borderLight1);
		g.drawLine(startX,y,endX,y);
		g.setColor(borderLight2);
		g.drawLine(startX,y+1,endX,y+1);
		g.setColor(borderLight3);
		g.drawLine(startX,y+2,endX,y+2);
		g.setColor(borderLight4);
		g.drawLine(startX,y+3,endX,y+3);
		g.setColor(borderLight3);
		g.drawLine(startX,y+4,endX,y+4);
		g.setColor(borderLight2);
		g.drawLine(startX,y+5,endX,y+5);
		g.setColor(borderLight1);
		g.drawLine(startX,y+6,endX,y+6);

	}
	
	
	// ==========================================
	// GRID SELECTION LISTENER
	// ==========================================
	public class RankingGridListener implements GridSelectionListener {
		/**
		 * Forwards grid selection events to the outer control.
		 */
		@Override
		public void onSelectionChanged(GridSelectionEvent e) {
			onGridSelectionChanged(e);
		}
	}
	/**
	 * The graph is repainted because drawBins highlights the icon of the container selected in the
	 * grid.
	 */
	public void onGridSelectionChanged(GridSelectionEvent e) {
		graph.repaint();
		// a double click opens the project
		if (e.type == 1) {
			openProject(grid.getContainerAt(e.row));
		}
	}

	
	// ==========================================
	// GRID CLASS
	// ==========================================
	public class RankingGrid extends PopupMenuGrid implements GridDataModel {
		/**
		 * The grid is its own data model: rows are containers and column 0 is the name, column 1
		 * the rank.
		 */
		public static final long	serialVersionUID = 4994769534369235083L;
		public RankingControl 		owner;
		public RankingGridListener	gridListener = null;
		public RankingGridIconCellRenderer iconRenderer;
		public RankingGridTextCellRenderer textRenderer;
		public boolean				readOnly;

		
		/**
		 * Renderers get readOnly at creation; the field itself is set at the end and read by
		 * isCellEditable.
		 */
		public RankingGrid(RankingControl owner, boolean readOnly) {
			super(null,null,null,false,true);
			iconRenderer = new RankingGridIconCellRenderer(readOnly);
			textRenderer = new RankingGridTextCellRenderer(readOnly);
			this.setGridName("gridRanking");
			this.setDataModel((GridDataModel)this);
			this.setRowModel(new RankingGridRowModel(this));
			this.owner = owner;
			
			// initContents later calls setSelectionMode(4) on this grid, which replaces this
			// value.
			this.setSelectionMode(2);
			gridListener = new RankingGridListener();
			this.addGridSelectionListener(gridListener);
			this.setRowHeaderMode(0,false,false);
			
			// set read only mode
			this.readOnly = readOnly;
		}
		
		
		@Override
		public void configureRenderer(int r, int c, GridCellRendererInfo info) {
			super.configureRenderer(r, c, info);
			// Negative rows are header cells and keep the base configuration.
			if (r < 0) return;
			
	    	// save colors in the grid as needed
	    	Object obj = containers.get(r);
	    	if (obj instanceof RankLabelContainer) {
	    		RankLabelContainer container = (RankLabelContainer)obj;
				// Bottom is tested first and top second, so when thresholds overlap, top colour
				// wins. With 20/80, a value of 15 is red, 85 green and 50 default.
				if ((container.getRankValue() != null) && (container.getRankValue().intValue() <= bottomThreshold)) info.setForeground(bottomColor);
				if ((container.getRankValue() != null) && (container.getRankValue().intValue() >= topThreshold)) info.setForeground(topColor);
	    	}
	    	
	    	// check highlight
	    	if (r%3 == 2) info.setBackground(highlightColor);
	    	// Every third row (2, 5, 8, ...) gets a band colour; a highlighted row then overrides
	    	// both colours.
	    	if (info.isHighlighted()) {
	    		info.setForeground(info.getGrid().getHighlightForeground(true));
	    		info.setBackground(info.getGrid().getHighlightBackground(true));
	    	}
	    	
	    	// set font as needed
	    	if (c == 1)	info.setFont(boldFont);

		}
		

		// ===========================================================
		// Overridables
		// ===========================================================

		@Override
		public int getNumRows() {
			// Safe to call before containers exist.
			if (containers != null) return containers.size(); 
			else return 0;
		}

		/**
		 * Uses the row returned by ClearSelection; a row outside the list yields null.
		 */
		public RankLabelContainer getSelectedContainer() {
			int row = ClearSelection();
			return getContainerAt(row);
		}
		
		/**
		 * Returns null for out-of-range rows instead of throwing.
		 */
		public RankLabelContainer getContainerAt(int row) {
	    	if ((row < 0) || (row >= containers.size())) return null;
	    	Object obj = containers.get(row);
	    	if (obj instanceof RankLabelContainer) return (RankLabelContainer)obj; 
	    	else return null;
		}
		
		/**
		 * Opens the container's project first, then finds the row by identity; if no row matches,
		 * selection is left unchanged.
		 */
		public void selectContainer(RankLabelContainer container) {
			
			// open the project
			openProject (container);
			
			// walk the list looking for an object match
			Iterator iter = containers.iterator();
			int cnt = 0;
			int[] sels = new int[1];
			int currentSel = ClearSelection();
			while (iter.hasNext()) {
				RankLabelContainer test = (RankLabelContainer)iter.next();
				if (test == container) {
					sels[0] = cnt;
					// Returns without reselecting or scrolling when that row is already the
					// current one.
					if (currentSel == cnt) return;		// already matched
					setSelectedRows(sels);					// apply the selection to the grid
					scrollToRow(cnt);			// and make sure it's visible
				}
				cnt++;
			}	
		}
		
		@Override
		public int getNumColumns() {
			return 2;
		}

		@Override
		public GridCellEditor getCellEditor(int r, int c, Object obj) {
			return super.getCellEditor(r, c, obj);
		}

		@Override
		public GridCellRenderer getCellRenderer(int r, int c, Object obj) {
			// The single icon renderer is reused: its value is set to the 1-based row number just
			// before returning, so it reflects the row being painted.
			if (c == 0) {
				iconRenderer.setValue(r+1);
				return iconRenderer;
			}
			else return textRenderer;
		}

		/**
		 * Out-of-range columns get an empty header and no help.
		 */
		@Override
		public Object getColumnHeaderValue(int c) {
			if (c < 0 || c >= getNumColumns()) return "";
			else return columnHeaders[c].text;
		}
		@Override
		public HelpInfo getColumnHeaderHelpInfo(int c) {
			if (c < 0 || c >= getNumColumns()) return null;
	    	else return  new HelpInfo(columnHeaders[c]);
		}

		@Override
		public Object getRowHeaderValue(int r) {
			return null;
		}

		/**
		 * Only the rank column is editable, and only when not read only.
		 */
		@Override
		public boolean isCellEditable(int r, int c) {
			if (readOnly) return false;
			if (c == 0) return false;
			return true;
		}

		/**
		 * Unranked items show an empty rank cell rather than a number.
		 */
		@Override
		public Object getCellValue(int r, int c) {
			if ((c == 0) && (r >= 0) && (r < containers.size())) {
				Object obj = containers.get(r);
				if (obj instanceof RankLabelContainer) {
					return ((RankLabelContainer)obj).getDisplayName();
				}
			}
			if ((c == 1) && (r >= 0) && (r < containers.size())) {
				Object obj = containers.get(r);
				if (obj instanceof RankLabelContainer) {
					Integer val = ((RankLabelContainer)obj).getRankValue();
					if (val == null) return "";
					else return val.toString();
				}
			}
			return "";
		}

		/**
		 * Only the rank column is accepted and the value must be a String. Surrounding whitespace
		 * is ignored; an empty string clears the value to null.
		 */
		@Override
		public boolean setCellValue(Object obj, int r, int c) {
			if (c == 1) {
				String test = ((String) obj).trim();
				try {
					Integer intValue = null;
					if (test.length() > 0) {
						intValue = new Integer(test);
						// Clamped into range: with 0..100, "150" stores 100 and "-3" stores 0.
						// Text that is not an integer returns false and changes nothing.
						if (intValue.intValue() < minValue)  intValue = new Integer(minValue);
						if (intValue.intValue() > maxValue)	intValue = new Integer(maxValue);
					}
					
					// apply the new value to the backing object
					Object o = containers.get(r);
					if (o instanceof RankLabelContainer) {
						RankLabelContainer container = (RankLabelContainer)o;		
						// The change is wrapped in its own named undo edit.
						sandbox.getUndoManager().beginEdit("Set_ranking_value", 50);
						container.getItem().setValue(intValue);
						sandbox.getUndoManager().endEdit();
					}			    		
					sandbox.getNotifier().fireNotification(this,50);
				} catch (NumberFormatException ex) {
					return false;
				}
				return true;
			}
			return false;
		}

		/**
		 * Clearing cells through the grid is refused for every cell.
		 */
		@Override
		public boolean clear(int row, int column) {
			return false;
		}

	}

	
	// ==========================================
	// GRID COLUMN MODEL
	// ==========================================
	class RankingGridColumnModel extends GridColumnModelAdapter {
		/**
		 * Widths of -1 mean no stored width and use the proportional defaults in getColumnWidth.
		 */
		private RankingGrid 	grid;
		public RankingGridColumnModel(RankingGrid grid) {
			this.grid = grid;
			this.moveColumn(-1,0);
		}

		// Test whether column is visible in the grid
		@Override
		public boolean isColumnVisible (int iColumn) {
			return true;
		}
		
		public int nameColumnWidth = -1;
		public int rankColumnWidth = -1;
		
		
		/**
		 * Input that is null or not exactly two long is ignored, keeping the current widths.
		 */
		public void setColumnWidths(int[] widths) {
	    	if (widths == null || widths.length != 2) return;
	    	nameColumnWidth = widths[0];
	    	rankColumnWidth = widths[1];
		}
    	
    	/**
    	 * Returns a new array, so callers can keep it.
    	 */
    	public int[] getColumnWidths() {
    		int[] widths = new int[2];
    		widths[0] = nameColumnWidth;
    		widths[1] = rankColumnWidth;
    		return widths;
    	}
		
    	
		// stores the width of the given column
		@Override
		public void moveColumn(int directionFrom, int directionTo) {
			// Here the first argument is a column index and the second a width; indices other than
			// 0 and 1 change nothing.
			if (directionFrom == 0) nameColumnWidth = directionTo;
			if (directionFrom == 1) rankColumnWidth = directionTo;
		}

		// Return the actual width of a column relative
		// to its physical index
		@Override
		public int getColumnWidth(int column) {
			// Example with a 500 px grid: total is 50, so the name column gets 350 and the rank
			// column 100 unless widths are stored. Any other column gets two tenths, and -1 gets
			// 0.
			if (column == -1) return 0;
			
			double total = (grid.getSize().width/10.0);
			double sevenTenths = total * 7;
			double twoTenths = total * 2;
			switch (column) {
				case 0: 
					if (nameColumnWidth != -1) return nameColumnWidth;
					return (int)sevenTenths;
				case 1: 
					if (rankColumnWidth != -1) return rankColumnWidth;
					return (int)twoTenths;
				default:
					return (int)twoTenths;
			}
		}
	}
	

	// ==========================================
	// GRID DRAG HANDLERS
	// ==========================================

	public class RankingGridDragListener implements DragGestureListener,DragSourceListener {
		// ========================================
		// DRAG GESTURE LISTENER
		// ========================================

		@Override
		public void dragGestureRecognized(DragGestureEvent dge) {
			// The dragged item is the grid's selected container; with none selected there is no
			// drag and no edit.
			RankLabelContainer container = ((RankingGrid)grid.getGridTable().getGrid()).getSelectedContainer();
			if (container == null) return;
			dge.startDrag(null,null,null,transferHandler.new RankLabelContainerTransferable(container),this);
			if (!configureSplitter()) {
				// The edit begins here and is ended by a drop handler, or by dragDropEnd when the
				// drag is cancelled. undoActive is reset so the first dragOver raises the guard
				// once.
				sandbox.getUndoManager().beginEdit("Add_ranking", 50);
				addingRanking = true;
				undoActive = false;
			}
		}
	
	
	 	// ========================================
	 	// DRAG SOURCE LISTENER
	 	// ========================================
		@Override
		public void dragEnter(DragSourceDragEvent dsde) { }
		@Override
		public void dragOver(DragSourceDragEvent dsde) { }
		@Override
		public void dragExit(DragSourceEvent dse) { }
		@Override
		public void dropActionChanged(DragSourceDragEvent dsde) { }
		@Override
		public void dragDropEnd(DragSourceDropEvent dsde) {
			// A successful drop already ended the edit in a drop handler, so only a failed drop on
			// an unlocked control releases the guard and ends it here.
			if (!dsde.getDropSuccess() && !configureSplitter()) {
				stopUndo(RankingControl.this);
				sandbox.getUndoManager().endEdit();
			}
		}
	}
	/**
	 * Drag source for icons on the graph; the dragged item is the graph's current selection set by
	 * mousePressed.
	 */
	public class RankingGraphDragListener implements DragGestureListener,DragSourceListener {
		@Override
		public void dragGestureRecognized(DragGestureEvent e) {
			RankLabelContainer container = graph.getSelected();
			if (container == null) return;
			e.startDrag(null,null,null,transferHandler.new RankLabelContainerTransferable(container),this);
			// This edit is opened unconditionally, even when the control is locked. It is closed
			// by a drop, or by dragDropEnd when no drop took it.
			sandbox.getUndoManager().beginEdit("Change_ranking", 50);
			addingRanking = false;
			undoActive = false;

		}
		@Override
		public void dragEnter(DragSourceDragEvent dsde) { }
		@Override
		public void dragOver(DragSourceDragEvent dsde) { }
		@Override
		public void dragExit(DragSourceEvent dse) { }
		@Override
		public void dropActionChanged(DragSourceDragEvent dsde) { }
		@Override
		public void dragDropEnd(DragSourceDropEvent dsde) {
			// Matches the unconditional begin in dragGestureRecognized: every drag that no drop
			// took releases the guard and ends the edit.
			if (!dsde.getDropSuccess()) {
				stopUndo(RankingControl.this);
				sandbox.getUndoManager().endEdit();
			}
		}
	}
	 
	 
	// ========================================
	// DROP TARGET LISTENER - GRID
	// ========================================
	class RankingGridDropTargetListener implements DropTargetListener {
		/**
		 * Last drag location seen, used to skip repeated dragOver events at the same point.
		 */
		private Point 			lastPoint = new Point();
		public RankingControl 	owner;
		


		public RankingGridDropTargetListener(RankingControl owner) {
			this.owner = owner;
		}
		
		@Override
		public void dragEnter(DropTargetDragEvent e) {
			// A locked control refuses drags; otherwise any drag with a copy or move action is
			// accepted.
			if (owner.configureSplitter()) {
				e.rejectDrag();
				return;
			}
			if (canAcceptDrag(e)) {
				e.acceptDrag(e.getDropAction());
			} else e.rejectDrag();
		}
	
		@Override
		public void dragExit(DropTargetEvent e) {
		}
	
		@Override
		public void dragOver(DropTargetDragEvent e) {
			// The location is read before the lock check, but lastPoint is only updated after it.
			Point newPoint = e.getLocation();
			if (owner.configureSplitter()) return;
			if (newPoint.equals(lastPoint)) return;
			lastPoint = newPoint;
	
			// a container dragged off the graph loses its ranking value
			RankLabelContainer container = getGraph(RankingControl.this).getSelected();
			// Once the value is cleared, later dragOver events find null and do nothing, so the
			// guard and rebuild happen once per pass.
			if (container != null && container.getItem().getValue() != null) {
				startUndo(RankingControl.this);
				container.getItem().setValue(null);
				refreshBins(owner);
				owner.repaint();
			}
		}
	
		@Override
		public void dropActionChanged(DropTargetDragEvent e) {
			if (owner.configureSplitter()) {
				e.rejectDrag();
				return;
			}
			if (!canAcceptDrag(e)) {
				e.rejectDrag();
				return;
			};
			e.acceptDrag(e.getDropAction());
		};
	
		@Override
		public void drop(DropTargetDropEvent e) {
			// A locked control refuses the drop without touching the open edit.
			if (owner.configureSplitter()) {
				e.rejectDrop();
				return;
			}
			if (!canAcceptDrop(e)) {
				e.rejectDrop();
				return;
			};
			// dropping on the grid removes the ranking of the selected container
			e.acceptDrop(e.getDropAction());
			RankLabelContainer container = getGraph(RankingControl.this).getSelected();
			// The guard is released before the edit is renamed and ended, so the undo manager can
			// record it.
			stopUndo(RankingControl.this);
			sandbox.getUndoManager().setEditName("Remove_ranking");
			if (container != null) container.getItem().setValue(null);
			// A drag that started in the grid and never crossed the graph drops its edit without
			// recording it.
			if (addingRanking) sandbox.getUndoManager().discardEdit();
			sandbox.getUndoManager().endEdit();
			sandbox.getNotifier().fireNotification(this,50);
			graph.clearSelected();
			e.dropComplete(true);
		}
		
		
		/**
		 * Either copy or move bits are enough; link-only drags are refused.
		 */
		public boolean canAcceptDrag(DropTargetDragEvent e) {
			// at least copy or move
			if ((e.getDropAction() & (DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY)) == 0) return false;
			return true;
		}
		public boolean canAcceptDrop(DropTargetDropEvent e) {
			// at least copy or move
			int mask = DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY;
			if ((e.getDropAction() & mask) == 0) return false;
			return true;
		}

	} // RankingGridDropTargetListener
	
	
	
	// ==========================================
	// GRAPH DRAG HANDLERS
	// ==========================================
	class RankingGraphDropTargetListener implements DropTargetListener {
		/**
		 * Unlike the grid target, this listener never stores the new location in lastPoint.
		 */
		private Point 			lastPoint = new Point();
		public RankingControl 	owner;
	
	
		public RankingGraphDropTargetListener(RankingControl owner) {
			this.owner = owner;
		}
		
		@Override
		public void dragEnter(DropTargetDragEvent e) {
			// canAcceptDrag also checks the lock, so the early check here only short-circuits.
			if (owner.configureSplitter()) {
				e.rejectDrag();
				return;
			}
			if (canAcceptDrag(e)) {
				e.acceptDrag(e.getDropAction());
			} else e.rejectDrag();
		}
		
		
		@Override
		public void dragExit(DropTargetEvent e) {
		}
		
		
		@Override
		public void dragOver(DropTargetDragEvent e) {
			// Gives a live preview: while a drag hovers, the grid's selected container is moved to
			// the bin under the pointer on each event and the stacks are rebuilt.
			Point newPoint = e.getLocation();
			if (owner.configureSplitter()) return;
			if (newPoint.equals(lastPoint)) return;
	
			// move the selected container to the bin under the mouse
			RankLabelContainer container = getGrid(owner).getSelectedContainer();
			// Clearing this means a drag that crosses the graph and then ends on the grid keeps
			// its edit instead of discarding it.
			addingRanking = false;
			// Making the grid's container the graph selection lets the grid drop target find and
			// clear it if the drag returns there.
			getGraph(RankingControl.this).setSelected(container);
			// Example, 600 px wide, range 0..100, step 5: x 110 snaps to 115, which maps to 15.
			container.getItem().setValue(new Integer(getGraph(owner).pixelToValue(getGraph(owner).snapToBin(newPoint.x))));
			// Raised after the value change; openUndo keeps it to one increment per drag.
			startUndo(RankingControl.this);
			refreshBins(owner);
			owner.repaint();
		}
		
		
		@Override
		public void dropActionChanged(DropTargetDragEvent e) {
			if (owner.configureSplitter()) {
				e.rejectDrag();
				return;
			}
			if (!canAcceptDrag(e)) {
				e.rejectDrag();
				return;
			};
			e.acceptDrag(e.getDropAction());
		};
		
		
		@Override
		public void drop(DropTargetDropEvent e) {
			// A locked control refuses the drop without touching the open edit.
			if (owner.configureSplitter()) {
				e.rejectDrop();
				return;
			}
			if (!canAcceptDrop(e)) {
				e.rejectDrop();
				return;
			};
			// handle all 
			e.acceptDrop(e.getDropAction());
			// The dragged container is read from the transferable rather than from a selection.
			Transferable t = e.getTransferable();
			
			// get the data flavors
			DataFlavor [] flavors = t.getTransferDataFlavors();
		
			// process the local object flavors, stopping on a transfer error
			for(int i=0;i<flavors.length;i++) {
				
				DataFlavor fl = flavors[i];
				// Only JVM-local object flavors are handled; others are skipped, and the drop
				// still completes as successful.
				if (fl.isMimeTypeEqual(DataFlavor.javaJVMLocalObjectMimeType)) {
					try {
						Point newPoint = e.getLocation();
						RankLabelContainer container = (RankLabelContainer)t.getTransferData(fl);
						// The guard is released before the final value is set and the edit ended.
						stopUndo(RankingControl.this);
						container.getItem().setValue(new Integer(graph.pixelToValue(graph.snapToBin(newPoint.x) )));
						sandbox.getUndoManager().endEdit();
						graph.clearSelected();
						sandbox.getNotifier().fireNotification(this,50);
						
					} catch(UnsupportedFlavorException ex) {
						// A transfer failure marks the drop as failed and returns, leaving the
						// edit to dragDropEnd.
						System.out.println(ex);
						e.dropComplete(false);
						return;
					} catch(IOException ex) {
						System.out.println(ex);
						e.dropComplete(false);
						return;
					}
				} 
			}
			e.dropComplete(true);
		}
		
		
		/**
		 * Accepts copy or move, and refuses everything while the control is locked.
		 */
		public boolean canAcceptDrag(DropTargetDragEvent e) {
			// at least copy or move
			if (owner.configureSplitter()) return false;
			if ((e.getDropAction() & (DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY)) == 0) return false;
			return true;
		}
		public boolean canAcceptDrop(DropTargetDropEvent e) {
			if (owner.configureSplitter()) return false;
			// at least copy or move
			int mask = DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY;
			if ((e.getDropAction() & mask) == 0) return false;
			return true;
		}

	} // end drop target class


	/**
	 * Static accessors let code holding a control reference read its private state; the map and
	 * list ones return the live objects, not copies.
	 */
	public static int getMaxValue(RankingControl control) {
		return control.maxValue;
	}
	public static int getMinValue(RankingControl control) {
		return control.minValue;
	}	
	public static int getStep(RankingControl control) {
		return control.step;
	}
	public static void drawSeparator(RankingControl rankingControl, Graphics g, int startX, int endX, int y) {
		rankingControl.drawBandLines(g, startX, endX, y);
	}
	public static ImageIcon getCenterIcon() {
		return centerIcon;
	}
	public static ImageIcon getMidIcon() {
		return midIcon;
	}
	public static int getTopThreshold(RankingControl control) {
		return control.topThreshold;
	}	
	public static int getBottomThreshold(RankingControl control) {
		return control.bottomThreshold;
	}	
	public static ImageIcon getLeftIcon() {
		return leftIcon;
	}
	public static ImageIcon getRightIcon() {
		return rightIcon;
	}
	/**
	 * Returns the live map that rebuildBins clears and refills.
	 */
	public static TreeMap getBinMap(RankingControl control) {
		return control.binMap;
	}
	public static ImageIcon getArrowShadowIcon() {
		return arrowShadowIcon;
	}
	public static ImageIcon getArrowIcon() {
		return arrowIcon;
	}
	public static int getMaxStack(RankingControl control) {
		return control.maxStack;
	}
	public static RankingGrid getGrid(RankingControl control) {
		return control.grid;
	}
	public static ImageIcon getGridIconShadow() {
		return gridIconShadow;
	}
	public static ImageIcon getGridIconHighlight() {
		return gridIconHighlight;
	}
	public static ImageIcon getGridIcon() {
		return gridIcon;
	}
	public static Font getBoldFont(RankingControl control) {
		return control.boldFont;
	}
	public static ImageIcon getPlusIcon() {
		return plusIcon;
	}
	public static RankingGraph getGraph(RankingControl control) {
		return control.graph;
	}
	public static Sandbox getSandbox(RankingControl control) {
		return control.sandbox;
	}	
	public static Font getPlainFont(RankingControl control) {
		return control.plainFont;
	}
	public static RankingTransferHandler getTransferHandler(RankingControl control) {
		return control.transferHandler;
	}
	/**
	 * Returns the live list; its order defines grid rows and display ranks.
	 */
	public static ArrayList getContainers(RankingControl control) {
		return control.containers;
	}
	public static GridColHeaderInfo[] getColumnHeaders() {
		return columnHeaders;
	}
	/**
	 * Opens the undo guard for the given control; it has no effect while that control already
	 * holds it.
	 */
	public static void startUndo(RankingControl control) {
		control.openUndo();
	}
	public static void refreshBins(RankingControl control) {
		control.rebuildBins();
		
	}
	/**
	 * Releases the guard only if this control holds it.
	 */
	public static void stopUndo(RankingControl control) {
		control.closeUndo();
	}


	
	// ==========================================
	// GRAPH CLASS
	// ==========================================
	class RankingGraph extends JPanel implements MouseMotionListener,MouseListener {
		/**
		 * Paints the axis, the bin arrows and icon stacks, and the hover box. binPoints, binLists
		 * and binContainers are parallel lists rebuilt on every paint, one entry per drawn icon or
		 * plus, and they are the hit-test data for mouse events.
		 */
		public  static final long	serialVersionUID = 4994769534369235083L;
		public 	RankingControl 		owner;
		private ArrayList 			binPoints = new ArrayList();
		private ArrayList 			binLists = new ArrayList();
		private ArrayList 			binContainers = new ArrayList();
		public 	String 				hoverText = null;
		private boolean				readOnly;

		
		/**
		 * A read-only graph gets an off-white background, which drawLabel also uses for its
		 * embossed text.
		 */
		public RankingGraph (RankingControl owner, boolean readOnly) {
			this.owner = owner;
			this.readOnly = readOnly;
			addMouseMotionListener(this);
			addMouseListener(this);
			if (readOnly) this.setBackground(new Color(250,250,248));
			else this.setBackground(Color.white);
		}
		
		
		// ==========================================
		// GRAPHICS HELPERS
		// ==========================================
		public final int labelYOffset = 25;
		/**
		 * Icons sit this far above the axis; labels sit labelYOffset below it.
		 */
		public final int iconYOffset = 29;
		public final int leftMargin = 37;

		
		/**
		 * Draw the axis at the bottom
		 * @param g
		 */
		private void drawAxis (Graphics g) {
			// Draws the axis, then for each inner tick a separator band, a tick icon and a value
			// label; the end icons go on last.
			int x1,x2,y;
			Color oldColor = null;
	
			
			// get drawing components
			Graphics2D 	g2 = (Graphics2D)g;
			Rectangle 	rec = getBounds();
			
			// draw axis line
			x1 = leftMargin;
			// The axis spans from leftMargin to width - leftMargin, the same span snapToBin and
			// pixelToValue use.
			x2 = (rec.width - leftMargin);
			y = rec.height - axisBottomMargin;
			g.setColor(Color.black);
			g.drawLine(x1,y,x2,y);
	
			
			// for each of the ticks, compute the value
			int numticks = (int)((maxValue - minValue) / (double)step);
	
			// loop checking bins
			int lastMark = x1+11;
			// End labels are bold and use the bottom and top colours, which stay black without
			// thresholds.
			drawLabel((Integer.toString(minValue)),g2,x1,y+labelYOffset + 10,true,bottomColor);
			drawLabel((Integer.toString(maxValue)),g2,x2,y+labelYOffset + 10,true,topColor);
			// Inner ticks only (1 to numticks-1); the ends are marked by the left and right icons.
			for (int i=1;i<numticks;i++) {
				// Example, 600 px wide and 20 ticks: the span is 526, so tick 10 has its label at
				// x2 = 300 and its icon at x1 = 296.
				x1 = (leftMargin) + (int)(   ( ((double) (rec.width - leftMargin*2)) / numticks) * i   )- 4;
				drawSeparator(RankingControl.this,g,lastMark,x1-1,y+1);
				x2 = (leftMargin) + (int)(   i * (((double) (rec.width - leftMargin*2)) / numticks)        );
				lastMark = x1 + 15;
	
				// draw the icon above it
				boolean isHighlight = false;
				// The centre icon and a raised bold label are used only for the middle tick, and
				// only when the tick count is even.
				if (((numticks % 2) == 0) && (i == numticks/2))	{
					isHighlight = true;
					getCenterIcon().paintIcon(this,g2,x1,y-iconYOffset);
				}
				if (!isHighlight) getMidIcon().paintIcon(this,g2,x1,y-iconYOffset);
	
				// draw the text
				String str = Integer.toString((int)(((i * step))+minValue));
				int lo = labelYOffset;
				if (isHighlight) lo += 5;
				// set text color
				Color c = Color.black;
				// check top / bottom, etc. thresholds
				if ((topThreshold != -1) && (((i * step)+minValue) >= topThreshold))	c = topColor;
				// Bottom is tested after top, so on overlap the bottom colour wins. With
				// thresholds 20/80 and step 5, ticks 4 (value 20) and below are red and 16 (80)
				// and above green.
				if ((bottomThreshold != -1) && (((i * step)+minValue) <= bottomThreshold))	c = bottomColor;
				drawLabel(str,g2,x2,y + lo,isHighlight,c);
			}
				
			// draw a mark at the end
			drawSeparator(RankingControl.this,g,lastMark,(rec.width - leftMargin)-6,y+1);
			// The end icons are painted after the last separator so they sit over it.
			getLeftIcon().paintIcon(this,g2,leftMargin-9,y-iconYOffset);
			getRightIcon().paintIcon(this,g2,(rec.width - leftMargin)-5,y-iconYOffset);
			return;
		}

		
		/**
		 * Given an x pixel position in the graph space, return the x pixel value of the closest bin
		 * @param x
		 * @return
		 */
		public int snapToBin(int x) {
			// Points left of the plot clamp to leftMargin, points right of it to its right edge.
			Graphics2D 	g2 = null;
			Rectangle 	rec = getBounds();
			int right = rec.width - leftMargin;
			if (x < leftMargin) return leftMargin;
			if (x > right) return right;
			// One bin per step, the same count drawAxis uses for ticks.
			int bins = (int)((maxValue - minValue) / (double)step);
			// Whole-pixel width is used to decide rounding, while the result below uses the exact
			// width.
			int intBinWidth = (int) (((right  - leftMargin) / (double)(bins)));
			// Example, 600 px wide and 20 bins: exact width 26.3, whole 26. x 100 gives offset 63,
			// bin 2, remainder 11 (not over 13), so 37 + 52 = 89; x 110 gives remainder 21, rounds
			// up to bin 3, so 37 + 78 = 115.
			int rem = (x - leftMargin) % intBinWidth;
			int round = (x - leftMargin) / intBinWidth;
			
			// now round to the bin that is closer
			if (rem > (int)(0.5 * intBinWidth)) round++;
			// Bin position scaled by the exact bin width and truncated to a pixel.
			return leftMargin + (int)(   round * (((double) (right - leftMargin)) / bins)        );
		}

		
		/**
		 * Convert an x pixel in graph space to a value of score
		 * @param x
		 * @return
		 */
		public int pixelToValue(int x) {
			// Linear map of the plot span onto minValue..maxValue, rounded to the nearest integer.
			// Example, 600 px wide and range 0..100: 115 gives 78/526 * 100 = 14.8, so 15; 89
			// gives 9.9, so 10.
			Graphics2D 	g2 = null;
			Rectangle 	rec = getBounds();
			// Width of the plot between the two margins.
			int pixelBins = rec.width - leftMargin - leftMargin;
			double pctC = (double)(x - leftMargin)  / (double)(pixelBins);
			double val = (pctC * (maxValue - minValue)) + minValue; 
			return (int)Math.round(val);
		}
		
		
		/**
		 * Draw a series of bins
		 * @param g
		 */
		public void drawBins(Graphics g) {

			// Three passes over binMap: shadows, then arrows over them, then the icon stacks, so
			// every arrow sits over every shadow.
			Graphics2D g2 = (Graphics2D)g;
			Rectangle rec;
			int right ;
			int left = leftMargin;
			int y;
			
			
			// reset the state
			binPoints.clear();
			// Hit lists are rebuilt from scratch on each paint, so findBinAt reflects only the
			// last painted layout.
			binLists.clear();
			binContainers.clear();

			// compute area remaining
			rec = getBounds();
			right = rec.width - leftMargin;
			y = rec.height - binAreaMargin;
			
			
			// binMap is filled by rebuildBins; keys are parsed back to integers here.
			Set keys = RankingControl.getBinMap(RankingControl.this).keySet();

			// draw all the shadows first
			Iterator iter = keys.iterator();
			// Arrow x is left + (value - min)/(max - min) * span - 3; value 50 on a 526 px span
			// from 37 gives 37 + 263 - 3 = 297.
			while (iter.hasNext()) {
				int value = Integer.valueOf((String)iter.next()).intValue();
				double pct = ((value - minValue) / (double)(maxValue - minValue)); 
				int translation = (int) (pct * (right - left));
				// The -3 offset here and in the arrow pass places shadow and arrow at the same
				// point.
				int pixel = left + translation - 3; 
				grayIcon(getArrowShadowIcon(),readOnly).paintIcon(this,g2,pixel,y);
			}

			
			// now draw all the arrows
			iter = RankingControl.getBinMap(RankingControl.this).keySet().iterator();
			// Same position formula as the shadow pass.
			while (iter.hasNext()) {
				int value = Integer.valueOf((String)iter.next()).intValue();
				double pct = ((value - minValue) / (double)(maxValue - minValue)); 
				int translation = (int) (pct * (right - left));
				int pixel = left + translation - 3; 
				grayIcon(getArrowIcon(),readOnly).paintIcon(this,g2,pixel,y);
			}
		
			
			// compute the number of bins that can fit, and how many icons per stack
			int binSize = 30;
			// Counts 30 px rows above the arrow line. With height 300, y is 215 and rows start at
			// 185, 155, ..., 5, giving 7.
			int numRows = 0;
			int row = y - binSize;
			while (row > 0) {
				numRows++;
				row -= binSize;
			}
			// The stack limit is the smaller of maxStack and the rows that fit.
			int rowsToDraw = Math.min(RankingControl.getMaxStack(RankingControl.this), numRows);
			// The container selected in the grid is drawn with the highlight icon, tying graph and
			// grid selection together.
			RankLabelContainer reverseContainer = getGrid(owner).getSelectedContainer();
			
			
			iter = RankingControl.getBinMap(RankingControl.this).keySet().iterator();
			while (iter.hasNext()) {
				
				// get the array list in this bin 
				String key = (String)iter.next();
				// Each bin's icons stack upward from one row above the arrow line.
				ArrayList list = (ArrayList)RankingControl.getBinMap(RankingControl.this).get(key);
				int projectsInBin = list.size();
		
				
				// compute the bin position
				int value = Integer.valueOf(key).intValue();
				double pct = ((value - minValue) / (double)(maxValue - minValue)); 
				int translation = (int) (pct * (right - left));
				// Icons are 12 px left of the value point, so the rank text at pixel+12 centres on
				// it.
				int pixel = left + translation - 12; 
				row = y-binSize;

				// figure out the number of rows to show
				int max = Math.min(projectsInBin,rowsToDraw);	// show as many as fit in the stack
				// Example with a limit of 7: 9 items give 6 icons plus a plus in the seventh slot;
				// 3 items give 3 icons and no plus.
				if ((max > 0) && (projectsInBin > max)) max--;				// leave room for the +
				// When no rows fit, a lone item is still drawn; two or more get only the plus.
				if ((max == 0) && (projectsInBin == 1)) max = 1;			// if there's only one, peel it out and draw
				int b = 0;
				while (b<max) {
					RankLabelContainer container = (RankLabelContainer)list.get(b);
					// The shown flag tells binLabelText whether hovering names this item alone or
					// lists the hidden ones.
					container.setShown(true);
					grayIcon(getGridIconShadow(),readOnly).paintIcon(this,g2,(pixel-6),(row-6));
					if (reverseContainer == container)
						grayIcon(getGridIconHighlight(),readOnly).paintIcon(this,g2,(pixel),row);
					else grayIcon(getGridIcon(),readOnly).paintIcon(this,g2,(pixel),row);
					
					// One hit entry per drawn icon, recorded in paint order.
					binPoints.add(new Point(pixel,row));
					binLists.add(list);
					binContainers.add(container);
					
					// draw the rank
					String rank = Integer.toString(container.getRank());
					g.setFont(getBoldFont(RankingControl.this));
					g.setColor(Color.white);
					int width = g2.getFontMetrics().charsWidth(rank.toCharArray(), 0, rank.length());
					// The rank number is white bold text centred on the icon, with its baseline 17
					// px below the icon top.
					g2.drawChars(rank.toCharArray(),0,rank.length(),pixel+12-width/2,row+17);
					row -= binSize;
					b++;
				}
				
				// if there are more, hide them all behind the +
				if (projectsInBin > max) {
					// Every item past the visible ones is marked hidden; only the first hidden one
					// gets a hit entry, at the plus position.
					b = max;
					while (b<projectsInBin) {
						RankLabelContainer container = (RankLabelContainer)list.get(b);
						container.setShown(false);
						if (b == max) {
							binPoints.add(new Point(pixel,row));
							binLists.add(list);
							binContainers.add(container);
						}
						
						b++;
					}
					// The plus goes in the slot after the last visible icon.
					grayIcon(getGridIconShadow(),readOnly).paintIcon(this,g2,(pixel-6),(row-6));
					grayIcon(getPlusIcon(),readOnly).paintIcon(this,g2,pixel, row);
					
					

				}
					
			}


		}
		

		/**
		 * Return the container and ArrayList at the bin point
		 * @param p - the point to search for
		 * @return
		 */
		private Object[] findBinAt(Point p) {
			// Returns {list, container} for the first entry, in paint order, whose 30 px wide,
			// binSpacing tall box strictly contains p, or null when none does or nothing has been
			// painted yet.
			Object[] obj = new Object[2];
			Iterator i1 = binPoints.iterator();
			Iterator i2 = binLists.iterator();
			Iterator i3 = binContainers.iterator();
			while (i1.hasNext()) {
				Point pnt = (Point) i1.next();
				ArrayList list = (ArrayList) i2.next();
				RankLabelContainer container = (RankLabelContainer) i3.next();
				// Edges are exclusive, so a point exactly on an icon's left or top edge misses it.
				if ((p.x > pnt.x && p.x < (pnt.x+30)) && (p.y > pnt.y && p.y < (pnt.y+binSpacing))) {
					obj[0] = list;
					obj[1] = container;
					return obj;
				}
			}

			return null;
		}

		/**
		 * Build the string for this bin
		 * @param obj [list, container]
		 * @return
		 */
		private String binLabelText(Object[] obj) {
			// A shown container yields its own name; the plus entry yields the hidden names in bin
			// order, separated by commas.
			String label = null;
			ArrayList list = (ArrayList)obj[0];
			RankLabelContainer container = (RankLabelContainer)obj[1];
			
			// Names come from the list, not from the container, so all hidden items are named even
			// though only the first has a hit entry.
			if (container.isShown()) label = container.getDisplayName();
			else {
				// list all that are not shown
				int i = 0;
				while (i<list.size()) {
					RankLabelContainer c = (RankLabelContainer)list.get(i);
					if (! c.isShown()) {
						if (label != null) label += ", " + c.getDisplayName();
						else label = c.getDisplayName();
					}
					i++;
				}
			}
			return label;
		}
		
		
		/**
		 * Truncate text by pixel width 
		 * @param g - Graphics object
		 * @param pixelWidth - available pixel width value
		 * @param str - string of text to truncate
		 * @return
		 */
		private String truncateText(Graphics g, int pixelWidth, String str) {			
			// Cuts eight characters at a time while too wide, stopping once the text is eight
			// characters or fewer; the added "..." can make the result wider than pixelWidth
			// again.
			String msg = str;
			
			// prepare variables
			Graphics2D g2 = (Graphics2D)g;
			boolean appendEllipsis = false;
			
			// loop until it can fit
			while ((g2.getFontMetrics().charsWidth(msg.toCharArray(), 0, msg.length()) > pixelWidth)
					&& (msg.length() > 8)) {
				// Example: a 30-character string too wide at 22 characters but fitting at 14
				// becomes its first 14 characters plus "...".
				msg = msg.substring(0,(msg.length()-8));
				appendEllipsis = true;
			}
			
			// add ellipsis if it was shortened
			if (appendEllipsis) msg += "...";
			
			// Unchanged input is returned without an ellipsis.
			return msg;
		}
		
		
		/**
		 * Draw the helper tooltip message
		 * @param g
		 */
		private void drawHoverTooltip (Graphics g) {
			// Nothing is drawn without hover text; mouseMoved sets and clears it.
			if (hoverText == null) return;
			Graphics2D g2 = (Graphics2D)g;
			Rectangle rec = getBounds();
			g.setFont(getBoldFont(RankingControl.this));
			Util.setAntialiasing(g,true);
			g.setColor(Color.black);

			// Text is limited to the plot span between margins.
			String now = truncateText(g,rec.width - leftMargin - leftMargin,hoverText);
			
			// draw it
			int width = g2.getFontMetrics().charsWidth(now.toCharArray(), 0, now.length());
			int height = g2.getFontMetrics().getHeight();
			// Centred horizontally, with the baseline fixed at 30 px from the top.
			int x = (rec.width / 2) - (width / 2);
			int y = 20 + 10;
			int padding = 10;
			g2.setColor(highlightColor);
			// The box reaches padding left and right of the text and starts 18 px above the
			// baseline.
			g2.fillRect(x-padding, y-padding-8, width+(padding*2), height+padding);
			g2.setColor(Color.black);
			g2.drawRect(x-padding, y-padding-8, width+(padding*2), height+padding);
			g2.drawChars(now.toCharArray(),0,now.length(),(rec.width / 2) - (width / 2),20 + 10);
		}			
		
		
		
		// ==========================================
		// OVERRIDABLES
		// ==========================================
		@Override
		public void paint(Graphics g) {
			// Order matters: axis first, bins over it, hover box on top of both.
			super.paint(g);
			drawAxis(g);
			drawBins(g);
			drawHoverTooltip(g);
		}
		
		
		// ==========================================
		// MOUSE HANDLERS
		// ==========================================
		private RankLabelContainer selectedContainer = null;
		/**
		 * Set by mouseDragged and cleared on release; while set, mouseMoved ignores hovering.
		 */
		public 	boolean dragging = false;
		public 	Point pressPoint = new Point();
		
		
		/**
		 * Read by the graph drag listener to choose what is dragged and by the grid drop target to
		 * choose what loses its value.
		 */
		public RankLabelContainer getSelected() {
			return selectedContainer;
		}
		public void setSelected(RankLabelContainer container) {
			selectedContainer = container;
		}
		public void clearSelected() {
			selectedContainer = null;
		}
		
		
		/**
		 * pressPoint is never updated, so the equality check only matches a drag at the origin.
		 */
		@Override
		public void mouseDragged (MouseEvent e) {
			dragging = true;
			if (e.getPoint().equals(pressPoint)) return;
			// an editable graph keeps its selection while dragging
			if (!readOnly && selectedContainer != null) return;
			// A read-only graph, or a drag with no selection, leaves nothing selected.
			selectedContainer = null;
		}
		/**
		 * Repaints only when the hover text appears, changes or disappears, to avoid repainting on
		 * every move.
		 */
		@Override
		public void mouseMoved (MouseEvent e) {
			if (dragging) return;
			// find the containers at that point
			Object[] obj = findBinAt(e.getPoint());
			// Over a hit entry the text is that icon's label; off every entry it is cleared.
			if (obj != null) {
				
				// repaint if the text is new or has changed
				if (hoverText == null) repaint();
				else if  (hoverText.compareTo(binLabelText(obj)) != 0) repaint();
				// display a tooltip
				hoverText = binLabelText(obj);
			} else {
				if (hoverText != null) repaint();
				hoverText = null;
			}
		}
		@Override
		public void mouseClicked(MouseEvent e) {}
		/**
		 * Pressing on an icon in an editable graph selects it; anywhere else, or when read only,
		 * clears the selection.
		 */
		@Override
		public void mousePressed(MouseEvent e) {
					
			Object[] obj = findBinAt(e.getPoint());
			if (readOnly || obj == null) {
				selectedContainer = null;
			} else {	
				RankLabelContainer container = (RankLabelContainer)obj[1];
				// Only a newly selected container is pushed to the grid, where selectContainer
				// also opens its project.
				if (selectedContainer != container) {
					selectedContainer =  container;
					getGrid(owner).selectContainer(container);
				}
	
			}
			
		}
		/**
		 * Ends a mouse drag: an editable graph with a selection snaps the release x to a bin and
		 * stores that value.
		 */
		@Override
		public void mouseReleased (MouseEvent e){
			// The value is set directly, with no undo edit here, and a notification is fired.
			if (!readOnly && (dragging && selectedContainer != null)) {
				Point p = e.getPoint();
				selectedContainer.getItem().setValue(new Integer(getGraph(owner).pixelToValue(getGraph(owner).snapToBin(p.x) )));
				sandbox.getNotifier().fireNotification(this,50);				
			}
			// State is reset on every release, whether or not a value was set.
			dragging = false;
			selectedContainer = null;
		}
		@Override
		public void mouseEntered(MouseEvent e) {}
		@Override
		public void mouseExited(MouseEvent e) {}
		
		
		// ========================================
		// Support methods
		// ========================================
		private void drawLabel(String str, Graphics2D g2, int x, int y,boolean rank, Color color) {
			// The label is centred on x; bold is used for ranks and end labels.
			g2.setColor(color);
			if (rank) g2.setFont(getBoldFont(RankingControl.this)); 
			else g2.setFont(getPlainFont(RankingControl.this));		
			int width = g2.getFontMetrics().charsWidth(str.toCharArray(), 0, str.length());
			// Read-only text gets an embossed look: a brighter copy 1 px down and right, then the
			// main text in a darker shade of the background instead of the given colour.
			if (readOnly) {
				Color bg = getBackground();
				g2.setColor(bg.brighter());
				g2.drawChars(str.toCharArray(),0,str.length(),x-width/2+1,y+1);
				g2.setColor(bg.darker());
			}
			g2.drawChars(str.toCharArray(),0,str.length(),x-width/2,y);
		}
	}		// end RankingGraph



}
