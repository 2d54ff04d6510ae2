/*
 * Holds the selected report components in insertion-at-front order and applies group operations to
 * them: selecting and deselecting, moving with clamping, resizing within a parent container,
 * alignment, size matching and font or colour changes. Methods that change components set the
 * public modified flag, and adding, removing or clearing notify one optional listener. A move
 * starts with getMinLocation, which snapshots each component's bounds and layout rectangle,
 * continues through translateComponents and ends with archiveRectangleMoves, which compares
 * against that snapshot to record undo. The location and boundsBuffer fields are shared scratch
 * objects, so their contents hold only until the next call that writes them.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.undo.ArchiveRectangle;
import com.selsaza.psnext.util.LinkedNodeList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.Vector;

/**
 * Elements are cast to ReportComponent wherever they are read, so adding any other type makes
 * those methods throw ClassCastException.
 */
public class ReportComponentList extends Vector {

    /**
     * Set to true by markChangedWithin, translateComponents, the align and match methods and the
     * style setters. Nothing in this class resets it.
     */
    public boolean modified = false;

    /**
     * Only one listener is held. Setting a new one replaces the old, and null turns notification
     * off.
     */
    private ReportComponentList.SelectionListener selectionListener = null;
    /**
     * Scratch point written by getMinLocation and translateComponents to avoid allocating one per
     * component.
     */
    private Point location = new Point();
    /**
     * Scratch rectangle that getChildrenBounds passes to each component's getBounds.
     */
    private Rectangle boundsBuffer = new Rectangle();
    private Insets insets = new Insets(0, 0, 0, 0);

    public interface SelectionListener {

        void selectionChanged();
    }

    public void setSelectionListener(ReportComponentList.SelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * Called at the end of addComponent, clearComponents and removeComponent, and public so that
     * callers can notify after their own changes.
     */
    public void fireSelectionChanged() {
        if (null != selectionListener) {
            selectionListener.selectionChanged();
        }
    }

    /**
     * A null component or one whose selected flag is already set is not added, which keeps
     * duplicates out, but the listener is still fired. Inserting at index 0 makes the newest
     * selection the reference element for the align, match and getFirst methods.
     */
    public void addComponent(ReportComponent component) {
        if ((null != component) && !component.selected) {
            add(0, component);
            component.select();
        }
        fireSelectionChanged();
    }

    /**
     * Returns the smallest x and the smallest y over all components, which may come from different
     * components. For an empty list it returns (Integer.MAX_VALUE, Integer.MAX_VALUE). Calling it
     * also takes the snapshot that archiveRectangleMoves later compares against.
     */
    public Point getMinLocation() {
        Point result = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
        ReportComponent current;

        for (Iterator itr = iterator(); itr.hasNext();) {
            current = (ReportComponent) itr.next();

            current.saveBounds();                             // Save copy of current bounds...
            current.getGenerator().getLayoutConstraint().syncBounds();     // ...and keep a copy of the layout rectangle.
            // Writes into the shared location field instead of allocating a new Point.
            current.getLocation(location);
            if (location.x < result.x) {
                result.x = location.x;
            }
            if (location.y < result.y) {
                result.y = location.y;
            }
        }
        return result;
    }

    //
    // Handle undo for move/resize of the layout rectangles of the selected
    // components.
    //
    public void archiveRectangleMoves() {
        // Only components whose saved rectangle differs from the live one are archived and get
        // addMoveSizeUndo, so unchanged components add no undo entries.
        Rectangle oldBounds,
                newBounds;
        ReportComponent component;

        for (Iterator itr = iterator(); itr.hasNext();) {
            component = (ReportComponent) itr.next();

            oldBounds = component.getGenerator().getLayoutConstraint();     // live bounds
            // This copy is the one syncBounds() stored in getMinLocation(), so getMinLocation() must
            // run before a move or resize starts. Otherwise the comparison is made against stale
            // bounds.
            newBounds = component.getGenerator().getLayoutConstraint().getRectangle();    // saved copy

            // If the copy differs, archive the rectangle with the copied bounds,
            // then restore its current bounds.

            if (!newBounds.equals(oldBounds)) {
                // The live rectangle object itself is handed to ArchiveRectangle.archive, so it
                // must hold the pre-move bounds during that call. temp keeps the post-move bounds
                // so they can be put back right after.
                Rectangle temp = new Rectangle(oldBounds);
                oldBounds.setBounds(newBounds);
                ArchiveRectangle.archive(oldBounds, "Report rectangle move/resize");
                oldBounds.setBounds(temp);

                // Record the move/resize for undo.

                component.addMoveSizeUndo();
            }
        }
    }

    /**
     * Unions the bounds of the list members whose parent is the given component and writes the
     * result into result, which is also returned. If none match, result is (0,0,0,0). result must
     * not be boundsBuffer, because each getBounds call overwrites that buffer.
     */
    public Rectangle getChildrenBounds(Rectangle result, Component parent) {
        ReportComponent component;

        result.setBounds(0, 0, 0, 0);
        for (Iterator itr = iterator(); itr.hasNext();) {
            component = (ReportComponent) itr.next();

            if (component.getParent() == parent) {
                // A bounds with zero width or height leaves result empty, so the next match
                // replaces it instead of being unioned. Example: children (10,10,50,20) and
                // (100,40,30,30) give (10,10,120,60).
                if (result.isEmpty()) {
                    result.setBounds(component.getBounds(boundsBuffer));
                } else {
                    result.setBounds(result.union(component.getBounds(boundsBuffer)));
                }
            }
        }
        return result;
    }

    /**
     * Passes both rectangles to every component's mapBounds. modified becomes true if any call
     * returns true and is never cleared here.
     */
    public void markChangedWithin(Rectangle resizeBlock,
            Rectangle damageBlock) {
        ReportComponent component;

        for (Iterator itr = iterator(); itr.hasNext();) {
            component = (ReportComponent) itr.next();

            if (component.mapBounds(resizeBlock, damageBlock))
                {
                modified = true;
            }
        }
    }

    // The change rectangle is extended towards the edges of the containing
    // parent and then cut back so that it does not overlap the unselected
    // report components in that parent.

    public void resizeWithinContainer(Rectangle changeRect,
            Container parent,
            int mode) {
        // Collects only unselected ReportComponent children of parent as obstacles. Selected
        // components are left out so the selection does not block its own resize, and other
        // Component types are ignored.
        int count = parent.getComponentCount();
        ReportComponent component;
        Component object;
        LinkedNodeList others = new LinkedNodeList();
        Rectangle parentBounds;

        for (int i = 0; i < count; i++) {
            object = parent.getComponent(i);
            if (object instanceof ReportComponent) {
                component = (ReportComponent) object;
                if (!component.selected) {
                    others.add(component);
                }
            }
        }

        // resize changeRect to minimize impact on intersecting actual boxes.

        parentBounds = parent.getBounds();

        computeResizeBounds(changeRect, parentBounds, others, mode);
    }

    /**
     * changeRect is never modified. It stays the original area for the neighbor tests and is
     * passed unchanged to markChangedWithin, while theChange, a copy, is first widened and then
     * cut back.
     */
    private void computeResizeBounds(Rectangle changeRect, Rectangle parentBounds,
            LinkedNodeList others, int mode) {
        // theChange is extended to the parent's edges on the side(s)
        // selected by the resize cursor in mode.

        ReportComponent component;
        Rectangle rect,
                overlap;
        Rectangle theChange;

        theChange = new Rectangle(changeRect);

        // Each case stretches the moving sides to the parent's edges. Example for SE with parent
        // (0,0,400,300) and changeRect (50,60,100,80): width = 400 - 50 + 0 = 350 and height = 300
        // + 0 - 60 = 240, giving (50,60,350,240).
        switch (mode) {
        case Cursor.SW_RESIZE_CURSOR:      // anchor NE corner: grow W and S
            theChange.width = theChange.x + theChange.width - parentBounds.x;
            theChange.x = parentBounds.x;
            theChange.height = parentBounds.height + parentBounds.y -
                    theChange.y;
            break;

        case Cursor.SE_RESIZE_CURSOR:      // anchor NW corner: grow E and S
            theChange.width = parentBounds.width - theChange.x + parentBounds.x;
            theChange.height = parentBounds.height + parentBounds.y -
                    theChange.y;
            break;

        case Cursor.NW_RESIZE_CURSOR:      // anchor SE corner: grow W and N
            theChange.width = theChange.x + theChange.width - parentBounds.x;
            theChange.height = theChange.y + theChange.height - parentBounds.y;
            theChange.x = parentBounds.x;
            theChange.y = parentBounds.y;
            break;

        case Cursor.NE_RESIZE_CURSOR:      // anchor SW corner: grow E and N
            theChange.width = parentBounds.width - theChange.x + parentBounds.x;
            theChange.height = theChange.y + theChange.height - parentBounds.y;
            theChange.y = parentBounds.y;
            break;

        case Cursor.N_RESIZE_CURSOR:       // anchor S: grow N
            theChange.height = theChange.y + theChange.height - parentBounds.y;
            theChange.y = parentBounds.y;
            break;

        case Cursor.S_RESIZE_CURSOR:       // anchor N: grow S
            theChange.height = parentBounds.height + parentBounds.y -
                    theChange.y;
            break;

        case Cursor.W_RESIZE_CURSOR:       // anchor W: grow E
            theChange.width = parentBounds.width - theChange.x + parentBounds.x;
            break;

        case Cursor.E_RESIZE_CURSOR:       // anchor E: grow W
            theChange.width = theChange.x + theChange.width - parentBounds.x;
            theChange.x = parentBounds.x;
            break;

        // Returns before markChangedWithin, so a move cursor marks nothing as changed.
        case Cursor.MOVE_CURSOR:
            return;                     // inappropriate cursor for resize

        // For any other cursor theChange stays equal to changeRect. Every neighbor that could
        // overlap it also intersects changeRect and is skipped, so nothing is cut.
        default:
            break;
        }

        // theChange now gives the maximum extent of changeRect.
        // Cut it back at each neighbor it overlaps.

        for (Iterator itr = others.iterator(); itr.hasNext();) {
            component = (ReportComponent) itr.next();

            // The loop visits neighbors in container order. Each cut uses the current theChange,
            // and because overlap lies inside theChange, a cut never enlarges it.
            rect = component.getBounds();

            // Neighbors that already overlap changeRect are disregarded.

            if (!rect.intersects(changeRect)) {
                // Only the part of the neighbor that lies inside the widened area matters for
                // trimming.
                overlap = rect.intersection(theChange);

                if (!overlap.isEmpty()) {
                    // The neighbor's vertical span touches changeRect's, so it lies to the left or
                    // right, and only the horizontal extent is trimmed.
                    if (((rect.y + rect.height) >= changeRect.y) &&
                            (rect.y <= (changeRect.y +
                            changeRect.height))) {
                        // neighbor beside changeRect: reduce W or E margin
                        if (overlap.x > changeRect.x) {
                            // The neighbor lies to the right, so the right edge stops at its left
                            // side. Example: theChange (50,60,350,240) and overlap starting at
                            // x=200 give width 150.
                            theChange.width = overlap.x - theChange.x;
                        } else if (overlap.x < changeRect.x) {
                            // The neighbor lies to the left, so the left edge moves to its right
                            // side and the right edge stays put. Example: theChange (0,60,150,240)
                            // and overlap x=10, width 20 give width 120 and x 30, with the right
                            // edge still at 150.
                            theChange.width = theChange.x +
                                    theChange.width -
                                    overlap.x -
                                    overlap.width;
                            theChange.x = overlap.x + overlap.width;
                        }
                    } else if (((rect.x + rect.width) >= changeRect.x) &&
                            (rect.x <= (changeRect.x + changeRect.width))) {
                        // neighbor above or below changeRect: reduce N or S margin
                        if (overlap.y > changeRect.y) {
                            // Same as the horizontal case, applied to a neighbor below: the bottom
                            // edge stops at the neighbor's top.
                            theChange.height = overlap.y - theChange.y;
                        } else if (overlap.y < changeRect.y) {
                            // Neighbor above: the top moves down to the neighbor's bottom, and the
                            // bottom edge is kept.
                            theChange.height = theChange.y +
                                    theChange.height -
                                    overlap.y -
                                    overlap.height;
                            theChange.y = overlap.y + overlap.height;
                        }
                    } else {
                        // diagonal neighbor: reduce both directions
                        if (overlap.x > changeRect.x) {
                            // A diagonal neighbor overlaps the widened area only at a corner, so
                            // both axes are trimmed with the same rules as the side and vertical
                            // cases.
                            theChange.width = overlap.x - theChange.x;
                        } else if (overlap.x < changeRect.x) {
                            theChange.width = theChange.x +
                                    theChange.width -
                                    overlap.x -
                                    overlap.width;
                            theChange.x = overlap.x + overlap.width;
                        }
                        if (overlap.y > changeRect.y) {
                            theChange.height = overlap.y - theChange.y;
                        } else if (overlap.y < changeRect.y) {
                            theChange.height = theChange.y +
                                    theChange.height -
                                    overlap.y -
                                    overlap.height;
                            theChange.y = overlap.y + overlap.height;
                        }
                    }
                }
            }
        }
        // theChange now has the final bounded resize result: Map bounds for all
        // intersecting components along the path

        markChangedWithin(changeRect, theChange);
    }

    /**
     * Repaints each component's selection area before deselecting it. Null elements are skipped.
     * The list is emptied and the listener fired once at the end.
     */
    public void clearComponents() {
        ReportComponent component;

        for (Iterator itr = iterator(); itr.hasNext();) {
            component = (ReportComponent) itr.next();
            if (null != component) {
                component.designPanel.repaint(
                        component.designPanel.selectionBounds);
                component.deselect();
            }
        }
        removeAllElements();
        fireSelectionChanged();
    }

    /**
     * Matches by identity, not equals, and removes only the first match. Removing through the
     * iterator avoids a ConcurrentModificationException. The listener is fired even when the
     * component is not in the list.
     */
    public void removeComponent(ReportComponent object) {
        ReportComponent component;
        Rectangle clearRect;

        for (Iterator itr = iterator(); itr.hasNext();) {
            component = (ReportComponent) itr.next();

            if (component == object) {
                // clearRect is a fresh rectangle, because getChildrenBounds() writes
                // boundsBuffer. The area is taken before removal so that it still covers the
                // component being removed.
                clearRect = getChildrenBounds(new Rectangle(), component.designPanel);
                // Widens the repaint area by 2 pixels on every side, so its width and height each
                // grow by 4.
                clearRect.grow(2, 2);
                object.deselect();
                itr.remove();
                component.designPanel.repaint(clearRect);
                break;
            }
        }
        fireSelectionChanged();
    }

    /**
     * Shrinks a negative offset so no component's x or y becomes negative. Each check uses the
     * already adjusted delta. Example: components at x=5 and x=20 with deltaX=-10 give -5, and
     * 20-5 stays non-negative.
     */
    public Point clampOffset(int deltaX, int deltaY) {
        ReportComponent component;

        for (Iterator itr = iterator(); itr.hasNext();) {
            component = (ReportComponent) itr.next();
            if ((component.getX() + deltaX) < 0) {
                deltaX = -component.getX();
            }
            if ((component.getY() + deltaY) < 0) {
                deltaY = -component.getY();
            }
        }

        return new Point(deltaX, deltaY);
    }

    /**
     * Like clampOffset, but also keeps each right and bottom edge within bounds.width and
     * bounds.height. When no offset fits every component, the adjustment made last in iteration
     * order wins.
     */
    public Point clampOffsetToBounds(int deltaX, int deltaY, Dimension bounds) {
        Iterator itr = iterator();
        ReportComponent component;
        int maxX = bounds.width;
        int maxY = bounds.height;

        while (itr.hasNext()) {
            component = (ReportComponent) itr.next();

            if ((component.getX() + deltaX) < 0) {
                deltaX = -component.getX();
            }
            if ((component.getY() + deltaY) < 0) {
                deltaY = -component.getY();
            }

            if ((component.getX() + component.getWidth() + deltaX) > maxX) {
                // Example: maxX 500, x=450, width 40 and deltaX=20 overflow to 510, so deltaX
                // becomes 500 - 40 - 450 = 10.
                deltaX = (maxX - component.getWidth()) - component.getX();
            }
            if (((component.getY() + component.getHeight() + deltaY) > maxY)) {
                deltaY = (maxY - component.getY()) - component.getHeight();
            }
        }

        return new Point(deltaX, deltaY);
    }

    /**
     * Moves each component by the delta through placeComponentSnapped, and sets modified when that
     * call returns true. The returned minimum comes from the requested locations, not from where
     * snapping placed the components. For an empty list it is (Integer.MAX_VALUE,
     * Integer.MAX_VALUE).
     */
    public Point translateComponents(int deltaX,
            int deltaY,
            boolean allowOverlay) {
        Point minPoint = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
        ReportComponent component;

        for (Iterator itr = iterator(); itr.hasNext();) {
            component = (ReportComponent) itr.next();

            component.getLocation(location);
            location.translate(deltaX, deltaY);
            if (component.placeComponentSnapped(location.x,
                    location.y,
                    component.getWidth(),
                    component.getHeight(),
                    allowOverlay,
                    false)) {
                modified = true;
            }
            if (location.x < minPoint.x) {
                minPoint.x = location.x;
            }
            if (location.y < minPoint.y) {
                minPoint.y = location.y;
            }
        }

        return minPoint;
    }

    /**
     * Repaints each component's design panel selection area. A panel shared by several components
     * is repainted once for each of them.
     */
    private void repaintAll() {
        for (Iterator itr = iterator(); itr.hasNext();) {
            ReportComponent current = (ReportComponent) itr.next();
            current.designPanel.repaint(current.designPanel.selectionBounds);
        }
    }

    /**
     * Each align and match method needs at least two components. The first element, which is the
     * most recently added, is the reference and is not itself changed. modified is set for every
     * other component, whether or not it actually moved.
     */
    public void alignLeft() {
        int pos;

        if (size() > 1) {
            Iterator itr = iterator();
            ReportComponent first = (ReportComponent) itr.next();

            pos = first.getX();
            while (itr.hasNext()) {
                ReportComponent current = (ReportComponent) itr.next();
                current.moveToX(pos);
                modified = true;
            }
            repaintAll();
        }
    }

    public void alignRight() {
        int pos;

        if (size() > 1) {
            Iterator itr = iterator();
            ReportComponent first = (ReportComponent) itr.next();

            // The reference is the first component's right edge, x + width.
            pos = first.getX() + first.getWidth();
            while (itr.hasNext()) {
                ReportComponent current = (ReportComponent) itr.next();
                current.alignRight(pos);
                modified = true;
            }
            repaintAll();
        }
    }

    public void alignCenterHorizontal() {
        int pos;

        if (size() > 1) {
            Iterator itr = iterator();
            ReportComponent first = (ReportComponent) itr.next();

            // Integer division rounds the half-width down. Example: x=10 and width=75 give 10 + 37
            // = 47.
            pos = first.getX() + (first.getWidth() / 2);
            while (itr.hasNext()) {
                ReportComponent current = (ReportComponent) itr.next();
                current.alignCenterX(pos);
                modified = true;
            }
            repaintAll();
        }
    }

    public void alignTop() {
        int pos;

        if (size() > 1) {
            Iterator itr = iterator();
            ReportComponent first = (ReportComponent) itr.next();

            pos = first.getY();
            while (itr.hasNext()) {
                ReportComponent current = (ReportComponent) itr.next();
                current.moveToY(pos);
                modified = true;
            }
            repaintAll();
        }
    }

    public void alignBottom() {
        int pos;

        if (size() > 1) {
            Iterator itr = iterator();
            ReportComponent first = (ReportComponent) itr.next();

            // The reference is the first component's bottom edge, y + height.
            pos = first.getY() + first.getHeight();
            while (itr.hasNext()) {
                ReportComponent current = (ReportComponent) itr.next();
                current.alignBottom(pos);
                modified = true;
            }
            repaintAll();
        }
    }

    public void alignCenterVertical() {
        int pos;

        if (size() > 1) {
            Iterator itr = iterator();
            ReportComponent first = (ReportComponent) itr.next();

            pos = first.getY() + (first.getHeight() / 2);
            while (itr.hasNext()) {
                ReportComponent current = (ReportComponent) itr.next();
                current.alignCenterY(pos);
                modified = true;
            }
            repaintAll();
        }
    }

    public void matchWidth() {
        int cx;

        if (size() > 1) {
            Iterator itr = iterator();
            ReportComponent first = (ReportComponent) itr.next();

            cx = first.getWidth();
            while (itr.hasNext()) {
                ReportComponent current = (ReportComponent) itr.next();
                current.changeWidth(cx);
                modified = true;
            }
            repaintAll();
        }
    }

    public void matchHeight() {
        int cy;

        if (size() > 1) {
            Iterator itr = iterator();
            ReportComponent first = (ReportComponent) itr.next();

            cy = first.getHeight();
            while (itr.hasNext()) {
                ReportComponent current = (ReportComponent) itr.next();
                current.changeHeight(cy);
                modified = true;
            }
            repaintAll();
        }
    }

    /**
     * Copies both dimensions of the reference component in a single changeSize call per component.
     */
    public void matchSize() {
        int cx,
                cy;

        if (size() > 1) {
            Iterator itr = iterator();
            ReportComponent first = (ReportComponent) itr.next();

            cx = first.getWidth();
            cy = first.getHeight();
            while (itr.hasNext()) {
                ReportComponent current = (ReportComponent) itr.next();
                current.changeSize(cx, cy);
                modified = true;
            }
            repaintAll();
        }
    }

    /**
     * The style setters apply to every component and do not repaint. On an empty list modified is
     * left unchanged.
     */
    public void setBold(boolean value) {
        Iterator itr = iterator();
        while (itr.hasNext()) {
            ReportComponent current = (ReportComponent) itr.next();
            current.setBold(value);
            modified = true;
        }
    }

    public void setItalic(boolean value) {
        Iterator itr = iterator();
        while (itr.hasNext()) {
            ReportComponent current = (ReportComponent) itr.next();
            current.setItalic(value);
            modified = true;
        }
    }

    public void setUnderlined(boolean value) {
        Iterator itr = iterator();
        while (itr.hasNext()) {
            ReportComponent current = (ReportComponent) itr.next();
            current.setUnderline(value);
            modified = true;
        }
    }

    public void setFontSize(int fontSize) {
        Iterator itr = iterator();
        while (itr.hasNext()) {
            ReportComponent current = (ReportComponent) itr.next();
            current.setFontSize(fontSize);
            modified = true;
        }
    }

    public void setFontName(String fontName) {
        Iterator itr = iterator();
        while (itr.hasNext()) {
            ReportComponent current = (ReportComponent) itr.next();
            current.setFontName(fontName);
            modified = true;
        }
    }

    public void setForeground(Color color) {
        Iterator itr = iterator();
        while (itr.hasNext()) {
            ReportComponent current = (ReportComponent) itr.next();
            current.setForegroundColor(color);
            modified = true;
        }
    }

    public void setBackground(Color color) {
        Iterator itr = iterator();
        while (itr.hasNext()) {
            ReportComponent current = (ReportComponent) itr.next();
            current.setBackgroundColor(color);
            modified = true;
        }
    }

    public boolean isFirstBold() {
        boolean ret;

        if (!isEmpty()) {
            ret = ((ReportComponent) get(0)).isItalic();
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Reads the most recently added component. Returns null when the list is empty.
     */
    public Color getFirstForeground() {
        Color ret;

        if (!isEmpty()) {
            ret = ((ReportComponent) get(0)).getForegroundColor();
        } else {
            ret = null;
        }

        return ret;
    }

    /**
     * Same as getFirstForeground, but reads the background colour.
     */
    public Color getFirstBackground() {
        Color ret;

        if (!isEmpty()) {
            ret = ((ReportComponent) get(0)).getBackgroundColor();
        } else {
            ret = null;
        }

        return ret;
    }

}
