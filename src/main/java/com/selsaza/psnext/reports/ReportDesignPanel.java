package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.reports.MasterReport.ReportGenerator;
import com.selsaza.psnext.reports.ReportLayout.ReportLayoutConstraint;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Verify;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JViewport;

/**
 * A component that supports editing of report structures
 */
public class ReportDesignPanel extends JPanel
   implements MouseListener, MouseMotionListener {
   private static final long serialVersionUID = 1L;

   public Sandbox sandbox;
   public FieldIteratorProvider fieldIteratorProvider;

   public MasterReport report;
   public boolean constrainedLayout = false;
   public boolean snapToGrid = true;
   public float gridSize = 8.0f;
   public Rectangle marqueeRect = null;
   public int inputType = 1;

   /**
    * Sets the inputs for this report design panel.
    * @param report report to set
    */
   public void setReport(MasterReport report) {
      this.report = report;
      this.constrainedLayout = report.locked;
      removeAll();
      // Components are built only when the cache is empty. A cache that is already populated is
      // reused, which keeps component identity across calls.
      if (report.generatorCache.size() == 0) {
         for (ReportGenerator gen : (LinkedNodeList<ReportGenerator>) report.getGenerators(sandbox)) {
            report.generatorCache.addLast2(new ReportComponent(this, gen));
         }
      }

      // The cache and the generator list must stay parallel in size and order, because each
      // component wraps the generator at the same position. Every add, remove and reorder in this
      // class updates both lists.
      if (report.generatorCache.size() != report.getGenerators(sandbox).size()) {
         String errMsg = "Mismatch in report design list sizes: RptComp size = " + Integer.toString(report.generatorCache.size());
         errMsg += ", RptGen size = ";
         errMsg += Integer.toString(report.getGenerators(sandbox).size());
         Verify.check(false, errMsg);
      }

      Iterator rcIt = report.generatorCache.iterator();
      Iterator rgIt = report.getGenerators(sandbox).iterator();

      while (rcIt.hasNext() && rgIt.hasNext()) {
         ReportComponent rC = (ReportComponent) rcIt.next();
         ReportGenerator rG = (ReportGenerator)rgIt.next();
         Verify.check(rC.getGenerator() == rG, "Mismatch in report design list order");
         add(rC);
         // Clears the generated flag so that each re-added component regenerates its content.
         rC.generated = false;
      }
   }

   /**
    * Update component names from the position of each generator.
    */
   public void updateComponentNames() {
      Iterator iter = report.generatorCache.iterator();
      int i;
      while (iter.hasNext()) {
         ReportComponent rc = (ReportComponent)iter.next();
         // Only a positive position renames a component. Components at a position of 0 or less
         // keep their previous name.
         if ((i = rc.getGenerator().getPosition()) > 0) {
            rc.setName("panelReportDesignComp" + Integer.toString(i));
         }
      }
   }

   /**
    * Return a preferred viewing size for the panel.
    * @return a dimension with an appropriate size
    */
   public Dimension getPreferredSize() {
      Component cp;
      Dimension d = new Dimension();
      int x, y;
      for (int i = 0; i < getComponentCount(); i++) {
         cp = getComponent(i);
         // In a locked layout the size comes from the layout constraints plus a 12 pixel margin.
         // An axis that extends to fill contributes 0, so it can't grow the preferred size on its
         // own.
         if (report.locked && cp instanceof ReportComponent) {	//In locked layout we should use extent instead of size
            ReportLayout.ReportLayoutConstraint rlc = ((ReportComponent)cp).generator.getLayoutConstraint();
            if (!rlc.extendWidth) {
               x = rlc.x + rlc.width + 12;
            }
            else {
               x = 0;
            }
            if (!rlc.extendHeight) {
               y = rlc.y + rlc.height + 12;
            }
            else {
               y = 0;
            }
         }
         else {
            x = cp.getX() + cp.getWidth();
            y = cp.getY() + cp.getHeight();
         }
         if (x > d.width) {
            d.width = x;
         }
         if (y > d.height) {
            d.height = y;
         }
      }
      return d;
   }

   /**
    * Sets the sandbox for this report design panel.
    * @param sandbox designated sandbox object
    */
   public void setSandbox(Sandbox sandbox) {
      this.sandbox = sandbox;
   }

   /**
    * Sets the fieldIteratorProvider for this report design panel.
    * @param fieldIteratorProvider the fieldIteratorProvider object
    */
   public void setFieldIteratorProvider(FieldIteratorProvider fieldIteratorProvider) {
      this.fieldIteratorProvider = fieldIteratorProvider;
   }

   /**
    * Gets the report associated with this report design panel.
    * @return the report
    */
   public MasterReport getReport() {
      return report;
   }

   public ReportComponentList selection = null;

   /**
    * Create a new report design panel.
    */
   public ReportDesignPanel() {
      this(new ReportComponentList(), 1, true);
   }

   /**
    * Create a new report design panel.
    * @param selection list of selected components
    * @param inputType type of input
    * @param constrained layout of the panel is constrained
    */
   public ReportDesignPanel(ReportComponentList selection, int inputType, boolean constrained) {
      this.setName("panelReportDesign");
      this.inputType = inputType;
      this.selection = selection;
      // This layout ignores the superclass logic and asks each ReportComponent to size itself
      // against the panel's current size. It holds the tree lock, as AWT layout requires.
      setLayout(new ReportLayout(constrained) {
         public void layoutContainer(Container p) {
            synchronized (p.getTreeLock()) {
               int nmembers = p.getComponentCount();
               Component rc;
               for (int i = 0; i < nmembers; i++) {
                  rc = p.getComponent(i);
                  if (rc instanceof ReportComponent) {
                     ((ReportComponent)rc).updateBounds(p.getSize());
                  }
               }
            }
         }
      });
      try {
         addListeners();
      }
      catch (Exception e) {
         ErrorProcessing.reportWithContext(e, "Initialization of ReportDesignPanel failed");
      }
   }

   /**
    * can we possibly have the focus
    * @return true - always
    */
   public boolean isFocusable() {
      return true;
   }

   /**
    * Add key and mouse listeners for this report design panel
    */
   private void addListeners() throws Exception {
      addKeyListener(new KeyAdapter() {
         public void keyPressed(KeyEvent evt) {
            handleKeyPress(evt);
         }
      });
      addMouseListener(this);
      addMouseMotionListener(this);
   }

   //
   // mouse listening and dragging
   //

   /**
    * Respond to callback indicating that a drag has been initiated.
    * @param ev event generated by mouse action
    */
   public void mouseDragged(MouseEvent ev) {
      dragSelection(ev);
   }

   /**
    * Respond to callback indicating that mouse has moved.
    * @param ev event generated by mouse action
    */
   public void mouseMoved(MouseEvent ev) {
      updateCursor(ev);
   }

   /**
    * Respond to callback indicating that a mouse button has been pressed.
    * @param ev event generated by mouse action
    */
   public void mousePressed(MouseEvent ev) {
      try {
         handleMousePress(ev);
      }
      catch (Throwable t) {
         ErrorProcessing.reportWithContext(t, "Exception caught in ReportDesignPanel.mousePressed");
      }
   }

   /**
    * Respond to callback indicating that pointer has exited the window
    * @param ev event generated when pointer was exited
    */
   public void mouseExited(MouseEvent ev) {
   }

   /**
    * Respond to callback indicating that a pointer has entered the window
    * @param ev event generated when pointer was entered
    */
   public void mouseEntered(MouseEvent ev) {
   }

   /**
    * Respond to callback indicating that a mouse button has been released.
    * @param ev event generated by button release
    */
   public void mouseReleased(MouseEvent ev) {
      finishDrag(ev);
   }

   /**
    * Respond to callback indicating that a mouse button has been clicked.
    * @param ev event generated by mouse click
    */
   public void mouseClicked(MouseEvent ev) {
      try {
         handleDoubleClick(ev);
      }
      catch (Throwable t) {
         ErrorProcessing.reportWithContext(t, "Exception caught in ReportDesignPanel.mouseClicked");
      }
   }

   //
   // Panel drawing operations
   //

   /** Paint the grid lines and the blue border. */
   public void paintComponent(Graphics g) {
      super.paintComponent(g);
      Dimension d = this.getSize();
      Graphics2D g2d = (Graphics2D)g;
      // A dash of 1 on and gridSize-1 off draws a dot every gridSize pixels. Together with rows
      // stepped by gridSize, this gives a dot grid inside the 6 pixel blue border.
      float dash[] = { 1.0f, gridSize - 1.0f };
      Stroke oldStroke = g2d.getStroke();
      g2d.setStroke(new BasicStroke(1.0f,
                                    BasicStroke.CAP_BUTT,
                                    BasicStroke.JOIN_MITER,
                                    1.0f,
                                    dash,
                                    0.0f));
      g2d.setBackground(Color.blue);
      for (float x = 6.0f; x < d.getHeight() - 6.0; x += gridSize) {
         g.drawLine(6, (int)(x + 0.5), (int)d.getWidth() - 6, (int)(x + 0.5));
      }
      g2d.setStroke(oldStroke);
      g2d.setColor(Color.blue);
      g.fillRect(0, 0, d.width, 6);
      g.fillRect(0, 6, 6, d.height - 12);
      g.fillRect(d.width - 6, 6, 6, d.height - 12);
      g.fillRect(0, d.height - 6, d.width, 6);
   }

   /** Paint the children of the block including selection handles. */
   public void paintChildren(Graphics graphics) {
      // Painting of children is skipped while an error is being handled, so a failing paint can't
      // re-enter error processing.
      if (ErrorProcessing.isHandlingError()) {
         return;
      }
      try {
         paintSelection(graphics);
      }
      catch (Throwable t) {
         ErrorProcessing.handleFatal(t, "Error during ReportDesignPanel paintChildren operation.");
      }
   }

   /** Paint the selection markers */
   private void paintSelection(Graphics g) {
      // Children are painted first, so the marquee and the selection handles are drawn on top of
      // them.
      super.paintChildren(g);
      int x, y;
      int s = 6; // can modify
      Graphics2D g2d = (Graphics2D)g;
      if (marqueeRect != null) {
         g2d.setStroke(new BasicStroke(2));
         g2d.setColor(Color.blue);
         g.drawRect(marqueeRect.x + 1, marqueeRect.y + 1, marqueeRect.width - 2, marqueeRect.height - 2);
      }
      else {
         // selectionBounds and selectionInner are refreshed here on each paint. The hit testing
         // and the cursor logic rely on these painted values.
         selection.getChildrenBounds(selectionBounds, this);
         if (!selectionBounds.isEmpty()) {
            selectionInner.setBounds(selectionBounds);
            // The inner rectangle is the move area. The 6 pixel ring outside it holds the resize
            // handles.
            selectionInner.grow(-s, -s);
            if (selection.size() > 0) {
               // There's got to be a better way to get lines of finer granularity.
               float dash[] = { 1.0f, 2.0f };
               g2d.setStroke(new BasicStroke(1.0f,
                                             BasicStroke.CAP_BUTT,
                                             BasicStroke.JOIN_MITER,
                                             1.0f,
                                             dash,
                                             0.0f));
               g2d.setColor(Color.gray);
               g.drawRect(selectionInner.x, selectionInner.y, selectionInner.width, selectionInner.height);
               int i, j;
               for (i = 0; i < 3; i++) {
                  for (j = 0; j < 3; j++) {
                     // Places the handles at 0, half and the full width, pulled back by s/2 per
                     // step, so that the last handle stays inside the bounds. For example, width
                     // 100 gives x offsets of 0, 47 and 94.
                     x = (int)(i * selectionBounds.getWidth() * 0.5 - i * (s / 2)) + (int)selectionBounds.getX();
                     y = (int)(j * selectionBounds.getHeight() * 0.5 - j * (s / 2)) + (int)selectionBounds.getY();
                     // The centre cell is skipped, because it is the move area and has no handle.
                     if ((i != 1) || (j != 1)) {
                        g.setColor(Color.black);
                        g.fillRect(x, y, s, s);
                        g.setColor(handleColor(i, j));
                        g.fillRect(x + 1, y + 1, s - 2, s - 2);
                     }
                  }
               }
            }
         }
         else {
            selectionBounds.setBounds(0, 0, 0, 0);
            selectionInner.setBounds(0, 0, 0, 0);
         }
      }
   }

   /** Compute color for a handle; many handles are inactive */
   public Color handleColor(int x, int y) {
      // A blue handle marks a constrained single selection that extends to fill along that axis:
      // column 2 for width, row 2 for height.
      if (constrainedLayout && selection.size() == 1) {
         ReportGenerator generator = ((ReportComponent)selection.firstElement()).generator;
         if (x == 2) {
            ReportLayoutConstraint rlc = generator.getLayoutConstraint();
            if (rlc instanceof ReportLayoutConstraint && ((ReportLayoutConstraint)rlc).extendWidth) {
               return Color.blue;
            }
         }
         if (y == 2) {
            ReportLayoutConstraint rlc = generator.getLayoutConstraint();
            if (rlc instanceof ReportLayoutConstraint && ((ReportLayoutConstraint)rlc).extendHeight) {
               return Color.blue;
            }
         }
      }
      return Color.yellow;
   }

   //
   // Selection operations
   //
   public int dragHandle;

   /**
    * Drag selection by a given delta.
    * @param ev event generated by mouse drag
    */
   public void dragSelection(MouseEvent ev) {
      Point pt = ev.getPoint();
      // Negative pointer coordinates from dragging outside the panel are clamped to 0, so the
      // marquee and moves never extend past the top or left edge.
      if (pt.x < 0) {
         pt.x = 0;
      }
      if (pt.y < 0) {
         pt.y = 0;
      }
      if (marqueeRect != null) {
         // The old marquee area is repainted before and after setBounds, so both the vacated and
         // the new region are redrawn.
         this.repaint(marqueeRect);
         int newLeft, newRight, newTop, newBottom;
         newLeft = newRight = pt.x;
         newTop = newBottom = pt.y;
         // Normalises the marquee so that width and height stay non-negative whichever way the
         // pointer moves from dragStart.
         if (dragStart.x <= newLeft) {
            newLeft = dragStart.x;
         }
         else {
            newRight = dragStart.x;
         }
         if (dragStart.y <= newTop) {
            newTop = dragStart.y;
         }
         else {
            newBottom = dragStart.y;
         }
         marqueeRect.setBounds(newLeft, newTop, newRight - newLeft, newBottom - newTop);
         this.repaint(marqueeRect);
      }
      else { // existing selection is being resized or moved
         this.repaint(this.selectionBounds);
         // 13 is Cursor.MOVE_CURSOR, the code that hitTestHandle and handleMousePress store for a
         // move.
         if (dragHandle == 13) { // a move of the selection
            int dx, dy;
            if (snapToGrid) {
               int x = pt.x - dragStart.x;
               int y = pt.y - dragStart.y;
               // The offset of the pointer from where the drag began, less the distance the
               // selection has already moved since the press. This uses dragOffset, the minimum
               // component location captured on press.
               int xOffset = x - (this.selectionBounds.x - this.dragOffset.x);
               int yOffset = y - (this.selectionBounds.y - this.dragOffset.y);
               int size = (int)this.gridSize;
               int oldX = this.selectionBounds.x;
               int oldY = this.selectionBounds.y;
               // Integer division snaps down to a grid multiple, for example x=37 with size 8
               // gives 32. Negative values round toward zero, not down.
               int newX = ((this.selectionBounds.x + xOffset) / size) * size;
               int newY = ((this.selectionBounds.y + yOffset) / size) * size;
               dx = newX - oldX;
               dy = newY - oldY;
            }
            else {
               dx = pt.x - this.dragStart.x;
               dy = pt.y - this.dragStart.y;
               this.dragStart.setLocation(pt);
            }
            if (dx != 0 || dy != 0) {
               Point p;
               // Clamping is applied only to multi-component selections. A single component is
               // translated by the raw delta.
               if (selection.size() > 1) {
                  if (this.constrainedLayout) {
                     p = selection.clampOffset(dx, dy);
                  }
                  else {
                     p = selection.clampOffsetToBounds(dx, dy, getSize());
                  }
               }
               else {
                  p = new Point(dx, dy);
               }
               // The returned point becomes the new selection origin only when snapping is on.
               Point snap = selection.translateComponents(p.x, p.y, false);
               if (snapToGrid) {
                  selectionBounds.setLocation(snap);
               }
            }
         }
         else {
            // Resizes always start from groupBounds as captured on press, so each drag event
            // recomputes from the original bounds and doesn't accumulate.
            resizeRect.setBounds(this.groupBounds);
            resizeRect.adjustForHandle(pt, dragHandle);
            selection.markChangedWithin(groupBounds, resizeRect);
         }
      }
   }

   /**
    * Indexed [row][column], which hitTestHandle returns and adjustForHandle switches on. The
    * middle row is paired E on the left and W on the right, so in adjustForHandle E_RESIZE moves
    * the left edge and W_RESIZE moves the right edge.
    */
   public int handleCodes[][] = { {Cursor.NW_RESIZE_CURSOR, Cursor.N_RESIZE_CURSOR, Cursor.NE_RESIZE_CURSOR},
                                  {Cursor.E_RESIZE_CURSOR, Cursor.MOVE_CURSOR, Cursor.W_RESIZE_CURSOR},
                                  {Cursor.SW_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR}
   };

   /**
    * Determine what handle was selected.
    * @param pt the selected point
    */
   public int hitTestHandle(Point pt) {
      if (!selectionBounds.contains(pt)) {
         return 0;
      }
      if (selectionInner.contains(pt)) {
         return Cursor.MOVE_CURSOR;
      }
      // Locates the hit point within a 3x3 grid over the selection bounds, for example width 90
      // and xRel 45 give xHot 1. The row is indexed by yHot and the column by xHot. A zero width
      // or height can't reach here, because contains() is false for an empty rectangle.
      int xRel = pt.x - selectionBounds.x,
            yRel = pt.y - selectionBounds.y,
            xHot = (xRel * 3) / (int)selectionBounds.getWidth(),
            yHot = (yRel * 3) / (int)selectionBounds.getHeight();
      return handleCodes[yHot][xHot];
   }

   /**
    * Update cursor after mouse move.
    * @param ev event generated by mouse move
    */
   public void updateCursor(MouseEvent ev) {
      // A null cursor falls back to the parent component's cursor.
      if (selectionBounds.contains(ev.getPoint())) {
         setCursor(Cursor.getPredefinedCursor(hitTestHandle(ev.getPoint())));
      }
      else {
         this.setCursor(null);
      }
   }

   //
   // Class to correctly check certain pixel locations.
   //
   /** Modified Rectangle that correctly checks certain pixel locations. */
   class groupRectangle extends Rectangle {
      private static final long serialVersionUID = 1L;

      /**
       * Create a new groupRectangle
       */
      public groupRectangle() {

      }

      /**
       * Set doubles for the size
       * @param width the width component of the size
       * @param height the height component of the size
       */
      public void setDoubleSize(double width, double height) {
         this.setSize((int)width, (int)height);
      }

      /**
       * Adjust rectangle position for the point and the handle selected
       * @param p point to adjust on
       * @param handle the selected handle
       */
      public void adjustForHandle(Point p, int handle) {
         // Converts p to coordinates relative to the rectangle's top-left corner. This modifies
         // the caller's Point in place.
         p.translate(-this.getLocation().x, -this.getLocation().y);
         Point l = this.getLocation();
         // Any handle move that would leave a side of 12 pixels or less is ignored, so the
         // rectangle keeps its last valid size.
         final int minSize = 12;
         switch (handle) {
            case Cursor.SW_RESIZE_CURSOR:
               if (p.y > minSize && this.getWidth() - p.x > minSize) {
                  l.translate(p.x, 0);
                  this.setLocation(l);
                  this.setDoubleSize(this.getWidth() - p.x, p.y);
               }
               break;
            case Cursor.SE_RESIZE_CURSOR:
               if (p.x > minSize && p.y > minSize) {
                  this.setSize(p.x, p.y);
               }
               break;
            case Cursor.NW_RESIZE_CURSOR:
               if (this.getHeight() - p.y > minSize && this.getWidth() - p.x > minSize) {
                  l.translate(p.x, p.y);
                  this.setLocation(l);
                  this.setDoubleSize(this.getWidth() - p.x, this.getHeight() - p.y);
               }
               break;
            case Cursor.E_RESIZE_CURSOR:
               if (this.getWidth() - p.x > minSize) {
                  l.translate(p.x, 0);
                  this.setLocation(l);
                  this.setDoubleSize(this.getWidth() - p.x, this.getHeight());
               }
               break;
            case Cursor.W_RESIZE_CURSOR:
               if (p.x > minSize) {
                  this.setDoubleSize(p.x, this.getHeight());
               }
               break;
            case Cursor.S_RESIZE_CURSOR:
               if (p.y > minSize) {
                  this.setDoubleSize(this.getWidth(), p.y);
               }
               break;
            case Cursor.NE_RESIZE_CURSOR:
               if (this.getHeight() - p.y > minSize && p.x > minSize) {
                  l.translate(0, p.y);
                  this.setLocation(l);
                  this.setDoubleSize(p.x, this.getHeight() - p.y);
               }
               break;
            case Cursor.N_RESIZE_CURSOR:
               if (this.getHeight() - p.y > minSize) {
                  l.translate(0, p.y);
                  this.setLocation(l);
                  this.setDoubleSize(this.getWidth(), this.getHeight() - p.y);
               }
               break;
            default:
               MasterReport.log.debug(ReportDesignPanel.this.dragStart);
               MasterReport.log.debug(p);
         }
      }
   }

   // multiple cursor hits
   public Point dragStart = new Point();
   public Point dragOffset = new Point();
   public groupRectangle resizeRect = new groupRectangle();
   public groupRectangle selectionBounds = new groupRectangle();
   public groupRectangle selectionInner = new groupRectangle();
   public groupRectangle groupBounds = new groupRectangle();

   /** Initial start position of a drag */
   public void handleMousePress(MouseEvent ev) {
      this.requestFocus();
      // The handle must be hit-tested against the selection bounds from before the press, before
      // the selection below changes.
      dragHandle = hitTestHandle(ev.getPoint());
      dragStart.setLocation(ev.getPoint());
      ReportComponent target = getReportComponentAt(ev.getPoint());
      // A press outside any handle either selects the component under the pointer and starts a
      // move, or, on empty space, starts a marquee at a zero size.
      if (dragHandle == 0) {
         if (target != null) { // a choice of the contents in one of the panels might be appropriate on a discrete click
            // Without Ctrl, clicking a component replaces the selection. With Ctrl, the component
            // is added to it.
            if (!ev.isControlDown()) {
               selection.clearComponents();
            }
            selection.addComponent(target);
            dragHandle = Cursor.MOVE_CURSOR;
         }
         else {
            marqueeRect = new Rectangle(ev.getPoint(), new Dimension(0, 0));
         }
      }
      else if (ev.isControlDown() && target != null) {
         // Ctrl-clicking on an existing handle toggles the target in or out of the selection.
         if (target.selected) {
            selection.removeComponent(target);
         }
         else {
            selection.addComponent(target);
         }
      }
      // These captures are used by dragSelection: dragOffset for snapped moves and groupBounds for
      // resizes. groupBounds is shrunk by 6 to remove the handle margin that getChildrenBounds
      // includes.
      dragOffset = selection.getMinLocation();
      selection.getChildrenBounds(groupBounds, this);
      groupBounds.grow(-6, -6);
      this.repaint(selectionBounds);
   }

   /**
    * Find the ReportComponent located at the given point.
    * @param pt point for the needed component
    * @return the needed ReportComponent
    */
   public ReportComponent getReportComponentAt(Point pt) {
      Component target = this.findComponentAt(pt);
      if (target instanceof ReportComponent) {
         return (ReportComponent)target;
      }
      else {
         return null;
      }
   }

   /**
    * Respond to mouse up.
    * @param ev event generated by mouse up
    */
   public void finishDrag(MouseEvent ev) {
      // Validation comes before scrolling, so the viewport sees the updated preferred size before
      // it brings the selection into view.
      if (dragHandle != 0 && snapToGrid) {
         Component cp = getParent();
         if (cp instanceof JViewport) {
            cp.validate();
            ((JViewport)cp).scrollRectToVisible(
                  selection.getChildrenBounds(new Rectangle(), this)
                   );
         }
      }
      // An undo sequence is opened on every mouse release, including plain clicks, and it wraps
      // whatever rectangle moves the selection has archived.
      report.getUndoManager().startUndo("Move_Resize_Block");
      selection.archiveRectangleMoves();
      report.getUndoManager().endUndo();
      // Only components that lie entirely inside the marquee are selected. Ctrl adds them to the
      // current selection instead of replacing it.
      if (marqueeRect != null) {
         if (!ev.isControlDown()) {
            selection.clearComponents();
         }
         Component child;
         for (int i = 0; i < getComponentCount(); i++) {
            child = getComponent(i);
            if (child instanceof ReportComponent) {
               if (marqueeRect.contains(child.getX(), child.getY(), child.getWidth(), child.getHeight())) {
                  selection.addComponent((ReportComponent)child);
               }
            }
         }
         this.repaint(marqueeRect);
         marqueeRect = null;
      }
   }

   /** Open a dialog box to edit this ReportComponent. */
   public void editSelectedBlock() {
      // for getting settings for a block
      if (!selection.isEmpty()) {
         ReportComponent rc = (ReportComponent)selection.firstElement();
         if (rc.getGenerator().isCompatible(sandbox, rc)) {
            selection.modified = true;
            report.stale = true;
            rc.refresh();
         }
      }
   }

   /**
    * Delete the currently selected blocks.
    */
   public void deleteSelected() {
      ReportComponent rc;
      for (Iterator iter = selection.iterator(); iter.hasNext();) {
         rc = (ReportComponent)iter.next();
         // The generator list, the component cache and the panel children are each updated, so
         // that they stay parallel. Only the component removal is recorded for undo, and the panel
         // remove runs under the guard so that it isn't recorded again.
         report.getGenerators(sandbox).remove(rc.generator);
         this.recordAddDelete(rc, -1, false);
         ExtUndoManager.incrementGuard();
         this.remove(rc);
         ExtUndoManager.decrementGuard();
         report.generatorCache.remove(rc);
         selection.modified = true;
         report.stale = true;
      }
      // Clearing the selection is guarded, so it creates no undo entries of its own.
      ExtUndoManager.incrementGuard();
      selection.clearComponents();
      this.repaint();
      ExtUndoManager.decrementGuard();
   }

   /** Paste list of blocks to this panel. */
   public void pasteBlocks(LinkedNodeList copiedBlocks) {
      if (!copiedBlocks.isEmpty()) {
         // insert copies of the blocks one at a time
         ReportGenerator rpg;
         Iterator iter = copiedBlocks.iterator();
         LinkedNodeList tempList = new LinkedNodeList();
         while (iter.hasNext()) {
            // Pasted generators are copies with their UIDs cleared, so that they don't share
            // identity with the source blocks. Each one is inserted at the front by
            // addGeneratorComponent.
            rpg = ((ReportGenerator)iter.next()).copy();
            LocalizableProvider.Helper.clearUids(rpg); // clear the UIDs
            tempList.add(addGeneratorComponent(rpg));
         }
         selection.modified = true;
         report.stale = true;
         ExtUndoManager.incrementGuard();
         selection.clearComponents();
         for (iter = tempList.iterator(); iter.hasNext();) {
            selection.addComponent((ReportComponent)iter.next());
         }
         this.repaint();
         ExtUndoManager.decrementGuard();
      }
   }

   /** Copy the selected blocks into the given list. */
   public void copyBlocks(LinkedNodeList copiedBlocks) {
      if (!selection.isEmpty()) {
         copiedBlocks.clear();
         for (Iterator iter = selection.iterator(); iter.hasNext();) {
            copiedBlocks.add(((ReportComponent)iter.next()).generator.copy());
         }
      }
   }

   /** Cut the selected blocks from this panel into the given list. */
   public void cutBlocks(LinkedNodeList copiedBlocks) {
      if (!selection.isEmpty()) {
         copiedBlocks.clear();
         for (Iterator iter = selection.iterator(); iter.hasNext();) {
            // Unlike copyBlocks, cut stores the original generators rather than copies, and then
            // removes them from the report.
            copiedBlocks.add(((ReportComponent)iter.next()).generator);
         }
         deleteSelected();
      }
   }

   /** Select all the blocks. */
   public void selectAll() {
      Component cp;
      selection.clearComponents();
      for (int i = 0; i < getComponentCount(); i++) {
         cp = getComponent(i);
         if (cp instanceof ReportComponent) {
            selection.addComponent((ReportComponent)cp);
         }
      }
   }

   /**
    * Place the selected generator component in an unoccupied spot.
    * @param newRect a rectangle which represents the position of the selected component
    */
   private void placeInFreeSpace(Rectangle newRect) {
      fitRectangle(newRect, report.getGenerators(sandbox).iterator());
   }

   /**
    * Fit the selected rectangle into the panel
    * @param newRect rectangle to fit
    * @param itemGen container of rectangles
    */
   private void fitRectangle(Rectangle newRect, Iterator itemGen) {
      // Goes through the generators recursively. At each step newRect is shrunk to the largest
      // free side around the current block. If the result is smaller than 400 square pixels, it
      // falls back to a 30x30 rectangle at the origin.
      if (itemGen.hasNext()) {
         ReportGenerator rG = (ReportGenerator)itemGen.next();
         Rectangle intersectRect = rG.getLayoutConstraint(); // find current block dims
         int top = (intersectRect.y - newRect.y); // check room available on all sides
         int lft = (intersectRect.x - newRect.x);
         int bot = newRect.y + newRect.height - (intersectRect.y + intersectRect.height);
         int rgt = newRect.x + newRect.width - (intersectRect.x + intersectRect.width);
         int biggest = java.lang.Math.max(top, java.lang.Math.max(lft, java.lang.Math.max(bot, rgt)));
         if (top == biggest) { // try top
            newRect.setBounds(newRect.x, newRect.y, newRect.width, top);
            fitRectangle(newRect, itemGen);
         }
         else if (lft == biggest) { // try left
            newRect.setBounds(newRect.x, newRect.y, lft, newRect.height);
            fitRectangle(newRect, itemGen);
         }
         else if (bot == biggest) { // try bottom
            newRect.setBounds(newRect.x, intersectRect.y + intersectRect.height, newRect.width, bot);
            fitRectangle(newRect, itemGen);
         }
         else if (rgt == biggest) { // try right
            newRect.setBounds(intersectRect.x + intersectRect.width, newRect.y, rgt, newRect.height);
            fitRectangle(newRect, itemGen);
         }
      }
      // This check also runs after every recursive return, so a small region at any depth resets
      // the rectangle.
      if (newRect.height * newRect.width < 400) {
         newRect.setBounds(0, 0, 30, 30);
      }
   }

   /** Add a generator component. */
   private ReportComponent addGeneratorComponent(ReportGenerator rpg) {
      ReportComponent newRC;
      if (!constrainedLayout) {
         // In an unconstrained layout this places the rectangle around existing blocks, and it
         // changes the generator's constraint in place.
         placeInFreeSpace(rpg.getLayoutConstraint());
      }
      // New generators go to index 0 in the generator list, the cache and the children, which
      // keeps all three lists aligned.
      report.getGenerators(sandbox).add(0, rpg);
      newRC = new ReportComponent(this, rpg);
      // The addition is recorded once, and the actual add and refresh run under the guard to
      // suppress duplicate undo entries.
      this.recordAddDelete(newRC, 0, true);
      ExtUndoManager.incrementGuard();
      this.add(newRC, 0);
      newRC.refresh();
      ExtUndoManager.decrementGuard();
      report.generatorCache.add(0, newRC);
      ExtUndoManager.incrementGuard();
      selection.clearComponents();
      selection.addComponent(newRC);
      ExtUndoManager.decrementGuard();
      return newRC;
   }

   /**
    * Add a block of a certain kind to the Component.
    * @param newRG a generator component
    * @param presentationName name to be used for transaction in undo manager
    */
   private void addBlock(ReportGenerator newRG, String presentationName) {
      report.getUndoManager().startUndo(presentationName);
      ReportComponent newRC = this.addGeneratorComponent(newRG);
      boolean isCompatible = newRG.isCompatible(sandbox, newRC);
      // An incompatible block has its undo entries erased before the sequence ends. The manual
      // removal that follows is not undoable.
      if (!isCompatible) {
         report.getUndoManager().eraseUndo();
      }
      report.getUndoManager().endUndo();
      if (!isCompatible) { //too late to back out
         report.getGenerators(sandbox).remove(newRG);
         report.generatorCache.remove(newRC);
         this.remove(newRC);
         selection.clearComponents();
         this.repaint();
      }
      else {
         selection.modified = true;
         report.stale = true;
         newRC.refresh();
      }
   }

   /**
    * Add a chart block to the component.
    */
   public void addChartBlock(int module, int graphID) {
      ReportGenerator newRG = DefaultReports.createGraph(sandbox, module, graphID);
      newRG.getLayoutConstraint().editBounds(0, 0, 100, 100);
      addBlock(newRG, "Add_Chart_Block");
   }

   /**
    * Add a text block to the component
    */
   public void addTextBlock(int graphID) {
      Block b = DefaultReports.createReport(sandbox, graphID);
      ReportGenerator newRG = new Report(b);
      newRG.getLayoutConstraint().editBounds(0, 0, 100, 100);
      addBlock(newRG, "Add_Text_Block");
   }

   /** Add a Gantt block. */
   public void addGanttBlock() {
      ReportGenerator newRG = new ReportGantt(sandbox);
      newRG.getLayoutConstraint().editBounds(0, 0, 100, 100);
      addBlock(newRG, "Add_Gantt_Block");
   }

   /** Add a bubble block. */
   public void addBubbleBlock() {
      ReportGenerator newRG = new ReportBubble2D(sandbox);
      newRG.getLayoutConstraint().editBounds(0, 0, 100, 100);
      addBlock(newRG, "Add_Bubble_Block");
   }

   /** Add a matrix block. */
   public void addMatrixBlock() {
      ReportGenerator newRG = new ReportMatrix(sandbox);
      newRG.getLayoutConstraint().editBounds(0, 0, 100, 100);
      addBlock(newRG, "Add_Matrix_Block");
   }

   /** Add a swimlane block. */
   public void addSwimlaneBlock() {
      ReportGenerator newRG = new SwimlaneObject(sandbox);
      newRG.getLayoutConstraint().editBounds(0, 0, 100, 100);
      addBlock(newRG, "Add_Matrix_Block");
   }

   /** Add a network block. */
   public void addNetworkBlock() {
      ReportGenerator newRG = new ReportNetwork(sandbox);
      newRG.getLayoutConstraint().editBounds(0, 0, 100, 100);
      addBlock(newRG, "Add_Network_Block");
   }

   /** Add a outline block. */
   public void addOutlineBlock() {
      ReportGenerator newRG = new ReportOutline(sandbox);
      newRG.getLayoutConstraint().editBounds(0, 0, 100, 100);
      addBlock(newRG, "Add_Outline_Block");
   }

   /** Add a workflow block. */
   public void addWorkflowBlock(long oid, int graphID) {
      ReportGenerator newRG = new ReportWorkflow(sandbox, oid, graphID);
      newRG.getLayoutConstraint().editBounds(0, 0, 100, 100);
      addBlock(newRG, "Add_Workflow_Block");
   }

   /** Add a state change block. */
   public void addStateChangeBlock(long oid, int graphID) {
      ReportGenerator newRG = new ReportStateChange(sandbox, oid, graphID);
      newRG.getLayoutConstraint().editBounds(0, 0, 100, 100);
      addBlock(newRG, "Add_StateChange_Block");
   }

   /** Add a UI object block. */
   public void addUIObjectBlock(long oid, int graphID) {
	  ReportGenerator newRG = new ReportUIObject(sandbox,oid,graphID);
	  newRG.getLayoutConstraint().editBounds(0, 0, 100, 100);
	  addBlock(newRG,"Add_UIObject_Block");
   }

   /** Add a input field report. */
   public void addInputFieldBlock() {
      // Input blocks are added without an undo sequence of their own, and they always notify
      // selection listeners, even on failure.
      ReportGenerator newRG = new ReportInputField(inputType);
      newRG.getLayoutConstraint().editBounds(0, 0, 130, 50);
      ReportComponent newRC = this.addGeneratorComponent(newRG);
      if (!newRG.isCompatible(sandbox, newRC)) {
         report.getGenerators(sandbox).remove(newRG);
         report.generatorCache.remove(newRC);
         this.remove(newRC);
         selection.clearComponents();
         this.repaint();
      }
      else {
         selection.modified = true;
         report.stale = true;
         newRC.refresh();
      }
      selection.fireSelectionChanged();
   }

   /** Add a conditional input field report. */
   public void addConditionalInputBlock() {
      ReportGenerator newRG = new ReportInputField(inputType,new ConditionalCell(new Cell("")));
      newRG.getLayoutConstraint().editBounds(0,0,130,50);
      ReportComponent newRC = this.addGeneratorComponent(newRG);
      if (!newRG.isCompatible(sandbox,newRC)) {
         report.getGenerators(sandbox).remove(newRG);
         report.generatorCache.remove(newRC);
         this.remove(newRC);
         selection.clearComponents();
         this.repaint();
      }
      else {
         selection.modified = true;
         report.stale = true;
         newRC.refresh();
      }
      selection.fireSelectionChanged();
   }

   /** Add an input grid report. */
   public void addInputGridBlock() {
      ReportGenerator newRG = new ReportInputGrid(inputType);
      newRG.getLayoutConstraint().editBounds(0, 0, 130, 50);
      ReportComponent newRC = this.addGeneratorComponent(newRG);
      if (!newRG.isCompatible(sandbox, newRC)) {
         report.getGenerators(sandbox).remove(newRG);
         report.generatorCache.remove(newRC);
         this.remove(newRC);
         selection.clearComponents();
         this.repaint();
      }
      else {
         selection.modified = true;
         report.stale = true;
         newRC.refresh();
      }
      selection.fireSelectionChanged();
   }

   /** Move the selected components to the end of the component order. */
   public void reorderComponents() {
      ReportComponent removedComponent;
      Iterator it;

      // Every selected component is removed first and then re-appended in selection order, so the
      // selection ends up last in the generator list, the cache and the painting order.
      for (it = selection.iterator(); it.hasNext();) {
         removedComponent = (ReportComponent)it.next();
         report.getGenerators(sandbox).remove(removedComponent.generator);
         report.generatorCache.remove(removedComponent);
         this.remove(removedComponent);
      }

      for (it = selection.iterator(); it.hasNext();) {
         removedComponent = (ReportComponent)it.next();
         report.getGenerators(sandbox).addLast2(removedComponent.generator);	//reinsert at the end
         report.generatorCache.addLast2(removedComponent);
         this.add(removedComponent, this.getComponentCount());
      }

      selection.modified = true;
      report.stale = true;
      this.validate();
      this.repaint();
   }

   /** Event on a double click. */
   public void handleDoubleClick(MouseEvent ev) {
      if (ev.getClickCount() == 2) {
         // A double click on the move area edits the block. On a handle, it resizes the selection
         // against the container.
         if (dragHandle == Cursor.MOVE_CURSOR) {
            editSelectedBlock();
         }
         else {
            selection.resizeWithinContainer(selectionInner, this, dragHandle);
         }
      }
   }

   /** Process Key events at the panel level. */
   public void handleKeyPress(KeyEvent ev) {
      // Arrow keys move by one grid step when snapping and by 1 pixel otherwise. The guard keeps a
      // grid size below 1 from giving a step of 0.
      int size = (snapToGrid ? (int)gridSize : 1);
      if (size < 1) {
         size = 1;
      }
      int dx = 0;
      int dy = 0;
      switch (ev.getKeyCode()) {
         case KeyEvent.VK_LEFT:
            dx = -size;
            break;
         case KeyEvent.VK_RIGHT:
            dx = size;
            break;
         case KeyEvent.VK_UP:
            dy = -size;
            break;
         case KeyEvent.VK_DOWN:
            dy = size;
            break;

         case KeyEvent.VK_DELETE:

            // The undo sequence is opened only when a report and a manager exist. Deleting still
            // goes ahead without them.
            ExtUndoManager undoManager = null;
            if (report != null) {
               undoManager = report.getUndoManager();
            }
            if (undoManager != null) {
               undoManager.startUndo("Delete_Block");
            }
            deleteSelected();
            if (undoManager != null) {
               undoManager.endUndo();
            }
            return;
      }
      if (dx != 0 || dy != 0) {
         selection.translateComponents(dx, dy, true);
      }
   }

   /** Record Undo for Add/Delete operation. */
   public void recordAddDelete(ReportComponent rc, int index, boolean wasAdd) {
      // Undo is recorded only while the active manager has a sequence open. Otherwise the change
      // is not undoable.
      if (ExtUndoManager.getActiveManager() != null &&
            ExtUndoManager.getActiveManager().isSequenceActive()) {
         UndoComponentAddDelete undoNext =
               new UndoComponentAddDelete("ReportComponent Add/Delete", rc, index, wasAdd);
         ExtUndoManager.getActiveManager().addUndo(undoNext);
      }
   }

   /** Undo for the Add/Delete operation. */
   class UndoComponentAddDelete extends ExtUndo {
      public ReportComponent component;
      public int index;
      public boolean isRemoval;

      /**
       * Create a new UndoComponentAddDelete.
       * @param name name of the undo entry
       * @param reportComponent component for undo
       * @param index component index
       * @param isRemoval true if the recorded operation added the component
       */
      public UndoComponentAddDelete(String name, ReportComponent reportComponent, int index, boolean isRemoval) {
         super(name);
         this.component = reportComponent;
         this.index = index;
         this.isRemoval = isRemoval;
      }

      private void addComponent() {
         // A negative index appends the component at the end. Otherwise it goes back to its
         // recorded index.
         if (index >= 0) {
            ReportDesignPanel.this.add(component, index);
         }
         else {
            ReportDesignPanel.this.add(component);
         }
      }

      private void removeComponent() {
         ReportDesignPanel.this.remove(component);
      }

      @Override
      public void undo() {
         super.undo();
         // Undo reverses the recorded operation and redo replays it. Both clear the owning list's
         // selection afterwards.
         if (isRemoval) {
            removeComponent();
         }
         else {
            addComponent();
         }
         component.componentList.clearComponents();
      }

      @Override
      public void redo() {
         super.redo();
         if (isRemoval) {
            addComponent();
         }
         else {
            removeComponent();
         }
         component.componentList.clearComponents();
      }
   }

   /**
    * Sample project data in MPX format, one record per line.
    */
   public static final String sampleData;
   static {
      String[] data = {
         "MPX,PS8 for Windows,4.0,ANSI",
         "10,$,1,2,\",\",.",
         "11,2,1,1,8.00,40.00,$0.00/d,$0.00/d,1,1,",
         "12,0,0,480,/,:,am,pm,1,0",
         "30,Sample,,,Default,11/17/00,01/30/01,0,01/18/00,,",
         "40,ID,Name,Code,Base Calendar,Standard Rate,Cost Per Use,Max Units",
         "41,40,1,4,48,42,44,41",
         "50,1,Designer,,,$25.00/h,0,1.00",
         "50,2,Carpenter,,,$20.00/h,0,1.00",
         "50,3,Rigger,,,$20.00/h,0,1.00",
         "50,4,Mechanic,,,$15.00/h,0,1.00",
         "50,5,Tester,,,$15.00/h,0,1.00",
         "60,ID,Name,Predecessors,WBS,Actual Start,Actual Finish,Notes,Duration,% Complete,Baseline Start,Baseline Finish,Outline Level,Constraint Type,Constraint Date,Priority",
         "61,90,1,70,2,58,59,14,40,44,56,57,3,91,68,95",
         "70,1,Sample,,,,,,0d,0%,11/17/00,11/17/00,1,As Soon As Possible,,Lowest",
         "70,2,Design,,,,,,5d,0%,11/17/00,11/23/00,2,As Soon As Possible,,Lowest",
         "75,1,1.00,40h,40h,0h,0,\"$1,000.00\",\"$1,000.00\",$0.00,11/17/00,11/23/00,0h,21TD1EC",
         "70,3,Hull,2FS,,,,,10d,0%,11/24/00,12/07/00,2,As Soon As Possible,,Lowest",
         "75,2,1.00,80h,80h,0h,0,\"$1,600.00\",\"$1,600.00\",$0.00,11/24/00,12/07/00,0h,21TD1ED",
         "70,4,Deck,\"2FS,3FS\",,,,,10d,0%,12/08/00,12/21/00,2,As Soon As Possible,,Lowest",
         "75,2,1.00,80h,80h,0h,0,\"$1,600.00\",\"$1,600.00\",$0.00,12/08/00,12/21/00,0h,21TD1ED",
         "70,5,Rig & Sails,2FS,,,,,10d,0%,12/01/00,12/14/00,2,As Soon As Possible,,Lowest",
         "75,3,1.00,80h,80h,0h,0,\"$1,600.00\",\"$1,600.00\",$0.00,12/01/00,12/14/00,0h,21TD1EE",
         "70,6,Feeding Buffer,5FS,,,,,5d,0%,12/15/00,12/21/00,2,As Soon As Possible,,Lowest",
         "70,7,Engine,2FS,,,,,5d,0%,12/12/00,12/18/00,2,As Soon As Possible,,Lowest",
         "75,4,1.00,40h,40h,0h,0,$600.00,$600.00,$0.00,12/12/00,12/18/00,0h,21TD1EF",
         "70,8,Feeding Buffer,7FS,,,,,3d,0%,12/19/00,12/21/00,2,As Soon As Possible,,Lowest",
         "70,9,Assembly,\"3FS,4FS,6FS,8FS\",,,,,5d,0%,12/22/00,12/28/00,2,As Soon As Possible,,Lowest",
         "75,2,1.00,40h,40h,0h,0,$800.00,$800.00,$0.00,12/22/00,12/28/00,0h,21TD1ED",
         "75,4,1.00,40h,40h,0h,0,$600.00,$600.00,$0.00,12/22/00,12/28/00,0h,21TD1EF",
         "70,10,Quality Inspection,9FS,,,,,5d,0%,12/29/00,01/04/01,2,As Soon As Possible,,Lowest",
         "75,5,1.00,40h,40h,0h,0,$600.00,$600.00,$0.00,12/29/00,01/04/01,0h,21TD1EG",
         "70,11,Project Buffer,10FS,,,,,18d,0%,01/05/01,01/30/01,2,As Soon As Possible,,Lowest"
      };
      // Joins the records with a newline after each one, including the last.
      StringBuffer sampleBuffer = new StringBuffer();
      for (int i = 0; i < data.length;  i++) {
         sampleBuffer.append(data[i]);
         sampleBuffer.append('\n');
      }
      sampleData = sampleBuffer.toString();
   }

}
// -- end of file --
