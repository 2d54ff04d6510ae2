/*
 * Shows the nodes of a NodeDataModel laid out on a grid of equal cells, draws the links between
 * them, and turns mouse gestures into selection changes and model edits. Painting draws each link
 * through the LinkRenderer, with the selected link drawn last. Each node is drawn by stamping a
 * component from the NodeRenderer through a CellRendererPane. A mouse press picks a drag mode,
 * dragging draws XOR feedback and may auto-scroll an enclosing JViewport, and the release applies
 * the gesture and notifies the selection and data listeners. The data model must be set before the
 * grid is painted, sized or clicked.
 */
package com.selsaza.psnext.nodechart;

import com.selsaza.psnext.projectplanner.NodeView;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.CellRendererPane;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;

/**
 * The grid registers itself as its own mouse and motion listener, and implements Scrollable so
 * that scroll steps snap to whole cells.
 */
public class NodeGrid extends JPanel implements Scrollable, MouseListener, MouseMotionListener
{
    /** Set by every data change, cleared by the view after its own layout (setModified(false)). */
    private boolean modified;
    /**
     * Pixel width of one grid cell; a node in column c starts at x = c * cellWidth.
     */
    public int cellWidth;
    public int cellHeight;
    public NodeDataModel dataModel;
    // bit flags: 1 add node, 2 move nodes, 4 connect nodes, 8 delete nodes, 16 delete link
    public int editFlags;
    /**
     * Holds Node objects; a node drawn as selected is one found in this set.
     */
    public HashSet selectedNodes;
    /**
     * The node selected last, which getNextNode and getPreviousNode step from; it can be set while
     * selectedNodes is empty only through direct field access.
     */
    public Node selectedNode;
    public NodeRenderer nodeRenderer;
    public LinkRenderer linkRenderer;
    /**
     * Node under the press in drag modes 1 and 2; the release uses it as the link source or as the
     * anchor for the move offset.
     */
    private Node pressedNode;
    public Link selectedLink;
    /**
     * Reused for every rubber-band line drawn while connecting nodes.
     */
    private Connector connector;
    /**
     * Node centre in drag modes 1 and 2, raw mouse point in mode 3.
     */
    private Point pressPoint;
    /**
     * Last point drawn in XOR mode, so the next drag event can erase that drawing; null when
     * nothing on screen needs erasing.
     */
    private Point dragPoint;

    // set when the grid sits inside a JViewport, so that dragging can auto-scroll
    private JViewport viewport = null;
    // 0 none, 1 moving the selection, 2 connecting nodes, 3 clicking or drawing a selection box
    private int dragMode;
    /**
     * Added as a child in the constructor so renderer components can be painted without becoming
     * real children of the grid.
     */
    public CellRendererPane rendererPane;
    private LinkedNodeList selectionListeners;
    private LinkedNodeList dataListeners;
    private Color backgroundColor = null;
    /**
     * Message keys NoMoveOffGridMsg and NoMoveOnOthersMsg are looked up here by canMoveSelection.
     */
    public static ResourceBundle messages = ExtResourceBundle.loadBundle("nodechart.NodeGrid");

    public NodeView nodeView = null;

    public void setNodeView(NodeView view) {
        nodeView = view;
    }

    /**
     * A null colour falls back to Util's default background, while the stored field stays null so
     * getBackgroundColor reports that no colour was chosen.
     */
    public void setBackgroundColor(Color color) {
        backgroundColor = color;
        if (backgroundColor != null)
            setBackground(backgroundColor);
        else
            setBackground(Util.getDefaultBackgroundColor());
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public NodeGrid()
    {
        setName("panelNodeGrid");
        setOpaque(true);
        cellWidth = 200;
        cellHeight = 100;
        // 31 sets all five edit bits, so a new grid allows every edit.
        editFlags = 31;
        selectedNodes = new HashSet();
        selectedLink = null;
        addMouseListener(this);
        addMouseMotionListener(this);
        setBackground(Color.white);
        connector = new Connector();
        rendererPane = new CellRendererPane();
        selectionListeners = new LinkedNodeList();
        dataListeners = new LinkedNodeList();
        add(rendererPane);
    }

    /**
     * Searches the ancestors for the nearest JViewport each time the grid joins a hierarchy;
     * resetting to null first means a grid that no longer sits in a scroll pane stops
     * auto-scrolling.
     */
    public void addNotify()
    {
        super.addNotify();
        viewport = null;
        Component container = getParent();
        for(; container != null; container = container.getParent())
            if(container instanceof JViewport)
            {
                viewport = (JViewport)container;
                break;
            }

    }

    public int getCellHeight()
    {
        return cellHeight;
    }

    public void setCellHeight(int newheight)
    {
        cellHeight = newheight;
    }

    public int getCellWidth()
    {
        return cellWidth;
    }

    public void setCellWidth(int newwidth)
    {
        cellWidth = newwidth;
    }

    public void setEditable(boolean flag)
    {
        // True turns on all five edit bits (31) and false clears them, so partial flag sets from
        // setEditFlags are lost.
        editFlags = flag ? 31 : 0;
    }

    public void clearSelection()
    {
        selectedNodes.clear();
        selectedNode = null;
    }

    public Node getSelectedNode()
    {
        return selectedNode;
    }

    /**
     * Walks the model order: with no selected node it returns the first node; otherwise it returns
     * the node after the selected one, wrapping to the first. With nodes A, B, C and C selected
     * the result is A; an empty model, or a selected node not in the model, gives null.
     */
    public Node getNextNode()
    {
        Node node = null;
        com.selsaza.psnext.util.ExtIterator extiterator = dataModel.getNodes();
        extiterator.reset();
        Node node1;
        while(extiterator.hasNext())
        {
            node1 = (Node)extiterator.next();
            if(node == null)
                node = node1;
            if(selectedNode == null)
                return node;
            if(selectedNode == node1)
            {
                if(extiterator.hasNext())
                    node1 = (Node)extiterator.next();
                else
                    node1 = node;
                return node1;
            }
        }

        return null;
    }

    /**
     * The mirror of getNextNode: with no selected node it returns the first node; otherwise it
     * returns the node before the selected one. When the first node is selected, node is still
     * null at that point, so the loop runs on and returns the last node; with A, B, C and A
     * selected the result is C.
     */
    public Node getPreviousNode()
    {
        com.selsaza.psnext.util.ExtIterator extiterator = dataModel.getNodes();
        Node node = null;
        Node node1 = null;
        for(extiterator.reset(); extiterator.hasNext(); node = node1)
        {
            node1 = (Node)extiterator.next();
            if(selectedNode == null)
                return node1;
            if(selectedNode == node1 && node != null)
                return node;
        }

        return node1;
    }

    /**
     * Needs the delete bit (8) and a non-empty selection. Only nodes the model agreed to remove
     * are dropped from the set, so refused nodes stay selected; the method still returns true.
     */
    public boolean deleteSelectedNodes()
    {
        if((editFlags & 8) != 0 && selectedNodes.size() > 0)
        {
            Iterator iterator = selectedNodes.iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                // Iterator.remove is used because removing from selectedNodes directly while
                // iterating would break the iteration.
                if(dataModel.removeNode((Node)iterator.next()))
                    iterator.remove();
            } while(true);
            selectedNode = null;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * selectedLink is not cleared here; the next paint sets it to null once the model no longer
     * lists that link.
     */
    public boolean deleteSelectedLink()
    {
        if((editFlags & 16) != 0 && selectedLink != null)
        {
            dataModel.removeLink(selectedLink.from, selectedLink.to);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Fills the caller's rectangle when one is given, or allocates a new one; for example cell (2,
     * 1) with 200x100 cells gives (400, 100, 200, 100).
     */
    public Rectangle getNodeBounds(Node node, Rectangle rectangle)
    {
        int x = node.getPosX();
        int y = node.getPosY();
        int left = x * cellWidth;
        int top = y * cellHeight;
        int step1 = cellWidth;
        int step2 = cellHeight;
        if(rectangle == null)
            rectangle = new Rectangle();
        rectangle.setBounds(left, top, step1, step2);
        return rectangle;
    }

    public Point getNodeCenter(Node node)
    {
        int x = node.getPosX();
        int y = node.getPosY();
        int centerX = x * cellWidth + cellWidth / 2;
        int centerY = y * cellHeight + cellHeight / 2;
        return new Point(centerX, centerY);
    }

    /**
     * Integer division truncates toward zero, so any x from -199 to 199 maps to column 0 with
     * 200-pixel cells.
     */
    public int toColumn(int x)
    {
        return x / cellWidth;
    }

    public int toRow(int y)
    {
        return y / cellHeight;
    }

    public void setDataModel(NodeDataModel newModel)
    {
        dataModel = newModel;
    }

    public int getEditFlags()
    {
        return editFlags;
    }

    public void setEditFlags(int newflags)
    {
        editFlags = newflags;
    }

    public NodeRenderer getNodeRenderer(Node node)
    {
        return nodeRenderer;
    }

    public void setNodeRenderer(NodeRenderer newrenderer)
    {
        nodeRenderer = newrenderer;
    }

    public void setLinkRenderer(LinkRenderer newrenderer)
    {
        linkRenderer = newrenderer;
    }

    /**
     * Stops at the first node in model order whose cell contains the point. With usePolygon set,
     * that node is returned only if its rendered polygon also contains the point; otherwise the
     * result is null and later nodes are not tried.
     */
    public Node getNodeAt(Point point, boolean usePolygon)
    {
        Node source = null;
        Rectangle bounds = new Rectangle();
        com.selsaza.psnext.util.ExtIterator extiterator = dataModel.getNodes();
        extiterator.reset();
        while(extiterator.hasNext())
        {
            source = (Node)extiterator.next();
            getNodeBounds(source, bounds);
            if(bounds.contains(point))
            {
                if(usePolygon)
                {
                    Polygon poly = nodeRenderer.getPolygon(source, bounds);
                    if(poly.contains(point))
                        return source;
                    else
                        return null;
                }
                return source;
            }
        }
        return null;
    }

    /**
     * Links are drawn before nodes, so nodes cover link ends.
     */
    public void paint(Graphics graphics)
    {
        super.paint(graphics);
        Rectangle r1 = graphics.getClipBounds();
        // Falls back to the component bounds when the graphics has no clip, so the node culling
        // below still has a rectangle to test against.
        if(r1 == null)
            r1 = getBounds();
        Util.setAntialiasing(graphics, true);
        Rectangle rectangle = new Rectangle();
        boolean foundSelectedLink = false;

        LinkRendererInfo linkRendererInfo = new LinkRendererInfo();

        linkRendererInfo.grid = this;
        linkRendererInfo.active = false;
        com.selsaza.psnext.util.ExtIterator iterator = dataModel.getNodes();
        if(iterator == null)
            return;
        iterator.reset();
        while(iterator.hasNext())
        {
            Node fn = (Node)iterator.next();
            linkRendererInfo.from = fn;
            com.selsaza.psnext.util.ExtIterator textualLinks = dataModel.getLinks(fn);
            if(textualLinks != null)
            {
                textualLinks.reset();
                while(textualLinks.hasNext())
                {
                    Node nextTo = (Node)textualLinks.next();
                    linkRendererInfo.to = nextTo;
                    // The selected link is skipped here so it can be drawn once, marked active,
                    // after all the others.
                    if(selectedLink != null && selectedLink.matches(fn, nextTo))
                        foundSelectedLink = true;
                    else
                        linkRenderer.render(linkRendererInfo, graphics);
                }
            }
        }

        // the selected link is drawn last, on top of the others
        if(foundSelectedLink)
        {
            linkRendererInfo.from = selectedLink.from;
            linkRendererInfo.to = selectedLink.to;
            linkRendererInfo.active = true;
            linkRenderer.render(linkRendererInfo, graphics);
        } else
        {
            // A selected link that the model no longer lists is dropped here.
            selectedLink = null;
        }
        Util.setAntialiasing(graphics, false);
        Util.setTextAntialiasing(graphics, true);
        iterator.reset();
        while(iterator.hasNext())
        {
            Node node = (Node)iterator.next();
            getNodeBounds(node, rectangle);
            // Only nodes whose cells meet the clip are stamped, but paintNodeOverlay runs for
            // every node, with the rectangle already filled for that node.
            if(rectangle.intersects(r1))
            {
                javax.swing.JComponent component = nodeRenderer.getComponent4(node, this, selectedNodes.contains(node));
                rendererPane.paintComponent(graphics, component, this, rectangle.x, rectangle.y, rectangle.width, rectangle.height, true);
            }

            paintNodeOverlay(graphics,node,rectangle);
        }
        // Drops the stamped renderer components from the pane once painting ends.
        rendererPane.removeAll();
    }

    /**
     * Called once for each node after that node is drawn; it does nothing here and is there to be
     * overridden.
     */
    public void paintNodeOverlay(Graphics g,Node n,Rectangle r)
    {
    }

    public void removeListeners()
    {
        removeMouseListener(this);
        removeMouseMotionListener(this);
    }

    public void mouseClicked(MouseEvent mouseevent)
    {
    }

    /**
     * Picks the drag mode from the left-button press: mode 1 for a selected node when moving is
     * allowed, mode 2 for another node when connecting is allowed, and mode 3 otherwise. Other
     * buttons leave the mode at 0, so drags and releases do nothing.
     */
    public void mousePressed(MouseEvent mouseevent)
    {
        dragMode = 0;
        pressPoint = null;
        dragPoint = null;
        // Takes keyboard focus so key handling applies to this grid after a click.
        requestFocus();
        if(mouseevent.getButton()==1)
        {
            // Uses the rendered polygon, so a press in the empty corner of a node's cell counts as
            // a press on empty space.
            Node pn = getNodeAt(mouseevent.getPoint(), true);

            if(pn != null)
            {

                if((editFlags & 2) != 0 && selectedNodes.contains(pn))
                {
                    dragMode = 1;
                }
                else if((editFlags & 4) != 0)
                {
                    dragMode = 2;
                } else
                {
                    // The node cannot be moved or connected, so the press is treated as the start
                    // of a click or a selection box on the raw mouse point.
                    dragMode = 3;
                    pressPoint = mouseevent.getPoint();
                    return;
                }
                pressedNode = pn;
                // Modes 1 and 2 measure from the node centre, so links start from the middle of
                // the node and outlines keep their offset from it.
                pressPoint = getNodeCenter(pn);
            } else
            {
                dragMode = 3;
                pressPoint = mouseevent.getPoint();
            }
        }
    }

    public void mouseMoved(MouseEvent mouseevent)
    {
    }

    private void drawBox(Graphics graphics, Point point, Point point1)
    {
        graphics.drawLine(point.x, point.y, point.x, point1.y);
        graphics.drawLine(point.x, point1.y, point1.x, point1.y);
        graphics.drawLine(point1.x, point1.y, point1.x, point.y);
        graphics.drawLine(point1.x, point.y, point.x, point.y);
    }

    /**
     * Normalises two corner points in any order into a rectangle with a non-negative size.
     */
    private Rectangle getRectangleBetween(Point point, Point point1)
    {
        int x = Math.min(point.x, point1.x);
        int y = Math.min(point.y, point1.y);
        int width = Math.abs(point.x - point1.x);
        int height = Math.abs(point.y - point1.y);
        return new Rectangle(x, y, width, height);
    }

    public boolean hasSelection()
    {
        return selectedNodes.size() > 0;
    }

    public int getSelectionCount()
    {
        return selectedNodes.size();
    }

    public Link getSelectedLink()
    {
        return selectedLink;
    }

    public com.selsaza.psnext.util.ExtIterator getSelectionIterator()
    {
        return new CollectionExtIterator(selectedNodes);
    }

    public com.selsaza.psnext.util.ExtIterator getNodeIterator()
    {
        return dataModel.getNodes();
    }

    public void addNodeToSelection(Node node)
    {
        selectNode(node, true);
    }

    /**
     * Adds the node without clearing the rest of the selection and makes it the current node; a
     * null node is ignored. Event type 1 carries the node when fireEvent is set.
     */
    public void selectNode(Node node, boolean fireEvent)
    {
        if(node == null)
            return;
        if(!selectedNodes.contains(node))
            selectedNodes.add(node);
        selectedNode = node;
        if(fireEvent)
            fireSelectionEvent(new NodeGridSelectionEvent(this, 1, node));
    }

    /**
     * Draws each selected node's polygon moved by (x, y) pixels, giving the ghost outline while a
     * move is dragged.
     */
    private void drawSelectionOutline(Graphics graphics, int x, int y)
    {
        Rectangle bounds = new Rectangle();
        Polygon poly;
        for(Iterator iterator = selectedNodes.iterator(); iterator.hasNext(); graphics.drawPolygon(poly))
        {
            Node node = (Node)iterator.next();
            poly = nodeRenderer.getPolygon(node, getNodeBounds(node, bounds));
            poly.translate(x, y);
        }

    }

    private Node findNodeAt(int x, int y)
    {
        com.selsaza.psnext.util.ExtIterator iterator = dataModel.getNodes();
        iterator.reset();
        while(iterator.hasNext())
        {
            Node node = (Node)iterator.next();
            if(node.getPosX() == x && node.getPosY() == y)
                return node;
        }
        return null;
    }

    /**
     * Checks every selected node's target cell before any node moves. A move is refused if a
     * target cell is off the grid or holds an unselected node. A cell held by a selected node is
     * allowed because that node moves as well, so shifting (0,0) and (1,0) by (1,0) passes.
     */
    private boolean canMoveSelection(int x, int y)
    {
        int width;
        int i;
        Node node;
        for(Iterator iterator = selectedNodes.iterator(); iterator.hasNext();)
        {
            node = (Node)iterator.next();
            width = node.getPosX() + x;
            i = node.getPosY() + y;
            if(width < 0 || i < 0)
            {
                MessageDialog.showMessage(this, messages, "NoMoveOffGridMsg");
                return false;
            }
            Node fn = findNodeAt(width, i);
            if(fn != null && !selectedNodes.contains(fn))
            {
                MessageDialog.showMessage(this, messages, "NoMoveOnOthersMsg");
                return false;
            }
        }
        return true;
    }

    /**
     * Moves every selected node by the given number of cells without checking the targets; callers
     * run canMoveSelection first.
     */
    public void moveSelection(int x, int y)
    {
        Node node;
        for(Iterator iterator = selectedNodes.iterator(); iterator.hasNext(); node.setPosition(node.getPosX() + x, node.getPosY() + y))
            node = (Node)iterator.next();
    }

    /**
     * Scrolls the viewport one step toward a mouse point that lies outside the visible area. A
     * step is half a cell, at least 5 pixels, so 200-pixel cells scroll by 100 and 6-pixel cells
     * by 5. The position is clamped between 0 and the view size minus the visible size. Returns
     * true only when the position changed.
     */
    private boolean autoScroll(MouseEvent mouseevent)
    {
        if(viewport != null)
        {
            int stepX = Math.max(5, cellWidth / 2);
            int stepY = Math.max(5, cellHeight / 2);
            Dimension dim = viewport.getViewSize();
            Rectangle bounds = viewport.getViewRect();
            int moveX = bounds.x;
            if(mouseevent.getX() > bounds.x + bounds.width)
                moveX = Math.min(bounds.x + stepX, dim.width - bounds.width);
            else if(mouseevent.getX() < bounds.x)
                moveX = Math.max(bounds.x - stepX, 0);
            int moveY = bounds.y;
            if(mouseevent.getY() > bounds.y + bounds.height)
                moveY = Math.min(bounds.y + stepY, dim.height - bounds.height);
            else if(mouseevent.getY() < bounds.y)
                moveY = Math.max(bounds.y - stepY, 0);
            if(moveX != bounds.x || moveY != bounds.y)
            {
                int i = viewport.getScrollMode();
                // Simple scroll mode (0) with paintImmediately repaints the whole view at once,
                // wiping any XOR drawing before the previous mode is restored.
                viewport.setScrollMode(0);
                viewport.setViewPosition(new Point(moveX, moveY));
                viewport.paintImmediately(viewport.getBounds());
                viewport.setScrollMode(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Every branch erases the previous XOR figure by drawing it again at dragPoint and then draws
     * the new one. After an auto-scroll dragPoint becomes null, because the immediate repaint has
     * already wiped the old figure and drawing it again would put it back.
     */
    public void mouseDragged(MouseEvent mouseevent)
    {
        Graphics2D graphics2d = (Graphics2D)getGraphics();
        graphics2d.setColor(Color.black);
        graphics2d.setXORMode(Color.white);
        if(dragMode == 2)
        {
            NodeRenderer nodegridrenderer = getNodeRenderer(pressedNode);
            Rectangle rectangle = getNodeBounds(pressedNode, null);
            if(dragPoint != null)
            {
                connector.setStart(pressPoint);
                connector.setEnd(dragPoint);
                // The renderer adjusts the connector for the pressed node's shape before it is
                // drawn.
                nodegridrenderer.drawConnector(pressedNode, rectangle, connector);
                connector.drawConnector(graphics2d, false);
            }
            if(autoScroll(mouseevent))
                dragPoint = null;
            else
                dragPoint = mouseevent.getPoint();
            connector.setStart(pressPoint);
            connector.setEnd(mouseevent.getPoint());
            nodegridrenderer.drawConnector(pressedNode, rectangle, connector);
            connector.drawConnector(graphics2d, false);
        } else if(dragMode == 1)
        {
            if(dragPoint != null)
                drawSelectionOutline(graphics2d, dragPoint.x - pressPoint.x, dragPoint.y - pressPoint.y);
            if(autoScroll(mouseevent))
                dragPoint = null;
            else
                dragPoint = mouseevent.getPoint();
            // The outline offset is the mouse position minus the pressed node's centre, so the
            // ghost follows the pointer.
            drawSelectionOutline(graphics2d, mouseevent.getX() - pressPoint.x, mouseevent.getY() - pressPoint.y);
        } else if(dragMode == 3)
        {
            if(dragPoint != null)
                drawBox(graphics2d, pressPoint, dragPoint);
            if(autoScroll(mouseevent))
                dragPoint = null;
            else
                dragPoint = mouseevent.getPoint();
            drawBox(graphics2d, pressPoint, mouseevent.getPoint());
        }
        graphics2d.setPaintMode();
        graphics2d.dispose();
    }

    /**
     * Stops at the first link in model order whose hitTest result is below 5 and stores it as
     * selectedLink.
     */
    public boolean findLinkAt(Point point)
    {
        LinkRendererInfo linkrendererinfo = new LinkRendererInfo();
        linkrendererinfo.grid = this;
        linkrendererinfo.active = false;
        com.selsaza.psnext.util.ExtIterator iterator = dataModel.getNodes();
        iterator.reset();
        while(iterator.hasNext())
        {
            Node node = (Node)iterator.next();
            linkrendererinfo.from = node;
            com.selsaza.psnext.util.ExtIterator iterator1 = dataModel.getLinks(node);
            for(iterator1.reset(); iterator1.hasNext();)
            {
                Node node1 = (Node)iterator1.next();
                linkrendererinfo.to = node1;
                if(linkRenderer.hitTest(linkrendererinfo, point) < 5)
                {
                    selectedLink = new Link(node, node1);
                    return true;
                }
            }

        }

        return false;
    }

    public void mouseReleased(MouseEvent mouseevent)
    {
        if(dragMode == 2)
        {
            // Tests only the cell, without the polygon, so releasing anywhere in a node's cell
            // counts as releasing on that node.
            Node target = getNodeAt(mouseevent.getPoint(), false);
            if(target != null)
            {
                if(target != pressedNode)
                {
                    // Data event type 2 is fired only when the model accepts the link.
                    if(dataModel.addLink(pressedNode, target))
                        fireDataEvent(2);
                } else
                {
                    // Releasing on the pressed node itself acts as a click that selects it,
                    // keeping the existing selection while Control is held.
                    selectedLink = null;
                    if(!mouseevent.isControlDown())
                        clearSelection();
                    selectNode(target, true);
                }
            } else
            {
                // A release over an empty cell asks the model for a link to a new node at that
                // column and row.
                if(dataModel.addLinkToNew(pressedNode, toColumn(mouseevent.getX()), toRow(mouseevent.getY())))
                    fireDataEvent(2);
            }
        } else if(dragMode == 1)
        {
            // Releasing over any node, including the dragged one's own cell, cancels the move;
            // with Control held it adds that node to the selection.
            Node node = getNodeAt(mouseevent.getPoint(), false);
            if(node != null)
            {
                selectedLink = null;
                if(mouseevent.isControlDown())
                    selectNode(node, true);
            } else
            {
                // The move delta is measured in cells from the pressed node: with 200x100 cells, a
                // node at (1, 1) released at pixel (650, 120) gives column 3, row 1 and a delta of
                // (2, 0).
                int x = toColumn(mouseevent.getX()) - pressedNode.getPosX();
                int y = toRow(mouseevent.getY()) - pressedNode.getPosY();
                if(canMoveSelection(x, y))
                {
                    moveSelection(x, y);
                    revalidate();
                    fireDataEvent(2);
                }
            }
        } else if(dragMode == 3)
        {
            // A release less than 3 pixels from the press counts as a click; anything further is a
            // selection box.
            if(pressPoint.distance(mouseevent.getPoint()) < 3D)
            {
                Node node = getNodeAt(pressPoint, true);
                if(node != null)
                {
                    selectedLink = null;
                    if(!mouseevent.isControlDown())
                        clearSelection();
                    selectNode(node, true);
                } else if(findLinkAt(mouseevent.getPoint()))
                {
                    clearSelection();
                    fireSelectionEvent(1);
                } else if(selectedNodes.size() > 0)
                {
                    clearSelection();
                    fireSelectionEvent(1);
                } else
                {
                    clearSelection();
                    fireSelectionEvent(1);
                    // A click on empty space with nothing selected adds a node when the add bit
                    // (1) is set. Testing the cell rather than the polygon prevents a second node
                    // in a cell whose shape simply missed the click.
                    if((editFlags & 1) != 0 && getNodeAt(pressPoint, false) == null)
                    {
                        dataModel.addNode(toColumn(pressPoint.x), toRow(pressPoint.y));
                        revalidate();
                        fireDataEvent(1);
                    }
                }
            } else
            {
                selectedLink = null;
                if(!mouseevent.isControlDown())
                    clearSelection();
                // Selects the nodes whose centres lie inside the box, then sends one event for the
                // whole box instead of one event per node.
                Rectangle rectangle = getRectangleBetween(pressPoint, mouseevent.getPoint());
                com.selsaza.psnext.util.ExtIterator iterator = dataModel.getNodes();
                iterator.reset();
                while(iterator.hasNext())
                {
                    Node node2 = (Node)iterator.next();
                    if(rectangle.contains(getNodeCenter(node2)))
                        selectNode(node2, false);
                }
                fireSelectionEvent(1);
            }
        }
        // A repaint removes any XOR feedback left on screen, and the mode reset stops later drags
        // from using this gesture's state.
        if(dragMode != 0)
        {
            repaint();
            dragMode = 0;
        }
    }

    public void mouseEntered(MouseEvent mouseevent)
    {
    }

    public void mouseExited(MouseEvent mouseevent)
    {
    }

    public void addSelectionListener(NodeGridSelectionListener gridListener)
    {
        selectionListeners.addLast2(gridListener);
    }

    public void removeSelectionListener(NodeGridSelectionListener gridListener)
    {
        selectionListeners.remove(gridListener);
    }

    /**
     * Calls every registered selection listener in list order on the event thread.
     */
    private void fireSelectionEvent(NodeGridSelectionEvent gridEvent)
    {
        ExtListIterator extIterator = selectionListeners.extListIterator();
        for(extIterator.reset(); extIterator.hasNext(); extIterator.next())
            ((NodeGridSelectionListener)extIterator.current()).onSelectionChanged(gridEvent);

    }

    private void fireSelectionEvent(int t)
    {
        fireSelectionEvent(new NodeGridSelectionEvent(this, t, null));
    }

    public void addDataListener(NodeGridDataListener gridListener)
    {
        dataListeners.addLast2(gridListener);
    }

    public void removeDataListener(NodeGridDataListener gridlistener)
    {
        dataListeners.remove(gridlistener);
    }

    /** Whether the nodes or links were changed (moved, added, deleted) since the flag was last cleared. */
    public boolean isModified()
    {
        return modified;
    }

    public void setModified(boolean modified)
    {
        this.modified = modified;
    }

    /**
     * Sets modified before notifying listeners, so a listener calling isModified sees true.
     */
    private void fireDataEvent(NodeGridDataEvent gridEvent)
    {
        modified = true;
        ExtListIterator extIterator = dataListeners.extListIterator();
        for(extIterator.reset(); extIterator.hasNext(); extIterator.next())
            ((NodeGridDataListener)extIterator.current()).onDataChanged(gridEvent);

    }

    private void fireDataEvent(int t)
    {
        fireDataEvent(new NodeGridDataEvent(this, t));
    }

    /**
     * Returns the pixel rectangle covering every node's cell. For nodes at (1, 2) and (3, 2) with
     * 200x100 cells, the result is (200, 200, 600, 100). An empty model leaves minX above maxX, so
     * every bound becomes 0 and the result is the single cell (0, 0).
     */
    public Rectangle getContentBounds()
    {
        int minX = 0x7fffffff;
        int minY = 0x7fffffff;
        int maxX = 0x80000000;
        int maxY = 0x80000000;
        com.selsaza.psnext.util.ExtIterator iterator = dataModel.getNodes();
        iterator.reset();
        while(iterator.hasNext())
        {
            Node node = (Node)iterator.next();
            int x = node.getPosX();
            int y = node.getPosY();
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        if(minX > maxX)
            minX = maxX = minY = maxY = 0;
        return new Rectangle(minX * cellWidth, minY * cellHeight, (maxX + 1 - minX) * cellWidth, (maxY + 1 - minY) * cellHeight);
    }

    /**
     * Gives enough room for the furthest node's cell plus one, so a maximum column of 4 with
     * 200-pixel cells needs 1000 pixels. The size is never smaller than the nearest JViewport
     * ancestor: Hmax takes its width and Wmax its height.
     */
    public Dimension getPreferredSize()
    {
        int maxX = 0;
        int maxY = 0;
        com.selsaza.psnext.util.ExtIterator iterator = dataModel.getNodes();
        if(iterator != null)
        {
            iterator.reset();
            while(iterator.hasNext())
            {
                Node node = (Node)iterator.next();
                maxX = Math.max(maxX, node.getPosX());
                maxY = Math.max(maxY, node.getPosY());
            }
        }
        int Hmax = 0;
        int Wmax = 0;

        // at least as large as the enclosing viewport
        Component container = this;
        while((container=container.getParent())!=null){

        if(container instanceof JViewport)
        {
            Hmax=container.getWidth();
            Wmax=container.getHeight();
            break;
        }

        }

        return new Dimension(Math.max(Hmax, (maxX + 1) * cellWidth), Math.max(Wmax, (maxY + 1) * cellHeight));
    }

    /**
     * Rounds the current size down to whole cells, so 650x250 with 200x100 cells gives 600x200.
     */
    public Dimension getPreferredScrollableViewportSize()
    {
        return new Dimension((getWidth() / cellWidth) * cellWidth, (getHeight() / cellHeight) * cellHeight);
    }

    /**
     * Orientation 1 is SwingConstants.VERTICAL. A block scroll is the visible extent rounded down
     * to whole cells, so a 350-pixel-high view with 100-pixel rows scrolls by 300, and a view
     * smaller than one cell gives 0.
     */
    public int getScrollableBlockIncrement(Rectangle rectangle, int i, int j)
    {
        if(i == 1)
            return (rectangle.height / cellHeight) * cellHeight;
        else
            return (rectangle.width / cellWidth) * cellWidth;
    }

    public boolean getScrollableTracksViewportHeight()
    {
        return false;
    }

    public boolean getScrollableTracksViewportWidth()
    {
        return false;
    }

    /**
     * A unit scroll is exactly one cell, vertically for orientation 1 and horizontally otherwise.
     */
    public int getScrollableUnitIncrement(Rectangle rectangle, int i, int j)
    {
        if(i == 1)
            return cellHeight;
        else
            return cellWidth;
    }

    // Inner Classes

    /**
     * A link between two nodes of the grid.
     */
    public class Link
    {
        public Node from;
        public Node to;

        public Link(Node node, Node node1)
        {
            this.from = node;
            this.to = node1;
        }

        /**
         * Compares the nodes by identity and in direction, so the link from B to A does not match
         * the link from A to B.
         */
        public boolean matches(Node node, Node node1)
        {
            return(from == node && to == node1);
        }

        /**
         * Returns the node the link starts from.
         */
        public Node getFrom()
        {
            return from;
        }

        public Node getTo()
        {
            return to;
        }
    }
}
