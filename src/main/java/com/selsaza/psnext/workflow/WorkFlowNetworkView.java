/*
 * Shows and edits the states and transitions of one workflow item as a chart of nodes on a
 * WorkFlowNodeGrid. The constructor binds the item's node list, style panels, read-only mode and
 * the caller's selection, and the grid then calls back into getComponent4, render, drawConnector
 * and hitTest to draw each node and link. Editing methods create, link and delete nodes in the
 * item's list and keep the state definition panel in step with the grid's selection. Zooming
 * changes how many fields a node shows and stores that count in the item as its display order.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.nodechart.Connector;
import com.selsaza.psnext.nodechart.DLine;
import com.selsaza.psnext.nodechart.DefaultNode;
import com.selsaza.psnext.nodechart.LinkRendererInfo;
import com.selsaza.psnext.nodechart.NetworkAutoArrange;
import com.selsaza.psnext.nodechart.Node;
import com.selsaza.psnext.nodechart.NodeGrid;
import com.selsaza.psnext.nodechart.NodeGridDataEvent;
import com.selsaza.psnext.nodechart.NodeGridSelectionEvent;
import com.selsaza.psnext.nodechart.NodeRenderer;
import com.selsaza.psnext.nodechart.WorkFlowNodeGrid;
import com.selsaza.psnext.projectplanner.NetworkView;
import com.selsaza.psnext.projectplanner.NodeBorderStyle;
import com.selsaza.psnext.projectplanner.NodeColorStyle;
import com.selsaza.psnext.projectplanner.NodeContentStyle;
import com.selsaza.psnext.projectplanner.NodeLayout;
import com.selsaza.psnext.projectplanner.NodeShapeStyle;
import com.selsaza.psnext.projectplanner.NodeView;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PolygonPanel;
import com.selsaza.psnext.util.ScaledPolygon;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class WorkFlowNetworkView extends NodeView {
	/**
	 * Supplies the localized base name that createStateNode makes unique for each new state.
	 */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("workflow.WorkFlowNetworkView");
	/**
	 * Created with an empty name in the constructor; it supplies the shape and border styles, and
	 * the color style through a cast.
	 */
	public NetworkView.ViewPreference viewPreference;
    public WFDrawPanel drawPanel;         // holds the styles library
    public WFStateDefPanel stateDefPanel; // holds the definition panel
    /**
     * Assigned only when the constructor gets an item; while null, getNodes returns null.
     */
    public LinkedNodeList nodeList;        // data to draw
    /**
     * Shows one centered label per node, whatever visible count is set.
     */
    public WorkFlowContentStyle contentStyle;

    /**
     * When true, updateCommandStates clears every edit flag and the constructor disables editing
     * of the view and the grid.
     */
    public boolean readOnly;
    
    /**
     * May be null at construction, but the highlight, selection, creation, deletion and zoom paths
     * all call into it.
     */
    public WorkFlowItem item;

    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    public WorkFlowNetworkView(final Sandbox sandbox, final WorkFlowItem item, final WFDrawPanel drawPanel,
        final WFStateDefPanel stateDefPanel, final boolean readOnly) {
    	// Starts with no selected node and no highlighted nodes.
    	this(sandbox, item, drawPanel, stateDefPanel, readOnly, null, null);        
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    public WorkFlowNetworkView(final Sandbox sandbox, final WorkFlowItem item, final WFDrawPanel drawPanel,
        final WFStateDefPanel stateDefPanel, final boolean readOnly, final WorkFlowNode selectedNode,
        final List hilitedNodes) {
        super(sandbox, new WorkFlowNodeGrid(), false);
        this.drawPanel = drawPanel;
        this.stateDefPanel = stateDefPanel;
        this.readOnly = readOnly;
        this.item = item;

        viewPreference = new NetworkView.ViewPreference(sandbox, "");
        contentStyle = new WorkFlowContentStyle(sandbox);
        // The item's display order serves as the visible field count; zoomIn and zoomOut write the
        // new count back, so it comes back when a view is next built for the item.
        if (item != null) {
        	contentStyle.setDefaultStyle(item.getDisplayOrder());
        }

        if (item != null && item.getColor() != null) { 
        	this.setGridBackground(item.getColor());
        }   	

        // One cell panel is shared by all nodes; each getComponent4 call refills it for the node
        // being drawn.
        cellPanel = new WFNodeCellPanel();

        // Without a definition panel the view does not register with one and removes its listeners
        // instead.
        if (stateDefPanel != null) {
            stateDefPanel.onNetworkViewChanged(this);
        } else {
            removeListeners();
        }

       // The zoom follows the visible count, which is 3 unless the item's display order replaced
       // it.
       setZoom(getContentStyle().getVisibleCount());

        if (item != null) {
            nodeList = item.getNodes();
        }

        // Runs after readOnly has been assigned, since updateCommandStates reads it.
        setEnabled(!readOnly);
        updateCommandStates();
        grid.setEditable(!readOnly);
        grid.setNodeView(this);

        // hilite what the caller wants

        if (hilitedNodes != null) {
        	// Caller nodes are matched to the item's own nodes by state id, so only the item's
        	// node objects enter the selection; null entries and ids the item lacks are skipped.
        	for (Iterator iter = hilitedNodes.iterator(); iter.hasNext();) {
				WorkFlowNode node = (WorkFlowNode) iter.next();
				if (node != null) {	
					WorkFlowNode realNode = item.findNodeById(node.getStateId());
					if (realNode != null) {
						grid.addNodeToSelection(realNode);
					}
				}
			}
        }
        
        // The selected node is resolved the same way and added after any highlighted nodes.
        if (selectedNode != null) {
        	WorkFlowNode realNode = item.findNodeById(selectedNode.getStateId());
        	if (realNode != null) {
        		grid.addNodeToSelection(realNode);
        	}
        }
    }

    
    public NodeGrid getGrid() {
        return grid;
    }

    
	@Override
	public ExtIterator getLinks(Node node) {
        // Only DefaultNode instances have links; other nodes yield null.
        if (node instanceof DefaultNode)
            return ((DefaultNode)node).linkIterator();

        return null;
    }


	@Override
	public void updateCommandStates() {
        // 31 sets the five low edit-flag bits (0b11111); read-only sets none.
        int mask = readOnly ? 0 : 31;
        grid.setEditFlags(mask);
    }

    @Override
    public JComponent getComponent4(Node node, NodeGrid grid, boolean cursor) 
    {
        // Nodes that give no field data are not drawn; the rest are cast to WorkFlowNode below.
        if (!(node instanceof FieldDataProviderProvider))
            return null;

        FieldDataProvider fdp = ((FieldDataProviderProvider)node).getFieldDataProvider();
        ExtIterator iter = fdp.getSummaryIterator();

        WFNodeStyleData nodeStyle = ((WorkFlowNode)node).getStyle();
        // A node without its own style is drawn with a default WFNodeStyleData.
        if (nodeStyle == null) {
            nodeStyle = new WFNodeStyleData();
        }

        // The node style is read as a view preference, and the first color, shape and border set
        // of each style is used.
        NodeColorStyle.ColorSet colorSet = ((NetworkView.ViewPreference)nodeStyle).colorStyle.getColorSet(0);
        NodeShapeStyle.ShapeSet shapeSet1 = nodeStyle.shapeStyle.getPrimaryShapeSet(0);
        NodeBorderStyle.BorderSet borderSet = nodeStyle.borderStyle.getBorderSet(0);

        // Shape mode 0 is used when the style has no shape set.
        PolygonPanel shape = new PolygonPanel(WFNodeShapeStyle.getPolygonParameters(shapeSet1 != null ? shapeSet1.getMode() : 0));
        // Colors are applied only with a color set, and a border only when a border set exists
        // too.
        if (colorSet != null) {
            shape.setBackground(colorSet.getSecondaryColor());
            shape.setForeground(colorSet.getTertiaryColor());
            if (borderSet != null) {
                shape.setBorder(NodeBorderStyle.createBorder(colorSet.getPrimaryColor(), borderSet.getMode()));
            }
        }

        // The shape is attached to the grid only while it is sized to the padded cell and its
        // labels are built and filled, then detached before it goes into cellPanel.
        grid.add(shape);
        shape.setSize(paddedSize(grid.getCellWidth(), grid.getCellHeight()));

        // at this point, we're pretty much done building the shape, (well there's still all the content)

        NodeContentStyle contentStyle = getContentStyle();

        contentStyle.buildLabels(shape, contentStyle.getVisibleCount());
        contentStyle.fillLabels(shape, sandbox, fdp, iter);

        grid.remove(shape);

        // The node style's border visibility, border type and border color become the panel's
        // selected flag, border width and highlight color, which paint uses for the translucent
        // fill behind the shape.
        cellPanel.setCellStyle(shape, nodeStyle.isBorderVisible(), nodeStyle.getBorderType(), nodeStyle.getBorderLineColorOrDefault());

        return cellPanel;
    }

    @Override
    public ExtIterator getNodes() {
        if (nodeList != null) {
            return nodeList.getIterator();
        } else {
            return null;
        }
    }

    @Override
    public boolean isSelectable(Object object) {
        // Only nodes count as selectable; getItemLocation gives null for anything else.
        return object instanceof Node;
    }

    @Override
    public Point getItemLocation(Object object) {
        // The location is the top-left corner of the node's bounds on the grid.
        return isSelectable(object) ? grid.getNodeBounds((Node)object,null).getLocation() : null;
    }

    @Override
    public void placeItem(Object object, int x, int y) {
        ((Node)object).setPosition(x, y);
    }

    /**
     * A selected link wins over a selected node: its from-node is shown in the definition panel
     * together with the action leading to its to-node.
     */
    @Override
    public void onSelectionChanged(NodeGridSelectionEvent e) {
        if (grid.getSelectedLink() != null) {
             stateDefPanel.selectNode((Node)grid.getSelectedLink().getFrom());

            // display this action
            WorkFlowAction action = ((WorkFlowNode)grid.getSelectedLink().getFrom()).findAction(
                                                            (WorkFlowNode)grid.getSelectedLink().getTo());
            stateDefPanel.showAction(action);
        } else {
            // With no link selected, the grid's selected node, possibly null, is passed on.
            stateDefPanel.selectNode((Node)grid.selectedNode);
        }
                
    }

    /**
     * Data changes from the grid need no handling here.
     */
    @Override
    public void onDataChanged(NodeGridDataEvent e) {
    }

    // find a location that's not on any node of this chart
    public Point findFreePosition() {
        Point pos = new Point();

        // Probes cells row by row, five columns wide; the first probe is pixel (0,0), later ones
        // are col*cellWidth and row*cellHeight.
        int row = 0, col = 0;
        pos.setLocation(col, row);
        while (grid.getNodeAt(pos, false) != null) {
            col++;
            if (col >= 5) {
                col = 0;
                row++;
            }
            pos.setLocation(col * grid.getCellWidth(), row * grid.getCellHeight());
        }

        // Returns cell indices, not pixels: with row 0 full and cell (0,1) taken, the probe at
        // (1,1) is free and Point(1,1) is returned.
        pos.setLocation(col, row);
        return pos;
    }

    public void placeAtFreePosition() {
        Point pos = findFreePosition();
        // The cell indices go to addNode unchanged as the new node's position.
        addNode(pos.x, pos.y);
    }

    public void refresh() {
        grid.revalidate();
        grid.repaint();
    }

    
    /**
     * Clearing first means toggle acts on an empty selection.
     */
    public void selectNode(Node node, boolean toggle) {
        grid.clearSelection();
        grid.selectNode(node, toggle);
    }

    
    /**
     * Builds a state with a unique localized name, the item's next id and kind, and a style made
     * from the draw panel's selected style.
     */
    private Node createStateNode(int x, int y) {
    	WorkFlowNode result = null;
    	
    	String stateName = item.uniqueName(WorkFlowNetworkView.bundle.getString("State"));
    	result = new WorkFlowNode(stateName, x, y, item.nextId(), item.getKind());
    	if (result != null) {
    		((WorkFlowNode)result).setStyle(new WFNodeStyleData(drawPanel.getSelectedStyle()));
        ((WorkFlowNode)result).setFlagged();
    		// The node joins the list before the selection is replaced by it alone, and the grid
    		// is then revalidated and repainted.
    		nodeList.add(result);
        grid.clearSelection();
    		placeItem((Object)result, x, y);
        grid.addNodeToSelection(result);
    		refresh();
    	}
    	return result;
    }
    
    
    @Override
    public void addNode(int x, int y) {
    	// The new node is not returned to the caller.
    	createStateNode(x, y);
    }

    @Override
    public boolean addLink(Node from, Node to) {
        // Links exist only on DefaultNode; the result is that node's own addLink outcome.
        if (from instanceof DefaultNode)
            return ((DefaultNode)from).addLink(to);
        else
            return false;
    }

    @Override
    public boolean addLinkToNew(Node from, int x, int y) {
    	// Creates a state at (x, y) and links from to it; if linking fails the new state stays in
    	// the list.
    	Node result = createStateNode(x, y);
    	if (result != null) {
    		boolean status = addLink(from, result);
    		return status;
    	}
    	return false;
    }

    
    @Override
    public boolean removeLink(Node from, Node to) {
        // Only a DefaultNode can drop a link; other nodes report false.
        if (from instanceof DefaultNode)
            return ((DefaultNode)from).removeLink(to);
        else
            return false;
    }

    /**
     * Counts the grid's selected nodes, not the nodes in nodeList.
     */
    public int getNodeCount() {
        return grid.getSelectionCount();
    }

    /**
     * Removes nothing: each selected node is marked visited, unflagged ones are added to the
     * item's history, and their count is returned.
     */
    public int removeInvalidNodes() {
        int n = 0;

        if (grid.hasSelection()) {
            WorkFlowNode node;
            for (Iterator iter = grid.getSelectionIterator(); iter.hasNext(); ) {
                node = (WorkFlowNode)iter.next();

                node.setVisited();

                if (!node.isFlagged()) {
                    item.addHistory(node);
                    n++;
                }
            }
        }

        return n;
    }

    /**
     * Counts the selected nodes that are flagged, as createStateNode flags every state it creates.
     */
    public int countValidNodes() {
        int validCount = 0;

        if (grid.hasSelection()) {
            WorkFlowNode node;
            for (Iterator iter = grid.getSelectionIterator(); iter.hasNext(); ) {
                node = (WorkFlowNode)iter.next();
                if (node.isFlagged()) {
                	validCount++;
                }
            }
        }
        return validCount;
    }

    public void refreshDrawPanel() {
    	// Delegates to the draw panel's deletion of its selected states.
    	drawPanel.deleteSelectedStates();
    }
    
    
    // apply the given style to all selected nodes, and update the figures.
    public boolean applyStyleToAll(WFNodeStyleData newStyle) {
    	// The result is always true.
    	boolean b = true;

    	if (grid.hasSelection()) {
    		WorkFlowNode node;
    		for (Iterator iter = grid.getSelectionIterator(); iter.hasNext(); ) {
    			node = (WorkFlowNode)iter.next();
    			// Each selected node gets its own new WFNodeStyleData built from newStyle.
    			node.setStyle(new WFNodeStyleData(newStyle));
    		}

    		// The definition panel and view are refreshed only when something was selected.
    		stateDefPanel.refreshFigAttr();
    		repaint();
    	}

    	return b;
    }

    
    public boolean deleteSelection() {
    	boolean b = false;
    	
        // if there are nodes selected, delete all their inbound and outbound paths first. otherwise delete a selected link.

        if (grid.hasSelection()) {
            grid.deleteSelectedNodes();
            grid.clearSelection();
            // After the nodes are gone, the item marks nodes that nothing refers to any more, and
            // the definition panel is cleared.
            item.markUnreferencedNodes();
            stateDefPanel.selectNode((Node)null);
            b = true;
        } else if (grid.getSelectedLink() != null) {
        	// The link's endpoints are read before the link is deleted.
        	Node from = (Node)grid.getSelectedLink().getFrom();
        	Node to = (Node)grid.getSelectedLink().getTo();
        	grid.deleteSelectedLink();
        	stateDefPanel.removeAction(null);
        	// The link's source node becomes the selection after the link is removed.
        	grid.addNodeToSelection(from);
        	if (to != null && to instanceof WorkFlowNode) {
        		WorkFlowNode toNode = (WorkFlowNode)to;
        		// If the target was the item's start node, it is set again through setStartNode.
        		if (item.startNode == to) {
        			item.setStartNode(toNode);
        		}
        	}
        	refresh();
        }

        return b;
    }

    /**
     * true moves to the next node and false to the previous one; with no neighbor the selection
     * and definition panel are left empty.
     */
    public void selectNeighbor(boolean b) {
    	grid.getSelectedNode();
    	Node neighbor = b ? grid.getNextNode() : grid.getPreviousNode();
    	grid.clearSelection();
    	stateDefPanel.selectNode((Node)null);
    	if (neighbor != null) {
    		grid.addNodeToSelection(neighbor);
    		stateDefPanel.selectNode(neighbor);
    	}
    	refresh();
    }
    
    @Override
    public boolean removeNode(Node node) {
        // The node is removed from the list, and every remaining node drops it as a target, so no
        // transition points to it; nodes of other types are not removed.
        if (node instanceof WorkFlowNode) {
            nodeList.remove(node);
            ExtIterator iter = getNodes();
            for ( ; iter.hasNext(); ) {
                WorkFlowNode n = (WorkFlowNode)iter.next();
                n.removeTarget(node);
            }
            grid.revalidate();
            grid.repaint();
            return true;
        }
        return false;
    }

    @Override
    public int getEventId() {
        return 0;
    }

    @Override
    public NodeColorStyle getColorStyle() {
        // The color style is read through a cast to ViewPreference.
        return ((NetworkView.ViewPreference)viewPreference).colorStyle;
    }

    @Override
    public NodeShapeStyle getShapeStyle() {
        return viewPreference.shapeStyle;
    }

    @Override
    public NodeBorderStyle getBorderStyle() {
        return viewPreference.borderStyle;
    }

    @Override
    public NodeContentStyle getContentStyle() {
        return contentStyle;
    }

    @Override
    public void zoomIn() {
        // Nothing changes when the count cannot grow; otherwise the zoom is set and the count is
        // also stored in the item.
        if (contentStyle.increaseVisibleCount()) {
            setZoom(getContentStyle().getVisibleCount());
            item.setDisplayOrder(getContentStyle().getVisibleCount());
            grid.revalidate();
            grid.repaint();
        }
    }

    @Override
    public void zoomOut() {
        // Mirrors zoomIn, lowering the visible count.
        if (contentStyle.decreaseVisibleCount()) {
            setZoom(getContentStyle().getVisibleCount());
            item.setDisplayOrder(getContentStyle().getVisibleCount());
            grid.revalidate();
            grid.repaint();
        }
    }

    @Override
    public ActiveItemPreferenceList getPreferenceList() {
        // The view offers no preference list.
        return null;
    }

    @Override
    public void render(LinkRendererInfo info, Graphics g) {
        NodeGrid grid = info.grid;
        Connector connector = new Connector();
        // The link runs center to center; the target node's renderer then trims its end to that
        // node's outline.
        connector.setStart(grid.getNodeCenter(info.from));
        connector.setEnd(grid.getNodeCenter(info.to));

        // trim it to outside the to-node's bounds
        NodeRenderer nr = grid.getNodeRenderer(info.to);
        Rectangle rc = grid.getNodeBounds(info.to, null);
        nr.drawConnector(info.to, rc, connector);

        // Active links are drawn blue, others black.
        g.setColor(info.active ? Color.BLUE : Color.BLACK);
        connector.drawConnector(g, true);
    }

    // This method is used when drawing the connecting line.
    @Override
    public void drawConnector(Node node, Rectangle r, DLine connector) {
        // Trims a connector to a node's outline; nodes without field data or without a shape set
        // leave it unchanged.
        if (!(node instanceof FieldDataProviderProvider))
            return;

        WFNodeStyleData nodeStyle = ((WorkFlowNode)node).getStyle();
        if (nodeStyle == null) {
            nodeStyle = new WFNodeStyleData();
        }

        NodeShapeStyle.ShapeSet shapeSet = nodeStyle.shapeStyle.getPrimaryShapeSet(0);

        if (shapeSet == null)
            return;

        // The mode's vertices are scaled into the node's inset bounds.
        Polygon shape = new ScaledPolygon(insetRect(r), getShapePoints(shapeSet));

        PolygonPanel panel = new PolygonPanel(WFNodeShapeStyle.getPolygonParameters(shapeSet != null ? shapeSet.getMode() : 0));
        int iType = panel.getShapeType();
        switch (iType) {
        // For shape type 7 the polygon's bounds are cropped to a centered square: bounds 100x60
        // give hDiff 40, so x moves by 20 and width becomes 60.
        case 7: {
            // crop the bounds to a square
            Rectangle rc = shape.getBounds();
            int hDiff = rc.width - rc.height;
            if (hDiff > 0) {
                rc.x += hDiff / 2;	// horz crop (lt and rt)
                rc.width = rc.height;
            } else if (hDiff < 0) {
                rc.y += (-hDiff) / 2;	// vert crop (top and bottom)
                rc.height = rc.width;
            }

            connector.crossesRect(rc);
            break;
        }
        default:
        	// Other shape types trim against the polygon itself.
        	connector.crossesPolygon(shape);
            break;
        }
    }

    @Override
    public int hitTest(LinkRendererInfo info, Point p) {
        NodeGrid grid = info.grid;
        Connector connector = new Connector();
        connector.setStart(grid.getNodeCenter(info.from));
        connector.setEnd(grid.getNodeCenter(info.to));
        // The hit distance is from the point to the untrimmed center-to-center segment, truncated
        // to whole pixels.
        return (int)connector.ptSegDist(p.getX(), p.getY());
    }

    @Override
    public void selectItems(ExtIterator iter) {
        // The passed iterator is ignored; every node on the grid is auto-arranged, so arrangeAll
        // also rearranges unselected nodes.
        NetworkAutoArrange.arrangeNetwork(grid.getNodeIterator(), null);
        refresh();
    }

    public void arrangeAll() {
        selectItems(grid.getSelectionIterator());
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Point2D.Float[] getShapePoints(NodeShapeStyle.ShapeSet shape) {
        // Shape mode 0 is used when no shape set is given.
        return WFNodeShapeStyle.getVertices(shape != null ? shape.getMode() : 0);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    public static class WorkFlowContentStyle extends NodeContentStyle {
        /**
         * One label instance is shared; buildLabels moves it into each new shape panel.
         */
        public ExtJLabel label;

        public WorkFlowContentStyle(Sandbox sandbox) {
            super(sandbox, 0);
            // Starts at three visible fields until setDefaultStyle applies the item's display
            // order.
            setVisibleCount(3);
            label = new ExtJLabel();
            label.setFont(getFont());
        }

        public void setDefaultStyle(int visibleCount) {
            setVisibleCount(visibleCount);
        }

        @Override
        public void buildLabels(JPanel owner, int nFields) {
            owner.removeAll();
            owner.setLayout(new NodeLayout(1, 1));
            owner.add(label, new NodeLayout.Constraint(0));
            owner.validate();
        }

        @Override
        public void fillLabels(JPanel owner, Sandbox sandbox, FieldDataProvider fdp, ExtIterator iter) {
            // The label takes the shape's foreground, set from the tertiary color, and shows the
            // provider's toString; sandbox and iter are unused.
            label.setForeground(owner.getForeground());
            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.setText(fdp.toString());
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    protected class WFNodeCellPanel extends NodeView.NodeCellPanel {
        public boolean selected = false;
        /**
         * Defaults hold until setCellStyle sets them for the node being drawn.
         */
        public int borderWidth = 3;
        public Color highlightColor = WFNodeStyleData.defaultBorderColor;

        public WFNodeCellPanel() {
            super();
        }

        @Override
        public void setCellStyle(PolygonPanel shapePanel, boolean selected, int borderWidth, Color highlightColor) {
            // The panel ends up holding only the shape, which paint reads as component 0.
            removeAll();
            add(shapePanel);
            this.selected = selected;
            this.borderWidth = borderWidth;
            this.highlightColor = highlightColor;
        }

        @Override
        public void paint(Graphics g) {
            // When selected, a translucent (alpha 200) fill of the shape offset by borderWidth is
            // drawn first; the shape is then moved to the inset cell origin and painted over it.
            Util.enableAntialiasing(g, true);
            Graphics2D g2 = (Graphics2D)g;
            Rectangle cell = WorkFlowNetworkView.this.insetRect(new Rectangle(getWidth(), getHeight()));

            PolygonPanel shape = (PolygonPanel)getComponent(0);
            if (selected) {
                g2.setColor(new Color(highlightColor.getRed(), highlightColor.getGreen(), 
                                    highlightColor.getBlue(), 200));
                g2.fill(shape.createShape(0, cell.x + borderWidth, cell.y + borderWidth));
            }
            shape.setLocation(cell.x, cell.y);
            super.paint(g);
        }
    }

}
