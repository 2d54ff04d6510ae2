/*
 * Tracks a mouse drag on a cargo and turns it into a move inside a port. A press records the start
 * point and component, and every later point is converted from that component's coordinates. Once
 * the drag starts, each move finds the pier under the cursor, floating windows first and then the
 * port, and chooses a dock position and a DockingControl for it. The position is outlined on a
 * glass pane that temporarily replaces the root pane's own. A release with an outline showing
 * detaches the cargo and docks it there, then puts the saved glass pane back.
 */
package com.selsaza.psnext.docking;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Detects dragging of cargo.
 *
 **/
public class DragListener extends MouseAdapter implements MouseMotionListener {
	private Port port;
	/**
	 * Stays false until the cursor has moved more than 30 pixels from the press, and is reset on
	 * every press and release.
	 */
	private boolean dragging = false;
	private Point startPoint;
	private Vessel sourceVessel;
	private Component pressedComponent;
	private Cargo dragCargo;
	private PanelPier targetPier;
	private Vessel targetVessel;
	/**
	 * The docking control for the outlined position; mouseReleased passes it to the port as it was
	 * last set.
	 */
	private DockingControl dockingControl;

	private JRootPane rootPane;
	/**
	 * The root pane's own glass pane, kept so it can be restored when the drag leaves that window
	 * or ends.
	 */
	private Component savedGlassPane;
	private DragGlassPane glassPane;

	/**
	 * Draws the drop outline above a window's content with a 5-pixel dark gray stroke.
	 */
	static class DragGlassPane extends JComponent {

		private BasicStroke stroke = new BasicStroke(5.0f);

		private Rectangle highlightBounds;

		public DragGlassPane() {
		}

		public void setHighlightBounds(Rectangle bounds) {
			// A null always repaints, so the outline is cleared; bounds equal to the current ones
			// skip the repaint.
			if (bounds == null || !bounds.equals(highlightBounds)) {
				highlightBounds = bounds;
				repaint();
			}
		}

		/**
		 * Reports no point as inside, so hit testing looks past this pane to the components
		 * beneath it.
		 */
		public boolean contains(int x, int y) {
			return false;
		}

		public Rectangle getHighlightBounds() {
			return highlightBounds;
		}

		public void paintComponent(Graphics g) {
			if (highlightBounds != null) {
				Graphics2D g2d = (Graphics2D)g;
				g2d.setStroke(stroke);
				g.setColor(Color.DARK_GRAY);
				g.drawRect(highlightBounds.x, highlightBounds.y, highlightBounds.width, highlightBounds.height);
			}
		}
	}

	/**
	 * Creates a DragListener that is bound to the specified {@link Port}.
	 */
	public DragListener(Port port) {
		this.port = port;
	}

	/**
	 * Implements {@link MouseListener#mousePressed}
	 */
	public void mousePressed(MouseEvent e) {
		// Only the start point and component are taken here; the vessel and cargo are looked up
		// once the drag passes the threshold.
		dragging = false;
		startPoint = e.getPoint();
		pressedComponent = e.getComponent();
	}

	/**
	 * Returns the border zone of the point between both squares:
	 * 1 north, 2 south, 3 east, 4 west, 5 central.
	 */
	private int findDropZone(Rectangle outerSquare, Rectangle innerSquare,
			Point p) {
		// The sides are tested in the order north, east, south, west, each as a trapezoid between
		// the two rectangles, so a point inside the inner one, or outside the outer one, gets 5.
		Polygon square = new Polygon();

		// north
		square.reset();
		square.addPoint(outerSquare.x, outerSquare.y);
		square.addPoint(outerSquare.x + outerSquare.width, outerSquare.y);
		square.addPoint(innerSquare.x + innerSquare.width, innerSquare.y);
		square.addPoint(innerSquare.x, innerSquare.y);
		if (square.contains(p)) {
			return 1;
		}

		// east
		square.reset();
		square.addPoint(outerSquare.x + outerSquare.width, outerSquare.y);
		square.addPoint(outerSquare.x + outerSquare.width, outerSquare.y
						+ outerSquare.height);
		square.addPoint(innerSquare.x + innerSquare.width, innerSquare.y
						+ innerSquare.height);
		square.addPoint(innerSquare.x + innerSquare.width, innerSquare.y);
		if (square.contains(p)) {
			return 3;
		}

		// south
		square.reset();
		square.addPoint(outerSquare.x + outerSquare.width, outerSquare.y
						+ outerSquare.height);
		square.addPoint(outerSquare.x, outerSquare.y + outerSquare.height);
		square.addPoint(innerSquare.x, innerSquare.y + innerSquare.height);
		square.addPoint(innerSquare.x + innerSquare.width, innerSquare.y
						+ innerSquare.height);

		if (square.contains(p)) {
			return 2;
		}

		// west
		square.reset();
		square.addPoint(outerSquare.x, outerSquare.y + outerSquare.height);
		square.addPoint(outerSquare.x, outerSquare.y);
		square.addPoint(innerSquare.x, innerSquare.y);
		square.addPoint(innerSquare.x, innerSquare.y + innerSquare.height);
		if (square.contains(p)) {
			return 4;
		}

		// central
		return 5;
	}

	/**
	 * Reduce bounds to size of target cargo.
	 */
	private void shrinkBounds(int position, Rectangle bounds) {
		// Example for a height of 200: south gives dy 80, so y moves down 120 and the height
		// becomes 80; north keeps y and sets the height to 80. Position 5 leaves the bounds
		// unchanged.
		switch (position) {
			case 2: // south
				int dy = Math.round(bounds.height * 0.40f);
				bounds.y += (bounds.height - dy);
				bounds.height = dy;
				break;

			case 1: // north
				bounds.height = (int)(bounds.height * 0.40f);
				break;

			case 3: // east
				int dx = Math.round(bounds.width * 0.40f);
				bounds.x += (bounds.width - dx);
				bounds.width = dx;
				break;

			case 4: // west
				bounds.width = (int)(bounds.width * 0.40f);
				break;
		}
	}

	/**
	 * Clearing the bounds also stops mouseReleased from docking, since it requires a highlight.
	 */
	private void hideDropFeedback(){
		if (glassPane != null) {
			glassPane.setHighlightBounds(null);
			glassPane.repaint();
		}
	}

	/**
	 * Implementation of {@link MouseMotionListener#mouseDragged}
	 */
	public void mouseDragged(MouseEvent e) {
		if (!dragging && !port.isMaximized()) {
			// Example: a press at (10,10) and a drag to (45,12) gives dx 35, which is more than
			// 30, so dragging starts.
			dragging = Math.abs(e.getX() - startPoint.x) > 30 || Math.abs(e.getY() - startPoint.y) > 30;

			if (dragging) {
				sourceVessel = PortUtilities.findVessel(pressedComponent);

				Point p = SwingUtilities.convertPoint(pressedComponent, startPoint, sourceVessel);
				dragCargo = sourceVessel.cargoAt(p);
				targetVessel = null;

				// A listener that consumes this event cancels the drag before any feedback is
				// drawn.
				CargoEvent cargoEvent = port.fireCargoEvent(10, dragCargo);
				if (cargoEvent != null && cargoEvent.isConsumed()) {
					dragging = false;
				}
			}
		}

		if (dragging) {
			targetPier = null;
			Component target = null;

			// Check for drop onto floating windows.
			for (Iterator it=port.getFloatingWindowIterator(); it.hasNext(); ) {
				// The first floating window with a component under the cursor becomes the target,
				// and its pier is the one used.
				FloatingWindow fw = (FloatingWindow)it.next();
				Point p = SwingUtilities.convertPoint(pressedComponent, e.getPoint(), fw);

				Component comp = fw.findComponentAt(p);
				if (comp != null) {
					target = comp;
					targetPier = fw.getPier();
					break;
				}
			}

			// Floating window probe failed, check main window.
			if (target == null) {

				Point p = SwingUtilities.convertPoint(pressedComponent, e.getPoint(), port);
				Component comp = port.findComponentAt(p);

				if (comp == null) {
					hideDropFeedback();
					return;
				}

				// Climbs from pier to parent until it reaches the port itself; with no pier above
				// the component, the feedback is hidden and the move ignored.
				while(true) {
					Component pier = (Component) PortUtilities.findPier(comp);
					if (pier == null) {
						hideDropFeedback();
						return;
					}
					if (pier == port) {
						targetPier = port;
						target = comp;
						break;
					}

					comp = pier.getParent();
				}
			}

			Container parent = null;
			int dropPosition = 5;

			Point p = SwingUtilities.convertPoint(pressedComponent, e.getPoint(), targetPier.getParent());
			Rectangle target_bounds = targetPier.getBounds();

			// Growing by 2 and shrinking by 2 makes a band about 4 pixels wide along the pier's
			// edge; a point there docks to that side of the whole pier.
			Rectangle border1 = targetPier.getBounds();
			border1.grow(2,2);

			Rectangle border2 = targetPier.getBounds();
			border2.grow(-2,-2);

			// If there is no container, then the port is not occupied
			// and any drop will dock to it.
			if (target instanceof Port) {
				// The component under the cursor is the port itself, so any drop docks to it at
				// position 1.
				dropPosition = 1;
			} else if (border1.contains(p)) { // test the border
				dropPosition = findDropZone(border1, border2, p);
			}

			if (dropPosition != 5) {

				// Compute the drop location
				parent = targetPier.getParent();
				if (target instanceof Port) {
					// entire frame
					dropPosition = 1;
				} else {
					// entire panel, drop over
					shrinkBounds(dropPosition, target_bounds);
				}

				// A drop on the pier's edge passes true, and the port reads it as an outer dock.
				dockingControl = new DockingControl(dropPosition, true);
				targetVessel = null;

			} else {
				// Check for drop onto a nested vessel.
				targetVessel = PortUtilities.findVessel(target);

				if (targetVessel != null) {
					p = SwingUtilities.convertPoint(pressedComponent, e.getPoint(), targetVessel);

					// If the vessel is a tabbed vessel, indicate which tab location is
					// the target.
					if (targetVessel.hasMultipleCargos()) {
						// A negative index means the cursor is not over a tab, so the zone test
						// below runs on the whole vessel.
						int tabIndex = targetVessel.tabIndexAt(p);
						if (tabIndex >= 0) {
							target_bounds = targetVessel.getTabbedPane().getBoundsAt(tabIndex);
							dockingControl = new DockingControl(5, new Vessel.TabConstraint(tabIndex));
							parent = targetVessel.getTabbedPane();
						}
					}

					if (parent == null) {

						parent = targetVessel.getParent();

						p = SwingUtilities.convertPoint(pressedComponent, e.getPoint(), parent);

						target_bounds.setBounds(targetVessel.getBounds());

						border1.setBounds(target_bounds);

						border2.setBounds(target_bounds);

						// Trims 33% of each dimension off every side: for a width of 300, 99
						// pixels per side, leaving an inner width of 102, so the outer third on
						// each side picks that side.
						border2.grow(-Math.round(border2.width * 0.33f), -Math.round(border2.height * 0.33f));

						int location = findDropZone(border1, border2, p);

						// The centre of a vessel whose selected cargo has no decorations gives no
						// target, so the feedback is hidden.
						if (location == 5 && !targetVessel.getSelectedCargo().isDecorated()) {
							parent = null;
						} else {
							shrinkBounds(location, target_bounds);
							dockingControl = new DockingControl(location, false);
						}
					}

				}
			}

			if (parent != null) {
				// Insets the outline so the highlight sits just inside the target rectangle.
				target_bounds.x += 2;
				target_bounds.y += 2;
				target_bounds.width -= 5;
				target_bounds.height -= 5;

				// Show the glass pane at the drop position?
				if (glassPane == null) {
					// The first feedback installs the drag pane on the target's root pane and
					// saves the pane it replaces.
					rootPane = SwingUtilities.getRootPane(parent);
					savedGlassPane = rootPane.getGlassPane();
					glassPane = new DragGlassPane();
					rootPane.setGlassPane(glassPane);
					glassPane.setVisible(true);
				} else {
					JRootPane pane = SwingUtilities.getRootPane(parent);
					// Moving into another window puts the saved pane back on the old root pane
					// before taking over the new one.
					if (pane != rootPane) {
						// Moved to a new window.
						glassPane.setHighlightBounds(null);
						glassPane.setVisible(false);
						rootPane.setGlassPane(savedGlassPane);

						rootPane = pane;
						savedGlassPane = rootPane.getGlassPane();
						rootPane.setGlassPane(glassPane);
						glassPane.setVisible(true);
					}
				}

				glassPane.setHighlightBounds(SwingUtilities.convertRectangle(parent, target_bounds, glassPane));
				glassPane.repaint();

			} else {
				hideDropFeedback();
			}
		}
	}

	/**
	 * Implements {@link MouseListener#mouseReleased}
	 */
	public void mouseReleased(MouseEvent e) {
		if (dragging) {
			// A drop happens only if an outline is still showing, which shows that the last drag
			// step chose a target.
			if (glassPane != null && glassPane.getHighlightBounds() != null && dragCargo != null && sourceVessel != null) {
				// A drop back onto the source vessel is ignored unless that vessel holds more than
				// one cargo.
				if (sourceVessel != targetVessel || sourceVessel.hasMultipleCargos()) {

					// Remove the Cargo from it's source vessel.
					port.detachCargo(sourceVessel, dragCargo.getComponent(), false);

					// Dock the Cargo at its destination.
					port.dock(targetPier, targetVessel != null ? targetVessel.getSelectedCargo() : null,
							dragCargo, dockingControl, false);

					// Fire the cargo event for the completed drop.
					port.fireCargoEvent(11, dragCargo);
				}
			}

			// Runs whether or not a drop happened, so the root pane always gets its own glass pane
			// back and the next drag starts afresh.
			if (glassPane != null) {
				glassPane.setHighlightBounds(null);
				glassPane.setVisible(false);
				rootPane.setGlassPane(savedGlassPane);
				savedGlassPane = null;
				glassPane = null;
			}
		}
		dragging = false;
	}

	public void mouseMoved(MouseEvent e) {
	}
}
