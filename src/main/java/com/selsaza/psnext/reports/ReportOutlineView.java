/*
 * Shows report items on a node grid arranged as an outline tree, styled by a given OutlineView
 * preference. At preference level 2 the constructor treats the items as tasks, puts their projects
 * in front of them and maps outlined projects and tasks to nodes. Any other level, more or fewer
 * than one project, or an empty map switches to a flat layout that selectItems builds. There
 * selectItems registers every item in nodeMap, and layoutNode places each tree recursively, with
 * InMapCriteria keeping children to registered items. getNodes, getLinks and isSelectable all read
 * nodeMap; links cannot be edited and are drawn as elbow paths from computeLinkPath.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.nodechart.Connector;
import com.selsaza.psnext.nodechart.DefaultNode;
import com.selsaza.psnext.nodechart.LinkRendererInfo;
import com.selsaza.psnext.nodechart.Node;
import com.selsaza.psnext.nodechart.NodeGrid;
import com.selsaza.psnext.nodechart.NodeRenderer;
import com.selsaza.psnext.projectplanner.NodeBorderStyle;
import com.selsaza.psnext.projectplanner.NodeColorStyle;
import com.selsaza.psnext.projectplanner.NodeContentStyle;
import com.selsaza.psnext.projectplanner.NodeShapeStyle;
import com.selsaza.psnext.projectplanner.NodeView;
import com.selsaza.psnext.projectplanner.OutlineView;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.IndirectExtIterator;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.SerialIterator;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

public class ReportOutlineView extends NodeView implements ActiveItemPreferenceListProvider {
   /**
    * Supplies the color, shape, border and content styles; the content style's visible count sets
    * the zoom.
    */
   public OutlineView.ViewPreference viewPreference;
   /**
    * After construction at level 2 this serves the collected projects first and then the original
    * items.
    */
   public ExtIterator items;
   /**
    * Maps items and outline nodes to ReportOutlineNode; during selectItems a key with a null value
    * marks an item that is registered but not yet laid out.
    */
   public HashMap nodeMap = new HashMap();
   /**
    * If still true when construction ends, the map is cleared and rebuilt by selectItems.
    */
   public boolean flatView;
   /**
    * Passed to layoutNode as allowCollapse for every top-level item.
    */
   public boolean collapseEmpty;
   public boolean includeProjects;


   /** The report's outline always runs once loaded. */
   public boolean isEnabled3() {
      return true;
   }

   public ReportOutlineView(FieldIteratorProvider form, ExtIterator iterator, OutlineView.ViewPreference preference,
                            boolean flatView, boolean collapseEmpty, boolean includeProjects) {
      super(form.getSandbox(), form.getScope());
      super.grid.setEditFlags(0);
      items = iterator;
      viewPreference = preference;
      this.collapseEmpty = collapseEmpty;
      this.includeProjects = includeProjects;
      this.flatView = flatView;
      // Items are cast to Task here, and a project is added whenever it differs from the previous
      // task's; tasks A1, A2, B1 give [A, B], while A1, B1, A2 give [A, B, A].
      if (preference.getLevel() == 2) {
         ArrayList list = new ArrayList();
         Project project = null;
         items.reset();
         while (items.hasNext()) {
            Task task = (Task)items.next();

            if (task.getProject() != project) {
               project = task.getProject();
               list.add(project);

               // Nodes built from outline items start at position (-1, -1), so isSelectable
               // rejects them until they are placed.
               if (!flatView) {
                  if (project.isOutlined()) {
                     nodeMap.put(project, new ReportOutlineNode(project.getOutlineItem()));
                  }
               }
            }
            if (!flatView) {
               if (task.isOutlined()) {
                  nodeMap.put(task, new ReportOutlineNode(task.getOutlineItem()));
               }
            }
         }
         // Exactly one project becomes the view's project; zero or several projects force the flat
         // layout.
         if (list.size() == 1) {
            super.project = (Project)list.get(0);
         }
         else {
            this.flatView = true;
         }
         // From here on the projects are served ahead of the tasks.
         items = new SerialIterator(
            new ExtIterator[] {new CollectionExtIterator(list), items});
      }
      else {
         this.flatView = true;
      }

      //If there is no item in the treeview, we want to display all the selected
      //items.
      if (nodeMap.size() == 0) {
         this.flatView = true;
      }

      // Rewinds the iterator before selectItems and later reads, since the scan above may have
      // exhausted it.
      items.reset();

      if (this.flatView) {
         // Tree nodes from the scan are discarded, and selectItems lays out every item itself from
         // items.
         nodeMap.clear();
         selectItems((ExtIterator)null);
      }
      // The modified flag is cleared only after the initial layout and zoom.
      refresh();
      super.grid.setModified(false);
   }

   /**
    * Set the new zoom factor.
    */

   public void refresh() {
      // The zoom equals the content style's visible count, the value that
      // ReportOutline.setEditable4 raises or lowers.
      setZoom(getContentStyle().getVisibleCount());
   }

   @Override
   public ActiveItemPreferenceList getPreferenceList() {
      return null;
   }

   /**
    * @see java.awt.Component#addNotify()
    */
   @Override
   public void addNotify() {
      super.addNotify();
      // The view stays registered with the sandbox's view registry only while displayed;
      // removeNotify unregisters it before calling the superclass.
      super.sandbox.getViewRegistry().register(this);
   }

   /**
    * @see java.awt.Component#removeNotify()
    */
   @Override
   public void removeNotify() {
      super.sandbox.getViewRegistry().unregister(this);
      super.removeNotify();
   }

   @Override
   public ExtIterator getNodes() {
      if (items != null) {
         // Iterates items.clone() rather than items itself, keeps only items whose node has been
         // placed, and maps each one to its node.
         CriteriaExtIterator iter = new CriteriaExtIterator((ExtIterator)items.clone(),
                                                            new OnViewCriteria());
         return new IndirectExtIterator(iter) {
            @Override
            public Object map(Object item) {
               return getNode(item);
            }
         };
      }
      else {
         return new ExtIteratorAdapter();
      }

   }

   @Override
   public ExtIterator getLinks(Node node) {
      // A node's links go to the nodes of its outline children that pass isSelectable; with no
      // children iterator there are no links.
      ExtIterator iter = ((ReportOutlineNode)node).outlineNode.getChildren();

      if (iter != null) {
         return new IndirectExtIterator(
            new CriteriaExtIterator(iter,
                                    new OnViewCriteria())) {
            @Override
            public Object map(Object item) {
               return getNode(item);
            }
         };
      }
      else {
         return new ExtIteratorAdapter();
      }
   }

   /**
    * Filter restricting attention to those items which can be selected by the user.
    */

   class OnViewCriteria implements Criteria {

      /**
       * Default constructor.
       */

      public OnViewCriteria() {
      }

      /**
       * Filter decision concerning whether or not a particular item 'matches'.
       *
       * @param item object tested by the criteria
       * @return true or false according as the criteria is applied.
       */

      @Override
      public boolean accepts(Object item) {
         // Accepts an item only when it has a node at a non-negative row and column.
         return isSelectable(item);
      }

      /**
       * Copy the filter (for use by the clone method.
       *
       * @return a copy of the filter.
       */

      @Override
      public Object clone() {
         return new OnViewCriteria();
      }
   }

   public Node getNode(Object item) {
      // Null both for items absent from the map and for items registered but not yet laid out.
      return (Node)nodeMap.get(item);
   }

   /**
    * Style id 1 is kept, every other id maps to 0.
    */
   @Override
   public int getStyleId(int styleid) {
      // For example, 1 stays 1, and 0, 2 or -1 become 0.
      return styleid == 1 ? (int)1 : (int)0;
   }

   /**
    * Node which adapts an OutlineNode into an outline structure for an outline view.
    */

   class ReportOutlineNode extends DefaultNode implements FieldDataProviderProvider {
      public OutlineNode outlineNode;

      public ReportOutlineNode(Object item) {
         // Position (-1, -1) marks the node as unplaced until placeItem sets a position.
         super(-1, -1);
         outlineNode = (OutlineNode)item;
      }

      public ReportOutlineNode(Node node) {
         super(node.getPosX(), node.getPosY());
         // Keeps the grid position of the given node and takes its outline node through
         // OutlineNodeProvider.
         outlineNode = ( (OutlineView.OutlineNodeProvider)node).getOutlineNode();
      }

      /**
       * @see com.selsaza.psnext.fieldengine.FieldDataProviderProvider#getFieldDataProviderId()
       */
      @Override
      public int getFieldDataProviderId() {
         // Id 0 when the outline node is not a FieldDataProvider; getFieldDataProvider returns
         // null in the same case.
         if (outlineNode instanceof FieldDataProvider)
            return ( (FieldDataProvider)outlineNode).getFieldDataProviderId();
         return 0;
      }

      /**
       * @see com.selsaza.psnext.fieldengine.FieldDataProviderProvider#getFieldDataProvider()
       */
      @Override
      public FieldDataProvider getFieldDataProvider() {
         if (outlineNode instanceof FieldDataProvider)
            return (FieldDataProvider)outlineNode;
         return null;
      }
   }

   @Override
   public boolean isSelectable(Object item) {
      Node node = getNode(item);
      // Both coordinates must be non-negative, which excludes nodes still at their initial (-1,
      // -1).
      return node != null && node.getPosX() >= 0 && node.getPosY() >= 0;
   }

   @Override
   public void placeItem(Object item, int row, int col) {
      // Requires a node for the item; layoutNode always puts one in the map before placing it.
      getNode(item).setPosition(row,col);
   }

   @Override
   public boolean addLink(Node node1, Node node2) {
      // Links mirror the outline structure, so requests to add links from the grid are refused.
      return false;
   }

   @Override
   public boolean addLinkToNew(Node node, int row, int col) {
      return false;
   }

   @Override
   public boolean removeLink(Node node1, Node node2) {
      // Removal is refused as well, so the grid cannot change the structure.
      return false;
   }

   @Override
   public Point getItemLocation(Object item) {
      if (isSelectable(item)) {
         // Gives the top-left of the node's grid bounds, or null for an item not yet placed.
         return super.grid.getNodeBounds(getNode(item), null).getLocation();
      }
      return null;
   }

   @Override
   public int getEventId() {
      return 126;
   }

   @Override
   public NodeColorStyle getColorStyle() {
      return viewPreference.colorStyle;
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
      return viewPreference.contentStyle;
   }

   /**
    * Compute a list of points which describe the path of a link.
    */

   public ArrayList computeLinkPath(LinkRendererInfo info) {
      // The path starts at the parent's center and drops by (cellHeight - 3) / 2, 10 pixels for a
      // 23 pixel cell. When the two PosY values differ by at most 1, it then runs across to the
      // child's x. Otherwise it stops (cellWidth - 3) / 2 short of the child's x and descends to
      // the child's y.
      ArrayList path = new ArrayList();

      NodeGrid grid = info.grid;
      Point from = grid.getNodeCenter(info.from);
      Point to = grid.getNodeCenter(info.to);
      int vdisp = Math.abs(info.from.getPosY() - info.to.getPosY());
      path.add(from.clone());
      from.y += (grid.getCellHeight() - 3) /2;
      path.add(from.clone());
      from.x = to.x;

      if (vdisp <= 1) {
         path.add(from.clone());
      }

      else {
         from.x -= (grid.getCellWidth() - 3) /2;
         path.add(from.clone());
         from.y = to.y;
         path.add(from.clone());
      }

      Connector connector = new Connector();
      connector.setStart(from);
      connector.setEnd(to);

      NodeRenderer renderer = grid.getNodeRenderer(info.to);
      Rectangle rect = grid.getNodeBounds(info.to, null);

      // The child's renderer is given the final segment and the child's bounds, and the
      // connector's end point after that call becomes the last point of the path.
      renderer.drawConnector(info.to, rect, connector);
      path.add(new Point((int)connector.getX2(), (int)connector.getY2()));

      return path;
   }

   /**
    * @see com.selsaza.psnext.projectplanner.NodeView#render(com.selsaza.psnext.nodechart.LinkRendererInfo, Graphics)
    */
   @Override
   public void render(LinkRendererInfo info, Graphics graphics) {

      Connector connector = new Connector();
      ArrayList points = computeLinkPath(info);

      // Active links are drawn blue and others black; the second drawConnector flag is true only
      // on the final segment, and only when the visible count exceeds 1.
      graphics.setColor(info.active ? Color.blue : Color.black);
      Point oldPoint = null;
      for(int i = 0; i < points.size(); i++) {
         Point point = (Point)points.get(i);
         if(oldPoint != null) {
            connector.setStart(oldPoint);
            connector.setEnd(point);
            connector.drawConnector(graphics, i == points.size() - 1 &&
                                    viewPreference.contentStyle.getVisibleCount() > 1);
         }
         oldPoint = point;
      }
   }

   /**
    * @see com.selsaza.psnext.projectplanner.NodeView#hitTest(com.selsaza.psnext.nodechart.LinkRendererInfo, java.awt.Point)
    */
   @Override
   public int hitTest(LinkRendererInfo info, Point point) {
      // Walks the same path that render draws and keeps the smallest distance from the point to
      // any segment, truncated to int.
      int dist = Integer.MAX_VALUE;
      Connector connector = new Connector();
      ArrayList points = computeLinkPath(info);
      Point oldPoint = null;
      for(int i = 0; i < points.size(); i++) {
         Point point2 = (Point)points.get(i);
         if(oldPoint != null) {
            connector.setStart(oldPoint);
            connector.setEnd(point2);
            dist = Math.min(dist, (int)connector.ptSegDist(point.getX(), point.getY()));
         }
         oldPoint = point2;
      }

      return dist;
   }

   /**
    * Check if a node has any children whose nodes map elsewhere in then tree.
    */

   public boolean hasMappedChild(OutlineNode outlineNode) {
      // True when any direct child is a key of nodeMap, including keys whose value is still null.
      if (outlineNode.hasChildren()) {
         ExtIterator iter = outlineNode.getChildren();
         iter.reset();
         while (iter.hasNext()) {
            if (nodeMap.containsKey(iter.next())) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Lays out a subtree starting at row and returns the next free row. Children with registered
    * children recurse one column right, and leaf children stack one per row in the next column
    * unless collapsed. The parent goes to the middle of its span: a parent at row 0 with three
    * leaves gets them at rows 0, 1, 2, returns 3 and sits at row (0 + 3) / 2 = 1.
    */
   public int layoutNode(OutlineNode outlineNode, int row, int col, boolean allowCollapse) {

      int origRow = row;
      int origCol = col;
      // Collapsing is turned off for this node when any registered child has registered children
      // of its own.
      boolean collapse = allowCollapse;

      /*
       * Put the node in the map and layout all of its children (in order).
       * Once all children are laid out, place ourself at the average of
       * their row positions.
       */
      nodeMap.put(outlineNode, new ReportOutlineNode(outlineNode));
      ExtIterator iter = outlineNode.getChildren();
      if (iter != null) {
         // Only children registered in nodeMap take part in the layout.
         iter = new CriteriaExtIterator(iter, inMapFilter);

         if (allowCollapse) {
            iter.reset();
            while (iter.hasNext()) {
               OutlineNode child = (OutlineNode)iter.next();

               if (hasMappedChild(child)) {
                  collapse = false;
                  break;
               }
            }
         }

         iter.reset();
         while (iter.hasNext()) {
            OutlineNode child = (OutlineNode)iter.next();

            if (hasMappedChild(child)) {
               row = layoutNode(child, row, col + 1, allowCollapse);
            }
            else {
               nodeMap.put(child, new ReportOutlineNode(child));
               // With collapse, leaves starting at column 2 go to columns 3, 4, 5 of the same row,
               // and the row does not advance.
               if (collapse) {
                  // collapsed children are laid out side by side in one row
                  col += 1;
                  placeItem(child, row, col);
               }
               else {
                  placeItem(child, row, col+1);
                  row += 1;
               }
            }
         }
      }
      // Integer division puts a parent spanning two rows at the upper one.
      placeItem(outlineNode, (origRow + row) / 2, origCol);
      // A node that used no rows, having only collapsed children or none, still takes one row, so
      // the next sibling starts below it.
      if (row == origRow) {
         row += 1;
      }
      return row;
   }

   @Override
   public void selectItems(ExtIterator ignored) {
      // Two passes: the first registers every item with a null value so InMapCriteria and
      // hasMappedChild see it, and the second lays out each item still without a node. Items
      // already placed as a descendant are skipped, and every top-level layout starts in column 0.
      int pass;
      int row = 0;
      int col = 0;
      for(pass = 0; pass < 2; pass++) {
         items.reset();
         while(items.hasNext()) {
            OutlineNode item = (OutlineNode)items.next();
            // When projects are excluded they are skipped in both passes, so they are neither
            // registered nor laid out.
            if (!includeProjects && item instanceof Project) {
               continue;
            }

            if(pass == 0) {
               nodeMap.put(item, null);
            }
            else if(nodeMap.get(item) == null) {
               /*
                * Layout the item in the map (along with all of its children).
                */
               row = layoutNode(item, row, col, collapseEmpty);
            }
         }
      }
   }

   // filter used in child collapsing

   public Criteria inMapFilter = new InMapCriteria();

   /**
    * Filter restricting attention to those items which are known to the map.
    */

   class InMapCriteria implements Criteria {

      /**
       * Default constructor.
       */

      public InMapCriteria() {
      }

      /**
       * Filter decision concerning whether or not a particular item 'matches'.
       *
       * @param item object tested by the criteria
       * @return true or false according as the criteria is applied.
       */

      @Override
      public boolean accepts(Object item) {
         // Tests for the key, not a non-null value, so items registered in selectItems' first pass
         // are accepted.
         return nodeMap.containsKey(item);
      }

      /**
       * Copy the filter (for use by the clone method.
       *
       * @return a copy of the criteria.
       */

      @Override
      public Object clone() {
         return new InMapCriteria();
      }
   }
}
