/*
 * A two-pane split container used as a docking pier. It places a dropped component beside an
 * existing one, with the orientation and side chosen by an integer drop type. It reports each
 * child's side and divider location as a SplitConstraint, and saves itself as a Data tree whose
 * children are their own components' data. On restore, Data.create rebuilds the pier and its
 * children. The divider is stored as a ratio of the available space and applied only at the first
 * paint through a pending location, once the pane has a real size.
 */
package com.selsaza.psnext.docking;

import com.selsaza.psnext.framework.Sandbox;

import java.awt.Component;
import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

public class SplitPier extends JSplitPane implements Pier {

	public static final long serialVersionUID = 1L;

	public SplitPier() {
		super(JSplitPane.VERTICAL_SPLIT, true);
		setBorder(new EmptyBorder(0, 0, 0, 0));
		setFocusable(false);
		// A resize weight of 0.5 splits any extra or lost space equally between the two sides.
		setResizeWeight(0.5);
		setContinuousLayout(true);
		setDividerSize(5);
		setOneTouchExpandable(false);
	}

	/**
	 * Lays out components in the split pier. Applies the constraints passed in as control.
	 */
	public void layoutComponents(Component conflictComponent, Component clickedElement, DockingControl control) {
		int dropType = control.getPosition();
		int orientation = JSplitPane.VERTICAL_SPLIT;
		// Drop types 3 and 4 give a side-by-side split; every other value gives a top-over-bottom
		// split.
		if (dropType == 4 || dropType == 3) {
			orientation = JSplitPane.HORIZONTAL_SPLIT;
		}

		Component topLeft = conflictComponent;
		Component bottomRight = clickedElement;
		// Drop types 4 and 1 put the clicked element first (left or top), and any other type puts
		// it second. For example, 4 gives clicked left and conflict right, 3 gives conflict left
		// and clicked right, and 2 gives conflict top and clicked bottom.
		if (dropType == 4 || dropType == 1) {
			topLeft = clickedElement;
			bottomRight = conflictComponent;
		}

		setOrientation(orientation);
		setLeftComponent(topLeft);
		setRightComponent(bottomRight);

		Constraint constraint = control.getConstraint();
		// A divider location is applied only from a SplitConstraint with a non-negative value;
		// otherwise the pane keeps its own placement.
		if (constraint instanceof SplitConstraint) {
			int loc = ((SplitConstraint) constraint).dividerLocation;
			if (loc >= 0) {
				setDividerLocation(loc);
			}
		}
	}

	/**
	 * Returns the constraints of <code>elem</code> in a split pier.
	 */
	@Override
	public Constraint createConstraint(Component elem) {
		String position;
		// Any component that is not the left or top child, including one not in this pier, is
		// reported as right or bottom. The location is in pixels, unlike the ratio kept by Data.
		if (getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
			if (getLeftComponent() == elem) {
				position = "left";
			} else {
				position = "right";
			}
		} else {
			if (getTopComponent() == elem) {
				position = "top";
			} else {
				position = "bottom";
			}
		}
		return new SplitConstraint(position, getDividerLocation());
	}

	/**
	 * Returns the other component (the non-clicked one) in a split pier.
	 */
	public Component getSibling(Component child) {
		Component otherComp;
		// Any child that is not the left component, even one not in this pier, gets the left
		// component back.
		if (child == getLeftComponent()) {
			otherComp = getRightComponent();
		} else {
			otherComp = getLeftComponent();
		}
		return otherComp;
	}

	/**
	 * Adds a component to a split pier.
	 */
	@Override
	public void addComponent(Component comp, Constraint constraints) {
		// The constraint must be a SplitConstraint or the cast throws ClassCastException; its
		// position string picks the JSplitPane side. revalidate and doLayout lay out the new child
		// without waiting for a later layout pass.
		add((Component) comp, ((SplitConstraint) constraints).position);
		setDividerLocation(((SplitConstraint) constraints).dividerLocation);

		revalidate();
		doLayout();
	}

	/**
	 * Returns the divider location as a fraction of the space available to the divider.
	 */
	public double getDividerRatio() {
		if (getOrientation() == JSplitPane.VERTICAL_SPLIT) {
			// The divider travels over the height (or width) less its own size. For example,
			// height 505, divider 5 and location 250 give 250 / 500 = 0.5. If the size equals the
			// divider size, the result is infinite or NaN, which PendingDividerLocation.apply
			// ignores.
			return (double) getDividerLocation() / (getHeight() - getDividerSize());
		} else {
			return (double) getDividerLocation() / (getWidth() - getDividerSize());
		}
	}

	@Override
	public DockableData toData() {
		return new SplitPier.Data(this);
	}

	public static class SplitConstraint implements Constraint {
		public static final long serialVersionUID = 1L;

		public String position;// "left"|"right"|"top"|"bottom"
		public int dividerLocation;

		public SplitConstraint() {
		}

		/**
		 * Maps drop type 2 to bottom, 3 to right, 4 to left and any other value to top, which
		 * matches the side layoutComponents gives the clicked element.
		 */
		public SplitConstraint(int dropType, int dividerLocation) {
			String position;
			switch (dropType) {
			case 2:
				position = "bottom";
				break;
			case 3:
				position = "right";
				break;
			case 4:
				position = "left";
				break;
			default:
				position = "top";
				break;
			}
			this.position = position;
			this.dividerLocation = dividerLocation;
		}

		public SplitConstraint(String position, int dividerLocation) {
			this.position = position;
			this.dividerLocation = dividerLocation;
		}

		@Override
		public void read(Port port, ObjectInput in) throws IOException, ClassNotFoundException {
			// Port-context reads use the same stream layout as readExternal.
			readExternal(in);
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// Written as version int, position object, then divider location int; readExternal
			// must read them back in this order.
			final int VERSION = 0;
			out.writeInt(VERSION);
			out.writeObject(position);
			out.writeInt(dividerLocation);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			int version = in.readInt();
			position = (String) in.readObject();
			dividerLocation = in.readInt();
		}

	}

	public static class Data implements DockableData {
		public static final long serialVersionUID = 1L;

		public int orientation;
		public double dividerRatio;
		public DockableData leftData;
		public DockableData rightData;

		public Data() {
			// default ctor for serialization
		}

		/**
		 * Keeps the divider as a ratio so a restored pier keeps its proportions at a different
		 * size. Each non-null child must implement Creator or the cast fails.
		 */
		public Data(SplitPier pier) {
			orientation = pier.getOrientation();
			dividerRatio = pier.getDividerRatio();
			Component comp;

			comp = pier.getLeftComponent();
			leftData = (comp != null) ? ((Creator) comp).toData() : null;

			comp = pier.getRightComponent();
			rightData = (comp != null) ? ((Creator) comp).toData() : null;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			final int VERSION = 0;
			out.writeInt(VERSION);
			out.writeInt(orientation);
			out.writeDouble(dividerRatio);
			out.writeObject(leftData);
			out.writeObject(rightData);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			int version = in.readInt();
			orientation = in.readInt();
			dividerRatio = in.readDouble();
			leftData = (DockableData) in.readObject();
			rightData = (DockableData) in.readObject();
		}

		@Override
		public void read(Port port, ObjectInput in) throws IOException, ClassNotFoundException {
			int version = in.readInt();
			orientation = in.readInt();
			dividerRatio = in.readDouble();
			leftData = (DockableData) PortUtilities.readSerializer(port, in);
			rightData = (DockableData) PortUtilities.readSerializer(port, in);
		}

		@Override
		public boolean initSandbox(Sandbox sandbox) {
			if (leftData != null)
				leftData.initSandbox(sandbox);
			if (rightData != null)
				rightData.initSandbox(sandbox);
			// Returns true whatever the children return.
			return true;
		}

		@Override
		public boolean referencesItem(Object obj) {
			if (leftData != null && leftData.referencesItem(obj))
				return true;
			if (rightData != null && rightData.referencesItem(obj))
				return true;
			return false;
		}

		@Override
		public Creator create(Port port) throws Exception {
			SplitPier pier = new SplitPier();
			pier.setOrientation(orientation);
			// A new pane has no size yet, so the ratio is queued and applied at the first paint.
			setPendingLocation(pier, pier.createPendingLocation(dividerRatio));
			if (leftData != null) {
				// Each child data builds its own component with the same port, so the saved tree
				// is rebuilt depth first.
				Component comp = (Component) leftData.create(port);
				pier.setLeftComponent(comp);
			}
			if (rightData != null) {
				Component comp = (Component) rightData.create(port);
				pier.setRightComponent(comp);
			}
			return pier;
		}
	}

	/**
	 * Transient, so it is never saved with the pier; null means nothing is pending.
	 */
	private transient PendingDividerLocation pendingLocation = null;

	// Applies a pending divider location on the first paint after it was set.
	@Override
	public void paint(Graphics g) {
		// The pending location is cleared after one use, so later paints keep any divider position
		// the user sets.
		if (pendingLocation != null) {
			pendingLocation.apply();
			pendingLocation = null;
			doLayout();
		}
		super.paint(g);
	}

	class PendingDividerLocation {
		public double value;
		public boolean rounded;

		public PendingDividerLocation(double value) {
			this.value = value;
			rounded = false;
		}

		public void apply() {
			// Values outside 0 to 1, and NaN, are ignored.
			if (0 <= value && value <= 1) {
				if (rounded) {
					setDividerLocation((int) Math.round(value));
				} else {
					setDividerLocation(value);
				}
			}
		}
	}

	public PendingDividerLocation createPendingLocation(double value) {
		return new PendingDividerLocation(value);
	}

	/**
	 * Sets the divider location to apply at the next paint of <code>pier</code>; null means nothing happens at
	 * painting. Returns the location that was set.
	 */
	public static PendingDividerLocation setPendingLocation(SplitPier pier, PendingDividerLocation newVal) {
		pier.pendingLocation = newVal;
		return newVal;
	}
}
